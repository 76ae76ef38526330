/*
 * Bridges two features to native code. showAlertView builds an AlertDialog from a JSON description
 * on the UI thread and reports the chosen button through showAlertViewCallback. connectHTTPS sends
 * a POST body to a URL on a new thread. It reports back through calls that all carry the caller's
 * tag: response headers first, then one call per data chunk, then a finish call, or a failure call
 * at any point.
 */
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.ideaworks3d.marmalade.LoaderAPI;

import java.io.BufferedInputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

class ExtS8AndroidHelper{
	private native void onReceiveHTTPSData(final int tag, final byte[] data, final int len);
	private native void onReceiveHTTPSResponse(final int tag, final String url, final String contentType, final int contentLength, final String contentEncoding);
	private native void didFinishLoadingHTTPSData(final int tag);
	private native void didFailWithError(final int tag, final String msg);
	
	native void showAlertViewCallback(final int idx);
	

	//***************************************************************************
	// S8Alert
	//
	public void showAlertView(final String jsonDialogInfo) {
		// An AlertDialog must be built and shown on the UI thread, so the work is posted there
		// from whatever thread native code calls on.
		LoaderAPI.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				showAlertViewOnUiThread(jsonDialogInfo);
			}
		});
	}
	private void showAlertViewOnUiThread(final String jsonDialogInfo) {
		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(LoaderAPI.getActivity());
			org.json.JSONObject dialogInfo = new org.json.JSONObject(jsonDialogInfo);
			alert.setTitle(dialogInfo.optString("title")).setMessage(dialogInfo.optString("message"));
			org.json.JSONArray buttonTitles = dialogInfo.optJSONArray("buttonTitles");
			if (buttonTitles != null) {
				// Cancel handling and the cancelable flag apply only when buttonTitles exists;
				// cancelable defaults to true, any nonzero int enables it, and a cancel is
				// reported as index -1.
				alert.setCancelable(dialogInfo.has("cancelable") ? (dialogInfo.optInt("cancelable") != 0) : true);
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showAlertViewCallback(-1);
					}
				});
				// Cases fall through: three titles add neutral (2), negative (1) and positive (0)
				// buttons, and lengths other than 1 to 3 add no buttons.
				switch (buttonTitles.length()) {
				case 3: {
					alert.setNeutralButton(buttonTitles.optString(2), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showAlertViewCallback(2);
						}
					});
				}
				case 2: {
					alert.setNegativeButton(buttonTitles.optString(1), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showAlertViewCallback(1);
						}
					});
				}
				case 1: {
					alert.setPositiveButton(buttonTitles.optString(0), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showAlertViewCallback(0);
						}
					});
					break;
				}
				}
			}
			alert.create().show();
		} catch (Exception e) {
			Log.d("marmalade", e.toString(), e);
		}
	}
	
	
	public   void connectHTTPS(final String urlString, final String postBuffer, final int tag){
		new Thread()
        {
            public void run() 
            {
            	try
            	{
	                URL url = new URL(urlString);
	                URLConnection conn = url.openConnection();
	                // Enables a request body, which for HTTP(S) URLs makes the request a POST.
	                conn.setDoOutput(true);
	                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
	                wr.write(postBuffer);
	                wr.flush();
	                wr.close();
	
	                // Headers are read after the body is written, once the response is available;
	                // this and every later callback run on this worker thread.
	                onReceiveHTTPSResponse(tag, urlString, conn.getContentType(), conn.getContentLength(), conn.getContentEncoding());
	                BufferedInputStream rd = new BufferedInputStream(conn.getInputStream());
	                byte[] readbufs = new byte[4096];
	                int nbytes;
	                // read returns -1 at end of stream; the same 4096-byte buffer is passed on
	                // each call, with only its first nbytes valid.
	                while ((nbytes = rd.read(readbufs, 0, readbufs.length)) >= 0)
	                	onReceiveHTTPSData(tag, readbufs, nbytes);
	                rd.close();
	
	                didFinishLoadingHTTPSData(tag);
            	} catch(Exception e)
            	{
            		// Any exception, including an error status raised by getInputStream, ends the
            		// request here instead of with didFinishLoadingHTTPSData.
            		didFailWithError(tag, e.toString());
            	}
            }
        }.start();
	}
}
