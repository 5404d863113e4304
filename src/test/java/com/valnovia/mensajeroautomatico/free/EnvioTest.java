/*
 * Drives whole sending runs from the screen. Each test starts the app with prepared avisos and
 * ticks checkBox1 (e-mail) and/or checkBox2 (SMS). It then feeds fixes at chosen distances north
 * of the destination and checks the screen texts, the last SMS recorded by the shadow SmsManager
 * and the mails held by a local SMTP server. Every test gets a new server with an empty temporary
 * mailbox, which is stopped afterwards.
 */
package com.valnovia.mensajeroautomatico.free;

import static com.valnovia.mensajeroautomatico.free.Anfitrion.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.widget.CheckBox;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import servidorcorreo.ServidorSMTP;

@RunWith(RobolectricTestRunner.class)
public class EnvioTest {
    private ServidorSMTP servidor;

    @Before
    public void arrancarServidor() throws Exception {
        // A new temporary mailbox, so mail counts start at zero in each test.
        servidor = new ServidorSMTP(Files.createTempDirectory("buzon").toFile());
    }

    @After
    public void pararServidor() {
        servidor.parar();
    }

    /** Casa: anillos a 3000, 2000 y 1000 m y aviso de cercanía a 500 m. */
    private MainActivity arrancarConCasa(String cuenta) throws Exception {
        DatosAvisos casa = aviso("Casa", 3000, "luis@example.com", "600111222");
        casa.setNumerosAvisos(3);
        casa.radioCercania = 500;
        MainActivity actividad = arrancar(cuenta, casa);
        // E-mails can only be sent once Email3.token is set, so setup waits for it.
        esperar(() -> Email3.token != null);
        return actividad;
    }

    private void marcar(MainActivity actividad, int casilla) {
        ((CheckBox) actividad.findViewById(casilla)).performClick();
        // 5000 m lies outside every ring. The fix lets the click take effect and the screen get a
        // first update without any notification.
        fijo(5000);
    }

    private void esperarCorreos(int numero) throws Exception {
        esperar(() -> servidor.correos().size() == numero);
    }

    private String ultimoSMS() {
        // arrancar clears the shadow's record, so this is null until the test sends an SMS.
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress();
    }

    @Test
    public void empezarCompruebaElAviso() throws Exception {
        // Three avisos, each lacking one thing: e-mail recipients, a phone, or a radius.
        MainActivity actividad = arrancar("ana@gmail.com", aviso("SinCorreo", 300, null, "600111222"),
                aviso("SinTelefono", 300, "luis@example.com", null), aviso("SinRadio", 0, "luis@example.com", "600111222"));
        CheckBox correo = actividad.findViewById(R.id.checkBox1);
        correo.performClick();
        assertFalse(correo.isChecked());
        assertEquals("No hay destinatarios de correo", ShadowToast.getTextOfLatestToast());
        pulsar(actividad, "Siguiente");
        ((CheckBox) actividad.findViewById(R.id.checkBox2)).performClick();
        assertEquals("No hay teléfono para los SMS", mensaje());
        pulsar(actividad, "Siguiente");
        correo.performClick();
        // With recipients and phone present, the radius 0 aviso is refused for having no
        // destination or radius set.
        assertEquals("Elige en el mapa el destino y el radio del aviso", mensaje());

        pulsar(actividad, "Siguiente");
        LocationManager gps = (LocationManager) actividad.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, starting a send raises the enable-GPS dialog, and its positive button
        // opens the location settings.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ((CheckBox) actividad.findViewById(R.id.checkBox2)).performClick();
        fijo(5000);
        assertEquals("El GPS está desactivado. ¿Quieres activarlo?", mensaje());
        responder(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(actividad).getNextStartedActivity().getAction());

        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fijo(5000);
        // 5000 m from the destination is shown as 5 km.
        assertEquals("5 km", texto(actividad, R.id.textViewDistancia));
        ((CheckBox) actividad.findViewById(R.id.checkBox2)).performClick();
        // The second click stops the send, so the 100 m fix changes neither the distance shown nor
        // the SMS record.
        fijo(100);
        assertEquals("5 km", texto(actividad, R.id.textViewDistancia));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void soloEnviaDesdeGmail() throws Exception {
        MainActivity actividad = arrancar("ana@example.com", aviso("Casa", 300, "luis@example.com", null));
        ((CheckBox) actividad.findViewById(R.id.checkBox1)).performClick();
        // A non-Gmail account is refused, and no token is ever requested.
        assertEquals("Los correos solo se envían desde una cuenta de Gmail", mensaje());
        assertNull(Email3.token);
    }

    @Test
    public void avisaEnCadaAnilloHastaLlegar() throws Exception {
        MainActivity actividad = arrancarConCasa("ana@gmail.com");
        // An empty Casa.jpg, so the e-mail attachment (title plus ".jpg") exists.
        assertTrue(new File(actividad.getExternalFilesDir(null), "Casa.jpg").createNewFile());
        marcar(actividad, R.id.checkBox1);
        marcar(actividad, R.id.checkBox2);
        // 10 m/s gives 36 km/h. The last field shows the distance to the next ring: 5000 − 3000 =
        // 2000 m, "2 km". No ring has been crossed yet, so no mail.
        assertEquals("5 km", texto(actividad, R.id.textViewDistancia));
        assertEquals("36 km/h", texto(actividad, R.id.textViewVelocidad));
        assertEquals("2 km", texto(actividad, R.id.textViewMensajesEnviados));
        assertEquals(0, servidor.correos().size());

        // 2500 m crosses only the 3000 m ring, which gives one e-mail and one SMS. The next ring
        // is 2000, so 2500 − 2000 = 500 m.
        fijo(2500);
        esperarCorreos(1);
        String correo = servidor.correos().get(0);
        assertTrue(correo, correo.contains("Para: luis@example.com\nAsunto: Casa\nAdjuntos: Casa.jpg"));
        assertTrue(correo, correo.contains("ana@gmail.com está a 2.5 km de Casa, a 36 km/h"));
        assertEquals("600111222", ultimoSMS());
        esperar(() -> texto(actividad, R.id.textViewAvisosEnviados).equals("Mensajes enviados: 2"));
        assertEquals("500 m", texto(actividad, R.id.textViewMensajesEnviados));

        // 700 m passes both the 2000 and 1000 rings in one fix but sends only one mail. The next
        // point is 500, so 700 − 500 = 200 m.
        fijo(700);
        esperarCorreos(2);
        assertEquals("200 m", texto(actividad, R.id.textViewMensajesEnviados));
        // 300 m is inside the last point at 500. The run ends and the e-mail box is unticked.
        fijo(300);
        esperarCorreos(3);
        assertEquals("Has llegado", texto(actividad, R.id.textViewDistancia));
        assertFalse(((CheckBox) actividad.findViewById(R.id.checkBox1)).isChecked());
        // After arrival, further fixes send nothing. The server's connections must close before
        // teardown stops it.
        fijo(100);
        assertEquals(3, servidor.correos().size());
        esperar(() -> servidor.conexionesAbiertas() == 0);
    }

    @Test
    public void sinCercaniaLlegaAlUltimoAnilloAunqueEmpieceDentro() throws Exception {
        // Rings at 3000 and 1500 with no cercanía. A first fix at 1000 m passes both, giving one
        // SMS and arrival.
        DatosAvisos casa = aviso("Casa", 3000, null, "600111222");
        casa.setNumerosAvisos(2);
        MainActivity actividad = arrancar("ana@gmail.com", casa);
        ((CheckBox) actividad.findViewById(R.id.checkBox2)).performClick();
        fijo(1000);
        assertEquals("600111222", ultimoSMS());
        assertEquals("Mensajes enviados: 1", texto(actividad, R.id.textViewAvisosEnviados));
        assertEquals("Has llegado", texto(actividad, R.id.textViewDistancia));
    }

    @Test
    public void cuentaLosFallosYRenuevaElToken() throws Exception {
        MainActivity actividad = arrancarConCasa("ana@gmail.com");
        marcar(actividad, R.id.checkBox1);
        String token = Email3.token;
        // Clearing the token makes the next send be rejected. A new token is requested, a toast is
        // shown and no mail arrives.
        GoogleAuthUtil.clearToken(actividad, token);
        fijo(2500);
        esperar(() -> Email3.token != token);
        assertEquals("Fallo de autentificación: se ha pedido un nuevo permiso de correo", ShadowToast.getTextOfLatestToast());
        assertEquals(0, servidor.correos().size());
        esperar(() -> servidor.conexionesAbiertas() == 0);

        // With the server stopped and no network, the 1500 m fix crosses the 2000 ring and the
        // send fails, giving the one-failure dialog.
        servidor.parar();
        shadowOf((ConnectivityManager) actividad.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fijo(1500);
        esperar(() -> "1 correos no se han podido enviar".equals(mensaje()));
        AlertDialog fallo = dialogo();
        // 1400 m crosses no ring (the next is 1000). The same counts arrive again, and the dialog
        // already shown must not be replaced.
        fijo(1400);
        assertSame(fallo, dialogo());
    }
}
