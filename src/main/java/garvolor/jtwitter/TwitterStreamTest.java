/*
 * Opens a TwitterStream on the test Twitter's HTTP client and lets its read thread collect data
 * for five seconds. It then prints the JSON strings gathered so far and closes the stream.
 */
package garvolor.jtwitter;

import org.junit.Test;

/**
 * Test {@link TwitterStream}.
 * 
 */
public class TwitterStreamTest {

	/**
	 * Test method for
	 * {@link garvolor.jtwitter.TwitterStream#connect()}.
	 * @throws InterruptedException 
	 */
	@Test
	public void testConnect() throws InterruptedException {		
		new TwitterTest();
		Twitter tw = TwitterTest.newTestTwitter();
		Twitter.IHttpClient client = tw.getHttpClient();
		TwitterStream ts = new TwitterStream(client);
		ts.connect();
		// The pause gives the background read thread time to receive data before popJsons drains
		// it.
		Thread.sleep(5000);
		System.out.println(ts.readThread.popJsons());
		ts.close();
		
	}

}
