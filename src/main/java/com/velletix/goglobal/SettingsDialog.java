/*
 * Shows a settings dialog for the app's saved startup options and writes the user's choices back
 * to storage. The constructor loads a StartupSettings object. initialize() must then build every
 * widget before show() or apply() runs, because both use the widget fields directly. Each show()
 * reloads the saved values into the widgets; Apply copies the widget state into that same object
 * and writes it out, while Cancel only closes. The context must be a GoGlobalActivity, and the
 * static GoGlobalActivity.mainActivity supplies strings plus the relayout and reset callbacks.
 */
package com.velletix.goglobal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class SettingsDialog extends Dialog {

	/**
	 * Cast to GoGlobalActivity in initialize() and to Activity in show(), so any other kind of
	 * Context fails there with a ClassCastException.
	 */
	Context m_Context;
	/**
	 * The single child of the ScrollView, since a ScrollView holds only one direct child; the
	 * title bar, button bar and settings grid are stacked inside it.
	 */
	LinearLayout m_Layout;
	/**
	 * Working copy of the saved settings. show() replaces it with a freshly read instance, and
	 * apply() overwrites its fields from the widgets before writing it.
	 */
	StartupSettings m_StartupSettings;

	/**
	 * Inverse of the stored auto-hide flag: checked means the toolbar is pinned, so
	 * m_autoHideToolbar is false.
	 */
	CheckBox m_PinToolbar;
	CheckBox m_AutoConnect;
	EditText m_AutoLaunch;
    CheckBox m_AllowGatewayConnections;
	/**
	 * Kept as a field because show() hides this row on low-density screens and apply() checks its
	 * visibility before saving the scaling flag.
	 */
	RelativeLayout m_ScaleSessionResolutionRow;
    CheckBox m_ScaleSessionResolution;
	EditText m_ResolutionWidth;
	EditText m_ResolutionHeight;
	 
	/**
	 * Reads the stored settings straight away, but builds no widgets; callers must call
	 * initialize() before show() or apply().
	 */
	public SettingsDialog(Context context) {
		super(context);
		m_Context = context;
		// Drops the platform title, since initialize() draws its own title bar; it has to come
		// before setContentView is called.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_StartupSettings = new StartupSettings();
		m_StartupSettings.readSettings(m_Context);
	}
	
	/**
	 * Runs when Apply is tapped. It saves every edited value and closes the dialog. It asks the
	 * main activity to lay itself out again only when the gateway-connections choice has changed.
	 */
	public void apply() {
        
		boolean bNeedRelayout = false;
		
        // Compares against the value loaded at show() time, so this has to happen before that
        // field is overwritten below; after the overwrite the two would always match.
        if (m_StartupSettings.m_allowGatewayConnections != m_AllowGatewayConnections.isChecked())
            bNeedRelayout = true;
        
        m_StartupSettings.m_autoHideToolbar = !m_PinToolbar.isChecked();
		m_StartupSettings.m_autoConnect = m_AutoConnect.isChecked();
		m_StartupSettings.m_autoLaunch = m_AutoLaunch.getEditableText().toString();
        m_StartupSettings.m_allowGatewayConnections = m_AllowGatewayConnections.isChecked();
        
		// When the row is hidden on a low-density screen, the scaling flag keeps the value read
		// from storage instead of taking the hidden checkbox's state.
		if(m_ScaleSessionResolutionRow.getVisibility()!= RelativeLayout.GONE)
				 m_StartupSettings.m_scaleSessionResolution = m_ScaleSessionResolution.isChecked();
		// Blank or unparsable text, including a digit string too long for an int such as
		// "99999999999", falls to the catch and stores 0. The fields below treat 0 as "not set"
		// and show it blank. For example "1920" stores 1920, while "" stores 0.
		try {
			m_StartupSettings.m_resolutionWidth = Integer.parseInt(m_ResolutionWidth.getEditableText().toString());
		}catch (Exception e) {
			m_StartupSettings.m_resolutionWidth = 0;
		}
		try {
			m_StartupSettings.m_resolutionHeight = Integer.parseInt(m_ResolutionHeight.getEditableText().toString());
		}catch (Exception e) {
			m_StartupSettings.m_resolutionHeight = 0;
		}

		// The settings are written before settingsChange() is called, so a relayout that reads
		// storage sees the new values.
		m_StartupSettings.writeSettings(m_Context);
		
        if (bNeedRelayout)
            GoGlobalActivity.mainActivity.settingsChange();
		
		dismiss();
	}

	@Override
	public void cancel() {
		dismiss();
	}

	@SuppressLint("InlinedApi")
	public void initialize() {
		DisplayMetrics metrics = new DisplayMetrics();
		((GoGlobalActivity)m_Context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int titleHeight = (int)(metrics.ydpi * 0.3);
		int rowHeight = (int)(metrics.ydpi * 0.3);
		int buttonHeight = (int)(metrics.ydpi * 0.25);
		int buttonBarHeight = (int)(metrics.ydpi * 0.4);
		int buttonWidth = (int)(metrics.xdpi * 0.8);

		// Only touches outside the dialog are blocked here; the Back key can still call cancel().
		setCanceledOnTouchOutside(false);
		LayoutInflater inflater = (LayoutInflater)m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		ScrollView scrollView = new ScrollView(m_Context);
        scrollView.setBackgroundColor (Color.WHITE);
		
		// The ScrollView lets the rows scroll on short screens, where the rows would not fit.
		setContentView(scrollView);
		
		m_Layout = new LinearLayout(m_Context);
        m_Layout.setBackgroundColor (Color.WHITE);
		m_Layout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(m_Layout);

		// Shared by every settings row, so each row gets the same fixed height while filling the
		// width.
		ViewGroup.LayoutParams lpStartupGrid = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ViewGroup.LayoutParams lpRow = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
		
		RelativeLayout.LayoutParams lpTitlebar = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT, titleHeight);
		RelativeLayout Titlebar  = new RelativeLayout (m_Context);
		Titlebar.setBackgroundColor (Color.argb(255, 29, 80, 145));
		m_Layout.addView(Titlebar, lpTitlebar);
		TextView title = new TextView (m_Context);
		title.setText(R.string.settings);
		title.setGravity (Gravity.CENTER);
		title.setTextColor(Color.WHITE);
		title.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 24);
		RelativeLayout.LayoutParams lpTitle = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lpTitle.addRule(RelativeLayout.CENTER_IN_PARENT);
		Titlebar.addView(title, lpTitle);
		
		RelativeLayout Menubar  = new RelativeLayout (m_Context);
		Menubar.setBackgroundColor (Color.argb(255, 150, 180, 210));
		Menubar.setPadding (10, 0, 10, 0);
		RelativeLayout.LayoutParams lpMenubar = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT, buttonBarHeight);
		m_Layout.addView(Menubar, lpMenubar);
		// Apply sits on the right and Cancel on the left; both are styled TextViews acting as
		// buttons through their click listeners.
		RelativeLayout.LayoutParams lpApplyButton = new RelativeLayout.LayoutParams (buttonWidth, buttonHeight);
		lpApplyButton.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
		lpApplyButton.addRule (RelativeLayout.CENTER_VERTICAL);
		TextView applyButton = new TextView (m_Context);
		applyButton.setText(GoGlobalActivity.mainActivity.getResources().getString(R.string.apply));
		applyButton.setTextColor(Color.WHITE);
		applyButton.setGravity (Gravity.CENTER);
		applyButton.setBackgroundColor (Color.argb(255, 23, 63, 111));
		applyButton.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 18);
		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				apply ();
			}
		});
		Menubar.addView(applyButton, lpApplyButton);
		RelativeLayout.LayoutParams lpCancelButton = new RelativeLayout.LayoutParams (buttonWidth, buttonHeight);
		lpCancelButton.addRule (RelativeLayout.ALIGN_PARENT_LEFT);
		lpCancelButton.addRule (RelativeLayout.CENTER_VERTICAL);
		TextView cancelButton = new TextView (m_Context);
		cancelButton.setText(GoGlobalActivity.mainActivity.getResources().getString(R.string.cancel));
		cancelButton.setTextColor(Color.WHITE);
		cancelButton.setGravity (Gravity.CENTER);
		cancelButton.setBackgroundColor (Color.argb(255, 23, 63, 111));
		cancelButton.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 18);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel ();
			}
		});
		Menubar.addView(cancelButton, lpCancelButton);
		
		
		LinearLayout StartupGrid  = new LinearLayout (m_Context);
        StartupGrid.setBackgroundColor (Color.WHITE);
		StartupGrid.setOrientation(LinearLayout.VERTICAL);
		m_Layout.addView(StartupGrid, lpStartupGrid);
		
		RelativeLayout AutoHideToolbarRow = new RelativeLayout (m_Context);
		AutoHideToolbarRow.setPadding (10,  1, 10, 1);
		StartupGrid.addView(AutoHideToolbarRow, lpRow);
		RelativeLayout.LayoutParams lpPinToolbarTitle = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpPinToolbarTitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpPinToolbarTitle.addRule(RelativeLayout.CENTER_VERTICAL);
		TextView PinToolbarTitle = new TextView (m_Context);
		PinToolbarTitle.setText(GoGlobalActivity.mainActivity.getResources().getString(R.string.pin_toolbar));
		PinToolbarTitle.setTextColor(Color.BLACK);
		PinToolbarTitle.setGravity (Gravity.CENTER_VERTICAL | Gravity.LEFT);
		PinToolbarTitle.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 14);
		AutoHideToolbarRow.addView(PinToolbarTitle, lpPinToolbarTitle);
		RelativeLayout.LayoutParams lpPinToolbar = new RelativeLayout.LayoutParams ((int)(rowHeight*0.8), (int)(rowHeight*0.8));
		lpPinToolbar.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
		lpPinToolbar.addRule (RelativeLayout.CENTER_VERTICAL);
		// Inflated with a null root, so the XML's own layout parameters are not applied; the size
		// and placement come from the layout params passed to addView below.
		m_PinToolbar = (CheckBox)inflater.inflate(R.layout.ggcheckbox, null);
		// Sets the initial state only. show() sets it again from a fresh read each time the dialog
		// opens.
		if (!m_StartupSettings.m_autoHideToolbar)
			m_PinToolbar.setChecked(true);
		else
			m_PinToolbar.setChecked(false);
		m_PinToolbar.setGravity(Gravity.CENTER);
		AutoHideToolbarRow.addView(m_PinToolbar, lpPinToolbar);
		
		RelativeLayout AutoConnectRow = new RelativeLayout (m_Context);
		AutoConnectRow.setPadding (10, 1, 10, 1);
		StartupGrid.addView(AutoConnectRow, lpRow);
		RelativeLayout.LayoutParams lpAutoConnectTitle = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpAutoConnectTitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpAutoConnectTitle.addRule(RelativeLayout.CENTER_VERTICAL);
		TextView AutoConnectTitle = new TextView (m_Context);
		AutoConnectTitle.setText(GoGlobalActivity.mainActivity.getResources().getString(R.string.auto_connect));
		AutoConnectTitle.setTextColor(Color.BLACK);
		AutoConnectTitle.setGravity (Gravity.CENTER_VERTICAL | Gravity.LEFT);
		AutoConnectTitle.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 14);
		AutoConnectRow.addView(AutoConnectTitle, lpAutoConnectTitle);
		RelativeLayout.LayoutParams lpAutoConnect = new RelativeLayout.LayoutParams ((int)(rowHeight*0.8), (int)(rowHeight*0.8));
		lpAutoConnect.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
		lpAutoConnect.addRule (RelativeLayout.CENTER_VERTICAL);
		m_AutoConnect = (CheckBox)inflater.inflate(R.layout.ggcheckbox, null);
		if (m_StartupSettings.m_autoConnect)
			m_AutoConnect.setChecked(true);
		else
			m_AutoConnect.setChecked(false);
		m_AutoConnect.setGravity(Gravity.CENTER);
		AutoConnectRow.addView(m_AutoConnect, lpAutoConnect);

		RelativeLayout AutoLaunchRow = new RelativeLayout (m_Context);
		AutoLaunchRow.setPadding (10, 1, 10, 1);
		StartupGrid.addView(AutoLaunchRow, lpRow);
		RelativeLayout.LayoutParams lpAutoLaunchTitle = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpAutoLaunchTitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpAutoLaunchTitle.addRule(RelativeLayout.CENTER_VERTICAL);
		TextView AutoLaunchTitle = new TextView (m_Context);
		AutoLaunchTitle.setText(GoGlobalActivity.mainActivity.getResources().getString(R.string.auto_lauch));
		AutoLaunchTitle.setTextColor(Color.BLACK);
		AutoLaunchTitle.setGravity (Gravity.CENTER_VERTICAL | Gravity.LEFT);
		AutoLaunchTitle.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 14);
		AutoLaunchRow.addView(AutoLaunchTitle, lpAutoLaunchTitle);
		RelativeLayout.LayoutParams lpAutoLaunch = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpAutoLaunch.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
		lpAutoLaunch.addRule (RelativeLayout.CENTER_VERTICAL);
		m_AutoLaunch = new EditText (m_Context);
		m_AutoLaunch.setTextColor (Color.BLACK);
		m_AutoLaunch.setBackgroundColor(Color.WHITE);
		m_AutoLaunch.setHintTextColor(Color.GRAY);
		m_AutoLaunch.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		m_AutoLaunch.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 14);
		m_AutoLaunch.setSingleLine();
		m_AutoLaunch.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		m_AutoLaunch.setHint(GoGlobalActivity.mainActivity.getResources().getString(R.string.auto_launch_hint));
		// Zeroes the right padding so the entered text sits flush with the row's right edge.
		m_AutoLaunch.setPadding (m_AutoLaunch.getPaddingLeft (), m_AutoLaunch.getPaddingTop (), 0, m_AutoLaunch.getPaddingRight ());
		
		// Left empty when nothing is stored, so the hint text is shown instead.
		if (m_StartupSettings.m_autoLaunch != null && !m_StartupSettings.m_autoLaunch.isEmpty())
    		m_AutoLaunch.setText (m_StartupSettings.m_autoLaunch);
		AutoLaunchRow.addView(m_AutoLaunch, lpAutoLaunch);
        
        
        RelativeLayout AllowGatewayConnectionsRow = new RelativeLayout (m_Context);
        AllowGatewayConnectionsRow.setPadding (10, 1, 10, 1);
        StartupGrid.addView(AllowGatewayConnectionsRow, lpRow);
        RelativeLayout.LayoutParams lpAllowGatewayConnectionsTitle = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpAllowGatewayConnectionsTitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpAllowGatewayConnectionsTitle.addRule(RelativeLayout.CENTER_VERTICAL);
        TextView AllowGatewayConnectionsTitle = new TextView (m_Context);
        AllowGatewayConnectionsTitle.setText(GoGlobalActivity.mainActivity.getResources().getString(R.string.allow_gateway_connections));
        AllowGatewayConnectionsTitle.setTextColor(Color.BLACK);
        AllowGatewayConnectionsTitle.setGravity (Gravity.CENTER_VERTICAL | Gravity.LEFT);
        AllowGatewayConnectionsTitle.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 14);
        AllowGatewayConnectionsRow.addView(AllowGatewayConnectionsTitle, lpAllowGatewayConnectionsTitle);
        RelativeLayout.LayoutParams lpAllowGatewayConnections = new RelativeLayout.LayoutParams ((int)(rowHeight*0.8), (int)(rowHeight*0.8));
        lpAllowGatewayConnections.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
        lpAllowGatewayConnections.addRule (RelativeLayout.CENTER_VERTICAL);
        // Its stored state is compared in apply() to decide whether the main activity must be laid
        // out again.
        m_AllowGatewayConnections = (CheckBox)inflater.inflate(R.layout.ggcheckbox, null);
        if (m_StartupSettings.m_allowGatewayConnections)
            m_AllowGatewayConnections.setChecked(true);
        else
            m_AllowGatewayConnections.setChecked(false);
        m_AllowGatewayConnections.setGravity(Gravity.CENTER);
        AllowGatewayConnectionsRow.addView(m_AllowGatewayConnections, lpAllowGatewayConnections);
        
        // This row is added in every case; show() decides whether it stays visible.
        m_ScaleSessionResolutionRow = new RelativeLayout (m_Context);
        m_ScaleSessionResolutionRow.setPadding (10, 1, 10, 1);
        StartupGrid.addView(m_ScaleSessionResolutionRow, lpRow);
        RelativeLayout.LayoutParams lpScaleSessionResolutionTitle = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpScaleSessionResolutionTitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpScaleSessionResolutionTitle.addRule(RelativeLayout.CENTER_VERTICAL);
        TextView ScaleSessionResolutionTitle = new TextView (m_Context);
        ScaleSessionResolutionTitle.setText(GoGlobalActivity.mainActivity.getResources().getString(R.string.scale_session_resolution));
        ScaleSessionResolutionTitle.setTextColor(Color.BLACK);
        ScaleSessionResolutionTitle.setGravity (Gravity.CENTER_VERTICAL | Gravity.LEFT);
        ScaleSessionResolutionTitle.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 14);
        m_ScaleSessionResolutionRow.addView(ScaleSessionResolutionTitle, lpScaleSessionResolutionTitle);
        RelativeLayout.LayoutParams lpScaleSessionResolution = new RelativeLayout.LayoutParams ((int)(rowHeight*0.8), (int)(rowHeight*0.8));
        lpScaleSessionResolution.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
        lpScaleSessionResolution.addRule (RelativeLayout.CENTER_VERTICAL);
        m_ScaleSessionResolution = (CheckBox)inflater.inflate(R.layout.ggcheckbox, null);
        if (m_StartupSettings.m_scaleSessionResolution)
        	m_ScaleSessionResolution.setChecked(true);
        else
        	m_ScaleSessionResolution.setChecked(false);
        m_ScaleSessionResolution.setGravity(Gravity.CENTER);
        m_ScaleSessionResolutionRow.addView(m_ScaleSessionResolution, lpScaleSessionResolution);
        
        RelativeLayout ResolutionWidthRow = new RelativeLayout (m_Context);
        ResolutionWidthRow.setPadding (10, 1, 10, 1);
        StartupGrid.addView(ResolutionWidthRow, lpRow);
        RelativeLayout.LayoutParams lpResolutionWidthTitle = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpResolutionWidthTitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpResolutionWidthTitle.addRule(RelativeLayout.CENTER_VERTICAL);
        TextView ResolutionWidthTitle = new TextView (m_Context);
        ResolutionWidthTitle.setText(GoGlobalActivity.mainActivity.getResources().getString(R.string.session_resolution_width));
        ResolutionWidthTitle.setTextColor(Color.BLACK);
        ResolutionWidthTitle.setGravity (Gravity.CENTER_VERTICAL | Gravity.LEFT);
        ResolutionWidthTitle.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 14);
        ResolutionWidthRow.addView(ResolutionWidthTitle, lpResolutionWidthTitle);
        RelativeLayout.LayoutParams lpResolutionWidth = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpResolutionWidth.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
        lpResolutionWidth.addRule (RelativeLayout.CENTER_VERTICAL);
        m_ResolutionWidth = new EditText (m_Context);
        m_ResolutionWidth.setTextColor (Color.BLACK);
        m_ResolutionWidth.setBackgroundColor(Color.WHITE);
        m_ResolutionWidth.setHintTextColor(Color.GRAY);
        m_ResolutionWidth.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        m_ResolutionWidth.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 14);
        m_ResolutionWidth.setSingleLine();
        // Numeric input limits typing to digits, but the text can still be empty or too large for
        // an int, which apply() turns into 0.
        m_ResolutionWidth.setInputType(InputType.TYPE_CLASS_NUMBER);
        m_ResolutionWidth.setHint(GoGlobalActivity.mainActivity.getResources().getString(R.string.session_resolution_width_hint));
        // Copies the auto-launch field's padding so the three text fields line up along the right
        // edge; that field must therefore be created first.
        m_ResolutionWidth.setPadding (m_AutoLaunch.getPaddingLeft (), m_AutoLaunch.getPaddingTop (), 0, m_AutoLaunch.getPaddingRight ());
        
        // A stored 0 means no width was set, so the field stays blank and shows its hint.
        if (m_StartupSettings.m_resolutionWidth != 0)
        	m_ResolutionWidth.setText (Integer.toString (m_StartupSettings.m_resolutionWidth));
        ResolutionWidthRow.addView(m_ResolutionWidth, lpResolutionWidth);
        
        RelativeLayout ResolutionHeightRow = new RelativeLayout (m_Context);
        ResolutionHeightRow.setPadding (10, 1, 10, 1);
        StartupGrid.addView(ResolutionHeightRow, lpRow);
        RelativeLayout.LayoutParams lpResolutionHeightTitle = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpResolutionHeightTitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpResolutionHeightTitle.addRule(RelativeLayout.CENTER_VERTICAL);
        TextView ResolutionHeightTitle = new TextView (m_Context);
        ResolutionHeightTitle.setText(GoGlobalActivity.mainActivity.getResources().getString(R.string.session_resolution_height));
        ResolutionHeightTitle.setTextColor(Color.BLACK);
        ResolutionHeightTitle.setGravity (Gravity.CENTER_VERTICAL | Gravity.LEFT);
        ResolutionHeightTitle.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 14);
        ResolutionHeightRow.addView(ResolutionHeightTitle, lpResolutionHeightTitle);
        RelativeLayout.LayoutParams lpResolutionHeight = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpResolutionHeight.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
        lpResolutionHeight.addRule (RelativeLayout.CENTER_VERTICAL);
        m_ResolutionHeight = new EditText (m_Context);
        m_ResolutionHeight.setTextColor (Color.BLACK);
        m_ResolutionHeight.setBackgroundColor(Color.WHITE);
        m_ResolutionHeight.setHintTextColor(Color.GRAY);
        m_ResolutionHeight.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        m_ResolutionHeight.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 14);
        m_ResolutionHeight.setSingleLine();
        m_ResolutionHeight.setInputType(InputType.TYPE_CLASS_NUMBER);
        m_ResolutionHeight.setHint(GoGlobalActivity.mainActivity.getResources().getString(R.string.session_resolution_height_hint));
        m_ResolutionHeight.setPadding (m_AutoLaunch.getPaddingLeft (), m_AutoLaunch.getPaddingTop (), 0, m_AutoLaunch.getPaddingRight ());
        
        // A stored 0 means no height was set, so the field stays blank and shows its hint.
        if (m_StartupSettings.m_resolutionHeight != 0)
        	m_ResolutionHeight.setText (Integer.toString (m_StartupSettings.m_resolutionHeight));
        ResolutionHeightRow.addView(m_ResolutionHeight, lpResolutionHeight);
        
		// The reset row holds no setting and nothing is saved by Apply; its button asks for
		// confirmation in a separate alert dialog.
		RelativeLayout ResetRow = new RelativeLayout (m_Context);
		ResetRow.setPadding (10, 1, 10, 1);
		StartupGrid.addView(ResetRow, lpRow);
		RelativeLayout.LayoutParams lpResetTitle = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpResetTitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpResetTitle.addRule(RelativeLayout.CENTER_VERTICAL);
		TextView ResetTitle = new TextView (m_Context);
		ResetTitle.setText(GoGlobalActivity.mainActivity.getResources().getString(R.string.reset_app));
		ResetTitle.setTextColor(Color.BLACK);
		ResetTitle.setGravity (Gravity.CENTER_VERTICAL | Gravity.LEFT);
		ResetTitle.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 14);
		ResetRow.addView(ResetTitle, lpResetTitle);
		RelativeLayout.LayoutParams lpReset = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpReset.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
		lpReset.addRule (RelativeLayout.CENTER_VERTICAL);
		TextView Reset = new TextView (m_Context);
		Reset.setText(GoGlobalActivity.mainActivity.getResources().getString(R.string.reset));
		Reset.setTextColor(Color.WHITE);
		Reset.setBackgroundColor(Color.argb(255, 23, 63, 111));
		Reset.setGravity (Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		Reset.setPadding (5, 5, 5, 5);
		Reset.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 14);
		Reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Built on the main activity so the confirmation appears over it.
                AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(GoGlobalActivity.mainActivity);
                alertDlgBuilder.create();
                alertDlgBuilder.setPositiveButton (GoGlobalActivity.mainActivity.getResources().getString(R.string.reset),     new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	// Resets the app through the main activity, then closes this dialog as
                    	// well. Because show() reloads from storage, a later show() reflects
                    	// whatever the reset left behind.
                    	GoGlobalActivity.mainActivity.resetApp ();
                    	SettingsDialog.this.dismiss();
                    }
                });
                // An empty handler is enough: the alert closes itself and the settings dialog
                // stays open with its edits intact.
                alertDlgBuilder.setNegativeButton (GoGlobalActivity.mainActivity.getResources().getString(R.string.cancel),     new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDlgBuilder.setMessage(GoGlobalActivity.mainActivity.getResources().getString(R.string.reset_mgs));
                alertDlgBuilder.setTitle(GoGlobalActivity.mainActivity.getResources().getString(R.string.reset_title));
                // Builder.show() creates the alert and shows it in one call.
                alertDlgBuilder.show();
			}
		});
		ResetRow.addView(Reset, lpReset);
	}
	
	@Override
    public void show() {
        // The superclass show() runs first, and the widgets are refilled right after it.
        super.show();
        // Reloads from storage into fresh defaults, so edits left over from a cancelled session,
        // and values a reset deleted, are replaced by the saved values.
        m_StartupSettings = new StartupSettings();
        m_StartupSettings.readSettings (m_Context);
        if (!m_StartupSettings.m_autoHideToolbar)
        	m_PinToolbar.setChecked(true);
        else
        	m_PinToolbar.setChecked(false);
        
		if (m_StartupSettings.m_autoConnect)
			m_AutoConnect.setChecked (true);
		else
			m_AutoConnect.setChecked (false);
		// Always set, even when the stored string is empty, so text typed in a cancelled session
		// does not carry over.
		m_AutoLaunch.setText (m_StartupSettings.m_autoLaunch);
		// This fresh value is what apply() compares against to detect a change in gateway
		// connections.
		m_AllowGatewayConnections.setChecked(m_StartupSettings.m_allowGatewayConnections);
		
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)m_Context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Session resolution scaling is only offered on high-density screens
		if(metrics.density >= 2.0f)
		{
		   // For example, a density of 2.0 or more keeps the row and loads its stored state, while
		   // 1.5 hides the row. Nothing in this class makes the row visible again once it is
		   // hidden.
		   if (m_StartupSettings.m_scaleSessionResolution)
			   m_ScaleSessionResolution.setChecked(true);
			else
				m_ScaleSessionResolution.setChecked(false);
		}
		else
			m_ScaleSessionResolutionRow.setVisibility(RelativeLayout.GONE);
		
		// Unlike initialize(), this clears the field explicitly when the stored value is 0, so an
		// entry that was typed but never applied is removed and the hint shows again.
		if (m_StartupSettings.m_resolutionWidth != 0)
            m_ResolutionWidth.setText (Integer.toString (m_StartupSettings.m_resolutionWidth));
        else
        	m_ResolutionWidth.setText ("");
		if (m_StartupSettings.m_resolutionHeight != 0)
            m_ResolutionHeight.setText (Integer.toString (m_StartupSettings.m_resolutionHeight));
        else
        	m_ResolutionHeight.setText ("");
	}

}
