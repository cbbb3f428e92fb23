/*
 * Drives Google Play in-app billing as static methods and listeners built around one IabHelper.
 * initGooglePlay stores the server parameters and calls initWithKey. Its setup callback loads two
 * saved queues, schedules a one-time retry, registers for purchase-update broadcasts and queries
 * inventory. A purchase goes from payForProduct through sPurchaseFinishedListener to consumeAsync.
 * sConsumeFinishedListener then either queues it and posts it with payWebCallback, or saves it so
 * the consume can be tried again. The two lists, the preferences editor and the progress dialog
 * are shared static state, and the purchase result must be fed back through onActivityResult for
 * the flow to finish.
 */
package com.ralrelix.games.seawar;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralrelix.games.util.HttpClient;
import com.ralrelix.games.util.IabBroadcastReceiver;
import com.ralrelix.games.util.IabHelper;
import com.ralrelix.games.util.IabResult;
import com.ralrelix.games.util.Inventory;
import com.ralrelix.games.util.Purchase;
import com.ralrelix.seawar.google.en.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sf.json.JSONArray;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * google game pay
 *
 *
 */
public class GooglePlayHelper {
	
	/** Log tag*/
	private static final String TAG = "GooglePlayHelper";
	
	// request code for the purchase flow
	static final int RC_REQUEST = 10001;
	
	// locally saved purchase info
	private static SharedPreferences sPreferences;
	/**
	 * Created only after setup succeeds; every save method writes through it, so saving needs a
	 * successful setup first.
	 */
	private static SharedPreferences.Editor sEditor;
	/**
	 * Purchases whose consumption failed, kept for another consumeAsync attempt and saved under
	 * "purchaseInfo".
	 */
	private static List<Purchase> purchaseList;
	/**
	 * Consumed purchases the pay server has not yet confirmed, matched by MyOrderId and saved
	 * under "validatePurchase".
	 */
	private static List<Purchase> validatePurchase;
	
	/**
	 * Filled by initGooglePlay and sent as form fields by payWebCallback; channel fills both
	 * channel and login_channel.
	 */
	private static String uid = "";
	private static String openid = "";
	private static String payUrl = "";
	private static String region = "";
	private static String origin = "";
	private static String deviceType = "";
	private static String channel = "";
	
	/**
	 * Progress dialog shown while a purchase is consumed and validated; it is dismissed and
	 * cleared when consumption fails or when the server call returns.
	 */
	static ProgressDialog mDialog = null;
	
	static Context sContext;
	public static IabHelper sHelper;
	static IabBroadcastReceiver mBroadcastReceiver;

	// Called when the inventory query is complete
	private static IabHelper.QueryInventoryFinishedListener sGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			
			if(null == sHelper || result.isFailure()) {
				return;
			}
			
			if(null == result){
				return;
			}
			
			Log.d(TAG, "Query inventory was successful.");
			
			// Check for pay ..
			List<Purchase> purchases = inventory.getAllPurchases();
			
			// An async operation already in progress ends the loop; the remaining purchases wait
			// for the next inventory query, such as the one a purchase-update broadcast starts.
			for(Purchase pe : purchases) {
				try {
					sHelper.consumeAsync(pe, sConsumeFinishedListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					Log.d(TAG, "Error consuming gas. Another async operation in progress.");
					return;
				}
			}
			
			return;
		}

	};

	// Called when a purchase is complete
	private static IabHelper.OnIabPurchaseFinishedListener sPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// Any failure other than response 7 returns without showing anything.
			if (result.isFailure()) {
				
				// 7: item already owned
				if(result.getResponse() == 7) {
					// Fail
					SeawarActivity.instance.runOnUiThread(new AlreadyOwnedRunnable(this));
				}
				return;
			} else {
				Log.d(TAG, "Success!");
				// Success!!!
				if(mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				
				// Shows a progress dialog that stays until consumption fails or payWebCallback
				// finishes.
				SeawarActivity.instance.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						mDialog = ProgressDialog.show(
								SeawarActivity.instance,
								null,
								SeawarActivity.instance.getString(R.string.pay_request));
					}
				});
				
				// The consume result goes to sConsumeFinishedListener, which sends the purchase to
				// the pay server.
				try {
					sHelper.consumeAsync(purchase, sConsumeFinishedListener);
				} catch (IabHelper.IabAsyncInProgressException e1) {
					Log.d(TAG, "Error consuming gas. Another async operation in progress.");
				}
			}

		}
	};
	
	// Called when consumption is complete
	static IabHelper.OnConsumeFinishedListener sConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener(){

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// On success MyOrderId is built from the order id, the purchase time and a random
			// number from 1 to 1000; the server's reply must carry this id back for the queued
			// entry to be removed.
			if (result.isSuccess()) {
				// Handle successful purchase
				// update the local data 
				// clear the cache data in the purchase list of the player progress 

				int random = (int)(Math.random() * (1000 - 1 + 1) + 1);
				// For example, order "GPA.1", purchase time 123 and random 45 give "GPA.1_12345".
				// Time and random digits are joined with no separator.
				purchase.MyOrderId = purchase.getOrderId() + "_" + purchase.getPurchaseTime() + random;
				
				// Queued and saved before the server call, so a failed post leaves the purchase in
				// validatePurchase for checkLocalPurchase to send again.
				addValidatePurchase(purchase);
				payWebCallback(
						purchase.getSignature(),
						purchase.getOriginalJson(),
						purchase.MyOrderId);
				// Drops the purchase from the consume-retry list by its Play order id in case it
				// came from there; an empty order id skips the removal.
				removeLocalPurchase(purchase);
				
			} else {
				// handle error
				// keep the purchase as pending so its consumption can be retried
				if(mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				
				// Saved to preferences so that checkLocalPurchase, after a later setup, can try
				// consuming it again.
				addLocalPurchase(purchase);
			}

			Log.d(TAG, "End consumption flow.");
			
		}
	};
	
	/**
	 * Expects a JSON object with the string fields payUrl, openid, uid, region, origin, deviceType
	 * and channel. If any field is missing, the JSONException is caught, setup never starts, and
	 * fields read before it keep their new values.
	 */
	public static void initGooglePlay(String jsonStr) {
		Log.d(TAG, "initGooglePlay");
		
		try {
			JSONObject json = new JSONObject(jsonStr);
				
			payUrl = json.getString("payUrl");
			openid = json.getString("openid");
			uid = json.getString("uid");
			region = json.getString("region");
			origin = json.getString("origin");
			deviceType = json.getString("deviceType");
			channel = json.getString("channel");
			
			Log.d(TAG, "deviceType = " + deviceType);
			Log.d(TAG, "channel = " + channel);

			String key = Config.appkey_google;
			// The key is always Config.appkey_google and the context is SeawarActivity.instance,
			// so the activity must be created first.
			initWithKey(SeawarActivity.instance, key);
				
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Init google play 
	 * */
	public static void initWithKey(Context context, String key) {
		// set global context
		sContext = context;
		
		// -----------------------------
		sHelper = new IabHelper(SeawarActivity.instance, key);
		// -----------------------------
		
		sHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			// Runs when setup completes; on failure it returns before loading queues, registering
			// the receiver or querying inventory.
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (result.isSuccess()) {
					// Both purchase queues live in this preferences file, which must be open
					// before the init methods read from it.
					sPreferences = SeawarActivity.instance.getSharedPreferences("purchases", Context.MODE_APPEND);
					sEditor = sPreferences.edit();
					
					// The loads come before checkLocalPurchase, whose timer task reads both lists
					// 30 seconds later.
					initLocalPurchase();
					initValidatePurchase();
					//check local purchase after 30s
					checkLocalPurchase();

				} else {
					return;
				}

				// Purchase-update broadcasts reach SeawarActivity.receivedBroadcast, which queries
				// inventory again.
				mBroadcastReceiver = new IabBroadcastReceiver(SeawarActivity.instance);
				IntentFilter broadcastFilter = new IntentFilter(
						"com.android.vending.billing.PURCHASES_UPDATED");
				SeawarActivity.instance.registerReceiver(mBroadcastReceiver, broadcastFilter);

				Log.d(TAG, "Querying inventory. Setup successful. ");

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				Log.d(TAG, "Setup successful. Querying inventory.");

				try {
					// Any purchase still owned, for example one bought but not consumed before the
					// app closed, is consumed by sGotInventoryListener.
					sHelper.queryInventoryAsync(sGotInventoryListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					Log.d(TAG, "Error querying inventory. Another async operation in progress.");
				}

			}
		});

	}
	
	/**
	 * Pay for the product which specified by Java
	 * */
	public static void payForProduct(String jsonStr) {
		
		try {
			JSONObject json = new JSONObject(jsonStr);
			// pid is passed as the product SKU; a JSON error is only printed and no purchase flow
			// starts.
			final String pid = json.getString("pid");
			
			// The purchase UI is launched on the UI thread; its result returns through
			// SeawarActivity.onActivityResult with RC_REQUEST.
			SeawarActivity.instance.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					try {
						sHelper.launchPurchaseFlow(SeawarActivity.instance, pid, RC_REQUEST, sPurchaseFinishedListener);
					} catch (IabHelper.IabAsyncInProgressException e1) {
						Log.d(TAG, "Error launching purchase flow. Another async operation in progress.");
						return;
					}
				}
				
			});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Posts the purchase to payUrl as form fields. When the reply has code 0 and its content holds
	 * a non-empty orderId, that order is removed from validatePurchase.
	 */
	private static void payWebCallback(String signature, String signature_data, String myOrderId){
		String ret = null;
		try {
			// Example: with channel "gp" the body starts "channel=gp&login_channel=gp&uid="
			// followed by the uid.
			String params = String.format("channel=%s&login_channel=%s&uid=%s&openid=%s&region=%s&deviceType=%s&origin=%s&orderId=%s&signature=%s&signature_data=%s", 
					channel, 
					channel, 
					uid,
					openid,
					region,
					deviceType,
					origin,
					myOrderId,
					signature, 
					signature_data);
						
			
			Log.d(TAG, "payUrl params = " + params);
			ret = HttpClient.doPost(payUrl, params);
			
			// A null reply counts as failure: only the dialog closes, and the purchase stays
			// queued for a later retry.
			if(ret == null) {
				//Fail
				if(mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				
				return;
			}else{
			//parse callback
			JSONObject json = new JSONObject(ret);

			Log.d(TAG, "payUrl doc = " + ret);

			if (json.getInt("code") != 0) {
				//Fail
				if(mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				
				return;
			}else{
				// content is a JSON object encoded as a string inside the reply, so it is parsed a
				// second time.
				JSONObject content = new JSONObject(json.getString("content"));				
				String orderId = content.getString("orderId");

				// The returned orderId must equal the MyOrderId that was sent for the queued entry
				// to be found and removed.
				if(!orderId.isEmpty()){
					// Succeed
					payWebSuccess(orderId);
				}

				if(mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
			}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void payWebSuccess(String orderId) {
		Log.d(TAG, "google play: payWebSuccess");
		
		removeValidatePurchase(orderId);
	}
	
	/**
	 * Handle callback
	 * @param requestCode: requested code
	 * @param resultCode : requested result status
	 * @param data: data from callback
	 * @return whether the helper handled the result
	 * */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Needs sHelper, which initWithKey sets.
		boolean handled = sHelper.handleActivityResult(requestCode, resultCode, data);

		if(handled) {
			Log.d(TAG, "handled = TRUE");
		} else {
			Log.d(TAG, "handled = FALSE");
		}
		
		return handled;
	}
	
	/**
	 * Check for local purchase info start from 30s
	 * */
	public static void checkLocalPurchase() {
		// Each call creates a new Timer and schedules a single run, not a repeating one.
		Timer timer = new Timer();
		TimerTask tt = new TimerTask() {
			
			@Override
			public void run() {
				Log.d(TAG, "checkLocalPurchase start ... ");
				
				// only the first pending entry of each list is handled per run
				if(purchaseList != null){
					for(Purchase pe : purchaseList){
						try {
							sHelper.consumeAsync(pe, sConsumeFinishedListener);
						} catch (IabHelper.IabAsyncInProgressException e) {
							e.printStackTrace();
						}
						break;
					}
				}
				
				if(validatePurchase != null){
					for(Purchase pe : validatePurchase){
						payWebCallback(
								pe.getSignature(),
								pe.getOriginalJson(),
								pe.MyOrderId);
						break;
					}
				}
			}
		};
		
		// 30 * 1000 ms gives the 30-second delay.
		timer.schedule(tt, 30 * 1000);
	}
	
	/**
	 * Appends the saved entries to purchaseList without clearing it first, so a second call adds
	 * each entry again.
	 */
	private static void initLocalPurchase() {
		if(purchaseList == null) {
			purchaseList = new ArrayList<Purchase>();
		}
		
		String purchaseInfo = sPreferences.getString("purchaseInfo", "");
		if(purchaseInfo != "") {
			// net.sf.json turns the saved array into a list of JSON strings, each an object with
			// itemType, jsonPurchaseInfo and signature; an entry missing a field is skipped.
			JSONArray jsonArray = JSONArray.fromObject(purchaseInfo); 
			List<String> purchaseInfoList = (List<String>) JSONArray.toCollection(jsonArray);   
			
			Purchase pe = null;
			JSONObject json;
			for(String info : purchaseInfoList) {
				try {
					json = new JSONObject(info);
					
					String itemType = json.getString("itemType");
					String jsonPurchaseInfo = json.getString("jsonPurchaseInfo");
					String signature = json.getString("signature");
					
					pe = new Purchase(itemType, jsonPurchaseInfo, signature);
					purchaseList.add(pe);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Same as initLocalPurchase but each entry also carries orderId, and entries are appended to
	 * validatePurchase.
	 */
	private static void initValidatePurchase() {
		if(validatePurchase == null) {
			validatePurchase = new ArrayList<Purchase>();
		}
		
		String validatePurchaseInfo = sPreferences.getString("validatePurchase", "");
		if(validatePurchaseInfo != "") {
			JSONArray jsonArray = JSONArray.fromObject(validatePurchaseInfo); 
			List<String> validatePurchaseInfoList = (List<String>) JSONArray.toCollection(jsonArray);   
			
			Purchase pe = null;
			JSONObject json;
			for(String info : validatePurchaseInfoList) {
				try {
					json = new JSONObject(info);
					
					String itemType = json.getString("itemType");
					String jsonPurchaseInfo = json.getString("jsonPurchaseInfo");
					String signature = json.getString("signature");
					String orderId = json.getString("orderId");
					
					pe = new Purchase(itemType, jsonPurchaseInfo, signature);
					// Restores MyOrderId, which removeValidatePurchase matches against the
					// server's orderId.
					pe.MyOrderId = orderId;
					
					validatePurchase.add(pe);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private static void addLocalPurchase(Purchase purchase) {
		if(purchaseList == null) {
			purchaseList = new ArrayList<Purchase>();
		}
		purchaseList.add(purchase);
		saveLocalPurchase();
	}
	
	/**
	 * Each add rewrites the whole saved list through saveValidatePurchase.
	 */
	private static void addValidatePurchase(Purchase purchase) {
		Log.d(TAG, "addLocalPurchase purchase myorderId = " + purchase.MyOrderId);
		
		if(validatePurchase == null) {
			validatePurchase = new ArrayList<Purchase>();
		}
		validatePurchase.add(purchase);
		saveValidatePurchase();
	}
	
	/**
	 * Serializes all of purchaseList and overwrites the stored value; commit writes synchronously.
	 */
	private static void saveLocalPurchase() {
		List<String> purchaseInfoList = new ArrayList<String>();
		JSONObject json;
		for(Purchase pe : purchaseList) {
			json = new JSONObject();
			try {
				json.put("itemType", pe.getItemType());
				json.put("jsonPurchaseInfo", pe.getOriginalJson());
				json.put("signature", pe.getSignature());
				
				purchaseInfoList.add(json.toString());
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		// org.json writes the strings as strings, so initLocalPurchase reads them back as such.
		String purchaseInfo = new org.json.JSONArray(purchaseInfoList).toString();
		sEditor.putString("purchaseInfo", purchaseInfo).commit();
	}
	
	private static void saveValidatePurchase() {
		List<String> validatePurchaseInfoList = new ArrayList<String>();
		JSONObject json;
		for(Purchase pe : validatePurchase) {
			json = new JSONObject();
			try {
				json.put("itemType", pe.getItemType());
				json.put("jsonPurchaseInfo", pe.getOriginalJson());
				json.put("signature", pe.getSignature());
				json.put("orderId", pe.MyOrderId);
				
				Log.d(TAG, "saveValidatePurchase info = " + json.toString());
				
				validatePurchaseInfoList.add(json.toString());
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		String validatePurchaseInfo = new org.json.JSONArray(validatePurchaseInfoList).toString();
		sEditor.putString("validatePurchase", validatePurchaseInfo).commit();
	}
	
	private static void removeLocalPurchase(Purchase purchase) {
		Log.d(TAG, "removeLocalPurchase ...");
		
		if(purchase.getOrderId().isEmpty()) {
			return;
		}
		
		// Removes only the first entry with the same Play order id; the loop stops right after the
		// removal, so the changed list is not iterated further.
		for(Purchase pe : purchaseList) {
			if(pe.getOrderId().equals(purchase.getOrderId())) {
				purchaseList.remove(pe);
				break;
			}
		}
		
		saveLocalPurchase();
	}
	
	private static void removeValidatePurchase(String orderId) {
		Log.d(TAG, "removeValidatePurchase ...");
		
		if(orderId.isEmpty()) {
			return;
		}
		
		// Compares MyOrderId, the combined id built on consumption, not the Play order id.
		for(Purchase pe : validatePurchase) {
			if(pe.MyOrderId.equals(orderId)) {
				validatePurchase.remove(pe);
				break;
			}
		}
		
		saveValidatePurchase();
	}
	
	/**
	 * Unregisters the receiver only if setup got far enough to create it, then releases sHelper
	 * and sets it to null.
	 */
	public static void dispose(){
		if(mBroadcastReceiver != null){
			SeawarActivity.instance.unregisterReceiver(mBroadcastReceiver);
		}
		
		Log.d(TAG, "Destroying helper.");
		if (sHelper != null) {
			sHelper.disposeWhenFinished();
			sHelper = null;
		}
	}
	
	boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        return true;
    }
	
	/**
	 * Queries inventory again, so any purchase now owned is consumed through
	 * sGotInventoryListener.
	 */
	public static void receivedBroadcast() {
		// Received a broadcast notification that the inventory of items has
		// changed
		Log.d(TAG, "Received broadcast notification. Querying inventory.");
		try {
			sHelper.queryInventoryAsync(sGotInventoryListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			Log.d(TAG,
					"Error querying inventory. Another async operation in progress.");
		}
	}

}
