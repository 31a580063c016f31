package com.valnovia.btgps.standin;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valnovia.btgps.service.protocol.CommandType;
import com.valnovia.btgps.service.protocol.Record;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.zip.CRC32;

/**
 * Stand-in for the license server, which can't be had: it speaks the app's protocol (a Record
 * posted over HTTP; a UCODE request gets a UCODER reply whose payload is a Packet) and refuses
 * every code (Packet result 0). Listens on 127.0.0.1; the system property btgps.license.url
 * points LicenseChecker2 at getUrl().
 */
public class LicenseServer implements HttpHandler {
    private final HttpServer server;

    public LicenseServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/btgps_server/default";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Record request = Record.parseFrom(exchange.getRequestBody());
        // Packet field 6 is the result: 0 refused
        ByteString.Output packet = ByteString.newOutput();
        CodedOutputStream out = CodedOutputStream.newInstance(packet);
        out.writeInt32(6, 0);
        out.flush();
        ByteString payload = packet.toByteString();
        CRC32 crc = new CRC32();
        crc.update(payload.toByteArray());
        byte[] reply = Record.newBuilder()
                .setType(request.getType() == CommandType.UCODE ? CommandType.UCODER : CommandType.ERROR)
                .setTimestamp(crc.getValue())
                .setPayload(payload)
                .build().toByteArray();
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(reply);
        }
    }
}
