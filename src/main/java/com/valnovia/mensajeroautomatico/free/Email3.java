/*
 * Sends a plain-text e-mail with an optional file attachment over SMTP, authenticating with an
 * OAuth2 bearer token through the XOAUTH2 command rather than a password. The static token must be
 * set before sendMail is called. connectToSmtp opens the connection and also stores the Session
 * that sendMail then uses to build the message. Any failure becomes a status code: with no active
 * network it is FALLO_RED; otherwise the cached token is cleared through Google Play services and
 * the result of that clearing is returned.
 */
package com.valnovia.mensajeroautomatico.free;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.sun.mail.smtp.SMTPTransport;
import com.sun.mail.util.BASE64EncoderStream;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class Email3 {
	private Session session;
	/**
	 * Shared by every instance; read when authenticating and cleared from the Google token cache
	 * after a failed send.
	 */
	public static String token;
	public static final int OK = 0;
	public static final int INVALIDAR = 1;
	public static final int FALLO_GOOGLE_PLAY = 2;
	public static final int FALLO_LLAMADA = 3;
	public static final int FALLO_RED = 4;

	private Context context;

	public Email3(Context context) {
		this.context = context;

	}

	private SMTPTransport connectToSmtp(String host, int port, String userEmail, boolean debug) throws Exception {
		Properties props = new Properties();
		// STARTTLS is both enabled and required, so the connection fails rather than continue
		// unencrypted. SASL is off because authentication is sent by hand below.
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.starttls.required", "true");
		props.put("mail.smtp.sasl.enable", "false");
		session = Session.getInstance(props);
		session.setDebug(debug);
		SMTPTransport transport = new SMTPTransport(session, null);
		// Connects with a null password, so no login happens here; authentication follows as a raw
		// command.
		transport.connect(host, port, userEmail, null);

		// The XOAUTH2 string separates the user and the bearer token with \1 (Ctrl-A) characters
		// and ends with two of them; it is then Base64-encoded.
		byte[] response = String.format("user=%s\1auth=Bearer %s\1\1", userEmail, token).getBytes();
		response = BASE64EncoderStream.encode(response);
		try {
			// 235 is the SMTP reply for successful authentication, and any other reply throws. The
			// transport is closed before the exception is rethrown, so the connection is not left
			// open.
			transport.issueCommand("AUTH XOAUTH2 " + new String(response), 235);
		} catch (MessagingException e) {
			transport.close();
			throw e;
		}

		return transport;
	}

	/**
	 * Envia el correo
	 * 
	 * @param titulo
	 *            título del correo
	 * @param user
	 *            Correo de la cuenta
	 * @param textoCorreo
	 *            texto del correo
	 * @param rutaArchivo
	 *            Ruta del fichero adjunto
	 * @param listaCorreos
	 *            Lista de direcciones de correo electrónico
	 * @return Resultado del envio puede ser OK INVALIDAR FALLO_LLAMADA FALLO_RED FALLO_GOOGLE_PLAY
	 * 
	 */
	public int sendMail(String titulo, String user, String textoCorreo, String rutaArchivo, List<String> listaCorreos) {
		int resultadoEnvio = OK;
		// Try-with-resources closes the transport after sending or on any exception.
		try (SMTPTransport smtpTransport = connectToSmtp("", 587, user, false)) {
			MimeMessage message = new MimeMessage(session);
			BodyPart mensajeTexto;
			BodyPart ficheroAdjunto;
			DataHandler handler = new DataHandler(new ByteArrayDataSource(textoCorreo.getBytes(), "text/plain"));
			message.setSender(new InternetAddress(user));
			message.setSubject(titulo);
			message.setDataHandler(handler);
			for (String eMail : listaCorreos) {
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(eMail));
			}
			mensajeTexto = new MimeBodyPart();
			mensajeTexto.setContent(message, "text/html");
			mensajeTexto.setText(textoCorreo);

			ficheroAdjunto = new MimeBodyPart();
			// If the file does not exist, the attachment is skipped and the send still goes ahead.
			boolean adjuntar = new File(rutaArchivo).exists();
			if (adjuntar) {
				DataSource source = new FileDataSource(rutaArchivo);
				ficheroAdjunto.setDataHandler(new DataHandler(source));
				ficheroAdjunto.setFileName(new File(rutaArchivo).getName());
			}
			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(mensajeTexto);
			if (adjuntar)
				multipart.addBodyPart(ficheroAdjunto);
			// Replaces the plain-text handler set above with the multipart, so the body becomes
			// the text part plus the attachment when one is present.
			message.setContent(multipart);
			smtpTransport.sendMessage(message, message.getAllRecipients());

		}

		catch (Exception e) {
			// Every exception ends up here, including a rejected token; the network check tells a
			// lost connection apart from other failures.
			if (isNetworkAvailable())
				resultadoEnvio = invalidarToken();

			else
				resultadoEnvio = FALLO_RED;

		}

		return resultadoEnvio;
	}

	/**
	 * Invalida el token de autenticación
	 * 
	 * @return Resultado de la invalidación del token, puede ser INVALIDAR FALLO_GOOGLE_PLAY FALLO_LLAMADA FALLO_RED
	 */
	private int invalidarToken() {
		int devuelve = 0;
		try {
			GoogleAuthUtil.clearToken(context, token);
			devuelve = INVALIDAR;
		} catch (GooglePlayServicesAvailabilityException e1) {

			e1.printStackTrace();
			devuelve = FALLO_GOOGLE_PLAY;

		} catch (GoogleAuthException e1) {

			e1.printStackTrace();
			devuelve = FALLO_LLAMADA;
		} catch (IOException e1) {

			e1.printStackTrace();
			devuelve = FALLO_RED;
		}
		return devuelve;

	}

	/**
	 * Comprueba si está disponible la red de datos
	 * 
	 * @return True disponible False no disponible
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

}
