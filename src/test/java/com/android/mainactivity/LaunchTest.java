/*
 * Launches MainActivity, runs its queued main-looper work, and then checks the views laid over the
 * content: the splash image, and a loading panel with a visible spinner pinned to the bottom and
 * the first loading message.
 */
package com.android.mainactivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teamlava.viberpop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start: Android launches MainActivity, which shows its launch screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@Test
	public void launchShowsSplashSpinnerAndFirstLoadingMessage()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup content = activity.findViewById(android.R.id.content);
		// The test relies on the splash being the second child of the content view and the loading
		// panel the third, so adding views ahead of them changes these indexes.
		ImageView splash = (ImageView) content.getChildAt(1);
		assertEquals(R.drawable.splash, shadowOf(splash.getBackground()).getCreatedFromResId());
		RelativeLayout loading = (RelativeLayout) content.getChildAt(2);
		ProgressBar spinner = (ProgressBar) loading.getChildAt(0);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		// getRules() is indexed by layout verb, and RelativeLayout.TRUE marks a rule that is
		// switched on.
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) spinner.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals("Connecting to server...", ((TextView) loading.getChildAt(1)).getText().toString());
		controller.destroy();
	}
}
