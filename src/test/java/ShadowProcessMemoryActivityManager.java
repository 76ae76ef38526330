import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Test shadow, registered for every test in robolectric.properties: gives the ActivityManager the
 * per-process memory figures (total PSS in kB by pid) that Robolectric's own shadow does not have.
 */
@Implements(ActivityManager.class)
public class ShadowProcessMemoryActivityManager extends ShadowActivityManager
{
	/**
	 * Static and never cleared, so pids set by one test still answer in later ones.
	 */
	public static final Map<Integer, Integer> totalPssByPid = new HashMap<Integer, Integer>();

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids)
	{
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++)
		{
			infos[i] = new Debug.MemoryInfo();
			// A new MemoryInfo holds zeros, so the figure placed in otherPss is what getTotalPss()
			// returns; an unknown pid reads 0.
			infos[i].otherPss = totalPssByPid.getOrDefault(pids[i], 0);
		}
		return infos;
	}
}
