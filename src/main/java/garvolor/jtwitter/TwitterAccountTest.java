/*
 * Tests credential verification and access-level lookup on TwitterAccount. Each test first uses
 * the shared test Twitter, then an OAuth client built from the keys "a" to "d", where verification
 * must fail with a 401 error.
 */
package garvolor.jtwitter;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test {@link TwitterAccount}.
 * 
 */
public class TwitterAccountTest {

	/**
	 * Test method for
	 * {@link garvolor.jtwitter.TwitterAccount#verifyCredentials()}.
	 */
	@Test
	public void testVerifyCredentials() {
		Twitter twitter = TwitterTest.newTestTwitter();
		TwitterAccount acct = new TwitterAccount(twitter);
		acct.verifyCredentials();

		try {
			OAuthSignpostClient client = new OAuthSignpostClient("a", "b", "c", "d");
			twitter = new Twitter(null, client);
			acct = new TwitterAccount(twitter);
			acct.verifyCredentials();
			// Reached only if verifyCredentials returned normally instead of throwing E401, so the
			// test fails.
			Assert.fail();
		} catch (TwitterException.E401 e) {
			// that's expected
		}

	}

	/**
	 * Test method for
	 * {@link garvolor.jtwitter.TwitterAccount#getAccessLevel()}.
	 */
	@Test
	public void testGetAccessLevel() {
		Twitter twitter = TwitterTest.newTestTwitter();
		TwitterAccount acct = new TwitterAccount(twitter);
		TwitterAccount.KAccessLevel level = acct.getAccessLevel();
		System.out.print(level);

		OAuthSignpostClient client = new OAuthSignpostClient("a", "b", "c", "d");
		twitter = new Twitter(null, client);
		acct = new TwitterAccount(twitter);
		// Unlike the credentials test, no exception is caught here, so any error thrown for these
		// keys fails the test.
		acct.getAccessLevel();

	}

}
