// Stand-in for the JTwitter library (renamed garvolor.jtwitter), which no registry serves;
// written from the callers in src/main/java/garvolor/jtwitter. Account calls of the API.
package garvolor.jtwitter;

import java.net.HttpURLConnection;

public class TwitterAccount {

	/** What the credentials may do, from the API's X-Access-Level answer header. */
	public enum KAccessLevel {
		NONE, READ_ONLY, READ_WRITE, READ_WRITE_DM
	}

	private final Twitter twitter;

	public TwitterAccount(Twitter twitter) {
		this.twitter = twitter;
	}

	/**
	 * Checks the credentials; returns the authenticated user as the API's JSON.
	 * Throws TwitterException.E401 when they are refused.
	 */
	public String verifyCredentials() {
		return Twitter.read(twitter.getHttpClient().connect(Twitter.apiUrl("account/verify_credentials.json")));
	}

	/** NONE when the credentials are refused. */
	public KAccessLevel getAccessLevel() {
		HttpURLConnection con;
		try {
			con = twitter.getHttpClient().connect(Twitter.apiUrl("account/verify_credentials.json"));
		} catch (TwitterException.E401 e) {
			return KAccessLevel.NONE;
		}
		String level = con.getHeaderField("X-Access-Level");
		con.disconnect();
		if ("read".equals(level)) {
			return KAccessLevel.READ_ONLY;
		}
		if ("read-write".equals(level)) {
			return KAccessLevel.READ_WRITE;
		}
		if ("read-write-directmessages".equals(level)) {
			return KAccessLevel.READ_WRITE_DM;
		}
		return KAccessLevel.NONE;
	}
}
