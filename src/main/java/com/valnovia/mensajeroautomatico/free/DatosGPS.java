/*
 * Public counters and measurements that resetDatos sets back to zero, with hasLLegado set to
 * false, so one instance can be reused from a clean state.
 */
package com.valnovia.mensajeroautomatico.free;

public class DatosGPS {
	
	
	public float distancia;
	public float distanciaAviso;
	public float velocidad;
	public int correosEnviados;
	public int SMSEnviados;
	public int numerofalloSMS;
	public int numeroFallosCobertura;
	
	public boolean hasLLegado;
	
	public int mostrarAvisoSMSUnaVez;
	public int mostrarAvisoeMailUnaVez;
	
	public void resetDatos() {
		distancia=0;
		velocidad=0;
		distanciaAviso=0;
		correosEnviados=0;
		SMSEnviados=0;
		numerofalloSMS=0;
		numeroFallosCobertura=0;
		mostrarAvisoeMailUnaVez=0;
		mostrarAvisoSMSUnaVez=0;
       	hasLLegado=false;
	}

	

}
