package kd.isc.iscb.util.misc;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

import kd.isc.iscb.util.dt.D;

/**
 * AES of UTF-8 text, written as URL-safe Base64. The same text and key always give the same
 * cipher text, so a cipher text can itself serve as a key on both sides.
 */
public class Cipher {
    /**
     * Key used by the one-argument forms.
     */
    private static final String PROGRAM_KEY = "kd.isc.iscb.util.misc.Cipher";

    public static String encrypt(String data) {
        return encrypt(data, PROGRAM_KEY);
    }

    public static String decrypt(String data) {
        return decrypt(data, PROGRAM_KEY);
    }

    public static String decrypt(String data, String key) {
        // The decoder also accepts the unpadded text encrypt writes; a wrong key or altered text
        // usually fails the padding check and throws.
        return new String(run(javax.crypto.Cipher.DECRYPT_MODE, key, Base64.getUrlDecoder().decode(data)), D.UTF_8);
    }

    public static String encrypt(String data, String key) {
        byte[] bytes = run(javax.crypto.Cipher.ENCRYPT_MODE, key, data.getBytes(D.UTF_8));
        // Padding is dropped: 5 bytes of text pad to one 16-byte block, written as 22 characters.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] run(int mode, String key, byte[] data) {
        try {
            // The first 16 bytes of the key's SHA-256 make an AES-128 key, so key text of any
            // length works.
            byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(D.UTF_8)), 16);
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(mode, new SecretKeySpec(k, "AES"));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw D.e(e);
        }
    }
}
