/*
 * Pairs a numeric result code with a string value, as returned by the service calls.
 */
package de.valdezo.android.purchase.call;

public class RequestResult {
	public int resultCode;
	public String resultValue;
}
