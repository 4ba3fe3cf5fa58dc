/*
 * Builds horizontal toolbars of buttons from JSON and lays them out inside a host container.
 * createToolbar parses a root toolbar and registers it in the shared static toolbarList under its
 * id, where getToolbar finds it later. createSubToolbar builds an unregistered nested toolbar, one
 * level deeper, with a close button. showToolbar attaches the toolbar to a container, building the
 * scroll view on the first call only. getToolbarWidth and onLayout share the fields itemWidth and
 * closeButtonWidth, so the layout pass first calls getToolbarWidth to refresh them from the host
 * panel width and screen density.
 */
package com.velletix.goglobal.gomax;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.velletix.goglobal.HostConnecter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GOMAXToolbar extends ViewGroup {

	Context					m_Context = null;
	HorizontalScrollView	scrollView = null;
	DummyContainerView		scrollContainer = null;
	TextView				closeButton = null;
	List<GOMAXToolbarItem> 	items = null;
	int						level = 0;
	int						itemWidth = 0;
	int						closeButtonWidth = 0;
	boolean 				isRootToolbar = true;
	float					xdpi = 0.0f;
	/**
	 * Shared by every instance and keyed by toolbar id; only createToolbar adds entries, so sub
	 * toolbars can't be found through getToolbar.
	 */
	static Map<Integer, GOMAXToolbar>		toolbarList = new HashMap<Integer, GOMAXToolbar>();
	
	public GOMAXToolbar(Context context) {
		super(context);
		
		m_Context = context;
		
		items = new ArrayList<GOMAXToolbarItem>();
		
		// xdpi comes from the default display's horizontal density and scales every item, spacing
		// and close button size below.
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) m_Context.getSystemService(Context.WINDOW_SERVICE);
    	wm.getDefaultDisplay().getMetrics(metrics);
    	xdpi = metrics.xdpi;
	}
	
	public void createToolbar(final int id, final String pszCustomToolbarData) {
		try {
			isRootToolbar = true;
			
			level = 0;

			// Line breaks are stripped before parsing, so a break inside a JSON string value is
			// lost rather than kept.
			String removedNewLines = pszCustomToolbarData.replace( "\r" , "" ).replace( "\n" , "" );

			JSONObject mainDataJsn = new JSONObject( removedNewLines );
			
			Map<String, Object> mainDataMap = deSerializeObject( mainDataJsn );
			
			// A missing RootToolbar or Items key still registers the toolbar, but with no items.
			if (mainDataMap.containsKey("RootToolbar")) {
				JSONObject toolbarDataJsn = (JSONObject) mainDataMap.get("RootToolbar");
						
				Map<String, Object> toolbarDataMap = deSerializeObject( toolbarDataJsn );
			
				if (toolbarDataMap.containsKey("Items")) {
					JSONArray itemListJson = (JSONArray) toolbarDataMap.get("Items");
					if( itemListJson != null ) {
						for (int i=0; i<itemListJson.length(); i++){
							JSONObject ob = itemListJson.getJSONObject(i);
							GOMAXToolbarItem item = this.createButton(deSerializeObject(ob), level);
							if (item != null) {
								items.add(item);
							}
						}	
					}
				}
			}
			
			// Keep track of all currently added toolbars
			toolbarList.remove(id);
			// This is reached only when parsing succeeds; a JSONException skips registration, so
			// the id keeps pointing to whatever toolbar was there before.
			toolbarList.put(id, this);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void createSubToolbar(Map<String, Object> toolbarDataMap, int level) {
		try {
			this.level = level;
			
			isRootToolbar = false;
			
			// The close button is added before the scroll view, which showToolbar adds later;
			// onLayout places each child by position, so this order doesn't affect where they
			// appear.
			closeButton = new TextView(m_Context);
			closeButton.setBackgroundColor(Color.TRANSPARENT);
			closeButton.setTextColor(Color.WHITE);
			closeButton.setGravity(Gravity.CENTER);
			closeButton.setText("X");
			closeButton.setOnClickListener(new View.OnClickListener() {
				 
                @Override
                public void onClick(View v) {
                	
            		// Passes this toolbar's own level, so the host removes the sub toolbar at this
            		// depth.
            		HostConnecter.m_GGHostConnecter.removeSubToolbars(level);
                }
			});
			
			this.addView(closeButton);
			
			if (toolbarDataMap.containsKey("Items")) {
				JSONArray itemListJson = (JSONArray) toolbarDataMap.get("Items");
				if( itemListJson != null ) {
					for (int i=0; i<itemListJson.length(); i++){
						JSONObject ob = itemListJson.getJSONObject(i);
						GOMAXToolbarItem item = this.createButton(deSerializeObject(ob), this.level);
						if (item != null) {
							items.add(item);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static GOMAXToolbar getToolbar(int id) {
		return toolbarList.get( id );
	}
	
	public void showToolbar(ViewGroup container) {
		if (container.getChildCount() > 0) {
			container.removeAllViews();
		}
		// A view can have only one parent, and addView would throw if the toolbar were still
		// attached to an earlier container.
		ViewGroup parent = (ViewGroup)this.getParent();
		if( parent != null ) {
			parent.removeView(this);
		}
		
		// The scroll view and item views are built on the first show only, so later shows reuse
		// them and items added after that first show are never displayed.
		if ( scrollView == null ) {
			scrollView = new HorizontalScrollView( m_Context );
			
			scrollContainer = new DummyContainerView( m_Context );
			scrollView.addView( scrollContainer );
			
			this.addView( scrollView );
			
			if ( items != null && !items.isEmpty() ) {
				for ( int i = 0; i < items.size(); i++ ) {
					GOMAXToolbarItem item = items.get(i);
					scrollContainer.addView( item );
				}
			}
		}
		
		container.addView(this);
	}
	
	private GOMAXToolbarItem createButton(Map<String, Object> data, int level) {
		int nPredefinedType = ((Integer) data.get("PredefinedType"));
		
		// Items of predefined type 1 get no button; returning null tells both callers to drop
		// them.
		if( nPredefinedType == 1 ) return null;
			
		GOMAXToolbarItem item = new GOMAXToolbarItem( m_Context );
		item.initToolbar(data, level);
		return item;
	}
	
	/**
	 * Makes a shallow copy: nested objects and arrays stay JSONObject and JSONArray, which is why
	 * callers cast them. A null object gives an empty map, and a failure partway through returns
	 * only the keys read before it.
	 */
	public static Map<String, Object> deSerializeObject(JSONObject object) {
		
		Map <String,Object> map = new HashMap <String,Object> ();
		
		if (object != null) {
			try {
		        Iterator<String> keysItr = object.keys();
		        
		        while(keysItr.hasNext()) {
		            String key = keysItr.next();
		            Object value = object.get(key);
		            map.put(key, value);
		        }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
	public int getToolbarWidth() {
		closeButtonWidth = 0;
		if ( !isRootToolbar ) {
			closeButtonWidth = (int) ( xdpi * 0.25 );
		}
		
		// Example at 160 dpi: spacing is 5, items are clamped to 70–110, and a sub toolbar's close
		// button is 40. A root toolbar with 4 items on a 500 px panel gives (495/4)-5 = 118,
		// clamped to 110, so it needs 115*4+5 = 465. A sub toolbar with 10 items gives (455/10)-5
		// = 40, raised to 70, and needs 755+40 = 795, capped at 500, so the items scroll.
		int availableSpaceTotal = HostConnecter.m_GGHostConnecter.m_HostPanel.getWidth();
		int availableSpaceForScroll = availableSpaceTotal - closeButtonWidth;
		int spaceNeededTotal = 0;
		if ( items != null && !items.isEmpty() ) {
			int maxItemWidth = (int) ( 110 * ( xdpi / 160 ) );	// on a 160 dpi display an item will be scaled to at most 110 pixels
			int minItemWidth = (int) ( 70 * ( xdpi / 160 ) );	// on a 160 dpi display an item will be scaled to at least 70 pixels
			int itemSpacing = (int) ( 5 * ( xdpi / 160 ) );
			
			// We calculating the space needed without the distance between the items
			itemWidth = ( (availableSpaceForScroll - itemSpacing) / items.size() ) - itemSpacing;
			itemWidth = itemWidth > maxItemWidth ? maxItemWidth : itemWidth;
			itemWidth = itemWidth < minItemWidth ? minItemWidth : itemWidth;
	
			// lets see if we need the scolling feature
			int spaceNeededForScrollContainer = ( ( itemWidth + itemSpacing) * items.size() ) + itemSpacing;
			spaceNeededTotal = spaceNeededForScrollContainer + closeButtonWidth;

			spaceNeededTotal = spaceNeededTotal > availableSpaceTotal ? availableSpaceTotal : spaceNeededTotal;
		}
		
		return spaceNeededTotal;
	}
	
	/**
	 * Its onLayout places nothing because GOMAXToolbar.onLayout measures and positions the items
	 * directly inside it.
	 */
	class DummyContainerView extends ViewGroup {
		
		public DummyContainerView(Context context) {
			super(context);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
		}
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// do nothing
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if ( !isRootToolbar ) {
			setMeasuredDimension( widthMeasureSpec, heightMeasureSpec);
		} else {
			if ( items != null && !items.isEmpty() ) {
				setMeasuredDimension( widthMeasureSpec, heightMeasureSpec);
			} else {
				// A root toolbar with no items is measured with a zero size spec, so it takes no
				// width.
				setMeasuredDimension( MeasureSpec.makeMeasureSpec( 0, MeasureSpec.EXACTLY ), heightMeasureSpec);	
			}
		}
	}

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	// Updates itemWidth and closeButtonWidth
    	getToolbarWidth();
    	
    	int availableSpaceForScroll = (r - l) - closeButtonWidth;
		int itemSpacing = (int) ( 5 * ( xdpi / 160 ) );

		scrollView.measure(MeasureSpec.makeMeasureSpec(availableSpaceForScroll, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((b - t), MeasureSpec.EXACTLY));
		scrollView.layout( 0, 0, availableSpaceForScroll, b - t );
		
		// The container gets the full width of all items, which is wider than the scroll view when
		// the items overflow, and that is what lets it scroll.
		int allItemsWidth = ( itemWidth + itemSpacing ) * items.size() + itemSpacing;
		scrollContainer.measure(MeasureSpec.makeMeasureSpec(allItemsWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((b - t), MeasureSpec.EXACTLY));
		scrollContainer.layout( 0, 0, allItemsWidth, b - t );
		
		if ( items != null && !items.isEmpty() ) {
			if ( !isRootToolbar ) {
				closeButton.measure(MeasureSpec.makeMeasureSpec(closeButtonWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((b - t), MeasureSpec.EXACTLY));
				// The close button is pinned to the right edge, inside the space left out of the
				// scroll view.
				closeButton.layout( (r - l)-closeButtonWidth, 0, (r - l), (b - t));
			}
					
	    	// At 160 dpi with itemWidth 110, the items start at x = 5, 120 and 235.
	    	int xCurPoint = itemSpacing;
			for (int i=0; i<items.size(); i++){
				GOMAXToolbarItem item = items.get(i);
				
				item.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((b - t), MeasureSpec.EXACTLY));
				
				item.layout( xCurPoint, 0, (itemWidth + xCurPoint), (b - t));
				
				// fitText runs after measure, so the item's image width is already known when it
				// shrinks the text.
				item.fitText(itemWidth);
				
				xCurPoint += itemWidth + itemSpacing;
			}
		}
    }
}
