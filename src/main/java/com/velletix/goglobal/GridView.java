/*
 * Lays out a list of item views as a centered, vertically scrolling grid, and slides each item to
 * its new cell whenever the grid changes. The grid holds a ScrollView whose only child is an inner
 * container, and the items live in that container. The container places nothing itself, so each
 * item's position and the container's height are set only by layoutItems. Adding or removing an
 * item, and each layout pass of the grid, runs that placement again. The items list is kept in the
 * same order as the container's children, both newest first, so an index found in one is valid in
 * the other.
 */
package com.velletix.goglobal;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A specialized viewgroup that contains a grid of items.  Container scrolls vertically to accomodate all the connections
 */
public class GridView extends ViewGroup {
	// The width of the grid items
	private int itemWidth = 1;
    
	// The height of the grid items
	private int itemHeight = 1;
	
	// Padding between grid items
	private int itemSpacing = 1;
	
	// Is the data in iem grid connection data
	boolean bIsConnections = true;
	
	// The scrolling view
	ScrollView scrollView;
	
	// The container used by the scrollview
	ScrollContainer container;
	
	/**
	 * Mirrors the container's children in the same order; layoutItems walks this list, not the
	 * children.
	 */
	List<ViewGroup> items = new ArrayList<ViewGroup>();
	
	public GridView(Context context) {
		super(context);
		this.scrollView = new ScrollView(context);
		this.container = new ScrollContainer(context);
		this.scrollView.addView(this.container);
		this.addView(this.scrollView);
		
		DisplayMetrics metrics = new DisplayMetrics();
		GoGlobalActivity.mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// A quarter inch in pixels on the vertical axis, e.g. 40 px at 160 dpi.
		this.itemSpacing = (int)(metrics.ydpi * .25);
	}
	
	public void setItemSize(int width, int height) {
		this.itemWidth = width;
		this.itemHeight = height;
	}

	public void setIsConnections(boolean bConnections) {
		this.bIsConnections = bConnections;
	}
	
	public void addItem(ViewGroup item) {
	
		// Inserting at index 0 in both lists keeps them aligned, which removeItem relies on, and
		// puts the newest item in the first cell.
		this.items.add(0, item);
		this.container.addView(item,0);
		this.layoutItems(this.getWidth(), this.getHeight());
	}
	
	public void removeItem(ConnectionData data) {
		
		for (int i = 0; i < this.container.getChildCount(); i++) {
			
			if (this.bIsConnections) {
				// Matches by data id, and only in connection mode; otherwise nothing is removed.
				ConnectionItem child = (ConnectionItem)this.container.getChildAt(i);
				if (child.data.id == data.id) {
					this.items.remove(i);
					this.container.removeView(child);
					this.layoutItems(this.getWidth(), this.getHeight());
					return;
				}
			}
		}
		
	}
	
	public void removeAllItems() {
		// No placement runs here, so the container keeps its last height until the next layout.
		this.items.clear();
		this.container.removeAllViews();
	}
	
	public void updateItem(ConnectionData data) {
		
		for (int i = 0; i < this.container.getChildCount(); i++) {
			
			if (this.bIsConnections) {
				ConnectionItem child = (ConnectionItem)this.container.getChildAt(i);
				if (child.data.id == data.id) {
					child.setData(data);
					return;
				}
			}
		}
	}
	
	private void layoutItems(int width, int height) {
	
		// Counts the columns that fit with a gap before each item and after the last. E.g. width
		// 1100, item 200 and spacing 40 give 1060/240 = 4 columns and startXPos (1100 - 960 -
		// 40)/2 = 50, so column 0 starts at x 90 and column 3 ends at 1010, leaving 90 px on each
		// side.
		int itemsPerRow = (width - this.itemSpacing) / (this.itemWidth + this.itemSpacing);
		int startXPos = (width - ((this.itemWidth + this.itemSpacing) * itemsPerRow) - this.itemSpacing) / 2;
		int column = 0;
		int row = 0;
		
		// Items fill a row left to right, then wrap to the next row.
		for (int i = 0; i < this.items.size(); i++) {
			final ViewGroup item = this.items.get(i);
			final int x = (this.itemWidth + this.itemSpacing) * column + startXPos + this.itemSpacing;
			final int y = (this.itemHeight + this.itemSpacing) * row + this.itemSpacing;
			
			// The animation shifts the item visually by this offset from where it sits now; the
			// real move happens when the animation ends.
			float xShift = x - item.getLeft();
			float yShift = y - item.getTop();
			TranslateAnimation shiftAnimation = new TranslateAnimation(
					Animation.ABSOLUTE, 
					0, 
					Animation.ABSOLUTE, 
					xShift,
					Animation.ABSOLUTE, 
					0, 
					Animation.ABSOLUTE, 
					yShift);
			shiftAnimation.setDuration(200);
			shiftAnimation.setRepeatCount(0);
			shiftAnimation.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {
				}
				
				public void onAnimationRepeat(Animation animation) {
				}
				
				public void onAnimationEnd(Animation animation) {

					item.setAnimation(null);
					// The item is actually placed in its target cell only after the 200 ms slide
					// finishes.
					item.layout(x, y, x + itemWidth, y + itemHeight);
				}
			});
			item.setAnimation(shiftAnimation);
			item.startAnimation(shiftAnimation);

			if (itemsPerRow == column + 1) {
				column = 0;
				row++;
			}
			else {
				column++;
			}
		}
		// Tall enough for every row, but never shorter than the grid, so the ScrollView scrolls
		// only when the rows overflow it.
		int containerHeight = (row + 1) * (this.itemHeight + this.itemSpacing) + this.itemSpacing;
		if (containerHeight < height) containerHeight = height;
		this.container.layout(0, 0, width, containerHeight);
	}
	
	@Override 
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The ScrollView fills the grid, and the items are then placed using the grid's own width
		// and height.
		this.scrollView.layout(0, 0, r - l, b - t);
		this.layoutItems(r - l, b - t);
	}
	
	private class ScrollContainer extends ViewGroup {
		public ScrollContainer(Context context) {
			super(context);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// do nothing here since the outer grid view will handle laying out the child views (connection items)
		}
	};
}
