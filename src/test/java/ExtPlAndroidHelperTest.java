/*
 * Robolectric tests that drive ExtPlAndroidHelper against a freshly set-up MainActivity. Each test
 * loads Android shadows (settings, telephony, Wi-Fi, package manager, StatFs, activity manager)
 * with known values, then checks what the helper returns or which Intent it starts. The helper is
 * built with no arguments before any activity exists, so the tests rely on it reaching the current
 * activity and its services at call time. Tests that change JVM-wide defaults (Locale, TimeZone)
 * restore them in finally so that later tests are not affected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.mainactivity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ExtPlAndroidHelperTest
{
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private final ExtPlAndroidHelper helper = new ExtPlAndroidHelper();

	@Before
	public void launch()
	{
		// setup() takes the activity through create, start, resume and visible, so the helper sees
		// a running activity as it would on a device.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void destroy()
	{
		// Destroying here means each test's launch() begins from a new activity rather than one
		// left over from the previous test.
		controller.destroy();
	}

	/**
	 * The label goes in nonLocalizedLabel so the package manager can report it as the app label
	 * without resources; the Google Play check below tells installs apart by this label.
	 */
	private static PackageInfo packageInfo(String name, String label)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.nonLocalizedLabel = label;
		return info;
	}

	@Test
	public void identityComesFromTheDeviceSettings()
	{
		// The telephony shadow checks READ_PHONE_STATE before it hands out the device ID, so the
		// fallback below could not be read without this grant.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("356938035643809");
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		// The order of preference is checked step by step: ANDROID_ID first, the device ID once
		// ANDROID_ID is null, and an empty string rather than null once both are gone.
		assertEquals("9774d56d682e549c", helper.GetAndroidID());
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		assertEquals("356938035643809", helper.GetAndroidID());
		shadowOf(telephony).setDeviceId(null);
		assertEquals("", helper.GetAndroidID());

		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setMacAddress("02:11:22:33:44:55");
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		assertEquals("02:11:22:33:44:55", helper.GetMACAddress());
		// Here the client version is expected to be the same string as the MAC address.
		assertEquals("02:11:22:33:44:55", helper.GetClientVersion());

		// Locale.setDefault changes the whole JVM, so the old default is saved here and put back
		// in finally.
		Locale saved = Locale.getDefault();
		try
		{
			Locale.setDefault(Locale.CANADA_FRENCH);
			// CANADA_FRENCH has toString "fr_CA" and language "fr", so the helper must return the
			// full locale tag and the bare language separately.
			assertEquals("fr_CA", helper.GetLocale());
			assertEquals("fr", helper.GetLanguage());
		}
		finally
		{
			Locale.setDefault(saved);
		}
	}

	@Test
	public void timeZoneOffsetIsTheOneAtTheGivenTime()
	{
		TimeZone saved = TimeZone.getDefault();
		try
		{
			// The argument is in seconds since the epoch and so is the result: in July New York is
			// on daylight time, -4 * 3600 = -14400, and in January on standard time, -5 * 3600 =
			// -18000. A fixed zone offset would fail one of the two checks.
			TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
			assertEquals(-4 * 3600, helper.GetTimeZoneOffsetForTime(1719792000)); // 2024-07-01
			assertEquals(-5 * 3600, helper.GetTimeZoneOffsetForTime(1704067200)); // 2024-01-01
		}
		finally
		{
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void appsAreFoundAndLaunched()
	{
		// The MAIN/LAUNCHER filter is what lets a launch intent for the package resolve to the
		// Main component; installing the package alone only makes IsAppInstalled return 1.
		ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		packages.installPackage(packageInfo("com.example.other", "Other"));
		ComponentName main = new ComponentName("com.example.other", "com.example.other.Main");
		packages.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(main, launcher);
		assertEquals(1, helper.IsAppInstalled("com.example.other"));
		assertEquals(0, helper.IsAppInstalled("com.example.unknown"));

		helper.LaunchApp("com.example.other");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(main, started.getComponent());
		// FLAG_ACTIVITY_NEW_TASK is tested as a bit in the flags, so other flags may be set as
		// well.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// Checks package name and label together: with no vending package the result is 0, with
		// the package labelled "Market" still 0, and only after reinstalling it as "Google Play
		// Store" is it 1.
		assertEquals(0, helper.IsGooglePlayInstalled());
		packages.installPackage(packageInfo("com.android.vending", "Market"));
		assertEquals(0, helper.IsGooglePlayInstalled());
		packages.installPackage(packageInfo("com.android.vending", "Google Play Store"));
		assertEquals(1, helper.IsGooglePlayInstalled());
	}

	@Test
	public void storageFiguresComeFromTheirOwnFolders()
	{
		// The arguments are path, total blocks, free blocks and available blocks, with the
		// shadow's 4096-byte block size. External: 51200 * 4096 = 209715200 bytes = 200 MiB.
		// Internal: 2560 * 4096 = 10485760 = 10 MiB. The helper reports megabytes and reads each
		// figure from its own directory.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 51200, 51200);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 2560, 2560);
		assertEquals(200, helper.GetFreeSpaceExternal());
		assertEquals(10, helper.GetFreeSpaceInternal());
		assertTrue(helper.GetExternalStoragePublicDirectory().endsWith(Environment.DIRECTORY_PICTURES));

		// Both scan methods must go through MediaScannerConnection, whose shadow keeps the paths;
		// containsAll ignores their order and any other saved paths.
		helper.ScanMedia("/sdcard/Pictures/a.png");
		helper.MediaScannerConnectionScanFile("/sdcard/Pictures/b.png");
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().containsAll(Arrays.asList("/sdcard/Pictures/a.png", "/sdcard/Pictures/b.png")));
	}

	@Test
	public void largeDisplaysAreTablets()
	{
		// With the default qualifiers the display is not a tablet. Switching the running
		// configuration to a 1280x800 dp screen makes the same helper report one, so it reads the
		// configuration on each call.
		assertFalse(helper.IsTablet());
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-mdpi");
		assertTrue(helper.IsTablet());
	}

	@Test
	public void memoryFiguresComeFromTheActivityManager() throws Exception
	{
		ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		// Shifting by 20 multiplies by 1 MiB: 300 << 20 = 314572800 bytes available and 64 << 20 =
		// 67108864 bytes as the low-memory threshold.
		memoryInfo.availMem = 300L << 20;
		memoryInfo.threshold = 64L << 20;
		shadowOf(activityManager).setMemoryInfo(memoryInfo);
		assertEquals(300L << 20, helper.GetMemoryAvailable());
		assertEquals(64L << 20, helper.GetLowMemoryThreshold());

		// Pinning the pid lets the first process entry be recognised as this app; only the other
		// two count as background apps, which gives 2.
		ShadowProcess.setPid(1234);
		ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo("self", android.os.Process.myPid(), null);
		ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("other", 4242, null);
		ActivityManager.RunningAppProcessInfo another = new ActivityManager.RunningAppProcessInfo("another", 4343, null);
		shadowOf(activityManager).setProcesses(Arrays.asList(self, other, another));
		assertEquals(2, helper.GetNumBackgroundApps());
		// PSS figures in kB go into the test shadow's static table by pid. Own usage is the 90000
		// of this pid only, and background usage is the sum 1000 + 300 = 1300.
		ShadowProcessMemoryActivityManager.totalPssByPid.put(android.os.Process.myPid(), 90000);
		ShadowProcessMemoryActivityManager.totalPssByPid.put(4242, 1000);
		ShadowProcessMemoryActivityManager.totalPssByPid.put(4343, 300);
		assertEquals(90000, helper.GetMemoryUsage());
		assertEquals(1300, helper.GetBackgroundAppMemoryUsage());

		// Compares against the host's /proc/meminfo, so this test needs a Linux host. MemTotal is
		// in kB; stripping non-digits from "MemTotal: 2048 kB" leaves 2048, and * 1024 gives
		// 2097152 bytes.
		String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).stream().filter(l -> l.startsWith("MemTotal")).findFirst().get();
		assertEquals(Long.parseLong(memTotal.replaceAll("\\D", "")) * 1024, helper.GetTotalMemory());
	}

	@Test
	public void messagesAndUrlsStartTheirActivities()
	{
		// The email is sent through a chooser: the outer intent is ACTION_CHOOSER, and the email
		// itself, with subject, body, recipient array and text/plain type, travels in
		// EXTRA_INTENT.
		assertEquals(0, helper.LoadMessageWithEmailView("Hello", "Body", "a@example.com", "Send with"));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Hello", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", email.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("a@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("text/plain", email.getType());

		assertEquals(0, helper.LoadMessageWithTextMessageView("See you"));
		assertEquals("See you", shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body"));
		// With checkActivities on, starting an intent that nothing resolves throws
		// ActivityNotFoundException; the helper is expected to turn this into -1 instead of
		// letting it escape.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertEquals(-1, helper.LoadMessageWithTextMessageView("See you"));

		String url = "https://example.com/page";
		// CanOpenURL gives 0 until something resolves ACTION_VIEW for this exact URI, then 1;
		// OpenURL starts that VIEW intent with the URL as its data.
		assertEquals(0, helper.CanOpenURL(url));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), new ResolveInfo());
		assertEquals(1, helper.CanOpenURL(url));
		helper.OpenURL(url);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url, view.getDataString());
	}
}
