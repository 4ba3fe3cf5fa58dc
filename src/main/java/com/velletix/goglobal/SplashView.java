/*
 * Shows the background drawable stretched to the view's bounds once init() runs, and counts taps
 * so that every tap after the first sets the main activity's preventAutoLaunch.
 */
package com.velletix.goglobal;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class SplashView extends ImageView
{
	boolean bTappedOnce = false;
	Context m_Context;
	public SplashView(Context context)
	{
		super(context);
		m_Context = context;

		// A second tap on the splash screen suppresses the auto launch
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 

				if (bTappedOnce)
					GoGlobalActivity.mainActivity.preventAutoLaunch = true;
				bTappedOnce = true; } 
		});
	}
	
	public void init(int width, int height)
	{
		this.setImageResource(R.drawable.background);

		// FIT_XY ignores the image's aspect ratio.
		setScaleType(ScaleType.FIT_XY);
	}
	
}
