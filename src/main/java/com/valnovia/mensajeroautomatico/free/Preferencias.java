package com.valnovia.mensajeroautomatico.free;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Configuración: unidades (keyUnidades) y pantalla siempre encendida (Pantalla), en las
 * preferencias por defecto que lee MainActivity.
 */
public class Preferencias extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferencias);
	}

}
