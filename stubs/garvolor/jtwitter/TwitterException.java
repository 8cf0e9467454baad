// Stand-in for the JTwitter library (renamed garvolor.jtwitter), which no registry serves;
// written from the callers in src/main/java/garvolor/jtwitter. Unchecked, as the tests catch
// E401 around calls that declare nothing.
package garvolor.jtwitter;

public class TwitterException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TwitterException(String message) {
		super(message);
	}

	public TwitterException(String message, Throwable cause) {
		super(message, cause);
	}

	/** The API refused the credentials (HTTP 401 Unauthorized). */
	public static class E401 extends TwitterException {

		private static final long serialVersionUID = 1L;

		public E401(String message) {
			super(message);
		}
	}
}
