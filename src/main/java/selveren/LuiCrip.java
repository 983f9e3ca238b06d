/*
 * Encrypts strings with DES in ECB mode with PKCS5 padding, UTF-8 text in and Base64 text out, and
 * decrypt reverses it with the same key. Each call builds its own Cipher, and null passes through
 * both ways.
 */
package selveren;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** DES cipher of texts with an 8-byte key; the cipher text is Base64. */
public class LuiCrip {
    private final SecretKeySpec key;

    public LuiCrip(byte[] pKey) {
        key = new SecretKeySpec(pKey, "DES");
    }

    private byte[] run(int mode, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
            c.init(mode, key);
            return c.doFinal(data);
        } catch (Exception e) {
            // Failures such as an unusable key or cipher text that does not decrypt become an
            // unchecked exception, so neither public method declares any.
            throw new IllegalStateException(e);
        }
    }

    public String encrypt(String plain) {
        return plain == null ? null : Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8)));
    }

    public String decrypt(String coded) {
        return coded == null ? null : new String(run(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(coded)), StandardCharsets.UTF_8);
    }
}
