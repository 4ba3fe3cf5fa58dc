/*
 * Builds the screen that lists the user's published applications in a grid between a header and a
 * footer, drawn over a background image and a centred watermark. The footer's three buttons open a
 * logout choice, a session information panel and a slide-in task panel. Tapping an application
 * item detaches the task panel and asks the GatewayConnection delegate to launch that item. The
 * task panel is one view held by the main activity and moved between parents: removeTaskView
 * detaches it and restoreTaskView reattaches it here. A progress dialog is built on first use and
 * shown or hidden through a visibility flag, and cancelling it returns from the gateway through
 * the main activity. Sizes come from the display's dots per inch, and children are placed in
 * onLayout.
 */
package com.velletix.goglobal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

//*************************************************************************************************************************************************************
/**
 * <p><b>Information:</b></p>
 * <li> Screen showing all of the user's published applications.
 */
public class ApplicationsView extends ViewGroup implements FooterView.FooterDelegate, ApplicationItem.ApplicationItemDelegate, TaskView.TaskViewDelegate
{

	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	GatewayConnection delegate;
	HeaderView header;
	FooterView footer;
	TaskView taskView;
	GridView gridView;
	ImageView background;
	ImageView backgroundWatermark;
	/**
	 * Side of the square watermark in pixels, replaced in the constructor by one inch of
	 * horizontal density.
	 */
	private int backgroundWatermarkSize;
	/**
	 * Header and footer heights in pixels; the constructor replaces the placeholder 1 with a
	 * quarter inch of vertical density.
	 */
	private int headerHeight;
	private int footerHeight;
	/**
	 * Used as the header text, and copied into the progress dialog's title when that dialog is
	 * first created.
	 */
	String title;
	/**
	 	Modal progress dialog, with cancel button to allow user to stop connecting. */
	ProgressDialog m_ConnectingProgress;
	/**
	 * True between a show and the next hide, so show never shows the dialog twice and hide never
	 * dismisses a dialog that is not up.
	 */
	boolean m_bConnectingProgressDlgVisible;
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	boolean m_TaskViewShowing;


	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * 	Constructs the ApplicationsView, and will make all necessary
	 * 		allocations and set all initial values.
	 * 	@param context - Application context in which to be constructed.
	 */
	public ApplicationsView(Context context)
	{
		super(context);

		header = null;
		footer = null;
		taskView = null;
		gridView = null;
		background = null;
		backgroundWatermark = null;

		backgroundWatermarkSize = 1;
		headerHeight = 1;
		footerHeight = 1;

		title = null;
		m_ConnectingProgress = null;
		m_bConnectingProgressDlgVisible = false;
		m_TaskViewShowing = false;

		// Reads the density of the main activity's display, so GoGlobalActivity.mainActivity must
		// already exist when this view is built.
		DisplayMetrics m = new DisplayMetrics();
		GoGlobalActivity.mainActivity.getWindowManager().getDefaultDisplay().getMetrics(m);


		// A quarter inch each: at ydpi 320 the header and footer are both 80 px tall.
		headerHeight = (int)(0.25 * m.ydpi);
		footerHeight = (int)(0.25 * m.ydpi);

		background = new ImageView(context);
		// Loading the full-screen background bitmap can run out of memory; on OutOfMemoryError the
		// view falls back to a solid colour fill instead of failing construction.
		try
		{
			background.setImageResource(R.drawable.background);
		}
		catch(OutOfMemoryError error)
		{
			background.setBackgroundColor(Color.argb(255, 29, 80, 145));
		}

		background.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(background);

		backgroundWatermark = new ImageView(context);

		// Same fallback for the watermark, which then draws nothing.
		try
		{
			backgroundWatermark.setImageResource(R.drawable.background_watermark);
		}
		catch(OutOfMemoryError error)
		{
			backgroundWatermark.setBackgroundColor(Color.TRANSPARENT);
		}

		backgroundWatermark.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(backgroundWatermark);

		header = new HeaderView(context);
		addView(header);

		footer = new FooterView(context);
		footer.delegate = this;
		// Enables all three footer buttons; the right one shows the active-tasks image and toggles
		// the task panel.
		footer.setLeftButtonActive(true);
		footer.setCenterButtonActive(true);
		footer.setRightButtonActive(true, R.drawable.active_tasks);
		addView(footer);

		gridView = new GridView(context);
		gridView.setIsConnections(false);
		// Grid cells are half an inch wide and 0.7 inch tall, for example 160 × 224 px at 320 dpi.
		gridView.setItemSize((int)(m.xdpi * 0.5), (int)(m.ydpi * 0.7));
		addView(gridView);

		// The watermark is one inch square, for example 320 px at 320 dpi.
		backgroundWatermarkSize = (int)m.xdpi;

		//***Add TaskView to ViewGroup and then make invisible. Will slide on/off screen when needed.
		GoGlobalActivity.mainActivity.m_TaskView.delegate = this;
		// A view can have only one parent, and addView throws if the view still has one, so the
		// shared panel is first detached from wherever it was last shown.
		if( GoGlobalActivity.mainActivity.m_TaskView.getParent() != null)
		{
			ViewGroup vg = (ViewGroup) GoGlobalActivity.mainActivity.m_TaskView.getParent();
			vg.removeView(GoGlobalActivity.mainActivity.m_TaskView);
		}

		addView(GoGlobalActivity.mainActivity.m_TaskView);
		// It stays attached but is not drawn until toggleTaskView makes it visible.
		GoGlobalActivity.mainActivity.m_TaskView.setVisibility(View.INVISIBLE);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public void setTitle(String title)
	{
		this.title = title;

		// The header text changes at once, but a progress dialog that already exists keeps its old
		// title.
		header.setTitle(title);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * 	Allows user to logout, either suspending or closing the session.
	 */
	@Override
	public void leftFooterButtonPressed()
	{
		AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(GoGlobalActivity.mainActivity);
		alertDlgBuilder.create();
		// The positive button calls logout(false) to suspend the session, the neutral button calls
		// logout(true) to close it, and the negative button only dismisses the dialog.
		alertDlgBuilder.setPositiveButton( GoGlobalActivity.mainActivity.getResources().getString(R.string.logout_suspend),
											new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													delegate.logout(false);
													//***Logout and suspend session.
												}
											});
		alertDlgBuilder.setNeutralButton(   GoGlobalActivity.mainActivity.getResources().getString(R.string.logout_close),
											new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													delegate.logout(true);
												//**Logout and shutdown session.
												}
											});
		alertDlgBuilder.setNegativeButton(  GoGlobalActivity.mainActivity.getResources().getString(R.string.cancel ),
											new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													/* No action; Cancelling. */
												}
											});
		alertDlgBuilder.setMessage(GoGlobalActivity.mainActivity.getResources().getString(R.string.logout_msg));
		alertDlgBuilder.setTitle(  GoGlobalActivity.mainActivity.getResources().getString(R.string.logout_title));
		alertDlgBuilder.show();
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * 	Lets user see information concerning current session.
	 */
	@Override
	public void centerFooterButtonPressed()
	{
		// A new panel is built on each press and anchored to the footer.
		InfoPanel uiPanel = new InfoPanel(GoGlobalActivity.mainActivity);
		uiPanel.initialize();
		uiPanel.show(footer);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * 	Shows/hides the task view.
	 */
	@Override
	public void rightFooterButtonPressed()
	{
		toggleTaskView();
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * <p><b>Information:</b></p>
	 * <li> Slides the task view in from or out to the right edge and resizes the grid to match.
	 */
	@Override
	public void toggleTaskView()
	{
		// m_TaskViewShowing is flipped at the end of either branch, so each call reverses the
		// previous one.
		if(m_TaskViewShowing)
		{
			// Slides the panel right by its own width, from offset 0 to 1 × width, over 200 ms.
			TranslateAnimation shiftAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.f, Animation.RELATIVE_TO_SELF, 1.f, Animation.RELATIVE_TO_SELF, 0.f, Animation.RELATIVE_TO_SELF, 0.f);
			shiftAnimation.setDuration(200);
			shiftAnimation.setRepeatCount(0);

			shiftAnimation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override	public void onAnimationStart(Animation animation)
				{
				}
				@Override	public void onAnimationRepeat(Animation animation)
				{
				}
				@Override	public void onAnimationEnd(Animation animation)
				{
					// A TranslateAnimation only moves the drawing. Without re-laying the panel at
					// x = getWidth() once the slide ends, it would reappear at its old on-screen
					// position.
					GoGlobalActivity.mainActivity.m_TaskView.layout(getWidth(), GoGlobalActivity.mainActivity.m_TaskView.getTop(), getWidth() + GoGlobalActivity.mainActivity.m_TaskView.getWidth(), GoGlobalActivity.mainActivity.m_TaskView.getBottom());
		        }
	        });

			GoGlobalActivity.mainActivity.m_TaskView.startAnimation(shiftAnimation);
			// The grid widens back to full width at once, while the panel is still sliding over
			// it.
			gridView.layout(0, header.getBottom(), getWidth(), footer.getTop());
		}
		else
		{
			GoGlobalActivity.mainActivity.m_TaskView.clearActiveWindow();

			DisplayMetrics m = new DisplayMetrics();
			GoGlobalActivity.mainActivity.getWindowManager().getDefaultDisplay().getMetrics(m);


			// The panel is two inches wide but never wider than this view. At 320 dpi it asks for
			// 640 px, so on a 1080 px view it starts at x = 440; on a 500 px view it is capped at
			// 500 px and starts at 0.
			int taskViewWidth = (int)(2.f * m.xdpi);
			if( taskViewWidth > getWidth() )
				taskViewWidth = getWidth();

			int taskViewStartX = getWidth() - taskViewWidth;

			int taskViewStartY = header.getBottom();
			int taskViewEndX = getWidth();
			int taskViewEndY = footer.getTop();

			// The panel is made visible and measured with exact specs before layout, so it is
			// sized to the band between header and footer before it is drawn.
			GoGlobalActivity.mainActivity.m_TaskView.setVisibility(View.VISIBLE);
			GoGlobalActivity.mainActivity.m_TaskView.measure(MeasureSpec.makeMeasureSpec(taskViewEndX - taskViewStartX, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(taskViewEndY - taskViewStartY, MeasureSpec.EXACTLY));
			GoGlobalActivity.mainActivity.m_TaskView.layout(taskViewStartX, taskViewStartY, taskViewEndX, taskViewEndY);

			// Starts one panel width to the right, off screen, and slides to the place just laid
			// out; the end listener has nothing to do because layout already put the panel there.
			TranslateAnimation shiftAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.f, Animation.RELATIVE_TO_SELF, 0.f, Animation.RELATIVE_TO_SELF, 0.f, Animation.RELATIVE_TO_SELF, 0.f);
			shiftAnimation.setDuration(200);
			shiftAnimation.setRepeatCount(0);

			shiftAnimation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override	public void onAnimationStart(Animation animation)
				{
				}
				@Override	public void onAnimationRepeat(Animation animation)
				{
				}
				@Override	public void onAnimationEnd(Animation animation)
				{
		        }
	        });

			GoGlobalActivity.mainActivity.m_TaskView.startAnimation(shiftAnimation);
			// The grid shrinks to end where the panel begins, so no cell sits under it.
			gridView.layout(0, header.getBottom(), taskViewStartX, footer.getTop());
		}
		m_TaskViewShowing = !m_TaskViewShowing;
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void removeTaskView()
	{
		// Clears the delegate and detaches the shared panel so another parent can take it;
		// applicationItemPressed calls this before every launch.
		GoGlobalActivity.mainActivity.m_TaskView.delegate = null;
		if( GoGlobalActivity.mainActivity.m_TaskView.getParent() != null)
		{
			ViewGroup vg = ( ViewGroup) GoGlobalActivity.mainActivity.m_TaskView.getParent();
			vg.removeView(GoGlobalActivity.mainActivity.m_TaskView);
		}
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void applicationItemPressed(GatewayConnection.PortalItem app)
	{
		removeTaskView();
		// The tapped item's PortalItem is passed on unchanged to the delegate, which must be set.
		delegate.launchGatewayItem(app);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public void restoreTaskView()
	{
		// Reverses removeTaskView: takes the panel back from any current parent, re-adds it here
		// and keeps it hidden until the next toggle.
		GoGlobalActivity.mainActivity.m_TaskView.delegate = this;
		if( GoGlobalActivity.mainActivity.m_TaskView.getParent() != null)
		{
			ViewGroup vg = ( ViewGroup) GoGlobalActivity.mainActivity.m_TaskView.getParent();
			vg.removeView(GoGlobalActivity.mainActivity.m_TaskView);
		}
		addView(GoGlobalActivity.mainActivity.m_TaskView);
		GoGlobalActivity.mainActivity.m_TaskView.setVisibility(View.INVISIBLE);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public void terminateConnection()
	{
		// Called from both cancel paths of the progress dialog.
		GoGlobalActivity.mainActivity.returnFromGateway();
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * 	Displays the Progress Dialog (can re-display without causing app to stop working). Can only show one per screen.
	 */
	public void showProgressDlg()
	{
		// The dialog is built once and then reused; later calls only show it again.
		if(m_ConnectingProgress == null)
		{
			// Runs when the dialog is cancelled, for example with the back key, which
			// setCancelable(true) allows.
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					terminateConnection();
				}
			};

			// The cancel button sits in the positive slot but does the same as cancelling the
			// dialog.
			DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					terminateConnection();
				}
			};

			m_ConnectingProgress = new ProgressDialog(GoGlobalActivity.mainActivity);
			// The title is copied now, so a later setTitle does not reach a dialog that already
			// exists.
			m_ConnectingProgress.setTitle(title);
			m_ConnectingProgress.setMessage("");
			m_ConnectingProgress.setButton(DialogInterface.BUTTON_POSITIVE, GoGlobalActivity.mainActivity.getResources().getString(R.string.cancel), cancelButtonListener);
			m_ConnectingProgress.setCancelable(true);
			// Touches outside the dialog do not cancel it, so only the back key or the button can
			// stop connecting.
			m_ConnectingProgress.setCanceledOnTouchOutside(false);
			m_ConnectingProgress.setOnCancelListener(cancelListener);
		}

		// The flag stops repeated calls from showing the dialog again while it is already up.
		if (m_bConnectingProgressDlgVisible == false)
		{
			m_ConnectingProgress.show();
			m_bConnectingProgressDlgVisible = true;
		}
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public void setProgressDlgText(String pMessage)
	{
		// Does nothing until showProgressDlg has built the dialog; after that the text is updated
		// even while the dialog is hidden.
		if(m_ConnectingProgress != null)
			m_ConnectingProgress.setMessage(pMessage);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public void hideProgressDlg()
	{
		// Dismisses the dialog without discarding it, so the next showProgressDlg reuses the same
		// instance.
		if (m_bConnectingProgressDlgVisible == true)
		{
			m_ConnectingProgress.dismiss();
			m_bConnectingProgressDlgVisible = false;
		}
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * 	Adds an application to the list,
	 * 		allowing for the object to get the basic information
	 * 		that needs to be applied to the ApplicationItem,
	 * 		which will then be added to its GridView.
	 * 	@param app - Application object to add to the list
	 */
	public void addApplication(GatewayConnection.PortalItem app)
	{
		// Each item is built with the main activity as its context and reports taps back to
		// applicationItemPressed here.
		ApplicationItem itemToAdd = new ApplicationItem(GoGlobalActivity.mainActivity);
		itemToAdd.setApplication(app);
		itemToAdd.delegate = this;
		gridView.addItem(itemToAdd);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * 	Hides a showing task view, or keeps a hidden one just off the right edge, when the size changes.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// When the panel is open, toggleTaskView slides it out and widens the grid, so a resize
		// always leaves the panel closed.
		if( m_TaskViewShowing == true )
			toggleTaskView();
		else
		{
			// Otherwise the hidden panel is moved to just past the new right edge, keeping its
			// width and vertical span, so it stays off screen at the new width.
			GoGlobalActivity.mainActivity.m_TaskView.layout(   getWidth(),
																				GoGlobalActivity.mainActivity.m_TaskView.getTop(),
																				getWidth() + GoGlobalActivity.mainActivity.m_TaskView.getWidth(),
																				GoGlobalActivity.mainActivity.m_TaskView.getBottom());
		}
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * <p><b>Information:</b></p>
	 * <li> Measures itself to take up the entire screen.
	 * @param measuredWidth Incoming horizontal space requirement from the parent.
	 * @param measuredHeight Incoming vertical space requirement from the parent.
	 */
	@Override
	protected void onMeasure(int measuredWidth, int measuredHeight)
	{
		// This UI element will us the entire screen allocated to it.
		setMeasuredDimension(measuredWidth, measuredHeight);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * <p><b>Information:</b></p>
	 * <li> Lays out all sub-elements of this view, including header, footer, and child ViewGroup.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Without a header or footer, the grid extends to the top or bottom edge.
		int gridStartY = 0;
		int gridEndY = b - t;

		background.layout(0, 0, r-l, b-t);

		// The watermark is centred horizontally, with its bottom a fifth of its size above the
		// footer: with height 1920, footer 80 and size 320, top = 1920 − 80 − 320 − 64 = 1456 and
		// bottom = 1776.
		int watermarkStart = (r - l - backgroundWatermarkSize) / 2;
		int watermarkTop = b - t - footerHeight - backgroundWatermarkSize - backgroundWatermarkSize / 5;

		backgroundWatermark.layout(watermarkStart, watermarkTop, watermarkStart + backgroundWatermarkSize, watermarkTop + backgroundWatermarkSize);

		if (header != null)
		{
			header.layout(0, 0, r-l, headerHeight);

			gridStartY = headerHeight;
		}
		if (footer != null)
		{
			footer.layout(0, b-t-footerHeight, r-l, b-t);

			gridEndY = (b-t-footerHeight);
		}
		if(gridView != null)
		{
			// The grid always spans the full width here; only toggleTaskView narrows it, and this
			// method does not position the task panel.
			gridView.layout(0, gridStartY, r-l, gridEndY);
		}
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
}
//*************************************************************************************************************************************************************
