/*
 * Robolectric tests of MainActivity behaviour that spans launches: counting launches in shared
 * preferences and sending analytics events, detecting a possible crash, rotating loading messages
 * on the main looper, keeping a deep-link URL, the key hash and the advertising ID. launch()
 * destroys any earlier controller before it builds a new one, so one test can relaunch while
 * preferences and the main looper carry over. Analytics hits are read back from the log under the
 * "GoogleAnalytics" tag.
 */
package com.android.mainactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.security.MessageDigest;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private ActivityController<MainActivity> controller;

	private MainActivity launch()
	{
		if (controller != null) controller.destroy();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	@After
	public void destroy()
	{
		controller.destroy();
	}

	private static long launchEvents()
	{
		// Counts only launch-start hits for this tracking id, so other analytics events do not
		// change the count.
		return ShadowLog.getLogsForTag("GoogleAnalytics").stream()
				.filter(log -> log.msg.contains("UA-50682402-1") && log.msg.contains("action=androidGameLaunchStart")).count();
	}

	@Test
	public void launchReportingSendsTheFirstTenLaunchesOfAVersion()
	{
		MainActivity activity = launch();
		// A first launch sends one event and stores a count of 1 under "launchReportingTimes1.0".
		assertEquals(1, launchEvents());
		SharedPreferences pref = activity.getSharedPreferences("launchReportingPreferences", 0);
		assertEquals(1, pref.getLong("launchReportingTimes1.0", 0));

		// With the stored count already at 10, a relaunch sends nothing and the count stays 10, so
		// events stop after ten launches. The log is cleared first so that only the new launch is
		// counted.
		pref.edit().putLong("launchReportingTimes1.0", 10).commit();
		ShadowLog.clear();
		launch();
		assertEquals(0, launchEvents());
		assertEquals(10, pref.getLong("launchReportingTimes1.0", 0));
	}

	@Test
	public void aLaunchAfterARunWithNoRecordedEndIsAPossibleCrash()
	{
		// A run that enters background is followed by a launch that reports 0. That launch never
		// enters background, so the next launch reports 1. Each one-second idle lets the previous
		// launch's queued main-looper work run first.
		launch().gameHasEnteredBackground();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, launch().hadPossibleCrash());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, launch().hadPossibleCrash());
	}

	@Test
	public void loadingMessagesRotateUntilStoppedAndTheSplashGoesAway()
	{
		MainActivity activity = launch();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		ViewGroup content = activity.findViewById(android.R.id.content);
		TextView text = (TextView) ((RelativeLayout) content.getChildAt(2)).getChildAt(1);
		looper.idle();
		assertEquals("Connecting to server...", text.getText().toString());
		// The message changes every 5 seconds and stops on the third: at 0, 5 and 10 seconds, and
		// it is still the third after a further 10.
		looper.idleFor(Duration.ofSeconds(5));
		assertEquals("Updating game data...", text.getText().toString());
		looper.idleFor(Duration.ofSeconds(5));
		assertEquals("Preparing game assets...", text.getText().toString());
		looper.idleFor(Duration.ofSeconds(10));
		assertEquals("Preparing game assets...", text.getText().toString());

		activity = launch();
		content = activity.findViewById(android.R.id.content);
		text = (TextView) ((RelativeLayout) content.getChildAt(2)).getChildAt(1);
		looper.idle();
		// A manual message stops the rotation, so 10 seconds later it is still shown.
		activity.setManualLoadingMessage("Almost there");
		looper.idleFor(Duration.ofSeconds(10));
		assertEquals("Almost there", text.getText().toString());

		// Entering foreground removes the splash and the loading panel, which leaves only the
		// first child.
		activity.gameHasEnteredForeground();
		looper.idle();
		assertEquals(1, content.getChildCount());
	}

	@Test
	public void deepLinkUrlIsKeptUntilReset()
	{
		launch();
		// The VIEW intent's URL is kept, and the empty intent that follows does not overwrite it;
		// only resetSavedIntentUrl clears it to null.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?level=3")));
		controller.newIntent(new Intent());
		assertEquals("game://open?level=3", controller.get().savedIntentUrl());
		controller.get().resetSavedIntentUrl();
		assertNull(controller.get().savedIntentUrl());
	}

	@Test
	public void keyHashIsTheBase64Sha1OfTheFirstCertificate() throws Exception
	{
		MainActivity activity = launch();
		// With no signatures the key hash is an empty string.
		assertEquals("", activity.getKeyHash());

		byte[] certificate = {1, 2, 3, 4, 5};
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
				new Signature[] {new Signature(certificate)};
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(certificate);
		// The expected value uses Base64.DEFAULT, which ends with a newline, so the key hash must
		// keep that newline as well.
		assertEquals(Base64.encodeToString(sha1, Base64.DEFAULT), activity.getKeyHash());

		// md5 returns the digest as 32 lowercase hex digits.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MainActivity.md5(""));
	}

	@Test
	public void advertisingIdComesFromTheBackgroundFetch() throws InterruptedException
	{
		MainActivity activity = launch();
		// The ID is fetched off the main thread, so this polls for up to about 5 seconds until it
		// is set.
		for (int i = 0; i < 500 && activity.getAdvertisingID() == null; i++) Thread.sleep(10);
		assertEquals("00000000-0000-0000-0000-000000000000", activity.getAdvertisingID());
		// The limit-ad-tracking flag from the advertising client comes back as the int 1.
		assertEquals(1, activity.isLimitAdTrackingEnabled());
	}
}
