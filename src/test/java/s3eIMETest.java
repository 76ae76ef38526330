/*
 * Robolectric tests of s3eIME text-input sessions and buffer properties on a launched
 * MainActivity. press() sends keys through the decor view's pre-IME and normal dispatch, as a
 * window does. The effects are checked on the buffer and on the native calls logged under
 * "marmalade", read through ExtS8AndroidHelperTest.nativeCalls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.android.mainactivity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class s3eIMETest
{
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private s3eIME ime;

	@Before
	public void launch()
	{
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		ime = new s3eIME();
	}

	@After
	public void destroy()
	{
		// Ending the session here keeps a session that a test left open from carrying into the
		// next test.
		ime.s3eIMEEndSession();
		controller.destroy();
	}

	/** A key press as the window delivers it: first before the IME, then to the activity. */
	private void press(int keyCode)
	{
		// Idling first runs the work queued on the main looper before the key arrives.
		shadowOf(Looper.getMainLooper()).idle();
		View window = activity.getWindow().getDecorView();
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
		{
			KeyEvent event = new KeyEvent(action, keyCode);
			window.dispatchKeyEventPreIme(event);
			window.dispatchKeyEvent(event);
		}
	}

	@Test
	public void aSessionTypesKeysIntoTheBufferAndReportsThem()
	{
		assertEquals(0, ime.s3eIMEStartSession());
		// A second start while a session is active returns 1 instead of 0.
		assertEquals(1, ime.s3eIMEStartSession());
		assertEquals(1, ime.s3eIMEGetInt(s3eIME.SESSION_ACTIVE));
		press(KeyEvent.KEYCODE_H);
		press(KeyEvent.KEYCODE_I);
		assertEquals("hi", ime.s3eIMEGetBuffer());
		assertTrue(ExtS8AndroidHelperTest.nativeCalls().contains("bufferChanged()"));
		// Each key is reported twice: 1 for down and 0 for up.
		assertTrue(ExtS8AndroidHelperTest.nativeCalls().contains("onKeyEventNative(" + KeyEvent.KEYCODE_I + ", 1)"));
		assertTrue(ExtS8AndroidHelperTest.nativeCalls().contains("onKeyEventNative(" + KeyEvent.KEYCODE_I + ", 0)"));

		final int[] loaderViewKey = {0};
		// The replacement view records the key it receives. With BYPASS_IME set to 1, X must reach
		// this view and leave the buffer at "hi".
		activity.m_View = new View(activity)
		{
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event)
			{
				loaderViewKey[0] = keyCode;
				return true;
			}
		};
		ime.s3eIMESetInt(s3eIME.BYPASS_IME, 1);
		press(KeyEvent.KEYCODE_X);
		assertEquals(KeyEvent.KEYCODE_X, loaderViewKey[0]);
		assertEquals("hi", ime.s3eIMEGetBuffer());

		press(KeyEvent.KEYCODE_BACK);
		assertTrue(ExtS8AndroidHelperTest.nativeCalls().contains("keyboardDismissed()"));

		ime.s3eIMEEndSession();
		// Clearing the log means that any onKeyEventNative found afterwards must have come from Y,
		// which should not be reported once the session has ended.
		ShadowLog.clear();
		press(KeyEvent.KEYCODE_Y);
		assertFalse(ExtS8AndroidHelperTest.nativeCalls().stream().anyMatch(call -> call.startsWith("onKeyEventNative")));
	}

	@Test
	public void propertiesReadAndSetTheBufferWithTheirErrorCodes()
	{
		ime.s3eIMESetBuffer("caf\u00e9");
		// "café" holds four characters, so the cursor sits at 4. The length counts UTF-8 bytes: é
		// takes 2 bytes, so 3 + 2 = 5.
		assertEquals(4, ime.s3eIMEGetInt(s3eIME.CURSOR_POS));
		assertEquals(5, ime.s3eIMEGetInt(s3eIME.BUFFER_LEN));

		assertEquals(0, ime.s3eIMESetInt(s3eIME.CURSOR_POS, 1));
		assertEquals(0, ime.s3eIMESetInt(s3eIME.SELECTION_END, 3));
		assertEquals(1, ime.s3eIMEGetInt(s3eIME.CURSOR_POS));
		assertEquals(3, ime.s3eIMEGetInt(s3eIME.SELECTION_END));

		// Each rejection has its own code: a cursor of -1 gives 1, a cursor of 5 past the 4
		// characters gives 2, a selection end of 5 gives 4, and setting BUFFER_LEN gives 3. None
		// of these move the cursor from 1.
		assertEquals(1, ime.s3eIMESetInt(s3eIME.CURSOR_POS, -1));
		assertEquals(2, ime.s3eIMESetInt(s3eIME.CURSOR_POS, 5));
		assertEquals(4, ime.s3eIMESetInt(s3eIME.SELECTION_END, 5));
		assertEquals(3, ime.s3eIMESetInt(s3eIME.BUFFER_LEN, 2));
		assertEquals(1, ime.s3eIMEGetInt(s3eIME.CURSOR_POS));
	}
}
