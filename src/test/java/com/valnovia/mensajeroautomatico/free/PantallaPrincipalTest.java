/*
 * Robolectric tests of the main screen. Each test starts MainActivity for an account, drives it
 * through menu items, buttons and dialogs, then checks the counter and title views, toasts and
 * messages, the alerts saved on storage and the activities or services it starts and stops. The
 * cases are start-up with a Google token, creating, cycling and deleting alerts, adding recipients
 * from the nested Contactos provider, removing recipients, the settings, the about and help
 * screens, and leaving with the back key. Contactos.filas is static, and the contacts test empties
 * it as its last step.
 */
package com.valnovia.mensajeroautomatico.free;

import static com.valnovia.mensajeroautomatico.free.Anfitrion.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.CheckBoxPreference;
import android.provider.ContactsContract;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PantallaPrincipalTest {

    /**
     * Creates one alert through the create menu item. The title typed into the dialog's cogeTitulo
     * field is what the duplicate and empty-title rules are checked against, and the positive
     * button confirms it.
     */
    private void crearAviso(MainActivity actividad, String titulo) {
        menu(actividad, R.id.crearAviso);
        AlertDialog dialogo = dialogo();
        ((EditText) dialogo.findViewById(R.id.cogeTitulo)).setText(titulo);
        responder(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void arrancaConLaCuentaYUnToken() throws Exception {
        MainActivity actividad = arrancar("ana@gmail.com");
        assertEquals("00/00", texto(actividad, R.id.textViewTotalAvisos));
        assertEquals("Aviso sin título", texto(actividad, R.id.textViewTitulo));
        assertTrue(actividad.mIsBound);
        assertEquals("ana@gmail.com", ServicioGPS.cuentaCorreo);
        esperar(() -> Email3.token != null);
        assertTrue(GoogleAuthUtil.tokenValido("ana@gmail.com", Email3.token));
    }

    @Test
    public void creaAvisosQueSeGuardan() throws Exception {
        MainActivity actividad = arrancar("ana@gmail.com");
        crearAviso(actividad, "Casa");
        // The counter is current/total with two digits each, so the first alert gives 01/01. The
        // message then asks for a destination on the map.
        assertEquals("01/01", texto(actividad, R.id.textViewTotalAvisos));
        assertEquals("Casa", texto(actividad, R.id.textViewTitulo));
        assertEquals("Abre el mapa para elegir el destino del aviso", mensaje());

        // An empty title falls back to the default title and still counts. A second Casa is
        // rejected and leaves the total at 02/02.
        crearAviso(actividad, "");
        assertEquals("Aviso sin título", texto(actividad, R.id.textViewTitulo));
        crearAviso(actividad, "Casa");
        assertEquals("Ya existe un aviso con ese título", mensaje());
        assertEquals("02/02", texto(actividad, R.id.textViewTotalAvisos));

        // Alerts 3 to 20 bring the total to 20, the limit, so the next tap on the create item is
        // answered with a toast rather than a new alert.
        for (int i = 3; i <= 20; i++) {
            crearAviso(actividad, "Aviso " + i);
        }
        menu(actividad, R.id.crearAviso);
        assertEquals("No se pueden crear más de 20 avisos", ShadowToast.getTextOfLatestToast());

        // A fresh MainActivity shows all 20 alerts with Aviso 20 as the current one, so the alerts
        // must have been stored, not only kept in memory.
        MainActivity otra = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("20/20", texto(otra, R.id.textViewTotalAvisos));
        assertEquals("Aviso 20", texto(otra, R.id.textViewTitulo));
    }

    @Test
    public void pasaDeUnAvisoAOtroDandoLaVuelta() throws Exception {
        // Starting on Casa at 01/02, Anterior wraps round to the last alert (02/02, Playa), and
        // Siguiente from there wraps back to 01/02.
        MainActivity actividad = arrancar("ana@gmail.com", aviso("Casa", 0, null, null), aviso("Playa", 0, null, null));
        pulsar(actividad, "Anterior");
        assertEquals("02/02", texto(actividad, R.id.textViewTotalAvisos));
        assertEquals("Playa", texto(actividad, R.id.textViewTitulo));
        pulsar(actividad, "Siguiente");
        assertEquals("01/02", texto(actividad, R.id.textViewTotalAvisos));
        assertEquals("Casa", texto(actividad, R.id.textViewTitulo));
    }

    @Test
    public void borraElAvisoActivoConSuCaptura() throws Exception {
        // The test expects the capture to be named after the title with the slash turned into a
        // hyphen plus .jpg, in the external files folder, and deleting the active alert must
        // remove it.
        MainActivity actividad = arrancar("ana@gmail.com", aviso("Casa", 0, null, null), aviso("Ida/Vuelta", 0, null, null));
        pulsar(actividad, "Siguiente");
        File captura = new File(actividad.getExternalFilesDir(null), "Ida-Vuelta.jpg");
        assertTrue(captura.createNewFile());

        menu(actividad, R.id.borrarAviso);
        responder(AlertDialog.BUTTON_POSITIVE);
        assertFalse(captura.exists());
        assertEquals("01/01", texto(actividad, R.id.textViewTotalAvisos));
        assertEquals(1, avisosGuardados().size());

        // Deleting the last alert leaves 00/00 and removes the alerts file itself rather than
        // leaving it empty.
        menu(actividad, R.id.borrarAviso);
        responder(AlertDialog.BUTTON_POSITIVE);
        assertEquals("00/00", texto(actividad, R.id.textViewTotalAvisos));
        assertFalse(ficheroAvisos().exists());
    }

    /** Contactos del dispositivo: Luis y Eva, con teléfono y e-mail, y Sara, con e-mail solo. */
    public static class Contactos extends ContentProvider {
        /**
         * Each row is id, name, phone (null when there is none) and e-mail. The contacts test
         * replaces the array, so each query reads whatever it holds at that moment.
         */
        static String[][] filas = {{"1", "Luis", "600 111 222", "luis@example.com"}, {"2", "Eva", "(600) 333-444", "eva@example.com"},
                {"3", "Sara", null, "sara@example.com"}};

        /**
         * A query on the Contacts URI lists every row, with has_phone_number 1 or 0. Any other URI
         * returns the single data1 column for the contact whose id is the first selection
         * argument: the phone when the URI is the phone table, the e-mail otherwise. The
         * projection, selection and sort order are not used.
         */
        public Cursor query(Uri uri, String[] p, String seleccion, String[] argumentos, String orden) {
            boolean contactos = uri.equals(ContactsContract.Contacts.CONTENT_URI);
            MatrixCursor cursor = new MatrixCursor(contactos ? new String[]{"_id", "display_name", "has_phone_number"} : new String[]{"data1"});
            for (String[] fila : filas) {
                if (contactos) {
                    cursor.addRow(new Object[]{fila[0], fila[1], fila[2] == null ? "0" : "1"});
                } else if (fila[0].equals(argumentos[0])) {
                    cursor.addRow(new Object[]{fila[uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) ? 2 : 3]});
                }
            }
            return cursor;
        }

        /**
         * Only query returns data; the write methods return null or 0 and change nothing.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues valores) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Captures the dialog showing before the tap so that the wait can tell a new dialog from it.
     * The positive answer leads to the e-mail list and the negative to the phone list. The wait
     * ends once the showing dialog is new and its positive button no longer reads E-mail, that is,
     * on the contact list.
     */
    private AlertDialog buscarContactos(MainActivity actividad, int boton) throws Exception {
        AlertDialog pregunta = dialogo();
        pulsar(actividad, "Añadir destinatarios");
        responder(boton);
        esperar(() -> dialogo() != pregunta && !dialogo().getButton(AlertDialog.BUTTON_POSITIVE).getText().equals("E-mail"));
        return dialogo();
    }

    @Test
    public void anadeDestinatariosDeLosContactos() throws Exception {
        // Registers the nested provider under the contacts authority so that the app's contact
        // queries reach it.
        Robolectric.setupContentProvider(Contactos.class, ContactsContract.AUTHORITY);
        MainActivity actividad = arrancar("ana@gmail.com", aviso("Casa", 0, null, null));

        AlertDialog lista = buscarContactos(actividad, AlertDialog.BUTTON_POSITIVE);
        // Items read name, comma, address; Sara is third in the e-mail list even though she has no
        // phone.
        assertEquals("Sara, sara@example.com", shadowOf(lista).getItems()[2]);
        shadowOf(lista).clickOnItem(0);
        shadowOf(lista).clickOnItem(1);
        responder(AlertDialog.BUTTON_POSITIVE);
        // Picking Luis and Eva stores each address with a leading space, with Eva first.
        assertEquals("[ eva@example.com,  luis@example.com]", avisosGuardados().get(0).correoDestinatario.toString());

        lista = buscarContactos(actividad, AlertDialog.BUTTON_NEGATIVE);
        // The phone list has only two items because Sara's has_phone_number is 0, and Eva comes
        // first.
        assertEquals("Eva, (600) 333-444", shadowOf(lista).getItems()[0]);
        assertEquals(2, shadowOf(lista).getItems().length);
        shadowOf(lista).clickOnItem(0);
        // Eva's number (600) 333-444 is stored with only its digits, 600333444.
        assertEquals("600333444", avisosGuardados().get(0).numeroTelefono);
        shadowOf(buscarContactos(actividad, AlertDialog.BUTTON_NEGATIVE)).clickOnItem(1);
        // A second phone is refused, which leaves three recipients: the two e-mails and the one
        // phone.
        assertEquals("Solo se admite un teléfono por aviso", mensaje());
        assertEquals(3, avisosGuardados().get(0).destinatarios.size());

        // With no rows, asking for e-mail contacts ends in a message instead of a list.
        Contactos.filas = new String[0][];
        buscarContactos(actividad, AlertDialog.BUTTON_POSITIVE);
        assertEquals("No hay contactos con e-mail", mensaje());
    }

    @Test
    public void quitaDestinatariosSalvoElUltimoMientrasSeEnvia() throws Exception {
        // The alert holds an e-mail recipient and the phone 600111222. While checkBox1 is ticked,
        // the remove button is refused with a toast.
        MainActivity actividad = arrancar("ana@gmail.com", aviso("Casa", 300, "luis@example.com", "600111222"));
        CheckBox correo = actividad.findViewById(R.id.checkBox1);
        correo.setChecked(true);
        pulsar(actividad, "Quitar destinatarios");
        assertEquals("No se puede quitar el último destinatario mientras se envían avisos", ShadowToast.getTextOfLatestToast());

        // With the box unticked, removing entry 0 drops the e-mail recipient, leaving only the
        // phone entry and keeping numeroTelefono.
        correo.setChecked(false);
        pulsar(actividad, "Quitar destinatarios");
        shadowOf(dialogo()).clickOnItem(0);
        responder(AlertDialog.BUTTON_POSITIVE);
        DatosAvisos guardado = avisosGuardados().get(0);
        assertEquals("[Eva, 600111222]", guardado.destinatarios.toString());
        assertTrue(guardado.correoDestinatario.isEmpty());
        assertEquals("600111222", guardado.numeroTelefono);
    }

    @Test
    public void laConfiguracionCambiaUnidadesYPantalla() throws Exception {
        MainActivity actividad = arrancar("ana@gmail.com", aviso("Casa", 300, null, null));
        // The settings item starts an activity, and Preferencias is built from that intent. Units
        // value 1 selects imperial, matching unit 1 of metricoImperial in ReglasTest, and Pantalla
        // keeps the screen on.
        menu(actividad, R.id.configuracion);
        Intent intent = shadowOf(actividad).getNextStartedActivity();
        Preferencias preferencias = Robolectric.buildActivity(Preferencias.class, intent).setup().get();
        ((ListPreference) preferencias.findPreference("keyUnidades")).setValue("1");
        ((CheckBoxPreference) preferencias.findPreference("Pantalla")).setChecked(true);

        // pantalla is paused and resumed before the checks, so the new settings are expected to
        // apply on resume. With a single alert, Siguiente wraps back to the same one, showing 0 yd
        // and 0 mph.
        pantalla.pause().resume();
        pulsar(actividad, "Siguiente");
        assertEquals("0 yd", texto(actividad, R.id.textViewDistancia));
        assertEquals("0 mph", texto(actividad, R.id.textViewVelocidad));
        assertNotEquals(0, actividad.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void abreAcercaDeYAyuda() throws Exception {
        MainActivity actividad = arrancar("ana@gmail.com");
        // Each menu item starts an activity; it is built from the started intent and searched for
        // a known text.
        menu(actividad, R.id.acercaDe);
        AcercaDe acercaDe = Robolectric.buildActivity(AcercaDe.class, shadowOf(actividad).getNextStartedActivity()).setup().get();
        assertTrue(textos(acercaDe.getWindow().getDecorView()).contains("Versión 1.0"));
        menu(actividad, R.id.ayuda);
        Ayuda ayuda = Robolectric.buildActivity(Ayuda.class, shadowOf(actividad).getNextStartedActivity()).setup().get();
        assertTrue(textos(ayuda.getWindow().getDecorView()).contains("Crea un aviso desde el menú"));
    }

    @Test
    public void atrasPreguntaAntesDeSalir() throws Exception {
        MainActivity actividad = arrancar("ana@gmail.com");
        // Back opens a dialog. Neutral opens this package's store page, negative keeps the
        // activity, and positive finishes it and stops ServicioGPS.
        actividad.onBackPressed();
        responder(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("https://play.google.com/store/apps/details?id=com.valnovia.mensajeroautomatico.free&hl=es",
                shadowOf(actividad).getNextStartedActivity().getDataString());
        actividad.onBackPressed();
        responder(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(actividad.isFinishing());

        actividad.onBackPressed();
        responder(AlertDialog.BUTTON_POSITIVE);
        assertTrue(actividad.isFinishing());
        assertEquals(ServicioGPS.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
