/*
 * Builds a toolbar in code as a RelativeLayout with a thin white top border, a disconnect icon on
 * the left, and tasks, keyboard and auto-zoom buttons chained leftward from the right edge, with
 * an empty container between the two sides. Construction only stores the context, so init must run
 * before setAutoZoomEnabled or setToolbarButtonTextVisibility, because both use views that init
 * creates. Disconnect and tasks clicks go to the owning HostConnecter, while keyboard and zoom
 * clicks go to the static screen view on HostConnecter. Sizes come from the display's dpi, so
 * buttons keep roughly the same physical size on every screen.
 */
package com.velletix.goglobal;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ToolbarView extends RelativeLayout
{
	/**
	 * Kept so that init and setToolbarButtonTextVisibility can look up the window service after
	 * construction.
	 */
	Context m_Context;
	boolean isGateway = false;
	/**
	 * Null until init runs, and the disconnect and tasks handlers dereference it.
	 */
	HostConnecter m_Owner;
	/**
	 * Public and left empty here; it stretches across the space between spacer1 and spacer3.
	 */
	public RelativeLayout m_MaxButtons;
	
	View topBorder;
		
	RelativeLayout m_TasksButton;

	RelativeLayout m_KeyboardButton;
	
	ImageView autoZoomImage;
	RelativeLayout m_AutoZoomButton;
	
	ImageView m_DisconnectButton;
	
	
	//View IDs used in creating the ToolbarView
	private static final int DISCONNECT_ID = 1;
	/**
	 * RIGHT_OF and LEFT_OF rules look these IDs up among the toolbar's direct children, so the
	 * values must stay distinct at that level.
	 */
	private static final int KEYBOARD_ID = 2;
	private static final int AUTO_ZOOM_ID = 3;
	private static final int MAX_ID = 4;
	private static final int TASKS_ID = 5;
	private static final int SPACER0_ID = 6;
	private static final int SPACER1_ID = 7;
	private static final int SPACER2_ID = 8;
	private static final int SPACER3_ID = 9;
	private static final int SPACER4_ID = 10;
	private static final int SPACER5_ID = 11;
	private static final int TOP_BORDER_ID = 12;
	
	
	public ToolbarView(Context context) 
	{
		super(context);
		
		m_Context = context;
	}
	
	void keyboardButtonPressed()
	{
		// The screen view is a static field that may not exist yet, so the click does nothing
		// until it is set.
		if(HostConnecter.m_GGScreenView != null)
		{
			HostConnecter.m_GGScreenView.toggleKeyboard();
		}
	}
	
	void autoZoomButtonPressed()
	{
		if(HostConnecter.m_GGScreenView != null)
		{
			HostConnecter.m_GGScreenView.toggleAutoZoom();
		}
	}
	
	void disconnectButtonPressed()
	{
		// Requires init to have stored the owner.
		m_Owner.terminateConnection(0);
	}
	
	void tasksButtonPressed()
	{
		m_Owner.toggleTaskView();
	}
	
	/**
	 * Lays out every child and wires its click handler, then sets label visibility for the current
	 * screen width; call it once, after construction.
	 */
	public void init(HostConnecter owner)
	{	
		DisplayMetrics metrics = new DisplayMetrics();
	    WindowManager wm = (WindowManager)m_Context.getSystemService(Context.WINDOW_SERVICE);
	    Display d = wm.getDefaultDisplay();
	    d.getMetrics(metrics);
	    
	    // Roughly 10 dp using the horizontal dpi: at xdpi 320 this gives 10 * 2 = 20 px, and
	    // spacers are 1 or 2 of these wide.
	    int spaceSize = (int)(10.0f * (metrics.xdpi / 160.0f));
	        
		m_Owner = owner;
		
		// A fixed physical size of 0.21 inch: at ydpi 320 this is 67.2, truncated to 67 px, used
		// as the icon square and the disconnect width.
		int buttonHeight = (int)(metrics.ydpi * 0.21);
		
		// About 1 dp, but the cast truncates, so at xdpi 120 it becomes (int)0.75 = 0 and the
		// border has no height.
		int borderHeight = (int)(1.0f * (metrics.xdpi / 160.0f));
		
		// 0.03 inch of inset around each icon: at ydpi 320 this is 9.6, truncated to 9 px.
		int buttonPadding = (int)(metrics.ydpi * 0.03);
	
		LayoutParams lp;
		
		ImageView image;
		TextView t;
		
		setBackgroundColor(Color.argb(255, 29,80,145));
		
		//Top border
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, borderHeight);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		topBorder = new View(m_Context);
		topBorder.setBackgroundColor(Color.WHITE);
		topBorder.setId(TOP_BORDER_ID);
		addView(topBorder, lp);
		
		
		//Spacer0
		lp = new LayoutParams(spaceSize*2, buttonHeight);
		// Anchors the left-hand chain: spacer0, then disconnect, then spacer1.
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		View spacer0 = new View(m_Context);
		spacer0.setBackgroundColor(Color.TRANSPARENT);
		spacer0.setId(SPACER0_ID);
		addView(spacer0, lp);
		
		//Disconnect Button
		lp = new LayoutParams(buttonHeight, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.RIGHT_OF, SPACER0_ID);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		m_DisconnectButton = new ImageView(m_Context);
		m_DisconnectButton.setImageResource(R.drawable.logoff);
		m_DisconnectButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		m_DisconnectButton.setBackgroundColor(Color.TRANSPARENT);
		m_DisconnectButton.setId(DISCONNECT_ID);
		m_DisconnectButton.setPadding(0, 0, 0, 0);
	    m_DisconnectButton.setOnClickListener(new OnClickListener() 
	    {
			@Override
			public void onClick(View v) 
			{
				disconnectButtonPressed();
			}
		});
		addView(m_DisconnectButton, lp);
		
		//Spacer1
		lp = new LayoutParams(spaceSize*2, buttonHeight);
		// spacer1's right edge is the left bound of m_MaxButtons.
		lp.addRule(RelativeLayout.RIGHT_OF, DISCONNECT_ID);
		View spacer1 = new View(m_Context);
		spacer1.setBackgroundColor(Color.TRANSPARENT);
		spacer1.setId(SPACER1_ID);
		addView(spacer1, lp);
		
		//Spacer5
		lp = new LayoutParams(spaceSize*2, buttonHeight);
		// Anchors the right-hand chain; each following view is placed LEFT_OF the one before it,
		// giving spacer5, tasks, spacer4, keyboard, spacer2, zoom, spacer3 from right to left.
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		View spacer5 = new View(m_Context);
		spacer5.setBackgroundColor(Color.TRANSPARENT);
		spacer5.setId(SPACER5_ID);
		addView(spacer5, lp);
		
		//Tasks Button
	    lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// WRAP_CONTENT makes the button as wide as its icon plus its label, so hiding the label
		// narrows it and shifts every view to its left.
		lp.addRule(RelativeLayout.LEFT_OF, SPACER5_ID);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		m_TasksButton = new RelativeLayout(m_Context);
		m_TasksButton.setBackgroundColor(Color.TRANSPARENT);
		m_TasksButton.setId(TASKS_ID);
		
			LayoutParams lp1 = new LayoutParams(buttonHeight, buttonHeight);
			lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp1.addRule(RelativeLayout.CENTER_VERTICAL);
			
			image = new ImageView(m_Context);
			image.setImageResource(R.drawable.toolbar_tasks);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
			// This ID is resolved only inside m_TasksButton, so reusing DISCONNECT_ID here does
			// not clash with the top-level disconnect icon.
			image.setId(DISCONNECT_ID);
			// In all three buttons the icon must be child 0 and the label child 1, because
			// setToolbarButtonTextVisibility finds the label with getChildAt(1).
			m_TasksButton.addView(image, lp1);
			
			LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp2.addRule(RelativeLayout.CENTER_VERTICAL);
			// Places the label right of the icon within this sub-layout.
			lp2.addRule(RelativeLayout.RIGHT_OF, DISCONNECT_ID);
			
			t = new TextView(m_Context);
			t.setText(R.string.toolbar_button_tasks);
			// Measured in dip, so the label scales with screen density like the other sizes.
			t.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
			t.setTextColor(Color.WHITE);
			t.setBackgroundColor(Color.TRANSPARENT);
			t.setId(KEYBOARD_ID);
			t.setGravity(Gravity.CENTER);
			t.setPadding(5,0,5,0);
			
			m_TasksButton.addView(t, lp2);		
		
	    // The icon and label get no listener of their own, so taps on them reach this container's
	    // handler.
	    m_TasksButton.setOnClickListener(new OnClickListener() 
	    {
			@Override
			public void onClick(View v) 
			{
				tasksButtonPressed();
			}
		});
	    addView(m_TasksButton, lp);
	    
	    //Spacer4
		lp = new LayoutParams(spaceSize*1, buttonHeight);
		// spacer4 sits between the tasks and keyboard buttons.
		lp.addRule(RelativeLayout.LEFT_OF, TASKS_ID);
		View spacer4 = new View(m_Context);
		spacer4.setBackgroundColor(Color.TRANSPARENT);
		spacer4.setId(SPACER4_ID);
		addView(spacer4, lp);
		
		//Keyboard Button
	    lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.LEFT_OF, SPACER4_ID);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		m_KeyboardButton = new RelativeLayout(m_Context);
		m_KeyboardButton.setBackgroundColor(Color.TRANSPARENT);
		m_KeyboardButton.setId(KEYBOARD_ID);
		
			lp1 = new LayoutParams(buttonHeight, buttonHeight);
			lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp1.addRule(RelativeLayout.CENTER_VERTICAL);
			
			image = new ImageView(m_Context);
			image.setImageResource(R.drawable.keyboard);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
			image.setId(DISCONNECT_ID);
			m_KeyboardButton.addView(image, lp1);
			
			lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp2.addRule(RelativeLayout.CENTER_VERTICAL);
			lp2.addRule(RelativeLayout.RIGHT_OF, DISCONNECT_ID);
			
			t = new TextView(m_Context);
			t.setText(R.string.toolbar_button_keyboard);
			t.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
			t.setTextColor(Color.WHITE);
			t.setBackgroundColor(Color.TRANSPARENT);
			t.setId(KEYBOARD_ID);
			t.setGravity(Gravity.CENTER);
			t.setPadding(5,0,5,0);
			
			m_KeyboardButton.addView(t, lp2);		
		
	    m_KeyboardButton.setOnClickListener(new OnClickListener() 
	    {
			@Override
			public void onClick(View v) 
			{
				keyboardButtonPressed();
			}
		});
	    addView(m_KeyboardButton, lp);
	    
	    //Spacer2
		lp = new LayoutParams(spaceSize*1, buttonHeight);
		// spacer2 sits between the keyboard and zoom buttons.
		lp.addRule(RelativeLayout.LEFT_OF, KEYBOARD_ID);
		View spacer2 = new View(m_Context);
		spacer2.setBackgroundColor(Color.TRANSPARENT);
		spacer2.setId(SPACER2_ID);
		addView(spacer2, lp);
		
		//Auto Zoom Button
	    lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.LEFT_OF, SPACER2_ID);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		m_AutoZoomButton = new RelativeLayout(m_Context);
		m_AutoZoomButton.setBackgroundColor(Color.TRANSPARENT);
		m_AutoZoomButton.setId(AUTO_ZOOM_ID);
		
			lp1 = new LayoutParams(buttonHeight, buttonHeight);
			lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp1.addRule(RelativeLayout.CENTER_VERTICAL);
			
			autoZoomImage = new ImageView(m_Context);
			// Starts in the enabled image; setAutoZoomEnabled swaps it later.
			autoZoomImage.setImageResource(R.drawable.zoom_enabled);
			autoZoomImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			autoZoomImage.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
			autoZoomImage.setId(DISCONNECT_ID);
			m_AutoZoomButton.addView(autoZoomImage, lp1);
			
			lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp2.addRule(RelativeLayout.CENTER_VERTICAL);
			lp2.addRule(RelativeLayout.RIGHT_OF, DISCONNECT_ID);
			
			t = new TextView(m_Context);
			t.setText(R.string.toolbar_button_zoom);
			t.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
			t.setTextColor(Color.WHITE);
			t.setBackgroundColor(Color.TRANSPARENT);
			t.setId(KEYBOARD_ID);
			t.setGravity(Gravity.CENTER);
			t.setPadding(5,0,5,0);
			
			m_AutoZoomButton.addView(t, lp2);		
		
	    m_AutoZoomButton.setOnClickListener(new OnClickListener() 
	    {
			@Override
			public void onClick(View v) 
			{
				autoZoomButtonPressed();
			}
		});
	    addView(m_AutoZoomButton, lp);
	    
	    //Spacer3
		lp = new LayoutParams(spaceSize*1, buttonHeight);
		// spacer3's left edge is the right bound of m_MaxButtons.
		lp.addRule(RelativeLayout.LEFT_OF, AUTO_ZOOM_ID);
		View spacer3 = new View(m_Context);
		spacer3.setBackgroundColor(Color.TRANSPARENT);
		spacer3.setId(SPACER3_ID);
		addView(spacer3, lp);
		
		//Application Buttons
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// With both rules set, the container spans from spacer1 to spacer3 and shrinks as the
		// right-hand buttons grow.
		lp.addRule(RelativeLayout.RIGHT_OF, SPACER1_ID);
		lp.addRule(RelativeLayout.LEFT_OF, SPACER3_ID);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		m_MaxButtons = new RelativeLayout(m_Context);
		m_MaxButtons.setId(MAX_ID);
		addView(m_MaxButtons, lp);
	
		// Must come last because it reads child 1 of all three buttons built above.
		setToolbarButtonTextVisibility();
	}
	
	void setIsGateway(boolean b)
	{
		isGateway = b;
	}
	
	void setAutoZoomEnabled(boolean enabled)
	{
		// Only swaps the icon; the zoom state itself is toggled through the screen view.
		if(enabled)
		{
			autoZoomImage.setImageResource(R.drawable.zoom_enabled);
		}
		else
		{
			autoZoomImage.setImageResource(R.drawable.zoom_disabled);
		}
	}
	
	/**
	 * Reads the current display width on every call, so it can be called again after the screen
	 * size changes; for example, 800 px hides the labels and 1280 px shows them.
	 */
	public void setToolbarButtonTextVisibility()
	{
		DisplayMetrics metrics = new DisplayMetrics();
	    WindowManager wm = (WindowManager)m_Context.getSystemService(Context.WINDOW_SERVICE);
	    Display d = wm.getDefaultDisplay();
	    d.getMetrics(metrics);
	    
	    // Width in pixels.
	    int displayWidth = metrics.widthPixels;
		
		boolean visible = true;
		//Hide button text when the screen is too narrow
		if(displayWidth < 1000)
		{
			visible = false;
		}
		
		View view = m_KeyboardButton.getChildAt(1);
		if(visible)
		{
			view.setVisibility(View.VISIBLE);
		}
		else
		{
			// GONE rather than INVISIBLE, so the label takes no space and the WRAP_CONTENT button
			// shrinks to its icon.
			view.setVisibility(View.GONE);
		}
		
		view = m_AutoZoomButton.getChildAt(1);
		if(visible)
		{
			view.setVisibility(View.VISIBLE);
		}
		else
		{
			view.setVisibility(View.GONE);
		}
		
		view = m_TasksButton.getChildAt(1);
		if(visible)
		{
			view.setVisibility(View.VISIBLE);
		}
		else
		{
			view.setVisibility(View.GONE);
		}
	}
}
