package com.ti.ble.mesh.utils.crypto;

import android.content.Context;

import lib.util.common.PrefUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Mesh key store: the 16-byte AES key of the mesh, kept as hex in the app's preferences.
 */
public class PrivateData {

    private static final String KEY_MESH = "meshKey";

    /**
     * @return the stored key as hex, or null when none was saved
     */
    public static String loadKey(Context context) {
        return (String) PrefUtil.get(context, KEY_MESH, null);
    }

    public static void saveKey(Context context, String hexKey) {
        PrefUtil.put(context, KEY_MESH, hexKey);
    }

    /**
     * Derive the 16-byte key (hex) from a passphrase: the first 16 bytes of its SHA-256.
     */
    public static String deriveKey(String passphrase) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
        return AesGcmUtils.toHex(Arrays.copyOf(digest, 16));
    }
}
