package com.velletix.goglobal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

//--------------------------------------------------------------------
// TaskItemView - this represents each task (or window) that the user
//                has running on the server. Tapping the item makes
//                the task active; flinging it to the right offers to
//                close the task.
//--------------------------------------------------------------------

public class TaskItemView extends ViewGroup 
{
	//--------------------------------------------------------------------
	// The GestureDetector is an already prepared class that helps detect
	// touch events on a particular view.
	//--------------------------------------------------------------------
	private GestureDetector gestureDetector;
	
	//--------------------------------------------------------------------
	// TaskItemView will be drawn using the following UI elements:
	// 1. The taskbar item's icon image
	// 2. The document title for this task
	// 3. The small grid-of-dots indicator
	//--------------------------------------------------------------------
	ImageView icon;
	TextView label;
	
	//---------------------------------------------------------------------
    // A set of line coordinates for the grid-of-dots indicator.
    //---------------------------------------------------------------------
	private static final float pts[] = {5,2,6,2,7,2,9,2,10,2,12,2,13,2,15,2,18,2,
			                            20,2,23,2,25,2,26,2,28,2,29,2,30,2,
			                            5,4,7,4,8,4,10,4,13,4,14,4,15,4,17,4,18,4,
			                            20,4,21,4,22,4,25,4,27,4,28,4,30,4,31,4,32,4,
			                            5,6,6,6,7,6,8,6,9,6,10,6,13,6,14,6,15,6,16,6,17,6,
			                            18,6,19,6,20,6,23,6,25,6,26,6,28,6,29,6,30,6};
	
	public int windowId = 0;
	public int sessionId = 0;
	private Bitmap bitmap = null;
	public String hostId = "0";
	public String gatewaySessionId = "0";
	public extraItem gridIndicator = null;	
	
	//-------------------------------------------
	// Constructs the task item.
	//-------------------------------------------
	public TaskItemView(Context context) 
	{
		super(context);

		// Captured once, so later taps and closes target the host and gateway session that were
		// current when this item was made.
		hostId = GoGlobalActivity.mainActivity.currentHostId;
		gatewaySessionId = GoGlobalActivity.mainActivity.currentGatewaySessionId;

		//------------------------------------------
		//-- Create and apply gesture detector
		//------------------------------------------
		gestureDetector = new GestureDetector(GoGlobalActivity.mainActivity, new flingGestureDetector());
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
	    });        

		//------------------------------------------
		//-- Create and apply task item elements
		//------------------------------------------
		icon = new ImageView(context);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		label = new TextView(context);
		label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		label.setTextColor(Color.BLACK);
		// Starts hidden; TaskView makes it visible only for the ninth item added.
		gridIndicator = new extraItem(context);
		gridIndicator.setVisibility(View.INVISIBLE);
		// Added first so it is drawn beneath the icon and label.
		addView(gridIndicator);
		addView(icon);
		addView(label);
	}

	//------------------------------------------------------------------
	// flingDetected - this happens when the user sweeps (flings) on this
	//                 task item. When this happens, we ask the user if
	//                 s/he wishes to close the task.
	//------------------------------------------------------------------
	public void flingDetected()
	{
		AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(GoGlobalActivity.mainActivity);
		alertDlgBuilder.create();
		alertDlgBuilder.setPositiveButton(GoGlobalActivity.mainActivity.getResources().getString(R.string.close_task), new DialogInterface.OnClickListener() {
	        // this method is called after pressing button
	        public void onClick(DialogInterface arg0, int arg1) {
        		// The panel is hidden only when a delegate is set; the close request is sent
        		// either way.
        		if (GoGlobalActivity.mainActivity.m_TaskView.delegate != null)
            		GoGlobalActivity.mainActivity.m_TaskView.delegate.toggleTaskView();
        		GoGlobalActivity.mainActivity.CloseTask(hostId, gatewaySessionId, windowId);
	        }
		});
		alertDlgBuilder.setNegativeButton(GoGlobalActivity.mainActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	        // this method is called after pressing button
	        public void onClick(DialogInterface arg0, int arg1) {
	        }
		});
		// close_task_msg must contain one format specifier, which is filled with the task title.
		alertDlgBuilder.setMessage(String.format(GoGlobalActivity.mainActivity.getResources().getString(R.string.close_task_msg), label.getText()));
		alertDlgBuilder.setTitle(GoGlobalActivity.mainActivity.getResources().getString(R.string.close_task));
		alertDlgBuilder.show();
	}
	
	//------------------------------------------------------------------
	// setText - sets the document title for this task.
	//------------------------------------------------------------------
	public void setText(String s)
	{
		label.setText(s);
	}

	//------------------------------------------------------------------
	// getBitmap - when a request for a window has been issued, we need
	//             to supply TaskItemView with a Bitmap to store the
	//             window image that will be received. This method creates
	//             an empty bitmap according to the specified size and 
	//             returns it back to the caller. 
	//------------------------------------------------------------------
	public Bitmap getBitmap(int width, int height)
	{
		// Non-positive sizes keep the previous bitmap, which is null until a valid size has been
		// requested.
		if (width > 0 && height > 0)
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		return bitmap;
	}
	
	//------------------------------------------------------------------
	// displayBitmap - when the requested bitmap is finally filled with
	//                  the window image, we display it on the icon
	//------------------------------------------------------------------
	public void displayBitmap()
	{
		icon.setImageBitmap(bitmap);
	}
	
	//------------------------------------------------------------------
	// onLayout: positions and displays the task item's UI elements
	//------------------------------------------------------------------
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		// With a 100 px tall item the icon is measured 80x80 and laid out from (10,10) to (80,80).
		icon.measure(MeasureSpec.makeMeasureSpec((int)((b - t) * .8), MeasureSpec.EXACTLY), 
				     MeasureSpec.makeMeasureSpec((int)((b - t) * .8), MeasureSpec.EXACTLY));

		icon.layout((int)((b - t) * .1), (int)((b - t) * .1), (int)((b - t) * .8), (int)((b - t) * .8));
		
		// The label starts at x = item height, leaving a square for the icon: a 400x100 item gives
		// a 300x100 label at x 100.
		label.measure(MeasureSpec.makeMeasureSpec((r - l) - (b - t), MeasureSpec.EXACTLY), 
		              MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));

		label.layout(b - t, 0, r - l, b - t);
		
		// Measured at full size but laid out as a 35x7 strip in the top-right corner; pts spans x
		// 5 to 32 and y 2 to 6, so it fits.
		gridIndicator.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), 
                MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));

		gridIndicator.layout((r - l) - 35, 0, r - l, 7);
	}

    //-------------------------------------------------------------------
    // When the user makes a "fling" gesture on the current task, then we
    // assume that the user wants to close the task. Therefore, we prompt
    // the user for confirmation - by calling the flingDetected() method.
    //-------------------------------------------------------------------
    class flingGestureDetector extends GestureDetector.SimpleOnGestureListener 
    {            
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
        {
            boolean bDidFling = false;
            // Only a rightward move of more than 150 px at over 200 px/s counts; anything else
            // returns false.
            if (e2.getX() - e1.getX() > 150) 
            {
            	if (velocityX > 200)
            	{
            		bDidFling = true;
            		flingDetected();
            	}
            }
            return bDidFling;
        }
        
        //---------------------------------------------------------------------
        // When the user taps on the task item, close this task panel (since
        // the corresponding task item will become active in the host).
        //---------------------------------------------------------------------
        @Override
        public boolean onSingleTapUp(MotionEvent e) 
        {
    		if (GoGlobalActivity.mainActivity.m_TaskView.delegate != null)
        		GoGlobalActivity.mainActivity.m_TaskView.delegate.toggleTaskView();
    		GoGlobalActivity.mainActivity.ActivateTask(hostId, gatewaySessionId, windowId);
    		return true;
        }
        
        /**
         * Returning true here lets GestureDetector go on to report the tap and fling for this
         * gesture.
         */
        public boolean onDown(MotionEvent e) 
        {
        	return true;
        }
    }

    //---------------------------------------------------------------------
    // This is where the grid of dots is displayed.
    //---------------------------------------------------------------------
	class extraItem extends View
	{
		Paint m_Paint = new Paint();
		
		public extraItem(Context context) 
		{
			super(context);
			m_Paint.setColor(Color.GRAY);
		}
		
        @Override
        protected void onDraw(Canvas c) 
        {
        	// drawLines takes four values per segment (x0, y0, x1, y1), so pts must stay a
        	// multiple of four long.
        	c.drawLines(TaskItemView.pts, m_Paint);
        }
	}
}
