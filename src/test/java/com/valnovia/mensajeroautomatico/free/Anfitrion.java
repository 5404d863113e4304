package com.valnovia.mensajeroautomatico.free;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * La parte del anfitrión Android que Robolectric deja a quien lo llama: crea ServicioGPS y lo
 * entrega a bindService, da al dispositivo una cuenta de Google y arranca la pantalla principal.
 */
class Anfitrion {

    static ServiceController<ServicioGPS> servicio;

    static MainActivity arrancar(String cuenta) {
        Application aplicacion = RuntimeEnvironment.getApplication();
        servicio = Robolectric.buildService(ServicioGPS.class).create();
        shadowOf(aplicacion).setComponentNameAndServiceForBindService(
                new ComponentName(aplicacion, ServicioGPS.class), servicio.get().onBind(null));
        shadowOf(AccountManager.get(aplicacion)).addAccount(new Account(cuenta, "com.google"));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Los textos que muestra una vista y las que contiene. */
    static String textos(View vista) {
        StringBuilder texto = new StringBuilder();
        if (vista instanceof TextView && vista.getVisibility() == View.VISIBLE) {
            texto.append(((TextView) vista).getText()).append('\n');
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                texto.append(textos(((ViewGroup) vista).getChildAt(i)));
            }
        }
        return texto.toString();
    }
}
