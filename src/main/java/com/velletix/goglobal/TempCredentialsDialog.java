/*
 * Builds a modal form with user name and password fields and connects with a copy of the given
 * connection data. setData and initialize must both run before the user presses Connect, since
 * connect reads the copied data and the edit fields that initialize creates. Connect refuses an
 * empty user name with an alert and leaves the form open; otherwise it hides the keyboard, writes
 * both entries into the copy, passes it to connect2Gateway or connect2Host according to isGateway,
 * and dismisses. Cancel only dismisses.
 */
package com.velletix.goglobal;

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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

//--------------------------------------------------------------------
//TempCredentialsDialog: asks for the user name and password for a
//copy of the given connection data and then connects with it
//--------------------------------------------------------------------

public class TempCredentialsDialog extends Dialog
{
	/**
	 * Used in initialize as the context for the views and, by cast, as the GoGlobalActivity whose
	 * window manager supplies display metrics, so it must be that activity; other code here
	 * reaches the activity through GoGlobalActivity.mainActivity instead.
	 */
	Context m_Context;

	// Layout in each panel
	LinearLayout m_Layout;

	// Connection Data
	ConnectionData data;

	// Text Boxes
	EditText userName;
	EditText password;

	//-------------------------------------------
	// Constructs the credentials dialog.
	//-------------------------------------------
	public TempCredentialsDialog(Context context)
	{
		super(context);
		m_Context = context;
		// Must come before setContentView, which initialize calls; a window feature requested
		// after content is set throws, so the no-title request sits in the constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Keeps its own ConnectionData filled by copy, so the user and password that connect writes go
	 * to this object and not to passedData. Must be called before connect, or data is still null
	 * there.
	 */
	public void setData(ConnectionData passedData)
	{
		data = new ConnectionData();
		data.copy(passedData);
	}

	public void connect() 
	{	
		// Are all of the required data values filled out?

		if (userName.getEditableText().toString().length() == 0) 
		{
			// Only the user name is checked; an empty password is accepted. The alert's button
			// does nothing, and the form stays open so the user can fill the field in.
			AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(GoGlobalActivity.mainActivity);
			alertDlgBuilder.create();
			alertDlgBuilder.setPositiveButton(GoGlobalActivity.mainActivity.getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
				}
			});
			alertDlgBuilder.setMessage(GoGlobalActivity.mainActivity.getResources().getString(R.string.username_missing_msg));
			alertDlgBuilder.setTitle(GoGlobalActivity.mainActivity.getResources().getString(R.string.data_missing));
			alertDlgBuilder.show();
		}
		else
		{
			// The keyboard is hidden with the user name field's window token before the dialog
			// goes away, so it does not stay open after dismiss.
			InputMethodManager mgr = (InputMethodManager) GoGlobalActivity.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(userName.getWindowToken(), 0);

			// Both entries are taken exactly as typed, without trimming, so leading or trailing
			// spaces reach the connection data.
			data.user = new String(userName.getEditableText().toString());
			data.password = new String(password.getEditableText().toString());

			// Try to establish connection and dismiss dialog
			if (data.isGateway)
				GoGlobalActivity.mainActivity.connect2Gateway(data);
			else
				GoGlobalActivity.mainActivity.connect2Host(data);

			// Reached for every non-empty user name once the connect call returns; this form
			// offers no retry.
			dismiss();
		}
	}

	/**
	 * Replaces Dialog.cancel with a bare dismiss, so the Cancel button and the back key close the
	 * dialog without running any OnCancelListener.
	 */
	@Override
	public void cancel() 
	{
		dismiss();
	}

	/**
	 * Builds the whole view tree; it must run once after construction and before show or connect,
	 * and a second call would replace the content and both edit fields.
	 */
	public void initialize() 
	{
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((GoGlobalActivity)m_Context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Sizes come from physical dots per inch, so each is a fixed fraction of an inch: with
		// ydpi 320 the title and button bar are 96 px, a row 80 px and a button 64 px; with xdpi
		// 320 a button or label is 288 px wide.
		int titleHeight = (int)(displayMetrics.ydpi * 0.30);
		int rowHeight = (int)(displayMetrics.ydpi * 0.25);
		int buttonHeight = (int)(displayMetrics.ydpi * 0.20);
		int buttonBarHeight = (int)(displayMetrics.ydpi * 0.30);
		int buttonWidth = (int)(displayMetrics.xdpi * 0.9);
		
		// A touch outside the form leaves it open; only the two buttons or the back key close it.
		setCanceledOnTouchOutside(false);
		
		// Inflater for the text boxes
		LayoutInflater inflater = (LayoutInflater)m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Main Layout
		m_Layout = new LinearLayout(m_Context);
		m_Layout.setBackgroundColor(Color.LTGRAY);
		m_Layout.setOrientation(LinearLayout.VERTICAL);
		setContentView(m_Layout);

		// The credentials block takes only the height of its two rows, each of which reuses lpRow
		// for a fixed rowHeight.
		ViewGroup.LayoutParams lpCredentialsGrid = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// Layout params for the input rows
		ViewGroup.LayoutParams lpRow = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);

		//Titlebar
		RelativeLayout.LayoutParams lpTitlebar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, titleHeight);

		RelativeLayout Titlebar = new RelativeLayout(m_Context);
		Titlebar.setBackgroundColor(Color.argb(255, 29, 80, 145));
		m_Layout.addView(Titlebar, lpTitlebar);

		TextView title = new TextView(m_Context);
		title.setText(R.string.credentials);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.WHITE);
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);	
		RelativeLayout.LayoutParams lpTitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lpTitle.addRule(RelativeLayout.CENTER_IN_PARENT);
		Titlebar.addView(title, lpTitle);

		// Menubar
		RelativeLayout Menubar = new RelativeLayout(m_Context);
		Menubar.setBackgroundColor(Color.argb(255, 150, 180, 210)); 
		// The 10 px side padding keeps Cancel on the left and Connect on the right clear of the
		// bar's edges.
		Menubar.setPadding(10, 0, 10, 0);
		RelativeLayout.LayoutParams lpMenubar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, buttonBarHeight);
		m_Layout.addView(Menubar, lpMenubar);

		// Connect Button
		RelativeLayout.LayoutParams lpConnectButton = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
		lpConnectButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpConnectButton.addRule(RelativeLayout.CENTER_VERTICAL);		
		TextView connectButton = new TextView(m_Context);
		connectButton.setText(GoGlobalActivity.mainActivity.getResources().getString(R.string.connect));
		connectButton.setTextColor(Color.WHITE);
		connectButton.setGravity(Gravity.CENTER);	
		connectButton.setBackgroundColor(Color.argb(255, 23, 63, 111)); 
		connectButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { connect(); } 
		});
		Menubar.addView(connectButton, lpConnectButton);	

		// Cancel Button
		RelativeLayout.LayoutParams lpCancelButton = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
		lpCancelButton.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpCancelButton.addRule(RelativeLayout.CENTER_VERTICAL);		
		TextView cancelButton = new TextView(m_Context);
		cancelButton.setText(GoGlobalActivity.mainActivity.getResources().getString(R.string.cancel));
		cancelButton.setTextColor(Color.WHITE);
		cancelButton.setGravity(Gravity.CENTER);
		cancelButton.setBackgroundColor(Color.argb(255, 23, 63, 111)); 
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { cancel(); } 
		});
		Menubar.addView(cancelButton, lpCancelButton);

		// Credentials grid layout
		LinearLayout CredentialsGrid = new LinearLayout(m_Context);
		CredentialsGrid.setBackgroundColor(Color.WHITE);
		CredentialsGrid.setOrientation(LinearLayout.VERTICAL);
		m_Layout.addView(CredentialsGrid, lpCredentialsGrid);

		// User Name
		RelativeLayout userNameRow = new RelativeLayout(m_Context);
		userNameRow.setPadding(10, 1, 1, 1);
		CredentialsGrid.addView(userNameRow, lpRow);

		TextView userNameLabel = new TextView(GoGlobalActivity.mainActivity);
		userNameLabel.setText(R.string.username_upper);
		userNameLabel.setTextColor(Color.argb(255, 23, 63, 111)); 
		userNameLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		userNameLabel.setPadding(0, 0, 10, 0);
		userNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
		// Ids 1 to 4 serve two purposes: the labels' ids are the anchors for the RIGHT_OF rules
		// that place each edit field, and the edit fields' ids feed the focus links at the end.
		userNameLabel.setId(1);
		RelativeLayout.LayoutParams lpUserNameLabel = new RelativeLayout.LayoutParams(buttonWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
		userNameRow.addView(userNameLabel, lpUserNameLabel);

		// Inflated with a null parent, so the layout's root parameters are dropped and the
		// RelativeLayout.LayoutParams passed to addView set the size instead.
		userName = (EditText)inflater.inflate(R.layout.ggedittext, null);
		userName.setHint(R.string.username_lower);
		userName.setEnabled(true);
		userName.setHintTextColor(Color.argb(255, 180, 180, 180)); 
		userName.setTextColor(Color.BLACK);
		userName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		userName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
		userName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		userName.setSingleLine();
		userName.setId(3);
		RelativeLayout.LayoutParams lpUserName = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lpUserName.addRule(RelativeLayout.RIGHT_OF, 1);
		userNameRow.addView(userName, lpUserName);

		// Password
		RelativeLayout passwordRow = new RelativeLayout(m_Context);
		passwordRow.setPadding(10, 1, 1, 1);
		CredentialsGrid.addView(passwordRow, lpRow);

		TextView passwordLabel = new TextView(GoGlobalActivity.mainActivity);
		passwordLabel.setText(R.string.password_uppser);
		passwordLabel.setTextColor(Color.argb(255, 23, 63, 111)); 
		passwordLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		passwordLabel.setPadding(0, 0, 10, 0);
		passwordLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
		passwordLabel.setId(2);
		RelativeLayout.LayoutParams lpPasswordLabel = new RelativeLayout.LayoutParams(buttonWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
		passwordRow.addView(passwordLabel, lpPasswordLabel);

		password = (EditText)inflater.inflate(R.layout.ggedittext, null);
		password.setHint(R.string.password_lower);
		password.setEnabled(true);
		password.setHintTextColor(Color.argb(255, 180, 180, 180)); 
		password.setTextColor(Color.BLACK);
		password.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		password.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
		password.setSingleLine();
		// Set after setSingleLine, whose single-line transformation would otherwise replace the
		// password masking that this input type brings.
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		password.setId(4);
		RelativeLayout.LayoutParams lpPassword = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lpPassword.addRule(RelativeLayout.RIGHT_OF, 2);
		passwordRow.addView(password, lpPassword);	

		// Every direction from the user name leads to the password, and the links below point
		// back, so keyboard focus movement only cycles between the two fields.
		userName.setNextFocusDownId(password.getId());
		userName.setNextFocusRightId(password.getId());
		userName.setNextFocusUpId(password.getId());
		userName.setNextFocusLeftId(password.getId());

		password.setNextFocusDownId(userName.getId());
		password.setNextFocusRightId(userName.getId());
		password.setNextFocusUpId(userName.getId());
		password.setNextFocusLeftId(userName.getId());
	}
}
