/*
 * Draws a coloured bar with three image buttons: one at the left edge, one in the centre and one
 * at the right edge. Each button starts hidden, and the owning screen reveals the ones it uses
 * through the setters. A tap is forwarded to the delegate only when a delegate is set. The right
 * button's image can be swapped on each call to its setter.
 */
package com.velletix.goglobal;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Footer bar with a left, a center and a right button, each reported to the delegate. An
 * inactive button is hidden and takes no taps.
 */
public class FooterView extends ViewGroup
{
	public interface FooterDelegate
	{
		public void leftFooterButtonPressed();
		public void centerFooterButtonPressed();
		public void rightFooterButtonPressed();
	}

	public FooterDelegate delegate;
	ImageView leftButton;
	ImageView centerButton;
	ImageView rightButton;

	public FooterView(Context context)
	{
		super(context);
		setBackgroundColor(Color.argb(255, 23, 63, 111));

		// Each listener reads the delegate at tap time, so a delegate set after construction is
		// still used.
		leftButton = createButton(context, R.drawable.logoff, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null)
					delegate.leftFooterButtonPressed();
			}
		});
		centerButton = createButton(context, R.drawable.icon, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null)
					delegate.centerFooterButtonPressed();
			}
		});
		rightButton = createButton(context, R.drawable.settings, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null)
					delegate.rightFooterButtonPressed();
			}
		});
	}

	private ImageView createButton(Context context, int imageResource, OnClickListener listener)
	{
		ImageView button = new ImageView(context);
		button.setImageResource(imageResource);
		button.setScaleType(ImageView.ScaleType.FIT_CENTER);
		button.setOnClickListener(listener);
		// Buttons start INVISIBLE, so a screen shows only what it activates; invisible views
		// receive no taps.
		button.setVisibility(View.INVISIBLE);
		addView(button);
		return button;
	}

	public void setLeftButtonActive(boolean active)
	{
		leftButton.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
	}

	public void setCenterButtonActive(boolean active)
	{
		centerButton.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
	}

	public void setRightButtonActive(boolean active, int imageResource)
	{
		// The image is replaced even when the button is being hidden.
		rightButton.setImageResource(imageResource);
		rightButton.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Square buttons as tall as the bar: at the left edge, centred and at the right edge.
		int size = b - t;
		int width = r - l;
		leftButton.layout(0, 0, size, size);
		// For example, at width 400 and height 40 the centre button spans 180–220 and the right
		// one 360–400.
		centerButton.layout((width - size) / 2, 0, (width + size) / 2, size);
		rightButton.layout(width - size, 0, width, size);
	}
}
