/*
 * Asks a license server whether this device is licensed, and keeps a server-signed license in
 * local preferences for later offline checks. checkLicense starts a background thread that wraps
 * the device name and the given address in a ServerMessage. It frames the message in a Record with
 * its length and CRC32 and posts it over HTTP. The reply Record is checked against its CRC32 and
 * parsed as a Packet, whose count picks the result code passed to the listener. A granted license
 * is stored only after CertificateVerifier accepts its signature over the device name, and
 * isLicensed repeats that check on the stored Base64 copies.
 */
package com.valnovia.btgps.service.licensing;

import android.content.Context;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.valnovia.btgps.service.ServiceMain;
import com.valnovia.btgps.service.licensing.certificate.CertificateVerifier;
import com.valnovia.btgps.service.licensing.common.Base64;
import com.valnovia.btgps.service.licensing.common.LicenseException;
import com.valnovia.btgps.service.protocol.CommandType;
import com.valnovia.btgps.service.protocol.Identity;
import com.valnovia.btgps.service.protocol.Packet;
import com.valnovia.btgps.service.protocol.Record;
import com.valnovia.btgps.service.protocol.ServerMessage;
import com.valnovia.btgps.util.Logger;
import com.valnovia.btgps.util.Preferences;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.AbstractHttpEntity;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class LicenseChecker2 {
    /**
     * Log tag: the fully qualified class name.
     */
    public final String TAG = LicenseChecker2.class.getName();

    /**
     * Endpoint for every POST; it is fixed at construction.
     */
    private String serverUrl;
    /**
     * Receives result codes 1 to 4 from checkLicense's worker thread; it may be null, in which
     * case results are dropped.
     */
    private LicenseListener listener;
    private Logger logger;

    /* Interfaces */
    interface LicenseListener {
        void onResult(int result);
    }


    /**
     * The context is not kept. A null logger is replaced by one at level 5, so later logging calls
     * never hit null.
     */
    LicenseChecker2(Context context, Logger logger, LicenseListener licenseListener) {
        listener = licenseListener;
        if (logger == null) {
            this.logger = new Logger(5); // default log level
        } else {
            this.logger = logger;
        }

        // the system property points a test run at a local server
        serverUrl = System.getProperty("btgps.license.url", "https://license.example:8443/btgps_server/default");
    }

    /**
     * Returns the parsed Packet only when the server answers with a UCODER record whose checksum
     * matches. Any other record type goes to handlePacket and yields null, as do a missing
     * ServiceMain, a failed POST, an unparsable body or an I/O error. It runs on the caller's
     * thread and can block up to the HTTP timeouts.
     */
    private Packet requestLicense(String name) {
        ServerMessage.Builder message = ServerMessage.newBuilder();
        ServiceMain mainService = ServiceMain.getInstance();
        if (mainService == null) {
            return null;
        }

        message.setName(mainService.getDeviceName());
        message.setAddress(name);

        ByteString reqData = message.build().toByteString();
        // sendRequest returns null when the POST throws, so no body is read in that case.
        HttpResponse response = sendRequest(reqData, CommandType.UCODE);
        if (response != null) {
            try {
                InputStream contentStream = response.getEntity().getContent();
                Record resultPacket = readPacket(contentStream);
                if (resultPacket != null) {
                    // validate response is of type UCODER
                    if (resultPacket.getType() == CommandType.UCODER) {
                        ByteString reply = extractPayload(resultPacket);
                        // a payload that fails its checksum counts as no reply
                        return reply == null ? null : Packet.parseFrom(reply);
                    } else {
                        // Non-license replies such as TOAST or ERROR are only logged, and the
                        // method still returns null.
                        handlePacket(resultPacket);
                    }
                }
            } catch (IllegalStateException | IOException e) {
                logger.log(TAG, 3, e);
            }
        }

        logger.log(TAG, 3, "end NULL");
        return null;
    }

    /**
     * Builds a new HTTP client per call, with 10 second connect, pool and read timeouts, and posts
     * the serialized record as a fixed-length body. Returns null on any protocol or I/O failure.
     * The response is returned unread, and neither it nor the client is closed here.
     */
    private HttpResponse sendPacket(Record packet) {
        // post the packet to the license server
        HttpResponse response = null;
        final AbstractHttpEntity entity = new ByteArrayEntity(packet.toByteArray());
        // With chunking off, the body is sent with a Content-Length taken from the byte array.
        entity.setChunked(false);
        entity.setContentType("binary/octet-stream");

        final RequestConfig.Builder config = RequestConfig.custom();
        config.setConnectTimeout(10 * 1000);
        config.setConnectionRequestTimeout(10 * 1000);
        config.setSocketTimeout(10 * 1000);

        final RequestConfig cfg = config.build();
        final HttpClientBuilder builder = HttpClientBuilder.create();
        builder.setDefaultRequestConfig(cfg);
        builder.setUserAgent("BTGPS-Android-2"); // useragent
        final CloseableHttpClient httpClient = builder.build();

        final HttpPost httpPost = new HttpPost(serverUrl);
        httpPost.setEntity(entity);
        httpPost.setProtocolVersion(HttpVersion.HTTP_1_1);
        try {
            response = httpClient.execute(httpPost);
        } catch (ClientProtocolException e) {
            logger.log(TAG, 2, e);
        } catch (IOException e) {
            logger.log(TAG, 2, e);
        }
        return response;
    }

    /**
     * Returns the payload only if its CRC32 equals the value stored in the record's timestamp
     * field, which buildPacket fills the same way. A mismatch returns null, which callers treat as
     * no reply.
     */
    private ByteString extractPayload(Record packet) {
        ByteString payload = packet.getPayload();
        // verify
        long checksum = crc32(payload);

        if (packet.getTimestamp() == checksum) {
            return payload;
        } else {
            return null;
        }
    }

    /**
     * Calculate CRC32 checksum value.
     */
    private static long crc32(ByteString data) {
        // CRC32.getValue gives an unsigned 32-bit value in a long, so it is never negative and
        // compares directly with the stored field.
        CRC32 crc32 = new CRC32();
        crc32.update(data.toByteArray());
        long checksum = crc32.getValue();
        return checksum;
    }

    /**
     * Passing 0 makes buildPacket stamp the current time.
     */
    private HttpResponse sendRequest(ByteString payload, CommandType command) {
        Record packet = buildPacket(0, command, payload);
        return sendPacket(packet);
    }

    /**
     * Offset holds the send time in milliseconds, sequence holds the payload length and timestamp
     * holds the payload CRC32. A timeSent of 0 means now; for example, a 12-byte payload gets
     * sequence 12.
     */
    private Record buildPacket(long timeSent, CommandType command, ByteString payload) {
        // build the packet
        Record.Builder data = Record.newBuilder();
        if (timeSent == 0) {
            timeSent = System.currentTimeMillis();
        }
        data.setOffset(timeSent);
        data.setType(command);
        data.setSequence(payload.size());
        data.setTimestamp(crc32(payload));
        data.setPayload(payload);
        Record packet = data.build();
        return packet;
    }

    /**
     * Offline check: no network call, only the stored license.
     */
    boolean isLicensed() {
        return verifyStoredLicense();
    }

    /**
     * Returns at once, because the request and the listener call happen on a new thread, so
     * onResult never runs on the caller's thread. Listener codes are 1 for granted, 2 for no valid
     * reply, 3 for server count 0 and 4 for server count 2. Any other count gives no callback.
     */
    void checkLicense(final String name) {
        //send
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Packet result = requestLicense(name);
                if (result == null) {
                    // send false
                    notifyListener(2);
                    return;
                }

                int licenseResult = result.getCount();

                switch (licenseResult) {
                    case 1:
                        // contains license
                        storeLicense(result.getData().toByteArray(), result.getExtra().toByteArray());
                        // send success
                        notifyListener(1);
                        return;
                    case 0:
                        notifyListener(3);
                        return;
                    case 2:
                        notifyListener(4);
                        return;
                }

            }
        });
        t.start();
    }

    /**
     * Only logs the Identity name carried by a TOAST record. A bad checksum returns silently, and
     * an unparsable payload is only logged.
     */
    private void showToast(Record packet) {
        // extract payload
        ByteString payload = extractPayload(packet);
        if (payload == null) return;
        Identity identity = null;
        try {
            identity = Identity.parseFrom(payload);
            logger.log(TAG, 3, "TOAST: " + identity.getName());
        } catch (InvalidProtocolBufferException e) {
            logger.log(TAG, 3, e);
            return;
        }
    }

    /**
     * Any parse failure, including an empty or truncated body, gives null instead of an exception.
     */
    private Record readPacket(InputStream is) {
        Record m = null;
        try {
            m = Record.parseFrom(is);
        } catch (Exception ex) {
            return null;
        }
        return m;
    }

    private void notifyListener(int result) {
        if (listener == null) {
            return;
        }
        listener.onResult(result);
    }

    /**
     * Dispatches reply records that are not license answers; DUMMY and ERROR are only logged.
     */
    private void handlePacket(Record packet) {
        switch (packet.getType()) {
            case DUMMY:
                // ignored;
                logger.log(TAG, 5, "NOP packet or no packet returned");
                break;

            case TOAST:
                showToast(packet);
                break;

            case ERROR:
                logger.log(TAG, 5, "ERROR");
                break;

            default:
                logger.log(TAG, 2, "Unknown packetType: " + packet.getType());
        }
    }

    // LOCAL PREFS

    private void storeLicense(byte[] data, byte[] signature) {
        // Stores the license only when ServiceMain, its device name and its local store exist and
        // the signature over data verifies for that device name; otherwise it returns silently.
        // Both values are Base64-encoded because the preferences hold strings.
        ServiceMain mainService = ServiceMain.getInstance();
        if (mainService == null) {
            return;
        }
        String androidId = mainService.getDeviceName();
        if (androidId == null) {
            return;
        }

        // check sig
        if (!CertificateVerifier.verifySignedData(data, signature, androidId)) {
            return;
        }

        Preferences localStore = mainService.getLocalStore();
        if (localStore == null) {
            return;
        }

        // convert b64
        String encData = Base64.encode(data);
        String encSig = Base64.encode(signature);


        localStore.putString("mblic_data", encData);
        localStore.putString("mblic_sig", encSig);

        localStore.applyEnabled(true);

    }

    /**
     * Returns true only when both stored strings exist, decode from Base64 and pass the same
     * signature and device-name check used when storing. A changed device name therefore
     * invalidates a stored license.
     */
    private boolean verifyStoredLicense() {
        ServiceMain mainService = ServiceMain.getInstance();
        if (mainService == null) {
            return false;
        }
        String androidId = mainService.getDeviceName();
        if (androidId == null) {
            return false;
        }
        Preferences localStore = mainService.getLocalStore();
        if (localStore == null) {
            return false;
        }
        String data = localStore.getString("mblic_data", "");
        String sig = localStore.getString("mblic_sig", "");

        // Empty defaults mean the keys were never written.
        if (data.isEmpty()
                | sig.isEmpty()) {
            return false;
        }

        try {
            // convert b64
            byte[] decData = Base64.decode(data);
            byte[] decSig = Base64.decode(sig);
            // check sig
            if (CertificateVerifier.verifySignedData(decData, decSig, androidId)) {
                return true;
            } else {
                return false;
            }
        } catch (LicenseException e) {
            return false;
        }
    }


}
