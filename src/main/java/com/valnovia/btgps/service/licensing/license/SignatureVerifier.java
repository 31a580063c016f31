/*
 * Accepts a license string only if its SHA1withRSA signature verifies against an embedded RSA
 * public key and its parsed fields show the expected package and a response code of 0 or 2. The
 * signature covers the whole signedData string, which LicenseData then splits. Any exception,
 * including bad Base64 or a malformed number, yields false.
 */
package com.valnovia.btgps.service.licensing.license;

import com.valnovia.btgps.service.licensing.common.Base64;
import com.valnovia.btgps.service.licensing.common.LicenseException;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {

    /**
     * Verifies that the data was signed with the given signature and that
     * it holds an accepted license for this package.
     */
    public static boolean verifyLicense(String signedData, String signature) {
        // result starts false, so every early return and the catch report rejection.
        boolean result = false;
        if (signedData == null || signature == null) {
            return false;
        }

        try {
            PublicKey pKey = parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA47HpxUOIbuu0QlgoVNjkhi9iKkttin2UOAnL400Yz2ZIE77aTWvVC+ins4B8fs4xAC1qPSYqNbWwYXMzD+otex/1YtBDbQ0rqokRmyyjRDnzfkCDl61NUytdtYoqfomQgtQ8yejXve04co1bME6k+h2Bvu7wbqIzZGZRMMBdRs/LQMQfxHB2M9qkQwEFjPIch1ZKNgKxlG4kQ8RaTjb8d9QfYi82WOBQzMl6sQKZukX7rQvKzm8ewm6GlTwf0QPIourwQgNWZqu8z3CsoL4tf8qijuNNLCBNyN0HqKiy3e9IfZwPymo2hApNHjJAxEtPOX+krRpXfk7sV0zx7kpS8wIDAQAB");

            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(pKey);
            // getBytes uses the platform charset, so the signature must cover those exact bytes.
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature))) {
                return false;
            }

            // check rest
            LicenseData data = LicenseData.parse(signedData);
            if (data == null) {
                return false;
            }

            // check if licence package matches

            if (!data.packageName.equals("com.valnovia.btgps_aml")) {
                // Reached when the package name differs; result is still false here.
                return result;
            }

            // Only codes 0 and 2 are accepted; for example, "2|..." passes and "1|..." fails.
            if (data.responseCode == 0 || data.responseCode == 2) {
                // valid license
                result = true;
            } else {
                // invalid license
                result = false;
            }
        } catch (Exception e) {
            return result;
        }


        return result;
    }

    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IllegalArgumentException if encodedPublicKey is invalid
     */
    private static PublicKey parsePublicKey(String encodedPublicKey) {
        // Decodes Base64, then reads an X.509-encoded RSA key. Bad Base64 or bad key bytes become
        // an IllegalArgumentException, and a missing RSA provider becomes a RuntimeException;
        // verifyLicense's catch turns both into false.
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            try {
                return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
            } catch (InvalidKeySpecException e) {
                throw new IllegalArgumentException(e);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (LicenseException e) {
            throw new IllegalArgumentException(e);
        }
    }


}
