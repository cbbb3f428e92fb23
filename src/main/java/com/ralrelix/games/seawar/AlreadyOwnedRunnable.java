package com.ralrelix.games.seawar;

import android.util.Log;

import com.ralrelix.games.util.IabHelper;
import com.ralrelix.games.util.IabResult;
import com.ralrelix.games.util.Inventory;
import com.ralrelix.games.util.Purchase;

import java.util.List;

/**
 * Runs when a buy answers 7 (item already owned): queries the inventory and hands the owned
 * purchase to the purchase listener as a successful purchase, on the UI thread like a buy's
 * answer, so that the normal success path (dialog, consume, pay server) runs for it.
 * */
public class AlreadyOwnedRunnable implements Runnable {
	private static final String TAG = "AlreadyOwnedRunnable";

	private final IabHelper.OnIabPurchaseFinishedListener mListener;

	public AlreadyOwnedRunnable(IabHelper.OnIabPurchaseFinishedListener listener) {
		mListener = listener;
	}

	@Override
	public void run() {
		try {
			GooglePlayHelper.sHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					List<Purchase> purchases = inventory.getAllPurchases();
					if (result.isFailure() || purchases.isEmpty()) {
						return;
					}
					final Purchase owned = purchases.get(0);
					SeawarActivity.instance.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mListener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Already owned."), owned);
						}
					});
				}
			});
		} catch (IabHelper.IabAsyncInProgressException e) {
			Log.d(TAG, "Error querying inventory. Another async operation in progress.");
		}
	}
}
