// Stand-in for Google Play services' OAuth2 token issuer (the sign-in service does not run here):
// it hands out a new token for an account and remembers it as valid until clearToken forgets it.
// The SMTP stand-in (servidorcorreo.ServidorSMTP) asks tokenValido before it takes a login.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GoogleAuthUtil {
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static String getToken(Context context, String cuenta, String scope)
            throws IOException, GoogleAuthException {
        String token = UUID.randomUUID().toString();
        tokens.put(token, cuenta);
        return token;
    }

    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
        if (token != null) {
            tokens.remove(token);
        }
    }

    public static boolean tokenValido(String cuenta, String token) {
        return cuenta.equals(tokens.get(token));
    }
}
