/*
 * Signals text that Base64.decode rejects, with a message naming the problem.
 */
package de.zalrevex.inews.billing.google.api5;

/**
 * Thrown by Base64.decode for text that is not valid Base64.
 */
public class Base64DecoderException extends Exception {

    public Base64DecoderException(String s) {
        super(s);
    }
}
