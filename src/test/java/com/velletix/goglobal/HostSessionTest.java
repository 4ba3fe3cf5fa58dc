package com.velletix.goglobal;

import static com.velletix.goglobal.AppTestSupport.*;
import static org.junit.Assert.*;

import com.flurry.android.FlurryAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.engine.NativeEngineStandIn;

@RunWith(RobolectricTestRunner.class)
public class HostSessionTest {

	@Before
	public void clearEngine() {
		NativeEngineStandIn.clearCalls();
	}

	static boolean engineGot(String call) {
		return NativeEngineStandIn.calls().contains(call);
	}

	/** Saves a host entry, taps it and presses Connect; waits until the session is connected. */
	static GoGlobalActivity connect(String address, String application) {
		GoGlobalActivity activity = start();
		addItem(activity).performClick();
		ConnectionDialog dialog = (ConnectionDialog) ShadowDialog.getLatestDialog();
		dialog.name.setText(address);
		dialog.autoLaunch.setText(application);
		dialog.rightButton.performClick();
		item(activity, address).performClick();
		dialog.rightButton.performClick();
		waitFor("the session", () -> !activity.m_HostConnecter.m_ConnectingProgress.isShowing());
		return activity;
	}

	@Test
	public void connectOpensTheSessionScreen() {
		GoGlobalActivity activity = connect("office.example", "Notepad");

		assertTrue(engineGot("start -h office.example -hp 491 -a \"Notepad\" "));
		assertSame(activity.m_HostConnecter.m_RootView, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertFalse(activity.m_HostConnecter.m_ConnectingProgress.isShowing());
		assertNotNull(HostConnecter.m_GGToolbarView.m_DisconnectButton);
		assertTrue(DataStorage.readStoredData().get(0).autolaunch);
		assertTrue(FlurryAgent.getEvents().contains("Host launch {Host Name=office.example}"));
	}
}
