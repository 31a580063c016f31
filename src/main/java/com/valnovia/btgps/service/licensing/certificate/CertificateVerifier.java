/*
 * Checks license signatures with an RSA key taken from an embedded X.509 certificate.
 * verifySignedData first requires the signed bytes to equal the expected string. verifySignature
 * then parses the certificate and verifies a SHA1withRSA signature over those bytes. Every
 * failure, including any exception, becomes false or null rather than an error.
 */
package com.valnovia.btgps.service.licensing.certificate;

import com.valnovia.btgps.service.licensing.common.Base64;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

public class CertificateVerifier {

    /*
     * Parses a X.509 certificate
     */
    private static Certificate parseCertificate(String encodedCertificate) {
        // Any decoding or parsing exception is swallowed and yields null.
        try {
            byte[] decodedKey = Base64.decode(encodedCertificate);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            if (cf == null) {
                return null;
            }
            return cf.generateCertificate(new ByteArrayInputStream(decodedKey));
        } catch (Exception ex) {
        }
        return null;
    }

    /*
     * Checks that verification rejects missing input
     */
    private static boolean selfTest() {
        // verifySignature returns false on null input before it reaches its own selfTest call, so
        // this returns true and does not recurse.
        return !verifySignature(null, null);
    }

    /**
     * Verifies that the data was signed with the given signature
     */
    public static boolean verifySignature(byte[] signedData, byte[] signature) {
        // These null checks must come before selfTest, which relies on this early return to end
        // its own call.
        if (signedData == null || signature == null) {
            return false;
        }
        if (!selfTest()) {
            return false;
        }

        try {
            // The certificate is parsed on every call, and a null result fails verification.
            Certificate certificate = parseCertificate("MIIBUjCB/QIEVGUArjANBgkqhkiG9w0BAQUFADAzMQswCQYDVQQGEwJDQTERMA8GA1UECgwITWVvd3Nib3gxETAPBgNVBAMMCGJ0Z3BzX2wxMB4XDTE0MTExMzE5MDQxNFoXDTI0MTExMDE5MDQxNFowMzELMAkGA1UEBhMCQ0ExETAPBgNVBAoMCE1lb3dzYm94MREwDwYDVQQDDAhidGdwc19sMTBcMA0GCSqGSIb3DQEBAQUAA0sAMEgCQQCajy0R8hkphHq5wgIu/n3XoMEpPWB2JBP8EG2xH2H1wQJCmCeHFKDWRyPnGfCqPp8iMrkKxlH6j3mtdCMb6AfRAgMBAAEwDQYJKoZIhvcNAQEFBQADQQAGe2cYPvCKWqXa4vTu/Z1CnykOI6M3Vjyu1pB32pV2LJGN3ohvbzA7QhmGn3aNV6jk7E2MM9HpDAKJH0SbsAzZ");
            if (certificate == null) {
                return false;
            }
            PublicKey pKey = certificate.getPublicKey();
            if (pKey == null) {
                return false;
            }

            Signature sig = Signature.getInstance("SHA1withRSA");
            if (sig == null) {
                return false;
            }

            sig.initVerify(pKey);
            sig.update(signedData);

            // verify returns false for a mismatched signature. Malformed signature bytes throw,
            // and the catch also maps that to false.
            return sig.verify(signature);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Verifies that the data equals the expected data and was signed
     * with the given signature.
     */
    public static boolean verifySignedData(byte[] data, byte[] signature, String expectedData) {
        if (data == null || signature == null || expectedData == null) {
            return false;
        }

        // compare expected data to decoded data
        if (!expectedData.contentEquals(new String(data))) {
            return false;
        }

        // Reached only when the bytes, decoded with the platform charset, spell exactly
        // expectedData; for example, a device name "abc" needs the data bytes 'a', 'b', 'c'.
        return verifySignature(data, signature);
    }
}
