/*
 * Wraps the Play Billing client so the app can buy, restore and apply issue and subscription
 * purchases. The constructor connects at once. Each action first checks `isConnected` and the
 * client state, and if the link is down it reconnects with a listener that re-runs that same
 * action once setup succeeds. `purchaseStoreItem` stores a pending order through `DataSource` and
 * starts the Play flow. Results come back through `purchasesUpdatedListener` to `handlePurchase`,
 * which acknowledges subscriptions or consumes in-app products. `launchPurchaseFlow` then marks
 * the editions as bought, registers global purchases when enabled, and deletes the order.
 */
package de.zalrevex.inews.util;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import cz.galrirex.inewshd.DataSource;
import cz.galrirex.inewshd.MainActivity;
import cz.galrirex.inewshd.R;
import cz.galrirex.inewshd.Tools;

import inews.model.AppConfig;
import inews.model.PDFTitle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GoogleBillingApi3Util {

	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;


	/**
	 * Set true only when a setup callback reports OK and false when the service disconnects.
	 * Actions check it together with `getConnectionState()` before using the client.
	 */
	public boolean isConnected = false;
	public final BillingClient mBillingClient; // установка подключения к сервису

	/**
	 * The same pattern formats purchase times and order dates and parses them back in
	 * `launchPurchaseFlow`, so format and parse must keep matching.
	 */
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());



	/**
	 * Registered on the client in the constructor, so Play Billing calls it after each
	 * `launchBillingFlow`. On success each purchase goes to `handlePurchase`. On cancel or error,
	 * the order stored by `purchaseStoreItem` just before launching is removed and a closable
	 * message is shown.
	 */
	PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {

		int responseCode = billingResult.getResponseCode();

		// An OK result with a null list does not match here and is handled by the final else
		// branch.
		if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
			for (Purchase purchase : purchases) {
				LogUtils.i("GoogleBillingApi3Util mGoogleBillingServiceConnection purchasesUpdatedListener purchase: " + purchase);
				handlePurchase(purchase);
			}
		} else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
			// Handle an error caused by a user cancelling the purchase flow.


			LogUtils.i("GoogleBillingApi3Util mGoogleBillingServiceConnection purchasesUpdatedListener USER_CANCELED responseCode: " + responseCode);
			MainActivity.dataSource.deleteLastOrderedEdition(); // удалить последнюю заказанную покупку
			// The cancel message shows the code's name from `responseCodeToString`.
			Tools.setInfoMessageWithCloseButton(MainActivity.instance.getResources().getString(R.string.error_in_purchase, "" + responseCodeToString(responseCode)), MainActivity.instance, 3);
		} else {
			// Handle any other error codes.
			LogUtils.i("GoogleBillingApi3Util mGoogleBillingServiceConnection purchasesUpdatedListener responseCode: " + responseCode);
			MainActivity.dataSource.deleteLastOrderedEdition(); // удалить последнюю заказанную покупку
			// Other errors show the raw numeric code in the message.
			Tools.setInfoMessageWithCloseButton(MainActivity.instance.getResources().getString(R.string.error_in_purchase, "" + responseCode), MainActivity.instance, 3);
		}
	};
	/**
	 * Turns a `BillingResponseCode` into a readable name for logs and messages. Any value not
	 * listed gives "Code not found: " plus the number, e.g. 42 gives "Code not found: 42".
	 */
	public String responseCodeToString(int responseCode) {

		if (responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
			return "SERVICE_TIMEOUT";
		} else if (responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
			return "FEATURE_NOT_SUPPORTED";
		} else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
			return "SERVICE_DISCONNECTED";
		} else if (responseCode == BillingClient.BillingResponseCode.OK) {
			return "OK";
		} else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
			return "USER_CANCELED";
		} else if (responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
			return "SERVICE_UNAVAILABLE";
		} else if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
			return "BILLING_UNAVAILABLE";
		} else if (responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
			return "ITEM_UNAVAILABLE";
		} else if (responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
			return "DEVELOPER_ERROR";
		} else if (responseCode == BillingClient.BillingResponseCode.ERROR) {
			return "ERROR";
		} else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			return "ITEM_ALREADY_OWNED";
		} else if (responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
			return "ITEM_NOT_OWNED";
		} else if (responseCode == 12) {
			return "NETWORK_ERROR";
		} else {
			return "Code not found: " + responseCode;
		}

	}
	/**
	 * Looks up display text for one consumable sku by querying details for all configured
	 * consumable ids. The result reaches the caller only through `listener`, after the query
	 * returns. If the list is null the listener is never called, and if no id matches it receives
	 * "".
	 */
	public synchronized void updateConsumableLists(final skuListener listener, final String sku) {
		try {
			final List<String> consumableSkus = MainActivity.getStoreConsumablesIds();

			// Получает значения для продукта

			SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
			params.setSkusList(consumableSkus).setType(BillingClient.SkuType.INAPP);
			mBillingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
				String skuName = "";
				if (skuDetailsList != null) {
					for (SkuDetails skuDetails : skuDetailsList) {
						// Ids are compared without regard to case.
						if (skuDetails.getSku().toLowerCase().equals(sku.toLowerCase())) {

							// A non-euro price gets a suffix. For example, description "Issue"
							// with price "$1.99" in USD gives "Issue $1.99 ( issue retail )",
							// while a EUR price gives "Issue €1.99".
							if (!skuDetails.getPriceCurrencyCode().equals("EUR")) {

								skuName = skuDetails.getDescription() + " " + skuDetails.getPrice() + " ( issue retail )";
							} else {

								skuName = skuDetails.getDescription() + " " + skuDetails.getPrice();

							}


							break;
						}
					}

					listener.onResult(skuName);
				}

			});

		} catch (Exception e) {
			// Only exceptions thrown while building or sending the query reach this handler.
			LogUtils.e("GoogleBillingApi3Util updateConsumableLists Fehler: " + e.getMessage());
		}
	}
	/**
	 * Works like `updateConsumableLists` but queries subscription ids with the SUBS type and takes
	 * the non-euro suffix from the caller.
	 */
	public synchronized void updateSubscriptionLists(final skuListener listener, final String sku, final String postfix) {
		try {


			final List<String> consumableSkus = MainActivity.getStoreSubscriptionsIds();

			// Получает значения для продукта

			SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
			params.setSkusList(consumableSkus).setType(BillingClient.SkuType.SUBS);


			mBillingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
				String skuName = "";
				if (skuDetailsList != null) {
					Log.d("GoogleBillingApi3Util", "updateSubscriptionLists() google sku " + sku + " consumableSkusLen: " + consumableSkus.size() + " skuDetailsList: " + skuDetailsList);
					for (SkuDetails skuDetails : skuDetailsList) {
						Log.d("GoogleBillingApi3Util", "updateSubscriptionLists() google sku " + sku + " skuDetails: " + skuDetails);
						if (skuDetails.getSku().toLowerCase().equals(sku.toLowerCase())) {
							if (!skuDetails.getPriceCurrencyCode().equals("EUR")) {
								// `postfix` is appended directly after the price, so it must bring
								// its own leading space.
								skuName = skuDetails.getDescription() + " " + skuDetails.getPrice() + postfix;

							} else {

								skuName = skuDetails.getDescription() + " " + skuDetails.getPrice();

							}

							break;
						}
					}

					listener.onResult(skuName);
				}

			});

		} catch (Exception e) {
			LogUtils.e("GoogleBillingApi3Util updateSubscriptionLists Fehler: " + e.getMessage());
		}
	}

	/**
	 * Builds the client with pending purchases enabled and this class's update listener, then
	 * starts connecting. `isConnected` stays false until the setup callback reports OK.
	 */
	public GoogleBillingApi3Util(Activity activity) {

		mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(purchasesUpdatedListener).build();
		connectService();

	}


	/**
	 * A plain connect with no follow-up action; it only updates the flag.
	 */
	public void connectService() {
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {

				int rCode = billingResult.getResponseCode();
				Log.d("GoogleBillingApi3Util", "connectService() onBillingSetupFinished ResponseCode: " + rCode);				// The BillingClient is ready. You can query purchases here.
				if (rCode == BillingClient.BillingResponseCode.OK) {
					// A non-OK setup leaves the flag false, so the next action goes through one of
					// the reconnect helpers.
					isConnected = true;
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// Try to restart the connection on the next request to Google Play by calling the startConnection() method.
				Log.d("GoogleBillingApi3Util", "onBillingServiceDisconnected()");
				isConnected = false;
			}
		});
	}

	/**
	 * Like the other reconnect helpers, this opens a new connection and resumes the interrupted
	 * action only on OK. A failed setup drops the action without a message.
	 */
	public void reconnectServiceToHandlePurchase(Purchase purchase) {
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				Log.d("GoogleBillingApi3Util", "onBillingSetupFinished() getResponseCode: " + billingResult.getResponseCode());
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					isConnected = true;
					handlePurchase(purchase);
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				isConnected = false;
			}
		});
	}

	/**
	 * Re-runs `purchaseStoreItem` with the same arguments once the connection is back.
	 */
	public void reconnectServiceToPurchaseItem(final PDFTitle.PublicationDate.PDFEdition edition, final AppConfig.StoreItem storeItem, final boolean isSubscription) {
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				Log.d("GoogleBillingApi3Util", "onBillingSetupFinished() reconnectServiceToPurchaseItem() getResponseCode: " + billingResult.getResponseCode());
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					isConnected = true;
					purchaseStoreItem(edition, storeItem, isSubscription);
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				isConnected = false;
			}
		});
	}

    /**
     * Re-runs `restoreAllPurchases` after a successful reconnect; the name is logged to help read
     * failed setups.
     */
    public void reconnectServiceToRestore() {
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				int getResponseCode = billingResult.getResponseCode();
				Log.d("GoogleBillingApi3Util", "reconnectServiceToRestore() onBillingSetupFinished() getResponseCode: " + getResponseCode + " rCodeStr: " + responseCodeToString(getResponseCode));

				if (getResponseCode == BillingClient.BillingResponseCode.OK) {
					isConnected = true;
					restoreAllPurchases(); // восстановить все покупки
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				isConnected = false;
			}
		});
	}

    /**
     * Re-runs `consumeAllPurchases` after a successful reconnect.
     */
    public void reconnectServiceToConsume() {
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					isConnected = true;
					consumeAllPurchases(); // израсходовать все покупки
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				isConnected = false;
			}
		});
	}

    public void stopService() {
		mBillingClient.endConnection(); // завершить соединение
	}


	/**
	 * Returns the id of the first store item whose edition name matches, ignoring case, or "" if
	 * none does. The empty result sends `launchPurchaseFlow` to its single-edition fallback.
	 */
	public String getIssues(String edition) {
		String retVal = "";
		List<AppConfig.StoreItem> storeItems = MainActivity.dataSource.getConfig().storeItems;
		for (AppConfig.StoreItem item : storeItems) {
			if (item.editionName.equalsIgnoreCase(edition)) {
				retVal = item.id;
				Log.d("GoogleBillingApi3Util", "getIssues(" + edition + ") id: " + item.id + " issue: " + item.editionName);
				break;
			}
		}

		return retVal;
	}

	/**
	 * Counts the store items sharing this id, ignoring case. A count above one means one purchase
	 * covers several editions.
	 */
	public int countEditionID(String id) { // подсчитать id edition
		int retVal = 0;
		List<AppConfig.StoreItem> storeItems = MainActivity.dataSource.getConfig().storeItems;
		for (AppConfig.StoreItem item : storeItems) {
			if (item.id.equalsIgnoreCase(id)) {
				retVal += 1;

			}
		}

		return retVal;
	}

	/**
	 * Collects the edition names of every store item with this id, in config order, keeping
	 * duplicates.
	 */
	public List<String> getEdtionListWihID(String id) {

		List<String> retVal = new ArrayList<>();
		List<AppConfig.StoreItem> storeItems = MainActivity.dataSource.getConfig().storeItems;
		for (AppConfig.StoreItem item : storeItems) {
			if (item.id.equalsIgnoreCase(id)) {
				retVal.add(item.editionName);

			}
		}

		return retVal;
	}

	/**
	 * Applies one completed purchase locally. It first looks for the pending order for this sku.
	 * If none exists, as with restored purchases, it builds orders from the store config dated at
	 * the purchase time. Single-issue items are then marked purchased for each linked edition, and
	 * global purchases are registered when enabled. Finally it notifies the main activity and
	 * deletes the order.
	 */
	public void launchPurchaseFlow(String sku, long purchaseTime_in_ms) {
		// проверяем куплены ли продукты
		DataSource dataSource = MainActivity.instance.getDataSource();

		LogUtils.i("launchPurchaseFlow() Launch Purchase Flow " + sku + " and " + purchaseTime_in_ms);

		OrderedPurchase boughtProduct = dataSource.getOrderedEditions(sku);

		// No usable order was saved for this sku, so one is built here so the steps below can run.
		if (boughtProduct == null || boughtProduct.name == null || boughtProduct.date == null) { // если по определенной проблеме нет покупки то добавить ее для проведения соответствующих дальнейших транзакций
			AppConfig.StoreItem storeItem = GlobalPurchaseUtil.getStoreItemForId(sku);
			if (storeItem != null) {

				List<String> editionListWithSameID = new ArrayList<>();

				// Expands to every edition sharing the item's id. For example, with items A and B
				// both under id x and C under id y: A gives [A, B], C gives [C], and a name with
				// no match gives just that name.
				String id = getIssues(storeItem.editionName); // получить id
				if (id.length() > 0) {
					int countEdition = countEditionID(id);
					if (countEdition > 1) { // если edition несколько
						editionListWithSameID = getEdtionListWihID(id);

					} else {
						editionListWithSameID.add(storeItem.editionName);
					}

				} else {
					editionListWithSameID.add(storeItem.editionName);
				}

				for (String edition : editionListWithSameID) {
					boughtProduct = new OrderedPurchase();
					boughtProduct.name = edition;
					// The purchase time in milliseconds becomes a yyyy-MM-dd string in the default
					// time zone.
					boughtProduct.date = mDateFormat.format(new Date(purchaseTime_in_ms));
					boughtProduct.itemID = storeItem.id;
					boughtProduct.sku = sku;

					boughtProduct.duration = storeItem.getDurationInDays();
					// A duration over one day counts as a subscription. For example, 30 days gives
					// type 1, while 1 or 0 days gives type 0.
					boughtProduct.type = boughtProduct.duration > 1 ? 1 : 0;

					// Each pass replaces `boughtProduct`, so after the loop it holds the last
					// edition's order, and that order drives the rest of the method.
					dataSource.markOrderedEdition(boughtProduct);

				}
			}

		}

		if (boughtProduct != null) {
			LogUtils.i("launchPurchaseFlow() Launch Purchase Flow " + sku + " purchaseTime: " + purchaseTime_in_ms + " boughtProduct.name: " + boughtProduct.name + " boughtProduct: " + boughtProduct.itemID + " duration: " + boughtProduct.duration + " boughtProduct.date: " + boughtProduct.date);
		}

		// Skipped when there was no order and no store item for the sku, so nothing is applied.
		if (boughtProduct != null && boughtProduct.name != null && boughtProduct.date != null) {

			List<String> editionListWithSameID = new ArrayList<>();

			// Rebuilds the edition list from the order's own name, using the same expansion as
			// above.
			String id = getIssues(boughtProduct.name); // получить id
			if (id.length() > 0) {
				int countEdition = countEditionID(id);
				if (countEdition > 1) { // если edition несколько
					editionListWithSameID = getEdtionListWihID(id);

				} else {
					editionListWithSameID.add(boughtProduct.name);
				}

			} else {
				editionListWithSameID.add(boughtProduct.name);
			}

			Log.d("GoogleBillingApi3Util", "launchPurchaseFlow() Launch Purchase Flow editionListWithSameID len: " + editionListWithSameID.size() + " editionListWithSameID: " + editionListWithSameID.toString());

			// Durations of one day or less are single issues: each linked edition is marked bought
			// on the order's date. Longer items change local state only through global
			// registration below.
			if (boughtProduct.duration <= 1) {

				Log.d("GoogleBillingApi3Util", "launchPurchaseFlow() Launch Purchase Flow boughtProduct.name " + boughtProduct.name + " boughtProduct.date: " + boughtProduct.date + " boughtProduct.id: " + boughtProduct.itemID);

				for (String edition : editionListWithSameID) { // марка то что куплено

					dataSource.markEditionAsPurchased(edition, boughtProduct.date); //  метка издания как купленное

					Log.d("GoogleBillingApi3Util", "launchPurchaseFlow() Launch Purchase Flow adding edition boughtProduct.name: " + edition + " boughtProduct.date: " + boughtProduct.date + " boughtProduct.id: " + boughtProduct.itemID);

				}

				dataSource.markLastPurchaseTime(0f); // пометка последнего покупки времени
			}

			if (dataSource.getConfig().globalPurchase_enabled) { // если глобал пурчace то зарегистрировать
				try {


					// Parsing the stored date gives the start of that day. `toDate` adds
					// `duration` days to it, e.g. 30 days for a monthly item.
					Date fromDate = mDateFormat.parse(boughtProduct.date);
					Date toDate = CommonUtils.addDays(fromDate, boughtProduct.duration);

					LogUtils.i("launchPurchaseFlow() Register Purchase Flow " + fromDate + " and " + purchaseTime_in_ms);


					for (String edition : editionListWithSameID) {
						GlobalPurchaseUtil.GlobalPurchase globalPurchase = new GlobalPurchaseUtil.GlobalPurchase();
						globalPurchase.edition = edition;
						globalPurchase.storeItemId = boughtProduct.itemID;
						globalPurchase.fromDay = GlobalPurchaseUtil.date2Long(fromDate);
						globalPurchase.toDay = GlobalPurchaseUtil.date2Long(toDate);
						globalPurchase.obj = dataSource.getConfig().globalPurchase_object;
						globalPurchase.type = "Product";

						GlobalPurchaseUtil.registerGlobalPurchase(globalPurchase);

						LogUtils.i("GoogleBillingApi3Util launchPurchaseFlow() Launch Purchase Flow adding boughtProduct.name: " + edition + " boughtProduct.date: " + boughtProduct.date + " boughtProduct.id: " + boughtProduct.itemID);

						// Runs once per edition, so subscriptions are reloaded after each
						// registration.
						GlobalPurchaseUtil.reloadSubscriptions(); // перезагрузить подписки
					}

				} catch (ParseException e) {
					// A date that cannot be parsed skips all registrations, but the message and
					// order deletion below still run.
					LogUtils.e("launchPurchaseFlow() Could not parse date : " + purchaseTime_in_ms, e);
					e.printStackTrace();
				}
			} else {

				// With global purchase disabled, message 1 is sent here as well as after the
				// branch.
				MainActivity.sendMsg(1);
			}


			MainActivity.sendMsg(1);
			// Removes the order used above, whether it was stored earlier or created in this call.
			dataSource.deleteOrderedEdition(boughtProduct);
		}

	}

	/**
	 * Restores owned items, reconnecting first and restarting itself if the link is down. In-app
	 * purchases in PURCHASED state are consumed and applied only after consumption succeeds.
	 * Subscriptions are applied directly. The two queries run independently, so their callbacks
	 * may come back in either order.
	 */
	public void restoreAllPurchases() {

		LogUtils.i("GoogleBilling restoreAllPurchases()");



		if (!isConnected || mBillingClient.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED) { // если не подключен = > переподключится и восстановить покупки
			reconnectServiceToRestore();
			return;
		}



		mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> {
			LogUtils.i("GoogleBilling mGoogleBillingServiceConnection isConnected: " + isConnected + " INAPP queryPurchasesAsync: " + purchases + " billingResult: " + billingResult);


			for (Purchase purchase : purchases) { // покупки
				if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
					continue;
				}

				// Local access is granted only after an OK consume, so a failed consume leaves the
				// purchase to be picked up by a later restore.
				ConsumeParams mConsume  = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
						mBillingClient.consumeAsync(mConsume, (billingResult_consume, purchaseToken) -> {
							if (billingResult_consume.getResponseCode() != BillingClient.BillingResponseCode.OK) {
								return;
							}
							for (String sku : purchase.getSkus()) {
								launchPurchaseFlow(sku, purchase.getPurchaseTime()); // запустить процесс покупки

							}
						});

			}
		});


		mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, purchases) ->  {

			if (purchases.size() == 0) {
				// With no subscriptions, message 1 is still sent so the screen updates. When there
				// are subscriptions, `launchPurchaseFlow` sends it instead.
				MainActivity.sendMsg(1);
			}
			// подписки
			LogUtils.i("GoogleBilling mGoogleBillingServiceConnection isConnected: " + isConnected + " SUBS queryPurchasesAsync: " + purchases + " billingResult: " + billingResult);

			for (Purchase purchase : purchases) {
					if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
						continue;
					}
					for (String sku : purchase.getSkus()) {
						launchPurchaseFlow(sku, purchase.getPurchaseTime()); // запустить процесс покупки
					}
				}

		});

	}

	/**
	 * Consumes and applies every purchased in-app product the same way as the in-app half of
	 * `restoreAllPurchases`, but without the subscription query.
	 */
	public void consumeAllPurchases() {

		if (!isConnected || mBillingClient.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED) { // если не подключен = > переподключиться
			reconnectServiceToConsume();
			return;
		}

		mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> {

			for (Purchase purchase : purchases) { // покупки
				if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
					continue;
				}

				ConsumeParams mConsume  = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
				mBillingClient.consumeAsync(mConsume, (billingResult_consume, purchaseToken) -> {
					if (billingResult_consume.getResponseCode() != BillingClient.BillingResponseCode.OK) {
						return;
					}
					for (String sku : purchase.getSkus()) {
						LogUtils.i("GoogleBillingApi3Util consumeAllPurchases() sku: " + sku + " getPurchaseTime: " + purchase.getPurchaseTime());
						launchPurchaseFlow(sku, purchase.getPurchaseTime()); // запустить процесс покупки

					}
				});

			}
		});
	}

	/**
	 * Starts buying one store item, reconnecting first if needed. A multi-day item is refused for
	 * a publication date before today. Otherwise it fills an order for the edition, queries
	 * details for all ids of that kind, and on a match saves the order and opens the Play flow.
	 * The outcome then arrives in `purchasesUpdatedListener`. With a null edition no order is
	 * built and no flow starts.
	 */
	public void purchaseStoreItem(final PDFTitle.PublicationDate.PDFEdition edition, final AppConfig.StoreItem storeItem, final boolean isSubscription) {

		Log.d("GoogleBillingApi3Util", "purchaseStoreItem()");

		if (!isConnected || mBillingClient.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED) { // если не подключен = > переподключиться и купить
			reconnectServiceToPurchaseItem(edition,storeItem,isSubscription);
			return;
		}


		final MainActivity activity = MainActivity.instance;

		if (edition != null) {
			LogUtils.i("Requesting purchase " + storeItem.id.toLowerCase() + " for " + edition.getOwner().name);
		}
		if (storeItem != null) {
			LogUtils.i("purchaseStoreItem() storeItem: " + storeItem.title);
		}

		// Both dates are cut to midnight, so an edition from today is never before today. For
		// example, yesterday's edition is refused for a 30-day item but allowed for a one-day
		// item.
		Date pubDate = CommonUtils.getDateForMidnight(edition != null ? edition.getOwner().date : new Date());
		Date today = CommonUtils.getDateForMidnight(null);
		// нет подписок в прошлом
		if (pubDate.before(today) && storeItem.getDurationInDays() > 1) { //  если дата продукта раньше то не покупать
			if (edition != null) {
				LogUtils.w("no subscription in past:" + edition.name + "." + edition.getOwner().name);
			}
			Tools.setInfoMessageWithCloseButton(activity.getResources().getString(R.string.no_subscription_in_past), activity);
			return; // на выход
		}


		// The sku is lowercased, and the detail match below is case-sensitive, so only Play ids
		// written in lower case are found.
		final String sku = storeItem.id.toLowerCase(); // id для покупки
		final OrderedPurchase purchase = new OrderedPurchase(); // новая заказанная покупка


		if (edition != null) {
			LogUtils.i("purchaseStoreItem() isSubscription: "+isSubscription+" edition: " + edition.name);
			purchase.name = edition.name;
			// The order is dated with the edition's publication date, not the time of purchase.
			purchase.date = CommonUtils.getDateAsString(edition.getOwner().date, mDateFormat); // получить дату

			purchase.itemID = storeItem.id; // ID предмета
			purchase.sku = sku;

			if (isSubscription) { // если подписки

				LogUtils.i("purchaseStoreItem() isSubscription: "+isSubscription);
				final List<String> consumableSkus = MainActivity.getStoreSubscriptionsIds();

				// Получает значения для продукта

				SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
				params.setSkusList(consumableSkus).setType(BillingClient.SkuType.SUBS);
				mBillingClient.querySkuDetailsAsync(params.build(),
						(billingResult, skuDetailsList) -> {
							if (skuDetailsList != null) {
								for (SkuDetails skuDetails : skuDetailsList) {
									if (skuDetails.getSku().equals(sku)) {
										LogUtils.i("GoogleBillingApi3Util purchaseStoreItem() isSubscription: "+isSubscription+" skuName: "+sku);
										purchase.type = 1;
										purchase.duration = storeItem.getDurationInDays();
										// The order is stored before the flow opens so
										// `launchPurchaseFlow` can find it by sku, or the cancel
										// path can delete it.
										MainActivity.dataSource.markOrderedEdition(purchase);

										BillingFlowParams flowParams = BillingFlowParams.newBuilder()
												.setSkuDetails(skuDetails)
												.build();
										int rCode = mBillingClient.launchBillingFlow(activity, flowParams).getResponseCode();
										LogUtils.i("GoogleBillingApi3Util purchaseStoreItem() mBillingClient.launchBillingFlow() responseCode: "+rCode+" isSubscription: "+isSubscription+" skuName: "+sku);

										// A failed launch only shows a toast; the order stored
										// just above is not removed in this callback.
										if (rCode != BillingClient.BillingResponseCode.OK) {
											Toast.makeText(activity,
													activity.getString(R.string.error_in_purchase, (responseCodeToString(rCode))),
													Toast.LENGTH_LONG).show();
										}
										break;
									}
								}
							}
						});


			} else { // если не подписки - продукты




				final List<String> consumableSkus = MainActivity.getStoreConsumablesIds();

				// Получает значения для продукта

				SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
				params.setSkusList(consumableSkus).setType(BillingClient.SkuType.INAPP);

				mBillingClient.querySkuDetailsAsync(params.build(),
						(billingResult, skuDetailsList) -> {
							if (skuDetailsList != null) {
								for (SkuDetails skuDetails : skuDetailsList) {
									if (skuDetails.getSku().equals(sku)) {


										// Type 0 with duration 0 makes `launchPurchaseFlow` mark
										// the edition itself as purchased.
										purchase.type = 0;
										purchase.duration = 0;
										MainActivity.dataSource.markOrderedEdition(purchase); //  сохраняет выбранный элемент при покупке

										BillingFlowParams flowParams = BillingFlowParams.newBuilder()
												.setSkuDetails(skuDetails)
												.build();
										int responseCode = mBillingClient.launchBillingFlow(activity, flowParams).getResponseCode();

										LogUtils.i("GoogleBillingApi3Util purchaseStoreItem() responseCode: " + responseCode + " rCodeStr: " + responseCodeToString(billingResult.getResponseCode()));
										if (responseCode != BillingClient.BillingResponseCode.OK) {

											Toast.makeText(activity,
													activity.getString(R.string.error_in_purchase, (responseCodeToString(responseCode))),
													Toast.LENGTH_LONG).show();
										}

										break;
									}
								}
							}
						});
			}
		}

	}

	/**
	 * Handles only purchases in PURCHASED state, so pending ones return at once. It tells a
	 * subscription from an in-app product by looking for the purchase in the current SUBS list. A
	 * subscription is acknowledged and then applied. Anything else is consumed and then applied.
	 */
	void handlePurchase(Purchase purchase) {

		if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
			return;
		}

		if (!isConnected || mBillingClient.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED) { // если не подключен = > переподключиться и обработать покупку
			reconnectServiceToHandlePurchase(purchase);
			return;
		}

		mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, purchases) -> {
			// Relies on `Purchase` equality to find this purchase among the returned
			// subscriptions.
			if (purchases.contains(purchase)) {

				// A subscription that is already acknowledged is not applied again on this path.
				if (!purchase.isAcknowledged()) { // подтвердить покупки для подписок
					AcknowledgePurchaseParams acknowledgePurchaseParams =
							AcknowledgePurchaseParams.newBuilder()
									.setPurchaseToken(purchase.getPurchaseToken())
									.build();
					mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResult -> {
						if (acknowledgePurchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							for (String sku : purchase.getSkus()) {
								launchPurchaseFlow(sku, purchase.getPurchaseTime()); // запустить процесс покупки
							}
						}
					});
				}
			} else {

				mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult1, purchases1) -> {
					ConsumeParams consumeParams =
							ConsumeParams.newBuilder()
									.setPurchaseToken(purchase.getPurchaseToken())
									.build();
					ConsumeResponseListener listener = (billingResult11, purchaseToken) -> {
						if (billingResult11.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							for (String sku : purchase.getSkus()) {
								launchPurchaseFlow(sku, purchase.getPurchaseTime()); // запустить процесс покупки
							}
						}
					};
					// The purchase is applied only from the listener, once consumption reports OK.
					mBillingClient.consumeAsync(consumeParams, listener);
				});
			}
		});
	}


}
