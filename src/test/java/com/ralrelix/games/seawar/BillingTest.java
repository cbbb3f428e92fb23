/*
 * Robolectric tests of GooglePlayHelper's billing flows against BillingTestBase's in-memory store
 * and pay server. They cover setup, a cancelled buy, an already-owned item, the purchases-updated
 * broadcast, teardown and the one-operation lock. Query and consume finish on worker threads, so
 * most tests poll with await instead of asserting at once.
 */
package com.ralrelix.games.seawar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ralrelix.games.util.IabHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class BillingTest extends BillingTestBase {

	@Test
	public void setupConsumesWhatIsOwned() throws Exception {
		store.pay(Config.SKU_IT1);
		initGooglePlay(payServer.url());

		// Passes only if the setup's inventory query found the SKU_IT1 purchase, consumed it so
		// that the store owns nothing, and sent exactly one body to the pay server.
		await(() -> owned().isEmpty() && payServer.bodies.size() == 1);
	}

	@Test
	public void noSetupWithAMissingFieldOrNoBillingService() {
		// Renaming the channel key leaves the setup JSON without that field, so no billing service
		// may be bound.
		GooglePlayHelper.initGooglePlay(setupJson(payServer.url()).replace("\"channel\"", "\"chanel\""));
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

		// With the bind action unbindable, bindService returns false and startSetup reports
		// billing unavailable; no receiver may be registered then.
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		GooglePlayHelper.initGooglePlay(setupJson(payServer.url()));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void cancelledBuyDoesNothing() {
		initGooglePlay(payServer.url());
		payForProduct(Config.SKU_IT2);
		answerBuyScreen(Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();

		// 10001 is the request code the buy screen was opened with. A cancel ends in
		// IABHELPER_USER_CANCELLED, so no dialog appears and nothing is sent.
		assertEquals(10001, shadowOf(controller.get()).getLastIntentSenderRequest().requestCode);
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(payServer.bodies.isEmpty());
	}

	@Test
	public void alreadyOwnedTakesTheSuccessPath() throws Exception {
		initGooglePlay(payServer.url());
		// The store owns SKU_IT3 before the buy, so getBuyIntent answers 7 and
		// AlreadyOwnedRunnable routes the owned purchase down the success path. The dialog it
		// opens must be closed by the end.
		store.pay(Config.SKU_IT3);
		payForProduct(Config.SKU_IT3);

		await(() -> owned().isEmpty() && payServer.bodies.size() == 1);
		assertTrue(ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void purchasesUpdatedQueriesAndConsumes() throws Exception {
		initGooglePlay(payServer.url());
		store.pay(Config.SKU_IT4);
		// The broadcast alone, with no buy, must drive the query, the consume and the pay request.
		app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));

		await(() -> owned().isEmpty() && payServer.bodies.size() == 1);
	}

	@Test
	public void destroyUnregistersAndDisposes() {
		initGooglePlay(payServer.url());
		assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
		// Destroying the activity must unregister the receiver, unbind the single service
		// connection and clear sHelper.
		controller.pause().stop().destroy();

		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertNull(GooglePlayHelper.sHelper);
	}

	@Test
	public void oneOperationAtATime() {
		initGooglePlay(payServer.url());
		payForProduct(Config.SKU_IT5);

		// The buy screen is still open, so the purchase flow holds the async flag. flagStartAsync
		// throws before the null listener is ever used.
		assertThrows(IabHelper.IabAsyncInProgressException.class, () -> GooglePlayHelper.sHelper.queryInventoryAsync(null));
	}
}
