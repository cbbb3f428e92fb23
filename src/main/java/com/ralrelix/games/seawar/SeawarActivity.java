/*
 * Hosts the Cocos2d-x game view and forwards activity events to the game's helpers. onCreate
 * publishes the instance that GooglePlayHelper uses. Lifecycle calls go to SeawarUtils, purchase
 * results and purchase-update broadcasts go to GooglePlayHelper, and onDestroy releases the
 * billing helper.
 */
package com.ralrelix.games.seawar;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ralrelix.games.util.IabBroadcastReceiver;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class SeawarActivity extends Cocos2dxActivity implements IabBroadcastReceiver.IabBroadcastListener{
	// 需要外部函数访问 交互数据
	public Cocos2dxGLSurfaceView mGLSurfaceView;
	public static SeawarActivity instance = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Set before SeawarUtils.init and before any billing call, since GooglePlayHelper reads it
        // for its context and for UI-thread work.
        instance = this;
        SeawarUtils.init(this);
    }
    
    
    @Override
    public void onPause(){
		super.onPause();
		SeawarUtils.onPause();
    }
    @Override
    public void onResume(){
    	super.onResume();
    	SeawarUtils.onResume();
    	onWindowFocusChanged(true);
    }
    
    @Override   
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        // Request code 1 marks a return from video sharing, GooglePlayHelper.RC_REQUEST a
        // purchase result for IabHelper.
        super.onActivityResult(requestCode, resultCode, data);
        
        /**
         * Share video back
         * */
        if( requestCode == 1) {
        	SeawarUtils.isVideoBack= true;
        }else if(requestCode == GooglePlayHelper.RC_REQUEST) {
			// pass on the activity result to the helper for handling
			// --------------- For Google Play ------------------
			GooglePlayHelper.onActivityResult(requestCode, resultCode, data);
			// --------------------------------------------------
		}
    }  

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // just for google play
        GooglePlayHelper.dispose();
    }
    
    static {
        // Loads the native game library when the class loads, before any instance exists.
        System.loadLibrary("game");
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Asks for 5-6-5 RGB bits, no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
        mGLSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return mGLSurfaceView;
    }
    
	/**
	 * Needs instance to be set; returns null until onCreateView has run.
	 */
	public static Cocos2dxGLSurfaceView getGLSurfaceView() {
		return instance.mGLSurfaceView;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is reported as unhandled and never reaches super.onKeyDown, so the activity's
		// default back handling does not run from here.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return false;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}


	@Override
	public void receivedBroadcast() {
		// Forwards the purchase-update broadcast so GooglePlayHelper queries inventory again.
		GooglePlayHelper.receivedBroadcast();
	}  
}
