// Stand-in for the JTwitter library's test helper (renamed garvolor.jtwitter), which no registry
// serves; written from the callers in src/main/java/garvolor/jtwitter. The test account lives in
// standin.TwitterApiStandIn; its credentials are made up and good for that stand-in only.
package garvolor.jtwitter;

public class TwitterTest {

	public static final String TEST_USER = "jtwittertest";
	public static final String TEST_CONSUMER_KEY = "standin-consumer-key";
	public static final String TEST_CONSUMER_SECRET = "standin-consumer-secret";
	public static final String TEST_ACCESS_TOKEN = "standin-access-token";
	public static final String TEST_ACCESS_TOKEN_SECRET = "standin-access-token-secret";

	public static Twitter newTestTwitter() {
		return new Twitter(TEST_USER, new OAuthSignpostClient(TEST_CONSUMER_KEY, TEST_CONSUMER_SECRET,
				TEST_ACCESS_TOKEN, TEST_ACCESS_TOKEN_SECRET));
	}
}
