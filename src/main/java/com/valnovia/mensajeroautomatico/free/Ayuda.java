/*
 * Help screen that only loads the ayuda layout when created and keeps no state of its own.
 */
package com.valnovia.mensajeroautomatico.free;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class Ayuda extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ayuda);
	}

}
