/*
 * A single toolbar button that shows a name next to an optional image and is filled in from one
 * parsed item map by initToolbar. A click first sends each stored shortcut to the host screen as
 * key presses, then as releases in reverse order. If the item has a sub toolbar, the click then
 * asks the host connecter for a container one level deeper, sized by the sub toolbar's
 * getToolbarWidth, and shows the sub toolbar in it. The parent toolbar calls fitText during layout
 * to shrink the label until it fits the item width.
 */
package com.velletix.goglobal.gomax;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velletix.goglobal.HostConnecter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GOMAXToolbarItem extends RelativeLayout {

	Context					m_Context = null;
	ImageView				image = null;
	TextView				text = null;
	int						level = 0;
	String					name = null;
	List<String[]>			Shortcuts = null;
	GOMAXToolbar			subToolbar = null;
	boolean					bHasSubToolbar = false;
	boolean					hasImage = false;
	
	public GOMAXToolbarItem(Context context) {
		super(context);

   		this.m_Context = context;  		
   
   		this.setBackgroundColor( Color.TRANSPARENT );
   	  
   		image = new ImageView(context);
   		image.setBackgroundColor( Color.TRANSPARENT );
   	  	// The id 1 is the anchor that the text view's RIGHT_OF rule refers to below.
   	  	image.setId(1);
   	  	RelativeLayout.LayoutParams lpImage = new RelativeLayout.LayoutParams(
   	  			android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
   	  			android.view.ViewGroup.LayoutParams.FILL_PARENT);
   	  	
   	  	lpImage.addRule(RelativeLayout.CENTER_VERTICAL);
   	  	lpImage.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
   	  	this.addView(image, lpImage);

   	  	image.setVisibility(View.GONE);
   	  	
   	  	text = new TextView(context);
   	  	text.setBackgroundColor( Color.TRANSPARENT );
   	  	text.setTextColor( Color.WHITE );
   	  	text.setGravity( Gravity.CENTER );
  	  
   	  	RelativeLayout.LayoutParams lpText = new RelativeLayout.LayoutParams(
   	  			android.view.ViewGroup.LayoutParams.FILL_PARENT,
   	  			android.view.ViewGroup.LayoutParams.FILL_PARENT);
   	  	lpText.addRule(RelativeLayout.CENTER_VERTICAL);
   	  	lpText.addRule(RelativeLayout.RIGHT_OF, 1);
   	  	this.addView(text, lpText);
   	  	
	  	this.setOnClickListener( new View.OnClickListener() {
	  		public void onClick(View v) {
	  			// Each shortcut's codes go down in order and come up in reverse: {"17","67"} sends
	  			// 17 down, 67 down, 67 up, 17 up. Each entry must be a decimal integer string, or
	  			// parseInt throws.
	  			if ( HostConnecter.m_GGScreenView != null && Shortcuts != null ) {
	  				// For every shortcut
	  				for ( int s = 0; s < Shortcuts.size(); s++ ) {
	  		  			String[] ShortcutKeyCodes = Shortcuts.get( s );
	  		  	
	  		  			// Presing the key codes down
	  		  			for ( int i = 0; i < ShortcutKeyCodes.length; i++ ) {
	  		  				int code = Integer.parseInt( ShortcutKeyCodes[i] );	  		  				
	  		  				HostConnecter.m_GGScreenView.sendKeyCode( code, true );
	  		  			}
	  		  	
	  		  			// Releasing the key codes in reverse order
	  		  			for ( int i = ShortcutKeyCodes.length; i > 0 ; i-- ) {
	  		  				int code = Integer.parseInt( ShortcutKeyCodes[i-1] );
	  		  				HostConnecter.m_GGScreenView.sendKeyCode( code, false );
	  		  			}
	  		  		}
	  			}

	  	  	    
	  	  		// The sub toolbar is shown at level + 1, so the depth grows by one with each
	  	  		// nested button.
	  	  		if ( bHasSubToolbar && HostConnecter.m_GGHostConnecter != null ) {
	  	  			ViewGroup container = HostConnecter.m_GGHostConnecter.requestToolbarView( level + 1, subToolbar.getToolbarWidth() );
	  	  			subToolbar.showToolbar( container );
	  	  		}
	  		}
	  	});
	}
	
		public void initToolbar(Map<String, Object> data, int level) {
			try {
				this.level = level;
				
				name = (String) data.get("Name");
				if( name != null ) {
					text.setText( name );
				}
		
				JSONArray shortcutsDataArray = (JSONArray) data.get("Shortcuts");
				
				if ( shortcutsDataArray != null ) {
					// Create the shortcuts list if there are any shortcuts
					if ( shortcutsDataArray.length() > 0 ) {
						// The list is created only for a non-empty array, so an empty Shortcuts
						// array leaves it null and a click sends no keys.
						Shortcuts = new ArrayList<String[]>();
					}
					
					// For every shortcut
					for ( int s = 0; s < shortcutsDataArray.length(); s++ ) {
				  		// getJSONObject throws for an entry that isn't an object, which ends the
				  		// whole method in the catch below. Entries with no VirtualKeyCodes, or an
				  		// empty array of them, are skipped.
				  		JSONArray keyCodesJson = shortcutsDataArray.getJSONObject(s).optJSONArray("VirtualKeyCodes");
				  		
				  		if ( keyCodesJson != null && keyCodesJson.length() > 0 ) {
				  			String keyCodes = "";
				  			for ( int i = 0; i < keyCodesJson.length(); i++ ) {
				  				if ( i == keyCodesJson.length() - 1 ) {
				  					// The codes are joined with commas and split apart again, so
				  					// the array [17, 67] becomes "17,67" and then {"17","67"}.
				  					keyCodes = keyCodes + keyCodesJson.getString( i );
				  				} else {
				  					keyCodes = keyCodes + keyCodesJson.getString( i ) + ",";
				  				}
				  			}
				  			keyCodes.replace("[", "").replace("]", "");
				  			String[] ShortcutKeyCodes = keyCodes.split(",");
				  			
				  			Shortcuts.add( ShortcutKeyCodes );
				  		}
				  	}
				}
		
				if ( data.containsKey("Icon") == true ) {
				    hasImage = true;
				}	
		        
		        if ( data.containsKey("SubToolbar") ) {
	
					bHasSubToolbar = true;
			        
					JSONObject SubToolbarData = (JSONObject) data.get("SubToolbar");
			
			        subToolbar = new GOMAXToolbar( m_Context );
			        // The sub toolbar is built right away, and building it may nest further sub
			        // toolbars through their own items.
			        subToolbar.createSubToolbar( GOMAXToolbar.deSerializeObject( SubToolbarData ), level + 1 );
				}		        
		        
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
		
		public void fitText(int maxWidth) {
				if ( hasImage ) {
					// The image's measured width is taken out of the space before the text is
					// fitted.
					maxWidth -= image.getMeasuredWidth();
				}
				Paint fontPaint = new Paint();
				fontPaint.setTextSize( text.getTextSize() );
				float currentFontSize = fontPaint.getTextSize();
				float currentWidthNeeded = fontPaint.measureText( text.getText().toString() );
				
				// Shrink the font until the name fits, but not below 6 pixels
				while (currentWidthNeeded > maxWidth && currentFontSize > 6) {
					// The size drops 1 px at a time. If width grows in step with size, a name 150
					// px wide at 20 px against a 110 px limit ends at 14 px, where it is about 105
					// px wide.
					currentFontSize--;
					fontPaint.setTextSize( currentFontSize );
					currentWidthNeeded = fontPaint.measureText( text.getText().toString() );
				}
				
				// Paint sizes are in pixels, so the unit is set to pixels to keep the result from
				// being scaled again.
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontPaint.getTextSize() );
		}
}
