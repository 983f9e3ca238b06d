/*
 * Checks that LuiCrip turns text, Cyrillic included, into different text that an instance built
 * from equal key bytes decrypts back, and that null passes through.
 */
package selveren;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LuiCripTest {
    @Test
    void encryptsToTextThatDecryptsWithTheSameKey() {
        String e = new LuiCrip(new byte[8]).encrypt("пароль secret");
        assertNotEquals("пароль secret", e);
        assertEquals("пароль secret", new LuiCrip(new byte[8]).decrypt(e));
        assertNull(new LuiCrip(new byte[8]).encrypt(null));
    }
}
