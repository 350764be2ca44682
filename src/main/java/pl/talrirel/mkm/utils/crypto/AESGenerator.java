/*
 * The constructor derives the AES key once from the key value. Each encrypt call then uses a fresh
 * random IV and returns a single Base64 string holding both the IV and the cipher text.
 */
package pl.talrirel.mkm.utils.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC with a key derived from the key value (first 16 bytes of its SHA-256). The result
 * is Base64 of the random IV followed by the cipher text.
 */
public class AESGenerator {

    private final SecretKeySpec key;

    public AESGenerator(String keyValue) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(keyValue.getBytes(StandardCharsets.UTF_8));
            // Arrays.copyOf keeps only the first 16 of SHA-256's 32 bytes, which gives an AES-128
            // key.
            key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String encrypt(String data) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        // A new IV on every call means the same input encrypts to a different string each time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        // For example, 5 bytes of input pad to 16 bytes of cipher text; with the 16-byte IV that
        // makes 32 bytes and 44 Base64 characters.
        byte[] result = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        // NO_WRAP keeps the output on one line, with no line breaks.
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }
}
