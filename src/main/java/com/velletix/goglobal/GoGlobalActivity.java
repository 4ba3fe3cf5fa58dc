/*
 * Shows a splash view, then replaces it with a list of stored connections and may start a host or
 * gateway connection from the launching intent's URL or from the stored auto-launch entry. A set
 * of boolean flags records which screen is current: the connection list, a direct host session, a
 * gateway, or a host opened from a gateway. The connect, return, task and back-button methods move
 * between these states. Host sessions run through HostConnecter and gateway sessions through
 * GatewayConnection. List edits are written back through DataStorage together with a demo gateway
 * entry that can be held out of the list.
 */
package com.velletix.goglobal;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is major Activity class responsible for user interaction with the
 * application.
 * 
 */

public class GoGlobalActivity extends Activity {
	/**
	 * Shown until the first splash message that is allowed to proceed; dropped to null once the
	 * connection list takes its place.
	 */
	private SplashView m_SplashView;
	/**
	 * Bound to the main looper, so delayed splash messages reach handleAppEvent on the UI thread,
	 * where setContentView has to run.
	 */
	private Handler m_EventHandler;
	/**
	 * Set by onPostCreate; the splash handler keeps waiting while it is false.
	 */
	private boolean m_bPostCreateCalled;

	/**
	 * Static handle to the most recently created instance, assigned at the start of onCreate and
	 * used by resetApp, showSettings and showConnectionDialog.
	 */
	public static GoGlobalActivity mainActivity;

	static final int SPLASH_EVENT_ID = 1;
	/**
	 * Delay in milliseconds between splash checks.
	 */
	static final int SPLASH_TIMER = 3000;

	/**
	 * Counts the extra splash delays taken while onPostCreate has not run yet; capped at 5.
	 */
	private int m_numSplashScreen;

	private SettingsDialog m_Settings = null;
	private ConnectionDialog m_ConnectionsDlg = null;

	public ConnectionsView m_ConnectionsView = null;

	public HostConnecter m_HostConnecter = null;
	public GatewayConnection m_GatewayConnecter = null;

	/**
	 * Screen-state flags. Each connect method sets one of them and clears m_bShowingConnections,
	 * and the return methods set them back.
	 */
	private boolean m_bShowingHost = false;
	private boolean m_bShowingGateway = false;
	private boolean m_bShowingHostFromGateway = false;

	private boolean m_bShowingConnections = false;

	/**
	 * Makes a second back press within 5 seconds act; cleared by resetBackButtonTask and onStart.
	 */
	boolean firstBackPressed = false;

	/**
	 * "0" means no gateway-hosted session is active; compared by ActivateTask and CloseTask to
	 * decide whether a window belongs to the running session.
	 */
	public String currentHostId = "0";
	public String currentGatewaySessionId = "0";
	/**
	 * Window id and event code (1 activate, 2 close) that ActivateTask or CloseTask record when
	 * the target session still has to be launched.
	 */
	public int pendingActionWindowId = 0;
	public int pendingActionEvent = 0;
	/**
	 * Gateway host session to launch once the current host-from-gateway session returns; consumed
	 * and cleared in returnFromHostSession.
	 */
	public String pendingHostId = null;
	public String pendingHostSessionId = null;
	/**
	 * Static id counter starting at 1. Ids above 0 mark entries already in the list, which is how
	 * saveData tells new entries from edits. Every reload hands out fresh ids.
	 */
	private static int connectionId = 1;
	/**
	 * When true, connect2GatewayHost leaves the screen flags and soft-input mode unchanged.
	 */
	public boolean launchSessionInBackground = false;
	public TaskView m_TaskView;
	/**
	 * True when the startup settings turn off auto-connect; blocks only the stored auto-launch
	 * entry, not URL launches.
	 */
	public boolean preventAutoLaunch = false;
	/**
	 * Pixel height of the system status bar, or 0 when the platform dimension is not found.
	 */
	public int statusBarHeight = 0;

	// Flurry
	private static boolean isFlurryOn = true;
	
	/**
	 * Stored entry named "Demo Gateway" (case ignored) that is kept out of the visible list when
	 * gateway connections are disallowed. It is passed to every writeStoredData call alongside the
	 * visible list.
	 */
	private ConnectionData hiddenDemoGateway = null;

	/**
	 * Builds the splash screen and dialogs and schedules the first splash check; the connection
	 * list itself is built later in handleAppEvent.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mainActivity = this;

		// no action bar
		ActionBar actionBar = getActionBar();
		// getActionBar returns null when the window theme has no action bar.
		if (actionBar != null) {
			actionBar.hide();
		}

		// call parent
		super.onCreate(savedInstanceState);

		// read startup data
		StartupSettings startupSettings = new StartupSettings();
		startupSettings.readSettings(this);
		// Captured once here; later settings changes do not update it.
		preventAutoLaunch = (startupSettings.m_autoConnect == false);

		// set splash view
		m_SplashView = new SplashView(this);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The splash view is sized to the full display in pixels.
		m_SplashView.init(display.getWidth(), display.getHeight());
		setContentView(m_SplashView);
		m_bPostCreateCalled = false;

		// set event handler
		Looper looper = Looper.getMainLooper();
		m_EventHandler = new Handler(looper) {
			@Override
			public void handleMessage(Message msg) {
				handleAppEvent(msg);
			}
		};

		// set adjustPan state to deal with keyboard
		WindowManager.LayoutParams wmLayoutParams = getWindow().getAttributes();
		// The adjust bits are cleared before pan is OR-ed in; OR alone would combine with an
		// existing resize bit and give a mixed value.
		wmLayoutParams.softInputMode &= ~(WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
		wmLayoutParams.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
		getWindow().setAttributes(wmLayoutParams);

		// initialize app timers and view data
		m_numSplashScreen = 0;
		// First check after 3000 ms. If onPostCreate is late, the check repeats up to 5 more
		// times, so the list appears after at most 3000 + 5 × 3000 = 18000 ms.
		m_EventHandler.sendEmptyMessageDelayed(SPLASH_EVENT_ID, SPLASH_TIMER);

		// create settings dialog
		m_Settings = new SettingsDialog(this);
		m_Settings.initialize();

		// create connections dialog
		m_TaskView = new TaskView(this);
		m_ConnectionsDlg = new ConnectionDialog(this);
		// Computed once; a later display change does not refresh it.
		calcStatusBarHeight();


	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Lets the next splash message move on to the connection list.
		m_bPostCreateCalled = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each new visible period starts with a fresh double-press count.
		firstBackPressed = false;
		if (isFlurryOn) {
			// One analytics session per started period, ended in onStop.
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
			FlurryAgent.setLogEvents(true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (isFlurryOn) {
			FlurryAgent.onEndSession(this);
		}
	}

	// ////////////////////////////////////
	// flurry section
	public static void logEvent(String eventName, Map<String, String> parameters) {
		// With both a name and parameters the event is logged with them; with a name alone it is
		// logged bare; a null name logs nothing.
		if (isFlurryOn) {
			if (eventName != null && parameters != null) {
				FlurryAgent.logEvent(eventName, parameters);
			} else if (eventName != null) {
				FlurryAgent.logEvent(eventName);
			}
		}
	}

	// ////////////////////////////////////
	// main event handler
	public void handleAppEvent(Message msg)
	{
		// Only the splash message is handled; any other message id is ignored.
		switch(msg.what)
		{
		case SPLASH_EVENT_ID:
		{
			// Trace: with onPostCreate not yet run, the counter goes 0→1…→5 with a new delay each
			// time; on the sixth message, 5 < 5 fails and the list is built anyway.
			if(m_bPostCreateCalled == false && m_numSplashScreen < 5)
			{
				m_numSplashScreen++;
				m_EventHandler.sendEmptyMessageDelayed(SPLASH_EVENT_ID, SPLASH_TIMER);			
			}
			else
			{
				// get URL if any
				String urlString = null;
				Intent callingIntent = getIntent();				
				if(callingIntent != null)
				{
					// A "URL" string extra takes precedence over the intent's data URI.
					urlString = callingIntent.getStringExtra("URL");
					if(urlString == null)
					{
						Uri uriData = getIntent().getData();	
						if(uriData != null)
						{
							String uriString = uriData.toString();
							int startOfData = uriString.indexOf("://");
							if(startOfData!= -1)
							{
								startOfData += 3;								
								// URLDecoder.decode turns %XX escapes into characters and '+' into
								// a space, using the platform default charset.
								urlString = URLDecoder.decode(uriString.substring(startOfData));
							}
						}
					}
				}

				// show connections view
				m_bShowingConnections = true;
				m_ConnectionsView = new ConnectionsView(this);
				setContentView(m_ConnectionsView);
				// Detaches the splash bitmap before the view reference is dropped, so the view no
				// longer holds it.
				m_SplashView.setImageBitmap(null);
				m_SplashView = null;
				ConnectionData cdata = new ConnectionData();
				// The add-button entry is inserted first, so it leads the list.
				cdata.setAddButton();
				m_ConnectionsView.addConnection(cdata);

				// look for data
				ConnectionData autoLaunchConn = null;

				StartupSettings startupSettings = new StartupSettings();
				startupSettings.readSettings(this);
				// hiddenDemoGateway is cleared and the stored list is written back with it before
				// the reread; the loop below may set it again.
				hiddenDemoGateway = null;
				DataStorage.writeStoredData(DataStorage.readStoredData(), hiddenDemoGateway);

				List<ConnectionData> connections = DataStorage.readStoredData();
				for (int i = 0; i < connections.size(); ++i) {
					ConnectionData conn = connections.get(i);
					conn.id = connectionId++;

					// compareToIgnoreCase returning 0 means the name equals "Demo Gateway" apart
					// from case.
					if(startupSettings.m_allowGatewayConnections == false && conn.name.compareToIgnoreCase("Demo Gateway") == 0)
					{
						hiddenDemoGateway = conn;
					}
					else
					{
						m_ConnectionsView.addConnection(conn);
					}
					// When several entries are marked for auto-launch, the last one in stored
					// order wins; the hidden demo gateway is never chosen.
					if (conn.autolaunch && conn != hiddenDemoGateway) {
						autoLaunchConn = conn;
					}
				}
				
				// start url
				if(urlString != null)
				{
					connectToURL(urlString);					
				}
				// start autolaunch item if there are no urls
				else
				{

					if (autoLaunchConn != null && preventAutoLaunch == false) {
						if (autoLaunchConn.isGateway) {
							m_bShowingGateway = true;
							m_bShowingConnections = false;
							m_GatewayConnecter = new GatewayConnection();
							m_GatewayConnecter.initDataWithGateway(autoLaunchConn);

							Map<String, String> logParams = new HashMap<String, String>();
							logParams.put("Gateway Name", autoLaunchConn.url);
							logEvent("Gateway auto launch", logParams);
						} else {
							m_bShowingHost = true;
							m_bShowingConnections = false;
							m_HostConnecter = new HostConnecter();
							m_HostConnecter.init(this);
							m_HostConnecter.connectHostFromData(autoLaunchConn);

							Map<String, String> logParams = new HashMap<String, String>();
							logParams.put("Host Name", autoLaunchConn.url);
							logEvent("Host auto launch", logParams);

						}
					}					
				}


			}
		}
		break;
		}				

	}

	/**
	 * Parses "key=value&key=value" arguments with an optional leading '?'. Example:
	 * "?h=srv&u=bob&x=1&y" gives h="srv", user="bob" and cmd="-x 1 -y ". If both h and g are
	 * given, h wins; if neither is given, nothing is launched.
	 */
	public void connectToURL(String urlString) {
		if (urlString != null && urlString.length() > 0) {
			// check for starting question mark
			String argumentsString = urlString;
			if (urlString.charAt(0) == '?') {
				argumentsString = urlString.substring(1);
			}

			// parse arguments
			String h = null;
			String g = null;
			String user = null;
			String pass = null;
			String appName = null;
			String cmd = null;
			// Port used when no "hp=" argument is given.
			String host_port = "491";
			String returnURL = null;
			boolean autoZoom = true;
			// Applied only to gateway launches; a host launch passes null here.
			String protocol = "http://";

			String delims = "&";
			String[] arguments = argumentsString.split(delims);

			for (int i = 0; i < arguments.length; i++) {
				String argument = arguments[i];

				// Split at the first '=' only, so an empty value stays as "" and a value may hold '='.
				String[] k_v = argument.split("=", 2);

				// Prefixes include the '=', so "hp=4000" does not match "h=" and "az=..." does not
				// match "a=".
				if (argument.startsWith("h=")) {
					h = new String(k_v[1]);
				}

				else if (argument.startsWith("g=")) {
					g = new String(k_v[1]);
				}

				else if (argument.startsWith("ssl=")) {
					// Only "true" in any case switches to https; any other value leaves the
					// default.
					if (k_v[1].compareToIgnoreCase("true") == 0) {
						protocol = "https://";
					}
				}

				else if (argument.startsWith("u=")) {
					user = new String(k_v[1]);
				}

				else if (argument.startsWith("p=")) {
					pass = new String(k_v[1]);
				}

				else if (argument.startsWith("a=")) {
					appName = new String(k_v[1]);
				}

				else if (argument.startsWith("hp=")) {
					host_port = new String(k_v[1]);
				}

				else if (argument.startsWith("returnURL=")) {
					returnURL = new String(k_v[1]);
				}

				else if (argument.startsWith("az=")) {
					// Any value other than "true" turns auto-zoom off.
					if (k_v[1].compareToIgnoreCase("true") == 0) {
						autoZoom = true;
					} else {
						autoZoom = false;
					}
				}

				// all remaining are command line arguments
				else {
					if (cmd == null) {
						cmd = new String();
					}
					// Each unknown key becomes "-key " followed by its value when it has a
					// non-empty one; a bare "y" adds only "-y ".
					cmd = cmd.concat("-" + k_v[0] + " ");
					if (k_v.length > 1 && k_v[1].length() > 0) {
						cmd = cmd.concat(k_v[1] + " ");
					}
				}
			}

			if (h != null) {
				// create a host connection
				ConnectionData cd = new ConnectionData();
				cd.setData(h, false, h, null, user, pass, host_port, appName,
						cmd, false, true, autoZoom);
				m_bShowingHost = true;
				m_bShowingConnections = false;

				m_HostConnecter = new HostConnecter();
				m_HostConnecter.init(this);
				// returnURL may still be null here when the URL had no "returnURL=" argument.
				m_HostConnecter.setReturnPackage(returnURL);
				m_HostConnecter.connectHostFromData(cd);
				Map<String, String> logParams = new HashMap<String, String>();
				logParams.put("Host Name", cd.url);
				logEvent("Host url launch", logParams);
			} else if (g != null) {
				// create a gateway connection
				ConnectionData cd = new ConnectionData();
				cd.setData(g, true, g, protocol, user, pass, host_port, appName,
						cmd, false, true, autoZoom);
				m_bShowingGateway = true;
				m_bShowingConnections = false;

				m_GatewayConnecter = new GatewayConnection();
				m_GatewayConnecter.initDataWithGateway(cd);

				Map<String, String> logParams = new HashMap<String, String>();
				logParams.put("Gateway Name", cd.url);
				logEvent("Gateway url launch", logParams);

			}

		}
	}

	/**
	 * Rebuilds the visible list from storage under the current startup settings, the same way the
	 * splash handler does, but never auto-launches. Every entry gets a new id.
	 */
	public void settingsChange() {
		m_ConnectionsView.removeAllConnections();
		ConnectionData cdata = new ConnectionData();
		cdata.setAddButton();
		m_ConnectionsView.addConnection(cdata);
		StartupSettings startupSettings = new StartupSettings();
		startupSettings.readSettings(this);
		hiddenDemoGateway = null;
		DataStorage.writeStoredData(DataStorage.readStoredData(), hiddenDemoGateway);
		List<ConnectionData> connections = DataStorage.readStoredData();
		for (int i = 0; i < connections.size(); ++i) {
			ConnectionData conn = connections.get(i);
			conn.id = connectionId++;

			if(startupSettings.m_allowGatewayConnections == false && conn.name.compareToIgnoreCase("Demo Gateway") == 0)
			{
				hiddenDemoGateway = conn;
			}
			else
			{
				m_ConnectionsView.addConnection(conn);
			}
		}		
	}

	public void resetApp() {
		// Stored connections are cleared first, so the reload below reads whatever DataStorage
		// holds after its reset.
		DataStorage.resetData();
		m_ConnectionsView.removeAllConnections();
		ConnectionData cdata = new ConnectionData();
		cdata.setAddButton();
		m_ConnectionsView.addConnection(cdata);

		StartupSettings startupSettings = new StartupSettings();
		startupSettings.readSettings(this);
		hiddenDemoGateway = null;
		DataStorage.writeStoredData(DataStorage.readStoredData(), hiddenDemoGateway);
		List<ConnectionData> connections = DataStorage.readStoredData();
		for (int i = 0; i < connections.size(); ++i) {
			ConnectionData conn = connections.get(i);
			conn.id = connectionId++;

			if(startupSettings.m_allowGatewayConnections == false && conn.name.compareToIgnoreCase("Demo Gateway") == 0)
			{
				hiddenDemoGateway = conn;
			}
			else
			{
				m_ConnectionsView.addConnection(conn);
			}
		}
		// Removes the private app file holding startup settings; deleteFile returns false when the
		// file does not exist.
		mainActivity.deleteFile("STARTUP_DATA");
	}

	/**
	 * Triggered from user menu selection
	 */

	public void showSettings() {
		DisplayMetrics metrics = new DisplayMetrics();
		GoGlobalActivity.mainActivity.getWindowManager().getDefaultDisplay()
		.getMetrics(metrics);
		// The target width is 3 inches (xdpi × 3 pixels). If that is wider than the screen, it
		// falls back to the screen width minus 0.1 inch; for example, xdpi 160 on a 320 px screen
		// gives 480 > 320, so 320 − 16 = 304.
		int width = (int) (metrics.xdpi * 3.0);
		if (width > metrics.widthPixels) {
			width = (int) (metrics.widthPixels - (metrics.xdpi * 0.1));
		}
		m_Settings.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

		m_Settings.show();
	}

	/**
	 * Loads cd into the shared dialog and sizes it the same way as showSettings.
	 */
	public void showConnectionDialog(ConnectionData cd) {
		m_ConnectionsDlg.setData(cd);
		DisplayMetrics metrics = new DisplayMetrics();
		GoGlobalActivity.mainActivity.getWindowManager().getDefaultDisplay()
		.getMetrics(metrics);
		int width = (int) (metrics.xdpi * 3.0);
		if (width > metrics.widthPixels) {
			width = (int) (metrics.widthPixels - (metrics.xdpi * 0.1));
		}
		m_ConnectionsDlg.getWindow().setLayout(width,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		m_ConnectionsDlg.show();
	}

	public void saveData(ConnectionData cd) {
		// An id of 0 or below marks a new entry, which gets the next counter id and is appended;
		// any other id updates the existing entry.
		if (cd.id <= 0) {
			cd.id = connectionId++;
			m_ConnectionsView.addConnection(cd);
		} else {
			m_ConnectionsView.updateConnection(cd);
		}
		DataStorage.writeStoredData(m_ConnectionsView.connections, hiddenDemoGateway);
		closeConnectionDialog();
	}

	/**
	 * Clears the auto-launch mark on every listed entry and sets it on those whose id matches, so
	 * entries are matched by id rather than by object identity. The result is then persisted.
	 */
	public void updateAutoLaunchItem(ConnectionData launchedConnection) {
		for (int i = 0; i < m_ConnectionsView.connections.size(); ++i) {
			ConnectionData conn = m_ConnectionsView.connections.get(i);
			conn.autolaunch = false;
			if (conn.id == launchedConnection.id) {
				conn.autolaunch = true;
			}
		}

		DataStorage.writeStoredData(m_ConnectionsView.connections, hiddenDemoGateway);

	}

	public void deleteData(ConnectionData cd) {
		m_ConnectionsView.removeConnection(cd);
		DataStorage.writeStoredData(m_ConnectionsView.connections, hiddenDemoGateway);
		closeConnectionDialog();
	}

	public void closeConnectionDialog() {
		m_ConnectionsDlg.dismiss();
	}

	public void connect2Host(ConnectionData cd) {
		closeConnectionDialog();
		// Host sessions resize the window for the soft keyboard; returnFromHostSession switches
		// back to pan.
		switchToResize();
		m_bShowingHost = true;
		m_bShowingConnections = false;
		m_HostConnecter = new HostConnecter();
		m_HostConnecter.init(this);
		m_HostConnecter.connectHostFromData(cd);

		// log
		Map<String, String> logParams = new HashMap<String, String>();
		logParams.put("Host Name", cd.url);
		logEvent("Host launch", logParams);
		updateAutoLaunchItem(cd);
	}

	public void connect2Gateway(ConnectionData cd) {
		closeConnectionDialog();
		// Gateway screens keep pan mode.
		m_bShowingGateway = true;
		m_bShowingConnections = false;
		m_GatewayConnecter = new GatewayConnection();
		m_GatewayConnecter.initDataWithGateway(cd);

		// log
		Map<String, String> logParams = new HashMap<String, String>();
		logParams.put("Host Name", cd.url);
		logEvent("Gateway launch", logParams);
		updateAutoLaunchItem(cd);
	}

	public void connect2GatewayHost(GatewayConnection.GatewayHostData hostData) {
		currentHostId = new String(hostData.hostId);
		currentGatewaySessionId = new String(hostData.sessionId);

		// In background mode the current screen and flags stay as they are, yet m_HostConnecter is
		// still replaced by the new connection.
		if (launchSessionInBackground == false) {
			switchToResize();
			m_bShowingHostFromGateway = true;
			m_bShowingGateway = false;
		}

		m_HostConnecter = new HostConnecter();
		m_HostConnecter.init(this);
		m_HostConnecter.connectHostFromGateway(hostData,
				launchSessionInBackground);

		// log
		Map<String, String> logParams = new HashMap<String, String>();
		logParams.put("Host Address", hostData.hostAddr);
		logParams.put("Background", (launchSessionInBackground ? "true"
				: "false"));
		logEvent("Gateway host launch", logParams);
	}

	/**
	 * Handles three cases: a direct host session goes back to the list; a host opened from a
	 * gateway goes back to the gateway view and launches any pending session; otherwise it calls
	 * open() on the gateway's suspendedSessionsLock when a gateway exists. Both ids go back to "0"
	 * in every case.
	 */
	public void returnFromHostSession() {
		currentHostId = "0";
		currentGatewaySessionId = "0";

		if (m_bShowingHost) {
			switchToPan();
			m_bShowingHost = false;
			m_bShowingConnections = true;
			setContentView(m_ConnectionsView);
			m_TaskView.clearTaskView();
			m_HostConnecter = null;
		} else if (m_bShowingHostFromGateway) {
			switchToPan();
			m_bShowingHostFromGateway = false;
			m_bShowingGateway = true;
			setContentView(m_GatewayConnecter.appView);
			m_GatewayConnecter.appView.restoreTaskView();
			m_HostConnecter = null;

			// Here the session recorded by ActivateTask or CloseTask is launched, once the
			// previous one has ended.
			if (pendingHostId != null) {
				m_GatewayConnecter.launchHostSession(pendingHostId,
						pendingHostSessionId);
				pendingHostId = null;
				pendingHostSessionId = null;
			}
		} else {
			if (m_GatewayConnecter != null) {
				m_GatewayConnecter.suspendedSessionsLock.open();
			}
			m_HostConnecter = null;
		}
	}

	public void returnFromGateway() {
		m_bShowingGateway = false;
		m_bShowingConnections = true;
		setContentView(m_ConnectionsView);
		m_TaskView.clearTaskView();
		m_GatewayConnecter = null;
	}

	public void switchToPan() {
		WindowManager.LayoutParams wmLayoutParams = getWindow()
				.getAttributes();
		wmLayoutParams.softInputMode &= ~(WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
		wmLayoutParams.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
		getWindow().setAttributes(wmLayoutParams);
	}

	public void switchToResize() {
		WindowManager.LayoutParams wmLayoutParams = getWindow()
				.getAttributes();
		wmLayoutParams.softInputMode &= ~(WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
		wmLayoutParams.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
		getWindow().setAttributes(wmLayoutParams);
	}

	/**
	 * Decides and takes the necessary action for the task
	 * 
	 * @param hostId
	 * @param gatewaySessionId
	 * @param windowId
	 */

	public void ActivateTask( String hostId, String gatewaySessionId, int windowId) 
	{
		// window event 1 = activate
		if (m_bShowingGateway) 
		{
			// From the gateway screen, the activate event is recorded and the task's session is
			// launched.
			pendingActionWindowId = windowId;
			pendingActionEvent = 1;
			m_GatewayConnecter.launchHostSession(hostId, gatewaySessionId);
		} 
		else if (m_bShowingHost) 
		{
			// A direct host session receives the activate event at once.
			NativeInterface.Native_sendWindowEvent(windowId,1);
		} 
		else if (m_bShowingHostFromGateway) 
		{
			// Trace: with the current ids at host "5", session "a" and a task on host "7", the
			// else branch records "7" and ends the current connection; returnFromHostSession then
			// launches "7".
			if ((hostId.compareTo(currentHostId) == 0) && (gatewaySessionId.compareTo(currentGatewaySessionId) == 0)) 
			{ 
				NativeInterface.Native_sendWindowEvent(windowId,1);
			} 
			else 
			{
				pendingActionWindowId = windowId;
				pendingActionEvent = 1;
				pendingHostId = new String(hostId);
				pendingHostSessionId = new String(gatewaySessionId);
				m_HostConnecter.terminateConnection(0);
			}
		}
	}

	public void CloseTask(String hostId, String gatewaySessionId, int windowId) 
	{
		// window event 2 = close
		if (m_bShowingGateway) 
		{
			// Same flow as ActivateTask, with event code 2.
			pendingActionWindowId = windowId;
			pendingActionEvent = 2;
			m_GatewayConnecter.launchHostSession(hostId, gatewaySessionId);
		} 
		else if (m_bShowingHost) {
			NativeInterface.Native_sendWindowEvent(windowId,2);
		} 
		else if (m_bShowingHostFromGateway) 
		{
			// Only a window in the running gateway session is closed directly; otherwise that
			// session is ended first and the target is launched afterwards.
			if ((hostId.compareTo(currentHostId) == 0) && (gatewaySessionId.compareTo(currentGatewaySessionId) == 0)) 
			{
				NativeInterface.Native_sendWindowEvent(windowId,2);
			} 
			else
			{
				pendingActionWindowId = windowId;
				pendingActionEvent = 2;
				pendingHostId = new String(hostId);
				pendingHostSessionId = new String(gatewaySessionId);
				m_HostConnecter.terminateConnection(0);
			}
		}
	}

	/**
	 * GoGlobal APP state management
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
	}

	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add("Settings");
		// Showing the item in the action bar needs API 11 (Honeycomb) or newer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		item.setIcon(R.drawable.settings);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item opens a new SettingsDialog instead of reusing m_Settings.
		SettingsDialog settingsDlg = new SettingsDialog(this);
		settingsDlg.initialize();
		settingsDlg.show();
		return true;
	}

	private void calcStatusBarHeight() {
		statusBarHeight = 0;
		// Looks up the platform's "status_bar_height" dimension by name; an id of 0 means it was
		// not found, and the height stays 0.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		}

	}

	public void resetBackButton() {
		firstBackPressed = false;
	}

	/**
	 * Scheduled on a java.util.Timer 5000 ms after a first back press, closing the double-press
	 * window.
	 */
	class resetBackButtonTask extends TimerTask {
		public void run() {
			resetBackButton();
		}
	}

	/**
	 * Kept so the exit hint can be cancelled when the second press finishes the activity.
	 */
	private Toast appToast;

	/**
	 * Checks in priority order: the connection dialog, then the settings dialog, then the current
	 * screen. Only one action is taken per press.
	 */
	@Override
	public void onBackPressed() {
		// if connection dialog is showing -- close dialog
		if (m_ConnectionsDlg.isShowing()) {
			closeConnectionDialog();
		}
		// or if settings dialog is showing -- close dialog
		else if (m_Settings.isShowing()) {
			m_Settings.dismiss();
		}
		// or if showing connections view, press back twice to exit app
		else if (m_bShowingConnections) {
			if (firstBackPressed) {
				if (appToast != null) {
					appToast.cancel();
					appToast = null;
				}
				// A second press within 5 seconds on the list finishes the activity.
				finish();
			} else {
				appToast = Toast.makeText(
						this,
						getResources().getString(R.string.main_activity_close),
						Toast.LENGTH_SHORT);
				appToast.show();
				Timer backButtonTimer = new Timer();
				backButtonTimer.schedule(new resetBackButtonTask(), 5000);
				firstBackPressed = true;
			}
		}

		else if (m_bShowingHost || m_bShowingHostFromGateway) {
			if (firstBackPressed) {
				// A second press ends the host connection; the flag is cleared at once, so the
				// next press starts a new count.
				m_HostConnecter.terminateConnection(0);
				firstBackPressed = false;

			} else {
				Toast.makeText(
						this,
						getResources().getString(
								R.string.host_connection_close),
						Toast.LENGTH_SHORT).show();
				Timer backButtonTimer = new Timer();
				backButtonTimer.schedule(new resetBackButtonTask(), 5000);
				firstBackPressed = true;
			}
		} else if (m_bShowingGateway) {
			// On the gateway screen, back acts like the view's left footer button.
			m_GatewayConnecter.appView.leftFooterButtonPressed();

		}
	}
}
