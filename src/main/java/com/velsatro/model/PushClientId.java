/*
 * Keeps the push client id in a static cache backed by LocalConfigManager under the key
 * push_client_id, and derives an MD5 hex digest of it.
 */
package com.velsatro.model;

import android.content.Context;
import android.text.TextUtils;

import app.util.LocalConfigManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class PushClientId {
    private static String sClientId = null;

    /**
     * Reads storage only on the first call; after that, or after saveClientId, the cached value is
     * returned.
     */
    public static String getClientId() {
        if (sClientId == null) {
            sClientId = LocalConfigManager.getString("push_client_id", "");
        }
        return sClientId;
    }

    public static String getClientIdDigest() {
        // An empty or null id gives "" instead of a digest.
        if (TextUtils.isEmpty(getClientId())) return "";
        return md5(getClientId());
    }

    public static String md5(String str) {
        String ret = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes(StandardCharsets.UTF_8));
            byte[] digest = md.digest();
            StringBuffer sb = new StringBuffer();
            // Each byte becomes two lowercase hex digits, high nibble first. The byte 0xA3 (-93)
            // masks to 0xA0 and shifts to 10, giving 'a', and its low nibble 3 gives '3', so 16
            // bytes yield 32 characters.
            for (int i = 0; i < digest.length; i += 1) {
                sb.append(Character.forDigit((digest[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(digest[i] & 0x0f, 16));
            }
            ret = sb.toString();
        } catch (Exception e) {
        }
        // If hashing throws, the exception is swallowed and "" is returned.
        return ret;
    }

    public static void saveClientId(String clientId, Context context) {
        // Updates the cache first, so the next getClientId skips storage; a null id is cached as
        // "".
        sClientId = clientId == null ? "" : clientId;
        LocalConfigManager.putString("push_client_id", clientId);
    }
}
