import android.content.Context;
import android.graphics.Canvas;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.ideaworks3d.marmalade.LoaderActivity;

import java.io.UnsupportedEncodingException;

////////////////////////////////////////////////////////////////////////////////////////
//               Implementation of the s3eIME system
////////////////////////////////////////////////////////////////////////////////////////

public class s3eIME implements View.OnKeyListener {

	private boolean m_Pausing;

	// Storage for message view to extract the IME content from
	private s3eDummyView m_View = new s3eDummyView();

	// Flag indicating if IME is active
	private boolean m_Editing;

	// Flag indicating if IME is in "bypass" mode
	private boolean m_Bypass;

	// Various getint/setint arguments
	public static final int CURSOR_POS = 0;
	/**
	 * These property IDs must match the values the native side passes.
	 */
	public static final int BUFFER_LEN = 1;
	public static final int SELECTION_END = 2;
	public static final int BYPASS_IME = 3;
	public static final int SESSION_ACTIVE = 4;

	// Methods implemented in C (register callback)
	public native void bufferChanged();
	public native void keyboardDismissed();
	public native boolean onKeyEventNative(int keyCode_,int state_);

	// Class used to extract IME data from the view
	private class s3eDummyView extends EditText {
		/**
		 * Drawing goes to this offscreen canvas, so the view never paints.
		 */
		private Canvas dummy = new Canvas();

		public s3eDummyView() {
			// LoaderActivity.m_Activity must be set before an s3eIME is created.
			super(LoaderActivity.m_Activity);
			LoaderAPI.trace("Created s3eDummyView");

			this.setFocusable(true);
			this.setWillNotDraw(true);

			this.setRawInputType(InputType.TYPE_NULL);
			this.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		}

		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event) {
			LoaderAPI.trace("onKeyPreIme = " + keyCode);

			// Check for pressing BACK to dismiss keyboard
			if (keyCode == KeyEvent.KEYCODE_BACK && m_Editing) {
				keyboardDismissed();
			}

			return false;
		}

		@Override
		protected void onTextChanged(CharSequence text,	int start, int lengthBefore, int lengthAfter) {
			LoaderAPI.trace("COMMITED TEXT: " + this.getText().toString());

			// setText also lands here, but native is told only during a session.
			if (m_Editing) {
				bufferChanged();
			}
		}

		// Reject all draw calls (not a real view!)
		protected void onDraw(Canvas c) {
			LoaderAPI.trace("calling onDraw with dummy");
			super.onDraw(dummy);
		}

		// Prevent default weird behaviour
		@Override
		protected void onMeasure(int widthMeasureSpec,
								 int heightMeasureSpec) {
			// A fixed 400 × 400 size, whatever the measure specs.
			setMeasuredDimension(400, 400);
		}
	}

	public s3eIME() {
		// Use a class different to the view as container that has
		// the correct layout specs, do not want to pollute the real view
		RelativeLayout container = new RelativeLayout(LoaderActivity.m_Activity);
		RelativeLayout.LayoutParams p =	new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		// Negative side margins extend the view 500 px past each edge of the container.
		p.setMargins(-500, 0, -500, 0);

		container.addView(m_View, p);

		// Add the container to the hierarchy
		LoaderAPI.trace("Added view to view hierarchy");
		LoaderActivity.m_Activity.addContentView(container,
											new ViewGroup.LayoutParams(
											ViewGroup.LayoutParams.FILL_PARENT,
											ViewGroup.LayoutParams.FILL_PARENT));
		m_Bypass = false;
	}

	////////////////////////////////////////////////////////////////////////////////////////
	//               Implementation of the s3eSystem interface
	////////////////////////////////////////////////////////////////////////////////////////

	// Get various ints from IME
	public int s3eIMEGetInt(int systemProperty_) {
		switch (systemProperty_) {
			case CURSOR_POS: return m_View.getSelectionStart();
			case SELECTION_END: return m_View.getSelectionEnd();
			case BUFFER_LEN: {
				String buffer = s3eIMEGetBuffer();
				byte[] encodedString = null;
				try {
					// BUFFER_LEN counts UTF-8 bytes, while cursor and selection use UTF-16 chars;
					// e.g. "é" is 1 char but 2 bytes.
					encodedString = buffer.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					return -1;
				}
				return encodedString.length;
			}
			case BYPASS_IME: return (m_Bypass ? 1 : 0);
			case SESSION_ACTIVE: return (m_Editing ? 1 : 0);
			default: return -1;
		}
	}

	// Set various ints from IME
	public int s3eIMESetInt(int systemProperty_, int value_) {
		// Return codes: 1 for a negative value, 2 for a cursor past the end, 4 for a selection end
		// past the end, 3 for any other property. BUFFER_LEN and SESSION_ACTIVE are read-only.
		if (value_ < 0) return 1;

		switch (systemProperty_) {
			case CURSOR_POS: {
				int len = s3eIMEGetBuffer().length();

				LoaderAPI.trace("Setting cursor position to " + value_ + " (buffer len " + len + ")");
				if(value_ > len) return 2;

				m_View.clearComposingText();
				m_View.setSelection(value_);
				return 0;
			}
			case SELECTION_END: {
				if(value_ > s3eIMEGetBuffer().length()) return 4;

				m_View.clearComposingText();
				m_View.extendSelection(value_);
				return 0;
			}
			case BYPASS_IME: {
				m_Bypass = value_ != 0;
				return 0;
			}
			default: return 3;
		}
	}

	// Get the entire IME's text buffer
	public String s3eIMEGetBuffer() {
		return m_View.getText().toString();
	}

	// Set the entire IME's text buffer
	public boolean s3eIMESetBuffer(String strBuffer_) {
		m_View.setText(strBuffer_);
		// Puts the cursor after the last char; a null buffer throws here.
		m_View.setSelection(strBuffer_.length());
		return true;
	}

	////////////////////////////////////////////////////////////////////////////////////////
	//               Methods for use by C / Java
	////////////////////////////////////////////////////////////////////////////////////////

	// Always reports the key as unhandled
	public boolean onKey(View view, int keyCode_, KeyEvent event_) {
		LoaderAPI.trace("onKey = " + keyCode_);
		switch (event_.getAction()) {
			case KeyEvent.ACTION_DOWN:
			{
				// In bypass mode keys go to the main loader view instead of the hidden edit text.
				if (m_Bypass) {
					LoaderActivity.m_Activity.m_View.onKeyDown(keyCode_, event_);
				}
				else {
					// Ignore backspace, will be taken care of later
					if (keyCode_ != KeyEvent.KEYCODE_DEL)
						m_View.onKeyDown(keyCode_, event_);
				}
				if (m_Editing) {
					// State 1 means key down, 0 key up, sent only during a session.
					onKeyEventNative(keyCode_, 1);
				}
				break;
			}
			case KeyEvent.ACTION_UP:
			{
				if (m_Bypass) {
					LoaderActivity.m_Activity.m_View.onKeyUp(keyCode_, event_);
				}
				else {
					// Ignore backspace, will be taken care of later
					if (keyCode_ != KeyEvent.KEYCODE_DEL)
						m_View.onKeyUp(keyCode_, event_);
				}
				if (m_Editing) {
					onKeyEventNative(keyCode_, 0);
				}
				break;
			}
			default:
			{
				break;
			}
		}

		return false;
	}

	public int s3eIMEStartSession() {
		LoaderAPI.trace("Starting IME Session");

		int ret;

		// A second start returns 1 and pushes no listener, keeping pushes and pops balanced with
		// s3eIMEEndSession.
		if(m_Editing) {
			ret = 1;
		} else {
			LoaderAPI.pushKeyListener(this);
			LoaderAPI.trace("Setting up view");
			m_Editing = true;
			ret = 0;

			m_View.requestFocus();

			InputMethodManager imm = (InputMethodManager)LoaderActivity.m_Activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
			imm.showSoftInput(m_View, InputMethodManager.SHOW_FORCED);
		}
		return ret;
	}

	public int s3eIMEEndSession() {
		// Ending with no active session does nothing and still returns 0.
		if(m_Editing) {
			m_Editing = false;
			LoaderAPI.popKeyListener();

			LoaderAPI.trace("Ending IME Session");
			InputMethodManager imm = (InputMethodManager)LoaderActivity.m_Activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(m_View.getWindowToken(), 0);
		}
		return 0;
	}
}
