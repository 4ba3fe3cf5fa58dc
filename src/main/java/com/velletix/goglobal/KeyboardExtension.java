/*
 * A bar of on-screen keyboard extras. Three sticky modifier buttons (ctrl, alt, shift) sit at the
 * left, and a horizontally scrolling row of 25 extra keys sits to their right. Every tap is sent
 * to native code through NativeInterface.Native_sendExtendedKeyEvent. The constructor fills the
 * static key table, and init must run next to build the views and store the owner. Each key button
 * stores its key code plus flag bits in its view id, which scrollButtonPressed unpacks. The three
 * checked flags keep modifier state across taps until a key tap or clearToggles resets it. The
 * scrolling row resizes its buttons so that a whole number of them fills the visible width.
 */
package com.velletix.goglobal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class KeyboardExtension extends RelativeLayout {
	Context m_Context = null;
	/**
	 * Must equal the number of entries the constructor fills, since init reads that many items.
	 */
	static int ExtendedKeyboardItemCount = 25;
	/**
	 * Static, so every constructor call rebuilds the one table shared by all instances.
	 */
	static ExtendedKeyboardItem[] ExtendedKeyboardItems;
	HostConnecter m_Owner;
	LinearLayout  m_ScrollButtonsLayout = null;
	/**
	 * Each checked flag is true while that modifier is toggled on, and its button text is cyan
	 * during that time.
	 */
	boolean       m_CtrlChecked = false;
	boolean       m_ShiftChecked = false;
	boolean       m_AltChecked = false;
	
	TextView m_CtrlButton;
	TextView m_ShiftButton;
	TextView m_AltButton;
	
	ScrollButtonsView m_ScrollButtons;
	
	/**
	 * Element values passed to native code; ordinary keys send element 0.
	 */
	static final int CTRL_KEY  = 1;
	static final int ALT_KEY   = 2;
	static final int SHIFT_KEY = 3;
	
	public KeyboardExtension(Context context)
	{
		super(context);
		m_Context = context;
		// Each entry holds a label, a key code, an extended flag and a clear-hidden-text flag. The
		// two flags become the 0x10000 and 0x10000000 bits of the button id in init.
		ExtendedKeyboardItems = new ExtendedKeyboardItem[ExtendedKeyboardItemCount];

		ExtendedKeyboardItems[0] = new ExtendedKeyboardItem("tab", 3849 /*KEY_TAB*/, false, true);
		ExtendedKeyboardItems[1] = new ExtendedKeyboardItem("esc", 283 /*KEY_ESCAPE*/, true, false);
		ExtendedKeyboardItems[2] = new ExtendedKeyboardItem("home", 18212 /*KEY_HOME*/, true, true);
		ExtendedKeyboardItems[3] = new ExtendedKeyboardItem("end", 20259 /*KEY_END*/, true, true);
		ExtendedKeyboardItems[4] = new ExtendedKeyboardItem("insert", 21037 /*KEY_INSERT*/, true, false);
		ExtendedKeyboardItems[5] = new ExtendedKeyboardItem("delete", 21294 /*KEY_DELETE*/, true, false);
		ExtendedKeyboardItems[6] = new ExtendedKeyboardItem("pg up", 18721 /*KEY_PGUP*/, true, false);
		ExtendedKeyboardItems[7] = new ExtendedKeyboardItem("pg dn", 20770 /*KEY_PGDN*/, true, false);
		ExtendedKeyboardItems[8] = new ExtendedKeyboardItem("up", 18470 /*KEY_UP*/, true, true);
		ExtendedKeyboardItems[9] = new ExtendedKeyboardItem("down", 20520 /*KEY_DOWN*/, true, true);
		ExtendedKeyboardItems[10] = new ExtendedKeyboardItem("left", 19237 /*KEY_LEFT*/, true, true);
		ExtendedKeyboardItems[11] = new ExtendedKeyboardItem("right", 19751 /*KEY_RIGHT*/, true, true);
		ExtendedKeyboardItems[12] = new ExtendedKeyboardItem("scrl lock", 18065 /*KEY_SCROLLLOCK*/, false, false);
		ExtendedKeyboardItems[13] = new ExtendedKeyboardItem("F1", 15216 /*KEY_F1*/, false, false);
		ExtendedKeyboardItems[14] = new ExtendedKeyboardItem("F2", 15473 /*KEY_F2*/, false, false);
		ExtendedKeyboardItems[15] = new ExtendedKeyboardItem("F3", 15730 /*KEY_F3*/, false, false);
		ExtendedKeyboardItems[16] = new ExtendedKeyboardItem("F4", 15987 /*KEY_F4*/, false, false);
		ExtendedKeyboardItems[17] = new ExtendedKeyboardItem("F5", 16244 /*KEY_F5*/, false, false);
		ExtendedKeyboardItems[18] = new ExtendedKeyboardItem("F6", 16501 /*KEY_F6*/, false, false);
		ExtendedKeyboardItems[19] = new ExtendedKeyboardItem("F7", 16758 /*KEY_F7*/, false, false);
		ExtendedKeyboardItems[20] = new ExtendedKeyboardItem("F8", 17015 /*KEY_F8*/, false, false);
		ExtendedKeyboardItems[21] = new ExtendedKeyboardItem("F9", 17272 /*KEY_F9*/, false, false);
		ExtendedKeyboardItems[22] = new ExtendedKeyboardItem("F10", 17529 /*KEY_F10*/, false, false);
		ExtendedKeyboardItems[23] = new ExtendedKeyboardItem("F11", 22394 /*KEY_F11*/, false, false);
		ExtendedKeyboardItems[24] = new ExtendedKeyboardItem("F12", 22651 /*KEY_F12*/, false, false);
	}
	
	public void init(HostConnecter owner)
	{
		m_Owner = owner;
		
		DisplayMetrics dm = new DisplayMetrics();
		((GoGlobalActivity) m_Context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Toggle buttons are half an inch wide and key containers 0.6 inch, based on horizontal
		// dpi; for example, an xdpi of 160 gives 80 px and 96 px.
		int toggleButtonWidth = (int)(dm.xdpi * 0.5);
		int scrollButtonWidth =	(int)(dm.xdpi * 0.6);
		int scrollButtonPadding = 2;
		int id;
		
		//Ctrl Button
		RelativeLayout.LayoutParams lpCtrlButtonFrame = 
				new RelativeLayout.LayoutParams(toggleButtonWidth, LayoutParams.MATCH_PARENT);
		lpCtrlButtonFrame.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		FrameLayout ctrlButtonContainer = new FrameLayout(m_Context);
		ctrlButtonContainer.setPadding(scrollButtonPadding, scrollButtonPadding, 
					scrollButtonPadding, scrollButtonPadding);
		ctrlButtonContainer.setBackgroundColor(Color.TRANSPARENT);
		// The alt container's RIGHT_OF rule refers to this id. The TextView inside carries the
		// same id, which toggleButtonPressed compares and sends to native code.
		ctrlButtonContainer.setId(0x1d11);
		
		addView(ctrlButtonContainer, lpCtrlButtonFrame);
		
		RelativeLayout.LayoutParams lpCtrlButton = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		m_CtrlButton = new TextView(m_Context);
		m_CtrlButton.setBackgroundColor(Color.argb(255, 23, 63, 111));
		m_CtrlButton.setTextColor(Color.WHITE);
		m_CtrlButton.setText("ctrl");
		m_CtrlButton.setId(0x1d11);
		m_CtrlButton.setTypeface(Typeface.DEFAULT);
		m_CtrlButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		m_CtrlButton.setGravity(Gravity.CENTER);
		
		m_CtrlButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleButtonPressed(v);
			}
		});
		ctrlButtonContainer.addView(m_CtrlButton, lpCtrlButton);		
		
		//Alt Button
		RelativeLayout.LayoutParams lpAltButtonFrame = 
				new RelativeLayout.LayoutParams(toggleButtonWidth, LayoutParams.MATCH_PARENT);
		// The views chain left to right: ctrl, then alt to its right, then shift, then the
		// scrolling row.
		lpAltButtonFrame.addRule(RelativeLayout.RIGHT_OF, 0x1d11);
		FrameLayout altButtonContainer = new FrameLayout(m_Context);
		altButtonContainer.setPadding(scrollButtonPadding, scrollButtonPadding, 
					scrollButtonPadding, scrollButtonPadding);
		altButtonContainer.setBackgroundColor(Color.TRANSPARENT);
		altButtonContainer.setId(0x3812);
		
		addView(altButtonContainer, lpAltButtonFrame);
		
		RelativeLayout.LayoutParams lpAltButton = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		m_AltButton = new TextView(m_Context);
		m_AltButton.setBackgroundColor(Color.argb(255, 23, 63, 111));
		m_AltButton.setTextColor(Color.WHITE);
		m_AltButton.setText("alt");
		m_AltButton.setId(0x3812);
		m_AltButton.setTypeface(Typeface.DEFAULT);
		m_AltButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		m_AltButton.setGravity(Gravity.CENTER);
		
		m_AltButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleButtonPressed(v);
			}
		});
		altButtonContainer.addView(m_AltButton, lpAltButton);		
		
		//Shift Button
		RelativeLayout.LayoutParams lpShiftButtonFrame = 
				new RelativeLayout.LayoutParams(toggleButtonWidth, LayoutParams.MATCH_PARENT);
		lpShiftButtonFrame.addRule(RelativeLayout.RIGHT_OF, 0x3812);
		FrameLayout shiftButtonContainer = new FrameLayout(m_Context);
		shiftButtonContainer.setPadding(scrollButtonPadding, scrollButtonPadding, 
					scrollButtonPadding, scrollButtonPadding);
		shiftButtonContainer.setBackgroundColor(Color.TRANSPARENT);
		shiftButtonContainer.setId(0x2a10);
		
		addView(shiftButtonContainer, lpShiftButtonFrame);
		
		RelativeLayout.LayoutParams lpShiftButton = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		m_ShiftButton = new TextView(m_Context);
		m_ShiftButton.setBackgroundColor(Color.argb(255, 23, 63, 111));
		m_ShiftButton.setTextColor(Color.WHITE);
		m_ShiftButton.setText("shift");
		m_ShiftButton.setId(0x2a10);
		m_ShiftButton.setTypeface(Typeface.DEFAULT);
		m_ShiftButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		m_ShiftButton.setGravity(Gravity.CENTER);
		
		m_ShiftButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleButtonPressed(v);
			}
		});
		shiftButtonContainer.addView(m_ShiftButton, lpShiftButton);		
		
		m_ScrollButtonsLayout = new LinearLayout(m_Context);
		m_ScrollButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
		ViewGroup.LayoutParams lpScrollButtonContainer = 
			new ViewGroup.LayoutParams(scrollButtonWidth, LayoutParams.MATCH_PARENT);
		ViewGroup.LayoutParams lpScrollButton = 
				new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		for (int b = 0; b < ExtendedKeyboardItemCount; ++b)
		{
			// low 16 bits: scan code and character
			// 0x10000: extended flag
			// 0x10000000: clear hidden text flag
			
			FrameLayout scrollButtonContainer = new FrameLayout(m_Context);
			scrollButtonContainer.setPadding(scrollButtonPadding, scrollButtonPadding, 
					scrollButtonPadding, scrollButtonPadding);
			scrollButtonContainer.setBackgroundColor(Color.TRANSPARENT);

			TextView scrollButton = new TextView(m_Context);
			scrollButton.setBackgroundResource(R.drawable.extended_keyboard_button);
			scrollButton.setTextColor(Color.WHITE);
			scrollButton.setText(ExtendedKeyboardItems[b].getName());
			scrollButton.setTypeface(Typeface.DEFAULT);
			scrollButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			scrollButton.setGravity(Gravity.CENTER);
			
			// For example, "tab" (3849, not extended, clears text) gets id 3849 | 0x10000000,
			// while "home" (18212, both flags) gets 18212 | 0x10000 | 0x10000000.
			id = ExtendedKeyboardItems[b].getKeycode();
			if(ExtendedKeyboardItems[b].getExtended())
				id |= 0x10000; // mask for extended key
			if (ExtendedKeyboardItems[b].getClearHiddenText())
				id |= 0x10000000; // mask for clear hidden text
			scrollButton.setId(id);

			scrollButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					scrollButtonPressed(v);
				}
			});
			scrollButtonContainer.addView(scrollButton, lpScrollButton);		
			m_ScrollButtonsLayout.addView(scrollButtonContainer, lpScrollButtonContainer);
		}

		ViewGroup.LayoutParams lpScrollButtonLayout = 
				new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		m_ScrollButtons = new ScrollButtonsView(m_Context);
		// The 30 px padding on each side is the 60 px that onSizeChanged subtracts.
		m_ScrollButtons.setPadding(30, 0, 30, 0);
		m_ScrollButtons.addView(m_ScrollButtonsLayout, lpScrollButtonLayout);
		
		RelativeLayout.LayoutParams lpScrollButtons = 
				new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The scrolling row takes all remaining width to the right of the shift container.
		lpScrollButtons.addRule(RelativeLayout.RIGHT_OF, 0x2a10);
		addView(m_ScrollButtons, lpScrollButtons);

		setBackgroundColor(Color.argb(255, 29, 80, 145));
		setPadding(10, 0, 10, 0);
	}
	
	public boolean isTogglesActive()
	{
		// True if any modifier is currently toggled on.
		return (m_CtrlChecked || m_AltChecked || m_ShiftChecked);
	}
	
	/**
	 * For each checked modifier, sends its id and element with state 1 (the same value a tap sends
	 * when unchecking), clears its flag and restores white text. Unchecked modifiers send nothing.
	 */
	public void clearToggles()
	{
		// Ctrl-Alt-Shift make sure all of them toggled off
		if (m_CtrlChecked)
		{
			NativeInterface.Native_sendExtendedKeyEvent(0x1d11, CTRL_KEY, 1);
			m_CtrlChecked = false;
			m_CtrlButton.setTextColor(Color.WHITE);
		}
		if (m_AltChecked)
		{
			NativeInterface.Native_sendExtendedKeyEvent(0x3812, ALT_KEY, 1);
			m_AltChecked = false;
			m_AltButton.setTextColor(Color.WHITE);
		}
		if (m_ShiftChecked)
		{
			NativeInterface.Native_sendExtendedKeyEvent(0x2a10, SHIFT_KEY, 1);
			m_ShiftChecked = false;
			m_ShiftButton.setTextColor(Color.WHITE);
		}
	}
	
	public void scrollButtonPressed(View v)
	{
		int id = v.getId();
		// Only the clear-text bit is stripped; the extended bit 0x10000 stays in the id sent. For
		// example, tab's 3849 | 0x10000000 becomes 3849.
		if ((0x10000000 & id) != 0)
		{
			// The id now differs from the view id only when this bit was set, and that difference
			// decides the hidden-text reset below.
			id &= ~0x10000000; // clear bit
		}
		// Keys are sent with element 0 and state 0, before the modifiers are cleared.
		NativeInterface.Native_sendExtendedKeyEvent(id, 0, 0);
		clearToggles();
		// The hidden text is cleared last: clearing it fires onTextChanged, which would release
		// the modifiers before the key.
		if (id != v.getId())
			m_Owner.m_HiddenTextView.reset();
	}
	
	/**
	 * Flips one modifier and reports it. Any id other than the ctrl or alt id is treated as shift.
	 * State 0 is sent when the modifier becomes checked and 1 when it becomes unchecked; for
	 * example, a first ctrl tap sends 0x1d11 with CTRL_KEY and 0, and a second tap sends the same
	 * id and element with 1.
	 */
	public void toggleButtonPressed(View v)
	{
		int state = 1;
		int element = 0;
		
		if (v.getId() == 0x1d11)
		{
			m_CtrlChecked = !m_CtrlChecked; 
			element = CTRL_KEY;
			state = 1;
			if (m_CtrlChecked)
			{
				state = 0;
				m_CtrlButton.setTextColor(Color.CYAN);
			}
			else
				m_CtrlButton.setTextColor(Color.WHITE);
		}
		else if (v.getId() == 0x3812)
		{
			m_AltChecked = !m_AltChecked;
			element = ALT_KEY;
			state = 1;
			if (m_AltChecked)
			{
				state = 0;
				m_AltButton.setTextColor(Color.CYAN);
			}
			else
				m_AltButton.setTextColor(Color.WHITE);
		}
		else
		{
			m_ShiftChecked = !m_ShiftChecked;
			element = SHIFT_KEY;
			state = 1;
			if (m_ShiftChecked)
			{
				state = 0;
				m_ShiftButton.setTextColor(Color.CYAN);
			}
			else
				m_ShiftButton.setTextColor(Color.WHITE);
		}

		NativeInterface.Native_sendExtendedKeyEvent(
				v.getId(), //scan code
				element, //element
				state); //state
	}
	
	private class ScrollButtonsView extends HorizontalScrollView 
	{
		int defaultButtonSize = 0;
		int buttonSize = 0;
		
		public ScrollButtonsView(Context context) 
		{
			super(context);
            DisplayMetrics dm = new DisplayMetrics();
            ((GoGlobalActivity) m_Context).getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The default key width is 0.6 inch, here measured from vertical dpi.
            defaultButtonSize = (int)(dm.ydpi * 0.6);
            buttonSize = defaultButtonSize;
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			super.onSizeChanged(w, h, oldw, oldh);
			
			// Zero sizes are skipped, so the buttons keep their current widths.
			if ((w > 0) && (h > 0))
			{
				// buttons are stretched so that a whole number of them fills the available width
				int availableButtonWidth = w - 60;
				buttonSize = defaultButtonSize;
				// This guard keeps numButtonsVisible at 1 or more, so the division below never
				// divides by zero. For example, with w=700 and a default of 96, the available
				// width is 640, 640/96 = 6 buttons fit, and each is widened to 640/6 = 106 px.
				if (availableButtonWidth > buttonSize)
				{
					int numButtonsVisible = availableButtonWidth / buttonSize;
					buttonSize = availableButtonWidth / numButtonsVisible;
				}
				// Null until init builds the row.
				if (m_ScrollButtonsLayout != null)
				{
					int numButtons = m_ScrollButtonsLayout.getChildCount();
					for (int b = 0; b < numButtons; ++b)
					{
						FrameLayout button = (FrameLayout)m_ScrollButtonsLayout.getChildAt(b);
						// Each container is removed and reinserted at the same index b with its
						// new width, so the order and child count stay the same throughout the
						// loop.
						m_ScrollButtonsLayout.removeView(button);
						ViewGroup.LayoutParams lpScrollButton = 
								new ViewGroup.LayoutParams(buttonSize, LayoutParams.MATCH_PARENT);
						button.setLayoutParams(lpScrollButton);
						m_ScrollButtonsLayout.addView(button, b);						
					}
				}
			}
		}
	}
	
	/**
	 * An immutable entry of the key table: a label, a key code and the two flags init turns into
	 * id bits.
	 */
	private class ExtendedKeyboardItem 
	{
		String m_name;
		int    m_keycode;
		boolean m_extended;
		boolean m_clearText;
		
		public ExtendedKeyboardItem(String name, int keycode, boolean extended,
				boolean clearText)
		{
			m_name = name;
			m_keycode = keycode;
			m_extended = extended;
			m_clearText = clearText;
		}
		public String getName()
		{
			return m_name;
		}
		public int getKeycode()
		{
			return m_keycode;
		}
		public boolean getExtended()
		{
			return m_extended;
		}
		public boolean getClearHiddenText()
		{
			return m_clearText;
		}
	}
}
