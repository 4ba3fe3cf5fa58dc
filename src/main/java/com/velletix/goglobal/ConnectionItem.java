/*
 * Shows a saved connection, or the entry for adding one, as an icon over a single-line white
 * caption cut off with an ellipsis, and passes the stored ConnectionData to a delegate when
 * tapped. Its layout divides the height as ApplicationItem does: icon in the top 75%, caption in a
 * band 20% tall starting at 80%.
 */
package com.velletix.goglobal;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * <p><b>Information:</b></p>
 * 	Icon with a label representing a saved connection, or the button for adding one.
 */
public class ConnectionItem extends ViewGroup
{
	public interface ConnectionItemDelegate
	{
		public void connectionItemPressed(ConnectionData data);
	}
	
	ConnectionData data;
	ImageView icon;
	TextView label;
	public ConnectionItemDelegate delegate;
	
	
	public ConnectionItem(Context context)
	{
		super(context);
		
		icon = new ImageView(context);
		icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		icon.setImageResource(R.drawable.server_placeholder);
		
		label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		label.setTextColor(Color.WHITE);
    	label.setSingleLine();
    	label.setEllipsize(TextUtils.TruncateAt.END);
    	
		addView(icon);
		addView(label);
		
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Taps before a delegate is set are ignored; before setData, the delegate receives
				// null.
				if(delegate != null)
					delegate.connectionItemPressed(data);
			}
		});
	}
	
	public void setData(ConnectionData data)
	{
		this.data = data;
		
		label.setText(data.name);
		// Only the add entry changes the icon; other entries keep the placeholder loaded in the
		// constructor.
		if(data.isAddButton())
			icon.setImageResource(R.drawable.add_server_button);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		icon.layout(0, 0, r-l, (int)((b-t) * 0.75));
		
		label.measure(MeasureSpec.makeMeasureSpec(r-l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)((b-t) * 0.2), MeasureSpec.EXACTLY));
		label.layout(0, (int)((b-t) * 0.8), r-l, b-t);
		
	}
}
