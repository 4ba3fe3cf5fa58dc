/*
 * Shows modal dialogs for native code: a message box with OK or Yes/No buttons that writes the
 * choice to NativeInterface.messageBoxResult, and a reconnect dialog whose Cancel button reports
 * back through a native call. Both init methods turn off the back key and outside taps, then show
 * the dialog themselves, so callers only construct the dialog and call one init method.
 */
package com.velletix.goglobal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

public class UIMessageBox extends AlertDialog
{
	Context m_Context;
	/**
	 * Only this bit of flags is tested; any other bits are ignored.
	 */
	private static final int MB_YESNO = 0x00000004;
	
	public UIMessageBox(Context context) 
	{
		super(context);
		
		m_Context = context;
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//Fully dim the background behind the dialog
		WindowManager.LayoutParams wmLayoutParams =  getWindow().getAttributes();
		// 1.0 is the top of the 0 to 1 dim range, so nothing behind the dialog stays visible.
		wmLayoutParams.dimAmount = 1.0f;
		getWindow().setAttributes(wmLayoutParams);
	}
	
	public void init(String title, String message, int flags)
	{
		// With back and outside taps blocked, the message box closes only through one of its
		// buttons.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		
		setTitle(title);
		setMessage(message);
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
            @Override
            public void onClick(DialogInterface dialogInterface, int status) 
            {
            	//The "No" button reports 1, any other button 0
            	if(status == DialogInterface.BUTTON_NEGATIVE)
            	{
                    NativeInterface.messageBoxResult = 1;
            	}
            	else
            	{
            		NativeInterface.messageBoxResult = 0;
            	}
        		UIMessageBox.this.dismiss();
            }
        };
		
		// For example, flags 0x4 gives Yes and No, while 0 or 0x1 gives only OK, because 0x1 & 0x4
		// is 0.
		if((flags&MB_YESNO) == MB_YESNO)
		{			
			setButton(DialogInterface.BUTTON_POSITIVE, m_Context.getResources().getString(R.string.warning_dialog_yes), listener);
			setButton(DialogInterface.BUTTON_NEGATIVE, m_Context.getResources().getString(R.string.warning_dialog_no), listener);
		}
		else
		{	
			setButton(DialogInterface.BUTTON_NEUTRAL, m_Context.getResources().getString(R.string.warning_dialog_ok), listener);
		}
		
		setIcon(R.drawable.icon);
		super.show();
	}
	
	public void initReconnectDlg(String message, final int sessionHandle, final int buttonCount)
	{
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		
		setTitle(m_Context.getResources().getString(R.string.company_name) + " " + m_Context.getResources().getString(R.string.app_name));
		setMessage(message);
		setIcon(R.drawable.icon);
		// Added with no listener because the real handler can only be attached after show, when
		// getButton can return the button.
		setButton(DialogInterface.BUTTON_NEUTRAL, m_Context.getResources().getString(R.string.warning_dialog_cancel), (DialogInterface.OnClickListener) null);
		super.show();
		
		Button cancelBtn = getButton(DialogInterface.BUTTON_NEUTRAL);
		// Replacing the button's own click listener also stops AlertDialog's automatic dismiss, so
		// the dialog stays open while native code cancels.
		cancelBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Passes buttonCount and sessionHandle back unchanged from the init call.
				NativeInterface.Native_sendReconnectMessageCallbackAND(buttonCount, sessionHandle);

				Button cancelBtn = (Button) v;
				//Change button text to Canceling and disable the button
				cancelBtn.setText(m_Context.getResources().getString(R.string.warning_dialog_canceling));
				// Disabling the button ensures the native callback fires only once.
				cancelBtn.setEnabled(false);
			}
		});
	}
}
