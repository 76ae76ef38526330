/*
 * Extends the engine's LoaderActivity to add a splash image with a spinner and optional rotating
 * loading text, launch analytics, a crash heuristic and public accessors for the advertising ID
 * and intent URL. onCreate first updates SharedPreferences launch counters and crash markers, then
 * calls super.onCreate, posts the splash Runnable unless the static flags say it was already
 * shown, and starts a background thread that fills the advertising ID fields. Background and
 * foreground callbacks rewrite the game-end marker, and foreground also removes the splash. The
 * static m_Activity and splash flags outlive one instance and are reset in onDestroy.
 */
package com.android.mainactivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ideaworks3d.marmalade.LoaderActivity;
import com.teamlava.viberpop.R;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;

public class MainActivity extends LoaderActivity
{

	/**
	 * Set right after super.onCreate and cleared in onDestroy; the advertising-ID thread uses it
	 * as its Context.
	 */
	private static MainActivity 	m_Activity = null;
	private ImageView 				m_ImgView;
	/**
	 * Static so they persist across activity re-creation in one process: hasShownSplash blocks a
	 * second splash post, splashScreenHidden records that the stop Runnable ran.
	 */
	private static boolean 			hasShownSplash = false;
	private static boolean 			splashScreenHidden = false;

	private RelativeLayout 			m_rLayout; 
	private Handler 				timerHandler = null;
	private ProgressBar 			m_Spinner;
	private TextView 				m_loadingMessage;
	/**
	 * Written by the background thread and read from others, hence volatile; stays null until a
	 * lookup succeeds.
	 */
	private volatile String 			advertisingID = null;
	/**
	 * Becomes true when the lookup finishes, whether it succeeded or threw.
	 */
	private volatile boolean		getAdvertisingIdDone = false;

	private int 					possibleCrash = 0;
	/**
	 * Starts at 1, so a failed lookup reads as tracking limited; otherwise 1 or 0 from the lookup.
	 */
	private volatile int 			isLimitAdTrackingEnabled = 1;
	/**
	 * True only during the first ten launches of the current version, as decided in onCreate.
	 */
	private boolean 				shouldTrackKey = false;
	
	/**
	 * Holds the data URI of the latest intent that carried one, until resetSavedIntentUrl clears
	 * it.
	 */
	private String 					savedIntentUrl;
	/**
	 * Captured in onCreate and compared in onDestroy to detect a locale change.
	 */
	private Locale 					currentLocale;

	public void setManualLoadingMessage(String manualMessage)
	{
		// Stop the rotating loading messages before showing the manual one
		timerHandler.removeCallbacksAndMessages(null);
		m_loadingMessage.setText(manualMessage);
	}
	
	/**
	 * Shown in order by the splash timer; the last entry stays on screen.
	 */
	public String [] loadingMessages =  new String []
			                           {
											"Connecting to server...", 
											"Updating game data...", 
											"Preparing game assets..."
			                           };
	
	public Tracker getTrackerInstance()
	{
		// Get tracker.
		return GoogleAnalytics.getInstance(this).getTracker("UA-50682402-1");
	}
	
	public String launchReportingTimesKey()
	{
		return this.sharedPreferencesKey("launchReportingTimes");
	}
	
	public String gameEndKey()
	{
		return this.sharedPreferencesKey("gameEndKey");
	}
	
	public String elapsedRuntimeKey()
	{
		return this.sharedPreferencesKey("systemElapsedRuntime");
	}
	
	// Keys are suffixed with the app version name, so each version keeps its own values
	public String sharedPreferencesKey(String fieldName)
	{
		String returnValue;
		try
		{
			// A version name V turns field gameEndKey into gameEndKeyV; if the package lookup
			// throws, the bare field name is used so reads and writes still agree.
			returnValue = fieldName + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		}
	    catch (Exception e) 
	    {
	    	Log.e("marmalade", "[***PLog***][S8] exception: " + e.getMessage());
	    	Log.e("marmalade", "[***PLog***][S8] exception: " + e.toString());
	    	
	    	returnValue = fieldName;
	    }
		
		return returnValue;
	}
	
	public void trackKey(String eventAction, String eventLabel)
	{
		// Events go out only while the per-version launch count is under ten.
		if(this.shouldTrackKey == true)
		{
			this.getTrackerInstance().sendEvent("android", eventAction, eventLabel, null);
		}
	}

	public void stopMyLogo()
	{
		// Posted to the UI thread because the Runnable removes views from the hierarchy.
		LoaderActivity.m_Activity.runOnUiThread(m_UiThreadStopLogo);
	}

	/**
	 * Returns the lowercase 32-character hex MD5 of the string's bytes, or an empty string if
	 * hashing throws.
	 */
	public static final String md5(final String s) 
	{
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuilder hexString = new StringBuilder();
	        for (byte aMessageDigest : messageDigest) {
	            // Masking turns a byte of -1 into 255 ("ff"); a byte of 10 gives "a", padded below
	            // to "0a" so each byte yields exactly two digits.
	            String h = Integer.toHexString(0xFF & aMessageDigest);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();

	    } catch (Exception e) 
	    {
	        e.printStackTrace();
	    }
	    return "";
	}
	
	// Removes the splash image and loading views
	private final Runnable m_UiThreadStopLogo = new Runnable()
	{
		@Override
		public void run() 
		{
			// Both views are nulled below, so a second call does nothing.
			if(m_ImgView != null && m_rLayout != null)
			{
				
				ViewGroup parent;
				// Both views were added with addContentView, so the image's parent also holds the
				// RelativeLayout.
				if ((parent = (ViewGroup)m_ImgView.getParent()) != null)
				{
					parent.removeView(m_ImgView);
					
					if(m_rLayout != null)
					{
						parent.removeView(m_rLayout);
					}
				}			
				
				m_ImgView = null;
				m_rLayout = null;
				
				splashScreenHidden = true;
				
				if(timerHandler != null)
				{
					// Stops the message timer so it no longer updates text that has left the
					// screen; the handler exists only when loading text was shown.
					timerHandler.removeCallbacksAndMessages(null);					
				} 
				
			}
		}
	};
	
	// Fetches the advertising ID on a background thread
	public void startGetAdvertisingID()
	{
		// The lookup blocks, so it runs on its own thread and publishes results through the
		// volatile fields.
		new Thread(new Runnable() 
		{
			public void run()
			{
				try 
				{
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MainActivity.m_Activity);
					
					if(adInfo != null)
					{
						advertisingID = adInfo.getId();    
						isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled() ? 1 : 0;
					}
					
				} catch (IllegalStateException e) 
				{
					Log.e("marmalade", "[***PLog***][S8] IllegalStateException exception: " + e.getMessage());
				} catch (GooglePlayServicesRepairableException e) 
				{
					Log.e("marmalade", "[***PLog***][S8] GooglePlayServicesRepairableException exception: " + e.getMessage());
				} catch (IOException e) 
				{
					Log.e("marmalade", "[***PLog***][S8] IOException exception: " + e.getMessage());
				} catch (GooglePlayServicesNotAvailableException e) 
				{
					Log.e("marmalade", "[***PLog***][S8] GooglePlayServicesNotAvailableException exception: " + e.getMessage());
				} 
				finally
				{
					getAdvertisingIdDone = true;
				}
			}}).start();
	}	
	
	/**
	 * commit writes synchronously, so the value is stored before this returns.
	 */
	public void saveSharedPreferencesKey(SharedPreferences pref, String key, long value)
	{
		SharedPreferences.Editor editRecords = pref.edit();
		editRecords.putLong(key, value);
		editRecords.commit();
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		currentLocale = Locale.getDefault();
		
		String currentTimeSeconds = String.format("%f", System.currentTimeMillis() / 1000.0);
		Log.w("marmalade", "*****************************************************");
		Log.w("marmalade", "[***PLog***][S8] GAME LAUNCH STARTED at " + currentTimeSeconds);
		Log.w("marmalade", "*****************************************************");

		// Any preference failure is logged and the launch continues.
		try
		{
			SharedPreferences pref = getSharedPreferences("launchReportingPreferences", MODE_PRIVATE);
			long launchReportingTimes = pref.getLong(this.launchReportingTimesKey(), 0);

			// A fresh install reads 0: launches reading 0 through 9 are tracked and write 1
			// through 10, so the eleventh launch of a version reads 10 and neither sends nor
			// writes.
			this.shouldTrackKey = launchReportingTimes < 10;

			if(this.shouldTrackKey == true)
			{
				this.saveSharedPreferencesKey(pref, this.launchReportingTimesKey(), launchReportingTimes + 1);
			}

			this.trackKey("androidGameLaunchStart", null);

			SharedPreferences gameStartPref = getSharedPreferences("gameStartPreferences", MODE_PRIVATE);
			// Defaults to 1, so a launch with no record is never flagged.
			long gameEnded = gameStartPref.getLong(this.gameEndKey(), 1);
			long systemElapsedRuntime = gameStartPref.getLong(this.elapsedRuntimeKey(), 0);
			long systemRuntimeMs = SystemClock.elapsedRealtime();

			// No recorded game end since the last launch in this boot: the game may have crashed
			if(gameEnded == 0 && systemRuntimeMs > systemElapsedRuntime)
			{
				possibleCrash = 1;	
			}

			// Marks the game as running and stores the time the next launch compares against.
			this.saveSharedPreferencesKey(gameStartPref, this.gameEndKey(), 0);
			this.saveSharedPreferencesKey(gameStartPref, this.elapsedRuntimeKey(), systemRuntimeMs);

		}
		catch(Exception e)
		{
			Log.e("marmalade", "[***PLog***][S8] exception: " + e.getMessage());
			Log.e("marmalade", "[***PLog***][S8] exception: " + e.toString());
		}

	    super.onCreate(savedInstanceState);
	    m_Activity = this;
        
        if(!hasShownSplash && !splashScreenHidden)
        {
    		// Adds the splash views on the UI thread; the flag is set only after posting.
    		LoaderActivity.m_Activity.runOnUiThread(m_UiThreadStartLogo);
            hasShownSplash = true;	
        }
        
		// Download the advertising ID, but do it asynchronously
        startGetAdvertisingID();
    }
   
    public String getAdvertisingID()
    {
    	return advertisingID;
    }
    
    /**
     * Resets the static splash flags so the next instance shows the splash again, and ends the
     * process if the system locale changed since onCreate.
     */
    @Override
    protected void onDestroy() 
    {
      super.onDestroy();
      m_Activity = null;
      hasShownSplash = false;
      splashScreenHidden = false;

      if(!Locale.getDefault().equals(currentLocale))
      {
      	this.quitGame();  
      }
    }
    
	// It's approximate whether this is true or not
	public int hadPossibleCrash()
	{
		return possibleCrash;
	}
	
	/**
	 * Returns 1 for limited or unknown and 0 when tracking is allowed.
	 */
	public int isLimitAdTrackingEnabled()
	{
		return isLimitAdTrackingEnabled;
	}
	
	/**
	 * Writing 1 tells the next launch that the game left cleanly.
	 */
	public void gameHasEnteredBackground()
	{
		SharedPreferences gameStartPref = getSharedPreferences("gameStartPreferences", MODE_PRIVATE);
		this.saveSharedPreferencesKey(gameStartPref, this.gameEndKey(), 1);	
	}
	
	public void gameHasEnteredForeground()
	{
		SharedPreferences gameStartPref = getSharedPreferences("gameStartPreferences", MODE_PRIVATE);
		// Marks the game as running again and removes the splash if it is still up.
		this.saveSharedPreferencesKey(gameStartPref, this.gameEndKey(), 0);	
		
		this.stopMyLogo();
	}
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
	    super.onNewIntent(intent);
	    // Intents without a data URI leave any earlier saved URL in place.
	    if (intent != null && intent.getData() != null) 
	    {
	    	this.savedIntentUrl = intent.getData().toString();
	    }
	}

	
	public String savedIntentUrl()
	{
		return this.savedIntentUrl;	
	}
	
	public void resetSavedIntentUrl()
	{
		this.savedIntentUrl = null;	
	}
	
    private final Runnable m_UiThreadStartLogo = new Runnable()
	{
		@Override
		public void run()
		{
				
				// Create the ImageView
				m_ImgView = new ImageView(LoaderActivity.m_Activity);
	
				m_ImgView.setBackgroundResource(R.drawable.splash);
				m_ImgView.setVisibility(View.VISIBLE);

				// The image is added first so the spinner layout added later draws above it.
				LoaderActivity.m_Activity.addContentView(m_ImgView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	
				m_Spinner = new ProgressBar(MainActivity.this);
				
				RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				spinnerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				spinnerParams.addRule(RelativeLayout.CENTER_HORIZONTAL); 
				spinnerParams.setMargins(0, 0, 0, 20);
				
				m_Spinner.setLayoutParams(spinnerParams);
				
				// The id lets the loading text be placed above the spinner with the ABOVE rule.
				int spinnerId = 1;
				m_Spinner.setId(spinnerId);
				
				m_rLayout = new RelativeLayout(MainActivity.this);
				
				m_rLayout.addView(m_Spinner);
				
				boolean showLoadingText = false;
	
				try
				{
					ApplicationInfo ai = LoaderActivity.m_Activity.getPackageManager().getApplicationInfo(LoaderActivity.m_Activity.getPackageName(), PackageManager.GET_META_DATA);
					
					// A missing key reads as false, and a lookup failure leaves the text off.
					showLoadingText = ai.metaData.getBoolean("show_loading_text");
				}
				catch(PackageManager.NameNotFoundException e)
				{
					
				}
				
				if(showLoadingText == true)
				{
					m_loadingMessage = new TextView(MainActivity.this);
					m_loadingMessage.setTextColor(Color.WHITE);
					m_loadingMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
					m_loadingMessage.setPadding(20, 10, 20, 10);
					
					GradientDrawable shape = new GradientDrawable();
		            shape.setCornerRadius(15);
		            shape.setColor(Color.argb(200, 50, 50, 50));
					
					m_loadingMessage.setBackgroundDrawable(shape);
					 
					RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					
					textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					textParams.addRule(RelativeLayout.ABOVE,spinnerId);
					
					textParams.setMargins(0, 0, 0, 40);
	
					m_loadingMessage.setLayoutParams(textParams);
	
					m_rLayout.addView(m_loadingMessage);
					
					// Created on the UI thread inside this Runnable, so posted messages run on it.
					timerHandler = new Handler();
					// Shows each loading message in turn, 5 seconds apart, stopping at the last one
					Runnable timerRunnable = new Runnable()
					{
						private int index = 0;
		
						public void run()
						{
							m_loadingMessage.setText(loadingMessages[index]);
		
							// With three messages: index 0 shows and reposts, index 1 shows and
							// reposts, index 2 shows and 2 + 1 equals 3, so the chain ends.
							if(index + 1 != loadingMessages.length)
							{
								index++;
								
								timerHandler.postDelayed(this, 5000);		
							}
						}
					};
		
					// Zero delay shows the first message at once.
					timerHandler.postDelayed(timerRunnable, 0);
				}
				
	            
	            // Fills the screen so the bottom rules place the spinner and text at the bottom
	            // center over the splash.
	            LoaderActivity.m_Activity.addContentView(m_rLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		}
	};
	
	/**
	 * Returns the Base64 of the SHA-1 digest, which with DEFAULT flags ends in a newline, or an
	 * empty string if the package has no signatures or any step throws.
	 */
	public String getKeyHash()
	{
		String responseString = "";
		String packageName = this.getApplicationContext().getPackageName();

		// Key hash of the first signing certificate
		try 
		{
		    PackageInfo info = this.getPackageManager().getPackageInfo(
		                    packageName, 
		                    PackageManager.GET_SIGNATURES);
		    if (info.signatures.length > 0) 
		    {
		        Signature signature = info.signatures[0];
		        MessageDigest md = MessageDigest.getInstance("SHA");
		        md.update(signature.toByteArray());
		        responseString = Base64.encodeToString(md.digest(), Base64.DEFAULT);
		    }
		} catch (Exception e) 
		{
		    Log.d("marmalade", e.toString(), e);
		}	

		return responseString;
	}
	
	public void quitGame()
	{
		// Ends the whole process at once, without the normal activity lifecycle callbacks.
		System.exit(0);
	}
};
