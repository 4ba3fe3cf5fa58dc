/*
 * Drives a connected session end to end under Robolectric. connect creates an entry through the
 * connection dialog, opens it and waits for the progress dialog to close. Each test then feeds
 * touch, mouse, key or toolbar input and checks the text calls recorded by NativeEngineStandIn.
 * Calls pile up for the whole test, so a test notes the call count as a mark before acting, and
 * expectCalls compares only the calls after that mark, waiting until enough have arrived. Other
 * test classes reuse touch, the pointer action constants, expectCalls, activityKey, scale, connect
 * and connect2.
 */
package com.velletix.goglobal;

import static com.velletix.goglobal.AppTestSupport.*;
import static org.junit.Assert.*;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.flurry.android.FlurryAgent;

import java.util.Arrays;
import java.util.List;

import android.graphics.Matrix;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.engine.NativeEngineStandIn;

@RunWith(RobolectricTestRunner.class)
public class HostSessionTest {

	@Before
	public void clearEngine() {
		// Emptying the record here means marks count only the calls made during the current test.
		NativeEngineStandIn.clearCalls();
	}

	static boolean engineGot(String call) {
		// Matches the exact text of a recorded call, anywhere in the record.
		return NativeEngineStandIn.calls().contains(call);
	}

	/** Saves a host entry, taps it and presses Connect; waits until the session is connected. */
	static GoGlobalActivity connect(String address, String application) {
		GoGlobalActivity activity = start();
		addItem(activity).performClick();
		ConnectionDialog dialog = (ConnectionDialog) ShadowDialog.getLatestDialog();
		dialog.address.setText(address);
		dialog.autoLaunch.setText(application);
		// The first press of the dialog's right button saves the entry. After the tap on the saved
		// item, the second press starts the connection.
		dialog.rightButton.performClick();
		item(activity, address).performClick();
		dialog.rightButton.performClick();
		// The progress dialog shows while the connection is being made, so its closing marks the
		// session as ready.
		waitFor("the session", () -> !activity.m_HostConnecter.m_ConnectingProgress.isShowing());
		return activity;
	}

	/** A touch event with one pointer per x, y pair. */
	static MotionEvent touch(int action, long time, float... xy) {
		// Each pointer takes two values; if the array has an odd length, its last value is
		// ignored.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Ids follow the argument order, so the first x, y pair is always pointer 0.
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// The arguments after the coordinates are: no meta or button state, a precision of 1 on
		// both axes, device 0, no edge flags, a touchscreen source and no flags.
		return MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/**
	 * The pointer index is packed into the action above ACTION_POINTER_INDEX_SHIFT: index 1 is the
	 * second finger and index 2 the third. An event built with one of these needs at least that
	 * many pointers.
	 */
	static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	static final int THIRD_DOWN = MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	static final int THIRD_UP = MotionEvent.ACTION_POINTER_UP | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

	/** Waits until the engine has these calls after the ones it had, in this order. */
	static void expectCalls(int after, String... expected) {
		// If the record never reaches after + expected.length calls, waitFor fails with the
		// expected list as its label.
		waitFor(Arrays.toString(expected), () -> NativeEngineStandIn.calls().size() >= after + expected.length);
		List<String> calls = NativeEngineStandIn.calls();
		// Only the slice right after the mark is compared, so further calls after it do not fail
		// the check.
		assertEquals(Arrays.asList(expected), calls.subList(after, after + expected.length));
	}

	@Test
	public void touchesAndKeysReachTheEngineInHostCoordinates() {
		connect("office.example", "");
		HostScreenView screen = HostConnecter.m_GGScreenView;
		int mark = NativeEngineStandIn.calls().size();

		// tap
		screen.onTouch(screen, touch(MotionEvent.ACTION_DOWN, 1000, 50, 60));
		screen.onTouch(screen, touch(MotionEvent.ACTION_UP, 1100, 50, 60));
		// A tap is sent as touch 1 then touch 2 at the same point. Views at 50, 60 arriving as 50,
		// 60 show that the view-to-host mapping is identity at this scale.
		expectCalls(mark, "touch 1 50 60", "touch 2 50 60");
		// The tap also paints the session bitmap at that point, which this pixel check confirms.
		assertEquals(0xFFFFFF00, screen.getBitmap().getPixel(50, 60));

		// drag
		screen.onTouch(screen, touch(MotionEvent.ACTION_DOWN, 5000, 100, 100));
		screen.onTouch(screen, touch(MotionEvent.ACTION_MOVE, 5050, 150, 100));
		screen.onTouch(screen, touch(MotionEvent.ACTION_UP, 5500, 150, 100));
		// A drag adds touch 5 with the moved point between the press and the release, and the
		// release carries the last point.
		expectCalls(mark + 2, "touch 1 100 100", "touch 5 150 100", "touch 2 150 100");

		// two-finger tap: a right click at the left finger
		screen.onTouch(screen, touch(MotionEvent.ACTION_DOWN, 9000, 200, 100));
		screen.onTouch(screen, touch(SECOND_DOWN, 9010, 200, 100, 100, 100));
		screen.onTouch(screen, touch(SECOND_UP, 9100, 200, 100, 100, 100));
		screen.onTouch(screen, touch(MotionEvent.ACTION_UP, 9110, 200, 100));
		// The left finger is the second pointer here, at x 100. The move, press and release all
		// use its point rather than the first pointer's point at x 200.
		expectCalls(mark + 5, "touch 5 100 100", "touch 3 100 100", "touch 4 100 100");

		// two-finger drag upwards: scroll wheel
		screen.onTouch(screen, touch(MotionEvent.ACTION_DOWN, 13000, 100, 200));
		screen.onTouch(screen, touch(SECOND_DOWN, 13010, 100, 200, 200, 200));
		screen.onTouch(screen, touch(MotionEvent.ACTION_MOVE, 13050, 100, 150, 200, 150));
		screen.onTouch(screen, touch(MotionEvent.ACTION_MOVE, 13100, 100, 140, 200, 140));
		// The fingers rise 50 and then 10 pixels, but a single wheel call with a negative vertical
		// amount is expected; the next check starts right after it, so no other call comes
		// between.
		expectCalls(mark + 8, "touch 6 0 -600");

		// mouse wheel and the mouse's right button
		MotionEvent hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 30, 40, 0);
		hover.setSource(InputDevice.SOURCE_MOUSE);
		// The hover sets the pointer position 30, 40 that the right-button press and release below
		// report.
		screen.dispatchGenericMotionEvent(hover);
		MotionEvent.PointerCoords wheel = new MotionEvent.PointerCoords();
		wheel.setAxisValue(MotionEvent.AXIS_VSCROLL, 1f);
		MotionEvent.PointerProperties mouse = new MotionEvent.PointerProperties();
		mouse.toolType = MotionEvent.TOOL_TYPE_MOUSE;
		// One wheel notch up, with AXIS_VSCROLL at 1, is expected as a positive 120, the opposite
		// sign to the upward finger drag.
		screen.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1,
				new MotionEvent.PointerProperties[] { mouse }, new MotionEvent.PointerCoords[] { wheel }, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0));
		KeyEvent back = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, 0, InputDevice.SOURCE_MOUSE);
		// A BACK key from a mouse source is handled as the right mouse button, sent as touch 3 and
		// touch 4 at the hovered point.
		screen.onKey(screen, KeyEvent.KEYCODE_BACK, back);
		screen.onKey(screen, KeyEvent.KEYCODE_BACK, KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
		expectCalls(mark + 9, "touch 6 0 120", "touch 3 30 40", "touch 4 30 40");

		// a hardware key goes through the hidden text box to the engine
		activityKey(KeyEvent.KEYCODE_A);
		// 29 is the Android key code for A and 97 is the character code of 'a'; the key is sent
		// once on down and once on up.
		expectCalls(mark + 12, "key 29 0 0 0 97 ", "key 29 1 0 0 97 ");
	}

	static void activityKey(int keyCode) {
		HostConnecter connecter = GoGlobalActivity.mainActivity.m_HostConnecter;
		// Calls onKeyDown and onKeyUp directly on the hidden text box, so the event does not pass
		// through the activity's key dispatch.
		connecter.m_HiddenTextView.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		connecter.m_HiddenTextView.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Test
	public void connectOpensTheSessionScreen() {
		GoGlobalActivity activity = connect("office.example", "Notepad");

		// No port was entered, so the command line carries -hp 491, and the application becomes
		// the -a argument.
		assertTrue(engineGot("start -h office.example -hp 491 -a \"Notepad\" "));
		// Once connected, the session's root view is the first child of the content frame,
		// replacing the connections screen.
		assertSame(activity.m_HostConnecter.m_RootView, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertFalse(activity.m_HostConnecter.m_ConnectingProgress.isShowing());
		assertNotNull(HostConnecter.m_GGToolbarView.m_DisconnectButton);
		// Giving an application while creating the entry stores it with autolaunch set.
		assertTrue(DataStorage.readStoredData().get(0).autolaunch);
		assertTrue(FlurryAgent.getEvents().contains("Host launch {Host Name=office.example}"));
	}

	static float scale(HostScreenView screen) {
		float[] values = new float[9];
		screen.m_Matrix.getValues(values);
		// Only the x scale is read, as every zoom here scales both axes alike.
		return values[Matrix.MSCALE_X];
	}

	@Test
	public void keyboardExtensionLatchesModifiersAndSendsTypedText() {
		connect("office.example", "");
		HostConnecter connecter = GoGlobalActivity.mainActivity.m_HostConnecter;
		KeyboardExtension extension = HostConnecter.m_GGKeyboardExtensionView;
		HostConnecter.m_GGToolbarView.m_KeyboardButton.performClick();
		// idle(0) runs the posted main-thread tasks so the visibility change has taken effect.
		idle(0);
		assertEquals(View.VISIBLE, extension.getVisibility());
		int mark = NativeEngineStandIn.calls().size();

		extension.m_CtrlButton.performClick();
		AppTestSupport.clickText(extension, "tab");
		AppTestSupport.clickText(extension, "F12");
		// The latched Ctrl is pressed before tab and released after it, so F12 then goes without
		// the modifier: a latch lasts for one key.
		expectCalls(mark, "extkey 7441 1 0", "extkey 3849 0 0", "extkey 7441 1 1", "extkey 22651 0 0");

		connecter.m_HiddenTextView.setText("a");
		connecter.m_HiddenTextView.setText("ab");
		connecter.m_HiddenTextView.setText("ac");
		connecter.m_HiddenTextView.setText("ac\n");
		// Each new text is compared with the last. An added character is sent as text; a changed
		// last character becomes backspace (67) and then the new character; the newline becomes
		// key 66 with character 10.
		expectCalls(mark + 4, "key 9 1 2 0 0 a", "key 9 1 2 0 0 b", "key 67 1 2 0 9 ", "key 9 1 2 0 0 c", "key 66 1 2 0 10 ");

		HostScreenView screen = HostConnecter.m_GGScreenView;
		screen.onTouch(screen, touch(MotionEvent.ACTION_DOWN, 1000, 100, 100));
		screen.onTouch(screen, touch(SECOND_DOWN, 1010, 100, 100, 150, 100));
		screen.onTouch(screen, touch(THIRD_DOWN, 1020, 100, 100, 150, 100, 200, 100));
		screen.onTouch(screen, touch(THIRD_UP, 1100, 100, 100, 150, 100, 200, 100));
		idle(0);
		// A three-finger tap hides the keyboard extension again.
		assertEquals(View.GONE, extension.getVisibility());
	}

	@Test
	public void autoZoomFollowsTheToggleAndTheEnginesRects() {
		connect("office.example", "");
		HostScreenView screen = HostConnecter.m_GGScreenView;
		ToolbarView toolbar = HostConnecter.m_GGToolbarView;

		toolbar.m_AutoZoomButton.performClick();
		assertEquals("Auto zoom off", ShadowToast.getTextOfLatestToast());
		// The toolbar image follows the toggle, and the toast names the new state.
		assertEquals(R.drawable.zoom_disabled, Shadows.shadowOf(toolbar.autoZoomImage.getDrawable()).getCreatedFromResId());
		toolbar.m_AutoZoomButton.performClick();
		assertEquals("Auto zoom on", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.zoom_enabled, Shadows.shadowOf(toolbar.autoZoomImage.getDrawable()).getCreatedFromResId());

		NativeInterface.zoomRectFromNative(0, 0, 100, 80, false);
		// idle(600) moves the clock far enough for the zoom to reach its final scale. A 100 by 80
		// rect gives 2.0, and an empty rect returns to the session scale of 1.0.
		idle(600);
		assertEquals(2.0f, scale(screen), 0.001f);
		NativeInterface.zoomRectFromNative(0, 0, 0, 0, false);
		idle(600);
		assertEquals(1.0f, scale(screen), 0.001f);

		NativeInterface.sizeMoveRectFromNative(10, 20, 60, 70);
		assertEquals(new android.graphics.Rect(10, 20, 60, 70), screen.m_SizeMoveRect);
	}

	@Test
	public void taskListActivatesAndClosesTheEnginesWindow() {
		GoGlobalActivity activity = connect("office.example", "Notepad");
		TaskView tasks = activity.m_TaskView;
		// The task entry appears before its icon is loaded, so the wait covers both.
		waitFor("the task image", () -> tasks.items.size() == 1 && tasks.items.get(0).icon.getDrawable() != null);
		TaskItemView task = tasks.items.get(0);
		assertEquals("Notepad", task.label.getText().toString());

		HostConnecter.m_GGToolbarView.m_TasksButton.performClick();
		assertEquals(View.VISIBLE, tasks.getVisibility());
		int mark = NativeEngineStandIn.calls().size();
		task.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1000, 10, 10));
		task.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1050, 10, 10));
		// Tapping a task asks the engine to activate window 1.
		expectCalls(mark, "window 1 1");
		// idle runs inside the condition so that posted updates are applied before each check.
		waitFor("the active window", () -> { idle(0); return tasks.activeWindowIndex == 0; });

		HostConnecter.m_GGToolbarView.m_TasksButton.performClick();
		task.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 2000, 10, 10));
		task.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2020, 100, 10));
		task.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 2040, 250, 10));
		// Swiping a task sideways asks for confirmation; accepting closes the window, and because
		// it was the only one, the session ends.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		expectCalls(mark + 1, "window 1 2");
		waitFor("the connections screen", () -> activity.m_HostConnecter == null);
		assertTrue(tasks.items.isEmpty());
		assertEquals("ConnectionsView", ConnectionsScreenTest.content(activity));
	}

	@Test
	public void disconnectStopsTheEngineAndReturns() {
		GoGlobalActivity activity = connect("office.example", "");
		// The session id is read now because m_HostConnecter becomes null after the disconnect.
		int handle = activity.m_HostConnecter.SessionId;
		HostConnecter.m_GGToolbarView.m_DisconnectButton.performClick();
		waitFor("the connections screen", () -> activity.m_HostConnecter == null);
		assertTrue(engineGot("stop " + handle));
		assertNull(HostConnecter.m_GGScreenView);
		assertEquals("ConnectionsView", ConnectionsScreenTest.content(activity));

		HostSessionTest.connect2(activity);
		// The first back press keeps the session open; only the second one returns to the
		// connections screen.
		activity.onBackPressed();
		assertNotNull(activity.m_HostConnecter);
		activity.onBackPressed();
		waitFor("the connections screen", () -> activity.m_HostConnecter == null);
	}

	/** Connects the saved entry again from the connections screen. */
	static void connect2(GoGlobalActivity activity) {
		// Tapping the saved entry opens the connection dialog for it, and its right button
		// connects.
		item(activity, "office.example").performClick();
		((ConnectionDialog) ShadowDialog.getLatestDialog()).rightButton.performClick();
		waitFor("the session", () -> !activity.m_HostConnecter.m_ConnectingProgress.isShowing());
	}
}
