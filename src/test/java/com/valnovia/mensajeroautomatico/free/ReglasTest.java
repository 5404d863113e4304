/*
 * Robolectric tests of the rules in DatosAvisos (title fallback, radius and count limits,
 * recipient removal) and of the distance formatting in MainActivity.metricoImperial.
 */
package com.valnovia.mensajeroautomatico.free;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReglasTest {

    @Test
    public void tituloRadioYNumeroDeAvisos() {
        DatosAvisos aviso = new DatosAvisos();
        // An empty or a null title both fall back to the given default.
        aviso.setTitulo("", "Por defecto");
        assertEquals("Por defecto", aviso.getTitulo());
        aviso.setTitulo(null, "Por defecto");
        assertEquals("Por defecto", aviso.getTitulo());
        aviso.setTitulo("Casa", "Por defecto");
        assertEquals("Casa", aviso.getTitulo());

        // A negative radius is clamped to 0. A count of 6 or of 0 falls back to 1, while 5 is
        // kept.
        aviso.setRadio(-5);
        assertEquals(0, aviso.getRadio());
        aviso.setNumerosAvisos(6);
        assertEquals(1, aviso.getNumerosAvisos());
        aviso.setNumerosAvisos(0);
        assertEquals(1, aviso.getNumerosAvisos());
        aviso.setNumerosAvisos(5);
        assertEquals(5, aviso.getNumerosAvisos());
    }

    @Test
    public void quitarDestinatariosSeparaCorreosYTelefono() {
        DatosAvisos aviso = new DatosAvisos();
        aviso.setDestinatarios("Luis, luis@example.com");
        // The repeated Luis entry is ignored, so Luis, Eva and Ana make three entries. Addresses
        // and the phone are filled into their own fields by hand.
        aviso.setDestinatarios("Luis, luis@example.com");
        aviso.correoDestinatario.add(" luis@example.com");
        aviso.destinatarios.add("Eva, 600111222");
        aviso.numeroTelefono = "600111222";
        aviso.setDestinatarios("Ana, ana@example.com");
        aviso.correoDestinatario.add(" ana@example.com");
        assertEquals(3, aviso.destinatarios.size());

        // Removing entry 2 (Ana) also drops her address. Entry 1 (Eva) clears the phone, and entry
        // 0 (Luis) empties the e-mail list.
        aviso.borrarDestinatarios(2);
        assertEquals("[ luis@example.com]", aviso.correoDestinatario.toString());
        aviso.borrarDestinatarios(1);
        assertTrue(aviso.faltaTelefono());
        assertEquals("[Luis, luis@example.com]", aviso.destinatarios.toString());
        aviso.borrarDestinatarios(0);
        assertTrue(aviso.correoDestinatario.isEmpty());
    }

    @Test
    public void distanciasEnMetricoEImperial() {
        // Below 1000 m, metres are shown whole; above, kilometres with one decimal, and a whole
        // result drops the .0 (150000 gives 150 km). Unit 1 is imperial: 100 m / 0.9144 = 109.4
        // yd, and 3218.688 m / 1609.344 = 2 mi.
        assertEquals("999 m", MainActivity.metricoImperial(999, 0));
        assertEquals("1.5 km", MainActivity.metricoImperial(1500, 0));
        assertEquals("150 km", MainActivity.metricoImperial(150000, 0));
        assertEquals("109.4 yd", MainActivity.metricoImperial(100, 1));
        assertEquals("2 mi", MainActivity.metricoImperial(3218.688f, 1));
    }
}
