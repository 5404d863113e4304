/*
 * Follows GPS fixes and, while a send is running, notifies the recipients of the selected aviso by
 * e-mail, SMS or both each time the distance to its destination falls to one or more of its
 * warning distances. Screens talk to it only through Messenger messages. handleMessage sets the
 * shared state: the screen's reply Messenger, the option, the pointer into the warning distances
 * and the failure marks. onLocationChanged measures, decides and calls avisar, which calls
 * enviarCorreo, and each result goes back to the screen through enviarPantalla as the one DatosGPS
 * object. Avisos come from a serialized list in the app's external files directory, and the static
 * fields let screens set the index, account, units and a pending capture that the next fix e-mails
 * once.
 */
package com.valnovia.mensajeroautomatico.free;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.SmsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Servicio que sigue la posición GPS y, mientras hay envío, avisa por e-mail y/o SMS a los
 * destinatarios del aviso activo al cruzar cada anillo. Mensajes que recibe: 0 conectar pantalla,
 * 1 desconectarla, 3 recargar avisos, 4 empezar ("1" e-mail, "2" SMS, "3" ambos), 5 parar,
 * 7 y 8 fallos de SMS y de e-mail ya mostrados. Mensajes que envía: 2 DatosGPS, 6 GPS apagado.
 */
public class ServicioGPS extends Service implements Handler.Callback, LocationListener {

    // Datos compartidos con las pantallas
    public static int indice;
    /**
     * Sender account, put into every notification text and passed to sendMail.
     */
    public static String cuentaCorreo;
    /**
     * 0 formats speeds as km/h in avisar; any other value gives mph. The value is also handed to
     * MainActivity.metricoImperial.
     */
    public static int unidades;
    /**
     * Overwritten on every fix, before anything else in onLocationChanged reads them.
     */
    public static double latitudInicial, longitudInicial;
    /**
     * When not null, the next fix e-mails the position with this name plus ".jpg" attached, then
     * clears it, so each capture is sent once.
     */
    public static String nombreArchivoCaptura;

    /**
     * The Handler is built without a Looper, so it uses the creating thread's, and handleMessage
     * runs on the same thread as the location callbacks.
     */
    private final Messenger msgServicio = new Messenger(new Handler(this));
    /**
     * Null while no screen is connected; enviarPantalla then drops its messages.
     */
    private Messenger msgActividad;
    /**
     * One object reused for the whole run and passed as msg.obj in every message to the screen.
     */
    private final DatosGPS datos = new DatosGPS();
    /**
     * Replaced as a whole by cargarAvisos and indexed by the static indice.
     */
    private List<DatosAvisos> listaAvisos = new ArrayList<>();
    private LocationManager locationManager;

    // Envío en curso ("1", "2" o "3"), null si está parado, y puntos de aviso ya pasados
    private String opcion;
    /**
     * Index into puntosAviso of the next distance still to cross. Reaching the array length means
     * the destination has been reached.
     */
    private int puntosPasados;

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        super.onCreate();
        cargarAvisos();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Fixes are asked for every 1000 ms with a minimum distance of 0, so movement does not
        // gate them. The avisos are loaded first so the first fix already has a list.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    @Override
    public void onDestroy() {
        // Stops the callbacks so fixes no longer reach a destroyed service.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get the Messenger's binder, and the Messages they send land in handleMessage.
        return msgServicio.getBinder();
    }

    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {

            case 0:
                // replyTo becomes the target of every later enviarPantalla.
                msgActividad = msg.replyTo;
                break;

            case 1:
                msgActividad = null;
                break;

            case 3:
                cargarAvisos();
                break;

            // Reloads the list and clears the counters and passed points before opcion is set, so
            // the run starts from the outermost ring. A disabled GPS is reported at once with
            // message 6, but sending stays armed.
            case 4:
                cargarAvisos();
                datos.resetDatos();
                puntosPasados = 0;
                opcion = (String) msg.obj;
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    enviarPantalla(6);
                }
                break;

            case 5:
                // Only stops the distance handling; the counters in datos are kept.
                opcion = null;
                break;

            case 7:
                // Stores the failure count at which the warning was shown, so a later failure can
                // be told apart from one already shown.
                datos.mostrarAvisoSMSUnaVez = datos.numerofalloSMS;
                break;

            case 8:
                datos.mostrarAvisoeMailUnaVez = datos.numeroFallosCobertura;
                break;
        }

        // Every message, known or not, counts as handled.
        return true;
    }

    @SuppressWarnings("unchecked")
    private void cargarAvisos() {
        // The list is emptied first, so a missing or unreadable file leaves it empty rather than
        // holding the previous avisos.
        listaAvisos = new ArrayList<>();
        File fichero = new File(getExternalFilesDir(null), MainActivity.NOMBRE_ARCHIVO);
        if (fichero.exists()) {
            try {
                ObjectInputStream ficheroEntrada = new ObjectInputStream(new FileInputStream(fichero));
                listaAvisos = (List<DatosAvisos>) ficheroEntrada.readObject();
                ficheroEntrada.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Distancias al destino en las que se avisa, de fuera a dentro: los anillos que dibuja el mapa
     * y, si lo hay, el aviso de cercanía.
     */
    static float[] puntosAviso(DatosAvisos aviso) {
        int numero = aviso.getNumerosAvisos();
        float[] puntos = new float[aviso.radioCercania > 0 ? numero + 1 : numero];
        // Rings divide the radius evenly, outermost first. Radio 3000, 3 avisos and cercanía 500
        // give {3000, 2000, 1000, 500}. Radio 3000 and 2 avisos without cercanía give {3000,
        // 1500}.
        for (int k = numero; k >= 1; k--) {
            puntos[numero - k] = aviso.getRadio() * k / numero;
        }
        if (aviso.radioCercania > 0) {
            puntos[numero] = aviso.radioCercania;
        }
        return puntos;
    }

    @Override
    public void onLocationChanged(Location posicion) {
        latitudInicial = posicion.getLatitude();
        longitudInicial = posicion.getLongitude();

        // The capture goes out whether or not a send is running. It uses the title and e-mail
        // recipients of the aviso at indice.
        if (nombreArchivoCaptura != null && listaAvisos.size() > 0) {
            DatosAvisos aviso = listaAvisos.get(indice);
            enviarCorreo(aviso.getTitulo(), getString(R.string.textoPosicion, cuentaCorreo, latitudInicial, longitudInicial),
                    nombreArchivoCaptura, aviso.correoDestinatario);
            nombreArchivoCaptura = null;
        }

        if (opcion != null) {
            DatosAvisos aviso = listaAvisos.get(indice);
            float[] distancia = new float[1];
            Location.distanceBetween(latitudInicial, longitudInicial, aviso.latitud, aviso.longitud, distancia);
            datos.distancia = distancia[0];
            // Speed arrives in m/s and is stored in km/h: 10 m/s × 3.6 = 36.
            datos.velocidad = posicion.getSpeed() * 3.6f;

            float[] puntos = puntosAviso(aviso);
            if (datos.distancia <= puntos[puntosPasados]) {
                // Skips every distance the fix is already inside, so one fix crossing several
                // rings sends a single notification. With {3000, 2000, 1000, 500} and
                // puntosPasados 1, a fix at 700 m moves it to 3 and notifies once.
                while (puntosPasados < puntos.length && datos.distancia <= puntos[puntosPasados]) {
                    puntosPasados++;
                }
                avisar(aviso);
                // Past the last distance, the run ends: later fixes skip this whole block.
                if (puntosPasados == puntos.length) {
                    datos.hasLLegado = true;
                    opcion = null;
                }
            }
            // The next distance still to cross, or 0 once arrived. The screen gets a message 2 on
            // every fix of a running send.
            datos.distanciaAviso = puntosPasados < puntos.length ? puntos[puntosPasados] : 0;
            enviarPantalla(2);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (opcion != null) {
            enviarPantalla(6);
        }
    }

    private void avisar(DatosAvisos aviso) {
        // 1.609344 km per mile, so 36 km/h becomes round(22.37) = 22 mph.
        String velocidad = (unidades == 0) ? Math.round(datos.velocidad) + " km/h"
                : Math.round(datos.velocidad / 1.609344f) + " mph";
        String texto = getString(R.string.textoNotificacion, cuentaCorreo,
                MainActivity.metricoImperial(datos.distancia, unidades), aviso.getTitulo(), velocidad,
                latitudInicial, longitudInicial);

        // "1" e-mail only, "2" SMS only, "3" both: e-mail unless "2", SMS unless "1".
        if (!opcion.equals("2")) {
            // The attachment name is the title with "/" and ":" turned into "-", so "A/B" becomes
            // A-B.jpg.
            enviarCorreo(aviso.getTitulo(), texto, aviso.getTitulo().replaceAll("[/:]", "-"), aviso.correoDestinatario);
        }
        if (!opcion.equals("1")) {
            try {
                // No sent or delivery PendingIntents are given, so SMSEnviados counts messages
                // handed to SmsManager. Only an exception thrown here counts as a failure.
                SmsManager.getDefault().sendTextMessage(aviso.numeroTelefono, null, texto, null, null);
                datos.SMSEnviados++;
            } catch (Exception e) {
                datos.numerofalloSMS++;
            }
        }
    }

    private void enviarCorreo(final String titulo, final String texto, String nombreArchivo, final List<String> destinatarios) {
        // The attachment path is fixed on the calling thread, before the background work starts.
        final String rutaArchivo = getExternalFilesDir(null) + File.separator + nombreArchivo + ".jpg";

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // sendMail runs off the main thread; its integer result selects the counter.
                return new Email3(ServicioGPS.this).sendMail(titulo, cuentaCorreo, texto, rutaArchivo, destinatarios);
            }

            @Override
            protected void onPostExecute(Integer resultado) {
                // onPostExecute runs on the main thread, so the counters are only changed on the
                // thread handleMessage uses.
                if (resultado == Email3.OK) {
                    datos.correosEnviados++;
                } else if (resultado == Email3.INVALIDAR) {
                    // A rejected token is not counted as a failure; it only flags MainActivity to
                    // obtain a new one.
                    MainActivity.obtenerNuevoToken = true;
                } else {
                    // Any other result counts as a failed send.
                    datos.numeroFallosCobertura++;
                }
                enviarPantalla(2);
            }
        }.execute();
    }

    private void enviarPantalla(int mensaje) {
        if (msgActividad != null) {
            try {
                msgActividad.send(Message.obtain(null, mensaje, datos));
            } catch (RemoteException e) {
                // A dead screen is forgotten, so nothing more is sent until a new message 0
                // arrives.
                msgActividad = null;
            }
        }
    }

}
