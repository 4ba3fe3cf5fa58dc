/*
 * Builds and runs the on-screen side of a remote host session: a root ContainerView stacks
 * background images, a host panel and a task view. The host panel holds a hidden text box,
 * keyboard extension, bottom toolbar, stacked sub-toolbars and the screen view. A connect method
 * first turns connection data into a command-line string and calls initViews, which needs init to
 * have set the context. StartConnectionThread then runs the native session on a worker thread.
 * When that call returns, the close is posted to the main looper, which tears the views down and
 * either leaves the activity or returns to it. An auto-hide timer, rebuilt on every interaction,
 * hides the toolbar, and the hidden text box turns soft-keyboard edits into native key events by
 * diffing each new text against the previous one.
 */
package com.velletix.goglobal;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velletix.goglobal.gomax.GOMAXNativeInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the TaskView delegate, and owns every view it creates in initViews until
 * handleSessionClosed releases them.
 */
public class HostConnecter implements TaskView.TaskViewDelegate {
	/**
	 * Fixed view ids. RelativeLayout rules such as ABOVE refer to views by these ids, and
	 * ContainerView uses them to decide how each child is measured and placed.
	 */
	private static final int HOST_PANEL_ID = 2;
	private static final int TOOLBAR_PANEL_ID = 3;
	private static final int KEYBOARD_EXTENSIONS_ID = 4;
	/**
	 * A sub-toolbar at level n gets id n + 42, so level 1 is 43 and level 2 is 44. Level n is
	 * placed ABOVE id n + 41, which is the level below it.
	 */
	private static final int SUB_TOOLBAR_ID_START = 42;
	private static final int BACKGROUND_IMAGE_ID = 5;
	private static final int BACKGROUND_WATERMARK_IMAGE_ID = 6;
	private static final int HIDDEN_TEXT_ID = 7;
	public RelativeLayout	m_HostPanel;
	/**
	 * Sub-toolbars ordered from the bottom up, so index 0 is level 1 and the last entry is the
	 * topmost.
	 */
	List<ViewGroup > subToolbarList;
	LayoutTransition m_AlphaTransition = null;
	TextView m_ScrollingNotification = null;
	/**
	 * Written by the connection worker thread once the native side returns it, and read later by
	 * terminateConnectionWorker to stop the same session.
	 */
	public int SessionId = 0;
	
	// keyboard extension vars
	boolean m_bKeyboardExtensionVisible = false;
	
	// Container view vars
	ContainerView m_RootView = null;
	/**
	 * Set by the connect methods before initViews and read by the worker thread started in
	 * StartConnectionThread.
	 */
	public String commandLine;

	//connecting progress dialog vars
	ProgressDialog m_ConnectingProgress = null;
	/**
	 * Tracks whether the progress dialog is up, so connected and handleSessionClosed dismiss it
	 * only once.
	 */
	boolean m_bConnectingProgressDlgVisible;
	
	// scrolling notification view vars
	boolean m_bScrollingNotificationShowing = false;
	
	/**
	 * Flipped at the end of each toggleTaskView call, and blocks auto-hide while the task list is
	 * open.
	 */
	boolean m_TaskViewShowing = false;
	
	ImageView backgroundImage = null;
	ImageView backgroundWatermark = null;
	/**
	 * Side of the square watermark in pixels. It stays 1 until initViews sets it to one inch of
	 * screen width.
	 */
	private int backgroundWatermarkSize = 1;

	// auto hide toolbar vars
	boolean m_toolbarIsShowing;
	/**
	 * Auto-hide toolbar setting, loaded from StartupSettings in initViews.
	 */
	boolean m_hideToolbar = false;
	/**
	 * A java.util.Timer cannot take new tasks once cancelled, so each restart of the hide
	 * countdown cancels this one and replaces it with a new Timer.
	 */
	Timer m_hideToolbarTimer = null;
	
	/**
	 * A quarter inch in pixels, used as the height of the toolbar, sub-toolbars, keyboard
	 * extension and hidden text box. For example, ydpi 320 gives 80.
	 */
	int toolbarHeight;
	
	/**
	 * null means return to the activity after the session. "finish" in any case means just finish,
	 * and any other value is a package to launch.
	 */
	private String returnPackage = null;

	private Context m_Context;
	/**
	 * Static references to the live connecter and its views. They are shared with other classes
	 * and cleared in handleSessionClosed.
	 */
	public static HostConnecter m_GGHostConnecter;
	public static HostScreenView m_GGScreenView; 
	static KeyboardExtension m_GGKeyboardExtensionView;
	static ToolbarView m_GGToolbarView;
	public HiddenTextClass m_HiddenTextView;

	/**
	 * A background session never shows its views or the progress dialog, and it ends itself soon
	 * after connecting.
	 */
	private boolean backgroundSession = false;
	
	/**
	 * Must run before initViews, which uses m_Context to build every view.
	 */
	public void init(Context context){
		m_Context = context;
		m_GGHostConnecter = this;
		subToolbarList = new ArrayList<ViewGroup>();
	}

	/**
	 * Called on the UI thread by hideToolbarTask. It does nothing while auto-hide is off, while
	 * any sub-toolbar is open, or while the task view is showing, so those menus never vanish
	 * under the user.
	 */
	private void hideToolbar() {

		if (m_hideToolbar && m_GGToolbarView != null && 
				subToolbarList.size() <= 0 && !m_TaskViewShowing) {

			m_GGToolbarView.setVisibility(View.INVISIBLE);
			m_toolbarIsShowing = false;
		}
	}


	/**
	 * Only acts when auto-hide is on and the toolbar is hidden. It brings the toolbar in front of
	 * the screen view, which in auto-hide mode is laid out over it, and restarts a 3 second
	 * countdown. It needs initViews to have created the timer.
	 */
	public void showToolbar() {
		if (m_hideToolbar && !m_toolbarIsShowing) {
			m_hideToolbarTimer.cancel();
			m_hideToolbarTimer = new Timer();
			m_toolbarIsShowing = true;
			m_GGToolbarView.setVisibility(View.VISIBLE);
			
			m_HostPanel.bringChildToFront(m_GGToolbarView);
			m_hideToolbarTimer.schedule(new hideToolbarTask(), 3000);
		}
	}
	
	/**
	 * Showing the toolbar first means the container handed back is visible.
	 */
	public RelativeLayout getGOMaxToolbarContainer() {
		showToolbar();
		return m_GGToolbarView.m_MaxButtons;
	}

	/**
	 * Returns a new empty sub-toolbar at a 1-based level, after dropping any open toolbars at that
	 * level and above. Example: with 3 open and level 2, the loop runs for i = 2 and 3, removes
	 * two from the top, and leaves level 1. With auto-hide on, the countdown is cancelled and not
	 * restarted here, so the toolbars stay up until removeSubToolbars restarts it.
	 */
	public ViewGroup requestToolbarView(int level, int width) {
		if (m_hideToolbar) {
			m_hideToolbarTimer.cancel();
			m_hideToolbarTimer = new Timer();
		}
		
		int numSubToolbar = subToolbarList.size();
		
		if (numSubToolbar >= level) {
			for (int i = level; i <= numSubToolbar; i++) {
				ViewGroup subToolbar = subToolbarList.remove(subToolbarList.size() - 1);
				m_HostPanel.removeView(subToolbar);
			}
		}
		
		RelativeLayout.LayoutParams lpSubToolbar = new RelativeLayout.LayoutParams(width, toolbarHeight);
		lpSubToolbar.addRule(RelativeLayout.CENTER_HORIZONTAL);
			
		// Level 1 sits on the main toolbar, and higher levels sit on the sub-toolbar one level
		// down.
		if (level > 1) {
			lpSubToolbar.addRule(RelativeLayout.ABOVE, level + SUB_TOOLBAR_ID_START - 1);
		} else {
			lpSubToolbar.addRule(RelativeLayout.ABOVE, TOOLBAR_PANEL_ID);
		}
		RelativeLayout subToolbar = new RelativeLayout(m_Context);
		subToolbar.setId(level + SUB_TOOLBAR_ID_START);
		subToolbar.setBackgroundColor(Color.argb(255, 29, 80, 145));
		m_HostPanel.addView(subToolbar, lpSubToolbar);
		
		m_HostPanel.bringChildToFront(subToolbar);
		subToolbarList.add(subToolbar);
			
		// Once two or more are open, the main toolbar is hidden and the second from the top moves
		// down into its slot: above the keyboard extension if shown, else at the bottom edge. Only
		// two rows stay visible.
		if (subToolbarList.size() > 1) {
			m_GGToolbarView.setVisibility(View.INVISIBLE);
			ViewGroup lowerSubToolbar = subToolbarList.get(subToolbarList.size() - 2);
			lowerSubToolbar.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams lpLowerSubToolbar = new RelativeLayout.LayoutParams(
					lowerSubToolbar.getLayoutParams().width, toolbarHeight);
			lpLowerSubToolbar.addRule(RelativeLayout.CENTER_HORIZONTAL);
			if (m_bKeyboardExtensionVisible) {
				lpLowerSubToolbar.addRule(RelativeLayout.ABOVE, KEYBOARD_EXTENSIONS_ID);
			} else {
				lpLowerSubToolbar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			lowerSubToolbar.setLayoutParams(lpLowerSubToolbar);
		}
		
		// Hides every level below the top two. For example, with 4 open, indices 0 and 1 are
		// hidden.
		for (int i = 0; i < subToolbarList.size() - 2; i++) {
			subToolbarList.get(i).setVisibility(View.INVISIBLE);
		}
		
		return subToolbar;
	}

	/**
	 * Always removes index 0, since the list shifts down after each removal. It then restores the
	 * main toolbar and restarts the 3 second hide countdown.
	 */
	public void removeSubToolbars() {
		int numSubToolbar = subToolbarList.size();
		
		for (int i = 0; i < numSubToolbar; i++) {
			ViewGroup subToolbar = subToolbarList.remove(0);
			m_HostPanel.removeView(subToolbar);
		}
		m_GGToolbarView.setVisibility(View.VISIBLE);
		
		if (m_hideToolbar) {
			m_hideToolbarTimer.cancel();
			m_hideToolbarTimer = new Timer();
			m_hideToolbarTimer.schedule(new hideToolbarTask(), 3000);
		}
	}
	
	/**
	 * Trims the stack from the given level up, as requestToolbarView does, and then rebuilds the
	 * layout of what is left.
	 */
	public void removeSubToolbars(int level) {
		int numSubToolbar = subToolbarList.size();
		
		if (numSubToolbar >= level) {
			for (int i = level; i <= numSubToolbar; i++) {
				ViewGroup subToolbar = subToolbarList.remove(subToolbarList.size() - 1);
				m_HostPanel.removeView(subToolbar);
			}
		}
		// Fewer than two left means no sub-toolbar is using the main toolbar's slot, so the main
		// toolbar shows again.
		if (subToolbarList.size() < 2) {
			m_GGToolbarView.setVisibility(View.VISIBLE);
		}
		// A single remaining sub-toolbar goes back to sitting on the main toolbar.
		if (subToolbarList.size() == 1) {
			ViewGroup subToolbar = subToolbarList.get(subToolbarList.size() - 1);
			subToolbar.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams lpSubToolbar = new RelativeLayout.LayoutParams(
					subToolbar.getLayoutParams().width, toolbarHeight);
			lpSubToolbar.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lpSubToolbar.addRule(RelativeLayout.ABOVE, TOOLBAR_PANEL_ID);
			subToolbar.setLayoutParams(lpSubToolbar);
		} else if (subToolbarList.size() > 1) {
			ViewGroup lowerSubToolbar = subToolbarList.get(subToolbarList.size() - 2);
			lowerSubToolbar.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams lpLowerSubToolbar = new RelativeLayout.LayoutParams(
					lowerSubToolbar.getLayoutParams().width, toolbarHeight);
			lpLowerSubToolbar.addRule(RelativeLayout.CENTER_HORIZONTAL);
			if (m_bKeyboardExtensionVisible) {
				lpLowerSubToolbar.addRule(RelativeLayout.ABOVE, KEYBOARD_EXTENSIONS_ID);
			} else {
				lpLowerSubToolbar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			lowerSubToolbar.setLayoutParams(lpLowerSubToolbar);

			ViewGroup upperSubToolbar = subToolbarList.get(subToolbarList.size() - 1);
			upperSubToolbar.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams lpUpperSubToolbar = new RelativeLayout.LayoutParams(
					upperSubToolbar.getLayoutParams().width, toolbarHeight);
			lpUpperSubToolbar.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lpUpperSubToolbar.addRule(RelativeLayout.ABOVE, 
					subToolbarList.size() + SUB_TOOLBAR_ID_START - 1);
			upperSubToolbar.setLayoutParams(lpUpperSubToolbar);
		} 

		// Only closing from level 1 empties the stack, so that is the only case that restarts the
		// hide countdown.
		if (level == 1 && m_hideToolbar) {
			m_hideToolbarTimer.cancel();
			m_hideToolbarTimer = new Timer();
			m_hideToolbarTimer.schedule(new hideToolbarTask(), 3000);
		}
	}
	
	/**
	 * Removing the layout transition first keeps the relayout below from animating. The toolbar
	 * goes back to the bottom edge, and a sub-toolbar that had taken its slot follows it there.
	 */
	public void hideKeyboardExtension() {
		if (m_bKeyboardExtensionVisible) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				m_HostPanel.setLayoutTransition(null);
			}
			m_bKeyboardExtensionVisible = false;
			m_GGKeyboardExtensionView.setVisibility(View.GONE);

			RelativeLayout.LayoutParams lpToolbarView;
			lpToolbarView = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, 
					toolbarHeight);
			lpToolbarView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			m_GGToolbarView.setLayoutParams(lpToolbarView);

			if (subToolbarList.size() > 1) {
				ViewGroup lowerSubToolbar = subToolbarList.get(subToolbarList.size() - 2);
				lowerSubToolbar.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams lpLowerSubToolbar = new RelativeLayout.LayoutParams(
						lowerSubToolbar.getLayoutParams().width, toolbarHeight);
				lpLowerSubToolbar.addRule(RelativeLayout.CENTER_HORIZONTAL);
				lpLowerSubToolbar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lowerSubToolbar.setLayoutParams(lpLowerSubToolbar);
			}

			// In auto-hide mode the screen view is aligned to the bottom and must be moved by
			// hand. Otherwise it is anchored ABOVE the toolbar and follows it.
			if (m_hideToolbar && m_GGScreenView != null) {
				RelativeLayout.LayoutParams lpGGScreenView = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				lpGGScreenView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				m_GGScreenView.setLayoutParams(lpGGScreenView);
			}
		}
	}
	
	/**
	 * Mirrors hideKeyboardExtension: the toolbar, any sub-toolbar in its slot and, in auto-hide
	 * mode, the screen view are re-anchored ABOVE the keyboard extension before it is made
	 * visible.
	 */
	public void showKeyboardExtension() {
		if (!m_bKeyboardExtensionVisible) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				m_HostPanel.setLayoutTransition(null);
			}
			RelativeLayout.LayoutParams lpToolbarView;
			lpToolbarView = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, 
					toolbarHeight);
			lpToolbarView.addRule(RelativeLayout.ABOVE, KEYBOARD_EXTENSIONS_ID);
			m_GGToolbarView.setLayoutParams(lpToolbarView);
			if (subToolbarList.size() > 1) {
				ViewGroup lowerSubToolbar = subToolbarList.get(subToolbarList.size() - 2);
				lowerSubToolbar.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams lpLowerSubToolbar = new RelativeLayout.LayoutParams(
						lowerSubToolbar.getLayoutParams().width, toolbarHeight);
				lpLowerSubToolbar.addRule(RelativeLayout.CENTER_HORIZONTAL);
				lpLowerSubToolbar.addRule(RelativeLayout.ABOVE, KEYBOARD_EXTENSIONS_ID);
				lowerSubToolbar.setLayoutParams(lpLowerSubToolbar);
			}

			if (m_hideToolbar && m_GGScreenView != null) {
				RelativeLayout.LayoutParams lpGGScreenView = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				lpGGScreenView.addRule(RelativeLayout.ABOVE, KEYBOARD_EXTENSIONS_ID);
				m_GGScreenView.setLayoutParams(lpGGScreenView);
			}

			m_bKeyboardExtensionVisible  = true;
			m_GGKeyboardExtensionView.setVisibility(View.VISIBLE);

			// An open task view is closed so it does not overlap the extension row.
			if (m_TaskViewShowing) 	toggleTaskView();
		}
	}
	
	/**
	 * Builds the whole view tree, in an order that sets drawing depth: later children of a
	 * ViewGroup draw on top. It also starts the first auto-hide countdown at 6 seconds rather than
	 * the usual 3.
	 */
	public void initViews(boolean backgroundSession, boolean autoZoom) {

		StartupSettings startupSettings = new StartupSettings();
		startupSettings.readSettings(m_Context);
		m_hideToolbar = startupSettings.m_autoHideToolbar;
		m_toolbarIsShowing = true;     
		m_hideToolbarTimer = new Timer();
		if (m_hideToolbar) {
			m_hideToolbarTimer.schedule(new hideToolbarTask(), 6000);
			
		}
		
		this.backgroundSession = backgroundSession;
		
		DisplayMetrics metrics = new DisplayMetrics();
	    GoGlobalActivity.mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    // ydpi is pixels per inch vertically, so multiplying by 0.25 gives a quarter inch.
	    toolbarHeight = (int) (metrics.ydpi * 0.25);
		
		m_RootView = new ContainerView(m_Context);
		
		ViewGroup.LayoutParams lprootPanel = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// A background session never attaches the root view to the window. It is measured and laid
		// out by hand at the end.
		if (!backgroundSession)
			GoGlobalActivity.mainActivity.setContentView(m_RootView, lprootPanel);
		
		backgroundImage = new ImageView(m_Context); 
		// If the bitmap cannot be loaded for lack of memory, the same solid blue as the
		// sub-toolbars is used instead.
		try {
			backgroundImage.setImageResource(R.drawable.background);
		} catch (OutOfMemoryError e) { // in case we can't afford enough memory to load the image
			backgroundImage.setBackgroundColor(Color.argb(255, 29, 80, 145));
		}
		backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
		backgroundImage.setId(BACKGROUND_IMAGE_ID);						
		m_RootView.addView(backgroundImage);

		
		backgroundWatermark = new ImageView(m_Context);
		try {
			backgroundWatermark.setImageResource(R.drawable.background_watermark);
		} catch (OutOfMemoryError e) { // in case we can't afford enough memory to load the image
			backgroundWatermark.setBackgroundColor(Color.TRANSPARENT);
		}
		backgroundWatermark.setScaleType(ImageView.ScaleType.FIT_XY);
		backgroundWatermark.setId(BACKGROUND_WATERMARK_IMAGE_ID);	
		m_RootView.addView(backgroundWatermark);
		// Square watermark, as wide as one inch of the screen
		backgroundWatermarkSize = (int) metrics.xdpi;
		
		m_HostPanel = new RelativeLayout(m_Context);
		m_HostPanel.setId(HOST_PANEL_ID);
		m_HostPanel.setGravity(Gravity.CENTER);
		m_RootView.addView(m_HostPanel);

		// The hidden box is where the soft keyboard types. It is transparent, one pixel wide and
		// focused at once, so keystrokes reach it without anything showing.
		m_HiddenTextView = new HiddenTextClass(m_Context);
		m_HiddenTextView.setId(HIDDEN_TEXT_ID);
		m_HiddenTextView.setTextColor(Color.TRANSPARENT);
		m_HiddenTextView.setBackgroundColor(Color.TRANSPARENT);
		
		int imeOptions = m_HiddenTextView.getImeOptions();
		// These IME flags keep the keyboard from opening its full-screen extracted editor, for
		// example in landscape, which would cover the session.
		imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;
		imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		m_HiddenTextView.setImeOptions(imeOptions);
		
		// The multi-line flag lets Enter insert a line feed into the text, which onTextChanged
		// detects and turns into an Enter key event.
		m_HiddenTextView.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		RelativeLayout.LayoutParams lpHiddenTextView = new RelativeLayout.LayoutParams(
				1, toolbarHeight);
		lpHiddenTextView.addRule(RelativeLayout.CENTER_VERTICAL);
		
		m_HostPanel.addView(m_HiddenTextView, lpHiddenTextView);
		m_HiddenTextView.requestFocus();
		m_HiddenTextView.reset();
		
		// set delegate and add to parent if not already added
		GoGlobalActivity.mainActivity.m_TaskView.delegate = this;
		// A view can have only one parent, and addView throws if it already has one. A task view
		// left over from an earlier session is detached first.
		if(GoGlobalActivity.mainActivity.m_TaskView.getParent() != null) {
			ViewGroup parent = ((ViewGroup) GoGlobalActivity.mainActivity.m_TaskView.getParent());
			parent.removeView(GoGlobalActivity.mainActivity.m_TaskView);
		}
		m_RootView.addView(GoGlobalActivity.mainActivity.m_TaskView);
		GoGlobalActivity.mainActivity.m_TaskView.setVisibility(View.INVISIBLE);

		// Keyboard extension view
		m_GGKeyboardExtensionView = new KeyboardExtension(m_Context);
		m_GGKeyboardExtensionView.init(this);
		m_GGKeyboardExtensionView.setId(KEYBOARD_EXTENSIONS_ID);
		RelativeLayout.LayoutParams lpGGKeyboardExtensionView = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				toolbarHeight);
		lpGGKeyboardExtensionView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		// Starting as GONE, the keyboard extension takes no space, so the toolbar can align to the
		// bottom edge.
		m_GGKeyboardExtensionView.setVisibility(View.GONE);
		m_HostPanel.addView(m_GGKeyboardExtensionView, lpGGKeyboardExtensionView);

		
			
		// toolbar view
		m_GGToolbarView = new ToolbarView(m_Context);
		m_GGToolbarView.init(this);
		m_GGToolbarView.setId(TOOLBAR_PANEL_ID);
		m_GGToolbarView.setAutoZoomEnabled(autoZoom);
		RelativeLayout.LayoutParams lpToolbarView = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, toolbarHeight);
		lpToolbarView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		m_HostPanel.addView(m_GGToolbarView, lpToolbarView);
		
		// Screen View
		RelativeLayout.LayoutParams lpGGScreenView = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// With auto-hide the screen view fills the panel down to the bottom behind the toolbar.
		// Because it is added last it draws on top, which is why showToolbar brings the toolbar to
		// the front. Without auto-hide it ends just above the toolbar.
		if (m_hideToolbar) {
			lpGGScreenView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		} 
		else lpGGScreenView.addRule(RelativeLayout.ABOVE, m_GGToolbarView.getId());
		m_GGScreenView = new HostScreenView(m_Context);
		m_GGScreenView.init(autoZoom, this);
		m_HostPanel.addView(m_GGScreenView, lpGGScreenView);
		
		m_bKeyboardExtensionVisible = false;
	
		m_ScrollingNotification = new TextView(m_Context);
		m_ScrollingNotification.setTextColor(Color.WHITE);
		m_ScrollingNotification.setBackgroundColor(0x50000000);
		m_ScrollingNotification.setTypeface(Typeface.DEFAULT_BOLD);
		m_ScrollingNotification.setTextSize(30);
		m_bScrollingNotificationShowing = false;
		
		// setup a listener for cancelling progress dialog - also terminate the connection
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				terminateConnection(2000);
			}
		};		

		DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				terminateConnection(2000);
			}
		};


		// LayoutTransition only exists from API level 11, so the 750 ms fade is built only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			m_AlphaTransition = new LayoutTransition();
			Animator animatorAppearing = ObjectAnimator.ofFloat(null, "alpha", 0, 1);
			Animator animatorDisappearing = ObjectAnimator.ofFloat(null, "alpha", 1, 0);   
			animatorAppearing.setDuration(750);
			animatorDisappearing.setDuration(750);
			m_AlphaTransition.setAnimator(LayoutTransition.APPEARING, animatorAppearing);
			m_AlphaTransition.setAnimator(LayoutTransition.DISAPPEARING, animatorDisappearing);
			m_AlphaTransition.setDuration(750);
		}

		// create the connecting progress dialog
		// (shown below unless this is a background session)
		m_ConnectingProgress = new ProgressDialog(m_Context);
		m_ConnectingProgress.setTitle(m_Context.getResources().getString(R.string.app_name));
		m_ConnectingProgress.setMessage(GoGlobalActivity.mainActivity.getResources().getString(R.string.connecting_host));
		// and also set the Cancel/Terminate button and its handler 
		m_ConnectingProgress.setButton(DialogInterface.BUTTON_POSITIVE, GoGlobalActivity.mainActivity.getResources().getString(R.string.cancel),cancelButtonListener);
		// The dialog can be cancelled with the back key but not by a touch outside it.
		m_ConnectingProgress.setCancelable(true);
		m_ConnectingProgress.setCanceledOnTouchOutside(false);
		m_ConnectingProgress.setOnCancelListener(cancelListener);
		
		if (!backgroundSession) {
			m_ConnectingProgress.show();
			m_bConnectingProgressDlgVisible = true;
		}
		
		// Since the detached root has no window to size it, the tree is given a fixed 1024 by 768
		// pixel layout.
		if (backgroundSession) {
			m_RootView.measure(View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(768, View.MeasureSpec.EXACTLY));
			m_RootView.layout(0, 0, 1024, 768);
		}

	}
	
	/**
	 * The command line must be built before initViews, because its progress dialog may already be
	 * showing when the connection thread starts.
	 */
	public void connectHostFromData(ConnectionData data) {
		commandLine = createArgsFromData(data);
		
		initViews(false, data.autoZoom);
	}

	/**
	 * Gateway sessions always start with auto-zoom on. setIsGateway must follow initViews, which
	 * is where the toolbar is created.
	 */
	public void connectHostFromGateway(GatewayConnection.GatewayHostData data, boolean backgroundSession) {
		commandLine = createArgsFromGateway(data);
		initViews(backgroundSession, true);
		m_GGToolbarView.setIsGateway(true);
	}

	
	/**
	 * A background session only needs to connect. It is stopped 3 seconds later.
	 */
	public void sessionConnected() {
		if (backgroundSession) {
			terminateConnection(3000);
		}
	}
	
	/**
	 * The native session call does not return until the session is over, so it runs off the UI
	 * thread.
	 */
	public void StartConnectionThread() {
		new Thread(new Runnable() {
	        public void run() {
	        	hostConnectionWorker(commandLine);
	        }
	    }).start();
	}

	public void connected() {
		if (m_bConnectingProgressDlgVisible) {
			m_ConnectingProgress.dismiss();
			m_bConnectingProgressDlgVisible = false;
		}
	}

	/**
	 * Appends a flag for each non-empty field, each followed by a space, with values left
	 * unquoted. For example, hostAddr "hostA" and port "491" give "-h hostA -hp 491 ".
	 */
	public String createArgsFromGateway(GatewayConnection.GatewayHostData data) {
		String fullCommandLine = new String();

		if (data.hostAddr != null && data.hostAddr.length() > 0) {
			fullCommandLine += "-h " + data.hostAddr + " ";
		}
		if (data.hostAuthority != null && data.hostAuthority.length() > 0) {
			fullCommandLine += "-authority " + data.hostAuthority + " ";
		}
		if (data.hostCredentials != null && data.hostCredentials.length() > 0) {
			fullCommandLine += "-credentials " + data.hostCredentials + " ";
		}
		if (data.sessionId != null && data.sessionId.length() > 0) {
			fullCommandLine += "-sessionid " + data.sessionId + " ";
		}
		if (data.port != null && data.port.length() > 0) {
			fullCommandLine += "-hp " + data.port + " ";
		}
		if (data.itemPath != null && data.itemPath.length() > 0) {
			fullCommandLine += "-a " + data.itemPath + " ";
		}

		return fullCommandLine;
	}
	
	/**
	 * Unlike the gateway form, user, password and application values are wrapped in double quotes,
	 * while the host and port are not. Example: url "hostA", user "u1" and port "491" give -h
	 * hostA -u "u1" -hp 491 followed by a space.
	 */
	public String createArgsFromData(ConnectionData data) {
		
		String fullCommandLine = new String();

		fullCommandLine += "-h " + data.url + " ";
		if (data.user != null && data.user.length() > 0) {
			fullCommandLine += "-u \"" + data.user + "\" ";
		}
		if (data.password != null && data.password.length() > 0) {
			fullCommandLine += "-p \"" + data.password + "\" ";
		}
		if (data.port != null && data.port.length() > 0) {
			fullCommandLine += "-hp " + data.port + " ";
		}
		// With no application given, the auto-launch program from the startup settings is used, if
		// one is set.
		if (data.application != null && data.application.length() > 0) {
			fullCommandLine += "-a \"" + data.application + "\" ";
		} else {
			StartupSettings startupSettings = new StartupSettings();
			startupSettings.readSettings(m_Context);
			if (startupSettings.m_autoLaunch != null && !startupSettings.m_autoLaunch.isEmpty()) {
				fullCommandLine += "-a \"" + startupSettings.m_autoLaunch + "\" ";
			}
		}
		// Extra arguments are appended as they are, last and with no trailing space.
		if (data.commandline != null && data.commandline.length() > 0) {
			fullCommandLine += data.commandline;
		}
		return fullCommandLine;
	}
	
	/**
	 * Runs on the thread from StartConnectionThread. SessionId is stored before the session
	 * starts, so terminateConnectionWorker can stop it from another thread. The
	 * GOMAXNativeInterface instance is created and not kept.
	 */
	public void hostConnectionWorker(String commandLine) {
		NativeInterface NI = new NativeInterface();
		new GOMAXNativeInterface();

    	SessionId = NI.Native_createSessionInstantiator();
		NI.Native_startSC(commandLine, SessionId);
    	// Reached only after Native_startSC returns, so the close handling always follows the end
    	// of the session.
    	NotifySessionClosed();
 	  }
	  
	  
	/**
	 * The delay is slept on a new thread so the UI thread never blocks.
	 */
	public void terminateConnection(int delay) {
		new Thread(new Runnable() {
	        public void run() {
	        	terminateConnectionWorker(delay);
	        }
	    }).start();
	}
	
	/**
	 * An interrupted sleep is logged, and the session is still stopped.
	 */
	public void terminateConnectionWorker(int delay) {
		if (delay > 0) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		NativeInterface NI = new NativeInterface();
    	NI.Native_stopSC(SessionId);
	}

	/**
	 * Called from the worker thread. A Handler bound to the main looper makes handleSessionClosed
	 * run on the UI thread, where views may be changed.
	 */
	public void NotifySessionClosed() {
		Looper looper = Looper.getMainLooper();		
		Handler handler = new Handler(looper) {
			public void handleMessage(Message msg) {
	    		handleSessionClosed();
			}
		};
		handler.sendEmptyMessage(0);
	}

	/**
	 * Tears down in order. It dismisses the dialog, hides the soft keyboard, cleans up the screen
	 * view, cancels any pending hide task, and then empties the panel and root view. The static
	 * and field references to those views are nulled.
	 */
	public void handleSessionClosed() {
		if (m_bConnectingProgressDlgVisible) {
			m_ConnectingProgress.dismiss();
			m_bConnectingProgressDlgVisible = false;
		}
		
		if (m_GGScreenView != null) {
			if (m_GGScreenView.m_bIsKeyboardShowing) {
				m_GGScreenView.toggleKeyboard();
			}
			m_GGScreenView.cleanup();
			m_GGScreenView = null;
		}

		m_hideToolbarTimer.cancel();
		m_GGToolbarView = null;
		
		m_GGKeyboardExtensionView = null;
		m_HostPanel.removeAllViews();
		m_HostPanel = null;
		
		// The background image views get a transparent resource in place of their bitmaps before
		// the root view is emptied.
		backgroundImage.setImageResource(android.R.color.transparent);
		backgroundWatermark.setImageResource(android.R.color.transparent);
		
		m_RootView.removeAllViews();
		m_RootView = null;

		// "finish" in any case only finishes the activity. Any other name launches that package
		// first, when it has a launch intent, and then finishes. With no return package, control
		// goes back to the activity through returnFromHostSession.
		if ( returnPackage != null ) {
			if (returnPackage.compareToIgnoreCase("finish") != 0) {
				Intent LaunchIntent = m_Context.getPackageManager().getLaunchIntentForPackage( returnPackage );
				// A package that is not installed has no launch intent; the activity just finishes.
				if ( LaunchIntent != null )
					m_Context.startActivity( LaunchIntent );
			}
			GoGlobalActivity.mainActivity.finish();
		} else {
			GoGlobalActivity.mainActivity.returnFromHostSession();
		}
	}

	/**
	 * Stores a copy of the given string, or clears the return package when given null.
	 */
	public void setReturnPackage( String returnString ){
		if ( returnString != null ) {
			returnPackage = new String( returnString );
		}
		else {
			returnPackage = null;
		}
	}
	
	/**
	 * Keeps the toolbar's auto-zoom state in step and shows a short centred toast with the
	 * matching message.
	 */
	public void showAutoZoomNotification(boolean on) {
		Toast message;
		m_GGToolbarView.setAutoZoomEnabled(on);
		if (on) {
			message = Toast.makeText(m_Context, R.string.auto_zoom_on, Toast.LENGTH_SHORT);
		} 
		else message = Toast.makeText(m_Context, R.string.auto_zoom_off, Toast.LENGTH_SHORT);
		message.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
		message.show();
	}
	
	/**
	 * Acts only on a change of state. A second show call would otherwise add a view that already
	 * has a parent, which addView rejects, and a second hide has nothing to remove.
	 */
	public void showScrollingNotification(boolean show) {

		if (show && !m_bScrollingNotificationShowing) {
			m_ScrollingNotification.setText(GoGlobalActivity.mainActivity.getResources().getString(R.string.scroll));

			RelativeLayout.LayoutParams lpScrollingNotification = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lpScrollingNotification.addRule(RelativeLayout.CENTER_IN_PARENT);
			m_HostPanel.addView(m_ScrollingNotification, lpScrollingNotification);

			m_bScrollingNotificationShowing = !m_bScrollingNotificationShowing;
		} else if (!show && m_bScrollingNotificationShowing) {

			m_HostPanel.removeView(m_ScrollingNotification);

			m_bScrollingNotificationShowing = !m_bScrollingNotificationShowing;
		}
	}
	
	/**
	 * Slides the task list in from or out to the right edge over 200 ms. ContainerView does not
	 * measure or place the task view, so this method sizes and positions it itself.
	 */
	public void toggleTaskView() {
		if (m_TaskViewShowing) {
			TaskView.TaskBackground backgroundView = GoGlobalActivity.mainActivity.m_TaskView.getBackgroundView();
			backgroundView.setVisibility(View.GONE);
			// The full-screen background view is detached and unhooked at once, while the list
			// itself is still animating out.
			m_RootView.removeView(backgroundView);
			backgroundView.setHostConnecter(null);
			
			// Slides out to the right over 200 ms. A RELATIVE_TO_SELF value of 1.0f means the
			// view's width.
			TranslateAnimation shiftAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			shiftAnimation.setDuration(200);
			shiftAnimation.setRepeatCount(0);
			
			shiftAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) { }
				@Override
				public void onAnimationRepeat(Animation animation) { }
				// A TranslateAnimation moves only the drawing, not the view's bounds. When it ends
				// the view is laid out just past the right edge, so it stays out of sight.
				@Override
				public void onAnimationEnd(Animation animation) {
					GoGlobalActivity.mainActivity.m_TaskView.layout(m_RootView.getWidth(), 
							GoGlobalActivity.mainActivity.m_TaskView.getTop(), m_RootView.getWidth() + GoGlobalActivity.mainActivity.m_TaskView.getWidth(),  
							GoGlobalActivity.mainActivity.m_TaskView.getBottom());
				}
			});
			
			GoGlobalActivity.mainActivity.m_TaskView.startAnimation(shiftAnimation);

			// With the list closed, auto-hide may run again, so the countdown restarts.
			if (m_hideToolbar) {
				m_hideToolbarTimer.cancel();
				m_hideToolbarTimer = new Timer();
				m_hideToolbarTimer.schedule(new hideToolbarTask(), 3000);
			}
		} 
		else {
			TaskView.TaskBackground backgroundView = GoGlobalActivity.mainActivity.m_TaskView.getBackgroundView();
			// The background view is detached from any earlier parent before being added, and is
			// laid out over the whole root view.
			if (backgroundView.getParent() != null) {
				ViewGroup parent = (ViewGroup) backgroundView.getParent();
				parent.removeView(backgroundView);
			}
			backgroundView.setVisibility(View.VISIBLE);
			m_RootView.addView(backgroundView);
			backgroundView.layout(0,  0, m_RootView.getWidth(), m_RootView.getHeight());
			backgroundView.setHostConnecter(m_GGScreenView.m_Owner);
			
			m_RootView.bringChildToFront(GoGlobalActivity.mainActivity.m_TaskView);
			
			DisplayMetrics metrics = new DisplayMetrics();
		    GoGlobalActivity.mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		    // Two inches wide, but no wider than the root view. For example, xdpi 160 gives 320
		    // px, cut to 300 on a 300 px wide root.
		    int taskbarWidth = (int) (2.0f * metrics.xdpi);
		    
		    if (taskbarWidth > m_RootView.getWidth()) taskbarWidth = m_RootView.getWidth();
		    int requestedHeight = GoGlobalActivity.mainActivity.m_TaskView.getTasksHeight();
		    // The height asked for by the task view is limited to the space above the toolbar. The
		    // toolbar's top is in host-panel coordinates, which match the root view's because the
		    // panel is laid out at 0,0.
		    int availableHeight = m_GGToolbarView.getTop() - m_RootView.getTop(); 
		    if (requestedHeight > availableHeight) requestedHeight = availableHeight;
		    
		    int right = m_RootView.getWidth();
			int left = right - taskbarWidth;
			int bottom = m_GGToolbarView.getTop();
			int top = bottom - requestedHeight;
			
			GoGlobalActivity.mainActivity.m_TaskView.setVisibility(View.VISIBLE);
		    // Exact measure specs matching the computed bounds must come before layout, since no
		    // parent pass measures this view.
		    GoGlobalActivity.mainActivity.m_TaskView.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
		    		View.MeasureSpec.makeMeasureSpec(bottom - top, View.MeasureSpec.EXACTLY));
			GoGlobalActivity.mainActivity.m_TaskView.layout(left, top, right, bottom);
			
			TranslateAnimation shiftAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			shiftAnimation.setDuration(200);
			shiftAnimation.setRepeatCount(0);
			
			shiftAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) { }
				@Override
				public void onAnimationRepeat(Animation animation) { }
				@Override
				public void onAnimationEnd(Animation animation) { }
			});

			GoGlobalActivity.mainActivity.m_TaskView.startAnimation(shiftAnimation);
		}
		// The flag flips after either branch, so every call alternates between open and closed.
		m_TaskViewShowing = !m_TaskViewShowing;
	}
	
	// just removes task view from hierarchy, doesn't care if already removed
	public void removeTaskView() {
		// The delegate is cleared before the view is removed from the root view.
		GoGlobalActivity.mainActivity.m_TaskView.delegate = null;
		m_RootView.removeView(GoGlobalActivity.mainActivity.m_TaskView);
	}

	/**
	 * Timer tasks run on the timer's own thread, so the hide is posted to the UI thread.
	 */
	class hideToolbarTask extends TimerTask {
		@Override
		public void run() 
		{
			GoGlobalActivity.mainActivity.runOnUiThread(
					new Runnable() 
					{	
						@Override
						public void run() 
						{
							hideToolbar();
						}
					}
			);
		}
	}

	/**
	 * This view explicitly determines how its children are laid out to avoid recursive 
	 * onMeasure and onLayout calls. 
	 */
	class ContainerView extends ViewGroup {
		public ContainerView(Context context) {
			super(context);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Children are told apart by id. The host panel gets the parent's specs, and the
			// background image is sized exactly to the display. The watermark is an exact square
			// of backgroundWatermarkSize. Children with any other id are not measured here.
			setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
			for(int i=0;i<getChildCount();i++){
				View child = getChildAt(i);
				if (child.getId() == HOST_PANEL_ID) {
					child.measure(widthMeasureSpec, heightMeasureSpec);
				} else if (child.getId() == BACKGROUND_IMAGE_ID) {
					Display display = ((WindowManager) GoGlobalActivity.mainActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					child.measure(View.MeasureSpec.makeMeasureSpec(display.getWidth(), MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(display.getHeight(), MeasureSpec.EXACTLY));

				} else if (child.getId() == BACKGROUND_WATERMARK_IMAGE_ID) {
					child.measure(View.MeasureSpec.makeMeasureSpec(backgroundWatermarkSize, MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(backgroundWatermarkSize, MeasureSpec.EXACTLY));
				}
			}
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			for(int i=0;i<getChildCount();i++){
				View child = getChildAt(i);
				if (child.getId() == HOST_PANEL_ID) {
					// The host panel fills the view from 0,0, which toggleTaskView depends on when
					// it mixes toolbar and root coordinates.
					child.layout(0,  0, r - l, b - t);
				} else if (child.getId() == BACKGROUND_IMAGE_ID) {
					Display display = ((WindowManager) GoGlobalActivity.mainActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					child.layout(0, 0, display.getWidth(), display.getHeight());
					
				} else if (child.getId() == BACKGROUND_WATERMARK_IMAGE_ID) {
					// The watermark is centred horizontally, with its bottom a toolbar height plus
					// a fifth of its size above the bottom edge. Example: 1080 by 1920 with size
					// 400 and toolbar 100 gives x = 340 and y = 1920 - 100 - 400 - 80 = 1340.
					int backgroundWatermarkX = (r - l - backgroundWatermarkSize) / 2;
					int backgroundWatermarkY =  (b - t) - toolbarHeight - backgroundWatermarkSize - (backgroundWatermarkSize / 5);
					backgroundWatermark.layout(backgroundWatermarkX, backgroundWatermarkY, 
							backgroundWatermarkX + backgroundWatermarkSize, backgroundWatermarkY + backgroundWatermarkSize);
				}
			}
		}

	}

	// class to handle hidden text box where android soft keyboard is routed to
	public class HiddenTextClass extends EditText {

		/**
		 * The text last sent to the host, compared with each new text to work out what to send. It
		 * starts as null, so each entry point swaps in an empty string first.
		 */
		String previousString = null;
		
		public HiddenTextClass(Context context) {
	        super(context);
	    }


	    /**
	     * Edits are treated as running from start to the end of the text. Example: "cat" becomes
	     * "cart", with start 2, before 0, after 1. The lengths extend to after 2 and before 1, and
	     * the first mismatch is at index 2. That sends one delete and then "rt".
	     */
	    @Override
	    protected void onTextChanged(CharSequence text, int start,
	            int lengthBefore, int lengthAfter) {
	        
	    	// check for a line feed first, then clear the text and go back to the outer code
			if (text.length() > 0 && text.toString().indexOf('\n') != -1) {			
				// After Enter is sent the box is emptied, so the next edit starts from a blank buffer.
				NativeInterface.Native_sendKeyEvent(KeyEvent.KEYCODE_ENTER, 1, 2, 0, 10, new String(""));
				reset();
				// also clear any keyboard extension toggles being used
				m_GGKeyboardExtensionView.clearToggles();
				return;
			}

			if (previousString == null) {
	        	previousString = new String("");
	        }

	        int firstChange = 0;
	        String emptyString = new String("");
	        // First, back up to the first text change from the previousString
	        // and send the delete characters using native code
	        int numBackSpaces = 0;
	        String newString = text.toString();
	        // Both lengths are stretched to the end of their strings, so everything from start
	        // onward counts as changed.
	        if (start + lengthAfter < newString.length()) {
	        	lengthAfter = newString.length() - start;
	        }
	        if (start + lengthBefore < previousString.length()) {
	        	lengthBefore = previousString.length() - start;
	        }
	        
	        // Determine the first index where the first change after start occurs
	        if (!(previousString.isEmpty() || newString.isEmpty())) {
		        if (lengthBefore <= lengthAfter) {
		        	firstChange = previousString.length();
		        	for (int i = start; i < previousString.length(); i++) {
		        		if (previousString.charAt(i) != newString.charAt(i)) {
		        			firstChange = i;
		        			break;
		        		}
		        	}
		        } else {
		        	firstChange = newString.length();
		        	for (int i = start; i < newString.length(); i++) {
		        		if (previousString.charAt(i) != newString.charAt(i)) {
		        			firstChange = i;
		        			break;
		        		}
		        	}
		        
		        }
	        }
	        
	        // One delete is sent for each character of the old text from firstChange onward.
	        if (previousString.length() > firstChange) {
	        	for (int i = firstChange; i < previousString.length(); i++) {
	        		// a surrogate pair counts as a single character
	        		if (Character.isHighSurrogate(previousString.charAt(i))) {
	        			i++;
	        		}
	        		numBackSpaces++;
	        	}
	        }
	        
	        for (int b = 0; b < numBackSpaces; b++) {
	    		NativeInterface.Native_sendKeyEvent(KeyEvent.KEYCODE_DEL, 1, 2, 0, 9, emptyString);
	        }

	        // Now, take the new characters from the array and add the rest of the text after startIndex
	        String characters = new String(text.subSequence(firstChange, start + lengthAfter).toString());
	        
	        // Now, insert all these characters by passing them to the native side
	        if (!newString.isEmpty()) {
	        	NativeInterface.Native_sendKeyEvent(9, 1, 2, 0, 0, characters);
	        }

	        // Finally, update the previousString to the current text so we can respond 
	        // to change with new set of characters if the user touches the keyboard again
	        previousString = newString;
	        
	        // After one edit made while the keyboard extension reports toggles active, the toggles
	        // are cleared and the box is emptied.
	        if (m_GGKeyboardExtensionView != null && m_GGKeyboardExtensionView.isTogglesActive()) {
	        	m_GGKeyboardExtensionView.clearToggles();
	        	reset();
	        }
	        
	        super.onTextChanged( text, start, lengthBefore, lengthAfter);
			
	    }

	    @Override
	    public boolean onKeyDown (int keyCode, KeyEvent event) {
	    	if (previousString == null) {
	        	previousString = new String("");
	        }
	        
	    	// Digits, and Delete while the box holds text, are left to the EditText, so they reach
	    	// the host through onTextChanged. Every other key goes straight to the screen view and
	    	// is consumed.
	    	boolean bIsNum = false;
			
			// Testing for if this is a number key
			if( 	keyCode == KeyEvent.KEYCODE_0 || 
					keyCode == KeyEvent.KEYCODE_1 ||
					keyCode == KeyEvent.KEYCODE_2 ||
					keyCode == KeyEvent.KEYCODE_3 ||
					keyCode == KeyEvent.KEYCODE_4 ||
					keyCode == KeyEvent.KEYCODE_5 ||
					keyCode == KeyEvent.KEYCODE_6 ||
					keyCode == KeyEvent.KEYCODE_7 ||
					keyCode == KeyEvent.KEYCODE_8 ||
					keyCode == KeyEvent.KEYCODE_9)
			{
				bIsNum = true;
			}

			// Detect the keys to capture here. Numbers will be handled by the onTextChanged method 
			if( !bIsNum && (keyCode != KeyEvent.KEYCODE_DEL || previousString.isEmpty()))
	    	{
				// Send the keycode directly, preventing the onTextChanged event from being fired
				if (m_GGScreenView != null) {
		    		m_GGScreenView.onKey(this, keyCode, event);
		    	}

				if( 	keyCode != KeyEvent.KEYCODE_SHIFT_LEFT && 
						keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT)
				{
					// Shift keys leave the buffer alone. Any other key routed directly empties the
					// box after it is sent, so previousString matches what the box holds and a
					// latched modifier is released only after the key.
					reset();
				}
				
	    		return true;
	    	}
	    	
	    	// Otherwise, call the onTextChanged method after the dust settles
	        super.onKeyDown(keyCode, event);
	        
	        return false;    
	    }	
	    
	    @Override
	    public boolean onKeyUp (int keyCode, KeyEvent event) {
	    	
	    	if (previousString == null) {
	        	previousString = new String("");
	        }
	        
	    	boolean bIsNum = false;
			
			// Testing for if this is a number key
			if( 	keyCode == KeyEvent.KEYCODE_0 || 
					keyCode == KeyEvent.KEYCODE_1 ||
					keyCode == KeyEvent.KEYCODE_2 ||
					keyCode == KeyEvent.KEYCODE_3 ||
					keyCode == KeyEvent.KEYCODE_4 ||
					keyCode == KeyEvent.KEYCODE_5 ||
					keyCode == KeyEvent.KEYCODE_6 ||
					keyCode == KeyEvent.KEYCODE_7 ||
					keyCode == KeyEvent.KEYCODE_8 ||
					keyCode == KeyEvent.KEYCODE_9)
			{
				bIsNum = true;
			}

			// Detect the keys to capture here. Numbers will be handled by the onTextChanged method 
			if( !bIsNum && (keyCode != KeyEvent.KEYCODE_DEL || previousString.isEmpty()))
	    	{
				// Send the keycode directly, preventing the onTextChanged event from being fired
				if( 	keyCode != KeyEvent.KEYCODE_SHIFT_LEFT && 
						keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT)
				{
					reset();
				}

				if (m_GGScreenView != null) {
		    		m_GGScreenView.onKey(this, keyCode, event);
		    	}

	    		return true;
	    	}
	    	
	    	// Otherwise, call the onTextChanged method after the dust settles
	        super.onKeyUp(keyCode, event);
	        return false;
	    }
	    
	    
	    /**
	     * The box must keep input focus for the keyboard to reach the session, so losing focus
	     * asks for it back. Gaining focus reapplies the IME flags set in initViews.
	     */
	    @Override
		protected void onFocusChanged (boolean focused, int direction, Rect previouslyFocusedRect) {
			/**
			 * There are sometimes difficulties with the hidden EditText view  not getting the focus
			 * Focus gets lost and the easiest solution is to make sure we have the focus once again
			 */
			super.onFocusChanged(focused, direction, previouslyFocusedRect); 
			
			if( !focused) {
				this.requestFocus();
			}
			else{
				int imeOptions = this.getImeOptions();
				imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
				this.setImeOptions(imeOptions);
			}
		}
	    
	    @Override
		public void onWindowFocusChanged(boolean hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
			
			// The box also asks for focus again whenever the window regains it.
			if( hasWindowFocus == true) {
				this.requestFocus();
			}
		}
		
	    /**
	     * previousString is cleared before setText. The onTextChanged that setText fires then sees
	     * two empty strings and sends neither deletes nor characters to the host.
	     */
	    public void reset() {
	        
	    	if (previousString == null) {
	        	previousString = new String("");
	        }
	        
	        // Reset the text box to empty
	        this.previousString = new String("");
	        m_HiddenTextView.setText("");
	    }
	    
	    
	}
	
	
}
