package com.velletix.goglobal;

import static com.velletix.goglobal.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.engine.NativeEngineStandIn;
import stubs.gateway.GatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
	GatewayStandIn gateway;

	@Before
	public void startGateway() throws Exception {
		gateway = new GatewayStandIn(0, Collections.singletonMap("ann", "secret"), Arrays.asList("Notepad", "Calc"));
		gateway.start();
		// Clears the recorded engine calls so the per-test counts of "-sessionid 1" start at zero.
		NativeEngineStandIn.clearCalls();
	}

	@After
	public void stopGateway() {
		gateway.stop();
	}

	/** Saves a gateway entry and presses Connect on it; returns the dialog that was used. */
	static ConnectionDialog connectGateway(GoGlobalActivity activity, String user, String password, int port) {
		SettingsAndInfoTest.setAllowGateways(activity, true);
		ConnectionsScreenTest.add(activity, true, "127.0.0.1", "Gate", Integer.toString(port));
		item(activity, "Gate").performClick();
		ConnectionDialog dialog = (ConnectionDialog) ShadowDialog.getLatestDialog();
		// In view mode the left button switches to edit; Save stores the credentials, and in the
		// reopened view dialog the right button connects.
		dialog.leftButton.performClick();
		dialog.user.setText(user);
		dialog.password.setText(password);
		dialog.rightButton.performClick();
		item(activity, "Gate").performClick();
		dialog.rightButton.performClick();
		return dialog;
	}

	static List<ApplicationItem> applications(GoGlobalActivity activity) {
		return find(activity.m_GatewayConnecter.appView.gridView, ApplicationItem.class);
	}

	static void waitForApplications(GoGlobalActivity activity) {
		// All three checks are needed: the connection object exists, both application cells are
		// present, and the progress dialog is gone.
		waitFor("the applications", () -> activity.m_GatewayConnecter != null
				&& applications(activity).size() == 2 && !activity.m_GatewayConnecter.appView.m_bConnectingProgressDlgVisible);
	}

	static String errorMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The message of the newest alert, or null when no alert has been shown.
		return alert == null ? null : shadowOf(alert).getMessage().toString();
	}

	@Test
	public void gatewaySessionsApplicationsTasksAndLogout() {
		// A session opened before login is found at login and resumed in the background.
		gateway.openSession("ann", "Notepad");
		GoGlobalActivity activity = start();
		connectGateway(activity, "ann", "secret", gateway.port());
		waitForApplications(activity);
		GatewayConnection connection = activity.m_GatewayConnecter;
		assertSame(connection.appView, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));

		// the suspended session was resumed in the background and left its task
		assertTrue(NativeEngineStandIn.calls().contains("start -h 127.0.0.1 -authority ann@gateway -credentials "
				+ java.util.Base64.getEncoder().encodeToString("ann:host1:1".getBytes()) + " -sessionid 1 -hp 491 "));
		waitFor("the resumed task", () -> activity.m_TaskView.items.size() == 1);
		assertEquals(1, activity.m_TaskView.items.get(0).sessionId);
		for (ApplicationItem app : applications(activity)) {
			assertTrue(app.label.getText().toString().matches("Notepad|Calc"));
			assertTrue(app.icon.getDrawable() instanceof BitmapDrawable);
		}

		// a published application opens a host session; leaving it returns to the list
		clickText(connection.appView.gridView, "Calc");
		waitFor("the Calc session", () -> activity.m_HostConnecter != null && NativeEngineStandIn.calls().contains("start -h 127.0.0.1 -authority ann@gateway -credentials "
				+ java.util.Base64.getEncoder().encodeToString("ann:host1:2".getBytes()) + " -sessionid 2 -hp 491 -a Calc "));
		assertEquals(2, gateway.sessionsOf("ann").size());
		waitFor("the Calc connection", () -> !activity.m_HostConnecter.m_ConnectingProgress.isShowing());
		// Disconnecting the host session returns to the same applications view object.
		HostConnecter.m_GGToolbarView.m_DisconnectButton.performClick();
		waitFor("the applications screen", () -> activity.m_HostConnecter == null);
		assertSame(connection.appView, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));

		// closing the first session's task from the list goes through its host
		waitFor("both tasks", () -> activity.m_TaskView.items.size() == 2);
		// Picks the task for session 1 whatever order the two tasks are listed in.
		TaskItemView notepad = activity.m_TaskView.items.get(0).sessionId == 1 ? activity.m_TaskView.items.get(0) : activity.m_TaskView.items.get(1);
		connection.appView.footer.rightButton.performClick();
		// A down and an up at the same point 50 ms apart act as a tap, which reopens session 1,
		// its second start command.
		notepad.dispatchTouchEvent(HostSessionTest.touch(MotionEvent.ACTION_DOWN, 500, 10, 10));
		notepad.dispatchTouchEvent(HostSessionTest.touch(MotionEvent.ACTION_UP, 550, 10, 10));
		waitFor("the Notepad session", () -> activity.m_HostConnecter != null && !activity.m_HostConnecter.m_ConnectingProgress.isShowing()
				&& NativeEngineStandIn.calls().stream().filter(c -> c.contains("-sessionid 1 ")).count() == 2);
		assertEquals("1", activity.currentGatewaySessionId);
		HostConnecter.m_GGToolbarView.m_DisconnectButton.performClick();
		waitFor("the applications screen", () -> activity.m_HostConnecter == null);
		connection.appView.footer.rightButton.performClick();
		// A 240 px move over 40 ms acts as a swipe; confirming it closes the task, which starts
		// session 1 a third time.
		notepad.dispatchTouchEvent(HostSessionTest.touch(MotionEvent.ACTION_DOWN, 1000, 10, 10));
		notepad.dispatchTouchEvent(HostSessionTest.touch(MotionEvent.ACTION_MOVE, 1020, 100, 10));
		notepad.dispatchTouchEvent(HostSessionTest.touch(MotionEvent.ACTION_UP, 1040, 250, 10));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the closed task", () -> !activity.m_TaskView.items.contains(notepad) && activity.m_HostConnecter == null
				&& NativeEngineStandIn.calls().stream().filter(c -> c.contains("-sessionid 1 ")).count() == 3);

		// logout and close: the gateway destroys the sessions and the connections screen returns
		connection.appView.leftFooterButtonPressed();
		// The neutral button logs out and closes, so the gateway ends every session of the user.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor("the connections screen", () -> activity.m_GatewayConnecter == null);
		assertTrue(gateway.sessionsOf("ann").isEmpty());
		assertFalse(gateway.isLoggedIn("ann"));
		assertEquals("ConnectionsView", ConnectionsScreenTest.content(activity));
	}

	@Test
	public void logoutSuspendKeepsTheSessions() {
		GoGlobalActivity activity = start();
		connectGateway(activity, "ann", "secret", gateway.port());
		waitForApplications(activity);
		clickText(activity.m_GatewayConnecter.appView.gridView, "Notepad");
		waitFor("the Notepad session", () -> activity.m_HostConnecter != null && !activity.m_HostConnecter.m_ConnectingProgress.isShowing());
		activity.onBackPressed();
		activity.onBackPressed();
		waitFor("the applications screen", () -> activity.m_HostConnecter == null);

		// Back on the applications screen asks how to leave; the positive button logs out but
		// keeps the sessions.
		activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the connections screen", () -> activity.m_GatewayConnecter == null);
		assertEquals(1, gateway.sessionsOf("ann").size());
		assertFalse(gateway.isLoggedIn("ann"));
	}

	@Test
	public void urlOpensAGatewayWithItsCredentials() {
		// The launch URL carries the gateway address (g), port (hp), user (u) and password (p).
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("URL", "g=127.0.0.1&hp=" + gateway.port() + "&u=ann&p=secret");
		GoGlobalActivity activity = launch(intent).get();
		idle(GoGlobalActivity.SPLASH_TIMER);
		waitForApplications(activity);
		assertTrue(gateway.isLoggedIn("ann"));
	}

	@Test
	public void aSuspendedSessionThatCannotBeResumedDoesNotHoldUpTheList() {
		gateway.openSession("ann", "Notepad");
		// With the session's host down, the applications still list and no task appears.
		gateway.takeHostDown("host1");
		GoGlobalActivity activity = start();
		connectGateway(activity, "ann", "secret", gateway.port());
		waitForApplications(activity);
		assertTrue(activity.m_TaskView.items.isEmpty());
	}

	@Test
	public void failuresAreReported() {
		GoGlobalActivity activity = start();
		connectGateway(activity, "ann", "wrong", gateway.port());
		waitFor("the login failure", () -> activity.m_GatewayConnecter == null && errorMessage() != null);
		// A wrong password reports the login-failed text followed by " : 401".
		assertEquals(activity.getString(R.string.gateway_error_login_failed) + " : 401", errorMessage());

		int closedPort = gateway.port();
		// The stopped gateway leaves its port closed, and resetting the alerts makes errorMessage
		// report only the new failure.
		gateway.stop();
		ShadowAlertDialog.reset();
		connectGateway(activity, "ann", "secret", closedPort);
		waitFor("the connection failure", () -> activity.m_GatewayConnecter == null && errorMessage() != null);
		assertTrue(errorMessage().startsWith(activity.getString(R.string.gateway_error_login_exception) + " : "));
	}

	@Test
	public void credentialsDialogAsksForAUserName() {
		GoGlobalActivity activity = start();
		// With no stored credentials, connecting opens a TempCredentialsDialog.
		ConnectionDialog dialog = connectGateway(activity, "", "", gateway.port());
		TempCredentialsDialog credentials = (TempCredentialsDialog) ShadowDialog.getLatestDialog();
		clickText(credentials.getWindow().getDecorView(), "Connect");
		assertEquals(activity.getString(R.string.username_missing_msg), errorMessage());
		assertTrue(credentials.isShowing());

		credentials.userName.setText("ann");
		credentials.password.setText("secret");
		clickText(credentials.getWindow().getDecorView(), "Connect");
		waitForApplications(activity);
		// Credentials typed into that dialog are used for the login but not saved into the entry.
		assertEquals("", DataStorage.readStoredData().get(0).user);
	}
}
