/*
 * Robolectric tests of ExtS8AndroidHelper's alert dialog and HTTP posting, checked through the
 * native calls that are logged under the "marmalade" tag. nativeCalls() reads those calls back as
 * strings, and s3eIMETest uses it as well. Dialogs appear only after the main looper is idled.
 * Network callbacks arrive from another thread, so waitFor polls the log for them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.android.mainactivity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ExtS8AndroidHelperTest
{
	private ActivityController<MainActivity> controller;
	private final ExtS8AndroidHelper helper = new ExtS8AndroidHelper();

	@Before
	public void launch()
	{
		controller = Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void destroy()
	{
		controller.destroy();
	}

	/** What the native stand-in reported through LoaderAPI.trace. */
	static List<String> nativeCalls()
	{
		// The tag matches the one LoaderAPI.trace writes, and contains checks see every call
		// logged so far in the test.
		return ShadowLog.getLogsForTag("marmalade").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	private AlertDialog showAlert(String json)
	{
		helper.showAlertView(json);
		// Idling runs the work queued on the main looper, so the dialog exists before
		// getLatestAlertDialog is read; that method gives null when nothing was shown.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void alertButtonsReportTheirIndexAndCancelReportsMinusOne()
	{
		String json = "{\"title\":\"Sale\",\"message\":\"Buy?\",\"buttonTitles\":[\"Yes\",\"No\",\"Later\"]}";
		// Button index 0 maps to the positive button, 1 to the negative and 2 to the neutral; each
		// click must report its own index to the callback.
		int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
		for (int index = 0; index < 3; index++)
		{
			AlertDialog dialog = showAlert(json);
			assertEquals("Sale", shadowOf(dialog).getTitle().toString());
			assertEquals("Buy?", shadowOf(dialog).getMessage().toString());
			dialog.getButton(buttons[index]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(nativeCalls().contains("showAlertViewCallback(" + index + ")"));
		}

		// Alerts are cancelable by default, and cancelling reports -1 instead of a button index.
		AlertDialog dialog = showAlert(json);
		assertTrue(shadowOf(dialog).isCancelable());
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(nativeCalls().contains("showAlertViewCallback(-1)"));

		// "cancelable":0 in the JSON turns cancelling off.
		assertFalse(shadowOf(showAlert("{\"buttonTitles\":[\"OK\"],\"cancelable\":0}")).isCancelable());

		// The reset clears the last dialog, so a null after bad JSON shows that no dialog was
		// made, not merely a stale one.
		ShadowAlertDialog.reset();
		assertNull(showAlert("{not json"));
	}

	@Test
	public void httpsPostReportsHeadersBodyAndFinishByTag() throws Exception
	{
		// Port 0 lets the system pick a free port. The handler appends the body and then the
		// method, so a POST of "score=10" records "score=10POST".
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		StringBuilder received = new StringBuilder();
		server.createContext("/", exchange -> {
			received.append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).append(exchange.getRequestMethod());
			byte[] body = "hello world".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/score";
		try
		{
			// The tag 7 is echoed in every callback for this request, which is how the checks pick
			// out its calls.
			helper.connectHTTPS(url, "score=10", 7);
			waitFor("didFinishLoadingHTTPSData(7)");
		}
		finally
		{
			server.stop(0);
		}
		assertEquals("score=10POST", received.toString());
		List<String> calls = nativeCalls();
		// The response callback carries tag, URL, content type, length 11 (the bytes of "hello
		// world") and null as its last field.
		assertTrue(calls.contains("onReceiveHTTPSResponse(7, " + url + ", text/plain, 11, null)"));
		// The body may arrive in several data calls. Searching for ", " from index 22, just past
		// "onReceiveHTTPSData(7, ", skips the field after the tag and finds the separator before
		// the chunk. length() - 1 drops the closing parenthesis, and joining the chunks must
		// rebuild the whole body.
		String body = calls.stream().filter(call -> call.startsWith("onReceiveHTTPSData(7, "))
				.map(call -> call.substring(call.indexOf(", ", 22) + 2, call.length() - 1)).collect(Collectors.joining());
		assertEquals("hello world", body);

		int closedPort;
		// Binding to port 0 and closing at once yields a port with nothing listening, so the
		// second request is refused and must report a ConnectException under tag 9.
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		helper.connectHTTPS("http://127.0.0.1:" + closedPort + "/", "", 9);
		waitFor("didFailWithError(9, java.net.ConnectException");
	}

	private static void waitFor(String callPrefix) throws InterruptedException
	{
		// Polls up to 500 times at 10 ms, about 5 seconds; the final assert uses the prefix as its
		// message, so a timeout names the missing call.
		for (int i = 0; i < 500 && nativeCalls().stream().noneMatch(call -> call.startsWith(callPrefix)); i++) Thread.sleep(10);
		assertTrue(callPrefix, nativeCalls().stream().anyMatch(call -> call.startsWith(callPrefix)));
	}
}
