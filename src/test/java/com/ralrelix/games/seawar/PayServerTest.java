/*
 * Tests what GooglePlayHelper sends to the pay server after a paid buy. They also check what it
 * keeps in the "purchases" preferences when the server can't be reached or the consume fails.
 */
package com.ralrelix.games.seawar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PayServerTest extends BillingTestBase {

	@Test
	public void paidPurchaseIsConsumedAndConfirmed() throws Exception {
		initGooglePlay(payServer.url());
		payForProduct(Config.SKU_IT1);
		// The buy screen is already open from payForProduct. pay records the purchase as owned and
		// returns the answer that the buy screen would give.
		Intent answer = store.pay(Config.SKU_IT1);
		String data = answer.getStringExtra("INAPP_PURCHASE_DATA");
		JSONObject json = new JSONObject(data);
		answerBuyScreen(Activity.RESULT_OK, answer);
		// The dialog is up as soon as the answer arrives, and it must close once the pay server
		// has its body.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		await(() -> payServer.bodies.size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
		// The order id sent is orderId, an underscore, purchaseTime and a random number from 1 to
		// 1000. For example, GPA.0000-1 with time 5000 and random 42 gives GPA.0000-1_500042. The
		// signature and the raw purchase data follow.
		Matcher body = Pattern.compile("channel=google&login_channel=google&uid=u1&openid=o1&region=eu"
				+ "&deviceType=android&origin=play&orderId=(" + Pattern.quote(json.getString("orderId") + "_"
				+ json.getLong("purchaseTime")) + "(\\d+))&signature=(.*)&signature_data=(.*)").matcher(payServer.bodies.get(0));
		assertTrue(body.matches());
		int random = Integer.parseInt(body.group(2));
		assertTrue(random >= 1 && random <= 1000);
		assertEquals(answer.getStringExtra("INAPP_DATA_SIGNATURE"), body.group(3));
		assertEquals(data, body.group(4));
		assertTrue(owned().isEmpty());
		// Once the server confirms the order, its id must leave validatePurchase.
		await(() -> !purchases().getString("validatePurchase", "").contains(body.group(1)));
	}

	@Test
	public void unconfirmedOrderIsKept() throws Exception {
		// Binding a port and closing it leaves a loopback port with nothing listening, so every
		// POST fails and doPost returns null.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		closed.close();
		initGooglePlay("http://127.0.0.1:" + closed.getLocalPort() + "/pay");
		payForProduct(Config.SKU_IT2);
		Intent answer = store.pay(Config.SKU_IT2);
		answerBuyScreen(Activity.RESULT_OK, answer);

		String orderId = new JSONObject(answer.getStringExtra("INAPP_PURCHASE_DATA")).getString("orderId");
		await(() -> owned().isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
		// The purchase is still consumed, but the unconfirmed order stays in validatePurchase for
		// a later resend.
		assertTrue(purchases().getString("validatePurchase", "").contains(orderId + "_"));
	}

	@Test
	public void failedConsumeIsKeptAndReadBack() throws Exception {
		initGooglePlay(payServer.url());
		payForProduct(Config.SKU_IT3);
		Intent answer = store.pay(Config.SKU_IT3);
		JSONObject json = new JSONObject(answer.getStringExtra("INAPP_PURCHASE_DATA"));
		// the store no longer owns it, so the game's consume fails
		store.consumePurchase(3, app.getPackageName(), json.getString("purchaseToken"));
		answerBuyScreen(Activity.RESULT_OK, answer);

		// A failed consume stores the purchase under purchaseInfo and sends nothing to the pay
		// server.
		await(() -> purchases().getString("purchaseInfo", "").contains(json.optString("orderId")));
		assertTrue(payServer.bodies.isEmpty());
		// Setting up again must read that stored purchase back and still finish its inventory
		// query.
		initGooglePlay(payServer.url());
	}
}
