// Stand-in for Google Play services' auth exception.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String mensaje) {
        super(mensaje);
    }
}
