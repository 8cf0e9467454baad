/*
 * Runs MainActivity's Play billing connection under Robolectric, where the real BillingClient
 * reports billing unavailable, and checks what the app does with each answer. Tests tap an edition
 * tile twice through GlobalPurchaseUtilTest's helpers: the first tap makes it buyable, the second
 * opens the chooser of store items. Other tests replace mGoogleBillingServiceConnection with a
 * subclass that supplies a price text, or call purchasesUpdatedListener and launchPurchaseFlow
 * directly to feed answers. Outcomes are then read from the DataSource, the toasts and dialogs,
 * and GlobalPurchaseUtil.
 */
package de.zalrevex.inews.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import cz.galrirex.inewshd.AppHost;
import cz.galrirex.inewshd.DataSource;
import cz.galrirex.inewshd.MainActivity;
import cz.galrirex.inewshd.R;

import inews.model.AppConfig;
import inews.model.PDFTitle.PublicationDate.PDFEdition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Google Play billing as BillingClient 4.0.0 answers under Robolectric: BILLING_UNAVAILABLE. */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingApi3UtilTest {

	/**
	 * Set by every test so that tearDown can close the activity it launched.
	 */
	private ActivityController<MainActivity> controller;

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/**
	 * Alternates draining queued main-looper work with 100 ms sleeps for five rounds, about half a
	 * second, so work posted back from other threads during a sleep still gets run.
	 */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	/**
	 * Passed as the time argument of launchPurchaseFlow in playAnswersDecideOrders.
	 */
	private static final long MAR_2_NOON = 1709380800000L;

	@Test
	public void buyTapWithBillingUnavailableStaysUnpaid() throws Exception {
		controller = AppHost.launchMain();
		MainActivity a = controller.get();
		int pos = GlobalPurchaseUtilTest.showEdition(a, "demo-20240302-main");
		PDFEdition e = (PDFEdition) ((GridView) a.findViewById(R.id.main_grid)).getAdapter().getItem(pos);
		GlobalPurchaseUtilTest.clickTile(a, pos);
		assertTrue(AppHost.waitFor(() -> a.isEditionBuyable(e)));

		GlobalPurchaseUtilTest.clickTile(a, pos);
		// Row 0 of the chooser is the single issue; with billing unavailable the reconnect fails
		// before any purchase flow.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // buy: purchaseStoreItem reconnects first
		settle();
		assertFalse(a.mGoogleBillingServiceConnection.isConnected);
		assertEquals("billing unavailable is said", a.getString(R.string.purchases_no_avail), ShadowToast.getTextOfLatestToast());
		// The order for the single-issue item does not survive the failed connection, so nothing
		// is left pending.
		assertNull(a.getDataSource().getOrderedEditions("demo_single"));
		assertFalse(a.isEditionPaid(e));
		assertTrue(a.isEditionBuyable(e));
	}

	@Test
	public void buyTapListsStoreItemsWithPricesAndBuysTheChosen() throws Exception {
		controller = AppHost.launchMain();
		MainActivity a = controller.get();
		List<String> bought = new ArrayList<>();
		// Replaced before the tile is shown, so the chooser built on the second tap asks this
		// object for prices.
		a.mGoogleBillingServiceConnection = new GoogleBillingApi3Util(a) {
			@Override
			public synchronized void updateSubscriptionLists(skuListener listener, String sku, String postfix) {
				listener.onResult("E-Paper 9,99 €"); // description and price, as from Play's SkuDetails
			}

			@Override
			public void purchaseStoreItem(PDFEdition edition, AppConfig.StoreItem item, boolean isSubscription) {
				bought.add(item.id + (isSubscription ? " (subscription)" : ""));
				super.purchaseStoreItem(edition, item, isSubscription);
			}
		};
		int pos = GlobalPurchaseUtilTest.showEdition(a, "demo-20240302-main");
		PDFEdition e = (PDFEdition) ((GridView) a.findViewById(R.id.main_grid)).getAdapter().getItem(pos);
		GlobalPurchaseUtilTest.clickTile(a, pos);
		assertTrue(AppHost.waitFor(() -> a.isEditionBuyable(e)));
		GlobalPurchaseUtilTest.clickTile(a, pos);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = chooser.getListView().getAdapter();
		// Two store items sell this edition; the single issue has no price because only the
		// subscription query is overridden, and the monthly label gets the price after a line
		// break.
		assertEquals(2, items.getCount());
		assertEquals("Einzelausgabe", items.getItem(0)); // no price from Play here
		assertEquals("Monatsabo\nE-Paper 9,99 €", items.getItem(1));
		shadowOf(chooser).clickOnItem(1);
		// Choosing row 1 requests the monthly item, flagged as a subscription.
		assertEquals(Arrays.asList("demo_month (subscription)"), bought);
	}

	@Test
	public void playAnswersDecideOrders() throws Exception {
		controller = AppHost.launchMain();
		MainActivity a = controller.get();
		DataSource ds = a.getDataSource();
		GoogleBillingApi3Util billing = a.mGoogleBillingServiceConnection;

		// Cancelled billing flow: the order made before it is dropped and the user told.
		OrderedPurchase p = new OrderedPurchase();
		p.name = "main";
		p.date = "2024-03-02";
		p.sku = "demo_single";
		// The order is marked first so the cancelled answer has something to drop; the listener
		// gets no purchase list, as with a cancel.
		ds.markOrderedEdition(p);
		billing.purchasesUpdatedListener.onPurchasesUpdated(
				BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null);
		assertNull(ds.getOrderedEditions("demo_single"));
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		// The dialog names the response code; the check is by substring because the rest of the
		// message comes from resources.
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
				.contains("USER_CANCELED"));

		// A confirmed single issue: that day's edition is bought.
		billing.launchPurchaseFlow("demo_single", MAR_2_NOON);
		assertTrue(ds.isEditionPurchased("main", "2024-03-02"));
		assertFalse(ds.isEditionPurchased("main", "2024-03-03"));

		// A confirmed subscription is kept locally from its day on, for its duration.
		billing.launchPurchaseFlow("demo_month", MAR_2_NOON);
		assertFalse(ds.isEditionPurchased("main", "2024-03-20"));
		assertTrue(GlobalPurchaseUtilTest.offMain(() -> GlobalPurchaseUtil.checkPurchase("demo", "main",
				GlobalPurchaseUtil.long2Date(20240320), GlobalPurchaseUtil.long2Date(20240320))));
		assertFalse(GlobalPurchaseUtilTest.offMain(() -> GlobalPurchaseUtil.checkPurchase("demo", "main",
				GlobalPurchaseUtil.long2Date(20240501), GlobalPurchaseUtil.long2Date(20240501))));
		// Clears the store items GlobalPurchaseUtil now holds, so later tests start without them.
		GlobalPurchaseUtil.cleanStoreItems();
	}

	@Test
	public void noPricesNoRestoresWithoutPlay() throws Exception {
		controller = AppHost.launchMain();
		MainActivity a = controller.get();
		GoogleBillingApi3Util billing = a.mGoogleBillingServiceConnection;
		List<String> labels = new ArrayList<>();
		billing.updateConsumableLists(labels::add, "demo_single");
		billing.updateSubscriptionLists(labels::add, "demo_month", " (x)");
		billing.restoreAllPurchases();
		billing.consumeAllPurchases();
		settle();
		assertTrue("no price label without Play", labels.isEmpty());
		assertFalse(a.getDataSource().isEditionPurchased("main", "2024-03-02"));

		billing.stopService();
		assertEquals(BillingClient.ConnectionState.CLOSED, billing.mBillingClient.getConnectionState());
	}
}
