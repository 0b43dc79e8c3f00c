// Stand-in for the in-app billing helper's IabException (Google Play billing sample code).
package com.android.vending.billing;

public class IabException extends Exception {

    private static final long serialVersionUID = 1L;

    public IabException(int response, String message) {
        super(message + " (" + response + ")");
    }
}
