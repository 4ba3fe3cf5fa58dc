/*
 * Draws a transparent header with an icon and the title text, centered horizontally. The
 * constructor puts the icon and the text view into a RelativeLayout and wraps that in an outer
 * container, which is the header's only child. onLayout then measures that container against the
 * header's size and centers it. setTitle swaps the text, and onLayout sizes the title to whatever
 * text is current.
 */
package com.velletix.goglobal;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Viewgroup used to render the screen header with the window title
 */
public class HeaderView extends ViewGroup {
	RelativeLayout title;
	RelativeLayout titleContainer;
	ImageView titleIcon;
	TextView titleText;
	
	// The width of the buttons
	int buttonWidth = 1;
	
	/**
	 * Pixels kept above and below the title container in onLayout.
	 */
	int padding = 8;
	
	/**
	 * Constructor
	 */
	public HeaderView(final Context context) {
		super(context);
		// With a transparent background, whatever lies behind the header shows around the title.
		this.setBackgroundColor(Color.TRANSPARENT);
		
		DisplayMetrics metrics = new DisplayMetrics();
		GoGlobalActivity.mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		
		RelativeLayout.LayoutParams lp;
		// Create the title container
		title = new RelativeLayout(context);
		titleContainer = new RelativeLayout(context);
		titleIcon = new ImageView(context);
		titleIcon.setImageResource(R.drawable.server);
		titleIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		titleText = new TextView(context);
		titleText.setText(R.string.title);
		// The left padding leaves a 10 px gap between the icon and the text.
		titleText.setPadding(10, 0, 0, 0);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		// The id lets the text's RIGHT_OF rule below refer to the icon.
		titleIcon.setId(1);
		title.addView(titleIcon, lp);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		// With both rules, the text starts right of the icon and stretches to the title's right
		// edge.
		lp.addRule(RelativeLayout.RIGHT_OF, 1);
		title.addView(titleText, lp);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleContainer.addView(title, lp);
		addView(titleContainer);
		
	}
	
	public void setTitle(String text) {
		titleText.setText(text);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Height is exact: the view height less padding above and below, e.g. 60 - 2*8 = 44. Width
		// is what the title needs, at most what leaves room for two buttons plus 10 px.
		int maxTitleWidth = r - l - (this.buttonWidth * 2) - 10;
		int heightSpec = MeasureSpec.makeMeasureSpec(b -t -(padding * 2), MeasureSpec.EXACTLY);
		// The first pass leaves the width unconstrained, to learn the width the icon and text
		// want.
		titleContainer.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightSpec);
		if (titleContainer.getMeasuredWidth() > maxTitleWidth)
			titleContainer.measure(MeasureSpec.makeMeasureSpec(maxTitleWidth, MeasureSpec.EXACTLY), heightSpec);
		int titleWidth = MeasureSpec.getSize(titleContainer.getMeasuredWidth());
		// Centers the title, e.g. a 480 px header with a 200 px title gives x = 140.
		int x = (r - l - titleWidth) / 2;
		titleContainer.layout(x, padding, x + titleWidth, b - t - padding);
	}
}
