/*
 * Exercises WebViewIPaperSelectActivity in two modes, each started from an intent that
 * MainActivity produced. In the first, the info bar item's page has navigation, links load inside
 * the popup, and a finished page with "state=ok" closes it and registers the user. In the second,
 * the purchase form from askPaidContent handles cancel, "status=ok", the Base64 sign-in redirect
 * and registration by device id. Every answer is fed straight to the WebViewClient, and the
 * outcome is read from the popup's finishing state and MeteredPaywallUtil's static user data.
 */
package cz.galrirex.inewshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import de.valdezo.android.purchase.call.ServiceCallJson;

import de.zalrevex.inews.util.GlobalPurchaseUtil;
import de.zalrevex.inews.util.MeteredPaywallUtil;

import inews.model.BarInfo;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.PurchaseService;

/**
 * The web popup in its modes: the info bar item's page with navigation (web shop mode, "state=ok"
 * starts the trial), and the purchase form of MainActivity.askPaidContent, whose answers (cancel,
 * "status=ok", the sign-in redirect) report to MainActivity and the metered paywall.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewIPaperSelectActivityTest {

	/**
	 * The same page serves as the info item's target and as the config's purchase URL; the tests
	 * append query strings to it to trigger each reaction.
	 */
	private static final String INFO = "http://127.0.0.1:8765/content/info.html";

	/** After MainActivity's set-up, which takes the sample config's paywall (model off). */
	private static void paywallOn() {
		// setRegistered, which every success answer calls, acts only with the metered model on.
		MeteredPaywallUtil.meteredPaywallConfigData = new MeteredPaywallUtil.MeteredPaywallConfigData();
		// Must run after launchMain, whose set-up loads the config with the model off and would
		// overwrite this.
		MeteredPaywallUtil.meteredPaywallConfigData.metered_paywall_model = true;
	}

	@After
	public void paywallOff() {
		// Resets both static paywall objects so a registration made here cannot carry over to
		// another test.
		MeteredPaywallUtil.meteredPaywallConfigData = new MeteredPaywallUtil.MeteredPaywallConfigData();
		MeteredPaywallUtil.meteredPaywallUserData = new MeteredPaywallUtil.MeteredPaywallUserData();
	}

	@Test
	@Config(qualifiers = "sw800dp-w800dp-h1280dp") // the tablet bar's info item has navigation="yes"
	public void infoItemShowsPageWithNavigationAndStateOkStartsTrial() throws Exception {
		MainActivity main = AppHost.launchMain().get();
		paywallOn();
		LinearLayout bar = main.findViewById(R.id.main_bottombar);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (BarInfo.BarItem.IC_info.equals(((BarInfo.BarItem) bar.getChildAt(i).getTag()).name))
				bar.getChildAt(i).performClick();
		// The info item uses plain startActivity, with the page URL as the intent's action.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(INFO, intent.getAction());

		WebViewIPaperSelectActivity popup = Robolectric.buildActivity(WebViewIPaperSelectActivity.class, intent).setup().get();
		WebView web = popup.findViewById(R.id.webview_act_webview);
		assertEquals(INFO, shadowOf(web).getLastLoadedUrl());
		// The back button is visible only in the navigation mode; the purchase form hides it.
		assertEquals(View.VISIBLE, popup.findViewById(R.id.btBack).getVisibility());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Returning true means the popup loads the link itself instead of handing it to another
		// app.
		assertTrue(client.shouldOverrideUrlLoading(web, INFO + "?page=2"));
		assertEquals("links load in the popup", INFO + "?page=2", shadowOf(web).getLastLoadedUrl());

		// A finished page without "state=ok" leaves the popup open.
		client.onPageFinished(web, INFO + "?page=2");
		assertFalse(popup.isFinishing());
		client.onPageFinished(web, INFO + "?state=ok");
		assertTrue(popup.isFinishing());
		// isRegistered is set only because paywallOn switched the metered model on.
		assertTrue(MeteredPaywallUtil.meteredPaywallUserData.isRegistered);
	}

	@Test
	public void purchaseFormAnswersReachMainActivityAndPaywall() throws Exception {
		MainActivity main = AppHost.launchMain().get();
		paywallOn();
		main.askPaidContent();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(INFO, intent.getAction()); // the config's aboServiceUrl
		assertTrue(intent.hasExtra(WebViewIPaperSelectActivity.EXTRA_EXTERN_PURCHASE_FORM));

		// Cancelled: closes, nothing registered.
		WebViewIPaperSelectActivity popup = Robolectric.buildActivity(WebViewIPaperSelectActivity.class, intent).setup().get();
		WebView web = popup.findViewById(R.id.webview_act_webview);
		assertEquals(View.GONE, popup.findViewById(R.id.btBack).getVisibility());
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(web, INFO + "?step=2"));
		assertEquals(INFO + "?step=2", shadowOf(web).getLastLoadedUrl());
		// A link carrying the cancel parameter closes the popup without registering.
		client.shouldOverrideUrlLoading(web, INFO + "?Abbrechen=Abbrechen");
		assertTrue(popup.isFinishing());
		assertFalse(MeteredPaywallUtil.meteredPaywallUserData.isRegistered);

		// The form's success answer (checkUrl).
		popup = Robolectric.buildActivity(WebViewIPaperSelectActivity.class, intent).setup().get();
		web = popup.findViewById(R.id.webview_act_webview);
		// The success answer arrives as a link to follow, not as a finished page.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, INFO + "?form=1&status=ok");
		assertTrue(popup.isFinishing());
		assertTrue(MeteredPaywallUtil.meteredPaywallUserData.isRegistered);

		// Sign-in of a known subscriber: the redirect carries "<id>&<e-mail>" in Base64.
		MeteredPaywallUtil.setRegistered(main, false);
		// Registers a subscriber with e-mail, password and subscription id, so the redirect below
		// names a known user.
		PurchaseService.addUser("leser@example.org", "geheim", "A-4711");
		popup = Robolectric.buildActivity(WebViewIPaperSelectActivity.class, intent).setup().get();
		web = popup.findViewById(R.id.webview_act_webview);
		client = shadowOf(web).getWebViewClient();
		// The form page is reported as loaded first, as a real load would be, before the redirect
		// arrives.
		client.onPageFinished(web, INFO);
		// The params value is Base64 of the id, an ampersand and the e-mail added above.
		String params = Base64.getEncoder().encodeToString("17&leser@example.org".getBytes(StandardCharsets.UTF_8));
		client.onPageFinished(web, "http://127.0.0.1:8765/login/main?params=" + params + "&mac=ab12");
		WebViewIPaperSelectActivity signIn = popup;
		// Sign-in runs on a background thread, so waitFor polls until the popup finishes.
		assertTrue(AppHost.waitFor(signIn::isFinishing));
		assertTrue(MeteredPaywallUtil.meteredPaywallUserData.isRegistered);
	}

	/** The purchase form of MainActivity.askPaidContent, shown and loaded once. */
	private static WebViewIPaperSelectActivity purchaseForm(MainActivity main) {
		main.askPaidContent();
		Intent intent = shadowOf(main).getNextStartedActivity();
		WebViewIPaperSelectActivity popup = Robolectric.buildActivity(WebViewIPaperSelectActivity.class, intent).setup().get();
		WebView web = popup.findViewById(R.id.webview_act_webview);
		// One onPageFinished for the form's own URL, as the sign-in case above does before its
		// redirect.
		shadowOf(web).getWebViewClient().onPageFinished(web, INFO);
		return popup;
	}

	@Test
	public void signInRedirectOfGarbledOrUnknownUserKeepsPopupOpen() throws Exception {
		WebViewIPaperSelectActivity popup = purchaseForm(AppHost.launchMain().get());
		WebView web = popup.findViewById(R.id.webview_act_webview);
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions on the sign-in threads would otherwise go unseen. Collecting them lets the
		// test require none, and the finally block restores the previous handler.
		Thread.setDefaultUncaughtExceptionHandler((t, ex) -> crashes.add(ex)); // Android would end the app
		try {
			// Snapshot of the live threads, so the threads started by the redirects can be told
			// apart afterwards.
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			// Three bad inputs: params that are not Base64, an id without an ampersand and e-mail,
			// and an e-mail no account has.
			for (String params : new String[] {"!garbled!", b64("17"), b64("17&nobody@example.org")})
				shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:8765/login/main?params=" + params + "&mac=ab12");
			// Joins each new thread with a default "Thread-" name, waiting up to 30 seconds each,
			// so all sign-in attempts have ended before the asserts.
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (!before.contains(t) && t.getName().startsWith("Thread-"))
					t.join(30000); // the sign-in threads
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(was);
		}
		assertEquals(List.of(), crashes);
		assertFalse(popup.isFinishing());
		assertFalse(MeteredPaywallUtil.meteredPaywallUserData.isRegistered);
	}

	@Test
	public void registrationFormWithThisDevicesAppIdSignsIn() throws Exception {
		WebViewIPaperSelectActivity popup = purchaseForm(AppHost.launchMain().get());
		// The form's part: it registers the account with the app id of this device.
		ServiceCallJson service = new ServiceCallJson();
		service.setGlobalPurchaseServer("http://127.0.0.1:8765/alfaGlobalPurchase");
		service.sendPost("user", "registerUser", "[{\"user\":{\"ident\":\"web@example.org\",\"password\":\"pw\",\"appId\":\""
				+ MainActivity.getDeviceID() + "\"}}]");
		WebView web = popup.findViewById(R.id.webview_act_webview);
		// After "status=ok" the popup finishes only once the subscriber data names the account
		// registered above.
		shadowOf(web).getWebViewClient().onPageFinished(web, INFO + "?status=ok");
		try {
			assertTrue(AppHost.waitFor(popup::isFinishing));
			assertEquals("web@example.org", GlobalPurchaseUtil.getSubscriberData().userName);
		} finally {
			// Clears the server's accounts and the app's stored purchase data even if an assert
			// fails, so later tests start signed out.
			PurchaseService.reset();
			GlobalPurchaseUtil.resetPurchaseData();
		}
	}

	private static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}
}
