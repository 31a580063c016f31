/*
 * Checked exception with a reason message; Base64.decode failures are caught as this type.
 */
package com.valnovia.btgps.service.licensing.common;

public class LicenseException extends Exception {

    public LicenseException(String reason) {
        super(reason);
    }
}
