/*
 * Round-trips a test Twitter object and its HTTP client through an XStream binary string and back.
 * The check passes if each serialise and deserialise call completes without throwing, since
 * nothing compares the reloaded objects.
 */
package garvolor.jtwitter;

import java.io.IOException;

import garvolor.utils.io.XStreamBinaryConverter;

public class ExtraGarvolorTests {

	/**
	 * Check that JTwitter can be saved and reloaded.
	 * 
	 * @throws IOException
	 * 
	 */
	public void testSerialisation() throws IOException {
		Twitter twitter = TwitterTest.newTestTwitter();
		Twitter.IHttpClient client = twitter.getHttpClient();
		XStreamBinaryConverter conv = new XStreamBinaryConverter();
		String s = conv.toString(client);
		Twitter.IHttpClient client2 = (Twitter.IHttpClient) conv.fromString(s);
		String s2 = conv.toString(twitter);
		Twitter twitter2 = (Twitter) conv.fromString(s2);
	}

}
