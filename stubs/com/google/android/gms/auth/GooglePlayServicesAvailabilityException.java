// Stand-in for Google Play services' exception for a missing or old Play services app.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    public GooglePlayServicesAvailabilityException(String mensaje, Intent intent) {
        super(mensaje, intent);
    }
}
