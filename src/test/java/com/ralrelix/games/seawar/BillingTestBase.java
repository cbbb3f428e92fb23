package com.ralrelix.games.seawar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import payserver.PayServerStandIn;

/** The game started as its host starts it: the Play Store stand-in bound, the pay server stand-in up. */
@RunWith(RobolectricTestRunner.class)
public abstract class BillingTestBase {
	Application app;
	PlayStoreStandIn store;
	PayServerStandIn payServer;
	ActivityController<SeawarActivity> controller;

	@Before
	public void startGame() throws Exception {
		app = RuntimeEnvironment.getApplication();
		store = new PlayStoreStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		payServer = new PayServerStandIn();
		controller = Robolectric.buildActivity(SeawarActivity.class).setup();
	}

	static String setupJson(String payUrl) {
		return "{\"payUrl\":\"" + payUrl + "\",\"openid\":\"o1\",\"uid\":\"u1\",\"region\":\"eu\","
				+ "\"origin\":\"play\",\"deviceType\":\"android\",\"channel\":\"google\"}";
	}

	/** Sets billing up as the game's native code does, and waits for the setup's inventory query. */
	static void initGooglePlay(String payUrl) {
		ShadowLog.clear();
		GooglePlayHelper.initGooglePlay(setupJson(payUrl));
		await(() -> ShadowLog.getLogsForTag("GooglePlayHelper").stream()
				.anyMatch(log -> log.msg.equals("Query inventory finished.")));
	}

	/** Buys pid as the game's native code does. */
	static void payForProduct(String pid) {
		GooglePlayHelper.payForProduct("{\"pid\":\"" + pid + "\"}");
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The player's answer on the buy screen. */
	void answerBuyScreen(int resultCode, Intent answer) {
		shadowOf(controller.get()).callOnActivityResult(
				shadowOf(controller.get()).getLastIntentSenderRequest().requestCode, resultCode, answer);
	}

	List<String> owned() {
		return store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	}

	SharedPreferences purchases() {
		return app.getSharedPreferences("purchases", Context.MODE_PRIVATE);
	}

	/** Runs the UI thread until done holds, for 40 s at most. */
	static void await(BooleanSupplier done) {
		for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}
}
