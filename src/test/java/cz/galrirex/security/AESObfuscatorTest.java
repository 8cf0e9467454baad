package cz.galrirex.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AESObfuscatorTest {

    @Test
    public void standInNeverDecodes() {
        byte[] salt = {1, 2, 3};
        String hidden = GalrirexSecurity.obfuscate(salt, "secret", "key");
        assertFalse(hidden.contains("secret"));
        assertNull(GalrirexSecurity.unobfuscate(salt, hidden, "key"));
    }
}
