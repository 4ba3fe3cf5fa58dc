/*
 * Builds a connection dialog entirely in code that shows one stored connection read-only and lets
 * the user edit, save, delete or connect it through the main activity. The constructor lays out a
 * header, a two-button bar and a body of label, spacer and field rows, all sized from the
 * display's dpi. setData resets the dialog to view mode and fills the rows, and switchToEditMode
 * enables the fields and turns the bar buttons into delete and save. The bEditMode and bGateway
 * flags decide what the bar buttons do and which rows, port and colors appear. rightButtonClicked
 * writes the fields back into data and then connects or saves it.
 */
package com.velletix.goglobal;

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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class ConnectionDialog extends Dialog
{
	/**
	 * False while a connection is shown read-only and true after switchToEditMode. It decides
	 * whether the left button enters edit mode or asks to delete, and whether the right button
	 * connects or saves. It also picks the dark or light type-button colors in switchToHost and
	 * switchToGateway.
	 */
	boolean bEditMode = false;
	
	TextView		typeLabel;
	EditText		address;
	TextView		userLabel;
	EditText		user;
	TextView		addressLabel;
	TextView		descriptionLabel;
	EditText		description;
	TextView		passwordLabel;
	EditText		password;
	TextView		commandlineLabel;
	TextView		commandline;
	TextView		autoLaunchLabel;
	TextView		autoLaunch;
	TextView		sslLabel;
	CheckBox		ssl;
	TextView		autoZoomLabel;
	CheckBox		autoZoom;
	TextView		portLabel;
	EditText		port;

	RelativeLayout	addressRow;
	RelativeLayout	descriptionRow;
	RelativeLayout	userRow;
	RelativeLayout	passwordRow;
	RelativeLayout	commandlineRow;
	RelativeLayout	autoLaunchRow;
	RelativeLayout	autoZoomRow;
	RelativeLayout	typeRow;
	RelativeLayout	portRow;
	RelativeLayout	sslRow;
	
	/**
	 * The connection being shown. Only setData assigns it: either the caller's object or, in add
	 * mode, a fresh ConnectionData. rightButtonClicked writes the field values straight into it.
	 */
	ConnectionData data;
	/**
	 * Set to true by switchToGateway and to false by switchToHost. It is copied into
	 * data.isGateway on the right button and chooses the default port of 8080 or 491.
	 */
	boolean bGateway = false;
		
	ScrollView scrollView;
	
	/**
	 * Pixel sizes that the constructor recomputes from the display dpi. The 1 only holds until
	 * then.
	 */
	int headerHeight = 1;
	int buttonBarHeight = 1;
	int itemHeight = 1;
	int buttonHeight = 1;
	int buttonWidth = 1;
	int spacerWidth = 1;
	
	RelativeLayout mainLayout;
	LinearLayout body;
	
	RelativeLayout header;
	TextView title;
	TextView closeButton;
	
	RelativeLayout buttonBar;
	TextView leftButton;
	TextView rightButton;
	
	TextView gatewayButton;
	TextView hostButton;
	
	/**
	 * Ids let the button bar be placed below the header and the body below the bar. The row
	 * helpers reuse ids 1 to 3 inside each row, which works because relative rules only look among
	 * siblings.
	 */
	static final int HEADER_ID = 1;
	static final int BUTTON_BAR_ID = 2;
	
	public ConnectionDialog(Context context)
	{
		super(context);
		
		this.setCanceledOnTouchOutside(false);
		
		// The metrics come from the main activity's default display, not from the context passed
		// in.
		DisplayMetrics dm = new DisplayMetrics();
		GoGlobalActivity.mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	
	    // Heights scale with vertical dpi and widths with horizontal dpi. At 320 dpi on both axes:
	    // header and bar 128 px, rows 96, buttons 80 high and 256 wide, spacer 64.
	    headerHeight = (int)(dm.ydpi * 0.4);
	    buttonBarHeight = (int)(dm.ydpi * 0.4);
	    
		itemHeight = (int)(dm.ydpi * 0.3);
		buttonHeight = (int)(dm.ydpi * 0.25);
		buttonWidth = (int)(dm.xdpi * 0.8);
		spacerWidth = (int)(dm.xdpi * 0.2);
		
		// widthPixels divided by the float xdpi gives the screen width in inches. For example, 720
		// px at 320 dpi is 2.25 in, which is under 3, so the spacer shrinks to 1 px and leaves
		// room for the fields.
		if (dm.widthPixels / dm.xdpi < 3)
			spacerWidth = 1;
		
		scrollView = new ScrollView(context);
		scrollView.setBackgroundColor(Color.WHITE);
		scrollView.setScrollbarFadingEnabled(false);
		
		// The no-title feature has to be requested before setContentView. Android rejects window
		// features requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		// Everything sits in a scroll view, so lower rows can still be reached on short screens.
		setContentView(scrollView);
		
		mainLayout = new RelativeLayout(context);
		
	    header = new RelativeLayout(context);
	    header.setId(HEADER_ID);
		header.setBackgroundColor(Color.argb(255, 29, 80, 145));
		header.setPadding(0, 0, 10, 0);
		
		title = new TextView(context);
		title.setText(R.string.connection);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.WHITE);
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
		RelativeLayout.LayoutParams lpTitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lpTitle.addRule(RelativeLayout.CENTER_IN_PARENT);
		header.addView(title, lpTitle);
		
		closeButton = new TextView(context);
		closeButton.setText("X");
		closeButton.setTextColor(Color.WHITE);
		closeButton.setGravity(Gravity.CENTER);
		closeButton.setBackgroundColor(Color.argb(255, 23, 63, 111));
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		// The close button does not dismiss the dialog itself. It hands closing to the main
		// activity.
		closeButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					GoGlobalActivity.mainActivity.closeConnectionDialog();
				}
			});
		
		// The close button is a square, buttonHeight on each side, pinned to the header's right
		// edge.
		RelativeLayout.LayoutParams lpClose = new RelativeLayout.LayoutParams(buttonHeight, buttonHeight);
		lpClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpClose.addRule(RelativeLayout.CENTER_VERTICAL);

		header.addView(closeButton, lpClose);
		
		RelativeLayout.LayoutParams lpHeader = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight);
		lpHeader.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mainLayout.addView(header, lpHeader);


		buttonBar = new RelativeLayout(context);
	    buttonBar.setId(BUTTON_BAR_ID);
	    buttonBar.setBackgroundColor(Color.argb(255, 150, 180, 210));
	    buttonBar.setPadding(10, 0, 10, 0);

	    leftButton = new TextView(context);
	    leftButton.setText(R.string.edit);
	    leftButton.setGravity(Gravity.CENTER);
	    leftButton.setTextColor(Color.WHITE);
	    leftButton.setBackgroundColor(Color.argb(255, 23, 63, 111));
	    leftButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
	    leftButton.setOnClickListener(new View.OnClickListener()
		{
				public void onClick(View view)
				{
					leftButtonClicked();
				}
		});
	    
	    
	    RelativeLayout.LayoutParams lpLeftButton = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
		lpLeftButton.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpLeftButton.addRule(RelativeLayout.CENTER_VERTICAL);
		buttonBar.addView(leftButton, lpLeftButton);
	    
	    rightButton = new TextView(context);
	    rightButton.setText(R.string.connect);
	    rightButton.setGravity(Gravity.CENTER);
	    rightButton.setTextColor(Color.WHITE);
	    rightButton.setBackgroundColor(Color.argb(255, 23, 63, 111));
	    rightButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
	    rightButton.setOnClickListener(new View.OnClickListener()
		{
				public void onClick(View view)
				{
					rightButtonClicked();
				}
		});

		RelativeLayout.LayoutParams lpRightButton = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
		lpRightButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpRightButton.addRule(RelativeLayout.CENTER_VERTICAL);
		buttonBar.addView(rightButton, lpRightButton);
		
		// The bar is anchored below the header through HEADER_ID, and the body below the bar
		// through BUTTON_BAR_ID.
		RelativeLayout.LayoutParams lpButtonBar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, buttonBarHeight);
		lpButtonBar.addRule(RelativeLayout.BELOW, HEADER_ID);
		mainLayout.addView(buttonBar, lpButtonBar);	
		
		RelativeLayout.LayoutParams lpBody = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpBody.addRule(RelativeLayout.BELOW, BUTTON_BAR_ID);
		
		// createBody must run before body is added, because it assigns body and every row and
		// field view that setData and the switch methods later use.
		createBody(context);
		mainLayout.addView(body, lpBody);
		
		ViewGroup.LayoutParams lpMain = new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		scrollView.addView(mainLayout, lpMain);
		
		// The soft keyboard stays hidden when the dialog opens, even though editable fields exist.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Each call first forces view mode by disabling and greying every field and both type buttons.
	 * It then decides whether the type row shows, and finally either prepares an empty add form or
	 * fills the fields from data_.
	 */
	public void setData(ConnectionData data_)
	{	
		bEditMode = false;
		
		hostButton.setEnabled(false);
		hostButton.setBackgroundColor(Color.argb(255, 180, 180, 180));
		gatewayButton.setEnabled(false);
		gatewayButton.setBackgroundColor(Color.argb(255, 129, 180, 245));
				
		address.setEnabled(false);
		address.setTextColor(Color.GRAY);
		description.setEnabled(false);
		description.setTextColor(Color.GRAY);
		user.setEnabled(false);
		user.setTextColor(Color.GRAY);
		password.setEnabled(false);
		password.setTextColor(Color.GRAY);
		port.setEnabled(false);
		port.setTextColor(Color.GRAY);
		ssl.setEnabled(false);
		autoZoom.setEnabled(false);
		autoLaunch.setEnabled(false);
		autoLaunch.setTextColor(Color.GRAY);
		commandline.setEnabled(false);
		commandline.setTextColor(Color.GRAY);

		StartupSettings settings = new StartupSettings();
		settings.readSettings(GoGlobalActivity.mainActivity);
		
		// The type row is hidden only when gateways are not allowed and the entry is a host or the
		// add button. For example, with gateways off, a stored gateway (isGateway true,
		// isAddButton false) makes the condition false, so its type still shows.
		if ((!settings.m_allowGatewayConnections) &&
			((!data_.isGateway) ||
			 (data_.isAddButton)))
		{
			typeRow.setVisibility(View.GONE);
		}
		else
		{
			typeRow.setVisibility(View.VISIBLE);
		}

		// In add mode, switchToHost runs before switchToEditMode so that bGateway is false when
		// edit mode picks the type-button colors.
		if (data_.isAddButton)
		{
			switchToHost();
			
			// A fresh object is used, so saving never writes into the add-button entry that was
			// passed in.
			data = new ConnectionData();
			
			switchToEditMode();
			
			// These settings come after switchToEditMode because that method sets the title to
			// connection and the left button to a visible delete. Here they become add_connection
			// and a hidden left button, since there is nothing to delete yet.
			title.setText(R.string.add_connection);

			leftButton.setVisibility(View.INVISIBLE);
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setText(R.string.save);
			
			address.setText("");
			description.setText("");
			user.setText("");
			password.setText("");
			// This clears the 491 that switchToHost put in the port but keeps its hint. An empty
			// port is later filled with 491 by rightButtonClicked.
			port.setText("");
			ssl.setChecked(false);
			autoZoom.setChecked(true);
			autoLaunch.setText("");
			commandline.setText("");
		}
		else
		{
			data = data_;
			
			title.setText(R.string.connection);
			
			leftButton.setVisibility(View.VISIBLE);
			leftButton.setText(R.string.edit);
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setText(R.string.connect);

			// The type switch runs before the fields are filled because it overwrites the port
			// text with 8080 or 491. The stored data.port then replaces that default.
			if (data_.isGateway)
				switchToGateway();
			else
				switchToHost();
			
			address.setText(data.url);
			description.setText(data.name);
			user.setText(data.user);
			password.setText(data.password);
			port.setText(data.port);
			if (data.protocol.compareTo("https://") == 0)
				ssl.setChecked(true);
			else
				ssl.setChecked(false);
			autoZoom.setChecked(data.autoZoom);
			autoLaunch.setText(data.application);
			commandline.setText(data.commandline);
		}
	}
	
	/**
	 * Each row is a fixed-width right-aligned label with id 1, a spacer with id 2 to its right,
	 * and a control to the right of the spacer. Every row uses the same lpRow height of
	 * itemHeight.
	 */
	private void createBody(Context context)
	{
		RelativeLayout.LayoutParams lpRow = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);
		
		body = new LinearLayout(context);
		body.setBackgroundColor(Color.WHITE);
		body.setOrientation(LinearLayout.VERTICAL);
		
		// The type row and its buttons are always built, even when host_only keeps the row out of
		// the body. setData and the switch methods use typeRow, gatewayButton and hostButton
		// without checks.
		typeRow = new RelativeLayout(context);
		typeLabel = createLabel(context.getResources().getString(R.string.type), typeRow);			
			
		createSpacerView(typeRow, spacerWidth);
		
		createButtons(	context.getResources().getString(R.string.gateway),
						context.getResources().getString(R.string.host),
						typeRow);
		
		// Setting the string resource host_only to "true" hides the gateway/host buttons.
		if (context.getString(R.string.host_only).compareToIgnoreCase("true") != 0)
		{
			body.addView(typeRow, lpRow);
		}
		
		addressRow = new RelativeLayout(context);
		addressLabel = createLabel(context.getResources().getString(R.string.address_upper), addressRow);
			
		createSpacerView(addressRow, spacerWidth);
	
		address = createEditView(context.getResources().getString(R.string.address_lower), addressRow);	
		address.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
		body.addView(addressRow, lpRow);
		
		descriptionRow = new RelativeLayout(context);
		descriptionLabel = createLabel(context.getResources().getString(R.string.description), descriptionRow);
		
		createSpacerView(descriptionRow, spacerWidth);
		
		description = createEditView(context.getResources().getString(R.string.connection_lower), descriptionRow);
		description.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
		body.addView(descriptionRow, lpRow);
				
		userRow = new RelativeLayout(context);
		userLabel = createLabel(context.getResources().getString(R.string.username_upper), userRow);
		
		createSpacerView(userRow, spacerWidth);

		user = createEditView(context.getResources().getString(R.string.username_lower), userRow);
		user.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
		body.addView(userRow, lpRow);
		
		passwordRow = new RelativeLayout(context);
		passwordLabel = createLabel(context.getResources().getString(R.string.password_uppser), passwordRow);
		
		createSpacerView(passwordRow, spacerWidth);

		password = createEditView(context.getResources().getString(R.string.password_lower), passwordRow);
		password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);	
		body.addView(passwordRow, lpRow);
		
		portRow = new RelativeLayout(context);
		portLabel = createLabel(context.getResources().getString(R.string.port_number), portRow);
		
		createSpacerView(portRow, spacerWidth);

		// The port starts with 8080 as both text and hint. switchToHost or switchToGateway
		// replaces these whenever setData runs.
		port = createEditView("8080", portRow);
		port.setText("8080");
		// The number class brings up a digits keyboard. The value is still read and stored as a
		// string.
		port.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		body.addView(portRow, lpRow);
		
		sslRow = new RelativeLayout(context);
		sslLabel = createLabel(context.getResources().getString(R.string.ssl), sslRow);
		
		createSpacerView(sslRow, spacerWidth);
		
		ssl = createCheckbox(sslRow);
		body.addView(sslRow, lpRow);
		
		autoZoomRow = new RelativeLayout(context);
		autoZoomLabel = createLabel(context.getResources().getString(R.string.autozoom), autoZoomRow);
		
		createSpacerView(autoZoomRow, spacerWidth);
		
		autoZoom = createCheckbox(autoZoomRow);
		body.addView(autoZoomRow, lpRow);
		
		autoLaunchRow = new RelativeLayout(context);
		autoLaunchLabel = createLabel(context.getResources().getString(R.string.application_upper), autoLaunchRow);
		
		createSpacerView(autoLaunchRow, spacerWidth);
		
		autoLaunch = createEditView(context.getResources().getString(R.string.application_lower), autoLaunchRow);
		autoLaunch.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
		body.addView(autoLaunchRow, lpRow);
		
		commandlineRow = new RelativeLayout(context);
		commandlineLabel = createLabel(context.getResources().getString(R.string.commandline_upper), commandlineRow);
		
		createSpacerView(commandlineRow, spacerWidth);
		
		commandline = createEditView(context.getResources().getString(R.string.commandline_lower), commandlineRow);
		commandline.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
		body.addView(commandlineRow, lpRow);
	}
	
	/**
	 * The label has a fixed width of buttonWidth, so the controls line up across rows. Its id 1 is
	 * what the spacer in the same row anchors to.
	 */
	private TextView createLabel(String title, RelativeLayout parent)
	{
		TextView label = new TextView(GoGlobalActivity.mainActivity);
		label.setText(title);
		label.setTextColor(Color.argb(255, 23, 63, 111));
		label.setBackgroundColor(Color.WHITE);
		label.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		label.setPadding(0, 0, 10, 0);
		label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		label.setId(1);
		RelativeLayout.LayoutParams lpLabel = new RelativeLayout.LayoutParams(buttonWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
		parent.addView(label, lpLabel);
		
		return label;
	}
	
	/**
	 * The spacer takes id 2 and sits to the right of the id-1 label. Controls then anchor to it,
	 * so its width sets the gap, which is 1 px on narrow screens.
	 */
	private void createSpacerView(RelativeLayout parent, int width)
	{
		View spacer = new View(GoGlobalActivity.mainActivity);
		spacer.setBackgroundColor(Color.TRANSPARENT);
		spacer.setId(2);
		RelativeLayout.LayoutParams lpSpacer = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
		lpSpacer.addRule(RelativeLayout.RIGHT_OF, 1);
		parent.addView(spacer, lpSpacer);
	}
	
	/**
	 * Fields are inflated from the ggedittext layout and start disabled. Only edit mode enables
	 * them. The padding line zeroes every side except the right padding that came from the layout.
	 */
	private EditText createEditView(String title, RelativeLayout parent)
	{
		LayoutInflater inflater = (LayoutInflater)GoGlobalActivity.mainActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		EditText item = (EditText)inflater.inflate(R.layout.ggedittext, null);
		item.setHint(title);
		item.setEnabled(false);
		item.setHintTextColor(Color.argb(255, 180, 180, 180));
		item.setTextColor(Color.BLACK);
		item.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		item.setSingleLine();
		item.setBackgroundColor(Color.WHITE);
		item.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
		// The left padding is zeroed so the text starts right after the spacer.
		item.setPadding(0, 0, item.getPaddingRight(), 0);
		
		RelativeLayout.LayoutParams lpItem = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lpItem.addRule(RelativeLayout.RIGHT_OF, 2);
		parent.addView(item, lpItem);
		
		return item;
	}
	
	private CheckBox createCheckbox(RelativeLayout parent)
	{
		LayoutInflater inflater = (LayoutInflater)GoGlobalActivity.mainActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		CheckBox item = (CheckBox)inflater.inflate(R.layout.ggcheckbox, null);
		item.setChecked(false);
		item.setEnabled(false);
		item.setTextColor(Color.BLACK);
	
		// The checkbox is a square of 80 percent of the row height, vertically centered. For
		// example, rows of 96 px give (int)76.8 = 76 px.
		RelativeLayout.LayoutParams lpItem = new RelativeLayout.LayoutParams((int)(itemHeight * 0.8), (int)(itemHeight * 0.8));
		lpItem.addRule(RelativeLayout.RIGHT_OF, 2);
		lpItem.addRule(RelativeLayout.CENTER_VERTICAL);

		parent.addView(item, lpItem);
		
		return item;
	}
	
	/**
	 * The gateway button takes id 3 and sits right of the spacer, and the host button sits right
	 * of id 3. Each button is two thirds of buttonWidth wide, so 256 gives 512 / 3 = 170 px.
	 */
	private void createButtons(String gatewayTitle, String hostTitle, RelativeLayout parent)
	{
		gatewayButton = new TextView(GoGlobalActivity.mainActivity);
		gatewayButton.setText(gatewayTitle);
		gatewayButton.setBackgroundColor(Color.argb(255, 180, 180, 180));
		gatewayButton.setTextColor(Color.argb(255, 80, 80, 80));
		gatewayButton.setId(3);
		gatewayButton.setGravity(Gravity.CENTER);
		// Both type buttons are disabled in view mode by setData, so these listeners only act
		// after switchToEditMode enables them.
		gatewayButton.setOnClickListener(new View.OnClickListener()
		{
				public void onClick(View view)
				{
					switchToGateway();			
				}
		});
		RelativeLayout.LayoutParams lpGateway = new RelativeLayout.LayoutParams(buttonWidth * 2 / 3, buttonHeight);
		lpGateway.addRule(RelativeLayout.RIGHT_OF, 2);
		lpGateway.addRule(RelativeLayout.CENTER_VERTICAL);
		parent.addView(gatewayButton, lpGateway);
		
		hostButton = new TextView(GoGlobalActivity.mainActivity);
		hostButton.setText(hostTitle);
		hostButton.setBackgroundColor(Color.argb(255, 180, 180, 180));	
		// The initial colors set here do not last. setData always calls switchToHost or
		// switchToGateway, which recolor both buttons.
		hostButton.setBackgroundColor(Color.argb(255, 29, 80, 145));
		hostButton.setTextColor(Color.WHITE);
		hostButton.setGravity(Gravity.CENTER);
		hostButton.setTextColor(Color.argb(255, 80, 80, 80));
		hostButton.setOnClickListener(new View.OnClickListener()
		{
				public void onClick(View view)
				{
					switchToHost();			
				}
		});
		RelativeLayout.LayoutParams lpHost = new RelativeLayout.LayoutParams(buttonWidth * 2 / 3, buttonHeight);
		lpHost.addRule(RelativeLayout.RIGHT_OF, 3);
		lpHost.addRule(RelativeLayout.CENTER_VERTICAL);
		parent.addView(hostButton, lpHost);
	}	
	
	/**
	 * Colors the selected type dark blue and the other grey, then enables every field. It also
	 * links the text fields into a focus ring, address, description, user, password, port,
	 * application, command line, back to address, in both directions. The checkboxes are not in
	 * the ring.
	 */
	private void switchToEditMode()
	{		
		if (bGateway)
		{
			hostButton.setBackgroundColor(Color.argb(255, 180, 180, 180));
			hostButton.setTextColor(Color.argb(255, 80, 80, 80));
			gatewayButton.setBackgroundColor(Color.argb(255, 29, 80, 145));
			gatewayButton.setTextColor(Color.WHITE);
		}
		else
		{
			hostButton.setBackgroundColor(Color.argb(255, 29, 80, 145));
			hostButton.setTextColor(Color.WHITE);
			gatewayButton.setBackgroundColor(Color.argb(255, 180, 180, 180));
			gatewayButton.setTextColor(Color.argb(255, 80, 80, 80));
		}

		hostButton.setEnabled(true);
		gatewayButton.setEnabled(true);
		
		address.setEnabled(true);
		address.setTextColor(Color.BLACK);
		address.requestFocus();
		address.setNextFocusDownId(description.getId());
		address.setNextFocusRightId(description.getId());
		address.setNextFocusUpId(commandline.getId());
		address.setNextFocusLeftId(commandline.getId());
		
		description.setEnabled(true);
		description.setTextColor(Color.BLACK);		
		description.setNextFocusDownId(user.getId());
		description.setNextFocusRightId(user.getId());
		description.setNextFocusUpId(address.getId());
		description.setNextFocusLeftId(address.getId());
		
		user.setEnabled(true);
		user.setTextColor(Color.BLACK);
		user.setNextFocusDownId(password.getId());
		user.setNextFocusRightId(password.getId());
		user.setNextFocusUpId(description.getId());
		user.setNextFocusLeftId(description.getId());
		
		password.setEnabled(true);
		password.setTextColor(Color.BLACK);
		password.setNextFocusDownId(port.getId());
		password.setNextFocusRightId(port.getId());
		password.setNextFocusUpId(user.getId());
		password.setNextFocusLeftId(user.getId());
		
		port.setEnabled(true);
		port.setTextColor(Color.BLACK);
		port.setNextFocusDownId(autoLaunch.getId());
		port.setNextFocusRightId(autoLaunch.getId());
		port.setNextFocusUpId(password.getId());
		port.setNextFocusLeftId(password.getId());
		
		ssl.setEnabled(true);
		autoZoom.setEnabled(true);
		
		autoLaunch.setEnabled(true);
		autoLaunch.setTextColor(Color.BLACK);
		autoLaunch.setNextFocusDownId(commandline.getId());
		autoLaunch.setNextFocusRightId(commandline.getId());
		autoLaunch.setNextFocusUpId(port.getId());
		autoLaunch.setNextFocusLeftId(port.getId());
		
		commandline.setEnabled(true);
		commandline.setTextColor(Color.BLACK);
		commandline.setNextFocusDownId(address.getId());
		commandline.setNextFocusRightId(address.getId());
		commandline.setNextFocusUpId(autoLaunch.getId());
		commandline.setNextFocusLeftId(autoLaunch.getId());
		
		// The title is reset for an existing connection. setData overrides it afterwards in add
		// mode.
		title.setText(R.string.connection);
		
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setText(R.string.delete);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setText(R.string.save);
		
		bEditMode = true;
	}
	
	/**
	 * In view mode the left button reads edit and turns the dialog editable. In edit mode it reads
	 * delete and asks for confirmation first.
	 */
	private void leftButtonClicked()
	{
		if (!bEditMode)
		{
			switchToEditMode();
		}
		else
		{
			AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(GoGlobalActivity.mainActivity);
			alertDlgBuilder.create();
			alertDlgBuilder.setPositiveButton(GoGlobalActivity.mainActivity.getResources().getString(R.string.delete), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1)
				{
					// On confirmation the main activity receives the same data object the dialog
					// holds. Cancel only closes the alert.
					GoGlobalActivity.mainActivity.deleteData(data);
				}
			});
			
			alertDlgBuilder.setNegativeButton(GoGlobalActivity.mainActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1)
				{
					// Cancel...
				}
			});
			
			alertDlgBuilder.setMessage(GoGlobalActivity.mainActivity.getResources().getString(R.string.delete_connection_msg));
			  
			alertDlgBuilder.setTitle(GoGlobalActivity.mainActivity.getResources().getString(R.string.delete_connection));
	
			alertDlgBuilder.show();
		}
	}
	
	/**
	 * Copies every field into data, then either connects with it (view mode, where the button
	 * reads connect) or checks the address and saves it (edit mode, where it reads save).
	 */
	private void rightButtonClicked()
	{
		// These writes go straight into data, which outside add mode is the same object the caller
		// passed to setData, so a copy is kept to put back if the address check below fails.
		ConnectionData unchanged = new ConnectionData();
		unchanged.copy(data);
		data.url = address.getEditableText().toString();
		data.name = description.getEditableText().toString();
		data.user = user.getEditableText().toString();
		data.password = password.getEditableText().toString();
		data.port = port.getEditableText().toString();
		
		// An empty port gets the default for the current type. For example, a host with a cleared
		// port stores "491", and a gateway stores "8080".
		if (data.port.length() == 0)
		{
			if (bGateway)
				data.port = new String("8080");
			else
				data.port = new String("491");
		}
		
		data.autoZoom = autoZoom.isChecked();
		data.application = autoLaunch.getEditableText().toString();
		data.commandline = commandline.getEditableText().toString();
		data.isGateway = bGateway;
		// The protocol follows the checkbox even for hosts, whose SSL row is hidden. In that case
		// it keeps whatever state setData gave it.
		if (ssl.isChecked())
			data.protocol = new String("https://");
		else
			data.protocol = new String("http://");
		
		// The fields are disabled in view mode, so the values written above match the stored ones,
		// apart from defaults such as an empty port becoming 491 or 8080.
		if (!bEditMode)
		{
			InputMethodManager imm = (InputMethodManager)GoGlobalActivity.mainActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(address.getWindowToken(), 0);
			
			if (data.isGateway)
			{
				// A gateway with no stored user name is routed through a credentials dialog
				// instead of connecting directly. Hosts connect without this check.
				if (data.user.length() == 0)
				{
					// Ask for credentials
					TempCredentialsDialog tempCreds = new TempCredentialsDialog(GoGlobalActivity.mainActivity);
					tempCreds.initialize();
					tempCreds.setData(data);
					tempCreds.show();
				}
				else
				{
					GoGlobalActivity.mainActivity.connect2Gateway(data);
				}
			}
			else
			{
				GoGlobalActivity.mainActivity.connect2Host(data);
			}
		}
		else
		{
			// The address is trimmed before the empty check, so an address of only spaces counts
			// as missing and nothing is saved or changed.
			if ((data.url != null) && (data.url.length() > 0))
				data.url = data.url.trim();
			if ((data.url == null) || (data.url.length() == 0))
			{
				data.copy(unchanged);
				AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(GoGlobalActivity.mainActivity);
				alertDlgBuilder.create();
				alertDlgBuilder.setPositiveButton(GoGlobalActivity.mainActivity.getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1)
					{
						// Cancel...
					}
				});
				
				alertDlgBuilder.setMessage(GoGlobalActivity.mainActivity.getResources().getString(R.string.connection_missing_msg));
				  
				alertDlgBuilder.setTitle(GoGlobalActivity.mainActivity.getResources().getString(R.string.data_missing));
		
				alertDlgBuilder.show();
			}
			else
			{
				// An empty description falls back to the trimmed address. For example, an address
				// of "srv1" with no description is saved with the name "srv1".
				if ((data.name == null) || (data.name.length() == 0))
				{
					data.name = new String(data.url);
				}
				GoGlobalActivity.mainActivity.saveData(data);
			}		
		}
	}
	
	/**
	 * Marks the connection as a host. In edit mode the host button gets the dark selected color,
	 * and in view mode a lighter one. It always resets the port text and hint to 491, so switching
	 * type while editing discards a typed port. It then hides the SSL row and shows the zoom,
	 * application and command line rows.
	 */
	private void switchToHost()
	{
		bGateway = false;
		
		if (bEditMode)
		{
			hostButton.setBackgroundColor(Color.argb(255, 29, 80, 145));
			hostButton.setTextColor(Color.WHITE);
			gatewayButton.setBackgroundColor(Color.argb(255, 180, 180, 180));
			gatewayButton.setTextColor(Color.argb(255, 80, 80, 80));
		}
		else
		{
			hostButton.setBackgroundColor(Color.argb(255, 129, 180, 245));
			hostButton.setTextColor(Color.WHITE);
			gatewayButton.setBackgroundColor(Color.argb(255, 180, 180, 180));
			gatewayButton.setTextColor(Color.argb(255, 80, 80, 80));
		}
		
		port.setText("491");
		port.setHint("491");
		
		sslRow.setVisibility(View.GONE);
		autoZoomRow.setVisibility(View.VISIBLE);
		autoLaunchRow.setVisibility(View.VISIBLE);
		commandlineRow.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Mirrors switchToHost for gateways. It selects the gateway colors, resets the port to 8080
	 * and shows only the SSL row among the optional rows, hiding zoom, application and command
	 * line.
	 */
	private void switchToGateway()
	{
		bGateway = true;
		
		if (bEditMode)
		{
			hostButton.setBackgroundColor(Color.argb(255, 180, 180, 180));
			hostButton.setTextColor(Color.argb(255, 80, 80, 80));		
			gatewayButton.setBackgroundColor(Color.argb(255, 29, 80, 145));
			gatewayButton.setTextColor(Color.WHITE);
		}
		else
		{
			hostButton.setBackgroundColor(Color.argb(255, 180, 180, 180));
			hostButton.setTextColor(Color.argb(255, 80, 80, 80));		
			gatewayButton.setBackgroundColor(Color.argb(255, 129, 180, 245));
			gatewayButton.setTextColor(Color.WHITE);
		}
		
		port.setText("8080");
		port.setHint("8080");
		
		sslRow.setVisibility(View.VISIBLE);
		autoZoomRow.setVisibility(View.GONE);
		autoLaunchRow.setVisibility(View.GONE);
		commandlineRow.setVisibility(View.GONE);
	}
}
