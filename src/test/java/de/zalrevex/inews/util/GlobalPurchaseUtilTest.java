/*
 * Drives GlobalPurchaseUtil through a launched MainActivity and through direct calls, while
 * PurchaseService holds the server-side accounts and purchases that each test seeds. Calls that
 * block on the service go through offMain on a worker thread, and their results are then read from
 * GlobalPurchaseUtil or the activity. Each test that launches the activity stores its controller,
 * so tearDown can clear PurchaseService, reset GlobalPurchaseUtil's purchase data and close the
 * activity in lifecycle order. showEdition and clickTile reach an edition tile in the e-paper
 * grid, and GoogleBillingApi3UtilTest reuses them.
 */
package de.zalrevex.inews.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import cz.galrirex.inewshd.AppHost;
import cz.galrirex.inewshd.MainActivity;
import cz.galrirex.inewshd.R;

import inews.model.BarInfo;
import inews.model.PDFTitle.PublicationDate.PDFEdition;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PurchaseService;

/** Sign-in, subscription sync and entitlement against the purchase stand-in, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class GlobalPurchaseUtilTest {

	/**
	 * Set by every test that launches MainActivity; newsstandSettingsPersist leaves it null, so
	 * tearDown then skips the purchase reset and the shutdown.
	 */
	private ActivityController<MainActivity> controller;

	@After
	public void tearDown() {
		// Unconditional, so users and purchases seeded by one test are cleared before the next one
		// runs.
		PurchaseService.reset();
		if (controller != null) {
			// Drops the subscriber and rights held by GlobalPurchaseUtil, so the next test starts
			// signed out.
			GlobalPurchaseUtil.resetPurchaseData();
			// Walks the activity back through pause and stop before destroy, the order a real
			// shutdown takes.
			controller.pause().stop().destroy();
		}
	}

	/** What the sign-in page's worker thread does: calls that block on the purchase service. */
	static <T> T offMain(Callable<T> call) throws Exception {
		// get() blocks the test thread until the call finishes and rethrows its failure wrapped in
		// an ExecutionException, so the test reads the answer as if the call were synchronous.
		return Executors.newSingleThreadExecutor().submit(call).get();
	}

	/** Opens the e-paper screen and returns the grid position of the edition with that id. */
	static int showEdition(MainActivity a, String id) throws InterruptedException {
		// Each bar child's tag is cast to BarItem and matched by name against IC_iPaper; the loop
		// goes on after a match, so every matching item is clicked.
		LinearLayout bar = a.findViewById(R.id.main_bottombar);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (BarInfo.BarItem.IC_iPaper.equals(((BarInfo.BarItem) bar.getChildAt(i).getTag()).name))
				bar.getChildAt(i).performClick();
		GridView grid = a.findViewById(R.id.main_grid);
		// The grid turns visible only after the click is handled, so the helper polls for it
		// instead of reading the adapter at once; a timeout fails the test here.
		assertTrue(AppHost.waitFor(() -> grid.getVisibility() == View.VISIBLE));
		// The adapter items are the PDFEdition objects themselves, so the match is on their id and
		// the result is an adapter position, not a child index.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (id.equals(((PDFEdition) grid.getAdapter().getItem(i)).id))
				return i;
		throw new AssertionError("no tile for " + id);
	}

	static void clickTile(MainActivity a, int pos) {
		GridView grid = a.findViewById(R.id.main_grid);
		// Builds the tile view from the adapter and passes the position as both position and row
		// id, so the grid's item-click listener runs as on a real tap without any layout.
		grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
	}

	@Test
	public void unknownUserRefusedRecordedPurchaseOfSignedInUserPaysEdition() throws Exception {
		controller = AppHost.launchMain();
		MainActivity a = controller.get();
		int pos = showEdition(a, "demo-20240302-main");
		PDFEdition e = (PDFEdition) ((GridView) a.findViewById(R.id.main_grid)).getAdapter().getItem(pos);

		// Unpaid by default: the first tap checks, the answer makes the edition buyable.
		clickTile(a, pos);
		// The entitlement check runs asynchronously after the tap, so the state is polled until
		// its answer arrives.
		assertTrue(AppHost.waitFor(() -> a.isEditionBuyable(e)));
		assertFalse(a.isEditionPaid(e));

		assertFalse(offMain(() -> GlobalPurchaseUtil.userLogin("nobody", "secret")));
		assertFalse(GlobalPurchaseUtil.hasSubscriberData());

		// A non-null result means the name was accepted; a taken name gives null, as
		// entitlementRules shows.
		assertNotNull(offMain(() -> GlobalPurchaseUtil.registerUser("anna", "pw1")));
		assertTrue(offMain(() -> GlobalPurchaseUtil.userLogin("anna", "pw1")));
		// For a user created through registerUser the subscriber number is the user name itself.
		assertEquals("anna", GlobalPurchaseUtil.getSubscriberData().subscriberNo);
		// Recorded only after sign-in: the edition turns paid through the re-check that
		// notifyAboLoginFinished(true) starts, not through the login itself.
		PurchaseService.recordPurchase("anna", "demo", "main", "20240301", "20240331");
		a.notifyAboLoginFinished(true);
		assertTrue(AppHost.waitFor(() -> a.isEditionPaid(e)));
		assertFalse(a.isEditionBuyable(e));
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp") // the tablet bar has the settings item
	public void settingsDialogRegistersAndSignsIn() throws Exception {
		controller = AppHost.launchMain();
		MainActivity a = controller.get();
		LinearLayout bar = a.findViewById(R.id.main_bottombar);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (BarInfo.BarItem.IC_settings.equals(((BarInfo.BarItem) bar.getChildAt(i).getTag()).name))
				bar.getChildAt(i).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		EditText email = d.findViewById(R.id.main_set_email), password = d.findViewById(R.id.main_set_password);
		View login = d.findViewById(R.id.main_set_login), register = d.findViewById(R.id.main_set_register);

		email.setText("neu@example.org");
		login.performClick();
		// Compared at once without waiting, so the empty-field check must show its toast
		// synchronously within the click.
		assertEquals(a.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());
		password.setText("pw1");
		register.performClick();
		// Registration completes on another thread, so the toast text is polled for.
		assertTrue(AppHost.waitFor(() -> a.getString(R.string.login_done).equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("neu@example.org", GlobalPurchaseUtil.getSubscriberData().subscriberNo);
		register.performClick();
		assertTrue(AppHost.waitFor(() -> a.getString(R.string.login_name_taken).equals(ShadowToast.getTextOfLatestToast())));
		password.setText("falsch");
		login.performClick();
		assertTrue(AppHost.waitFor(() -> a.getString(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void entitlementRules() throws Exception {
		controller = AppHost.launchMain();
		PurchaseService.addUser("bert", "pw2", "A-77");
		assertTrue(offMain(() -> GlobalPurchaseUtil.checkUserNameExists("bert")));
		assertFalse(offMain(() -> GlobalPurchaseUtil.userLogin("bert", "wrong")));
		assertTrue(offMain(() -> GlobalPurchaseUtil.userLogin("bert", "pw2")));
		assertEquals("A-77", GlobalPurchaseUtil.getSubscriberData().subscriberNo);
		assertNull("a taken name is not registered again", offMain(() -> GlobalPurchaseUtil.registerUser("bert", "x")));
		assertEquals("A-77", offMain(() -> GlobalPurchaseUtil.getUserData("bert")).subscriberNo);
		assertNull(offMain(() -> GlobalPurchaseUtil.getUserData("nobody")));
		assertEquals("no access without sign-in", "", offMain(GlobalPurchaseUtil::getNoAuth));

		// The server answers for the subscriber number; only the configured object counts.
		PurchaseService.recordPurchase("A-77", "demo", "main", "20240301", "20240301");
		PurchaseService.recordPurchase("A-77", "other", "main", "20240302", "20240302");
		// long2Date takes the day as a yyyyMMdd number, the same form the server's purchase ranges
		// use.
		Date d1 = GlobalPurchaseUtil.long2Date(20240301), d2 = GlobalPurchaseUtil.long2Date(20240302);
		// With null and 0 as arguments, the sync pulls the rights of the signed-in subscriber
		// number; the checkPurchase calls below answer from that synced state.
		offMain(() -> GlobalPurchaseUtil.reloadSubscriptionsSync(null, 0));
		assertTrue(offMain(() -> GlobalPurchaseUtil.checkPurchase("demo", "main", d1, d1)));
		// The second day's purchase is for object "other", so it does not grant "main" of "demo"
		// on that day.
		assertFalse(offMain(() -> GlobalPurchaseUtil.checkPurchase("demo", "main", d2, d2)));
		// An edition name that no store item sells counts as free, whatever was synced.
		assertTrue("no store item sells it: free", offMain(() -> GlobalPurchaseUtil.checkPurchase("demo", "beilage", d2, d2)));
		assertTrue(offMain(() -> GlobalPurchaseUtil.hasValidSubscription(d1)));
		// Lists the edition names bought for the configured object within the range; on the second
		// day only the other object has an entry, so the list is empty.
		assertEquals(Arrays.asList("main"), GlobalPurchaseUtil.getActivePurchasedEditions(d1, d1));
		assertTrue(GlobalPurchaseUtil.getActivePurchasedEditions(d2, d2).isEmpty());

		// The account is gone on the server: the next sync signs out and drops the rights.
		PurchaseService.reset();
		// The emptied server no longer knows the subscriber, so this sync signs out and the
		// earlier rights stop counting.
		offMain(() -> GlobalPurchaseUtil.reloadSubscriptionsSync(null, 0));
		assertFalse(GlobalPurchaseUtil.hasSubscriberData());
		assertFalse(offMain(() -> GlobalPurchaseUtil.checkPurchase("demo", "main", d1, d1)));
	}

	@Test
	public void newsstandSettingsPersist() {
		GlobalPurchaseUtil.NewsstandConfig ns = GlobalPurchaseUtil.getNewsstandConfig(RuntimeEnvironment.getApplication());
		// Defaults before any save: active and mobile are off and wifi is on.
		assertFalse(ns.active || ns.mobile);
		assertTrue(ns.wifi);
		ns.active = true;
		ns.preferedEditionName = "main";
		ns.pushCategories.add("sport");
		GlobalPurchaseUtil.setNewsstandConfig(RuntimeEnvironment.getApplication(), ns);
		ns = GlobalPurchaseUtil.getNewsstandConfig(RuntimeEnvironment.getApplication());
		assertTrue(ns.active && ns.wifi);
		assertEquals("main", ns.preferedEditionName);
		assertEquals(Arrays.asList("sport"), Arrays.asList(ns.pushCategories.toArray()));
	}
}
