/*
 * Checks sessions started without the connection dialog: from a "URL" extra, from a VIEW intent's
 * data, or by auto-connect at launch. It also covers how a session handles custom toolbars and
 * focus and caret events from GOMAXNativeInterface, the stored resolution, rotation and a wide
 * screen. launchUrl launches the activity, runs past the splash and waits for the connection;
 * started reads the arguments of the first recorded start call. Settings are written through
 * StartupSettings before the connection that reads them.
 */
package com.velletix.goglobal;

import static com.velletix.goglobal.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.View;

import com.velletix.goglobal.gomax.GOMAXNativeInterface;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.engine.NativeEngineStandIn;

@RunWith(RobolectricTestRunner.class)
public class LaunchAndToolbarTest {

	@Before
	public void clearEngine() {
		NativeEngineStandIn.clearCalls();
	}

	static GoGlobalActivity launchUrl(Intent intent) {
		GoGlobalActivity activity = launch(intent).get();
		// Moving the clock past SPLASH_TIMER lets the splash hand over before the connection is
		// awaited.
		idle(GoGlobalActivity.SPLASH_TIMER);
		waitFor("the session", () -> activity.m_HostConnecter != null && !activity.m_HostConnecter.m_ConnectingProgress.isShowing());
		return activity;
	}

	static String started() {
		for (String call : NativeEngineStandIn.calls()) {
			if (call.startsWith("start ")) {
				// Drops the six characters of "start " so only the command line remains.
				return call.substring(6);
			}
		}
		return null;
	}

	@Test
	public void urlExtraOpensAHostSessionWithItsValues() {
		// The value "pa=ss" keeps its inner "=", so each pair splits at its first one. The empty u
		// is left out, "x" and the empty "y" become bare flags, az=false turns auto zoom off, and
		// geometry sets an 800 by 600 session.
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("URL", "h=office.example&u=&p=pa=ss&a=Notepad&hp=4000&az=false&returnURL=finish&geometry=800x600&x&y=");
		GoGlobalActivity activity = launchUrl(intent);

		assertEquals("-h office.example -p \"pa=ss\" -hp 4000 -a \"Notepad\" -geometry 800x600 -x -y ", started());
		assertFalse(HostConnecter.m_GGScreenView.m_bIsAutoZoom);
		assertEquals(800, HostConnecter.m_GGScreenView.getBitmap().getWidth());
		assertEquals(600, HostConnecter.m_GGScreenView.getBitmap().getHeight());

		HostConnecter.m_GGToolbarView.m_DisconnectButton.performClick();
		// With a returnURL given, a disconnect finishes the activity instead of showing the
		// connections screen.
		waitFor("the return", activity::isFinishing);
	}

	@Test
	public void urlDataOpensAHostSession() {
		// %26 decodes to "&", so the data holds two pairs; with no hp given, port 491 is added.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("scheme://h=office.example%26u=ann"));
		launchUrl(intent);
		assertEquals("-h office.example -u \"ann\" -hp 491 ", started());
	}

	@Test
	public void autoConnectLaunchesTheLastEntryUnlessTheSplashIsTappedTwice() {
		// This first connection saves the entry that auto-connect launches for the next activity.
		GoGlobalActivity first = HostSessionTest.connect("office.example", "");
		StartupSettings settings = new StartupSettings();
		settings.m_autoConnect = true;
		settings.writeSettings(first);

		NativeEngineStandIn.clearCalls();
		GoGlobalActivity second = start();
		waitFor("the auto launch", () -> started() != null);
		assertEquals("-h office.example -hp 491 ", started());
		assertNotNull(second.m_HostConnecter);

		GoGlobalActivity third = launch(null).get();
		View splash = ((android.view.ViewGroup) third.findViewById(android.R.id.content)).getChildAt(0);
		// Two taps on the splash before its timer runs out cancel auto-connect, leaving the
		// connections screen.
		splash.performClick();
		splash.performClick();
		idle(GoGlobalActivity.SPLASH_TIMER);
		assertNull(third.m_HostConnecter);
		assertEquals("ConnectionsView", ConnectionsScreenTest.content(third));
	}

	/**
	 * The root holds a predefined item of type 1, Copy with a two-key shortcut, and More, whose
	 * sub toolbar holds Bold and Deeper; Deeper opens a third level holding Zed.
	 */
	static final String TOOLBAR = "{\"RootToolbar\":{\"Items\":["
			+ "{\"PredefinedType\":1,\"Name\":\"Hidden\"},{\"PredefinedType\":0,\"Name\":\"Copy\",\"Shortcuts\":[{\"VirtualKeyCodes\":[17,67]}]},"
			+ "{\"PredefinedType\":0,\"Name\":\"More\",\"SubToolbar\":{\"Items\":["
			+ "{\"PredefinedType\":0,\"Name\":\"Bold\",\"Shortcuts\":[{\"VirtualKeyCodes\":[17,66]}]},"
			+ "{\"PredefinedType\":0,\"Name\":\"Deeper\",\"SubToolbar\":{\"Items\":[{\"PredefinedType\":0,\"Name\":\"Zed\",\"Shortcuts\":[{\"VirtualKeyCodes\":[90]}]}]}}]}}]}}";

	@Test
	public void customToolbarsShowSendShortcutsAndStack() {
		GoGlobalActivity activity = HostSessionTest.connect("office.example", "");
		HostConnecter connecter = activity.m_HostConnecter;
		ToolbarView toolbar = HostConnecter.m_GGToolbarView;
		GOMAXNativeInterface.uploadCustomToolbarToClient(7, TOOLBAR);
		idle(0);
		assertEquals(1, toolbar.m_MaxButtons.getChildCount());
		// All toolbar items sit in one child container, and two GOMAXToolbarItem views are found
		// for the three root items.
		assertEquals(2, find(toolbar.m_MaxButtons, com.velletix.goglobal.gomax.GOMAXToolbarItem.class).size());

		int mark = NativeEngineStandIn.calls().size();
		clickText(toolbar.m_MaxButtons, "Copy");
		// The shortcut's keys are pressed in listed order and released in reverse order.
		HostSessionTest.expectCalls(mark, "gomaxkey 17 true", "gomaxkey 67 true", "gomaxkey 67 false", "gomaxkey 17 false");

		clickText(toolbar.m_MaxButtons, "More");
		assertEquals(1, connecter.subToolbarList.size());
		clickText(connecter.subToolbarList.get(0), "Deeper");
		assertEquals(2, connecter.subToolbarList.size());
		// With two sub toolbars stacked, the main toolbar is hidden. Closing the top one with its
		// X leaves one open and shows the main toolbar again.
		assertEquals(View.INVISIBLE, toolbar.getVisibility());
		clickText(connecter.subToolbarList.get(1), "X");
		assertEquals(1, connecter.subToolbarList.size());
		assertEquals(View.VISIBLE, toolbar.getVisibility());

		// focus on an element without a toolbar empties the container and zooms to the element
		HostScreenView screen = HostConnecter.m_GGScreenView;
		// The last argument, 8, differs from the 7 the toolbar was uploaded with, so the toolbar
		// and all sub toolbars are removed. The 100 by 80 element zooms the view to 2.0.
		GOMAXNativeInterface.focusChanged(false, 10, 10, 40, 30, 0, 0, 100, 80, 8);
		idle(600);
		assertEquals(0, toolbar.m_MaxButtons.getChildCount());
		assertEquals(0, connecter.subToolbarList.size());
		assertEquals(2.0f, HostSessionTest.scale(screen), 0.001f);
		GOMAXNativeInterface.focusChanged(false, 10, 10, 40, 30, 0, 0, 100, 80, 7);
		idle(600);
		// Focus with id 7 again brings back the toolbar uploaded under that id.
		assertEquals(1, toolbar.m_MaxButtons.getChildCount());

		// a text field raises the keyboard; the caret then pans the view to it
		GOMAXNativeInterface.focusChanged(true, 10, 10, 40, 30, 0, 0, 100, 80, 7);
		idle(600);
		assertTrue(screen.m_bIsKeyboardShowing);
		GOMAXNativeInterface.caretChanged(280, 380, 4, 16);
		idle(0);
		float[] values = new float[9];
		screen.m_Matrix.getValues(values);
		// Moving the caret shifts the view so both translations become negative.
		assertTrue(values[Matrix.MTRANS_X] < 0 && values[Matrix.MTRANS_Y] < 0);

		// a shortcut without key codes is passed over
		GOMAXNativeInterface.uploadCustomToolbarToClient(9, "{\"RootToolbar\":{\"Items\":[{\"PredefinedType\":0,\"Name\":\"Find\","
				+ "\"Shortcuts\":[{\"VirtualKeyCodes\":[]},{\"VirtualKeyCodes\":[114]}]}]}}");
		idle(0);
		mark = NativeEngineStandIn.calls().size();
		clickText(toolbar.m_MaxButtons, "Find");
		// The entry with no key codes sends nothing, and the next shortcut is used.
		HostSessionTest.expectCalls(mark, "gomaxkey 114 true", "gomaxkey 114 false");
	}

	/** Stores a session size in Settings, then connects; returns the session's view. */
	static HostScreenView connectWithSize(int width, int height) {
		StartupSettings settings = new StartupSettings();
		settings.m_resolutionWidth = width;
		settings.m_resolutionHeight = height;
		settings.writeSettings(start());
		return HostSessionTest.connect("office.example", "").m_HostConnecter.m_GGScreenView;
	}

	/** Stores a new session size, then swaps the view's sides as a rotation does (after the first draw, which is skipped). */
	static void rotate(HostScreenView screen, int width, int height) {
		StartupSettings settings = new StartupSettings();
		settings.m_resolutionWidth = width;
		settings.m_resolutionHeight = height;
		settings.writeSettings(GoGlobalActivity.mainActivity);
		screen.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		screen.layout(0, 0, screen.getHeight(), screen.getWidth());
		// idle(1100) moves the clock far enough for the delayed resize to run after the layout
		// change.
		idle(1100);
	}

	@Test
	public void sessionResolutionFollowsSettingsAndRotation() {
		HostScreenView screen = connectWithSize(640, 480);
		assertEquals(640, screen.getBitmap().getWidth());
		assertEquals(480, screen.getBitmap().getHeight());
		// The session scale is the largest that fits 640 by 480 inside the view on both axes.
		assertEquals(Math.min(screen.getWidth() / 640f, screen.getHeight() / 480f), screen.sessionScaleFactor, 0.001f);

		// rotation: the view swaps its sides, the session follows and the engine is told
		int width = screen.getWidth();
		int height = screen.getHeight();
		rotate(screen, 0, 0);
		// With no size stored, the session takes the rotated view's size and the engine gets the
		// swapped dimensions.
		waitFor("the new resolution", () -> HostSessionTest.engineGot("resolution " + height + " " + width));
		assertEquals(height, screen.getBitmap().getWidth());
	}

	@Test
	public void aChangeOfOneSideIsSentAndTheMinimumSizeStillFits() {
		HostScreenView screen = connectWithSize(50, 0);
		// A stored 50 by 0 yields a 100 by 100 session, and the scale fits that square into the
		// view's shorter side.
		assertEquals(100, screen.getBitmap().getWidth());
		assertEquals(100, screen.getBitmap().getHeight());
		assertEquals(Math.min(screen.getWidth(), screen.getHeight()) / 100f, screen.sessionScaleFactor, 0.001f);

		// with only the height set, at the session's 100, rotating changes the width alone
		int newWidth = (int) (100 * ((float) screen.getHeight() / (float) screen.getWidth()));
		rotate(screen, 0, 100);
		waitFor("the new width", () -> HostSessionTest.engineGot("resolution " + newWidth + " 100"));
		assertEquals(newWidth, screen.getBitmap().getWidth());
	}

	@Test
	@Config(qualifiers = "w1100dp-h700dp-mdpi")
	public void toolbarLabelsShowOnAScreenAtLeast1000PixelsWide() {
		HostSessionTest.connect("office.example", "");
		ToolbarView toolbar = HostConnecter.m_GGToolbarView;
		assertEquals(View.VISIBLE, toolbar.m_KeyboardButton.getChildAt(1).getVisibility());
		assertEquals(View.VISIBLE, toolbar.m_TasksButton.getChildAt(1).getVisibility());
	}
}
