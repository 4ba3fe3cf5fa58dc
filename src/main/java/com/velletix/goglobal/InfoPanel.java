/*
 * A popup panel with two rows: a button that opens the bundled PDF user guide, and a line showing
 * the app name and version. initialize must run first. It builds the layout, sizes each row and
 * stores the button and its label, which fitText and show rely on. show measures the panel and
 * places it centred above an anchor view. On every layout the inner view calls fitText so the
 * button label shrinks to fit the panel width. showHelp copies the guide out of the raw resources
 * into a file, hands it to a PDF viewer and reports any failure in a dialog.
 */
package com.velletix.goglobal;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InfoPanel extends PopupWindow {
	Context m_Context;
	/**
	 * Created in initialize; show and the layout callback both need initialize to have run first.
	 */
	GGInfoPanelView m_Layout;
	Button helpButton;
	String helpButtonText;
	
	public InfoPanel(Context context) 
	{
		super(context);
		this.m_Context = context;
	}
	
	public void showHelp()
	{
		try
		{
			File userGuide;
			// The name is the same on every call, so each call overwrites the copy left by the
			// previous one.
			String userGuideName = m_Context.getString(R.string.app_name) + "_UserGuide.pdf";

            // Below Android M the guide goes to the shared Downloads folder and is passed as a
            // plain file URI. From M on it stays in the app's private files/help folder, which a
            // viewer app can only reach through the FileProvider URI built below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 
            {
                File rootFile = Environment.getExternalStoragePublicDirectory(
                		Environment.DIRECTORY_DOWNLOADS);
                // The result of mkdirs is not checked, so an existing folder is fine; a folder
                // that cannot be made shows up as an IOException when the output stream opens.
                rootFile.mkdirs();
                userGuide = new File(rootFile, userGuideName);
            }
            else
            {
            	File rootFile = m_Context.getFilesDir();
            	
            	String helpPathString = rootFile.getAbsolutePath() + "/help";
            	File helpPathFile = new File(helpPathString);
            	helpPathFile.mkdirs();
            	
            	userGuide = new File(helpPathFile, userGuideName);
            }

            // try-with-resources closes both streams before the viewer starts, so the file is
            // complete when it is read.
            try (FileOutputStream fos=new FileOutputStream(userGuide);
            		InputStream fis = m_Context.getResources().openRawResource(R.raw.android_client_user_guide))
            {
                // Copies in 256-byte chunks until read returns -1. Only bytesRead bytes of each
                // chunk are written, so a short final read of, say, 100 bytes writes exactly 100.
                byte[] buffer = new byte[256];
                int bytesRead = fis.read(buffer, 0, 256);
                while (bytesRead != -1)
                {
                	fos.write(buffer, 0, bytesRead); 
                	bytesRead = fis.read(buffer, 0, 256);
                }
            }
            
  			int intentFlags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
            Uri uripath;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 
            	uripath = Uri.fromFile(userGuide);
            else
            {
            	// The authority is the package name plus ".fileprovider", which has to match the
            	// provider the app declares.
            	uripath = FileProvider.getUriForFile(
        			m_Context, m_Context.getPackageName() + ".fileprovider", userGuide);
        		// The grant lets the viewer read the content URI; file URIs below M do not use it.
        		intentFlags |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
        	}
  			
  			Intent intent = new Intent(Intent.ACTION_VIEW);
  			intent.setFlags(intentFlags);
  	        intent.setDataAndType(uripath, "application/pdf");
  	        
  	        try
  	        {
  	            m_Context.startActivity(intent);
  	        } 
  	        catch (ActivityNotFoundException e) {
        		// No installed app handles application/pdf. The empty listener on the Dismiss
        		// button simply lets the dialog close.
        		AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(m_Context);
        		alertDlgBuilder.create();
        		
        		//Dismiss Button
        		alertDlgBuilder.setNeutralButton(
        				GoGlobalActivity.mainActivity.getResources().getString(R.string.dismiss), 
        				new DialogInterface.OnClickListener() {
        				    public void onClick(DialogInterface arg0, int arg1) {
        				    }});
        		
        		alertDlgBuilder.setMessage(GoGlobalActivity.mainActivity.getResources().getString(R.string.no_pdf));
        		alertDlgBuilder.setTitle(GoGlobalActivity.mainActivity.getResources().getString(R.string.pdf_viewer));
        		alertDlgBuilder.show();
  	        }
  	        catch (Exception genericException) {
        		// Any other failure to start the viewer appends the exception message to the error
        		// text after " : ".
        		AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(m_Context);
        		alertDlgBuilder.create();
        		
        		//Dismiss Button
        		alertDlgBuilder.setNeutralButton(
        			GoGlobalActivity.mainActivity.getResources().getString(R.string.dismiss), 
        			new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface arg0, int arg1) {
        			}});
        		
        		alertDlgBuilder.setMessage(
        			GoGlobalActivity.mainActivity.getResources().getString(R.string.pdf_error_string)
        			+ " : " + genericException.getMessage());
        		alertDlgBuilder.setTitle(
        			GoGlobalActivity.mainActivity.getResources().getString(R.string.pdf_error));
        		alertDlgBuilder.show();
  	        }
		}
        catch (IOException e) {
    		// Reached when creating or copying the file fails. The message shows the generic error
    		// text without exception details.
    		AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(m_Context);
    		alertDlgBuilder.create();
    		
    		//Dismiss Button
    		alertDlgBuilder.setNeutralButton(
    				GoGlobalActivity.mainActivity.getResources().getString(R.string.dismiss), 
    				new DialogInterface.OnClickListener() {
    				    public void onClick(DialogInterface arg0, int arg1) {
    				    }});
    		
    		alertDlgBuilder.setMessage(
    				GoGlobalActivity.mainActivity.getResources().getString(R.string.pdf_error_string));
    		alertDlgBuilder.setTitle(GoGlobalActivity.mainActivity.getResources().getString(R.string.pdf_error));
    		alertDlgBuilder.show();
}
	}
	
	public void initialize()
	{
		int rowHeight;
		DisplayMetrics dm = new DisplayMetrics();
		((GoGlobalActivity) m_Context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Each row is 0.3 inch tall in pixels, based on vertical dpi; for example, a ydpi of 320
		// gives 96 px.
		rowHeight = (int)(dm.ydpi * 0.3);
		
		setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
				  ViewGroup.LayoutParams.WRAP_CONTENT);
		setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		setFocusable(true);
		
		m_Layout = new GGInfoPanelView(m_Context);
		// An alpha of 100 out of 255 leaves the panel background partly transparent.
		m_Layout.setBackgroundColor(Color.argb(100, 20, 20, 20));
		m_Layout.setOrientation(LinearLayout.VERTICAL);
		m_Layout.setPadding(10, 10, 10, 5);
		
		setContentView(m_Layout);
		
		// help
		ViewGroup.LayoutParams lpHelp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				rowHeight);
		helpButton = new Button(m_Context);
		// The user_guide string is a format pattern whose placeholder takes the app name. The
		// result is kept in helpButtonText so fitText can measure it.
		helpButtonText = String.format(
				GoGlobalActivity.mainActivity.getResources().getString(R.string.user_guide), 
				m_Context.getResources().getString(R.string.app_name));
		helpButton.setText(helpButtonText);
		// A single line means a long label is narrowed by fitText instead of wrapping.
		helpButton.setSingleLine();
		helpButton.setTextColor(Color.BLACK);
		helpButton.setBackgroundColor(Color.WHITE);
		helpButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showHelp();
			}
		});
		m_Layout.addView(helpButton, lpHelp);
		
		// version
		ViewGroup.LayoutParams lpVersionText = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
		TextView versionText = new TextView(m_Context);
		versionText.setText(m_Context.getString(R.string.app_name) + " Version " 
				+ m_Context.getString(R.string.app_version));
		versionText.setBackgroundColor(Color.BLACK);
		versionText.setTextColor(Color.WHITE);
		versionText.setGravity(Gravity.CENTER);
		versionText.setPadding(5, 0, 0, 0);
		m_Layout.addView(versionText, lpVersionText);
	}
	
	/**
	 * Shrinks the help button's font until its label fits in maxWidth pixels. It measures with a
	 * separate Paint and starts from the button's current size.
	 */
	private void fitText(int maxWidth)
	{
		Paint fontPaint = new Paint();
		boolean fontSizeChange = false;
		
		float textSize = helpButton.getTextSize();
		fontPaint.setTextSize(textSize);
		float currentWidthNeeded = fontPaint.measureText(helpButtonText);
		
		// Steps down 1 px at a time and stops at 6 px even if the label still overflows. For
		// example, a 40 px label measuring 300 px against a maxWidth of 250 keeps shrinking until
		// it measures 250 or less.
		while (currentWidthNeeded > maxWidth && textSize > 6)
		{
			fontSizeChange = true;
			textSize -= 1.0f;
			fontPaint.setTextSize(textSize);
			currentWidthNeeded = fontPaint.measureText(helpButtonText);
		}
		
		// Applied only when the size changed, and in pixels because getTextSize returns pixels.
		if (fontSizeChange)
			helpButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}
	
	public void show(View anchor)
	{
		// 10000 has no MeasureSpec mode bits set, so it acts as an UNSPECIFIED spec and the panel
		// reports its natural size.
		m_Layout.measure(10000, 10000);
		// showAsDropDown places the popup below the anchor's bottom edge; these offsets centre it
		// horizontally and lift it above the anchor. For example, with a 100x50 anchor and a
		// 200x150 panel, xoff is -50 and yoff is -200.
		showAsDropDown(anchor, 
				anchor.getWidth() / 2 - m_Layout.getMeasuredWidth() / 2, 
				-(m_Layout.getMeasuredHeight() + anchor.getHeight()));
	}
	
	class GGInfoPanelView extends LinearLayout
	{
		public GGInfoPanelView(Context context)
		{
			super(context);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			// The text is fitted to the panel's full width before the children are laid out.
			fitText(r - l);
			super.onLayout(changed, l, t, r, b);
		}
	}
}
