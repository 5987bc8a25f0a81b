package com.k12.englishgrammer.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Decodes the body of a JSON Web Token. decoded keeps it for the getBody call that follows.
 */
public class JWTUtils {
    private static String body;

    public static void decoded(String JWTEncoded) throws Exception {
        String[] split = JWTEncoded.split("\\.");
        body = getJson(split[1]);
    }

    public static String getBody() {
        return body;
    }

    private static String getJson(String strEncoded) {
        byte[] decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE);
        return new String(decodedBytes, StandardCharsets.UTF_8);
    }
}
