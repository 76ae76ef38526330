package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * Stand-in for Google Play services' advertising ID client (Play services are not served, and an
 * ad service is not rebuilt). It answers as Play services do for a user who opted out of ad
 * personalisation: an all-zero ID with limit-ad-tracking on.
 */
public class AdvertisingIdClient
{
	public static Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
	{
		// Answers on any thread; Play services throws on the main thread.
		return new Info("00000000-0000-0000-0000-000000000000", true);
	}

	public static final class Info
	{
		private final String m_Id;
		private final boolean m_LimitAdTracking;

		Info(String id, boolean limitAdTracking)
		{
			m_Id = id;
			m_LimitAdTracking = limitAdTracking;
		}

		public String getId()
		{
			return m_Id;
		}

		public boolean isLimitAdTrackingEnabled()
		{
			return m_LimitAdTracking;
		}
	}
}
