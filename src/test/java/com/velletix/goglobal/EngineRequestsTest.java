/*
 * Plays the engine's side of the app's engine callbacks: a single-thread executor calls the
 * NativeInterface "FromNative" entry points. Several of these block until the user answers a
 * dialog shown on the main thread. ask() submits the call and runs the main looper through waitFor
 * until a new dialog shows. answer() runs the looper until the blocked call returns its value. The
 * single test works on a session opened by HostSessionTest.connect.
 */
package com.velletix.goglobal;

import static com.velletix.goglobal.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.engine.NativeEngineStandIn;

/** The test plays the engine's part where the engine calls into the app. */
@RunWith(RobolectricTestRunner.class)
public class EngineRequestsTest {
	/**
	 * One thread keeps the engine calls in order; it is shut down after each test so a blocked
	 * call does not outlive it.
	 */
	final ExecutorService engineThread = Executors.newSingleThreadExecutor();

	@After
	public void stop() {
		engineThread.shutdownNow();
	}

	/** Runs a blocking engine call, waits for the dialog it raises, and returns both. */
	<T> Future<T> ask(Callable<T> call) {
		// The dialog showing before the call, kept so the wait can tell when a new one appears.
		Dialog before = ShadowDialog.getLatestDialog();
		Future<T> answer = engineThread.submit(call);
		// waitFor idles the main looper, which lets the call posted from the engine thread raise
		// its dialog.
		waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		return answer;
	}

	<T> T answer(Future<T> future) {
		waitFor("the answer", future::isDone);
		try {
			return future.get();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	int messageBox(int type, int button) {
		// Shows a message box of the given type, presses the given button, and returns the int the
		// engine call receives.
		Future<Integer> result = ask(() -> NativeInterface.messageBoxFromNative("Title", "Message", type));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		return answer(result);
	}

	static void write(File file, String text) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	@Test
	public void engineRequestsAreAnswered() throws Exception {
		GoGlobalActivity activity = HostSessionTest.connect("office.example", "");

		// message boxes: OK 0, Yes 0, No 1
		assertEquals(0, messageBox(0, DialogInterface.BUTTON_NEUTRAL));
		assertEquals(0, messageBox(4, DialogInterface.BUTTON_POSITIVE));
		assertEquals(1, messageBox(4, DialogInterface.BUTTON_NEGATIVE));

		// SSL prompt with the certificate files the engine writes
		String root = NativeInterface.getSSLFilePathFromNative();
		// The SSL file path is the app's files folder; the test writes certificate files there for
		// the later prompts.
		assertEquals(activity.getFilesDir().getAbsolutePath(), root);
		Future<Boolean> no = ask(() -> NativeInterface.showSSLDlgFromNative(false, true, true, "cert"));
		UISSLDialog withoutFiles = (UISSLDialog) ShadowDialog.getLatestDialog();
		clickText(withoutFiles.getWindow().getDecorView(), "View Certificate");
		// With no certificate files present, viewing the certificate yields no data.
		assertTrue(withoutFiles.m_CertFileData.isEmpty());
		clickText(withoutFiles.getWindow().getDecorView(), "OK");
		clickText(withoutFiles.getWindow().getDecorView(), "No");
		assertFalse(answer(no));
		write(new File(root, "certReadable0"), "Issuer: Test CA\nSubject: office.example\n");
		write(new File(root, "certData0"), "CERTDATA");
		Future<Boolean> yes = ask(() -> NativeInterface.showSSLDlgFromNative(false, true, true, "cert"));
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes");
		assertTrue(answer(yes));
		Future<Boolean> install = ask(() -> NativeInterface.showSSLDlgFromNative(false, true, true, "cert"));
		UISSLDialog ssl = (UISSLDialog) ShadowDialog.getLatestDialog();
		clickText(ssl.getWindow().getDecorView(), "View Certificate");
		// The first value parsed from certReadable0 is the text after "Issuer:".
		assertEquals("Test CA", ssl.m_CertFileData.get(0).data.get(0).value);
		// Installing asks for confirmation and then copies certData0's bytes into
		// GGGlobalCertFile.cer.
		clickText(ssl.getWindow().getDecorView(), "Install Certificate");
		waitFor("the confirmation", () -> ShadowDialog.getLatestDialog() instanceof UIMessageBox);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertTrue(answer(install));
		assertEquals("CERTDATA", new String(Files.readAllBytes(new File(root, "GGGlobalCertFile.cer").toPath()), "UTF-8"));

		// reconnect box: shows, Cancel goes to the engine, which dismisses it
		NativeInterface.reconnectMessageBoxFromNative("Reconnecting", true, 7, 1);
		idle(0);
		UIMessageBox reconnect = (UIMessageBox) ShadowDialog.getLatestDialog();
		assertTrue(reconnect.isShowing());
		reconnect.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor("the dismissal", () -> !reconnect.isShowing());
		assertTrue(NativeEngineStandIn.calls().contains("reconnect 1 7"));

		// print: the engine's PDF in the print folder opens through the chooser
		String printPath = NativeInterface.getPrintFilePathFromNative();
		write(new File(printPath, "job.pdf"), "%PDF-1.4");
		// Printing returns 0 and starts a chooser wrapping a view intent whose URI goes through
		// the app's file provider.
		assertEquals(0, NativeInterface.printFromNative(printPath + "/job.pdf"));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.velletix.goglobal.fileprovider", view.getData().getAuthority());
		NativeInterface.clearPrintFilesFromNative();
		// Clearing print files leaves the print folder empty.
		assertEquals(0, new File(printPath).list().length);

		// texts, names and numbers the engine asks for
		assertEquals(activity.getString(R.string.ec_session_shadow_version_not_compatible), NativeInterface.getErrorStringFromNative(1));
		assertEquals(activity.getString(R.string.ec_max_users_exceeded), NativeInterface.getErrorStringFromNative(19));
		// The codes 1 and 19 map to app strings, while 20 falls back to "Default Error".
		assertEquals("Default Error", NativeInterface.getErrorStringFromNative(20));
		String uuid = NativeInterface.getUUIDFromNative();
		// Two calls return the same UUID.
		assertEquals(uuid, NativeInterface.getUUIDFromNative());
		assertTrue(new File(NativeInterface.getLogDirectoryFromNative()).isDirectory());
		// The device name the engine receives contains no spaces, parentheses or square brackets.
		assertFalse(NativeInterface.getDeviceNameFromNative().matches(".*[ ()\\[\\]].*"));
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		// The IP address is read from the Wi-Fi DHCP info, which is set here through the
		// WifiManager shadow.
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		assertEquals("127.0.0.1", NativeInterface.getIPAddressFromNative());
		HostScreenView screen = HostConnecter.m_GGScreenView;
		// The session size is the size of the host screen's bitmap, and the engine draws into that
		// same bitmap.
		assertEquals(screen.getBitmap().getWidth(), NativeInterface.getSessionWidthFromNative());
		assertEquals(screen.getBitmap().getHeight(), NativeInterface.getSessionHeightFromNative());
		assertSame(screen.getBitmap(), NativeInterface.getDrawingBitmapFromNative());
		NativeInterface.clearBitmapFromNative();
		// Clearing is posted, so the looper runs before the pixel is checked for 0.
		idle(0);
		assertEquals(0, screen.getBitmap().getPixel(5, 5));
	}
}
