package com.velletix.goglobal;

import static com.velletix.goglobal.AppTestSupport.*;
import static com.velletix.goglobal.HostSessionTest.*;
import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.engine.NativeEngineStandIn;

@RunWith(RobolectricTestRunner.class)
public class HostRulesTest {

	@Test
	public void commandLinesAreBuiltFromConnectionsAndGatewayHosts() {
		GoGlobalActivity activity = start();
		HostConnecter connecter = new HostConnecter();
		connecter.init(activity);

		ConnectionData data = new ConnectionData();
		data.setData("office.example", false, "Office", null, "ann", "p w", "", "", "-geometry 800x600", false, false, true);
		assertEquals("-h office.example -u \"ann\" -p \"p w\" -geometry 800x600", connecter.createArgsFromData(data));

		StartupSettings settings = new StartupSettings();
		settings.m_autoLaunch = "Calc";
		settings.writeSettings(activity);
		data.setData("office.example", false, "Office", null, "", "", "491", "", "", false, false, true);
		assertEquals("-h office.example -hp 491 -a \"Calc\" ", connecter.createArgsFromData(data));
		data.application = "Notepad";
		assertEquals("-h office.example -hp 491 -a \"Notepad\" ", connecter.createArgsFromData(data));

		GatewayConnection.GatewayHostData host = new GatewayConnection.GatewayHostData();
		host.hostAddr = "127.0.0.1";
		host.sessionId = "12";
		host.port = "491";
		host.itemPath = "";
		assertEquals("-h 127.0.0.1 -sessionid 12 -hp 491 ", connecter.createArgsFromGateway(host));
	}

	@Test
	public void digitsAndBackspaceTakeTheTextPathOtherKeysGoStraightToTheEngine() {
		connect("office.example", "");
		HostConnecter connecter = GoGlobalActivity.mainActivity.m_HostConnecter;
		NativeEngineStandIn.clearCalls();

		// a digit is typed into the hidden text box, which sends it as text
		connecter.m_HiddenTextView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
		connecter.m_HiddenTextView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7));
		expectCalls(0, "key 9 1 2 0 0 7");
		// backspace with text in the box deletes it through the text path too
		connecter.m_HiddenTextView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		expectCalls(1, "key 67 1 2 0 9 ");
		// with the box empty, backspace goes to the engine as a key
		activityKey(KeyEvent.KEYCODE_DEL);
		expectCalls(2, "key 67 0 0 0 0 ", "key 67 1 0 0 0 ");
		// a ctrl latched on the keyboard extension is held for the next hardware key, then released
		HostConnecter.m_GGKeyboardExtensionView.m_CtrlButton.performClick();
		activityKey(KeyEvent.KEYCODE_C);
		expectCalls(4, "extkey 7441 1 0", "key 31 0 0 0 99 ", "extkey 7441 1 1", "key 31 1 0 0 99 ");
	}

	@Test
	public void pinchZoomStaysBetweenSessionScaleAndTwiceIt() {
		connect("office.example", "");
		HostScreenView screen = HostConnecter.m_GGScreenView;

		// fingers spread apart by far more than needed for the largest zoom
		screen.onTouch(screen, touch(MotionEvent.ACTION_DOWN, 1000, 100, 200));
		screen.onTouch(screen, touch(SECOND_DOWN, 1010, 100, 200, 140, 200));
		screen.onTouch(screen, touch(MotionEvent.ACTION_MOVE, 1050, 100, 200, 240, 200));
		screen.onTouch(screen, touch(MotionEvent.ACTION_MOVE, 1100, 100, 200, 900, 200));
		assertEquals(2.0f, scale(screen), 0.001f);
		screen.onTouch(screen, touch(SECOND_UP, 1200, 100, 200, 900, 200));

		// three fingers pan the zoomed view, but never past the session's edge
		screen.onTouch(screen, touch(MotionEvent.ACTION_DOWN, 2000, 100, 200));
		screen.onTouch(screen, touch(SECOND_DOWN, 2010, 100, 200, 150, 200));
		screen.onTouch(screen, touch(THIRD_DOWN, 2020, 100, 200, 150, 200, 200, 200));
		screen.onTouch(screen, touch(MotionEvent.ACTION_MOVE, 2100, 60, 200, 110, 200, 160, 200));
		float[] values = new float[9];
		screen.m_Matrix.getValues(values);
		assertTrue(values[android.graphics.Matrix.MTRANS_X] < 0);
		screen.onTouch(screen, touch(MotionEvent.ACTION_MOVE, 2200, 2000, 200, 2050, 200, 2100, 200));
		screen.m_Matrix.getValues(values);
		assertEquals(0f, values[android.graphics.Matrix.MTRANS_X], 0.001f);
		screen.onTouch(screen, touch(THIRD_UP, 2300, 2000, 200, 2050, 200, 2100, 200));

		// pinching in stops at the session scale
		screen.onTouch(screen, touch(MotionEvent.ACTION_DOWN, 3000, 100, 200));
		screen.onTouch(screen, touch(SECOND_DOWN, 3010, 100, 200, 700, 200));
		screen.onTouch(screen, touch(MotionEvent.ACTION_MOVE, 3050, 100, 200, 650, 200));
		screen.onTouch(screen, touch(MotionEvent.ACTION_MOVE, 3100, 100, 200, 101, 200));
		assertEquals(1.0f, scale(screen), 0.001f);
	}
}
