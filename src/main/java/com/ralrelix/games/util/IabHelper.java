package com.ralrelix.games.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to the Play Store's in-app billing service (API 3). One async operation runs at a
 * time; query and consume run on a worker thread and call their listeners there.
 *
 * No signature is checked here: the game's pay server checks the signature and the purchase
 * data that GooglePlayHelper sends it, so the public key is not used.
 * */
public class IabHelper {
	private static final String TAG = "IabHelper";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_ERROR = -1001;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	// an async operation started while another is still running
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	private final Context mContext;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	private boolean mAsyncInProgress = false;
	private boolean mDisposeAfterAsync = false;

	// the running purchase flow, finished by handleActivityResult
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
	}

	// binds the billing service; when nothing can be bound, or no service comes, billing is unavailable
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null) {
						response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (RemoteException e) {
					response = IABHELPER_ERROR;
				}
				listener.onIabSetupFinished(new IabResult(response, "Setup"));
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	// the owned purchases
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync();
		new Thread(new Runnable() {
			public void run() {
				Inventory inventory = new Inventory();
				IabResult result;
				try {
					Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
					int response = owned.getInt(RESPONSE_CODE);
					if (response == BILLING_RESPONSE_RESULT_OK) {
						ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						for (int i = 0; i < data.size(); i++) {
							inventory.mPurchases.add(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
						}
					}
					result = new IabResult(response, "Inventory");
				} catch (RemoteException | JSONException e) {
					result = new IabResult(IABHELPER_ERROR, "Inventory: " + e);
				}
				flagEndAsync();
				listener.onQueryInventoryFinished(result, inventory);
			}
		}).start();
	}

	// consumes the purchase, so that it can be bought again
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync();
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, "Consume");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_ERROR, "Consume: " + e);
				}
				flagEndAsync();
				listener.onConsumeFinished(purchase, result);
			}
		}).start();
	}

	/**
	 * Opens the buy screen, whose answer comes back through handleActivityResult. A refusal
	 * (7: item already owned) goes to the listener at once.
	 * */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync();
		IabResult result;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item");
		} catch (RemoteException | IntentSender.SendIntentException e) {
			result = new IabResult(IABHELPER_ERROR, "Purchase flow: " + e);
		}
		flagEndAsync();
		listener.onIabPurchaseFinished(result, null);
	}

	// finishes the purchase flow with the buy screen's answer; false for another request code
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		flagEndAsync();

		IabResult result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase not completed.");
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK && data != null) {
			int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_ERROR : response, "Purchase failed.");
			try {
				if (response == BILLING_RESPONSE_RESULT_OK && purchaseData != null && signature != null) {
					purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
					result = new IabResult(response, "Purchase successful.");
				}
			} catch (JSONException e) {
				Log.d(TAG, "Failed to parse purchase data.");
			}
		}
		Log.d(TAG, "Purchase flow: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	// unbinds the billing service once a running operation has finished
	public synchronized void disposeWhenFinished() {
		if (mAsyncInProgress) {
			mDisposeAfterAsync = true;
			return;
		}
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
	}

	private synchronized void flagStartAsync() throws IabAsyncInProgressException {
		if (mAsyncInProgress) {
			throw new IabAsyncInProgressException("Another async operation is in progress.");
		}
		mAsyncInProgress = true;
	}

	// cleared before a listener is called, so that the listener may start the next operation
	private synchronized void flagEndAsync() {
		mAsyncInProgress = false;
		if (mDisposeAfterAsync) {
			mDisposeAfterAsync = false;
			disposeWhenFinished();
		}
	}
}
