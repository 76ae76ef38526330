/*
 * Exposes device, storage, memory, messaging and app-launch queries to the Marmalade native layer.
 * Each method fetches the current Activity from LoaderAPI and asks an Android system service, a
 * Build constant or the default Locale directly. No state is kept between calls, so the methods
 * may be called in any order. Several yes/no answers reach native code as 1 or 0 ints, and several
 * queries return 0, an empty string or -1 on failure instead of throwing. The messaging and URL
 * methods build Intents through private helpers and start activities with them.
 */
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.ideaworks3d.marmalade.LoaderAPI;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

class ExtPlAndroidHelper{

	//***************************************************************************
	// Get the Android ID of the device
	//
	public String GetAndroidID() {
		// ANDROID_ID comes from the secure settings table; a null result falls back to the
		// telephony device id, which itself turns a null into an empty string.
		String deviceId = Settings.Secure.getString(LoaderAPI.getActivity().getContentResolver(),  
				Settings.Secure.ANDROID_ID);  
		if(deviceId == null) return GetDeviceID();
		return deviceId; 
	}

	//***************************************************************************
	// Get the device id
	//
	public String GetDeviceID() {
		// Stays empty when the telephony service reports no device id, so a null id becomes an
		// empty string for the native caller.
		String deviceId =""; // default value
		Activity activity = LoaderAPI.getActivity();
		TelephonyManager telManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		if(telManager.getDeviceId() != null) deviceId = telManager.getDeviceId();
		return deviceId;
	}

	//***************************************************************************
	// Get Manufacturer
	//
	public String GetManufacturerName() {
		return android.os.Build.MANUFACTURER;
	}
	
	//***************************************************************************
	// Get Model name
	//
	public String GetModelName() {
		return android.os.Build.MODEL;
	}
	
	//***************************************************************************
	// Get OS version
	//
	public String GetOSVersion() {
		return android.os.Build.VERSION.RELEASE;
	}
	
	//***************************************************************************
	// Get Client version.
	//
	public String GetClientVersion() {
		// Choosing to use the wifi mac address
		Activity activity = LoaderAPI.getActivity();
		// Returns the MAC address from the current Wi-Fi connection info, the same value
		// GetMACAddress returns.
		WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo.getMacAddress();
	}

	//***************************************************************************
	// Get Locale.
	//
	public String GetLocale() {
		// Full locale string such as en_US, whereas GetLanguage gives only the language code such
		// as en.
		return Locale.getDefault().toString();
	}
	
	//***************************************************************************
	// Get Language.
	//
	public String GetLanguage() {
		return Locale.getDefault().getLanguage();
	}
	
	//***************************************************************************
	// GetMACAddress
	//
	public String GetMACAddress() {
		Activity activity = LoaderAPI.getActivity();
		WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo.getMacAddress();
	}
	
	
	//***************************************************************************
	// Scan media.
	//
	public void ScanMedia(String file) {
		Activity activity = LoaderAPI.getActivity();
		// Scans one file; the null MIME type array lets the scanner infer the type from the file
		// extension, and the null callback means completion is not reported.
		MediaScannerConnection.scanFile(activity, new String[] { file }, null, null);
	}
	
	//***************************************************************************
	// GetTimeZoneOffsetForTime
	//
	public int GetTimeZoneOffsetForTime(int UTCTimeInS) {
		Calendar calendar = Calendar.getInstance();
		TimeZone timeZone = calendar.getTimeZone();
		// Offset of the default zone at the given UTC time, including daylight saving, converted
		// from ms to seconds; e.g. UTC+5:30 gives 19800000 / 1000 = 19800.
		return timeZone.getOffset(UTCTimeInS * 1000L)/1000;
	}
	
	//***************************************************************************
	// IsAppInstalled
	//***************************************************************************
	
	public int IsAppInstalled(String URI)
	{
		
	    PackageManager pm =  LoaderAPI.getActivity().getPackageManager();
	    boolean app_installed = false;
	    try{
	        // Only the exception matters here: a found package leaves app_installed true, while
	        // NameNotFoundException means not installed; the result goes back as 1 or 0.
	        pm.getPackageInfo(URI, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    }catch (PackageManager.NameNotFoundException e) {
	        app_installed = false;
	    }
	    return app_installed?1:0;
	}
	
	//***************************************************************************
	// LaunchApp
	//***************************************************************************
	
	public void LaunchApp(String URI)
	{
		Intent launchIntent =  LoaderAPI.getActivity().getPackageManager().getLaunchIntentForPackage(URI);
	    // NEW_TASK makes the launched app start in its own task rather than on this activity's
	    // stack.
	    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    LoaderAPI.getActivity().startActivity(launchIntent);
	}
	
    
	//***************************************************************************
	// GetFreeSpaceExternal
	//***************************************************************************
	public int GetFreeSpaceExternal()
	{
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Computed in double so that block count times block size cannot overflow int; e.g. 262144
		// free blocks of 4096 bytes give 1073741824 bytes, / 1048576 = 1024 MB, and the cast drops
		// any fraction.
		double sdAvailSize = (double)stat.getAvailableBlocks() * stat.getBlockSize();
		double megAvailable = sdAvailSize / 1048576;
		
		return (int)(megAvailable);
	}
	
	//***************************************************************************
	// GetFreeSpaceInternal
	//***************************************************************************
	public int GetFreeSpaceInternal()
	{
		// Same calculation as GetFreeSpaceExternal, applied to the internal data partition.
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		double sdAvailSize = (double)stat.getAvailableBlocks() * stat.getBlockSize();
		double megAvailable = sdAvailSize / 1048576;
		
		return (int)(megAvailable);
	}
	
	
	public int IsGooglePlayInstalled()
	{
		PackageManager pm = LoaderAPI.getActivity().getPackageManager();
	    boolean app_installed = false;
	    try {
	        // Checks the package com.android.vending; it counts as installed only when its label
	        // is non-null and not exactly "Market", so a package still labelled Market yields 0.
	        PackageInfo info = pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
	        String label = (String) info.applicationInfo.loadLabel(pm);
	        app_installed = (label != null && !label.equals("Market"));
	    }
	    catch (PackageManager.NameNotFoundException e) {
	        app_installed = false;
	    }
	    
	    return (app_installed)?1:0;
	
	
	}
	
	//***************************************************************************
	// IsTablet
	//***************************************************************************
	public boolean IsTablet()
	{
		boolean val = false;
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager)LoaderAPI.getActivity().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);

		// Width and height in inches come from pixels divided by density (float division, since
		// xdpi is a float), and the diagonal is their Pythagorean sum; e.g. 1280x800 at 160 dpi
		// gives 8 and 5 inches, sqrt(64+25) ≈ 9.43 > 6, so it counts as a tablet.
		double x = Math.pow(dm.widthPixels/dm.xdpi,2);
		double y = Math.pow(dm.heightPixels/dm.ydpi,2);
		double screenInches = Math.sqrt(x+y);

		if(screenInches > 6.0)
		{
			val = true;
		}

		return val;
	}
	
	//***************************************************************************
	// GetMemoryUsage
	//***************************************************************************
	public int GetMemoryUsage()
	{
		int ret = 0;
		
		ActivityManager actManager = (ActivityManager) LoaderAPI.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		if (actManager != null) {
		    int pids[] = new int[1];
		    pids[0] = android.os.Process.myPid();
		    
		    // Asks about this process only; total PSS is reported in kilobytes, and ret stays 0 if
		    // no entry comes back.
		    Debug.MemoryInfo[] memoryInfoArray = actManager.getProcessMemoryInfo(pids);
		    if(memoryInfoArray.length>0) ret = memoryInfoArray[0].getTotalPss();
		}
		
		return ret;
	}
	
	//***************************************************************************
	// GetMemoryAvailable
	//***************************************************************************
	public long GetMemoryAvailable()
	{
		long ret = 0;
		ActivityManager actManager = (ActivityManager) LoaderAPI.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		if (actManager != null)
		{
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			actManager.getMemoryInfo(memoryInfo);
			// System-wide available memory in bytes, left at 0 if the activity service is
			// unavailable.
			ret = memoryInfo.availMem;
		}
		
		return ret;
	}
	
	//***************************************************************************
	// GetLowMemoryThreshold
	//***************************************************************************
	public long GetLowMemoryThreshold()
	{
		long ret = 0;
		ActivityManager actManager = (ActivityManager) LoaderAPI.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		if (actManager != null)
		{
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			actManager.getMemoryInfo(memoryInfo);
			// The availMem level in bytes at or below which the system considers memory low.
			ret = memoryInfo.threshold;
		}
		
		return ret;
	}
	
	//***************************************************************************
	// GetTotalMemory
	//***************************************************************************
	public long GetTotalMemory()
	{
		long ret = 0;
		
        try 
        {
			FileReader fstream = new FileReader("/proc/meminfo");
			BufferedReader in = new BufferedReader(fstream, 8192);
			String line;
			
			while((line = in.readLine()) != null) {
				// A line like "MemTotal:   2048000 kB" splits on runs of whitespace into
				// "MemTotal:", "2048000" and "kB", so args[1] holds kilobytes.
				String args[] = line.split("\\s+");
				// On one single line, MemTotal should display the total amount of physical ram around. 
				if(args.length >= 2 && args[0].startsWith("MemTotal")) {					
					// Multiplying by the long 1024L keeps the product from overflowing int; e.g.
					// 2048000 kB gives 2097152000 bytes.
					ret = ((Integer.valueOf(args[1])) * 1024L);
					break;
				}
			}
			
			in.close();
		}
		catch(IOException e) {
		}
		catch(Throwable e) {
		}
		// Any read or parse failure, or a missing MemTotal line, leaves ret at 0.
		return ret;
	}
	
	//***************************************************************************
	// GetBackgroundAppMemoryUsage
	//***************************************************************************
	public long GetBackgroundAppMemoryUsage()
	{
		long ret = 0;
		ActivityManager actManager = (ActivityManager) LoaderAPI.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appList = actManager.getRunningAppProcesses();
		
		if (appList != null && appList.size() > 0) {
			int[] pids = new int[appList.size()];
			int n = 0;
			// Collects the pids of the running processes other than this one.
			for (RunningAppProcessInfo appsInfo:appList) {
				if (appsInfo.pid != android.os.Process.myPid()) {
					pids[n++] = appsInfo.pid;
				}
			}

			Debug.MemoryInfo[] memoryInfoArray = actManager.getProcessMemoryInfo(pids);

			// Sums total PSS in kilobytes across every returned entry.
			for (int i =0; i < memoryInfoArray.length; i++) {
				ret += memoryInfoArray[i].getTotalPss();
			}

		}
		
		return ret;
	}
	
	//***************************************************************************
	// GetNumBackgroundApps
	//***************************************************************************
	public long GetNumBackgroundApps()
	{
		long ret = 0;
		ActivityManager actManager = (ActivityManager) LoaderAPI.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appList = actManager.getRunningAppProcesses();
		
		if (appList != null)
		{
			for (RunningAppProcessInfo appsInfo : appList)
			{
				// Counts each running process other than this one; a null process list gives 0.
				if(appsInfo.pid != android.os.Process.myPid()) ret++;
			}
		}
		
		return ret;
	}
	
	public String GetExternalStoragePublicDirectory() {
		// Path of the shared public Pictures directory on external storage.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
	}
	
	public void MediaScannerConnectionScanFile(String path) {
		// Same single-file media scan as ScanMedia, with the type inferred and no completion
		// callback.
		MediaScannerConnection.scanFile(LoaderAPI.getActivity(), new String[] { path }, null, null);
	}
	
	/**
	 * Builds a plain-text ACTION_SEND intent; each null argument is left out, and the recipient
	 * goes in a one-element array because EXTRA_EMAIL takes a String array.
	 */
	private Intent intentForEmail(String subject, String body, String emailAddress)
	{
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		if (subject != null)
		{
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (body != null)
		{
			sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		}
		if (emailAddress != null)
		{
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
		}
		
		sendIntent.setType("text/plain");
		return sendIntent;
	}

	public int LoadMessageWithEmailView(String subject,String body,String _to,String _dialog_message)
	{
		Activity activity = LoaderAPI.getActivity();
		int res = -1;
		try
		{
			Intent emailIntent = intentForEmail(subject,body,_to);
			
		// The chooser, titled with _dialog_message, lets the user pick a sending app; the method
		// returns 0 once it starts and -1 after logging any exception.
		activity.startActivity(Intent.createChooser(emailIntent, _dialog_message));
		res = 0;
		} catch(Exception e)
		{
			Log.e("marmalade","[***PLog***][S8] exception: "+e.getMessage());
			Log.e("marmalade","[***PLog***][S8] exception: "+e.toString());
			res = -1;
		}
		return res;
	}
	
	private Intent intentForText(String body)
	{
		// Uses an sms: URI with an empty recipient and fragment, and stores the body under both
		// EXTRA_TEXT and the "sms_body" extra.
		Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms","",""));

		sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		
		sendIntent.putExtra("sms_body", body);
		
		sendIntent.setType("vnd.android-dir/mms-sms");
		return sendIntent;
	}
	
	public int LoadMessageWithTextMessageView(String body)
	{
		Activity activity = LoaderAPI.getActivity();
		int res = -1;
		try
		{
			Intent sendIntent = intentForText(body);

			activity.startActivity(sendIntent);
			// Returns 0 once the activity starts; any exception, such as no matching activity,
			// leaves -1.
			res = 0;
		}
		catch(Exception e)
		{
			// do nothing
		}
		
		return res;
	}
	
	public int CanOpenURL(String url)
	{
		int res = 0;
		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
		// Returns 1 when at least one installed activity can handle a VIEW of this URI, 0
		// otherwise.
		if (LoaderAPI.getActivity().getPackageManager().queryIntentActivities(intent,0).size()>0)
		{
			res = 1;
		}
		
		return res;
	}
	
	public void OpenURL(String url)
	{
		// Pairs with CanOpenURL, which resolves the same VIEW intent before this method starts it.
		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
    	LoaderAPI.getActivity().startActivity(intent);
	}

}
