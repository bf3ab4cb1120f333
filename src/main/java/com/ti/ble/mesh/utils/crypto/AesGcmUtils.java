package com.ti.ble.mesh.utils.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesGcmUtils {

    /**
     * Convert byte array to hex string
     * @param bytes toConvert
     * @return hexValue
     */
    public static String toHex( byte[] bytes ) {
        if (bytes == null) {
            return "";
        }
        StringBuffer sb   = new StringBuffer(bytes.length*2);
        for ( int i=0; i<bytes.length; i++ ) {
            appendHexByte(sb, bytes[i]);
        }
        return sb.toString();
    }

    /**
     * Convert hex string to byte[]
     * @param hexString to convert
     * @return byte array
     */
    public static byte[] fromHex(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2),16).byteValue();
        return result;
    }

    /**
     * Helper method for toHex method
     * @param buffer
     * @param b
     */
    private static void appendHexByte(StringBuffer buffer, byte b) {
        final String hex = "0123456789ABCDEF";
        // Masking after the shift stops sign extension, so byte -1 gives "FF" and never a negative
        // index.
        buffer.append(hex.charAt((b >> 4) & 0x0F)).append( hex.charAt( b & 0x0F ) );
    }

    /**
     * Encrypt data with AES (ECB, no padding): a 16-byte block gives 16 bytes
     * @param key key used for encryption
     * @param input data to be encrypted
     * @return encrypted data
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    private static byte[] encryptAes(byte[] key, byte[] input) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final String AES = "AES";
        SecretKeySpec secretKey = new SecretKeySpec(key,AES);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] encrypted = cipher.doFinal(input);

        return encrypted;
    }

    /**
     * Public interface for encrypting data with AES (ECB, no padding)
     * @param key key used for encryption
     * @param input data to be encrypted
     * @return encrypted data
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static byte[] encrypt(byte[] key, byte[] input) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return encryptAes(key, input);
    }

    /**
     * Decrypt data with AES (ECB, no padding)
     * @param key key for decryption
     * @param encryptedValue data to be decrypted
     * @return decrypted data
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    private static byte[] decryptAes(byte[] key, byte[] encryptedValue) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final String AES = "AES";
        SecretKeySpec secretKey = new SecretKeySpec(key,AES);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        return cipher.doFinal(encryptedValue);
    }

    /**
     * Public interface for decrypting data with AES (ECB, no padding)
     * @param key key for decryption
     * @param encryptedData data to be decrypted
     * @return decrypted data
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static byte[] decrypt(byte[] key, byte[] encryptedData) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return decryptAes(key, encryptedData);
    }
}
