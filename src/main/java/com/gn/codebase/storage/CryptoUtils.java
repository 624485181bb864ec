/*
 * Encrypts and decrypts strings with AES, using a key made by joining three byte arrays held
 * elsewhere, and turns ciphertext into text and back through ByteCodec. Also hashes strings with
 * SHA-1 into lowercase hex. encrypt and decrypt must build the same key, so they join the three
 * arrays in the same order.
 */
package com.gn.codebase.storage;

import android.app.Dialog;

import com.gn.codebase.adapter.CryptoKeys;
import com.gn.codebase.fragment.PromotionFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils extends Dialog {

    public static String encrypt(String value) throws
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The joined length must be 16, 24 or 32 bytes, or cipher init throws InvalidKeyException.
        byte[] keyBytes = concatBytes(CryptoKeys.key, PromotionFragment.encodedBytes, ByteCodec.keyBytes);
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        // The bare AES name leaves mode and padding to the provider's defaults, so both directions
        // must resolve them the same way.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // getBytes uses the platform default charset, and decrypt rebuilds the string with that
        // same default.
        byte[] encrypted = cipher.doFinal(value.getBytes());
        return ByteCodec.encode(encrypted);
    }

    private static String toHex(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            // %02x pads to two digits and maps a negative byte into 0 to 255, so -1 becomes ff and
            // a 20-byte SHA-1 digest gives 40 characters.
            formatter.format("%02x", b);
        }
        String s = formatter.toString();
        formatter.close();
        return s;
    }

    private static byte[] concatBytes(byte[] arr1, byte[] arr2, byte[] arr3) {
        ByteArrayOutputStream concatenated = new ByteArrayOutputStream();
        try {
            concatenated.write(arr1);
            concatenated.write(arr2);
            concatenated.write(arr3);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return concatenated.toByteArray();
    }

    public static String decrypt(String value) throws CryptoException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyBytes = concatBytes(CryptoKeys.key, PromotionFragment.encodedBytes, ByteCodec.keyBytes);
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // The text is first decoded back to cipher bytes, undoing the last step of encrypt.
        byte[] decrypted = ByteCodec.decode(value.getBytes());
        decrypted = cipher.doFinal(decrypted);
        return new String(decrypted);
    }

    public static String sha1(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            digest.update(value.getBytes("UTF-8"));
            return toHex(digest.digest());
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            return "";
        }
    }

    protected CryptoUtils() {
        super(null);
    }
}
