/*
 * Robolectric checks of SeawarActivity without billing. The activity must register itself as
 * instance and use the GL view as its content, and it must leave back unhandled. An activity
 * result with request code 1 and RESULT_OK must set the video-return flag.
 */
package com.ralrelix.games.seawar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SeawarActivityTest {

	@Test
	public void startsWithTheGameViewAsContent() {
		SeawarActivity activity = Robolectric.buildActivity(SeawarActivity.class).setup().get();

		assertSame(activity, SeawarActivity.instance);
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The game view is the first child of the content frame, and the static getter returns
		// that same view.
		assertSame(activity.mGLSurfaceView, content.getChildAt(0));
		assertSame(activity.mGLSurfaceView, SeawarActivity.getGLSurfaceView());
	}

	@Test
	public void backIsNotHandled() {
		SeawarActivity activity = Robolectric.buildActivity(SeawarActivity.class).setup().get();

		// A false return passes the key on, yet the activity must not be finishing afterwards.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void pauseResumeAndReturnFromVideoSharing() {
		ActivityController<SeawarActivity> controller = Robolectric.buildActivity(SeawarActivity.class).setup();
		// Pausing and resuming must not throw.
		controller.pause().resume();

		// isVideoBack is static and an earlier test may have set it, so it is cleared before the
		// check.
		SeawarUtils.isVideoBack = false;
		shadowOf(controller.get()).callOnActivityResult(1, Activity.RESULT_OK, null);
		assertTrue(SeawarUtils.isVideoBack);
	}
}
