/*
 * Holds the serializable settings of one notice: a title, a display list of recipients, the e-mail
 * addresses kept in a separate list, at most one phone number, a position, a radius and a repeat
 * count. borrarDestinatarios expects the phone entry to be the first recipient without an '@', and
 * it uses that position to map a display index to an e-mail index.
 */
package com.valnovia.mensajeroautomatico.free;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class DatosAvisos implements Serializable {

	private static final long serialVersionUID = 1L;
	private String titulo;
	public List<String> destinatarios = new ArrayList<String>();
	public List<String> correoDestinatario = new ArrayList<String>();
	public int radio;
	public String numeroTelefono;
	public double latitud = 0;
	public double longitud = 0;
	private int numerosAvisos = 1;
	public float radioCercania = 0;

	public String getTitulo() {
		return titulo;

	}

	/**
	 * Establece el titulo del aviso,
	 * 
	 * @param titulo
	 *            Titulo a establecer
	 * @param tituloPorDefecto
	 *            Titulo por defecto en caso de que el primer parametro no
	 *            tenga valor válido
	 */
	public void setTitulo(String titulo, String tituloPorDefecto) {

		if (titulo == null || titulo.isEmpty())
			this.titulo = tituloPorDefecto;
		else
			this.titulo = titulo;

	}

	/**
	 * Appends the entry unless an equal string is already stored, so duplicates are dropped; only
	 * destinatarios is changed.
	 */
	public void setDestinatarios(String contactoMasDatos) {

		for (String correoAlmacendo : destinatarios) {
			if (correoAlmacendo.equals(contactoMasDatos))
				return;

		}

		destinatarios.add(contactoMasDatos);
	}

	public void borrarDestinatarios(int posicion) {
		int indice = posicion;

		if (!faltaTelefono() && posicion > indiceTelefono())
			posicion--;

		// Si el destinatario es un correo electrónico
		if (destinatarios.get(indice).contains(".") && destinatarios.get(indice).contains("@"))
			correoDestinatario.remove(posicion);
		else
			numeroTelefono = "";

		destinatarios.remove(indice);
	}

	/**
	 * Returns the index of the first entry without an '@', or the list size when every entry has
	 * one.
	 */
	private int indiceTelefono() {
		int i;
		for (i = 0; i < destinatarios.size(); i++) {
			if (!destinatarios.get(i).contains("@"))
				break;
		}
		return i;

	}

	public void setLatitud(double latitud) {
		try {
			this.latitud = latitud;
		} catch (NumberFormatException ex) {
			this.latitud = 0;
		}

	}

	public void setLongitud(double longitud) {
		try {
			this.longitud = longitud;
		} catch (NumberFormatException ex) {
			this.longitud = 0;
		}

	}

	public int getRadio() {
		return radio > 0 ? radio : 0;
	}

	public void setRadio(int radio) {
		if (radio > 0)
			this.radio = radio;
		else
			this.radio = 0;
	}

	public int getNumerosAvisos() {
		// A stored value above 5 reads as 1.
		return numerosAvisos <= 5 ? numerosAvisos : 1;
	}

	public void setNumerosAvisos(int numerosAvisos) {
		if (numerosAvisos > 0 && numerosAvisos <= 5)
			this.numerosAvisos = numerosAvisos;
		else
			this.numerosAvisos = 1;
	}

	public boolean faltaTelefono() {
		return numeroTelefono == null || numeroTelefono.length() == 0;
	}

}
