/*
 * Loads one of two native libraries, chosen by build flavor, and exposes one native lookup from an
 * integer index to a string.
 */
package com.obsatro.mydrive.commons;

import java.util.Objects;

public final class DefrobnicationNative {
    static {
        // Chosen once at class initialization: aivi, renault and mexico load defrobnicate-aivi,
        // and any other flavor loads defrobnicate-whitelabel.
        if (Objects.equals(BuildConfig.FLAVOR, "aivi") ||
                Objects.equals(BuildConfig.FLAVOR, "renault") ||
                Objects.equals(BuildConfig.FLAVOR, "mexico")) {
            System.loadLibrary("defrobnicate-aivi");
        } else {
            System.loadLibrary("defrobnicate-whitelabel");
        }
    }

    private DefrobnicationNative() {
        throw new UnsupportedOperationException();
    }

    public static native String DefrobnicationNative_getDefrobnicated(int number);
}
