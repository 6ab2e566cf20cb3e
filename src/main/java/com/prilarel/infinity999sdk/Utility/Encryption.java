/*
 * Provides static helpers for an MD5 hex digest and for password-based AES-256 encryption through
 * JNCryptor, with the ciphertext carried as Base64 text. aes256Decrypt reverses
 * aes256EncryptToBase64String when given its Base64 output and the same password. Caught failures
 * are logged and yield an empty string from md5 or null from the AES methods.
 */
package com.prilarel.infinity999sdk.Utility;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

public class Encryption {

    public static String md5(String message) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            // The string becomes bytes in the platform default charset, so non-ASCII input can
            // hash differently where that default differs.
            digest.update(message.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF maps a signed byte into 0-255, and the padding loop keeps two
                // digits per byte: -1 gives ff, and 10 gives a, then 0a, for 32 characters in
                // total.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // This is reached only when the MD5 algorithm is unavailable.
        return "";
    }

    public static String aes256EncryptToBase64String(String message, String password) {
        JNCryptor cryptor = new AES256JNCryptor();
        byte[] message_bytes = message.getBytes();
        String encrypted_base64_string = null;
        try {
            // JNCryptor derives the AES key from the password characters, and Base64.DEFAULT
            // output contains line breaks, which the DEFAULT decode below accepts.
            byte[] encrypted_data = cryptor.encryptData(message_bytes, password.toCharArray());
            encrypted_base64_string = Base64.encodeToString(encrypted_data, Base64.DEFAULT);
        } catch (CryptorException e) {
            e.printStackTrace();
            Log.e(Encryption.class.getSimpleName(), "aes256EncryptToBase64String with error : " + e.getMessage());
        }

        // This stays null after a CryptorException, so callers must check it before use.
        return encrypted_base64_string;
    }

    public static String aes256Decrypt(String base64_string, String password) {
        byte[] data = Base64.decode(base64_string, Base64.DEFAULT);
        JNCryptor cryptor = new AES256JNCryptor();
        String decrypted_string = null;
        try {
            byte[] decrypted_data = cryptor.decryptData(data, password.toCharArray());
            // Building the string with the default charset mirrors the getBytes call used when
            // encrypting.
            decrypted_string = new String(decrypted_data);
        } catch (CryptorException e) {
            e.printStackTrace();
            Log.e(Encryption.class.getSimpleName(), "aes256Decrypt with error : " + e.getMessage());
        }

        return decrypted_string;
    }


}
