/*
 * Shows one published application as an icon above a centred white caption and reports taps to a
 * delegate. setApplication stores the portal item and copies its name and bitmap into the two
 * child views. The click listener installed in the constructor later hands that same stored item
 * to applicationItemPressed. Child placement is done by hand in onLayout, which divides the item's
 * height between icon and caption by fixed fractions.
 */
package com.velletix.goglobal;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * <p><b>Information:</b></p>
 * <li> Used to represent an application inside ApplicationsView.
 */
public class ApplicationItem extends ViewGroup
{
	/**
	 * Callback for a tapped item; ApplicationsView implements it and sets itself as the delegate
	 * of each item it adds.
	 */
	public interface ApplicationItemDelegate
	{
		public void applicationItemPressed(GatewayConnection.PortalItem data);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	GatewayConnection.PortalItem appData;
	ImageView icon;
	public ApplicationItemDelegate delegate;
	TextView label;
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public ApplicationItem(Context context)
	{
		super(context);

		icon = new ImageView(context);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

		label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		label.setTextColor(Color.WHITE);

		addView(icon);
		addView(label);

		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Taps are ignored until a delegate has been assigned.
				if(delegate != null)
					delegate.applicationItemPressed(appData);
			}
		});
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public void setApplication(GatewayConnection.PortalItem app)
	{
		// app must be non-null, because its name and icon are read straight away.
		appData = app;

		label.setText(app.name);
		icon.setImageBitmap(app.icon);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Icon fills the top three quarters, label sits in the bottom fifth.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		icon.layout(0, 0, r-l, (int)((b-t) * 0.75));

		// The label is measured with exact specs so its text fits a band 20% of the item's height:
		// a 200 px item gets a 40 px label from 160 px to the bottom, leaving a 10 px gap below
		// the 150 px icon.
		label.measure(MeasureSpec.makeMeasureSpec(r-l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)((b-t) * 0.2), MeasureSpec.EXACTLY));
		label.layout(0, (int)((b-t) * 0.8), r-l, b-t);

	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
}
