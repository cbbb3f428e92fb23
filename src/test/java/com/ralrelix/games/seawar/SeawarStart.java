package com.ralrelix.games.seawar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game as its host does (not picked up by the plain test run):
 * mvn -B test -Dtest=SeawarStart
 * The Play Store and pay server stand-ins are up, SeawarActivity is created, the game's native
 * code would set billing up and buy; the player leaves the buy screen without paying.
 */
public class SeawarStart extends BillingTestBase {

	@Test
	public void start() {
		ShadowLog.stream = System.out;
		System.out.println("SeawarActivity created: " + SeawarActivity.instance);
		initGooglePlay(payServer.url());
		payForProduct(Config.SKU_IT1);
		System.out.println("Buy screen opened, request code "
				+ shadowOf(controller.get()).getLastIntentSenderRequest().requestCode + "; the player cancels");
		answerBuyScreen(Activity.RESULT_CANCELED, null);
	}
}
