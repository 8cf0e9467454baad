package de.zalrevex.inews.billing.google.api5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Base64Test {

    @Test
    public void decodesBothAlphabetsAndRejectsGarbage() throws Exception {
        assertEquals("user=max&pw=\u00e4", new String(Base64.decode("dXNlcj1tYXgmcHc9w6Q="), "UTF-8"));
        assertEquals("user=max&pw=\u00e4", new String(Base64.decode("dXNlcj1tYXgmcHc9w6Q"), "UTF-8"));
        assertArrayEquals(new byte[] {(byte) 0xfb, (byte) 0xff}, Base64.decode("-_8"));
        assertArrayEquals(new byte[] {(byte) 0xfb, (byte) 0xff}, Base64.decode("+/8="));
        for (String bad : new String[] {"ab*c", "a", "ab=c", "abc=="}) {
            try {
                Base64.decode(bad);
                throw new AssertionError("accepted " + bad);
            } catch (Base64DecoderException expected) {
            }
        }
    }
}
