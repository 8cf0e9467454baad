/*
 * Throwable carrying a message plus an integer error code and a failing URL.
 */
package com.facebook.android_legacy;

public class DialogError extends Throwable {

  private static final long serialVersionUID = 1L;

  private int mErrorCode;

  private String mFailingUrl;

  public DialogError(String message, int errorCode, String failingUrl) {
    super(message);
    mErrorCode = errorCode;
    mFailingUrl = failingUrl;
  }

  /**
   * Package-private, so only classes in this package can read the code or URL.
   */
  int getErrorCode() {
    return mErrorCode;
  }

  String getFailingUrl() {
    return mFailingUrl;
  }

}
