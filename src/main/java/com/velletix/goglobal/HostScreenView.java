/*
 * Shows a remote session's screen as a bitmap, scaled and panned through a matrix, and turns
 * touch, mouse-button, wheel and key input into host events sent through NativeInterface. Host
 * pixels map to view pixels through m_Matrix and back through m_InverseMatrix. onTouch sorts each
 * gesture into a tap, drag, pinch, two-finger scroll, right click or three-finger pan, using flags
 * that every first-finger-down resets. Delayed clicks, debounced zooms, keyboard visibility and
 * the session start are all posted to one main-looper Handler that calls eventSignal. init must
 * run after construction and before any input, because it allocates the matrices and point arrays
 * that the handlers use; the session size and bitmap are only set once layout has given the view a
 * size.
 */
package com.velletix.goglobal;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

/**
 * The view is its own touch and key listener; m_Width and m_Height give the session size in host
 * pixels, and every rectangle reported by the host uses those coordinates.
 */
public class HostScreenView extends View implements View.OnTouchListener, View.OnKeyListener {
	/**
	 * Wheel units sent for one unit of AXIS_VSCROLL: an axis value of 1.0 becomes 120 and -0.5
	 * becomes -60.
	 */
	static final float MOUSE_WHEEL_INCREMENT = 120.0f;
	/**
	 * Event codes passed as the first argument of Native_sendTouchEvent; SCROLL_WHEEL sends 0 as x
	 * and the wheel amount as the third argument.
	 */
	static final int SCROLL_WHEEL = 6;
	static final int RBUTTON_UP = 4;
	static final int RBUTTON_DOWN = 3;
	static final int LBUTTON_UP = 2;
	static final int LBUTTON_DOWN = 1;
	static final int TOUCH_MOTION = 5;
	static final int KEYEVENTF_EXTENDEDKEY = 0x0001;
	static final int KEYEVENTF_KEYDOWN = 0x0000;
	static final int KEYEVENTF_KEYUP = 0x0002;
	static final int KEYEVENTF_KEYMODIFIER = 0x0010;
	/**
	 * Maps session bitmap coordinates to view coordinates; this class only ever writes its scale
	 * and translate entries.
	 */
	Matrix m_Matrix;
	/**
	 * Snapshot taken on ACTION_DOWN; each three-finger pan move is rebuilt from it, so
	 * translations do not add up from one move to the next.
	 */
	Matrix m_SavedMatrix;
	/**
	 * Recomputed on ACTION_DOWN, on the second finger down and on a mouse right-button down; every
	 * other view-to-host mapping reuses the last one computed.
	 */
	Matrix m_InverseMatrix;
	/**
	 * Kept equal to the matrix scale entry each time this class sets the matrix; pinch zoom steps
	 * start from it.
	 */
	float m_currentZoomScale;
	/**
	 * View position of the first finger, replaced by the previous click position when the touch
	 * counts as the second click of a double click.
	 */
	float[] m_FirstFingerDownPoint;
	float[] m_FirstFingerDownPointInHostCoords;
	float[] m_LeftFingerStartingPoint;
	float[] m_RightFingerStartingPoint;
	/**
	 * Event time of ACTION_DOWN; the 300 ms tap limits in onTouch are measured from it.
	 */
	long m_FirstDownTime;
	long m_previousClickTime;
	PointF m_previousClickPos;
	PointF scrollStartingPoint;
	/**
	 * True once the gesture has become a host mouse action; it stops pinch and pan from starting
	 * and makes autoZoomAndPan do nothing.
	 */
	boolean m_bInHostCall;
	boolean m_bInAScroll;
	/**
	 * True once a button-down went to the host in this gesture, so the matching up is sent and no
	 * second down is sent.
	 */
	boolean m_bDownSendToHost;
	boolean m_bInAPinch;
	/**
	 * Stays true until a move passes the threshold or a two-finger gesture is chosen; an ACTION_UP
	 * while it is still true is handled as a tap.
	 */
	boolean m_bNoMoveReceived;
	boolean m_bInMouseRightClick;
	/**
	 * True between the mouse right-button down and up, which arrive as back keys; while set, hover
	 * motion is sent to the host as a drag.
	 */
	boolean m_bRightMouseButtonDown;
	/**
	 * Set when a second finger lands; lifting a finger then gives a right click or ends a right
	 * drag.
	 */
	boolean m_bRightClickPossible;
	/**
	 * Host position under the left finger when the second finger landed; right clicks and right
	 * drags begin there.
	 */
	float[] m_RightClickStartingPointInHostCoords;
	/**
	 * Mean of the x and y separations, not the straight-line distance; it is reset after each
	 * applied zoom step, so every step is measured from the last one.
	 */
	float m_startingPinchDistance;
	Bitmap m_Bitmap;
	HostConnecter m_Owner;
	Paint m_Paint;
	Paint m_BitmapPaint;
	/**
	 * Cleared by the first onDraw; onSizeChanged ignores size changes that come before it.
	 */
	boolean m_bFirstDraw;
	/**
	 * True from ACTION_DOWN to ACTION_UP; while set, GOMAXFocusRect and GOMAXPanRect do not zoom
	 * or pan the view.
	 */
	boolean bInAGesture;
	/**
	 * Horizontal pixels per inch; pinch speed and the outline stroke width are measured in inches.
	 */
	float pixelsPerInch;
	
	/**
	 * Session size in host pixels and the size of m_Bitmap; set when the session starts and by
	 * changeResolution.
	 */
	int m_Width;
	int m_Height;
	
	/**
	 * Makes the SESSION_READY message take effect only once.
	 */
	boolean m_bSessionStarted = false;
	/**
	 * View size recorded in onLayout while no bitmap exists; calcZoomScale and zoomToRect fit
	 * rectangles to this size, so a view shrunk by the keyboard does not change the zoom they
	 * choose.
	 */
	int noKeyboardViewWidth = 1;
	int noKeyboardViewHeight = 1;
	/**
	 * Automatic zooming to host-reported rectangles is on; toggleAutoZoom flips it.
	 */
	boolean m_bIsAutoZoom;
	boolean m_bIsAutoZoomed;
	/**
	 * Switches autoZoomAndPan and zoomRectFromHost to the focus, parent and caret rectangles; the
	 * three GOMAX entry points set it and nothing in this class clears it.
	 */
	private boolean usingGOMAXfeature = false;
	/**
	 * Active, focus, parent and caret rectangles as last reported by the host, in host
	 * coordinates.
	 */
	private Rect currentActiveRect;
	private Rect currentFocusRect;
	private Rect currentParentRect;
	private Rect currentCaretRect;
	private boolean currentKeyboardStateForFocusRect;
	/**
	 * Set when a reported rectangle changes and cleared by autoZoomAndPan once it has acted, so
	 * repeated calls without new rectangles do not zoom again.
	 */
	boolean zoomRectsChanged;
	/**
	 * Set by a pinch and cleared when the parent rectangle changes; while set, auto zoom is
	 * skipped when the focus rectangle already fits at the current scale.
	 */
	private boolean bIsManuallyZoomed;
	private boolean bZoomedToActiveRect;
	/**
	 * Collects changes in whether the focus is a text field until the GOMAX_ZOOM message is
	 * handled.
	 */
	private boolean keyboardChanged;
	
	/**
	 * Base scale at which the session fills the view; zoom is always kept between it and MAX_SCALE
	 * times it. It starts at 2.0 on displays of density 2 or more when session scaling is enabled,
	 * and is recomputed when the session starts and when the resolution is checked.
	 */
	float sessionScaleFactor = 1.0f;
	private static final float MAX_SCALE = 2.0f;
	
	boolean m_bInPanGesture;
	PointF m_InitialPanPosition;
	
	/**
	 * While true, onSizeChanged does not infer keyboard visibility from a resize; a 500 ms timeout
	 * message or the next handled size change clears it.
	 */
	boolean m_bExpectingWindowSizeChange;
	/**
	 * This view's record of whether the soft keyboard is up, flipped by toggleKeyboard and
	 * corrected by onSizeChanged from large size changes.
	 */
	boolean m_bIsKeyboardShowing;
	
	/**
	 * Context of the most recently constructed view, kept in a static field.
	 */
	public static Context m_GlobalContextForNative;
	Context m_Context;
	
	/**
	 * Left, centre and right pinch anchors in view coordinates at two-finger start, and the same
	 * points in host coordinates; a pinch keeps the chosen host point under its starting view
	 * point.
	 */
	float[] m_startingPinchScreenLeftPoint;
	float[] m_startingPinchScreenCenterPoint;
	float[] m_startingPinchScreenRightPoint;
	float[] m_startingPinchLeftPoint;
	float[] m_startingPinchCenterPoint;
	float[] m_startingPinchRightPoint;
	boolean bPinchLeftAnchor;
	boolean bPinchRightAnchor;
	boolean bPinchCenterAnchor;
	
	/**
	 * Replaced in the constructor from the display's ydpi; being static, they are shared by every
	 * instance. At 320 dpi the move threshold is 41 px, and the click range and pan margin are 80
	 * px each.
	 */
	private static int POINTER_MOVE_THRESHOLD = 1;
	/**
	 * Message ids handled by eventSignal, with their delays in milliseconds.
	 */
	private static final int SCROLLING_NOTIFICATION_EVENT_ID = 4;
	private static final int SCROLLING_NOTIFICATION_EVENT_DELAY = 3000;
	/**
	 * A one-finger touch waits 200 ms before the left-button down is sent, so a second finger can
	 * still turn it into a pinch, scroll or right click.
	 */
	private static final int TOUCH_DOWN_EVENT_ID = 1;
	private static final int TOUCH_DOWN_EVENT_DELAY = 200;
	private static final int SESSION_READY_EVENT_ID = 6;
	private static final int SESSION_READY_DELAY = 1000;
	private static final int TOOLBAR_SHOW_EVENT_ID = 12;
	private static final int TOOLBAR_SHOW_EVENT_DELAY = 500;
	private static final int CHECK_RESOLUTION_EVENT_ID = 11;
	private static final int CLEAR_BITMAP_EVENT_ID = 7;
	private static final int INVALIDATE_EVENT_ID = 8;
	private static final int KEYBOARD_WINDOW_SIZE_CHANGE_TIMEOUT_ID = 5;
	private static final int KEYBOARD_WINDOW_SIZE_CHANGE_TIMEOUT = 500;
	private static final int KEYBOARD_VISIBILITY_CHANGE_EVENT_ID = 3;
	private static final int HIDE_KEYBOARD_EVENT_ID = 10;
	private static final int ZOOM_RECT_EVENT_ID = 9;
	private static final int RECT_EVENT_DELAY = 500;
	private static final int GOMAX_ZOOM_ID = 13;
	private static final int GOMAX_ACTIVE_ZOOM_ID = 14;
	private static final int GOMAX_ACTIVE_ZOOM_DELAY = 1500;
	private static final int GOMAX_ZOOM_DELAY = 500;
	private static final int VIEW_SIZE_CHANGED_ID = 15;
	private static int CLICK_ERROR_RANGE = 1;
	/**
	 * Two touches within this many milliseconds and within CLICK_ERROR_RANGE are sent at the same
	 * host position.
	 */
	private static int DOUBLE_CLICK_TIME = 500;
	private static int PAN_MARGIN = 1;
	
	/**
	 * Host pixels added to the lower-right corner of a repaint rectangle before mapping, so
	 * rounding after scaling does not leave an edge unpainted.
	 */
	private static final int SCALE_BUFFER = 5;
	
	/**
	 * Outline drawn while the host reports a window being sized or moved; an empty rectangle means
	 * no outline.
	 */
	Paint m_SizeMovePaint;
	Rect m_SizeMoveRect;
	
	/**
	 * Records whether the last key passed to the host was KEYCODE_9.
	 */
	boolean nineKeyPressed;
	
    private Handler m_EventHandler = null;
    
    /**
     * The context must be an Activity, because its window manager supplies the display metrics.
     */
    public HostScreenView(Context context) {
		super(context);
		m_Context = context;
		m_GlobalContextForNative = context;
		// Semi-transparent black shows wherever the bitmap does not cover the view.
		setBackgroundColor(Color.argb(80, 0, 0, 0));
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)m_Context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		StartupSettings startupSettings = new StartupSettings();
		startupSettings.readSettings(GoGlobalActivity.mainActivity);
		if (startupSettings.m_scaleSessionResolution && metrics.density >= 2)
			sessionScaleFactor = 2.0f;
		pixelsPerInch = metrics.xdpi;
		// Touch thresholds scale with screen density, so they stay about the same physical size:
		// 0.13 inch to count as a move, 0.25 inch for click snapping and pan margins.
		POINTER_MOVE_THRESHOLD = (int) (metrics.ydpi * 0.13);
		CLICK_ERROR_RANGE = (int) (metrics.ydpi * 0.25);
		PAN_MARGIN = (int) (metrics.ydpi * 0.25);
		Looper looper = Looper.getMainLooper();
		// Messages go to the view held in HostConnecter.m_GGScreenView, not necessarily this
		// instance, and are dropped while that field is null.
		m_EventHandler = new Handler(looper)
		{
			public void handleMessage(Message msg)
			{
				if (HostConnecter.m_GGScreenView != null)
					HostConnecter.m_GGScreenView.eventSignal(msg.what, msg);
			}
		};
    }

	/**
	 * Resets all zoom and gesture state and installs the listeners; the matrix starts as identity
	 * until the session start sets its scale.
	 */
	public void init(boolean autoZoom, HostConnecter owner)
	{
		m_Owner = owner;
		m_bIsAutoZoom = autoZoom;
		m_bIsAutoZoomed = false;
		zoomRectsChanged = false;
		m_currentZoomScale = sessionScaleFactor;
		m_Matrix = new Matrix();
		m_SavedMatrix = new Matrix();
		m_InverseMatrix = new Matrix();
		m_Matrix.reset();
		m_bFirstDraw = true;
		bInAGesture = false;
		m_FirstFingerDownPoint = new float[2];
		m_FirstFingerDownPointInHostCoords = new float[2];
		m_LeftFingerStartingPoint = new float[2];
		m_RightFingerStartingPoint = new float[2];
		m_RightClickStartingPointInHostCoords = new float[2];
		scrollStartingPoint = new PointF();
		m_previousClickPos = new PointF();
		// Starts far from any real touch, so the first tap is never snapped to an earlier click.
		m_previousClickPos.x = 32000;
		m_previousClickPos.y = 32000;
		m_previousClickTime = 0;
		m_TrackedMousePosition = new PointF();
		m_InitialPanPosition = new PointF();
		m_startingPinchScreenLeftPoint = new float[2];
		m_startingPinchScreenCenterPoint = new float[2];
		m_startingPinchScreenRightPoint = new float[2];
		m_startingPinchLeftPoint = new float[2];
		m_startingPinchCenterPoint = new float[2];
		m_startingPinchRightPoint = new float[2];
		m_bExpectingWindowSizeChange = false;
		m_bIsKeyboardShowing = false;
		// Bitmap filtering smooths the bitmap when the matrix scales it.
		m_BitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		m_Paint = new Paint();
		m_Paint.setARGB(128, 255, 255, 255);
		nineKeyPressed = false;
		m_Bitmap = null;
		m_SizeMoveRect = new Rect();
		m_SizeMoveRect.setEmpty();
		m_SizeMovePaint = new Paint();
		m_SizeMovePaint.setARGB(155, 100, 100, 100);
		// A stroke 0.03 inch wide, at least 1 px: 9.6 px at 320 dpi.
		final float sizeMoveRectSize = (float) (pixelsPerInch * 0.03);
		if (sizeMoveRectSize < 1.0f)
			m_SizeMovePaint.setStrokeWidth(1.0f);
		else
			m_SizeMovePaint.setStrokeWidth(sizeMoveRectSize);
		m_SizeMovePaint.setStyle(Paint.Style.STROKE);
		currentFocusRect = new Rect();
		currentFocusRect.setEmpty();
		currentParentRect = new Rect();
		currentParentRect.setEmpty();
		currentCaretRect = new Rect();
		currentCaretRect.setEmpty();
		currentActiveRect = new Rect();
		currentActiveRect.setEmpty();
		
		bIsManuallyZoomed = false;
		bZoomedToActiveRect = false;
		currentKeyboardStateForFocusRect = false;
		keyboardChanged = false;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setActivated(true);
		setClickable(true);
		setEnabled(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setLongClickable(true);
		setSelected(true);
		setVisibility(View.VISIBLE);
		setOnTouchListener(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// Records the hover position of the mouse for the right-button key events; returning
			// false lets onGenericMotionEvent still receive wheel events.
			setOnGenericMotionListener(new View.OnGenericMotionListener() {
				
				@Override
				public boolean onGenericMotion(View v, MotionEvent event) {
					m_TrackedMousePosition.x = event.getX();
					m_TrackedMousePosition.y = event.getY();
					// While the right button is held, each hover move goes to the host as motion,
					// giving a right-button drag.
					if (m_bRightMouseButtonDown)
					{
						float[] clientPos = new float[2];
						float[] hostPos = new float[2];
						clientPos[0] = event.getX();
						clientPos[1] = event.getY();
						m_InverseMatrix.mapPoints(hostPos, clientPos);
						NativeInterface.Native_sendTouchEvent(TOUCH_MOTION, (int)(hostPos[0]), (int)(hostPos[1]));
					}
					return false;
				}
			});
		}
	}
	
	/**
	 * Cancels the pending timed messages listed below and frees the bitmap; after this, getBitmap
	 * returns null until a new bitmap is created.
	 */
	public void cleanup()
	{
		m_EventHandler.removeMessages(TOUCH_DOWN_EVENT_ID);
		m_EventHandler.removeMessages(KEYBOARD_VISIBILITY_CHANGE_EVENT_ID);
		m_EventHandler.removeMessages(SCROLLING_NOTIFICATION_EVENT_ID);
		m_EventHandler.removeMessages(KEYBOARD_WINDOW_SIZE_CHANGE_TIMEOUT_ID);
		m_EventHandler.removeMessages(SESSION_READY_EVENT_ID);
		m_EventHandler.removeMessages(CLEAR_BITMAP_EVENT_ID);
		m_EventHandler.removeMessages(INVALIDATE_EVENT_ID);
		m_EventHandler.removeMessages(ZOOM_RECT_EVENT_ID);
		m_EventHandler.removeMessages(GOMAX_ZOOM_ID);
		m_EventHandler.removeMessages(GOMAX_ACTIVE_ZOOM_ID);
		m_EventHandler.removeMessages(VIEW_SIZE_CHANGED_ID);
		if (m_Bitmap != null)
		{
			m_Bitmap.recycle();
			m_Bitmap = null;
		}
	}
    
    public Bitmap getBitmap()
    {
    	return m_Bitmap;
    }
    public int getSessionWidth()
    {
    	return m_Width;
    }
    public int getSessionHeight()
    {
    	return m_Height;
    }

	/**
	 * Erasing is posted to the main-looper handler, so it runs on the UI thread whichever thread
	 * calls this.
	 */
	public void clearBitmap() {
		if (m_EventHandler != null)
			m_EventHandler.sendEmptyMessage(CLEAR_BITMAP_EVENT_ID);
	}
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (m_bFirstDraw)
			m_bFirstDraw = false;
		canvas.save();
		if (m_Bitmap != null)
			canvas.drawBitmap(m_Bitmap, m_Matrix, m_BitmapPaint);
		// The outline is in host coordinates; concatenating m_Matrix makes it zoom and pan with
		// the bitmap, stroke width included, and the old matrix is put back for anything drawn
		// later.
		if (m_SizeMoveRect.width() > 0 && m_SizeMoveRect.height() > 0)
		{
			final Matrix oldMatrix = canvas.getMatrix();
			canvas.concat(m_Matrix);
			canvas.drawRect(m_SizeMoveRect, m_SizeMovePaint);
			canvas.setMatrix(oldMatrix);
		}
		canvas.restore();
	}

	/**
	 * Set when the first finger of a multi-finger gesture lifts; every event after that is ignored
	 * until the next ACTION_DOWN clears it, so the fingers still down cause no clicks.
	 */
	boolean m_bWaitForPointerClear;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ANDing the action with its masked form gives the masked action, without the pointer
		// index, so POINTER_DOWN and POINTER_UP match for any finger.
		int eventAction = event.getAction() & event.getActionMasked();
		switch (eventAction)
		{
		case MotionEvent.ACTION_DOWN:
			bInAGesture = true;
			m_FirstDownTime = event.getEventTime();
			m_FirstFingerDownPoint[0] = event.getX();
			m_FirstFingerDownPoint[1] = event.getY();
			// Example: a click at (500,400) followed 300 ms later by a touch at (530,420), with an
			// 80 px range, resends (500,400), so the host sees both clicks at the same point.
			if (Math.abs(m_previousClickPos.x - m_FirstFingerDownPoint[0]) < CLICK_ERROR_RANGE && Math.abs(m_previousClickPos.y - m_FirstFingerDownPoint[1]) < CLICK_ERROR_RANGE && m_FirstDownTime - m_previousClickTime < DOUBLE_CLICK_TIME)
			{
				m_FirstFingerDownPoint[0] = m_previousClickPos.x;
				m_FirstFingerDownPoint[1] = m_previousClickPos.y;
			}
			m_previousClickTime = m_FirstDownTime;
			m_previousClickPos.x = m_FirstFingerDownPoint[0];
			m_previousClickPos.y = m_FirstFingerDownPoint[1];
			m_Matrix.invert(m_InverseMatrix);
			m_InverseMatrix.mapPoints(m_FirstFingerDownPointInHostCoords, m_FirstFingerDownPoint);
			m_SavedMatrix.set(m_Matrix);
			
			m_bInHostCall = false;
			m_bInPanGesture = false;
			m_bInAPinch = false;
			m_bInAScroll = false;
			m_bNoMoveReceived = true;
			m_bDownSendToHost = false;
			m_bWaitForPointerClear = false;
			m_bRightClickPossible = false;
			m_bInMouseRightClick = false;
			
			// Mouse buttons send their down at once; a plain touch (state 0) only schedules the
			// delayed left down and the toolbar reveal.
			int buttonState = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				buttonState = event.getButtonState();
			if (buttonState == MotionEvent.BUTTON_PRIMARY)
			{
				m_bInHostCall = true;
				m_bDownSendToHost = true;
				NativeInterface.Native_sendTouchEvent(LBUTTON_DOWN, (int)m_FirstFingerDownPointInHostCoords[0], (int)m_FirstFingerDownPointInHostCoords[1]);
			}
			else if (buttonState == MotionEvent.BUTTON_SECONDARY)
			{
				m_bInHostCall = true;
				m_bDownSendToHost = true;
				m_bInMouseRightClick = true;
				NativeInterface.Native_sendTouchEvent(RBUTTON_DOWN, (int)m_FirstFingerDownPointInHostCoords[0], (int)m_FirstFingerDownPointInHostCoords[1]);
			}
			else if (buttonState == 0)
			{
				m_EventHandler.sendEmptyMessageDelayed(TOUCH_DOWN_EVENT_ID, TOUCH_DOWN_EVENT_DELAY);
				m_EventHandler.sendEmptyMessageDelayed(TOOLBAR_SHOW_EVENT_ID, TOOLBAR_SHOW_EVENT_DELAY);
			}
			break;

		case MotionEvent.ACTION_UP:
			bInAGesture = false;
			// Cancelling the two delayed messages means a tap shorter than 200 ms sends its own
			// down here, and a touch shorter than 500 ms does not show the toolbar.
			if (!m_bWaitForPointerClear)
			{
				m_EventHandler.removeMessages(TOUCH_DOWN_EVENT_ID);
				m_EventHandler.removeMessages(TOOLBAR_SHOW_EVENT_ID);
			
				// A pinch, scroll or pan never sets m_bInHostCall and clears m_bNoMoveReceived, so
				// nothing is sent to the host when it ends.
				if (m_bInHostCall || m_bNoMoveReceived)
				{
					if (!m_bDownSendToHost)
					{
						m_bDownSendToHost = true;
						NativeInterface.Native_sendTouchEvent(LBUTTON_DOWN, (int)m_FirstFingerDownPointInHostCoords[0], (int)m_FirstFingerDownPointInHostCoords[1]);
					}
					float[] clientPos = { event.getX(), event.getY() };
					long currentTime = event.getEventTime();
					long tapTime = currentTime - m_FirstDownTime;
					// A release within the click range and under 300 ms uses the down position, so
					// a small shift of the finger does not turn a click into a tiny drag.
					if (Math.abs(clientPos[0] - m_FirstFingerDownPoint[0]) < CLICK_ERROR_RANGE && Math.abs(clientPos[1] - m_FirstFingerDownPoint[1]) < CLICK_ERROR_RANGE && tapTime < 300)
					{
						clientPos[0] = m_FirstFingerDownPoint[0];
						clientPos[1] = m_FirstFingerDownPoint[1];
					}
					float[] hostPos = new float[2];
					m_InverseMatrix.mapPoints(hostPos, clientPos);
					if (m_bInMouseRightClick)
						NativeInterface.Native_sendTouchEvent(RBUTTON_UP, (int)hostPos[0], (int)hostPos[1]);
					else
						NativeInterface.Native_sendTouchEvent(LBUTTON_UP, (int)hostPos[0], (int)hostPos[1]);
					// A tap inside a focused text field reopens the keyboard if it had been
					// hidden.
					checkForReshowKeyboard((int)hostPos[0], (int)hostPos[1]);
				}
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (!m_bWaitForPointerClear)
			{
				// One finger: once it moves at least POINTER_MOVE_THRESHOLD from its start, or is
				// already a host action, every move is a left-button drag.
				if (event.getPointerCount() == 1)
				{
					if (m_bInHostCall || Math.abs(event.getX() - m_FirstFingerDownPoint[0]) >= POINTER_MOVE_THRESHOLD || Math.abs(event.getY() - m_FirstFingerDownPoint[1]) >= POINTER_MOVE_THRESHOLD)
					{
						if (Math.abs(event.getX() - m_FirstFingerDownPoint[0]) > POINTER_MOVE_THRESHOLD || Math.abs(event.getY() - m_FirstFingerDownPoint[1]) > POINTER_MOVE_THRESHOLD)
							m_EventHandler.removeMessages(TOOLBAR_SHOW_EVENT_ID);
						m_bNoMoveReceived = false;
						m_bIsAutoZoomed = false;
						m_EventHandler.removeMessages(TOUCH_DOWN_EVENT_ID);
						m_bInHostCall = true;
						if (!m_bDownSendToHost)
						{
							m_bDownSendToHost = true;
							NativeInterface.Native_sendTouchEvent(LBUTTON_DOWN, (int)m_FirstFingerDownPointInHostCoords[0], (int)m_FirstFingerDownPointInHostCoords[1]);
						}
						float[] clientPos = new float[2];
						float[] hostPos = new float[2];
						clientPos[0] = event.getX();
						clientPos[1] = event.getY();
						m_InverseMatrix.mapPoints(hostPos, clientPos);
						NativeInterface.Native_sendTouchEvent(TOUCH_MOTION, (int)(hostPos[0]), (int)(hostPos[1]));
					}
				}
				else if (event.getPointerCount() == 2)
				{
					PointF leftPoint = new PointF();
					PointF rightPoint = new PointF();
					// Fingers are ordered by x, so "left" and "right" follow screen position
					// rather than pointer index.
					if (event.getX(0) <= event.getX(1))
					{
						leftPoint.set(event.getX(0), event.getY(0));
						rightPoint.set(event.getX(1), event.getY(1));
					}
					else
					{
						leftPoint.set(event.getX(1), event.getY(1));
						rightPoint.set(event.getX(0), event.getY(0));
					}
					// Pinch zoom: the scale changes by 1.0 for each half inch the fingers spread
					// or close. Example: at 320 px per inch, going from 320 px to 400 px apart is
					// 0.25 inch, so a scale of 1.0 becomes 1.5.
					if (m_bInAPinch)
					{
						final float distanceX = Math.abs(leftPoint.x - rightPoint.x);
						final float distanceY = Math.abs(leftPoint.y - rightPoint.y);
						final float currentPinchDistance = (distanceX + distanceY) / 2;
						float[] matrixValues = new float[9];
						m_Matrix.getValues(matrixValues);
						final float startingPinchDistanceInInches = m_startingPinchDistance / pixelsPerInch;
						final float currentPinchDistanceInInches = currentPinchDistance / pixelsPerInch;
						final float pinchChangeInInches = currentPinchDistanceInInches - startingPinchDistanceInInches;
						final float zoomChange = (float) (pinchChangeInInches / 0.5);
						float newZoomScale = m_currentZoomScale + zoomChange;
						if (newZoomScale < sessionScaleFactor)
							newZoomScale = sessionScaleFactor;
						if (newZoomScale > MAX_SCALE * sessionScaleFactor)
							newZoomScale = MAX_SCALE * sessionScaleFactor;
						// At either limit the start distance follows the fingers, so reversing
						// direction changes the zoom at once instead of first undoing the extra
						// travel.
						if (newZoomScale == sessionScaleFactor || newZoomScale == MAX_SCALE * sessionScaleFactor)
							m_startingPinchDistance = currentPinchDistance;
						// Steps of 0.01 or less are not applied and the start distance is kept, so
						// small changes add up until they pass the step size.
						if (Math.abs(newZoomScale - m_currentZoomScale) > 0.01)
						{
							m_startingPinchDistance = currentPinchDistance;
							final float newContentX;
							final float newContentY;
							// The translation becomes anchorView − anchorHost × scale. Example:
							// anchor view x 200, host x 100, scale 1.5 gives a translation of 50,
							// and 100 × 1.5 + 50 = 200; checkMatrixLimits may then move it to keep
							// the session edge at the view edge.
							if (bPinchLeftAnchor)
							{
								newContentX = m_startingPinchLeftPoint[0] - (m_startingPinchScreenLeftPoint[0] / newZoomScale);
								newContentY = m_startingPinchLeftPoint[1] - (m_startingPinchScreenLeftPoint[1] / newZoomScale);
							}
							else if (bPinchRightAnchor)
							{
								newContentX = m_startingPinchRightPoint[0] - (m_startingPinchScreenRightPoint[0] / newZoomScale);
								newContentY = m_startingPinchRightPoint[1] - (m_startingPinchScreenRightPoint[1] / newZoomScale);
							}
							else
							{
								newContentX = m_startingPinchCenterPoint[0] - (m_startingPinchScreenCenterPoint[0] / newZoomScale);
								newContentY = m_startingPinchCenterPoint[1] - (m_startingPinchScreenCenterPoint[1] / newZoomScale);
							}
							matrixValues[Matrix.MSCALE_X] = newZoomScale;
							matrixValues[Matrix.MSCALE_Y] = newZoomScale;
							matrixValues[Matrix.MTRANS_X] = -(newContentX * newZoomScale);
							matrixValues[Matrix.MTRANS_Y] = -(newContentY * newZoomScale);
							m_currentZoomScale = matrixValues[Matrix.MSCALE_X];
							m_Matrix.setValues(matrixValues);
						
							checkMatrixLimits();
							invalidate();
						}
					}
					else if (m_bInAScroll)
					{
						// Moving the fingers down the screen gives a positive delta, and moving
						// them up gives a negative one.
						final float wheelDelta = -(scrollStartingPoint.y - leftPoint.y);
						scrollStartingPoint.offset(0, (int)wheelDelta);
						final int scrollWheelFactor = 10;
						// The cast applies to wheelDelta before the multiplication, so a 3.7 px
						// move becomes 3 and then 30 wheel units. The start point moves by the
						// whole pixels sent, so the fraction left carries into the next move.
						NativeInterface.Native_sendTouchEvent(SCROLL_WHEEL, 0, (int)wheelDelta * scrollWheelFactor);
					}
					else if (m_bDownSendToHost)
					{
						float[] clientPos = { leftPoint.x, leftPoint.y };
						float[] hostPos = new float[2];
						m_InverseMatrix.mapPoints(hostPos, clientPos);
						NativeInterface.Native_sendTouchEvent(TOUCH_MOTION, (int)(hostPos[0]), (int)(hostPos[1]));
					}
					else
					{
						final float distanceX = Math.abs(leftPoint.x - rightPoint.x);
						final float distanceY = Math.abs(leftPoint.y - rightPoint.y);
						final float currentPinchDistance = (distanceX + distanceY) / 2;
						final float pinchChange = Math.abs(currentPinchDistance - m_startingPinchDistance);
						if (pinchChange > POINTER_MOVE_THRESHOLD)
						{
							m_startingPinchDistance = currentPinchDistance;
							m_bInAPinch = true;
							bIsManuallyZoomed = true;
							
							m_bIsAutoZoomed = false;
							m_bNoMoveReceived = false;
							// Integer division: a 41 px threshold gives 20 px. A finger that
							// stayed within that distance becomes the pinch anchor, and the centre
							// is used when both fingers moved.
							boolean hasLeftMovedX = Math.abs(m_LeftFingerStartingPoint[0] - leftPoint.x) > POINTER_MOVE_THRESHOLD / 2;
							boolean hasLeftMovedY = Math.abs(m_LeftFingerStartingPoint[1] - leftPoint.y) > POINTER_MOVE_THRESHOLD / 2;
							boolean hasRightMovedX = Math.abs(m_RightFingerStartingPoint[0] - rightPoint.x) > POINTER_MOVE_THRESHOLD / 2;
							boolean hasRightMovedY = Math.abs(m_RightFingerStartingPoint[1] - rightPoint.y) > POINTER_MOVE_THRESHOLD / 2;
							
							if (!hasLeftMovedX && !hasLeftMovedY)
							{
								bPinchLeftAnchor = true;
								bPinchCenterAnchor = false;
								bPinchRightAnchor = false;
							}
							else if (!hasRightMovedX && !hasRightMovedY)
							{
								bPinchLeftAnchor = false;
								bPinchCenterAnchor = false;
								bPinchRightAnchor = true;
							}
							else
							{
								bPinchLeftAnchor = false;
								bPinchCenterAnchor = true;
								bPinchRightAnchor = false;
							}
						}
						else
						{
							final float deltaXLeft = m_LeftFingerStartingPoint[0] - leftPoint.x;
							final float deltaYLeft = m_LeftFingerStartingPoint[1] - leftPoint.y;
							final float deltaXRight = m_RightFingerStartingPoint[0] - rightPoint.x;
							final float deltaYRight = m_RightFingerStartingPoint[1] - rightPoint.y;
							boolean isYInSameDirection = false;
							if ((deltaYLeft >= 0 && deltaYRight >= 0) || (deltaYLeft <= 0 && deltaYRight <= 0))
								isYInSameDirection = true;
							// A scroll needs the left finger to move mostly vertically and both
							// fingers to move past the threshold in the same vertical direction;
							// for example, the left finger moving dy 60 and dx 10 with the right
							// finger moving dy 50, at a 41 px threshold.
							if (Math.abs(deltaYLeft) > 4 * Math.abs(deltaXLeft) && Math.abs(deltaYLeft) > POINTER_MOVE_THRESHOLD && Math.abs(deltaYRight) > POINTER_MOVE_THRESHOLD && isYInSameDirection)
							{
								m_bInAScroll = true;
								m_bNoMoveReceived = false;
								m_Owner.showScrollingNotification(true);
								m_EventHandler.sendEmptyMessageDelayed(SCROLLING_NOTIFICATION_EVENT_ID, SCROLLING_NOTIFICATION_EVENT_DELAY);
							}
							else if ((Math.abs(deltaYLeft) > POINTER_MOVE_THRESHOLD && Math.abs(deltaYRight) > POINTER_MOVE_THRESHOLD) || (Math.abs(deltaXLeft) > POINTER_MOVE_THRESHOLD && Math.abs(deltaXRight) > POINTER_MOVE_THRESHOLD))
							{
								// Right click and drag
								m_bInHostCall = true;
								m_bDownSendToHost = true;
								m_bNoMoveReceived = false;
								NativeInterface.Native_sendTouchEvent(TOUCH_MOTION, (int)(m_RightClickStartingPointInHostCoords[0]), (int)(m_RightClickStartingPointInHostCoords[1]));
								NativeInterface.Native_sendTouchEvent(RBUTTON_DOWN, (int)(m_RightClickStartingPointInHostCoords[0]), (int)(m_RightClickStartingPointInHostCoords[1]));
								float[] clientPos = { leftPoint.x, leftPoint.y };
								float[] hostPos = new float[2];
								m_InverseMatrix.mapPoints(hostPos, clientPos);
								NativeInterface.Native_sendTouchEvent(TOUCH_MOTION, (int)(hostPos[0]), (int)(hostPos[1]));
							}
						}
					}
				}
				else if (event.getPointerCount() >= 3)
				{
					PointF currentPanPosition = new PointF(event.getX(0), event.getY(0));
					if (!m_bNoMoveReceived || Math.abs(m_InitialPanPosition.x - currentPanPosition.x) >= POINTER_MOVE_THRESHOLD || Math.abs(m_InitialPanPosition.y - currentPanPosition.y) >= POINTER_MOVE_THRESHOLD)
					{
						m_bNoMoveReceived = false;
						m_Matrix.set(m_SavedMatrix);
						m_Matrix.postTranslate(currentPanPosition.x - m_InitialPanPosition.x, currentPanPosition.y - m_InitialPanPosition.y);
						checkMatrixLimits();
						invalidate();
					}
				}
			}
			break;
			
		case MotionEvent.ACTION_POINTER_DOWN:
			if (!m_bWaitForPointerClear)
			{
				m_EventHandler.removeMessages(TOUCH_DOWN_EVENT_ID);
				m_EventHandler.removeMessages(TOOLBAR_SHOW_EVENT_ID);
			
				// Two fingers with no host action yet: the starting positions for right click,
				// scroll and pinch are recorded, and the inverse matrix is refreshed so the
				// anchors match the current zoom.
				if (event.getPointerCount() == 2 && !m_bInHostCall)
				{
					m_LeftFingerStartingPoint[0] = event.getX(0) <= event.getX(1) ? event.getX(0) : event.getX(1);
					m_LeftFingerStartingPoint[1] = event.getX(0) <= event.getX(1) ? event.getY(0) : event.getY(1);
					m_RightFingerStartingPoint[0] = event.getX(0) >= event.getX(1) ? event.getX(0) : event.getX(1);
					m_RightFingerStartingPoint[1] = event.getX(0) >= event.getX(1) ? event.getY(0) : event.getY(1);
					m_bRightClickPossible = true;
					m_Matrix.invert(m_InverseMatrix);
					m_InverseMatrix.mapPoints(m_RightClickStartingPointInHostCoords, m_LeftFingerStartingPoint);
					scrollStartingPoint.x = m_LeftFingerStartingPoint[0];
					scrollStartingPoint.y = m_LeftFingerStartingPoint[1];
					final float distanceX = Math.abs(m_LeftFingerStartingPoint[0] - m_RightFingerStartingPoint[0]);
					final float distanceY = Math.abs(m_LeftFingerStartingPoint[1] - m_RightFingerStartingPoint[1]);
					m_startingPinchDistance = (distanceX + distanceY) / 2;
					
					m_startingPinchScreenLeftPoint[0] = m_LeftFingerStartingPoint[0];
					m_startingPinchScreenLeftPoint[1] = m_LeftFingerStartingPoint[1];
					// The centre anchor is the midpoint between the two fingers in view
					// coordinates.
					m_startingPinchScreenCenterPoint[0] = m_LeftFingerStartingPoint[0] + (m_RightFingerStartingPoint[0] - m_LeftFingerStartingPoint[0]) / 2f;
					m_startingPinchScreenCenterPoint[1] = m_LeftFingerStartingPoint[1] + (m_RightFingerStartingPoint[1] - m_LeftFingerStartingPoint[1]) / 2f;
					m_startingPinchScreenRightPoint[0] = m_RightFingerStartingPoint[0];
					m_startingPinchScreenRightPoint[1] = m_RightFingerStartingPoint[1];
					m_InverseMatrix.mapPoints(m_startingPinchLeftPoint, m_startingPinchScreenLeftPoint);
					m_InverseMatrix.mapPoints(m_startingPinchCenterPoint, m_startingPinchScreenCenterPoint);
					m_InverseMatrix.mapPoints(m_startingPinchRightPoint, m_startingPinchScreenRightPoint);
				}
				// A third finger starts a pan only if no host action, pinch or scroll has started.
				if (event.getPointerCount() == 3 && !m_bInHostCall && !m_bInAPinch && !m_bInAScroll)
				{
					m_bInPanGesture = true;
					m_InitialPanPosition.set(event.getX(0), event.getY(0));
				}
			}
			break;
			
		case MotionEvent.ACTION_POINTER_UP:
			// The first lift of any finger ends a multi-finger gesture; if none of the flags below
			// is set, nothing happens and later events are still handled.
			if (!m_bWaitForPointerClear)
			{
				if (m_bInPanGesture)
				{
					long currentTime = event.getEventTime();
					long tapTime = currentTime - m_FirstDownTime;
					// A three-finger tap under 300 ms with no pan toggles the soft keyboard.
					if (m_bNoMoveReceived && tapTime < 300)
						toggleKeyboard();
					m_bWaitForPointerClear = true;
				}
				else if (m_bInAPinch)
				{
					m_bWaitForPointerClear = true;
				}
				else if (m_bInAScroll)
				{
					m_bWaitForPointerClear = true;
				}
				else if (m_bRightClickPossible)
				{
					long currentTime = event.getEventTime();
					// A two-finger tap under 300 ms sends a full right click at the left finger's
					// start point; a right drag instead sends its up where the left finger is now.
					if (currentTime - m_FirstDownTime < 300 && m_bDownSendToHost == false)
					{
						NativeInterface.Native_sendTouchEvent(TOUCH_MOTION, (int)(m_RightClickStartingPointInHostCoords[0]), (int)(m_RightClickStartingPointInHostCoords[1]));
						NativeInterface.Native_sendTouchEvent(RBUTTON_DOWN, (int)(m_RightClickStartingPointInHostCoords[0]), (int)(m_RightClickStartingPointInHostCoords[1]));
						NativeInterface.Native_sendTouchEvent(RBUTTON_UP, (int)(m_RightClickStartingPointInHostCoords[0]), (int)(m_RightClickStartingPointInHostCoords[1]));
					}
					else if (m_bDownSendToHost)
					{
						float[] clientPos = new float[2];
						clientPos[0] = event.getX(0) < event.getX(1) ? event.getX(0) : event.getX(1);
						clientPos[1] = event.getX(0) < event.getX(1) ? event.getY(0) : event.getY(1);
						float[] hostPos = new float[2];
						m_InverseMatrix.mapPoints(hostPos, clientPos);
						NativeInterface.Native_sendTouchEvent(RBUTTON_UP, (int)(hostPos[0]), (int)(hostPos[1]));
					}
					m_bWaitForPointerClear = true;
				}
			}
			break;
		}
		return true;
	}
	/**
	 * Mouse wheel events are turned into host wheel amounts; all other generic motion goes to the
	 * default handling.
	 */
	public boolean onGenericMotionEvent(MotionEvent event) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
		{
			if (0 != (event.getSource() & InputDevice.SOURCE_CLASS_POINTER) &&
				event.getAction() == MotionEvent.ACTION_SCROLL )
			{
				final float axisValue = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
	            final int scrollAmount = (int) (MOUSE_WHEEL_INCREMENT * axisValue);
				NativeInterface.Native_sendTouchEvent(SCROLL_WHEEL, 0, scrollAmount);
	            return true;
			}
		}
        return super.onGenericMotionEvent(event);
    }
	PointF m_TrackedMousePosition;
		
	/**
	 * Handles every key and always returns true, so no key goes on to default handling; a back key
	 * that does not come from the mouse is sent to the host like any other key.
	 */
	public boolean onKey(View view, int keyCode, KeyEvent event)
	{
		int repeat = event.getRepeatCount();
		int action = event.getAction();
		int flags = event.getFlags();
		// the mouse's right button arrives as a back key from the mouse source
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getSource() == InputDevice.SOURCE_MOUSE)
		{
			// Only the first non-repeated down is used, so auto-repeat of the back key does not
			// send more right-button downs.
			if (action == KeyEvent.ACTION_DOWN && repeat == 0 && m_bRightMouseButtonDown == false)
			{
				m_bRightMouseButtonDown = true;
				m_Matrix.invert(m_InverseMatrix);
				float[] clientPos = new float[2];
				float[] hostPos = new float[2];
				clientPos[0] = m_TrackedMousePosition.x;
				clientPos[1] = m_TrackedMousePosition.y;
				m_InverseMatrix.mapPoints(hostPos, clientPos);
				NativeInterface.Native_sendTouchEvent(RBUTTON_DOWN, (int)hostPos[0], (int)hostPos[1]);
			}
			else if (action == KeyEvent.ACTION_UP && m_bRightMouseButtonDown == true)
			{
				m_bRightMouseButtonDown = false;
				float[] clientPos = new float[2];
				float[] hostPos = new float[2];
				clientPos[0] = m_TrackedMousePosition.x;
				clientPos[1] = m_TrackedMousePosition.y;
				m_InverseMatrix.mapPoints(hostPos, clientPos);
				NativeInterface.Native_sendTouchEvent(RBUTTON_UP, (int)hostPos[0], (int)hostPos[1]);
			}
		}
		else
		{
			String charString = new String("");
			// ACTION_MULTIPLE with KEYCODE_UNKNOWN carries a string of characters instead of a
			// single key.
			if (action == KeyEvent.ACTION_MULTIPLE && keyCode == KeyEvent.KEYCODE_UNKNOWN)
				charString = event.getCharacters();
			int metaState = event.getMetaState();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				metaState = KeyEvent.normalizeMetaState(metaState);
			final int metaMask = KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_RIGHT_ON | KeyEvent.META_CAPS_LOCK_ON;
			// Only the shift and caps-lock bits of the raw meta state are used to pick the
			// character, so Ctrl or Alt do not change the character sent.
			final int unicode = event.getUnicodeChar(event.getMetaState() & metaMask );
			nineKeyPressed = keyCode == KeyEvent.KEYCODE_9;
			NativeInterface.Native_sendKeyEvent(keyCode, action, flags, metaState, unicode, charString);
			// `&&` binds tighter than `||`: toggles are cleared on any key up without the cancel
			// bit, and on any character string.
			if (action == KeyEvent.ACTION_UP && (flags & KeyEvent.FLAG_CANCELED) == 0 || (action == KeyEvent.ACTION_MULTIPLE && keyCode == KeyEvent.KEYCODE_UNKNOWN))
				HostConnecter.m_GGKeyboardExtensionView.clearToggles();
		}
		return true;
	}
	/**
	 * Limits the scale to sessionScaleFactor up to twice that, and the translation to the session
	 * edges. Example: a 1280 px wide session at scale 1.5 in a 1080 px view allows a shift of 0 to
	 * 840 px, so a translation of −900 becomes −840. When the scaled session is narrower than the
	 * view, the translation is 0.
	 */
	private void checkMatrixLimits()
	{
		float[] matrixValues = new float[9];
		m_Matrix.getValues(matrixValues);
		float scale = matrixValues[Matrix.MSCALE_X];
		if (scale > MAX_SCALE * sessionScaleFactor)
		{
			matrixValues[Matrix.MSCALE_X] = MAX_SCALE * sessionScaleFactor;
			matrixValues[Matrix.MSCALE_Y] = MAX_SCALE * sessionScaleFactor;
			scale = sessionScaleFactor * MAX_SCALE;
		}
		else if (scale < sessionScaleFactor)
		{
			scale = sessionScaleFactor;
			matrixValues[Matrix.MSCALE_X] = scale;
			matrixValues[Matrix.MSCALE_Y] = scale;
		}
		float xShift = -matrixValues[Matrix.MTRANS_X];
		if (xShift < 0)
			matrixValues[Matrix.MTRANS_X] = 0;
		else if (xShift > m_Width * scale - getWidth())
		{
			if (m_Width * scale < getWidth())
				matrixValues[Matrix.MTRANS_X] = 0;
			else
				matrixValues[Matrix.MTRANS_X] = -(m_Width * scale - getWidth());
		}
		float yShift = -matrixValues[Matrix.MTRANS_Y];
		if (yShift < 0)
			matrixValues[Matrix.MTRANS_Y] = 0;
		else if (yShift > m_Height * scale - getHeight())
		{
			if (m_Height * scale < getHeight())
				matrixValues[Matrix.MTRANS_Y] = 0;
			else
				matrixValues[Matrix.MTRANS_Y] = -(m_Height * scale - getHeight());
		}
		m_currentZoomScale = matrixValues[Matrix.MSCALE_X];
		m_Matrix.setValues(matrixValues);
	}

	/**
	 * Turns a host repaint rectangle into view coordinates and has the UI thread invalidate only
	 * that area; it also reports the connection to the owner on every call.
	 */
	public void invalidateFromHost(int x1, int y1, int x2, int y2)
	{
		m_Owner.connected();
		float[] mappedPoints = {x1, y1, x2 + SCALE_BUFFER, y2 + SCALE_BUFFER};
		m_Matrix.mapPoints(mappedPoints);
		// The handler's main looper makes invalidate run on the UI thread whichever thread calls
		// this method.
		if (m_EventHandler != null) {
			Message msg = Message.obtain(m_EventHandler, INVALIDATE_EVENT_ID, 0, 0);
			Bundle cpBundle = new Bundle();
			cpBundle.putFloatArray("points", mappedPoints);
			msg.setData(cpBundle);
			m_EventHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Stores the host's active rectangle and schedules a zoom; each call removes the pending
	 * message first, so only the last rectangle of a quick series is used.
	 */
	public void zoomRectFromHost(final int x1, final int y1, final int x2, final int y2, final boolean bHasToolbarItem) {
		GoGlobalActivity.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// In GOMAX mode only rectangles with a toolbar item count, and the zoom is
				// scheduled after 1.5 s only for a non-empty rectangle that differs from the
				// parent and overlaps the session.
				if (usingGOMAXfeature)
				{
					if (HostConnecter.m_GGScreenView != null && bHasToolbarItem) {
						currentActiveRect.set(x1, y1, x2, y2);
						zoomRectsChanged = true;
						m_EventHandler.removeMessages(GOMAX_ACTIVE_ZOOM_ID);
						if (!currentActiveRect.isEmpty() && !currentActiveRect.equals(currentParentRect) && currentActiveRect.intersects(0, 0, m_Width, m_Height))
							m_EventHandler.sendEmptyMessageDelayed(GOMAX_ACTIVE_ZOOM_ID, GOMAX_ACTIVE_ZOOM_DELAY);
					}
				}
				else if (m_EventHandler != null) {
					m_EventHandler.removeMessages(ZOOM_RECT_EVENT_ID);
					currentActiveRect.set(x1, y1, x2, y2);
					zoomRectsChanged = true;
					m_EventHandler.sendEmptyMessageDelayed(ZOOM_RECT_EVENT_ID, RECT_EVENT_DELAY);
				}
			}
		});
	}
	
	/**
	 * Stores the outline rectangle in host coordinates and repaints that area.
	 */
	public void sizeMoveRectFromHost(int x1, int y1, int x2, int y2) {
		m_SizeMoveRect.set(x1, y1, x2, y2);
		invalidateFromHost(x1, y1, x2, y2);
	}
	
	private void zoomToActiveRect() {
		zoomRectsChanged = true;
		autoZoomAndPan(true, true, currentActiveRect);
	}
	
	/**
	 * Picks the largest scale at which the whole rectangle fits the no-keyboard view size, then
	 * limits it to sessionScaleFactor up to twice that. Example: a 1000x600 view and a 500x200
	 * rectangle give width scale 2 and height scale 3; height scale times 500 is 1500, wider than
	 * 1000, so the result is 2.
	 */
	private float calcZoomScale(int x1, int y1, int x2, int y2)
	{
		float widthRect = x2 - x1;
		float heightRect = y2 - y1;
		float widthView = noKeyboardViewWidth;
		float heightView = noKeyboardViewHeight;
		float widthScale = widthView / widthRect;
		float heightScale = heightView / heightRect;
		float scale;
		if (widthScale * heightRect > heightView)
			scale = heightScale;
		else if (heightScale * widthRect > widthView)
			scale = widthScale;
		else if (widthScale > heightScale)
			scale = widthScale;
		else
			scale = heightScale;
		if (scale > MAX_SCALE * sessionScaleFactor)
			scale = MAX_SCALE * sessionScaleFactor;
		else if (scale < sessionScaleFactor)
			scale = sessionScaleFactor;
		return scale;
	}
	/**
	 * Does nothing unless auto zoom is on and no host drag or button action is in progress; each
	 * path cancels its pending zoom messages and clears zoomRectsChanged after acting.
	 */
	private void autoZoomAndPan(boolean animate, boolean forceRefresh, Rect overrideRect)
	{
		if (m_bIsAutoZoom && !m_bInHostCall)
		{
			if (usingGOMAXfeature)
			{
				m_EventHandler.removeMessages(GOMAX_ZOOM_ID);
				m_EventHandler.removeMessages(GOMAX_ACTIVE_ZOOM_ID);
				// A non-null override zooms to the active rectangle; the argument only selects
				// this path.
				if (overrideRect != null)
				{
					bZoomedToActiveRect = true;
					if (zoomRectsChanged || forceRefresh)
					{
						zoomToRect(currentActiveRect.left, currentActiveRect.top, currentActiveRect.right, currentActiveRect.bottom);
					}
					zoomRectsChanged = false;
				}
				else
				{
					bZoomedToActiveRect = false;
					// Rect.union ignores an empty focus rectangle, so the zoom target can be just
					// the parent.
					Rect zoomRect = new Rect(currentParentRect);
					zoomRect.union(currentFocusRect);
					if (zoomRectsChanged || forceRefresh)
					{
						boolean needZoom = true;
						// After a manual pinch, the view is not rezoomed while the focus rectangle
						// already fits at the current scale.
						if (bIsManuallyZoomed)
						{
							if (!currentFocusRect.isEmpty())
							{
								int scaledFocusWidth = (int) (currentFocusRect.width() * m_currentZoomScale);
								int scaledFocusHeight = (int) (currentFocusRect.height() * m_currentZoomScale);
								if (scaledFocusWidth <= noKeyboardViewWidth && scaledFocusHeight <= noKeyboardViewHeight)
									needZoom = false;
								else
									needZoom = true;
							}
						}
						if (needZoom)
							zoomToRect(zoomRect.left, zoomRect.top, zoomRect.right, zoomRect.bottom);
					}
					zoomRectsChanged = false;
					// With the keyboard up, the pan target is the caret if the focus is a text
					// field and the caret lies inside it, otherwise the focus, otherwise the
					// parent.
					if (m_bIsKeyboardShowing)
					{
						Rect panRect = new Rect();
						panRect.setEmpty();
						if (!(currentCaretRect.isEmpty()) && currentKeyboardStateForFocusRect && Rect.intersects(currentCaretRect, currentFocusRect))
							panRect.set(currentCaretRect);
						else if (!currentFocusRect.isEmpty())
							panRect.set(currentFocusRect);
						else
							panRect.set(currentParentRect);
						if (!panRect.isEmpty())
							scrollRectToVisible(panRect.left, panRect.top, panRect.right, panRect.bottom);
					}
					else if (bIsManuallyZoomed)
					{
						Rect panRect = new Rect();
						panRect.setEmpty();
						if (!(currentCaretRect.isEmpty()) && currentKeyboardStateForFocusRect && Rect.intersects(currentCaretRect, currentFocusRect))
							panRect.set(currentCaretRect);
						else if (!currentFocusRect.isEmpty())
							panRect.set(currentFocusRect);
						if (!panRect.isEmpty())
							scrollRectToVisible(panRect.left, panRect.top, panRect.right, panRect.bottom);
					}
				}
			}
			else
			{
				// Outside GOMAX mode: an empty rectangle or one covering the whole session returns
				// to full view, one that overlaps the session zooms to it, and one fully outside
				// leaves the view unchanged.
				m_EventHandler.removeMessages(ZOOM_RECT_EVENT_ID);
				if (zoomRectsChanged || forceRefresh)
				{
					if (currentActiveRect.isEmpty())
						resetZoomToFull();
					else if (currentActiveRect.contains(0, 0, m_Width, m_Height))
						resetZoomToFull();
					else if (currentActiveRect.intersects(0, 0, m_Width, m_Height))
						zoomToRect(currentActiveRect.left, currentActiveRect.top, currentActiveRect.right, currentActiveRect.bottom);
				}
				zoomRectsChanged = false;
			}
		}
	}
	/**
	 * Limits the rectangle to the session, using the whole session when it lies outside or is
	 * inverted, then centres it at the scale from calcZoomScale. Example: with a 1280x800 session,
	 * a 1000x600 view and scale 2, the rectangle (600,300)-(900,450) is 600x300 after scaling,
	 * giving shifts of 1200−200 = 1000 and 600−150 = 450, both within the limits of 1560 and 1000.
	 */
	private void zoomToRect(int x1, int y1, int x2, int y2)
	{
		if (x1 > m_Width || y1 > m_Height || x2 < 0 || y2 < 0)
		{
			x1 = 0;
			y1 = 0;
			x2 = m_Width;
			y2 = m_Height;
		}
		if (x1 < 0)
			x1 = 0;
		if (y1 < 0)
			y1 = 0;
		if (x2 > m_Width)
			x2 = m_Width;
		if (y2 > m_Height)
			y2 = m_Height;
		if (x1 > x2 || y1 > y2)
		{
			x1 = 0;
			y1 = 0;
			x2 = m_Width;
			y2 = m_Height;
		}
		float scale = calcZoomScale(x1, y1, x2, y2);
		int widthScaledRect = (int)((x2 - x1) * scale);
		int xShift = (int) (x1 * scale - ((noKeyboardViewWidth - widthScaledRect) / 2));
		if (xShift < 0)
			xShift = 0;
		else if (xShift > m_Width * scale - noKeyboardViewWidth)
			xShift = (int) (m_Width * scale - noKeyboardViewWidth);
		int heightScaledRect = (int)((y2 - y1) * scale);
		int yShift = (int) (y1 * scale - ((noKeyboardViewHeight - heightScaledRect) / 2));
		if (yShift < 0)
			yShift = 0;
		else if (yShift > m_Height * scale - noKeyboardViewHeight)
			yShift = (int) (m_Height * scale - noKeyboardViewHeight);
		// Resetting first means only the values set below stay, with no old skew or perspective
		// entries.
		m_Matrix.reset();
		float[] matrixValues = new float[9];
		m_Matrix.getValues(matrixValues);
		matrixValues[Matrix.MSCALE_X] = scale;
		matrixValues[Matrix.MSCALE_Y] = scale;
		matrixValues[Matrix.MTRANS_X] = -xShift;
		matrixValues[Matrix.MTRANS_Y] = -yShift;
		m_currentZoomScale = matrixValues[Matrix.MSCALE_X];
		m_Matrix.setValues(matrixValues);
		
		invalidate();
	}
	/**
	 * Returns to the base scale with the session's top-left corner at the view's top-left.
	 */
	private void resetZoomToFull() {
		float[] matrixValues = new float[9];
		m_Matrix.getValues(matrixValues);
		matrixValues[Matrix.MSCALE_X] = sessionScaleFactor;
		matrixValues[Matrix.MSCALE_Y] = sessionScaleFactor;
		matrixValues[Matrix.MTRANS_X] = 0;
		matrixValues[Matrix.MTRANS_Y] = 0;
		m_currentZoomScale = matrixValues[Matrix.MSCALE_X];
		m_Matrix.setValues(matrixValues);
		invalidate();
	}
	/**
	 * Pans at the current scale, as little as needed, to bring a host rectangle into view, leaving
	 * PAN_MARGIN around it where the margin still fits. Example: at scale 2, with a view 1000 wide
	 * at shift 0 and an 80 px margin, x 480–560 becomes 880–1200, so the shift is 200.
	 */
	private void scrollRectToVisible(int x1, int y1, int x2, int y2) {
		float[] matrixValues = new float[9];
		m_Matrix.getValues(matrixValues);
		float visibleX1 = -matrixValues[Matrix.MTRANS_X];
		float visibleY1 = -matrixValues[Matrix.MTRANS_Y];
		float visibleX2 = visibleX1 + getWidth();
		float visibleY2 = visibleY1 + getHeight();
		x1 = (int) (x1 * m_currentZoomScale);
		y1 = (int) (y1 * m_currentZoomScale);
		x2 = (int) (x2 * m_currentZoomScale);
		y2 = (int) (y2 * m_currentZoomScale);
		if (x2 - x1 + PAN_MARGIN * 2 <= visibleX2 - visibleX1)
		{
			x1 -= PAN_MARGIN;
			x2 += PAN_MARGIN;
		}
		if (y2 - y1 + PAN_MARGIN * 2 <= visibleY2 - visibleY1)
		{
			y1 -= PAN_MARGIN;
			y2 += PAN_MARGIN;
		}
		float xShift;
		// The left edge is placed at the view's left when it lies to the left of the view; when
		// the right edge lies past the view's right, that edge is aligned to the right, unless the
		// rectangle is wider than the view, in which case its left edge is shown.
		if (x1 < visibleX1)
			xShift = x1;
		else if (x2 > visibleX2)
		{
			if (x2 - x1 < visibleX2 - visibleX1)
				xShift = visibleX1 + (x2 - visibleX2);
			else
				xShift = x1;
		}
		else
			xShift = -matrixValues[Matrix.MTRANS_X];
		// The shift is then limited to the scaled session width; this uses the current view size,
		// which the keyboard may have made smaller, while zoomToRect uses the no-keyboard size.
		if (xShift < 0)
			xShift = 0;
		else if (xShift > m_Width * m_currentZoomScale - getWidth())
			xShift = (int) (m_Width * m_currentZoomScale - getWidth());
		float yShift;
		if (y1 < visibleY1)
			yShift = y1;
		else if (y2 > visibleY2)
		{
			if (y2 - y1 < visibleY2 - visibleY1)
				yShift = visibleY1 + (y2 - visibleY2);
			else
				yShift = y1;
		}
		else
			yShift = -matrixValues[Matrix.MTRANS_Y];
		if (yShift < 0)
			yShift = 0;
		else if (yShift > m_Height * m_currentZoomScale - getHeight())
			yShift = (int) (m_Height * m_currentZoomScale - getHeight());
		matrixValues[Matrix.MTRANS_X] = -xShift;
		matrixValues[Matrix.MTRANS_Y] = -yShift;
		
		m_currentZoomScale = matrixValues[Matrix.MSCALE_X];
		m_Matrix.setValues(matrixValues);
		invalidate();
	}
	/**
	 * Turning auto zoom off also returns the view to full-session scale.
	 */
	public void toggleAutoZoom() {
		m_bIsAutoZoom = !m_bIsAutoZoom;
		m_Owner.showAutoZoomNotification(m_bIsAutoZoom);
		if (!m_bIsAutoZoom)
			resetZoomToFull();
	}
	/**
	 * Marks a resize as expected, so onSizeChanged does not take this keyboard change for a second
	 * one; the flag is cleared after 500 ms if no resize arrives.
	 */
	public void toggleKeyboard() {
		m_bExpectingWindowSizeChange = true;
		if (!m_bIsKeyboardShowing)
			((InputMethodManager) m_Context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		else
			((InputMethodManager) m_Context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
		m_EventHandler.sendEmptyMessageDelayed(KEYBOARD_WINDOW_SIZE_CHANGE_TIMEOUT_ID, KEYBOARD_WINDOW_SIZE_CHANGE_TIMEOUT);
		m_EventHandler.sendEmptyMessage(KEYBOARD_VISIBILITY_CHANGE_EVENT_ID);
		// The visibility message is only queued, so by the time eventSignal handles it this flag
		// has been flipped and the keyboard extension follows the new state.
		m_bIsKeyboardShowing = !m_bIsKeyboardShowing;
	}
	public void checkForReshowKeyboard(int tappedPointX, int tappedPointY) {
		if (currentFocusRect != null && currentFocusRect.contains(tappedPointX, tappedPointY))
			if (!m_bIsKeyboardShowing && (currentKeyboardStateForFocusRect))
				toggleKeyboard();
	}
	/**
	 * Handles every timed message from m_EventHandler on the main looper; msg is only read for
	 * INVALIDATE_EVENT_ID.
	 */
	public void eventSignal(int msgId, Message msg)
	{
		// The held touch passed 200 ms without moving or a second finger, so the left-button down
		// is sent and later moves become a drag.
		if (msgId == TOUCH_DOWN_EVENT_ID) {
			m_bDownSendToHost = true;
			m_bInHostCall = true;
			NativeInterface.Native_sendTouchEvent(LBUTTON_DOWN, (int)m_FirstFingerDownPointInHostCoords[0], (int)m_FirstFingerDownPointInHostCoords[1]);
		}
		else if (msgId == SCROLLING_NOTIFICATION_EVENT_ID) {
			m_Owner.showScrollingNotification(false);
		}
		else if (msgId == KEYBOARD_VISIBILITY_CHANGE_EVENT_ID) {
			if (m_bIsKeyboardShowing)
				m_Owner.showKeyboardExtension();
			else
				m_Owner.hideKeyboardExtension();
		}
		else if (msgId == HIDE_KEYBOARD_EVENT_ID) {
			if (m_bIsKeyboardShowing && HostConnecter.m_GGScreenView != null)
				HostConnecter.m_GGScreenView.toggleKeyboard();
		}
		else if (msgId == KEYBOARD_WINDOW_SIZE_CHANGE_TIMEOUT_ID) {
			m_bExpectingWindowSizeChange = false;
		}
		else if (msgId == CHECK_RESOLUTION_EVENT_ID) {
			int newWidth;
			int newHeight;
			int viewWidth = getWidth();
			int viewHeight = getHeight();
			newWidth = viewWidth;
			newHeight = viewHeight;
			if (viewWidth != 0 && viewHeight != 0) {

				StartupSettings startupSettings = new StartupSettings();
				startupSettings.readSettings(GoGlobalActivity.mainActivity);
				int commandLineWidth = 0;
				int commandLineHeight = 0;
				try {
					// The value starts 10 characters after "-geometry", that option plus one
					// separator. Example: "-geometry 1024x768 -x" gives "1024x768 -x", with the x
					// at 4 and the space at 8, so the size is 1024 by 768. Any parse failure
					// leaves both values at 0.
					int geometryIndex = m_Owner.commandLine.indexOf("-geometry");
					if (geometryIndex != -1 && m_Owner.commandLine.length() > geometryIndex + 11) {
						String resolution = m_Owner.commandLine.substring(geometryIndex + 10);
						int xIndex = resolution.indexOf("x");
						int endIndex = resolution.indexOf(" ");
						if (endIndex == -1)
							endIndex = resolution.length();
						String widthString = resolution.substring(0, xIndex);
						String heightString = resolution.substring(xIndex + 1, endIndex);
						commandLineWidth = Integer.parseInt(widthString);
						commandLineHeight = Integer.parseInt(heightString);
					}
				} catch (Exception e) {
				}

				if (commandLineWidth != 0 && commandLineHeight != 0) {
					newWidth = commandLineWidth;
					newHeight = commandLineHeight;
					float widthScale = (float) viewWidth / (float) newWidth;
					float heightScale = (float) viewHeight / (float) newHeight;
					sessionScaleFactor = Math.min(widthScale, heightScale);
				} else if (startupSettings.m_resolutionWidth == 0 && startupSettings.m_resolutionHeight == 0) {
					sessionScaleFactor = 1.0f;
					if (startupSettings.m_scaleSessionResolution) {
						DisplayMetrics metrics = new DisplayMetrics();
						((Activity) m_Context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
						if (metrics.density >= 2.0f)
							sessionScaleFactor = 2.0f;
					}
					newWidth = (int) (viewWidth / sessionScaleFactor);
					newHeight = (int) (viewHeight / sessionScaleFactor);
				} else {
					// A single set size takes the view's aspect ratio. Example: a 1920x1080 view
					// with height 720 gives width 1280 and scale 1.5.
					if (startupSettings.m_resolutionWidth == 0) {
						float scale = (float) viewWidth / (float) viewHeight;
						newHeight = startupSettings.m_resolutionHeight;
						newWidth = (int) (newHeight * scale);
					} else if (startupSettings.m_resolutionHeight == 0) {
						float scale = (float) viewHeight / (float) viewWidth;
						newWidth = startupSettings.m_resolutionWidth;
						newHeight = (int) (newWidth * scale);
					} else {
						newWidth = startupSettings.m_resolutionWidth;
						newHeight = startupSettings.m_resolutionHeight;
					}
					float widthScale = (float) viewWidth / (float) newWidth;
					float heightScale = (float) viewHeight / (float) newHeight;
					sessionScaleFactor = Math.min(widthScale, heightScale);
				}
				// Each session size is at least 100 pixels.
				if (newWidth < 100)
					newWidth = 100;
				if (newHeight < 100)
					newHeight = 100;
				// The scale follows the raised size, so the session still fits in the view.
				sessionScaleFactor = Math.min(sessionScaleFactor, Math.min((float) viewWidth / (float) newWidth, (float) viewHeight / (float) newHeight));
			}
			// The resolution is changed when either width or height differs from the current
			// session.
			if (newWidth != m_Width || newHeight != m_Height) {
				changeResolution(newWidth, newHeight);
				HostConnecter.m_GGToolbarView.setToolbarButtonTextVisibility();
			}
		}
		else if (msgId == SESSION_READY_EVENT_ID) {
			if (!m_bSessionStarted) {
				int viewWidth = getWidth();
				int viewHeight = getHeight();
				if (viewWidth != 0 && viewHeight != 0) {
					StartupSettings startupSettings = new StartupSettings();
					startupSettings.readSettings(GoGlobalActivity.mainActivity);

					int commandLineWidth = 0;
					int commandLineHeight = 0;
					try {
						int geometryIndex = m_Owner.commandLine.indexOf("-geometry");
						if (geometryIndex != -1 && m_Owner.commandLine.length() > geometryIndex + 11) {
							String resolution = m_Owner.commandLine.substring(geometryIndex + 10);
							int xIndex = resolution.indexOf("x");
							int endIndex = resolution.indexOf(" ");
							if (endIndex == -1)
								endIndex = resolution.length();
							String widthString = resolution.substring(0, xIndex);
							String heightString = resolution.substring(xIndex + 1, endIndex);
							commandLineWidth = Integer.parseInt(widthString);
							commandLineHeight = Integer.parseInt(heightString);
						}
					} catch (Exception e) {
					}

					if (commandLineWidth != 0 && commandLineHeight != 0) {
						m_Width = commandLineWidth;
						m_Height = commandLineHeight;
						float widthScale = (float) viewWidth / (float) m_Width;
						float heightScale = (float) viewHeight / (float) m_Height;
						sessionScaleFactor = Math.min(widthScale, heightScale);
					} else if (startupSettings.m_resolutionWidth == 0 && startupSettings.m_resolutionHeight == 0) {
						// This path keeps the scale factor set in the constructor.
						m_Width = (int) (viewWidth / sessionScaleFactor);
						m_Height = (int) (viewHeight / sessionScaleFactor);
					} else {
						if (startupSettings.m_resolutionWidth == 0) {
							float scale = (float) viewWidth / (float) viewHeight;
							m_Height = startupSettings.m_resolutionHeight;
							m_Width = (int) (m_Height * scale);
						} else if (startupSettings.m_resolutionHeight == 0) {
							float scale = (float) viewHeight / (float) viewWidth;
							m_Width = startupSettings.m_resolutionWidth;
							m_Height = (int) (m_Width * scale);
						} else {
							m_Width = startupSettings.m_resolutionWidth;
							m_Height = startupSettings.m_resolutionHeight;
						}
						float widthScale = (float) viewWidth / (float) m_Width;
						float heightScale = (float) viewHeight / (float) m_Height;
						sessionScaleFactor = Math.min(widthScale, heightScale);
					}
					if (m_Width < 100)
						m_Width = 100;
					if (m_Height < 100)
						m_Height = 100;
					// The scale follows the raised size, so the session still fits in the view.
					sessionScaleFactor = Math.min(sessionScaleFactor, Math.min((float) viewWidth / (float) m_Width, (float) viewHeight / (float) m_Height));
					// The ARGB_8888 bitmap takes 4 bytes per pixel, about 3.7 MB for 1280x720.
					System.gc();
					m_Bitmap = Bitmap.createBitmap(m_Width, m_Height, Bitmap.Config.ARGB_8888);
					// connect to the host
					m_Owner.StartConnectionThread();

					m_bSessionStarted = true;
					m_Matrix.reset();
					m_currentZoomScale = sessionScaleFactor;
					m_Matrix.setScale(sessionScaleFactor, sessionScaleFactor);
					invalidate();
				}
			}
		}
		else if (msgId == CLEAR_BITMAP_EVENT_ID) {  // the bitmap is cleared on the UI thread
			if (m_Bitmap != null)
			{
				m_Bitmap.eraseColor(Color.TRANSPARENT);
				invalidate();
			}
		}
		else if (msgId == INVALIDATE_EVENT_ID) {
			Bundle cpBundle = msg.getData();
			float[] points = cpBundle.getFloatArray("points");
			invalidate((int)points[0], (int)points[1], (int)points[2], (int)points[3]);
		}
		else if (msgId == ZOOM_RECT_EVENT_ID) {
			zoomToActiveRect();
		}
		else if (msgId == TOOLBAR_SHOW_EVENT_ID) {
			HostConnecter.m_GGHostConnecter.showToolbar();
		}
		else if (msgId == GOMAX_ZOOM_ID) {
			keyboardChanged = false;
			if (currentKeyboardStateForFocusRect)
			{
				if (!m_bIsKeyboardShowing)
					toggleKeyboard();
				else
					autoZoomAndPan(true, false, null);
			}
			else
			{
				if (m_bIsKeyboardShowing)
					toggleKeyboard();
				else
					autoZoomAndPan(true, false, null);
			}
		}
		else if (msgId == GOMAX_ACTIVE_ZOOM_ID) {
			zoomToActiveRect();
		}
		else if (msgId == VIEW_SIZE_CHANGED_ID) {
			autoZoomAndPan(true, !(m_bIsKeyboardShowing), null);
			checkMatrixLimits();
		}
	}
	
	/**
	 * Records the host's focus and parent rectangles and schedules a zoom 500 ms later, debounced,
	 * unless a touch gesture is in progress. The caller's Rect objects are stored, not copies.
	 */
	public void GOMAXFocusRect(Rect focusRect, Rect parentRect, boolean isTextField)
	{
		usingGOMAXfeature = true;
		m_EventHandler.removeMessages(GOMAX_ACTIVE_ZOOM_ID);
		boolean didParentRectChange;
		if (!(currentParentRect.equals(parentRect)))
			didParentRectChange = true;
		else
			didParentRectChange = false;
		boolean didFocusRectChange;
		if (!(currentFocusRect.equals(focusRect)))
			didFocusRectChange = true;
		else
			didFocusRectChange = false;
		// While zoomed to an active rectangle that is now the parent and contains the focus, the
		// view stays as it is.
		if (bZoomedToActiveRect && currentActiveRect.equals(parentRect) && parentRect.contains(focusRect))
		{
			didParentRectChange = false;
			didFocusRectChange = false;
		}
		if (didParentRectChange)
			bIsManuallyZoomed = false;
		// Changes are ORed in until autoZoomAndPan or the GOMAX_ZOOM handler clears them, so
		// updates arriving during a gesture are not lost.
		zoomRectsChanged = zoomRectsChanged || didFocusRectChange || didParentRectChange;
		keyboardChanged = keyboardChanged || currentKeyboardStateForFocusRect != isTextField;
		currentFocusRect = focusRect;
		currentParentRect = parentRect;
		currentKeyboardStateForFocusRect = isTextField;
		if ((zoomRectsChanged || keyboardChanged) && !bInAGesture)
		{
			m_EventHandler.removeMessages(GOMAX_ZOOM_ID);
			m_EventHandler.sendEmptyMessageDelayed(GOMAX_ZOOM_ID, GOMAX_ZOOM_DELAY);
		}
	}
	/**
	 * Pans at once to a new caret in a text field, outside gestures; the caret rectangle is stored
	 * for later pans even when no pan happens.
	 */
	public void GOMAXPanRect(Rect caretRect) {
		usingGOMAXfeature = true;
		final boolean caretChanged;
		caretChanged = !(currentCaretRect.equals(caretRect));
		currentCaretRect = caretRect;
		if (caretChanged && currentKeyboardStateForFocusRect && !bInAGesture)
			scrollRectToVisible(caretRect.left, caretRect.top, caretRect.right, caretRect.bottom);
	}
	
	public RelativeLayout getGOMaxToolbarContainer() {
		usingGOMAXfeature = true;
		return m_Owner.getGOMaxToolbarContainer();
	}
	
	public void sendKeyCode(int keyCode, boolean down) {
		NativeInterface.Native_GOMAXsendKeyEvent(keyCode, down);
	}

	/**
	 * The old bitmap is freed before the new one is allocated, so the two are not held at the same
	 * time; the host is told the new size and the zoom returns to the base scale.
	 */
	private void changeResolution(int width, int height) {
		if (m_Bitmap != null)
		{
			m_Bitmap.recycle();
			m_Bitmap = null;
		}
		m_Width = width;
		m_Height = height;
		System.gc();
		m_Bitmap = Bitmap.createBitmap(m_Width, m_Height, Bitmap.Config.ARGB_8888);
		NativeInterface.Native_sendResolutionChangedEvent(m_Width, m_Height);
		m_Matrix.reset();
		m_currentZoomScale = sessionScaleFactor;
		m_Matrix.setScale(sessionScaleFactor, sessionScaleFactor);
	}
	
	/**
	 * A configuration change such as a rotation resizes the view, so the keyboard check in
	 * onSizeChanged is skipped for the next 500 ms.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		m_bExpectingWindowSizeChange = true;
		m_EventHandler.sendEmptyMessageDelayed(KEYBOARD_WINDOW_SIZE_CHANGE_TIMEOUT_ID, KEYBOARD_WINDOW_SIZE_CHANGE_TIMEOUT);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Size changes before the first draw are ignored. When both sizes change, the resolution is
	 * rechecked after one second; otherwise a change not expected from toggleKeyboard is read as
	 * the keyboard showing or hiding.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!m_bFirstDraw && w != oldw && h != oldh)
		{
			// both dimensions changed: the device was rotated
			if (m_bIsKeyboardShowing)
				m_EventHandler.sendEmptyMessage(HIDE_KEYBOARD_EVENT_ID);
			m_EventHandler.sendEmptyMessageDelayed(CHECK_RESOLUTION_EVENT_ID, SESSION_READY_DELAY);
		}
		else if (!m_bFirstDraw && !(m_bExpectingWindowSizeChange))
		{
			// Changes are compared with 30% of the larger size. Example: a height going from 1800
			// to 1000 shrinks by 800, more than 540, so the keyboard is taken as shown.
			final int largerWidth = oldw > w ? oldw : w;
			final int largerHeight = oldh > h ? oldh : h;
			boolean keyboardChanging = false;
			if (oldw <= w && oldh <= h)
			{
				if (oldw < w || oldh < h)
				{
					// grew by more than 30%: the keyboard was hidden
					if (w - oldw > largerWidth * 0.3 || h - oldh > largerHeight * 0.3)
					{
						keyboardChanging = m_bIsKeyboardShowing;
						m_bIsKeyboardShowing = false;
					}
				}
			}
			else
			{
				// shrank by more than 30%: the keyboard was shown
				if (oldw - w > largerWidth * 0.3 || oldh - h > largerHeight * 0.3)
				{
					keyboardChanging = !m_bIsKeyboardShowing;
					m_bIsKeyboardShowing = true;
				}
			}
			if (keyboardChanging)
			{
				m_EventHandler.sendEmptyMessage(KEYBOARD_VISIBILITY_CHANGE_EVENT_ID);
			}
			// Any size change reruns auto zoom and the matrix limits for the new view size.
			final boolean sizeChanged = w != oldw || h != oldh;
			if (sizeChanged)
			{
				m_EventHandler.sendEmptyMessage(VIEW_SIZE_CHANGED_ID);
			}
			m_bExpectingWindowSizeChange = false;
		}
		else if (!m_bFirstDraw && (w != oldw || h != oldh))
		{
			m_EventHandler.sendEmptyMessage(VIEW_SIZE_CHANGED_ID);
		}
	}
	
	/**
	 * Until the bitmap exists, each layout with a non-zero size records the no-keyboard size and
	 * posts a session start; extra posts are ignored because of m_bSessionStarted.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (getWidth() != 0 && getHeight() != 0 && m_Bitmap == null)
		{
			noKeyboardViewWidth = getWidth();
			noKeyboardViewHeight = getHeight();
			if (m_EventHandler != null)
				m_EventHandler.sendEmptyMessageDelayed(SESSION_READY_EVENT_ID, SESSION_READY_DELAY);
		}
	}
}
