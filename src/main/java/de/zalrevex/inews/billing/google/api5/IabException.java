package de.zalrevex.inews.billing.google.api5;

/**
 * Exception thrown when something went wrong with in-app billing. An IabException has associated
 * with it the IabResult (return code) which signaled the problem; there may also be an underlying
 * exception that caused the error. Getting a result code is a convenient way of obtaining a
 * human-readable error string.
 *
 */
public class IabException extends Exception {
    /**
     * The result this exception carries. The message passed to super is taken from it.
     */
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult r, Exception cause) {
        // r must not be null, because its message becomes the exception message.
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IAB result (error) that this exception signals. */
    public IabResult getResult() { return mResult; }
}
