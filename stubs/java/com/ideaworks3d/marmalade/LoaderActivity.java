package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

/**
 * Stand-in for the Marmalade engine's loader activity; the engine itself is not rebuilt.
 * It loads the native stand-in (stubs/native/s3e.c), shows a plain view where the engine's
 * renderer would draw, and hands key events to the key listener that LoaderAPI holds.
 */
public class LoaderActivity extends Activity
{
	static
	{
		System.loadLibrary("s3e");
	}

	public static LoaderActivity m_Activity;
	public View m_View;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_Activity = this;
		m_View = new View(this);
		setContentView(m_View);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		View.OnKeyListener listener = LoaderAPI.topKeyListener();
		if (listener != null)
		{
			listener.onKey(m_View, event.getKeyCode(), event);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
