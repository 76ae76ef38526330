package com.ideaworks3d.marmalade;

import android.util.Log;
import android.view.View;

import java.util.ArrayDeque;

/**
 * Stand-in for the Marmalade engine's LoaderAPI, with only the members that this project uses.
 */
public class LoaderAPI
{
	private static final ArrayDeque<View.OnKeyListener> s_KeyListeners = new ArrayDeque<View.OnKeyListener>();

	public static LoaderActivity getActivity()
	{
		return LoaderActivity.m_Activity;
	}

	public static void trace(String message)
	{
		Log.i("marmalade", message);
	}

	public static void pushKeyListener(View.OnKeyListener listener)
	{
		s_KeyListeners.push(listener);
	}

	public static void popKeyListener()
	{
		s_KeyListeners.poll();
	}

	static View.OnKeyListener topKeyListener()
	{
		return s_KeyListeners.peek();
	}
}
