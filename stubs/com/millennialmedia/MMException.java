// Stand-in for the Millennial Media SDK (com.millennialmedia), which no registry serves.
// The SDK's checked exception for calls it cannot carry out.
package com.millennialmedia;

public class MMException extends Exception {

	public MMException(String message) {
		super(message);
	}
}
