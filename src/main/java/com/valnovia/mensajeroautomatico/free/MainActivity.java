/*
 * Main screen for a list of location-based alerts (up to 20), each with a title, a radius and
 * email and SMS recipients, kept as a serialized list in the app's external files folder. The
 * activity starts the ServicioGPS service in onCreate, binds to it in onResume and unbinds in
 * onPause. It talks to the service through a Messenger pair: integer message codes go out through
 * enviarDatos, and DatosGPS snapshots come back through handleMessage, which refreshes the
 * distance, speed and sent-message labels. The current alert is the static ServicioGPS.indice,
 * which both classes share, so every change to the list has to keep that index and the tamano
 * field in range before actualizarIndices redraws the counters. Contacts for recipients are read
 * in a background AsyncTask and then picked from dialogs; each change is saved and announced to
 * the service with code 3.
 */
package com.valnovia.mensajeroautomatico.free;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Also acts as the ServiceConnection for the binding and as the Handler.Callback for replies from
 * the service, so this one object receives both the connection events and the data updates.
 */
public class MainActivity extends AppCompatActivity implements ServiceConnection, Handler.Callback {

    // Objetos para el mensajero
    private Messenger msgActividad;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; enviarDatos and desconectar
     * skip sending while it is null.
     */
    private Messenger msgServicio;
    /**
     * True only between a successful bindService call and desconectar, so unbindService is never
     * called without a matching bind.
     */
    public boolean mIsBound;

    /**
     * Last snapshot received from the service; handleMessage replaces the whole object, so local
     * edits to its fields last only until the next update.
     */
    private DatosGPS datos = new DatosGPS();

    // Dialogo de progreso y botón salir
    public ProgressDialog dialogo;
    public int progreso;
    /**
     * Set to true just before this activity opens one of its own screens or exits on purpose, so
     * onPause skips the "running in background" toast; onResume and loadPreferences set it back to
     * false.
     */
    private boolean botonHome;

    // Banner de publicidad
    private AdView adView;

    // Etiquetas de la interfaz de usuario
    private TextView labelAvisosEnviados, labelDistanciaAviso;
    private CheckBox checkBoxeMail, checkBoxSMS;

    // Datos necesarios
    private List<DatosAvisos> listaAvisos = new ArrayList<>();  // Array con los avisos
    /**
     * tamano caches listaAvisos.size() and must be refreshed before actualizarIndices runs;
     * unidades is 0 for metric and any other value for imperial, as read in loadPreferences.
     */
    private int tamano, unidades;
    private TextView labelTotalAvisos, labelTitulo, labelDistancia, labelVelocidad;

    // Datos para el fichero de salvado
    public static final String NOMBRE_ARCHIVO = "listaAvisos.dat";

    // Objeto para manejar datos para cada aviso
    private DatosAvisos datosAvisos;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bloquear orientación pantalla
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Pantalla completa en pantallas de poca altura
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (metrics.heightPixels <= 480) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Cargar la vista
        setContentView(R.layout.fragment_main);

        // Crear servicio
        startService(new Intent(getBaseContext(), ServicioGPS.class));

        // Resetear valores
        datos.resetDatos();

        // Recoger objetos pantalla
        cargarObjetosPantalla();

        // Looks up the device account and begins the background token request that email sending
        // needs.
        obtenerToken();


    }

    /**
     * Looks up the labels and checkboxes that the counter methods write to, and starts loading the
     * ad banner.
     */
    private void cargarObjetosPantalla() {

        labelTotalAvisos = findViewById(R.id.textViewTotalAvisos);
        labelTitulo = findViewById(R.id.textViewTitulo);
        labelDistancia = findViewById(R.id.textViewDistancia);
        labelVelocidad = findViewById(R.id.textViewVelocidad);
        labelDistanciaAviso = findViewById(R.id.textViewMensajesEnviados);
        labelAvisosEnviados = findViewById(R.id.textViewAvisosEnviados);
        checkBoxeMail = findViewById(R.id.checkBox1);
        checkBoxSMS = findViewById(R.id.checkBox2);

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean ok = true;
        int id = item.getItemId();

        if (id == R.id.configuracion) {

            botonHome = true;
            startActivity(new Intent(getBaseContext(), Preferencias.class));

        } else if (id == R.id.acercaDe) {

            botonHome = true;
            startActivity(new Intent(getBaseContext(), AcercaDe.class));

        } else if (id == R.id.ayuda) {

            botonHome = true;
            startActivity(new Intent(getBaseContext(), Ayuda.class));

        } else if (id == R.id.crearAviso) {
            // New alerts are refused once the list holds MENSAJES_MAXIMOS (20) entries.
            if (listaAvisos.size() < MENSAJES_MAXIMOS) {
                recogerTitulo();
            } else {
                Toast.makeText(this, getResources().getString(R.string.noCrearAvisos), Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.borrarAviso) {

            final AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setCancelable(true);
            adb.setTitle(getResources().getString(R.string.menuMensajeAviso));
            adb.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
            adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                // Deleting stops the current alerts and clears the counters first; then the
                // capture file is removed while the current entry still exists, because
                // borrarCaptura reads its title.
                public void onClick(DialogInterface dialog, int which) {

                    tamano = listaAvisos.size();
                    if (tamano > 0) {
                        pararAvisos();
                        resetContadores();
                        borrarCaptura();
                        // Removes the current alert, then moves the index to the last remaining
                        // one; for example, deleting any entry from a list of 3 leaves tamano 2
                        // and indice 1.
                        listaAvisos.remove(ServicioGPS.indice);
                        tamano--;
                        if (tamano > 0) {
                            ServicioGPS.indice = tamano-1;
                        } else {
                            ServicioGPS.indice = 0;
                        }
                    }

                    // save() writes nothing for an empty list, so the old file is deleted here;
                    // otherwise load() would bring the deleted alert back on the next resume.
                    if (tamano == 0) {
                        File fichero = new File(getExternalFilesDir(null), NOMBRE_ARCHIVO);
                        if (fichero.exists()) {
                            fichero.delete();
                        }
                    }
                    save();
                    // Code 3 is sent after each change to the list or its recipients, here after
                    // the file has been updated.
                    enviarDatos(3, null);
                    actualizarIndices();
                }
            });
            adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            adb.show();

        } else {
            ok = super.onOptionsItemSelected(item);
        }

        return ok;
    }

    /**
     * Deletes the image saved for the current alert, named after its title with '/' and ':'
     * replaced by '-', so a title "Casa 10:30" maps to "Casa 10-30.jpg".
     */
    private void borrarCaptura() {
        File filename = new File(getExternalFilesDir(null) + File.separator + listaAvisos.get(ServicioGPS.indice).getTitulo().replaceAll("[/:]", "-") + ".jpg");
        if (filename.exists()) {
            filename.delete();
        }

    }

    @SuppressLint("InflateParams")
    private void recogerTitulo() {

        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setCancelable(true);
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.recoger_titulo, null);
        final EditText cogeTitulo = layout.findViewById(R.id.cogeTitulo);
        adb.setView(layout);
        adb.setTitle(getResources().getString(R.string.tituloDialogo));
        adb.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
        adb.setMessage(getResources().getString(R.string.mensajeDialogo));

        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                final String nuevoTitulo = cogeTitulo.getText().toString();
                Boolean repetido = false;
                // The duplicate check is an exact, case-sensitive comparison against every
                // existing title.
                for (int i = 0; i<listaAvisos.size(); i++) {
                    if (listaAvisos.get(i).getTitulo().equals(nuevoTitulo)) {
                        repetido = true;
                    }
                }

                if (!repetido) {
                    // The default title text is passed along with the typed text; the new alert is
                    // appended, becomes the current one through indice = size - 1, and is saved
                    // before the counters are redrawn.
                    datosAvisos = new DatosAvisos();
                    datosAvisos.setTitulo(nuevoTitulo,getResources().getString(R.string.textoTituloPorDefecto));
                    listaAvisos.add(datosAvisos);
                    tamano = listaAvisos.size();
                    ServicioGPS.indice = tamano -1;
                    save();
                    actualizarIndices();
                    // Points the user to the map next, where the alert's place and radius are set.
                    lanzarMensaje(R.string.mensajeTituloMapa, getResources().getString(R.string.mensajeMapa));
                } else {
                    lanzarMensaje(R.string.textoAviso, getResources().getString(R.string.tituloRepetido));
                }

            }
        });
        adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        adb.show();
    }

    /**
     * Shows a simple OK dialog; titulo is a string resource id while mensaje is already resolved
     * text.
     */
    private void lanzarMensaje (int titulo, String mensaje){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(titulo));
        builder.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
        builder.setMessage(mensaje);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Opens the map only when at least one alert exists and passes the current units so the map
     * can format distances the same way.
     */
    public void lanzarMapa (View view) {
        if (listaAvisos.size() > 0) {
            botonHome = true;
            startActivity(new Intent(getBaseContext(), Mapa.class).putExtra("unidades", unidades));
        } else {
            lanzarMensaje(R.string.textoAviso, getResources().getString(R.string.noTitulo));
        }
    }

    /**
     * Steps back one alert and wraps from the first to the last; with 5 alerts, index 0 becomes 4.
     * Any running alerts are then stopped and the counters cleared, because they belonged to the
     * previous alert.
     */
    public void anteriorAviso (View view) {
        tamano = listaAvisos.size();
        if (tamano > 0) {
            ServicioGPS.indice--;
            if (ServicioGPS.indice<0) {
                ServicioGPS.indice = tamano -1;
            }
            actualizarIndices();
            pararAvisos();
            resetContadores();
        }

    }

    /**
     * Steps forward one alert and wraps from the last to the first; with 5 alerts, index 4 becomes
     * 0. Running alerts are stopped as in anteriorAviso.
     */
    public void siguienteAviso (View view) {
        tamano = listaAvisos.size();
        if (tamano > 0) {
            ServicioGPS.indice ++;
            if (ServicioGPS.indice>(tamano-1)) {
                ServicioGPS.indice = 0;
            }
            actualizarIndices();
            pararAvisos();
            resetContadores();
        }
    }

    /**
     * Shows "position/total" with two digits each; index 2 of 12 alerts shows "03/12". It relies
     * on tamano being current, and shows "00/00" and the default title when the list is empty.
     */
    private void actualizarIndices () {

        if (tamano>0 ) {

            DecimalFormat dfAvisos = new DecimalFormat("00");
            labelTotalAvisos.setText(dfAvisos.format(ServicioGPS.indice + 1) + "/" + dfAvisos.format(tamano));
            labelTitulo.setText(listaAvisos.get(ServicioGPS.indice).getTitulo());

        } else {

            labelTotalAvisos.setText("00/00");
            labelTitulo.setText(getResources().getString(R.string.textoTituloPorDefecto));
        }
        



    }

    /**
     * Code 5 asks the service to stop. The toast appears only if a checkbox was checked, which
     * means something was actually running.
     */
    private void pararAvisos(){

        // Detiene todos los avisos de los destinatarios y resetea los checkbox
        enviarDatos(5,null);

        if (checkBoxeMail.isChecked() || checkBoxSMS.isChecked()) {
            Toast.makeText(this, getResources().getString(R.string.avisoDetenido), Toast.LENGTH_LONG).show();

        }

        checkBoxeMail.setChecked(false);
        checkBoxSMS.setChecked(false);
        resetVelocidad();

    }

    /**
     * Clears the local snapshot and shows zero distance, zero sent messages and zero speed in the
     * current units.
     */
    private void resetContadores() {

        datos.resetDatos();
        labelDistancia.setText(metricoImperial(0f, unidades));
        labelAvisosEnviados.setText(getResources().getString(R.string.mensajesEnviados) + " " + "0");
        labelDistanciaAviso.setText(metricoImperial(0f, unidades));
        resetVelocidad();

    }

    private void resetVelocidad() {

        if (unidades == 0) {
            labelVelocidad.setText("0 km/h");
        } else {
            labelVelocidad.setText("0 mph");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        adView.resume();

        msgActividad = new Messenger(new Handler(this));
        conectar();
        botonHome = false;
        load();
        loadPreferences();
        tamano = listaAvisos.size();
        actualizarIndices();
    }

    @Override
    protected void onPause() {
        super.onPause();

        adView.pause();

        if (!botonHome) {
            Toast.makeText(this, getResources().getString(R.string.mensajeBackGround), Toast.LENGTH_LONG).show();
        }
        desconectar();
    }


    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {

            case 2:
                datos = (DatosGPS) msg.obj;
                actualizarContadores();
                break;

            case 6:
                dialogoActivarGPS();
                break;
        }

        return true;
    }

    /**
     * Redraws the counters from the latest snapshot. When the static obtenerNuevoToken flag is
     * set, it first requests a new token, clears the flag and shows an authentication-failure
     * toast.
     */
    private void actualizarContadores() {

        if (obtenerNuevoToken) {
            obtenerToken();
            obtenerNuevoToken = false;
            Toast.makeText(this, getResources().getString(R.string.falloAutentificacion), Toast.LENGTH_LONG).show();
        }
        labelAvisosEnviados.setText(getResources().getString(R.string.mensajesEnviados) + " " + (datos.correosEnviados + datos.SMSEnviados));

        // On arrival both distance labels show the arrival text and all alerts are stopped, which
        // also unchecks both boxes.
        if (datos.hasLLegado) {
            labelDistancia.setText(getResources().getString(R.string.hasLlegado));
            labelDistanciaAviso.setText(getResources().getString(R.string.hasLlegado));
            pararAvisos();

        } else {
            labelDistancia.setText(metricoImperial(datos.distancia, unidades));

            if (unidades == 0) {
                // Metric speed is cut to whole km/h; imperial divides by 1.609344, so 100 km/h
                // shows "62.1 mph".
                labelVelocidad.setText((int)datos.velocidad + " km/h");
            } else {
                DecimalFormat dfVelocidad = new DecimalFormat ("###0.#");
                labelVelocidad.setText(dfVelocidad.format(datos.velocidad / 1.609344f)+ " mph");
            }

            // Distance left to the next notice: with distancia 1200 and distanciaAviso 500 it
            // shows 700. A result of zero or less falls back to the total distance.
            int diferencia = (int)(datos.distancia - datos.distanciaAviso);
            if (diferencia <= 0) {
                diferencia = (int)datos.distancia;
            }
            labelDistanciaAviso.setText(metricoImperial(diferencia, unidades));

        }

        // A dialog appears each time the failure count goes above the number already shown; the
        // shown count is then raised by one, and code 8 (email) or code 7 (SMS) is sent to the
        // service.
        if (datos.numeroFallosCobertura> datos.mostrarAvisoeMailUnaVez){
            lanzarMensaje(R.string.tituloFallo, datos.numeroFallosCobertura+" "+getResources().getString(R.string.mensajeFalloeMail));
            enviarDatos (8, null);
            datos.mostrarAvisoeMailUnaVez++;
        }

        if (datos.numerofalloSMS> datos.mostrarAvisoSMSUnaVez){
            lanzarMensaje(R.string.tituloFallo, datos.numerofalloSMS+" "+getResources().getString(R.string.mensajeFalloSMS));
            enviarDatos (7, null);
            datos.mostrarAvisoSMSUnaVez++;
        }

    }

    /**
     * Formats metres for display. Metric: below 1000 in whole metres ("850 m"), below 100 km with
     * one decimal (1500 -> "1.5 km"), otherwise whole kilometres (150000 -> "150 km"). Imperial:
     * below one mile in yards (800 -> "874.9 yd"), otherwise miles (3218.688 -> "2 mi").
     */
    public static String metricoImperial(float distancia, int unidades) {
        String s;
        DecimalFormat dfDistancia = new DecimalFormat ("###");

        if (unidades == 0) {
            if (distancia < 1000) {
                s = dfDistancia.format(distancia) + " m";
            } else {
                if (distancia < 100000) {
                    dfDistancia = new DecimalFormat("##.#");
                } else {
                    dfDistancia = new DecimalFormat("####");
                }
                s = dfDistancia.format(distancia/1000) + " km";
            }
        } else{
            dfDistancia = new DecimalFormat ("###0.#");
            if (distancia< 1609.344f) {
                s = dfDistancia.format(distancia/0.9144f)+ " yd";
            } else {
                s = dfDistancia.format(distancia/1609.344f)+ " mi";
            }

        }
        return s;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        msgServicio = new Messenger(service);
        try {
            Message msg = Message.obtain(null, 0);
            msg.replyTo = msgActividad;
            msgServicio.send(msg);
        } catch (RemoteException e) {
            Toast.makeText(this, getResources().getString(R.string.errorComunicacion), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        msgServicio = null;
    }

    /**
     * Binds with flag 0, so no service is created here; it attaches to the one started in
     * onCreate. mIsBound is set only when the bind succeeds.
     */
    private void conectar () {
        Intent intent = new Intent(getBaseContext(), ServicioGPS.class);

        if (bindService(intent, MainActivity.this, 0)) {
            mIsBound = true;
        } else {
            Toast.makeText(this, getResources().getString(R.string.errorConectar), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends code 1 so the service can drop this activity's Messenger before the unbind, and always
     * leaves mIsBound false.
     */
    private void desconectar () {

        if (mIsBound) {
            Message msg = new Message();
            msg.what = 1;

            if (msgServicio!=null) {
                try {
                    msgServicio.send(msg);
                } catch (RemoteException e) {
                    Toast.makeText(this, getResources().getString(R.string.errorDesconectar), Toast.LENGTH_LONG).show();
                }
            }
            unbindService(this);
        }
        mIsBound = false;
    }

    /**
     * Exits for good: it unbinds, stops the service so the alerts end too, and finishes the
     * activity. botonHome is set first so no background toast appears.
     */
    private void salir () {
        botonHome = true;
        desconectar();
        stopService(new Intent(getBaseContext(), ServicioGPS.class));
        finish();


    }

    @Override
    public void onBackPressed() {
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getResources().getString(R.string.mensajeSalida2));
        adb.setCancelable(false);
        adb.setIcon(getResources().getDrawable(R.drawable.ic_launcher));

        adb.setNeutralButton(R.string.comentar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                botonHome = true;
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.valnovia.mensajeroautomatico.free&hl=es"));
                startActivity(intent);
            }
        });

        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                salir();

            }
        });
        adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        adb.show();
    }

    /**
     * Shown when the service sends code 6; the settings button opens the system location settings
     * and sets botonHome first.
     */
    private void dialogoActivarGPS (){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.tituloGPS));
        alertDialog.setMessage(getResources().getString(R.string.gpsOff));
        alertDialog.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
        alertDialog.setPositiveButton(getResources().getString(R.string.botonAjustes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        botonHome = true;
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
        alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();

    }

    /**
     * Checks each checked channel against the current alert. Email needs at least one address in
     * correoDestinatario and SMS needs a phone number, and both need a non-zero radius. A channel
     * that fails is unchecked and explained to the user.
     */
    public void empezar (View view) {

        if (listaAvisos.size() > 0 ) {
            boolean empezar = false;
            int opcioneMail = 0, opcionSMS = 0;

            // eMail
            if (checkBoxeMail.isChecked()) {
                if (listaAvisos.get(ServicioGPS.indice).correoDestinatario.size() != 0 ) {
                    if (listaAvisos.get(ServicioGPS.indice).radio != 0) {
                        empezar = true;
                        opcioneMail = 1;
                        Toast.makeText(this, getResources().getString(R.string.textoeMail), Toast.LENGTH_LONG).show();
                    } else {
                        checkBoxeMail.setChecked(false);
                        lanzarMensaje(R.string.mensajeTituloMapa, getResources().getString(R.string.faltaRadio));
                    }
                } else {
                    checkBoxeMail.setChecked(false);
                    Toast.makeText(this, getResources().getString(R.string.noDestinatariosCorreo), Toast.LENGTH_LONG).show();
                }
            }

            // SMS
            if (checkBoxSMS.isChecked()) {
                if (!listaAvisos.get(ServicioGPS.indice).faltaTelefono()) {
                    if (listaAvisos.get(ServicioGPS.indice).radio != 0) {
                        empezar = true;
                        opcionSMS = 2;
                        Toast.makeText(this, getResources().getString(R.string.textoSMS), Toast.LENGTH_LONG).show();
                        Toast.makeText(this, getResources().getString(R.string.avisoCosteSMS), Toast.LENGTH_LONG).show();
                    } else {
                        checkBoxSMS.setChecked(false);
                        lanzarMensaje(R.string.mensajeTituloMapa, getResources().getString(R.string.faltaRadio));

                    }
                } else {
                    checkBoxSMS.setChecked(false);
                    lanzarMensaje(R.string.noContactos, getResources().getString(R.string.noDestinatariosSMS));
                }
            }


            // Empezar los avisos
            if (empezar) {

                // Starting requires the device account to be a gmail.com or googlemail.com
                // address. Code 4 then carries the sum of the options as text: "1" for email only,
                // "2" for SMS only, "3" for both.
                if (ServicioGPS.cuentaCorreo.contains("@gmail.com") || ServicioGPS.cuentaCorreo.contains("@googlemail.com")) {
                    enviarDatos(4, String.valueOf(opcioneMail + opcionSMS));
                    comprobarCoberturaGPS();
                } else {
                    lanzarMensaje(R.string.email, getResources().getString(R.string.cuentasgmail));
                    checkBoxeMail.setChecked(false);
                }


            } else {
                // When no channel passed, the service is told to stop and the labels are redrawn.
                enviarDatos(5, null);
                actualizarContadores();
            }


        } else {
            checkBoxeMail.setChecked(false);
            checkBoxSMS.setChecked(false);
            lanzarMensaje(R.string.textoAviso, getResources().getString(R.string.noTitulo));

        }
    }

    /**
     * Shows a spinner that can be cancelled, zeroes the local distance and has a background thread
     * wait until a snapshot from handleMessage brings a non-zero distance; that is taken as a GPS
     * fix, and the thread then closes the spinner.
     */
    private void comprobarCoberturaGPS() {

        final ProgressDialog dialog = ProgressDialog.show(this,"", getResources().getString(R.string.esperandoGPS), true, true);
        datos.distancia = 0;
        new Thread() {
            public void run() {
                super.run();
                while (datos.distancia == 0) {

                }
                dialog.dismiss();

            }
        }.start();
    }

    /**
     * Sends a code with an optional string payload to the service. When not connected the message
     * is dropped without notice, and a RemoteException is shown as a toast.
     */
    private void enviarDatos(int mensaje, String objeto) {

        Message m = new Message();
        m.what = mensaje;
        m.obj = objeto;

        if (msgServicio!=null) {

            try {
                msgServicio.send(m);
            } catch (RemoteException e) {
                Toast.makeText(this, getResources().getString(R.string.errorComunicacion), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Overwrites the file with the whole list, but only when the list is not empty and external
     * storage is writable. Any failure shows a toast with the exception text.
     */
    private void save() {

        if (listaAvisos.size() > 0) {

            try {

                if (TarjetaSD.isExternalStorageAvailable() && !TarjetaSD.isExternalStorageReadOnly()) {


                    FileOutputStream fout = new FileOutputStream(getExternalFilesDir(null)+ File.separator + NOMBRE_ARCHIVO, false);
                    ObjectOutputStream ficheroSalida = new ObjectOutputStream(fout);
                    ficheroSalida.writeObject(listaAvisos);
                    ficheroSalida.close();
                }
            } catch (Exception e) {

                // Mostrar mensaje de diálogo
                Toast.makeText(this, getResources().getString(R.string.errorSalvarDatos) + " " + e, Toast.LENGTH_LONG).show();

            }



        }
    }

    /**
     * Replaces listaAvisos with the deserialized list when the file exists. On any error the list
     * in memory is kept and a toast shows the exception.
     */
    private void load() {

        if (TarjetaSD.isExternalStorageAvailable()) {

            File file = new File(getExternalFilesDir(null), NOMBRE_ARCHIVO);
            if (file.exists()) {
                try {
                    FileInputStream fin = new FileInputStream(new File(getExternalFilesDir(null), NOMBRE_ARCHIVO));
                    ObjectInputStream ficheroEntrada = new ObjectInputStream(fin);
                    listaAvisos = (List<DatosAvisos>) ficheroEntrada.readObject();
                    ficheroEntrada.close();
                } catch (Exception e) {
                    // Mostrar mensaje de diálogo
                    Toast.makeText(this, getResources().getString(R.string.errorCargarDatos) + " " + e, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Reads the units from "keyUnidades", a string preference parsed as an int with "0" as
     * default, and copies the value to the service's static field. The "Pantalla" preference keeps
     * the screen on.
     */
    private void loadPreferences (){

        botonHome = false;
        SharedPreferences pref = getSharedPreferences("com.valnovia.mensajeroautomatico.free_preferences", Context.MODE_PRIVATE);
        unidades = Integer.parseInt(pref.getString("keyUnidades", "0"));
        ServicioGPS.unidades = unidades;

        if (pref.getBoolean("Pantalla", false)) {
            getWindow ().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Stores the device account name in the static ServicioGPS.cuentaCorreo, which empezar later
     * checks, then asks on a background task for an OAuth2 token with the mail scope and puts it
     * in Email3.token.
     */
    public void obtenerToken() {

            // AccountManager obtiene las cuentas de Google de la cuenta Google del dispositivo
            final Account cuenta = new DatosUsuario().getEmail(getBaseContext());
            ServicioGPS.cuentaCorreo = cuenta.name;

            // El token y la autentificación se realiza en segundo plano
            AsyncTask task = new AsyncTask() {
                @Override
                protected Object doInBackground(Object... params) {

                    String scope = "oauth2:https://mail.google.com/";
                    try {

                        // A token is requested only for gmail.com or googlemail.com accounts. If
                        // the user must grant consent, the returned intent is launched with
                        // REQUEST_AUTHORIZATION; other auth and IO errors leave the token
                        // unchanged.
                        if (cuenta.name.contains("@gmail.com") || cuenta.name.contains("@googlemail.com")) {
                            Email3.token = GoogleAuthUtil.getToken(getBaseContext(), cuenta.name, scope );
                        }

                    } catch (UserRecoverableAuthException e) {
                        startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
                    } catch (GoogleAuthException |IOException e) {/*ignored*/}
                    return null;
                }
            };
            task.execute((Void)null);

    }

    protected final int REQUEST_AUTHORIZATION = 0;
    /**
     * True while email addresses are being picked and false for phone numbers; it is set in
     * preguntarTipoDato and read by the search task, the picker dialog and buscarDato.
     */
    private boolean tipoDato;
    /**
     * Result of the contact search, as entries of the form "name, value"; it is null when nothing
     * was found.
     */
    public String[] contactosTemporal;
    private static final int MENSAJES_MAXIMOS = 20;
    /**
     * Public static so other classes can ask for a new token; actualizarContadores acts on it at
     * the next update.
     */
    public static boolean obtenerNuevoToken = false;

    /**
     * Adding recipients needs a current alert, so an empty list only shows a message.
     */
    public void anadirDestinatarios (View view) {

        if (tamano>0) {
            preguntarTipoDato();
        } else {
            lanzarMensaje(R.string.textoAviso, getResources().getString(R.string.noTitulo));
        }
    }

    /**
     * Lets the user choose between email addresses (positive button) and phone numbers (negative
     * button); either choice sets tipoDato and then starts the contact search.
     */
    private void preguntarTipoDato() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.buscarDestinatario));
        alertDialog.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
        alertDialog.setCancelable(true);

        alertDialog.setPositiveButton(getResources().getString(R.string.email), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                tipoDato = true;
                new TareaSegundoPlano().execute();
            }
        });

        alertDialog.setNegativeButton(getResources().getString(R.string.telefono), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                tipoDato = false;
                new TareaSegundoPlano().execute();

            }
        });

        alertDialog.show();

    }

    /**
     * Reads contacts off the UI thread behind a horizontal progress dialog, then hands the result
     * to mostrarListaContactos on the UI thread.
     */
    public class TareaSegundoPlano extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogo = new ProgressDialog(MainActivity.this);
            dialogo.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialogo.setMessage(getResources().getString(R.string.buscandoContactos));
            dialogo.setCancelable(false);
            dialogo.setMax(100);
            progreso = 0;
            dialogo.setProgress(progreso);
            dialogo.show();

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            contactosTemporal = buscarContactos();
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            dialogo.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            dialogo.dismiss();
            mostrarListaContactos();

        }

        /**
         * Walks all contacts. For phones it only opens contacts flagged with a phone number; for
         * email it queries every contact. Each new value is added as "name, value" followed by "="
         * as a separator, and the text is split on "=" at the end; with no matches it returns
         * null.
         */
        public String[] buscarContactos() {
            Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
            String _ID = ContactsContract.Contacts._ID;
            String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
            String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;
            Uri PhoneCONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String Phone_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
            String NUMBER = ContactsContract.CommonDataKinds.Phone.DATA;
            Uri EmailCONTENT_URI =  ContactsContract.CommonDataKinds.Email.CONTENT_URI;
            String EmailCONTACT_ID = ContactsContract.CommonDataKinds.Email.CONTACT_ID;
            String DATA = ContactsContract.CommonDataKinds.Email.DATA;
            StringBuilder output = new StringBuilder();

            ContentResolver contentResolver = getContentResolver();
            Cursor cursor = contentResolver.query(CONTENT_URI, null,null, null, null);
            // Kept as a float so the percentage below is not cut by integer division: 25 rows out
            // of 200 give 12.
            float totalFilas = cursor.getCount();
            int vueltas = 0;

            if (cursor.getCount() > 0)
            {

                while (cursor.moveToNext())
                {
                    String contact_id = cursor.getString(cursor.getColumnIndex( _ID ));
                    String name = cursor.getString(cursor.getColumnIndex( DISPLAY_NAME ));
                    int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex( HAS_PHONE_NUMBER )));

                    if (hasPhoneNumber > 0 || tipoDato)
                    {
                        if (!tipoDato) {

                            Cursor phoneCursor = contentResolver.query(PhoneCONTENT_URI,null, Phone_CONTACT_ID + " = ?", new String[]{contact_id}, null);


                            while (phoneCursor.moveToNext())
                            {
                                String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(NUMBER));
                                // A value is skipped when its text already appears anywhere in the
                                // output, so the same number or address listed under two contacts
                                // is shown only once.
                                if (output.indexOf(phoneNumber) == -1) {
                                    output.append(name).append(", ").append(phoneNumber).append("=");
                                }

                            }

                            phoneCursor.close();

                        } else {

                            Cursor emailCursor = contentResolver.query(EmailCONTENT_URI,null, EmailCONTACT_ID + " = ?", new String[] { contact_id }, null);


                            while (emailCursor.moveToNext()) {

                                String email = emailCursor.getString(emailCursor.getColumnIndex(DATA));
                                if (output.indexOf(email) == -1) {
                                    output.append(name).append(", ").append(email).append("=");
                                }

                            }

                            emailCursor.close();

                        }

                    }
                    vueltas++;
                    // Reports progress after every contact, including those skipped, so the bar
                    // reaches 100 on the last row.
                    publishProgress((int)((vueltas/totalFilas)*100));
                }

            }
            cursor.close();


            return (output.length()>0)?output.toString().split("=") : null;

        }

    }

    /**
     * Sorts the entries, so the list is alphabetical by contact name, and builds the picker. Email
     * allows several choices confirmed with OK, while a phone is picked with a single tap.
     */
    private void mostrarListaContactos() {

        if (contactosTemporal!=null) {
            Arrays.sort(contactosTemporal);
        }
        final String[] contactos = contactosTemporal;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.listaContactos));
        alertDialog.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
        alertDialog.setCancelable(true);

        if (contactos!=null) {

            // The platform writes each tick into this array in place, which is why the empty
            // listener is enough and the OK handler can read the choices from the array.
            final boolean[] seleccionados= new boolean[contactos.length];
            for (int i =0 ; i<seleccionados.length; i++) {
                seleccionados[i] = false;
            }

            if(tipoDato) {

                alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        boolean salvarDatos = false;

                        for (int i = 0; i< seleccionados.length; i++) {

                            if (seleccionados[i]) {

                                // Each ticked entry is stored both as a display string and as the
                                // bare address taken by buscarDato; the alert is saved and the
                                // service told only if something was added.
                                listaAvisos.get(ServicioGPS.indice).setDestinatarios(contactos[i]);
                                listaAvisos.get(ServicioGPS.indice).correoDestinatario.add(buscarDato(contactos[i]));
                                salvarDatos = true;
                            }
                        }

                        if (salvarDatos) {
                            save();
                            enviarDatos(3, null);
                        }

                    }
                });
                alertDialog.setMultiChoiceItems(contactos,seleccionados, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialogInterface, int item, boolean b) {

                    }
                });

            } else {
                alertDialog.setItems(contactos, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {


                        // An alert holds at most one phone number; a second pick is refused with a
                        // message while one is already set.
                        if (listaAvisos.get(ServicioGPS.indice).faltaTelefono()) {
                            listaAvisos.get(ServicioGPS.indice).destinatarios.add(contactos[item]);
                            listaAvisos.get(ServicioGPS.indice).numeroTelefono = buscarDato(contactos[item]);
                            save();
                            enviarDatos(3, null);
                        } else {
                            lanzarMensaje(R.string.telefono, getResources().getString(R.string.solo1SMS));
                        }
                    }
                });
            }

        } else {
            if (tipoDato) {
                alertDialog.setMessage(getResources().getString(R.string.noContactoseMail));
            } else {
                alertDialog.setMessage(getResources().getString(R.string.noContactos));
            }
        }

        alertDialog.show();

    }

    /**
     * Returns the text after the first comma of a "name, value" entry. For phone numbers it also
     * strips spaces, brackets, dots, commas, asterisks, hashes, semicolons, hyphens and vertical
     * bars, so "Ana, (91) 555-12" becomes "9155512".
     */
    private String buscarDato(String nombres) {
        return (tipoDato)?nombres.substring(nombres.indexOf(",")+1, nombres.length()):nombres.substring(nombres.indexOf(",")+1, nombres.length()).replaceAll("[ |(|)|.|,|*|#|;|-]","");
    }

    /**
     * Refuses removal while it could empty a running channel: when email is checked and only one
     * address is left, or when SMS is checked and a phone number is set.
     */
    public void botonQuitarDestinatarios (View view) {
        boolean quitar = true;

        if (tamano>0) {

            if (listaAvisos.get(ServicioGPS.indice).correoDestinatario.size() == 1 && checkBoxeMail.isChecked()) {
                quitar = false;
            }

            if (!listaAvisos.get(ServicioGPS.indice).faltaTelefono() && checkBoxSMS.isChecked()) {
                quitar = false;
            }

            if (quitar) {
                quitarDestinatarios();
            } else {
                Toast.makeText(this, getResources().getString(R.string.quitarDestinatarios), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Lists the current alert's recipients for multiple removal, or shows a message when it has
     * none.
     */
    private void quitarDestinatarios() {

        List<String> destinatarios = new ArrayList<>();
        if (listaAvisos.size() > 0) {
            destinatarios = listaAvisos.get(ServicioGPS.indice).destinatarios;
        }

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.destinatarios);
        alertDialog.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
        alertDialog.setCancelable(true);

        if (destinatarios.size() > 0) {

            String[] verDestinatarios = new String[destinatarios.size()];
            destinatarios.toArray(verDestinatarios);

            final boolean[] seleccionados = new boolean[verDestinatarios.length];
            for (int i = 0; i<seleccionados.length; i++) {
                seleccionados[i] = false;
            }

            alertDialog.setMultiChoiceItems(verDestinatarios, seleccionados, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int item, boolean b) {

                }
            });

            alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    boolean salvarDatos = false;

                    // Walks the ticks from the end, so removing one index does not shift the
                    // entries still to be checked; removing 1 and 3 from five entries removes 3
                    // first, then 1.
                    for (int i = seleccionados.length-1; i>=0; i--) {
                        if (seleccionados[i]) {
                            listaAvisos.get(ServicioGPS.indice).borrarDestinatarios(i);
                            salvarDatos = true;
                        }
                    }

                    if (salvarDatos) {
                        save();
                        enviarDatos(3, null);
                    }
                }
            });

        } else {
            alertDialog.setMessage(getResources().getString(R.string.noDestinatarios));
            alertDialog.setPositiveButton(android.R.string.ok,null);
        }
        alertDialog.show();
    }



}
