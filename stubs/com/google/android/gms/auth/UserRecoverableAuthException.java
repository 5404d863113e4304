// Stand-in for Google Play services' exception that asks the user to grant access.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String mensaje, Intent intent) {
        super(mensaje);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
