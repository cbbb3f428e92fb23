/*
 * Parses the signed purchase JSON once, in the constructor, into order id, purchase time, token
 * and developer payload, and keeps the raw JSON and the signature unchanged so they can be passed
 * on as they came.
 */
package com.ralrelix.games.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase: the purchase data the billing service signed, and its signature.
 * */
public class Purchase {
	private final String mItemType;
	private final String mOriginalJson;
	private final String mSignature;
	private final String mOrderId;
	private final long mPurchaseTime;
	private final String mToken;
	private final String mDeveloperPayload;

	// the order id sent to the pay server, set by GooglePlayHelper
	public String MyOrderId;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// optString and optLong never throw on a missing field; they give an empty string or 0.
		// Only malformed JSON makes the constructor throw JSONException.
		mOrderId = o.optString("orderId");
		mPurchaseTime = o.optLong("purchaseTime");
		// consumeAsync passes this token to the billing service.
		mToken = o.optString("purchaseToken");
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getItemType() {
		return mItemType;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public String getToken() {
		return mToken;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
