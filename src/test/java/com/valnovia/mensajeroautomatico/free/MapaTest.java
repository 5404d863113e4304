/*
 * Exercises the map screen that edits the selected aviso. Each test starts the app and presses
 * "Mapa" in MainActivity, then builds Mapa from the recorded intent, because Robolectric only
 * records started activities. The tests act on the GoogleMap's listeners, markers and circles, and
 * on the radius buttons, menu entries and search panel. They check what Mapa saves to the avisos
 * file when paused and what the service e-mails when a position is sent. Geocoder is replaced by
 * the Direcciones shadow, so address searches do not depend on the device.
 */
package com.valnovia.mensajeroautomatico.free;

import static com.valnovia.mensajeroautomatico.free.Anfitrion.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import servidorcorreo.ServidorSMTP;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapaTest.Direcciones.class)
public class MapaTest {

    /** Las direcciones que conoce el Geocoder del dispositivo. */
    @Implements(Geocoder.class)
    public static class Direcciones {
        @Implementation
        protected List<Address> getFromLocationName(String nombre, int maximo) {
            // Only "Madrid" resolves, to 40.4, -3.7. Any other name gives an empty list.
            Address direccion = new Address(Locale.getDefault());
            direccion.setLatitude(40.4);
            direccion.setLongitude(-3.7);
            return nombre.equals("Madrid") ? Collections.singletonList(direccion) : Collections.emptyList();
        }
    }

    private ActivityController<Mapa> abrirMapa(DatosAvisos aviso) throws Exception {
        MainActivity actividad = arrancar("ana@gmail.com", aviso);
        pulsar(actividad, "Mapa");
        // The intent MainActivity started is reused, so Mapa gets whatever MainActivity put in it.
        return Robolectric.buildActivity(Mapa.class, shadowOf(actividad).getNextStartedActivity()).setup();
    }

    private GoogleMap mapa(Mapa pantalla) {
        return ((SupportMapFragment) pantalla.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    @Test
    public void sinAvisosNoAbreElMapa() throws Exception {
        MainActivity actividad = arrancar("ana@gmail.com");
        pulsar(actividad, "Mapa");
        // With no avisos, no activity is started; only the message is shown.
        assertNull(shadowOf(actividad).getNextStartedActivity());
        assertEquals("Primero crea un aviso desde el menú", mensaje());
    }

    @Test
    public void fijaElDestinoYLosAnillosYLosGuardaAlSalir() throws Exception {
        ActivityController<Mapa> controlador = abrirMapa(aviso("Casa", 0, null, null));
        Mapa pantalla = controlador.get();
        GoogleMap mapa = mapa(pantalla);
        // The aviso's radius is 0, and the map is expected to show 300 m.
        assertEquals("300 m", texto(pantalla, R.id.textViewRadio));
        assertTrue(mapa.isMyLocationEnabled() && mapa.getUiSettings().isZoomControlsEnabled() && mapa.getUiSettings().isCompassEnabled());

        // A short click only shows a hint, and the marker stays at 40. A long click moves the
        // destination.
        mapa.oyenteClick.onMapClick(new LatLng(41, -4));
        assertEquals("Mantén pulsado para fijar el destino", ShadowToast.getTextOfLatestToast());
        assertEquals(40, mapa.marca.getPosition().latitude, 0);
        mapa.oyenteClickLargo.onMapLongClick(new LatLng(41, -4));
        assertEquals(41, mapa.marca.getPosition().latitude, 0);
        assertEquals("Casa", mapa.marca.getSnippet());
        assertEquals(300, mapa.circulos.get(0).getRadius(), 0);

        pulsar(pantalla, "+");
        assertEquals("400 m", texto(pantalla, R.id.textViewRadio));
        pulsar(pantalla, "-");
        assertEquals("300 m", texto(pantalla, R.id.textViewRadio));
        // One press takes the ring count from 1 to 2.
        menu(pantalla, R.id.numeroAvisos);
        assertEquals("2", texto(pantalla, R.id.textViewNumeroAvisos));

        menu(pantalla, R.id.alertaExtra);
        // At a 300 m radius the cercanía warning is refused.
        shadowOf(dialogo()).clickOnItem(0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("El aviso de cercanía debe ser menor de 0"));
        // 300 m rises in 100 m steps to 1 km after 7 presses, and the 8th gives 2 km.
        for (int i = 0; i < 8; i++) {
            pulsar(pantalla, "+");
        }
        assertEquals("2 km", texto(pantalla, R.id.textViewRadio));
        menu(pantalla, R.id.alertaExtra);
        shadowOf(dialogo()).clickOnItem(0);
        // The cercanía warning is accepted at 2 km and shown as the last circle, magenta at 500 m,
        // and the ring count is expected to read 3.
        assertEquals("3", texto(pantalla, R.id.textViewNumeroAvisos));
        assertEquals(Color.MAGENTA, mapa.circulos.get(mapa.circulos.size() - 1).getStrokeColor());
        assertEquals(500, mapa.circulos.get(mapa.circulos.size() - 1).getRadius(), 0);

        menu(pantalla, R.id.mapaSatelite);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, mapa.getMapType());
        menu(pantalla, R.id.mapa3D);
        assertEquals(50, mapa.getCameraPosition().tilt, 0);

        menu(pantalla, R.id.busquedaDireccion);
        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.panelBusqueda).getVisibility());
        // With an empty search box the marker does not move.
        pulsar(pantalla, "Buscar");
        assertEquals(41, mapa.marca.getPosition().latitude, 0);
        ((EditText) pantalla.findViewById(R.id.cajaBusqueda)).setText("Madrid");
        pulsar(pantalla, "Buscar");
        assertEquals(40.4, mapa.marca.getPosition().latitude, 0);
        // After a found address, the radius is expected back at 300 m with the radius panel shown.
        assertEquals("300 m", texto(pantalla, R.id.textViewRadio));
        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.panelRadio).getVisibility());

        // Pausing saves the aviso: the searched position, 300 m, 2 rings and no cercanía. It also
        // writes a non-empty Casa.jpg capture.
        controlador.pause();
        DatosAvisos guardado = avisosGuardados().get(0);
        assertEquals(40.4, guardado.latitud, 0);
        assertEquals(300, guardado.getRadio());
        assertEquals(2, guardado.getNumerosAvisos());
        assertEquals(0, guardado.radioCercania, 0);
        assertTrue(new File(pantalla.getExternalFilesDir(null), "Casa.jpg").length() > 0);
    }

    /** Sin la lista guardada, el mapa se abre en la posición del GPS con el radio por defecto. */
    private void abreEnLaPosicionInicial(Intent intento) {
        ActivityController<Mapa> controlador = Robolectric.buildActivity(Mapa.class, intento).setup();
        GoogleMap mapa = mapa(controlador.get());
        // Expected at the last GPS fix: 1000 m north gives 40 + 1000/111034 ≈ 40.009.
        assertEquals(40.009, mapa.marca.getPosition().latitude, 0.001);
        assertEquals(300, mapa.circulos.get(0).getRadius(), 0);
        controlador.pause();
    }

    @Test
    public void sinListaGuardadaAbreEnLaPosicionInicial() throws Exception {
        MainActivity actividad = arrancar("ana@gmail.com", aviso("Casa", 0, null, null));
        fijo(1000);
        pulsar(actividad, "Mapa");
        Intent intento = shadowOf(actividad).getNextStartedActivity();
        // The same intent is opened three times: with the file deleted, with it holding bytes that
        // are not a serialized list, and with storage unmounted.
        assertTrue(ficheroAvisos().delete());
        abreEnLaPosicionInicial(intento);
        Files.write(ficheroAvisos().toPath(), new byte[]{1, 2, 3});
        abreEnLaPosicionInicial(intento);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        abreEnLaPosicionInicial(intento);
    }

    @Test
    public void elRadioVaPorPasosYLosAnillosTienenLimites() throws Exception {
        Mapa pantalla = abrirMapa(aviso("Casa", 0, null, null)).get();
        pulsar(pantalla, "-");
        pulsar(pantalla, "-");
        // Two presses take 300 m to 100 m, and a third stays there.
        assertEquals("100 m", texto(pantalla, R.id.textViewRadio));
        pulsar(pantalla, "-");
        assertEquals("100 m", texto(pantalla, R.id.textViewRadio));

        menu(pantalla, R.id.numeroAvisos);
        // At 100 m two rings would be 50 m apart, below the 100 m minimum, so the count stays at
        // 1.
        assertEquals("1", texto(pantalla, R.id.textViewNumeroAvisos));
        assertEquals("Los anillos no pueden estar a menos de 100 m", ShadowToast.getTextOfLatestToast());

        for (int i = 0; i < 9; i++) {
            pulsar(pantalla, "+");
        }
        // Nine 100 m steps from 100 m reach 1 km. Above that, steps are 1 km, so two presses back
        // from 2 km give 1 km, then 900 m.
        assertEquals("1 km", texto(pantalla, R.id.textViewRadio));
        pulsar(pantalla, "+");
        assertEquals("2 km", texto(pantalla, R.id.textViewRadio));
        pulsar(pantalla, "-");
        pulsar(pantalla, "-");
        assertEquals("900 m", texto(pantalla, R.id.textViewRadio));
        for (int i = 0; i < 32; i++) {
            pulsar(pantalla, "+");
        }
        // From 900 m, one press reaches 1 km and 31 more reach 32 km. The next press jumps to 42
        // km.
        assertEquals("32 km", texto(pantalla, R.id.textViewRadio));
        pulsar(pantalla, "+");
        assertEquals("42 km", texto(pantalla, R.id.textViewRadio));
        for (int i = 0; i < 47; i++) {
            pulsar(pantalla, "+");
        }
        assertEquals("502 km", texto(pantalla, R.id.textViewRadio));
        // The radius is expected to end at 502 km, with the camera at zoom 5.
        assertEquals(5, mapa(pantalla).getCameraPosition().zoom, 0);

        // Ring counts go from 1 to 5 and then wrap back to 1.
        for (int i = 2; i <= 5; i++) {
            menu(pantalla, R.id.numeroAvisos);
            assertEquals(String.valueOf(i), texto(pantalla, R.id.textViewNumeroAvisos));
        }
        menu(pantalla, R.id.numeroAvisos);
        assertEquals("1", texto(pantalla, R.id.textViewNumeroAvisos));
    }

    @Test
    public void enviaLaPosicionALosDestinatariosDeCorreo() throws Exception {
        ServidorSMTP servidor = new ServidorSMTP(Files.createTempDirectory("buzon").toFile());
        try {
            Mapa pantalla = abrirMapa(aviso("Casa", 300, "luis@example.com", null)).get();
            esperar(() -> Email3.token != null);
            menu(pantalla, R.id.enviarPosicion);
            // The toast is expected once 700 ms of main-looper time have passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
            assertEquals("Enviando posición", ShadowToast.getTextOfLatestToast());
            // The service e-mails a pending capture on the next fix, using the aviso's title and
            // recipients with Captura.jpg attached.
            fijo(1000);
            esperar(() -> servidor.correos().size() == 1);
            String correo = servidor.correos().get(0);
            assertTrue(correo, correo.contains("Para: luis@example.com\nAsunto: Casa\nAdjuntos: Captura.jpg"));
            assertTrue(correo, correo.contains("Posición de ana@gmail.com"));
        } finally {
            servidor.parar();
        }
    }

    @Test
    public void sinDestinatariosDeCorreoNoEnviaLaPosicion() throws Exception {
        Mapa pantalla = abrirMapa(aviso("Casa", 300, null, "600111222")).get();
        menu(pantalla, R.id.enviarPosicion);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals("No hay destinatarios de correo", ShadowToast.getTextOfLatestToast());
        // With no e-mail recipients, nothing is queued for the service to send.
        assertNull(ServicioGPS.nombreArchivoCaptura);
    }
}
