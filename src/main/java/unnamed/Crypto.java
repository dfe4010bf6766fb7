/*
 * Converts text to Base64 of AES output and back, with one fixed key built from a constant string.
 * encrypt and decrypt each get a newly built cipher from cipher() and turn any exception into
 * their null result.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values that LicenseManager keeps in its .properties files. The same input always gives the
 * same Base64 text, so encrypted values can be compared; a value that cannot be read gives null.
 */
public class Crypto {
    /**
     * The 16 UTF-8 bytes of this string make a 128-bit AES key.
     */
    private static final byte[] projectKey = "ExampleTool.Data".getBytes(StandardCharsets.UTF_8);

    public static SecretKey key() {
        return new SecretKeySpec(projectKey, "AES");
    }

    public static String encrypt(String value, SecretKey key) {
        try {
            // A null value throws inside the try, so it also yields null.
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key).doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(String value, SecretKey key) {
        try {
            // Text that is not Base64, or whose bytes fail to decrypt or unpad, ends in the catch.
            byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(value));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, SecretKey key) throws Exception {
        // ECB uses no IV, so equal inputs give equal output. PKCS5 pads to 16-byte blocks, so a
        // short value such as "0" becomes one block and 24 Base64 characters ending in "==".
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, key);
        return cipher;
    }
}
