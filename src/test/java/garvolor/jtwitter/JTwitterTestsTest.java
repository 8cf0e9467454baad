/*
 * Starts TwitterApiStandIn on port 8766 once for the class and stops it after all tests. In
 * between, the account and stream test classes run through JUnitCore and the serialisation test
 * runs directly.
 */
package garvolor.jtwitter;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import standin.TwitterApiStandIn;

/**
 * Runs the JTwitter tests that sit in src/main/java (surefire does not scan there) against the
 * Twitter API stand-in on this machine.
 */
public class JTwitterTestsTest {

	private static TwitterApiStandIn api;

	@BeforeClass
	public static void startApi() throws Exception {
		api = TwitterApiStandIn.start(8766);
	}

	@AfterClass
	public static void stopApi() {
		api.stop();
	}

	@Test
	public void accountAndStreamTestsPass() {
		Result r = JUnitCore.runClasses(TwitterAccountTest.class, TwitterStreamTest.class);
		// Passing needs no failures and exactly three tests run, so a missing or added test also
		// fails; the failure list is the message.
		assertTrue(r.getFailures().toString(), r.wasSuccessful() && r.getRunCount() == 3);
	}

	@Test
	public void serialisationRuns() throws Exception {
		// Called on a new instance, so any exception it throws fails this test.
		new ExtraGarvolorTests().testSerialisation();
	}
}
