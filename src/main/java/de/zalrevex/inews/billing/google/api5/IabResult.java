/*
 * Keeps only a readable message built from a response code and optional text.
 */
package de.zalrevex.inews.billing.google.api5;

/**
 * The outcome of an in-app billing operation: the response code (0 = OK) and a message for
 * humans, which includes the code.
 */
public class IabResult {

    private final String mMessage;

    public IabResult(int response, String message) {
        // Blank text gives "response 7" for code 7; text "Done" with code 0 gives "Done (response:
        // 0)".
        mMessage = (message == null || message.trim().length() == 0)
                ? "response " + response
                : message + " (response: " + response + ")";
    }

    public String getMessage() {
        return mMessage;
    }
}
