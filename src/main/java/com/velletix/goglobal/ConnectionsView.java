/*
 * Builds the connections screen as a ViewGroup that places its children by hand: a stretched
 * background, a watermark, a header, the connection grid and a footer. Each entry handed to
 * addConnection becomes a ConnectionItem cell in the grid. Saved entries are also mirrored in the
 * connections list, where update and remove find them by id. Taps on a cell or a footer button go
 * to the activity held in GoGlobalActivity.mainActivity, which must be set before this view is
 * built. Sizes come from the screen's dpi in the constructor and are used later by onLayout.
 */
package com.velletix.goglobal;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The connections screen: background, watermark, header, a grid of the saved connections after
 * the Add entry, and a footer with the info and settings buttons.
 */
public class ConnectionsView extends ViewGroup implements FooterView.FooterDelegate, ConnectionItem.ConnectionItemDelegate
{
	/** The saved entries shown in the grid, in the order they were added; the Add entry is not one. */
	public List<ConnectionData> connections = new ArrayList<ConnectionData>();

	HeaderView header;
	FooterView footer;
	GridView gridView;
	ImageView background;
	ImageView backgroundWatermark;
	/**
	 * Side of the square watermark in pixels: one inch, taken from the horizontal dpi.
	 */
	private int backgroundWatermarkSize;
	private int headerHeight;
	private int footerHeight;

	public ConnectionsView(Context context)
	{
		super(context);

		// The metrics come from the main activity's display rather than from the context passed
		// in.
		DisplayMetrics m = new DisplayMetrics();
		GoGlobalActivity.mainActivity.getWindowManager().getDefaultDisplay().getMetrics(m);
		// A quarter inch of height; for example, 160 ydpi gives 40 px for both the header and the
		// footer.
		headerHeight = (int)(0.25 * m.ydpi);
		footerHeight = (int)(0.25 * m.ydpi);
		backgroundWatermarkSize = (int)m.xdpi;

		background = new ImageView(context);
		background.setImageResource(R.drawable.background);
		background.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(background);

		backgroundWatermark = new ImageView(context);
		backgroundWatermark.setImageResource(R.drawable.background_watermark);
		backgroundWatermark.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(backgroundWatermark);

		header = new HeaderView(context);
		addView(header);

		footer = new FooterView(context);
		footer.delegate = this;
		// On this screen the left (logoff) button stays hidden, and the center (info) and right
		// (settings) buttons are shown.
		footer.setLeftButtonActive(false);
		footer.setCenterButtonActive(true);
		footer.setRightButtonActive(true, R.drawable.settings);
		addView(footer);

		gridView = new GridView(context);
		gridView.setIsConnections(true);
		// Cells are half an inch wide and 0.7 inch tall; at 320 dpi that is 160 × 224 px.
		gridView.setItemSize((int)(m.xdpi * 0.5), (int)(m.ydpi * 0.7));
		addView(gridView);
	}

	/**
	 * Every entry gets a grid cell, the Add entry included, but only real entries join the list,
	 * so the list matches what DataStorage writes.
	 */
	public void addConnection(ConnectionData data)
	{
		ConnectionItem item = new ConnectionItem(GoGlobalActivity.mainActivity);
		item.setData(data);
		item.delegate = this;
		gridView.addItem(item);
		if (!data.isAddButton())
			connections.add(data);
	}

	public void updateConnection(ConnectionData data)
	{
		// Every list element with the same id is replaced by the new object, so duplicate ids all
		// point to it afterwards.
		for (int i = 0; i < connections.size(); i++) {
			if (connections.get(i).id == data.id)
				connections.set(i, data);
		}
		gridView.updateItem(data);
	}

	public void removeConnection(ConnectionData data)
	{
		// The loop walks backward so removing index i does not shift an unvisited element into i;
		// it removes every element with a matching id.
		for (int i = connections.size() - 1; i >= 0; i--) {
			if (connections.get(i).id == data.id)
				connections.remove(i);
		}
		gridView.removeItem(data);
	}

	public void removeAllConnections()
	{
		connections.clear();
		gridView.removeAllItems();
	}

	@Override
	public void connectionItemPressed(ConnectionData data)
	{
		GoGlobalActivity.mainActivity.showConnectionDialog(data);
	}

	@Override
	public void leftFooterButtonPressed()
	{
	}

	@Override
	public void centerFooterButtonPressed()
	{
		// A new panel is built and anchored to the footer on each tap.
		InfoPanel uiPanel = new InfoPanel(GoGlobalActivity.mainActivity);
		uiPanel.initialize();
		uiPanel.show(footer);
	}

	@Override
	public void rightFooterButtonPressed()
	{
		GoGlobalActivity.mainActivity.showSettings();
	}

	@Override
	protected void onMeasure(int measuredWidth, int measuredHeight)
	{
		// Takes the full size the parent offers; the children are not measured here, only laid
		// out.
		setMeasuredDimension(MeasureSpec.getSize(measuredWidth), MeasureSpec.getSize(measuredHeight));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int width = r - l;
		int height = b - t;
		background.layout(0, 0, width, height);

		// The watermark is centred above the footer, as on the applications screen.
		int watermarkStart = (width - backgroundWatermarkSize) / 2;
		// The watermark's bottom sits one fifth of its size above the footer; for example, height
		// 1000, footer 40 and size 160 give top 768 and bottom 928, which leaves 32 px above the
		// footer's top at 960.
		int watermarkTop = height - footerHeight - backgroundWatermarkSize - backgroundWatermarkSize / 5;
		backgroundWatermark.layout(watermarkStart, watermarkTop, watermarkStart + backgroundWatermarkSize, watermarkTop + backgroundWatermarkSize);

		header.layout(0, 0, width, headerHeight);
		footer.layout(0, height - footerHeight, width, height);
		// The grid fills the band between header and footer and is drawn over the watermark
		// because it was added later.
		gridView.layout(0, headerHeight, width, height - footerHeight);
	}
}
