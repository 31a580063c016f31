package com.valnovia.btgps.m.numeric;

/**
 * Validator for {@link Float} numbers.
 */
public class FloatValidator {
    public static boolean isValidFloat(float f) {
        // Zero is rejected like NaN, while infinities still pass.
        if (f == 0) return false;
        if (Float.isNaN(f)) return false;
        return true;
    }
}
