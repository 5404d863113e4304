package com.valnovia.mensajeroautomatico.free;

import android.os.Environment;

/**
 * Estado del almacenamiento externo donde se guardan los avisos y las capturas del mapa.
 */
public class TarjetaSD {

	public static boolean isExternalStorageAvailable() {
		String estado = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(estado) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(estado);
	}

	public static boolean isExternalStorageReadOnly() {
		return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
	}

}
