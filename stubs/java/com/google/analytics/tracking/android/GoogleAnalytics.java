package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Stand-in for Google Analytics' entry point (the SDK is not on Maven Central): its trackers log
 * their hits instead of sending them.
 */
public class GoogleAnalytics
{
	private static final GoogleAnalytics s_Instance = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context)
	{
		return s_Instance;
	}

	public Tracker getTracker(String trackingId)
	{
		return new Tracker(trackingId);
	}
}
