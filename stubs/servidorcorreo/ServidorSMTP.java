// Stand-in for Gmail's SMTP server (smtp.gmail.com can't be reached here): subethasmtp listens on
// localhost port 587 with STARTTLS, takes AUTH XOAUTH2 only with a token that GoogleAuthUtil's
// stand-in handed out for that user and has not cleared, and keeps each message as a text file
// (recipients, subject, body, attachment names) in a folder, printing one line for it. It counts
// the client connections still open.
package servidorcorreo;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.subethamail.smtp.AuthenticationHandler;
import org.subethamail.smtp.AuthenticationHandlerFactory;
import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.server.SMTPServer;
import org.subethamail.smtp.server.SessionHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServidorSMTP {
    public static final int PUERTO = 587;
    private final File buzon;
    private final SMTPServer servidor;
    private int recibidos;
    private final AtomicInteger abiertas = new AtomicInteger();

    /** Pone en marcha el servidor; el certificado es el almacén PKCS12 de la propiedad smtp.keystore. */
    public ServidorSMTP(File buzon) throws Exception {
        this.buzon = buzon;
        buzon.mkdirs();
        char[] clave = "cambiame".toCharArray();
        KeyStore almacen = KeyStore.getInstance("PKCS12");
        try (InputStream entrada = new FileInputStream(System.getProperty("smtp.keystore"))) {
            almacen.load(entrada, clave);
        }
        KeyManagerFactory claves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        claves.init(almacen, clave);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(claves.getKeyManagers(), null, null);

        servidor = SMTPServer.port(PUERTO)
                .bindAddress(java.net.InetAddress.getLoopbackAddress())
                .enableTLS().requireTLS().requireAuth()
                .startTlsSocketFactory(tls)
                .authenticationHandlerFactory(new XOAuth2())
                .messageHandlerFactory(contexto -> new Correo())
                .sessionHandler(new SessionHandler() {
                    public SessionAcceptance accept(org.subethamail.smtp.server.Session sesion) {
                        abiertas.incrementAndGet();
                        return SessionAcceptance.success();
                    }

                    public void onSessionEnd(org.subethamail.smtp.server.Session sesion) {
                        abiertas.decrementAndGet();
                    }
                })
                .build();
        servidor.start();
    }

    public void parar() {
        servidor.stop();
    }

    /** Las conexiones de clientes que siguen abiertas. */
    public int conexionesAbiertas() {
        return abiertas.get();
    }

    /** Los correos recibidos, uno por fichero, en el orden de llegada. */
    public List<String> correos() {
        List<String> correos = new ArrayList<>();
        File[] ficheros = buzon.listFiles();
        Arrays.sort(ficheros);
        try {
            for (File fichero : ficheros) {
                correos.add(new String(Files.readAllBytes(fichero.toPath()), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return correos;
    }

    /** AUTH XOAUTH2: "user=<e-mail>^Aauth=Bearer <token>^A^A" en base64. */
    private static class XOAuth2 implements AuthenticationHandlerFactory {
        public List<String> getAuthenticationMechanisms() {
            return Collections.singletonList("XOAUTH2");
        }

        public AuthenticationHandler create() {
            return new AuthenticationHandler() {
                private String usuario;

                public Optional<String> auth(String linea, MessageContext contexto) throws RejectException {
                    String[] partes = linea.trim().split(" ");
                    String usuario = null, token = null;
                    try {
                        String datos = new String(Base64.getDecoder().decode(partes[partes.length - 1]), StandardCharsets.UTF_8);
                        for (String campo : datos.split("\u0001")) {
                            if (campo.startsWith("user=")) {
                                usuario = campo.substring(5);
                            } else if (campo.startsWith("auth=Bearer ")) {
                                token = campo.substring(12);
                            }
                        }
                    } catch (IllegalArgumentException e) {
                        throw new RejectException(501, "5.5.2 Cannot decode response");
                    }
                    if (usuario == null || token == null || !GoogleAuthUtil.tokenValido(usuario, token)) {
                        throw new RejectException(535, "5.7.8 Username and Password not accepted");
                    }
                    this.usuario = usuario;
                    return Optional.empty();
                }

                public Object getIdentity() {
                    return usuario;
                }
            };
        }
    }

    /** Un mensaje: sus destinatarios y su contenido, que se guarda al terminar. */
    private class Correo implements MessageHandler {
        private final List<String> destinatarios = new ArrayList<>();
        private String remitente;

        public void from(String remitente) {
            this.remitente = remitente;
        }

        public void recipient(String destinatario) {
            destinatarios.add(destinatario);
        }

        public String data(InputStream datos) throws IOException {
            try {
                MimeMessage mensaje = new MimeMessage(Session.getInstance(new Properties()), datos);
                StringBuilder texto = new StringBuilder();
                StringBuilder adjuntos = new StringBuilder();
                Object contenido = mensaje.getContent();
                if (contenido instanceof Multipart) {
                    Multipart partes = (Multipart) contenido;
                    for (int i = 0; i < partes.getCount(); i++) {
                        BodyPart parte = partes.getBodyPart(i);
                        if (parte.getFileName() != null) {
                            adjuntos.append(adjuntos.length() > 0 ? ", " : "").append(parte.getFileName());
                        } else {
                            texto.append(parte.getContent());
                        }
                    }
                } else {
                    texto.append(contenido);
                }
                String correo = "De: " + remitente + "\nPara: " + String.join(", ", destinatarios)
                        + "\nAsunto: " + mensaje.getSubject() + "\nAdjuntos: " + adjuntos + "\n\n" + texto + "\n";
                synchronized (ServidorSMTP.this) {
                    recibidos++;
                    Files.write(new File(buzon, String.format("correo%04d.txt", recibidos)).toPath(),
                            correo.getBytes(StandardCharsets.UTF_8));
                }
                System.out.println("Servidor SMTP: correo de " + remitente + " para " + destinatarios
                        + " \"" + mensaje.getSubject() + "\" adjuntos [" + adjuntos + "]");
            } catch (javax.mail.MessagingException e) {
                throw new IOException(e);
            }
            return null;
        }

        public void done() {
        }
    }
}
