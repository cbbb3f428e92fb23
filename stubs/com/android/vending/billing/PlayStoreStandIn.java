/* Stand-in for the Play Store's billing service (not rebuilt here): it keeps the owned purchases
 * in memory and owns nothing at start, so every buy goes unpaid. Only a test's own call to pay
 * records a paid purchase. */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
	private final Context mContext;
	// sku -> purchase data of what the player owns
	private final Map<String, String> mOwned = new LinkedHashMap<String, String>();
	private int mOrders = 0;

	public PlayStoreStandIn(Context context) {
		mContext = context;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle bundle = new Bundle();
		if (mOwned.containsKey(sku)) {
			bundle.putInt("RESPONSE_CODE", 7);
			return bundle;
		}
		Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT",
				PendingIntent.getActivity(mContext, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = new Bundle();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String data : mOwned.values()) {
			signatures.add(sign(data));
		}
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwned.keySet()));
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mOwned.values()));
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String> owned : mOwned.entrySet()) {
			if (owned.getValue().contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
				mOwned.remove(owned.getKey());
				return 0;
			}
		}
		return 8;
	}

	/** For tests: the player pays for sku. Returns what the buy screen gives back. */
	public synchronized Intent pay(String sku) throws JSONException {
		mOrders++;
		String data = new JSONObject().put("orderId", "GPA.0000-" + mOrders).put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseToken", "token-" + mOrders).toString();
		mOwned.put(sku, data);
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", sign(data));
	}

	// the stand-in's own signature: not a real key's, the pay server stand-in does not check it
	private static String sign(String data) {
		return "standin-" + Integer.toHexString(data.hashCode());
	}
}
