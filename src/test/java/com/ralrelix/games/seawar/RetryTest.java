/*
 * Checks that an order left in validatePurchase by an earlier run is resent no sooner than 30 s
 * after setup, with its stored order id and signature, and is removed once confirmed.
 */
package com.ralrelix.games.seawar;

import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RetryTest extends BillingTestBase {

	@Test
	public void storedOrderIsResentAfter30sAndDroppedOnceConfirmed() throws Exception {
		// what an earlier run left unconfirmed
		String order = new JSONObject().put("itemType", "inapp").put("jsonPurchaseInfo", "{\"orderId\":\"GPA.7\"}")
				.put("signature", "s7").put("orderId", "GPA.7_1234").toString();
		purchases().edit().putString("validatePurchase", new JSONArray(Collections.singletonList(order)).toString()).commit();

		long start = System.currentTimeMillis();
		initGooglePlay(payServer.url());
		await(() -> payServer.bodies.size() == 1);
		assertTrue(System.currentTimeMillis() - start >= 30000);
		assertTrue(payServer.bodies.get(0).contains("&orderId=GPA.7_1234&signature=s7&"));
		// An empty JSON array means the stored order was dropped.
		await(() -> purchases().getString("validatePurchase", "").equals("[]"));
	}
}
