/*
 * Builds a fresh application state for each test. arrancar resets the shared statics, optionally
 * serializes avisos to the file ServicioGPS reads, creates the service, registers its binder for
 * bindService, adds a Google account and then sets MainActivity up, in that order. aviso builds
 * DatosAvisos aimed at 40, -3, and fijo feeds fixes measured north of that point. The remaining
 * helpers read or click views, menus and dialogs, and each one idles the main looper afterwards so
 * the work it posted has run before the test checks anything.
 */
package com.valnovia.mensajeroautomatico.free;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * La parte del anfitrión Android que Robolectric deja a quien lo llama: crea ServicioGPS y lo
 * entrega a bindService, da al dispositivo una cuenta de Google y arranca la pantalla principal.
 * Además, ayudas de las pruebas para leer y tocar la pantalla.
 */
class Anfitrion {

    /**
     * Kept so tests can reach the running service and screen and drive their lifecycles.
     */
    static ServiceController<ServicioGPS> servicio;
    static ActivityController<MainActivity> pantalla;

    /** Arranca la aplicación con esa cuenta y, si se dan, esos avisos ya guardados. */
    static MainActivity arrancar(String cuenta, DatosAvisos... avisos) throws Exception {
        // Static fields keep their values across tests, so the index, capture, token and token
        // flag are reset, and so is the last SMS the shadow recorded.
        ServicioGPS.indice = 0;
        ServicioGPS.nombreArchivoCaptura = null;
        Email3.token = null;
        MainActivity.obtenerNuevoToken = false;
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        Application aplicacion = RuntimeEnvironment.getApplication();
        // A mounted state lets the external files directory hold the avisos file and captures.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (avisos.length > 0) {
            // Written before the service is created, because its onCreate loads the list.
            ObjectOutputStream salida = new ObjectOutputStream(new FileOutputStream(ficheroAvisos()));
            // Copied into an ArrayList so a plain ArrayList is what gets serialized and later read
            // back.
            salida.writeObject(new ArrayList<>(Arrays.asList(avisos)));
            salida.close();
        }
        // create() runs onCreate, which loads the avisos and requests GPS updates.
        servicio = Robolectric.buildService(ServicioGPS.class).create();
        // Robolectric does not start services itself. A bindService for ServicioGPS is answered
        // with this service's Messenger binder.
        shadowOf(aplicacion).setComponentNameAndServiceForBindService(
                new ComponentName(aplicacion, ServicioGPS.class), servicio.get().onBind(null));
        // The type "com.google" is the one DatosUsuario.getEmail looks up; the first such account
        // is used.
        shadowOf(AccountManager.get(aplicacion)).addAccount(new Account(cuenta, "com.google"));
        // setup() runs the lifecycle up to a visible screen, so the file, binder and account must
        // already be in place.
        pantalla = Robolectric.buildActivity(MainActivity.class).setup();
        return pantalla.get();
    }

    /**
     * A null correo leaves the aviso without e-mail recipients, and a null telefono leaves it
     * without a phone. Tests use this to check the refusals.
     */
    static DatosAvisos aviso(String titulo, int radio, String correo, String telefono) {
        DatosAvisos aviso = new DatosAvisos();
        aviso.setTitulo(titulo, "");
        aviso.setRadio(radio);
        if (correo != null) {
            // Recipients are kept in "name, address" form. The e-mail address also goes into
            // correoDestinatario, the list ServicioGPS passes to sendMail.
            aviso.setDestinatarios("Luis, " + correo);
            aviso.correoDestinatario.add(correo);
        }
        if (telefono != null) {
            aviso.destinatarios.add("Eva, " + telefono);
            aviso.numeroTelefono = telefono;
        }
        // Every test aviso shares this destination, the point fijo measures from.
        aviso.setLatitud(40.0);
        aviso.setLongitud(-3.0);
        return aviso;
    }

    static File ficheroAvisos() {
        // The same directory and file name ServicioGPS.cargarAvisos reads.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), MainActivity.NOMBRE_ARCHIVO);
    }

    @SuppressWarnings("unchecked")
    static List<DatosAvisos> avisosGuardados() throws Exception {
        ObjectInputStream entrada = new ObjectInputStream(new FileInputStream(ficheroAvisos()));
        List<DatosAvisos> avisos = (List<DatosAvisos>) entrada.readObject();
        entrada.close();
        return avisos;
    }

    /** Un fijo del GPS a tantos metros al norte del destino de aviso() (40, -3), a 10 m/s, uno por segundo. */
    static void fijo(double metros) {
        Location posicion = new Location(LocationManager.GPS_PROVIDER);
        // Divides by 111034 to turn metres into degrees of latitude: 1000 m gives 40 + 0.009006 ≈
        // 40.009.
        posicion.setLatitude(40 + metros / 111034);
        posicion.setLongitude(-3);
        posicion.setSpeed(10);
        // The clock moves 1 s before the fix is stamped, so consecutive fixes are one second
        // apart, matching the 1000 ms interval the service asks for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        posicion.setTime(System.currentTimeMillis());
        posicion.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(posicion);
        // Runs the resulting onLocationChanged and the messages it sends to the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Deja correr el hilo principal hasta que se cumpla la condición (10 s como mucho). */
    static void esperar(BooleanSupplier condicion) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 s. The sleep lets background work such as the
        // mail send and the SMTP server progress, and the idle runs what they posted back, such as
        // onPostExecute.
        for (int i = 0; i < 1000 && !condicion.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never became true.
        assertTrue(condicion.getAsBoolean());
    }

    static AlertDialog dialogo() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Pulsa un botón del último diálogo. */
    static void responder(int boton) {
        dialogo().getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String mensaje() {
        // String.valueOf turns a missing message into "null" rather than throwing.
        return String.valueOf(shadowOf(dialogo()).getMessage());
    }

    static String texto(Activity actividad, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) actividad.findViewById(id)).getText().toString();
    }

    /** Elige una opción del menú de la barra de acción. */
    static void menu(Activity actividad, int id) {
        Toolbar barra = actividad.findViewById(R.id.action_bar);
        // Fails when no menu item with that id handles the action.
        assertTrue(barra.getMenu().performIdentifierAction(id, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulsa el botón que muestra ese texto. */
    static void pulsar(Activity actividad, String texto) {
        View boton = buscar(actividad.getWindow().getDecorView(), texto);
        // The text is the assertion message, so a failure names the button. It also fails when the
        // view is missing or has no click listener, since performClick then returns false.
        assertTrue(texto, boton != null && boton.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View buscar(View vista, String texto) {
        // Buttons and check boxes are TextViews too. The search is depth-first, and the first
        // exact match wins.
        if (vista instanceof TextView && texto.equals(((TextView) vista).getText().toString())) {
            return vista;
        }
        for (int i = 0; vista instanceof ViewGroup && i < ((ViewGroup) vista).getChildCount(); i++) {
            View encontrada = buscar(((ViewGroup) vista).getChildAt(i), texto);
            if (encontrada != null) {
                return encontrada;
            }
        }
        return null;
    }

    /** Los textos que muestra una vista y las que contiene. */
    static String textos(View vista) {
        StringBuilder texto = new StringBuilder();
        // Visibility is checked only on the TextView itself, so a visible TextView inside a hidden
        // group is still included.
        if (vista instanceof TextView && vista.getVisibility() == View.VISIBLE) {
            texto.append(((TextView) vista).getText()).append('\n');
        }
        for (int i = 0; vista instanceof ViewGroup && i < ((ViewGroup) vista).getChildCount(); i++) {
            texto.append(textos(((ViewGroup) vista).getChildAt(i)));
        }
        return texto.toString();
    }
}
