/*
 * Decodes Base64 text in one pass, packing each run of four symbols into three bytes, then checks
 * the leftover symbols against the padding and trims the result to its real length.
 */
package de.zalrevex.inews.billing.google.api5;

/**
 * Base64 decoding (RFC 4648) that accepts both alphabets: the standard one (+ /) and the URL-safe
 * one (- _). Whitespace is ignored and the '=' padding is optional, since the text may come from a
 * URL parameter.
 */
public class Base64 {

    public static byte[] decode(String s) throws Base64DecoderException {
        if (s == null)
            throw new Base64DecoderException("null input");
        // Upper bound: four symbols give three bytes, and whitespace or '=' only make the estimate
        // larger.
        byte[] out = new byte[s.length() * 3 / 4 + 3];
        int n = 0, bits = 0, count = 0, pad = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c))
                continue;
            if (c == '=') {
                pad++;
                continue;
            }
            int v = value(c);
            // Any symbol after an '=' is rejected, so padding can appear only at the end.
            if (v < 0 || pad > 0)
                throw new Base64DecoderException("bad character '" + c + "' at index " + i);
            bits = (bits << 6) | v;
            if (++count % 4 == 0) {
                out[n++] = (byte) (bits >> 16);
                out[n++] = (byte) (bits >> 8);
                out[n++] = (byte) bits;
                bits = 0;
            }
        }
        int rest = count % 4;
        // One leftover symbol holds only six bits, too few for a byte; any padding must complete
        // the last group, so "QUI=" passes and "QUI==" fails.
        if (rest == 1 || pad > 2 || (pad > 0 && (rest + pad) % 4 != 0))
            throw new Base64DecoderException("bad length or padding");
        if (rest == 2) {
            out[n++] = (byte) (bits >> 4);
        } else if (rest == 3) {
            // Three leftover symbols hold 18 bits: "QUI" gives 66824, and shifts by 10 and 2 yield
            // bytes 65 and 66.
            out[n++] = (byte) (bits >> 10);
            out[n++] = (byte) (bits >> 2);
        }
        byte[] result = new byte[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }

    private static int value(char c) {
        if (c >= 'A' && c <= 'Z') return c - 'A';
        if (c >= 'a' && c <= 'z') return c - 'a' + 26;
        if (c >= '0' && c <= '9') return c - '0' + 52;
        if (c == '+' || c == '-') return 62;
        if (c == '/' || c == '_') return 63;
        return -1;
    }
}
