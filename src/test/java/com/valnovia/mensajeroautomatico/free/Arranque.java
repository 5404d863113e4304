package com.valnovia.mensajeroautomatico.free;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import servidorcorreo.ServidorSMTP;

/**
 * Arranca la aplicación bajo Robolectric (mvn -q test -Dtest=Arranque) con el servidor SMTP de
 * stubs/ en marcha, y muestra lo que enseña la pantalla principal.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        ServidorSMTP servidor = new ServidorSMTP(new File("target/buzon"));
        try {
            MainActivity actividad = Anfitrion.arrancar("usuario@gmail.com");
            System.out.println("Pantalla principal:\n" + Anfitrion.textos(actividad.getWindow().getDecorView()));
        } finally {
            servidor.parar();
        }
    }
}
