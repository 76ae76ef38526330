package com.google.analytics.tracking.android;

import android.util.Log;

/**
 * Stand-in for Google Analytics' Tracker (the SDK is not on Maven Central): each hit it is given
 * is written to the log with its tracking id.
 */
public class Tracker
{
	private final String m_TrackingId;

	Tracker(String trackingId)
	{
		m_TrackingId = trackingId;
	}

	public void sendEvent(String category, String action, String label, Long value)
	{
		Log.i("GoogleAnalytics", "event " + m_TrackingId + " category=" + category + " action=" + action + " label=" + label + " value=" + value);
	}
}
