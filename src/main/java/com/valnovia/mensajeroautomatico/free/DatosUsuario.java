package com.valnovia.mensajeroautomatico.free;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Cuenta de Google del dispositivo, desde la que se envían los correos.
 */
public class DatosUsuario {

	public Account getEmail(Context context) {
		Account[] cuentas = AccountManager.get(context).getAccountsByType("com.google");
		return cuentas.length > 0 ? cuentas[0] : null;
	}

}
