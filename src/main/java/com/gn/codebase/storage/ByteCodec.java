/*
 * Converts bytes to and from Base64 text.
 */
package com.gn.codebase.storage;

import android.util.Base64;

/**
 * Base64 text codec for CryptoUtils. keyBytes is CryptoUtils' last key part; no key is shipped.
 */
public class ByteCodec {

    public static byte[] keyBytes = {};

    public static String encode(byte[] bytes) {
        // NO_WRAP gives one line with no breaks. The DEFAULT decoding below also accepts breaks
        // and throws IllegalArgumentException on invalid input.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] bytes) {
        return Base64.decode(bytes, Base64.DEFAULT);
    }
}
