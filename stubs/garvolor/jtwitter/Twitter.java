// Stand-in for the JTwitter library (renamed garvolor.jtwitter), which no registry serves;
// written from the callers in src/main/java/garvolor/jtwitter. Speaks HTTP to the API base URL
// in the system property twitter.api.url (default http://127.0.0.1:8766/, where
// standin.TwitterApiStandIn listens).
package garvolor.jtwitter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

public class Twitter implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String API_URL_PROPERTY = "twitter.api.url";
	public static final String DEFAULT_API_URL = "http://127.0.0.1:8766/";

	/** Makes the authenticated HTTP calls; kept with the Twitter object when it is saved. */
	public interface IHttpClient extends Serializable {

		/**
		 * Opens an authenticated GET of url and checks the answer: throws TwitterException.E401
		 * when the API refuses the credentials, TwitterException on any other failure.
		 */
		HttpURLConnection connect(String url);
	}

	private final String name;
	private final IHttpClient http;

	/** name: the user's screen name, or null when it is not known. */
	public Twitter(String name, IHttpClient client) {
		this.name = name;
		this.http = client;
	}

	public IHttpClient getHttpClient() {
		return http;
	}

	/** The full URL of an API path, under the configured base URL. */
	static String apiUrl(String path) {
		String base = System.getProperty(API_URL_PROPERTY, DEFAULT_API_URL);
		return base.endsWith("/") ? base + path : base + "/" + path;
	}

	/** Reads the whole answer of an opened connection and closes it. */
	static String read(HttpURLConnection con) {
		try (InputStream in = con.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new TwitterException("reading " + con.getURL() + ": " + e, e);
		} finally {
			con.disconnect();
		}
	}
}
