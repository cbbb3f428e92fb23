package com.ralrelix.games.seawar;

/**
 * Keeps the game activity and passes pause and resume on to its game view.
 * */
public class SeawarUtils {

	// set when the player comes back from sharing a video
	public static boolean isVideoBack = false;

	private static SeawarActivity sActivity;

	public static void init(SeawarActivity activity) {
		sActivity = activity;
	}

	public static void onPause() {
		sActivity.mGLSurfaceView.onPause();
	}

	public static void onResume() {
		sActivity.mGLSurfaceView.onResume();
	}
}
