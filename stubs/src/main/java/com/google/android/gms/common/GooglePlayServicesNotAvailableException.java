// Stand-in for Google Play services' GooglePlayServicesNotAvailableException (served only from
// Google's repository): Play services are missing; errorCode says why.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
