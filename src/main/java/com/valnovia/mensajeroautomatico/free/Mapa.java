/*
 * An Android activity for placing an alert point on a Google map and sizing the alert rings around
 * it. A long press sets the centre, and buttons change the outer radius in metres. A menu cycles
 * how many evenly spaced rings split that radius and adds an optional magenta proximity ring. On
 * resume, the active entry (index ServicioGPS.indice) of a serialised list in external storage is
 * loaded into the fields and drawn. On pause, if anything changed, the fields are written back,
 * the list is saved and a JPEG snapshot of the map is stored. Every edit updates the fields, calls
 * dibujarCirculo to redraw, and sets salvarDatos so the next pause saves.
 */
package com.valnovia.mensajeroautomatico.free;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Mapa extends AppCompatActivity implements
		GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener {
	private LinearLayout panelRadio, panelBusqueda;
	private TextView labelRadio, labelNumeroAvisos;
	private EditText cajaBusqueda;

	/**
	 * Static, so the chosen map type carries over to later instances of this activity in the same
	 * process; empezarMapa applies it and each map-type menu item updates it.
	 */
	private static int ultimaVistaMapa = GoogleMap.MAP_TYPE_NORMAL; // tipo de mapa por defecto
	private LatLng posicion;
	/**
	 * radio is the outer circle radius in metres; radiosCirculos is the spacing between rings
	 * (radio / numeroAvisos), recomputed in dibujarCirculo; zoom is the camera level set by
	 * zoomMapa.
	 */
	private int radio, zoom = 16, radiosCirculos;
	private final int radioPorDefecto = 300; // radio por defecto
	/**
	 * Result of the Play services check; onResume only loads and draws when it equals SUCCESS,
	 * because otherwise mapa was never set up.
	 */
	private Integer resultCode;
	private AdView adView;
	/**
	 * Radius in metres of the extra proximity ring; 0 means no such ring.
	 */
	private float radioCercania;
	private boolean vista3D = false;
	/**
	 * 0 selects metres and kilometres; any other value selects miles and yards, taken from the
	 * "unidades" intent extra.
	 */
	private int unidades;
	/**
	 * Dirty flag: edits set it, onPause only saves when it is true, and loadLista clears it when a
	 * stored radius was found.
	 */
	private boolean salvarDatos;
	private int numeroAvisos;
	private List<DatosAvisos> listaAvisos = new ArrayList<DatosAvisos>();
	private GoogleMap mapa;
	public static final int AVISOS_MAXIMOS = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapagoogle);
		unidades = getIntent().getIntExtra("unidades", 0);

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);

		resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode == ConnectionResult.SUCCESS)
			empezarMapa();
		else {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
					resultCode, this, 0);
			if (dialog != null)
				dialog.show();
		}

	}  // onCreate


	// Recoger valores y sistema alertas de proximidad
	private void empezarMapa() {
		SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager()
		.findFragmentById(R.id.map);
		// Every drawing method below uses mapa, so they all depend on this setup having run.
		mapa = fragment.getMap();

		// Radio de la alerta
		panelRadio = findViewById(R.id.panelRadio);
		labelRadio = findViewById(R.id.textViewRadio);
		labelNumeroAvisos = findViewById(R.id.textViewNumeroAvisos);

		// Busqueda
		panelBusqueda = findViewById(R.id.panelBusqueda);
		cajaBusqueda = findViewById(R.id.cajaBusqueda);

		// Configuracion mapa
		mapa.setMapType(ultimaVistaMapa);
		mapa.setMyLocationEnabled(true);
		mapa.getUiSettings().setZoomControlsEnabled(true); // zoom +-
		mapa.getUiSettings().setCompassEnabled(true); // brujula

		mapa.setOnMapClickListener(this);
		mapa.setOnMapLongClickListener(this);

		lanzarMensaje(getString(R.string.avisoSalvadoMapa));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menumapa, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean opcionMenuSeleccionada = false;
		final int id = item.getItemId();

		if (id == R.id.mapaNormal) {
			ultimaVistaMapa = GoogleMap.MAP_TYPE_NORMAL;
			mapa.setMapType(ultimaVistaMapa);
			opcionMenuSeleccionada = true;

		} else if (id == R.id.mapaHibrido) {
			ultimaVistaMapa = GoogleMap.MAP_TYPE_HYBRID;
			mapa.setMapType(ultimaVistaMapa);
			opcionMenuSeleccionada = true;
		}
		else if (id == R.id.mapaSatelite) {
			ultimaVistaMapa = GoogleMap.MAP_TYPE_SATELLITE;
			mapa.setMapType(ultimaVistaMapa);
			opcionMenuSeleccionada = true;
		}
		else if (id == R.id.mapaTerreno) {
			ultimaVistaMapa = GoogleMap.MAP_TYPE_TERRAIN;
			mapa.setMapType(ultimaVistaMapa);
			opcionMenuSeleccionada = true;
		}

		else if (id == R.id.alertaExtra) {
			// Marks the data as changed as soon as the dialog opens, even if no option is then
			// picked.
			salvarDatos = true;
			CharSequence itemsUnidadesMetros[] = new CharSequence[] { " 500 m ",
					" 1 km ", " 2 km ", " 3 km ", " 4 km ", " 5 km " };
			CharSequence itemsUnidadesMillas[] = new CharSequence[] { " 1 mi ",
					" 2 mi ", " 3 mi ", " 4 mi ", " 5 mi ", " 6 mi " };

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(
					getResources().getString(R.string.alertaCercania));
			alertDialog.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
			alertDialog.setCancelable(true);

			// Both arrays have six entries, so the chosen index maps directly onto cases 0 to 5
			// below.
			CharSequence[] items = (unidades==0) ?
					itemsUnidadesMetros : itemsUnidadesMillas;
			alertDialog.setSingleChoiceItems(items, -1,
					new DialogInterface.OnClickListener() {
				// Mile options are stored in metres as n × 1609.344; for example, index 2 in miles
				// is 3 mi = 4828.032 m.
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0: // 500 m o 1 mi
						if (unidades==0)
							radioCercania = 500;
						else
							radioCercania = 1609.344f; // 1 milla
						break;
					case 1: // 1 km o 2 mi
						if (unidades==0)
							radioCercania = 1000;
						else
							radioCercania = 3218.688f; // 2 millas
						break;
					case 2: // 2 km o 3 mi
						if (unidades==0)
							radioCercania = 2000;
						else
							radioCercania = 4828.032f; // 3 millas
						break;
					case 3: // 3 km o 4 mi
						if (unidades==0)
							radioCercania = 3000;
						else
							radioCercania = 6437.376f; // 4 millas
						break;
					case 4: // 4 km o 5 mi
						if (unidades==0)
							radioCercania = 4000;
						else
							radioCercania = 8046.720f; // 5 millas
						break;
					case 5: // 5 km o 6 mi
						if (unidades==0)
							radioCercania = 5000;
						else
							radioCercania = 9656.064f; // 6 millas
						break;
					}

					// The proximity ring must fit inside the ring spacing. With radio 3000 and 2
					// rings, radiosCirculos is 1500, so choosing 2 km is reset to 0 and the toast
					// reports the limit as 1500 / 1000 = 1.5 Km.
					if (radioCercania >= radiosCirculos && radiosCirculos>0) {
						radioCercania = 0;
						if (unidades == 0) {
							DecimalFormat dfDistancia = new DecimalFormat("###0.#");
							Toast.makeText(getBaseContext(),
									getResources().getString(R.string.menorDe) + " " + dfDistancia.format(radiosCirculos / 1000f) + " Km",
									Toast.LENGTH_LONG).show();
						} else { // millas
							DecimalFormat dfDistancia = new DecimalFormat("###0.##");
							Toast.makeText(getBaseContext(),
									getResources().getString(R.string.menorDe) + " " + dfDistancia.format(radiosCirculos / 1609.344f) + " mi",
									Toast.LENGTH_LONG).show();
						}
					}
					// Redraws even after a rejection so the label and rings reflect the reset
					// value.
					dibujarCirculo();
				}
			});

			alertDialog.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The chosen radius was already applied on item click, so OK only closes the
					// dialog.
					dialog.cancel();
				}});

			alertDialog.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel removes the proximity ring altogether before closing.
					radioCercania = 0;
					dibujarCirculo();

					dialog.cancel();
				}});
			alertDialog.show();
			opcionMenuSeleccionada = true;

		}
		else if (id == R.id.busquedaDireccion) {
			// Swaps the radius panel for the search panel; botonBusqueda swaps them back once an
			// address is found.
			panelRadio.setVisibility(View.INVISIBLE);
			panelBusqueda.setVisibility(View.VISIBLE);
			panelBusqueda.setFocusable(true);
			opcionMenuSeleccionada = true;

		}
		else if (id == R.id.mapa3D) {
			// Toggles the camera tilt between 0 and 50 degrees, keeping the current zoom; nothing
			// animates until a position exists.
			vista3D = !vista3D;
			float inclinacionCamara = (vista3D ? 50f : 0.0f);
			if (posicion != null) {
				CameraPosition camPos = new CameraPosition.Builder()
				.target(posicion).zoom(zoom).bearing(0)
				.tilt(inclinacionCamara).build();

				CameraUpdate camUpd = CameraUpdateFactory
						.newCameraPosition(camPos);
				mapa.animateCamera(camUpd);
			}
			opcionMenuSeleccionada = true;

		}
		else if (id == R.id.numeroAvisos) {
			// Cycles the ring count through 1 to AVISOS_MAXIMOS: pressing again at 5 gives 1.
			numeroAvisos++;
			if (numeroAvisos > AVISOS_MAXIMOS)
				numeroAvisos = 1;
			salvarDatos = true;
			zoomMapa();
			dibujarCirculo();
			opcionMenuSeleccionada = true;

		}
		else if (id == R.id.enviarPosicion) {
			// Centres on the start position from ServicioGPS at zoom 16; the capture is taken 700
			// ms after the animation finishes.
			CameraUpdate center=CameraUpdateFactory.newLatLngZoom(
					new LatLng(ServicioGPS.latitudInicial,
							ServicioGPS.longitudInicial), 16);
			mapa.animateCamera(center, new GoogleMap.CancelableCallback() {
				@Override
				public void onFinish() {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							// Captures only when the active entry has at least one email
							// recipient; the file name is also published in
							// ServicioGPS.nombreArchivoCaptura.
							if (listaAvisos.size() > 0 && listaAvisos.get(ServicioGPS.indice).
									correoDestinatario.size() > 0) {
								Toast.makeText(getBaseContext(),
										getString(R.string.enviandoPosicion),
										Toast.LENGTH_LONG).show();
								capturarPantallaMapa("Captura");
								ServicioGPS.nombreArchivoCaptura = "Captura";
							}
							else { // no hay destinatarios de correo electronico
								Toast.makeText(getBaseContext(), getString(R.string.noDestinatariosCorreo),
										Toast.LENGTH_LONG).show();
							}
						}
						}, 700);// delay
				}
				@Override
				public void onCancel() {
				}
			});

			opcionMenuSeleccionada = true;
		}
		else
			opcionMenuSeleccionada = super.onOptionsItemSelected(item);

		return opcionMenuSeleccionada;
	}

	// Selección posición alerta en mapa, pulsación larga
	@Override
	public void onMapLongClick(LatLng puntoPulsado) {
		// Moves the alert centre without moving the camera, then redraws and marks the data as
		// changed.
		posicion = new LatLng(puntoPulsado.latitude, puntoPulsado.longitude);
		dibujarCirculo();
		salvarDatos = true;
	}

	// Selección posición alerta en mapa, pulsación corta
	@Override
	public void onMapClick(LatLng point) {
		// A short press only shows a hint; placing the alert requires a long press.
		Toast.makeText(getBaseContext(),
				getResources().getString(R.string.clickCorto),
				Toast.LENGTH_LONG).show();
	}

	// /////////////////////////////////// //////////////////////
	// ////////// botones
	// /////////////////////////////////// //////////////////////
	public void disminuirRadio(View boton) {
		// Step size grows with the radius: 100 m up to 1000, 1000 m between 1000 and 32000, 10000
		// m beyond. For example, 1000 becomes 900 and 1100 becomes 100; a result of exactly 0
		// (from 100) is raised back to 100.
		int decremento;

		if (radio <= 1000)
			decremento = 100; // 100 metros
		else if (radio > 1000 && radio < 32000)
			decremento = 1000; // 1000 metros
		else
			decremento = 10000; // 10000 metros
		radio -= decremento;
		if (radio == 0)
			radio = 100;
		zoomMapa();
		dibujarCirculo();
		salvarDatos = true;
	}

	/**
	 * Uses the same step bands as disminuirRadio, but 1000 itself steps by 1000. Growth and
	 * re-zoom stop once radio has reached 500000, for example 490000 + 10000.
	 */
	public void aumentarRadio(View boton) {
		int incremento;

		if (radio < 1000)
			incremento = 100; // 100 metros
		else if (radio >= 1000 && radio < 32000)
			incremento = 1000; // 1000 metros
		else
			incremento = 10000; // 10000 metros
		if (radio < 500000) {
			radio += incremento;
			zoomMapa();
		}

		dibujarCirculo();
		salvarDatos = true;
	}

	private void zoomMapa() {
		// Each doubling of the radius lowers the zoom by one level: 3000 m gives 12 and 300000 m
		// gives 5. Below 400 m no branch matches, so the previous zoom is kept.
		if (radio >= 256000)
			zoom = 5;
		else if (radio >= 128000)
			zoom = 6;
		else if (radio >= 64000)
			zoom = 7;
		else if (radio >= 32000)
			zoom = 8;
		else if (radio >= 16000)
			zoom = 9;
		else if (radio >= 8000)
			zoom = 10;
		else if (radio >= 4000)
			zoom = 11;
		else if (radio >= 2000)
			zoom = 12;
		else if (radio >= 1000)
			zoom = 13;
		else if (radio >= 400)
			zoom = 14;

		mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(posicion, zoom));
	}

	private void dibujarCirculo() {
		boolean modificadoEnAjustes = false;
		// Integer division: radio 1000 with 3 rings gives 333 m spacing.
		radiosCirculos = radio / numeroAvisos;

		// Mínimo radio permitido para la alerta de 100 metros
		if (radiosCirculos >0 && radiosCirculos < 100) {
			numeroAvisos = 1;
			modificadoEnAjustes = true;
			Toast.makeText(getBaseContext(), 
					getResources().getString(R.string.tamanoRadio),
					Toast.LENGTH_LONG).show();
		}

		// Applies the same rule as the dialog so that ring edits also drop a proximity ring that
		// no longer fits inside the spacing.
		if (radioCercania >= radiosCirculos && radiosCirculos>0)
			radioCercania = 0;

		mostrarRadio();
		// The label counts the proximity ring as one extra alert.
		if (radioCercania > 0) {
			labelNumeroAvisos.setText(String.valueOf(numeroAvisos + 1));
		} else {
			labelNumeroAvisos.setText(String.valueOf(numeroAvisos));
		}

		// clear() also removes the marker, which is why ponerMarca runs at the end.
		mapa.clear();
		CircleOptions circleOptions = new CircleOptions().center(posicion)
				.radius(radio).fillColor(Color.TRANSPARENT)
				.strokeColor(Color.BLUE).strokeWidth(4f);

		mapa.addCircle(circleOptions);
		// Crear círculo adicionales
		for (int i=modificadoEnAjustes?1:0; i<numeroAvisos; i++) {
			circleOptions = new CircleOptions().center(posicion)
					.radius(radiosCirculos * i).fillColor(Color.TRANSPARENT)
					.strokeColor(Color.BLUE).strokeWidth(4f);
			mapa.addCircle(circleOptions);
		}

		// Círculo aviso de cercanía magenta
		if (radioCercania > 0) {
			CircleOptions circleOptionsCercania = new CircleOptions().center(posicion)
					.radius(radioCercania).fillColor(Color.TRANSPARENT)
					.strokeColor(Color.MAGENTA).strokeWidth(4f);
			mapa.addCircle(circleOptionsCercania);
		}
		ponerMarca();
	}

	private void mostrarRadio() {
		// Metric: below 1000 the label shows metres, otherwise whole kilometres by integer
		// division, so 1500 shows "1 km".
		if (unidades==0) { // metros
			if (radio < 1000)
				labelRadio.setText(radio + " m");
			else
				labelRadio.setText((radio / 1000) + " km");
		}
		else {
			DecimalFormat dfDistancia = new DecimalFormat("###0.#");
			// Imperial: below one mile the label shows yards, so 300 m shows 328.1 yd; otherwise
			// it shows miles.
			if (radio < 1609.344f) {
				// metros a yardas: distance / 0.9144
				labelRadio.setText(dfDistancia.format(radio / 0.9144f) + " yd");
			} else { // mostrar millas
				// metros a millas: distance / 1609.344
				labelRadio.setText(dfDistancia.format(radio / 1609.344f) + " mi");
			}
		}
	}

	// Buscar con el botón una dirección en el mapa
	public void botonBusqueda(View boton) {
		// Takes the first of up to five geocoder matches and resets the radius to the 300 m
		// default. Empty text or no match changes nothing, and an IOException is only logged.
		Geocoder geoCoder = new Geocoder(getBaseContext(),
				Locale.getDefault());
		String textoDireccion = cajaBusqueda.getText().toString();
		if (!textoDireccion.equals("")) {
			try {
				List<Address> direcciones = geoCoder.
						getFromLocationName(textoDireccion, 5);
				if (direcciones != null && direcciones.size() > 0) {
					Address location = direcciones.get(0);
					posicion = new LatLng(location.getLatitude(),
							location.getLongitude());
					
					// Ocultar teclado
					ocultarTeclado();

					// Mostrar cambios en el mapa
					panelBusqueda.setVisibility(View.INVISIBLE);
					panelRadio.setVisibility(View.VISIBLE);
					radio = radioPorDefecto;
					zoomMapa();
					dibujarCirculo();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void ponerMarca() {
		// The snippet shows the active entry's title when the list has been loaded.
		mapa.addMarker(new MarkerOptions()
		.title(getResources().getString(R.string.destino))
		.snippet(listaAvisos.size() > 0 ? listaAvisos.get(ServicioGPS.indice).getTitulo() : null)
		.position(posicion));
	}

	// Ocultar teclado
	private void ocultarTeclado() {
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(
					this.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
        adView.pause();

        // Saves only when the data changed and a list was loaded. The snapshot is named after the
        // entry title with "/" and ":" replaced by "-", so "a/b:c" becomes "a-b-c".
        if (salvarDatos && listaAvisos.size() > 0) {
			saveLista();
			capturarPantallaMapa(
				listaAvisos.get(ServicioGPS.indice).getTitulo().replaceAll("[/:]", "-"));
			Toast.makeText(getBaseContext(), getString(R.string.datosSalvados), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
        adView.resume();

        if (resultCode == ConnectionResult.SUCCESS)
			loadLista();
	}

	/**
	 * Copies the on-screen position, radius, ring count and proximity radius into the active
	 * entry, then serialises the whole list, overwriting the file. This runs only on writable
	 * external storage, and any failure is shown as a toast.
	 */
	private void saveLista() {
		if (listaAvisos.size() > 0) {
			try {
				if (TarjetaSD.isExternalStorageAvailable()
						&& !TarjetaSD.isExternalStorageReadOnly()) {
					FileOutputStream fout=new FileOutputStream(
							getExternalFilesDir(null) +
							File.separator + MainActivity.NOMBRE_ARCHIVO,false);
					ObjectOutputStream ficheroSalida = new ObjectOutputStream(fout);

					// Guardar los datos en el elemento activo del array
					listaAvisos.get(ServicioGPS.indice).setLatitud(posicion.latitude);
					listaAvisos.get(ServicioGPS.indice).setLongitud(posicion.longitude);
					listaAvisos.get(ServicioGPS.indice).setRadio(radio);
					listaAvisos.get(ServicioGPS.indice).setNumerosAvisos(numeroAvisos);
					listaAvisos.get(ServicioGPS.indice).radioCercania = radioCercania;

					ficheroSalida.writeObject(listaAvisos);
					ficheroSalida.close();

					}
			} catch (Exception e) {
				Toast.makeText(getBaseContext(), 
						getResources().getString(R.string.errorSalvarDatos) + " " + e,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void loadLista() {
		File file;

		if (TarjetaSD.isExternalStorageAvailable()
				&& !TarjetaSD.isExternalStorageReadOnly()) {
			file = new File(getExternalFilesDir(null), MainActivity.NOMBRE_ARCHIVO);
			if (file.exists()) {
				try {
					FileInputStream fin = new FileInputStream(new File(getExternalFilesDir(null),
							MainActivity.NOMBRE_ARCHIVO));
					ObjectInputStream ficheroEntrada = new ObjectInputStream(fin);

					listaAvisos = (ArrayList<DatosAvisos>) ficheroEntrada.readObject();
					ficheroEntrada.close();

					radio = listaAvisos.get(ServicioGPS.indice).getRadio();
					numeroAvisos = listaAvisos.get(ServicioGPS.indice).getNumerosAvisos();
					radioCercania =  listaAvisos.get(ServicioGPS.indice).radioCercania;
					posicion =  new LatLng(listaAvisos.get(ServicioGPS.indice).latitud,
												listaAvisos.get(ServicioGPS.indice).longitud);
				} catch (Exception e) {
					Toast.makeText(getBaseContext(),
							getResources().getString(R.string.errorCargarDatos) + " " + e,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				posicion = new LatLng(ServicioGPS.latitudInicial, ServicioGPS.longitudInicial);
			}
		}

		// Si aún no se ha utilizado la aplicación, posición por defecto
		if (numeroAvisos == 0)
			numeroAvisos = 1;
		// A position not loaded or at 0,0 counts as never set.
		if (posicion == null || (posicion.latitude == 0 && posicion.longitude == 0))
			posicion = new LatLng(ServicioGPS.latitudInicial, ServicioGPS.longitudInicial);
		// A zero radius means nothing usable was stored: use the default and mark the data as
		// changed so it gets saved on pause.
		if (radio == 0) {
			radio = radioPorDefecto;
			salvarDatos = true;
		}
		else // si existia, no hace falta salvarlos
			salvarDatos = false;

		zoomMapa();
		dibujarCirculo();
	}

	 /**
	  * snapshot() is asynchronous; the callback later writes the bitmap as a quality 100 JPEG to
	  * the app's external files directory and only logs failures.
	  */
	 private void capturarPantallaMapa(final String nombreArchivo) {

	    GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
	        @Override
	        public void onSnapshotReady(Bitmap snapshot) {
	            try {
	                FileOutputStream out = new FileOutputStream(
	                        getExternalFilesDir(null) + File.separator + nombreArchivo + ".jpg");
	                snapshot.compress(Bitmap.CompressFormat.JPEG, 100, out);
	                out.close();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	    };

	    mapa.snapshot(callback);
	}

	/**
	 * Shows an informational dialog with a single OK button that just dismisses it.
	 */
	private void lanzarMensaje(String mensaje) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(mensaje);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

}  // Mapa
