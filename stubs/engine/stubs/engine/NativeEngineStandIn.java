/*
 * Hands out session handles, then runs each session on the thread that calls startSCAND: it reads
 * the -h, -a and -sessionid switches from the command line, paints the drawing bitmap one colour
 * and reports one window through NativeInterface. That thread then waits on the sessions monitor
 * until stopSCAND marks the session stopped or a close event (2) removes its last window. Key,
 * touch and other input calls are only recorded, except that a left-button touch paints a 5x5
 * mark. The calls list, the session map, the current session and the handle counter are static, so
 * they are shared across tests, and only the calls list can be cleared.
 */
package stubs.engine;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.velletix.goglobal.NativeInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native remote-session engine (the app's native libraries, which are not
 * rebuilt). Under Robolectric it implements NativeInterface's native methods (robolectric.properties
 * names it in shadows= and instruments NativeInterface and GOMAXNativeInterface, which makes their
 * System.loadLibrary calls no-ops). It uses no network: a session is a plain coloured bitmap with one
 * window, reported through the app's own NativeInterface callbacks. Every input event the app sends
 * is kept, in order, in calls().
 */
@Implements(NativeInterface.class)
public class NativeEngineStandIn {
	static final int LBUTTON_DOWN = 1;
	static final int WINDOW_ID = 1;
	static final int SESSION_COLOR = Color.rgb(0, 128, 128);
	static final int MARK_COLOR = Color.YELLOW;

	private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	private static final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
	private static int nextHandle = 1;
	private static Session current = null;

	/** One running session: the window it shows and whether it was told to stop. */
	static class Session {
		final int handle;
		int sessionId;
		final Set<Integer> windows = new HashSet<Integer>();
		boolean stopped = false;

		Session(int handle) {
			this.handle = handle;
		}
	}

	/** Every call the app made into the engine so far, oldest first. */
	public static List<String> calls() {
		synchronized (calls) {
			return new ArrayList<String>(calls);
		}
	}

	public static void clearCalls() {
		calls.clear();
	}

	private static void record(String call) {
		calls.add(call);
	}

	@Implementation
	protected int createSessionInstantiatorAND() {
		synchronized (sessions) {
			int handle = nextHandle++;
			sessions.put(handle, new Session(handle));
			return handle;
		}
	}

	@Implementation
	protected int startSCAND(String commandLine, int handle, String className) {
		record("start " + commandLine);
		Map<String, String> args = parseCommandLine(commandLine);
		Session session;
		synchronized (sessions) {
			session = sessions.get(handle);
			if (session == null) {
				return -1;
			}
			current = session;
		}
		session.sessionId = handle;
		try {
			session.sessionId = Integer.parseInt(args.get("-sessionid"));
		} catch (Exception e) {
			// no session id on the command line: the handle stands for it
		}

		NativeInterface.sessionConnectedFromNative();
		fillSessionBitmap();

		String title = args.containsKey("-a") ? args.get("-a") : args.get("-h");
		synchronized (sessions) {
			session.windows.add(WINDOW_ID);
		}
		NativeInterface.addTaskFromNative(title, WINDOW_ID, session.sessionId);
		Bitmap image = NativeInterface.changeTaskImageFromNative(WINDOW_ID, session.sessionId, 32, 32);
		if (image != null) {
			image.eraseColor(SESSION_COLOR);
			NativeInterface.setTaskImageFromNative(WINDOW_ID, session.sessionId);
		}
		int pending = NativeInterface.checkForTaskEventFromNative(WINDOW_ID, session.sessionId);
		if (pending != 0) {
			windowEvent(session, WINDOW_ID, pending);
		}

		synchronized (sessions) {
			while (!session.stopped && !session.windows.isEmpty()) {
				try {
					sessions.wait();
				} catch (InterruptedException e) {
					break;
				}
			}
			sessions.remove(handle);
			if (current == session) {
				current = null;
			}
		}
		return 0;
	}

	@Implementation
	protected int stopSCAND(int handle) {
		record("stop " + handle);
		synchronized (sessions) {
			Session session = sessions.get(handle);
			if (session != null) {
				session.stopped = true;
				sessions.notifyAll();
			}
		}
		return 0;
	}

	@Implementation
	protected static void sendWindowEventAND(int window, int event) {
		record("window " + window + " " + event);
		Session session;
		synchronized (sessions) {
			session = current;
		}
		if (session != null) {
			windowEvent(session, window, event);
		}
	}

	/** 1 activates the window; 2 closes it, and the session ends with its last window. */
	private static void windowEvent(Session session, int window, int event) {
		if (event == 1) {
			NativeInterface.activateTaskFromNative(window, session.sessionId);
		} else if (event == 2) {
			NativeInterface.removeTaskFromNative(window, session.sessionId);
			synchronized (sessions) {
				session.windows.remove(window);
				sessions.notifyAll();
			}
		}
	}

	@Implementation
	protected static void sendTouchEventAND(int flags, int x, int y) {
		record("touch " + flags + " " + x + " " + y);
		Bitmap bitmap = NativeInterface.getDrawingBitmapFromNative();
		if (flags == LBUTTON_DOWN && bitmap != null) {
			for (int px = Math.max(0, x - 2); px <= Math.min(bitmap.getWidth() - 1, x + 2); px++) {
				for (int py = Math.max(0, y - 2); py <= Math.min(bitmap.getHeight() - 1, y + 2); py++) {
					bitmap.setPixel(px, py, MARK_COLOR);
				}
			}
			NativeInterface.invalidateRectFromNative(x - 2, y - 2, x + 2, y + 2);
		}
	}

	@Implementation
	protected static void sendKeyEventAND(int keycode, int action, int flags, int metaState, int unicodeChar, String charString) {
		record("key " + keycode + " " + action + " " + flags + " " + metaState + " " + unicodeChar + " " + charString);
	}

	@Implementation
	protected static void sendExtendedKeyEventAND(int keycode, int toggle, int state) {
		record("extkey " + keycode + " " + toggle + " " + state);
	}

	@Implementation
	protected static void GOMAXsendKeyEventProcessorAND(int virtualKey, boolean down) {
		record("gomaxkey " + virtualKey + " " + down);
	}

	@Implementation
	protected static void sendResolutionChangedAND(int width, int height) {
		record("resolution " + width + " " + height);
		fillSessionBitmap();
	}

	@Implementation
	protected static void sendReconnectMessageCallbackAND(int buttonType, int sessionHandle) {
		record("reconnect " + buttonType + " " + sessionHandle);
		NativeInterface.reconnectMessageBoxFromNative("", false, sessionHandle, 0);
	}

	@Implementation
	protected static void processDataAvailableAND(int channelProcessor, int channel, int parent) {
	}

	@Implementation
	protected static void processChannelClosedAND(int channelProcessor, int channel, int parent) {
	}

	@Implementation
	protected static void processConnectionEndedAND(int channelProcessor, int connection, int channel) {
	}

	@Implementation
	protected static void channelProcessorQuitAND(int channelProcessor) {
	}

	private static void fillSessionBitmap() {
		Bitmap bitmap = NativeInterface.getDrawingBitmapFromNative();
		if (bitmap != null) {
			bitmap.eraseColor(SESSION_COLOR);
			NativeInterface.invalidateRectFromNative(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}
	}

	/** Switches and their values; a value in double quotes may hold spaces. */
	static Map<String, String> parseCommandLine(String commandLine) {
		List<String> tokens = new ArrayList<String>();
		StringBuilder token = new StringBuilder();
		boolean quoted = false;
		boolean inToken = false;
		for (char c : commandLine.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				inToken = true;
			} else if (c == ' ' && !quoted) {
				if (inToken) {
					tokens.add(token.toString());
				}
				token.setLength(0);
				inToken = false;
			} else {
				token.append(c);
				inToken = true;
			}
		}
		if (inToken) {
			tokens.add(token.toString());
		}
		Map<String, String> args = new HashMap<String, String>();
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).startsWith("-") && i + 1 < tokens.size() && !tokens.get(i + 1).startsWith("-")) {
				args.put(tokens.get(i), tokens.get(i + 1));
			}
		}
		return args;
	}
}
