// Stand-in for Google Play services' availability check: the stand-ins in stubs/ are always there.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static Dialog getErrorDialog(int codigo, Activity actividad, int requestCode) {
        return new AlertDialog.Builder(actividad).setMessage("Google Play services: " + codigo).create();
    }
}
