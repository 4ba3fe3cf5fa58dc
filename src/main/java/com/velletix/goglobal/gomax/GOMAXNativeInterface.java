package com.velletix.goglobal.gomax;

import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velletix.goglobal.GoGlobalActivity;
import com.velletix.goglobal.HostConnecter;
import com.velletix.goglobal.HostScreenView;

/**
 * Entry points called from the native gomaxclient library. Each one posts its work to the UI
 * thread and returns before any view has changed.
 */
public class GOMAXNativeInterface {
	// Loads the .so with the native function.
	static {
		// A static initializer runs once, on first use of the class, so the library is loaded
		// before any native method is bound.
		System.loadLibrary("gomaxclient");	
	}
	
	/**
	 * Id of the toolbar last made current. -1 means none yet. It is only written inside runnables
	 * posted to the UI thread, so those writes never race each other.
	 */
	static int currentToolbarID = -1;
	
	/** This function uploads a new custom toolbar from the host (GoMax host) to the client (GoMax client).
    * @param customToolbarId This id is used to identify the toolbar. If available after this function finishes, the toolbar will be found with this id.
    * @param pszCustomToolbarData The custom toolbar data in json format. 
    */
	public static void uploadCustomToolbarToClient(final int customToolbarId, final String pszCustomToolbarData) {
		// Allways make calls to android from the main thread.
		GoGlobalActivity.mainActivity.runOnUiThread(new Runnable() {
		     public void run() {     
		    	 // Each upload builds a new toolbar. createToolbar registers it under the id and
		    	 // replaces any earlier toolbar with that id.
		    	 GOMAXToolbar newToolbarContainer = new GOMAXToolbar(HostScreenView.m_GlobalContextForNative);
		    	
				 newToolbarContainer.createToolbar(customToolbarId, pszCustomToolbarData);
				 // Data that does not parse registers nothing, and the toolbar shown stays.
				 if ( GOMAXToolbar.getToolbar(customToolbarId) != newToolbarContainer ) {
					 return;
				 }
		    	
				if ( HostConnecter.m_GGScreenView != null ) {
					RelativeLayout container = HostConnecter.m_GGScreenView.getGOMaxToolbarContainer();
					// If the screen view does not exist yet, the toolbar is still registered, and
					// focusChanged can show it later through getToolbar.
					newToolbarContainer.showToolbar(container);
				}
				
				// remove all sub toolbars from before (if there is a root toolbar change there is no case where we want to keep sub toolbars from before)
				if ( HostConnecter.m_GGHostConnecter != null ) {
					HostConnecter.m_GGHostConnecter.removeSubToolbars();
				}

				// Recording the id lets later focus events with the same id skip removing and
				// re-showing toolbars. A toolbar that was not shown is left for focusChanged to show.
				if ( HostConnecter.m_GGScreenView != null ) {
					currentToolbarID = customToolbarId;
				}
		    }
		});	
	}
			   
	/** This function sets a rect to an absolute position on the desktop to ensure that this rect will
    * be rendered fit on mobile. The rect may represent the caret in a textfield but this is not important.
	* The client decides if the rect will be zoomed or not. 
    * @param boundingRectX Is the rects x value on the desktop.
    * @param boundingRectY Is the rects y value on the desktop.
    * @param boundingRectWidth Is the rects width value on the desktop.
    * @param boundingRectHeight Is the rects height value on the desktop. 
    */
	public static void caretChanged (final int boundingRectX, final int boundingRectY, final int boundingRectWidth, final int boundingRectHeight) {
		// Allways make calls to android from the main thread.
		GoGlobalActivity.mainActivity.runOnUiThread(new Runnable() {
		     public void run() {     
		    	 // create a new element of type Rect with the boundingRect attributes and set it for panning
		    	 if ( HostConnecter.m_GGScreenView != null ) {
		    		 // Rect takes right and bottom edges, so width and height are added to the
		    		 // origin. For example, x=10 and width=30 give left 10 and right 40.
		    		 HostConnecter.m_GGScreenView.GOMAXPanRect( new Rect(boundingRectX, boundingRectY, boundingRectX + boundingRectWidth, boundingRectY + boundingRectHeight) );
		    	 }
		    }
		});
	}
	
	/** This function sets a rect to an absolute position on the desktop. If the client decides it, this rect will
	* be zoomed to and rendered fit on mobile. It also shows the toolbar belonging to the focused element.
    * @param isTextField Whether the focused element is a text field.
    * @param focusRectX Is the focus rects x value on the desktop.
    * @param focusRectY Is the focus rects y value on the desktop.
    * @param focusRectWidth Is the focus rects width value on the desktop.
    * @param focusRectHeight Is the focus rects height value on the desktop.
    * @param topParentRectX Is the top parent rects x value on the desktop.
    * @param topParentRectY Is the top parent rects y value on the desktop.
    * @param topParentRectWidth Is the top parent rects width value on the desktop.
    * @param topParentRectHeight Is the top parent rects height value on the desktop.
    * @param customToolbarId The id of the toolbar for the focused element.
    */
	public static void focusChanged (final boolean isTextField, 
								     final int focusRectX, final int focusRectY, final int focusRectWidth, final int focusRectHeight,
				 				     final int topParentRectX, final int topParentRectY, final int topParentRectWidth, final int topParentRectHeight,
									 final int customToolbarId) {
		// Allways make calls to android from the main thread.
		GoGlobalActivity.mainActivity.runOnUiThread(new Runnable() {
		     public void run() {     
		    	 // create a new element of type Rect with the boundingRect attributes and set it for focusing
		    	 Rect boundingRect = new Rect(focusRectX, focusRectY, focusRectX + focusRectWidth, focusRectY + focusRectHeight);
		    	 Rect topParentRect = new Rect(topParentRectX, topParentRectY, topParentRectX + topParentRectWidth, topParentRectY + topParentRectHeight);
		    	 if ( HostConnecter.m_GGScreenView != null ) {
		    		 HostConnecter.m_GGScreenView.GOMAXFocusRect( boundingRect, topParentRect, isTextField );
		    	 }
		    	 
		    	 // Check if the new toolbar id is different from the last focused one 
		    	 if ( currentToolbarID != customToolbarId ) {	    	 
					 // If either object is null, currentToolbarID stays unchanged, so the next
					 // focus event with this id tries the switch again.
					 if ( HostConnecter.m_GGScreenView != null && HostConnecter.m_GGHostConnecter != null ) {
						 ViewGroup container = HostConnecter.m_GGScreenView.getGOMaxToolbarContainer();
						 
						 // remove all sub toolbars from before (if there is a root toolbar change there is no case where we want to keep sub toolbars from before)
						 HostConnecter.m_GGHostConnecter.removeSubToolbars();
							
						 // This is set before the lookup, so an id with no registered toolbar also
						 // counts as current. Repeated focus on that id then does not clear the
						 // container again.
						 currentToolbarID = customToolbarId;
		    	
						 // Look up the toolbar registered for this id
						 GOMAXToolbar newToolbar = GOMAXToolbar.getToolbar(customToolbarId);
		    	
						 if ( newToolbar != null ) {
							// showToolbar empties the container itself before adding this toolbar.
							newToolbar.showToolbar(container);
						 } else if ( container.getChildCount() > 0 ) {
							 // No toolbar for the focused item, clear the container
							 container.removeAllViews();
						 }
					 }
		    	 }
		     }
		});	
	}
	 
	/** This function is called when the text selection on the desktop changes. It is not handled by this client.
    * @param textSelectionBoundingRectCount Is the textSelectionBoundingRectCount value on the desktop. If it is 0, there is no text selected.
    * @param firstBoundingRectX Is the first element of the textSelectionBoundingRectX arrays.
    * @param firstBoundingRectY Is the first element of the textSelectionBoundingRectY arrays.
    * @param firstBoundingRectWidth Is the first element of the textSelectionBoundingRectWidth arrays.
    * @param firstBoundingRectHeight Is the first element of the textSelectionBoundingRectHeight arrays.
    * @param lastBoundingRectX Is the last element of the textSelectionBoundingRectX arrays.
    * @param lastBoundingRectY Is the last element of the textSelectionBoundingRectY arrays;
    * @param lastBoundingRectWidth Is the last element of the textSelectionBoundingRectWidth arrays;
    * @param lastBoundingRectHeight Is the last element of the textSelectionBoundingRectHeight arrays.
    */
	public static void textSelectionChanged (int textSelectionBoundingRectCount,
											 int firstBoundingRectX, int firstBoundingRectY, int firstBoundingRectWidth, int firstBoundingRectHeight,
											 int lastBoundingRectX, int lastBoundingRectY, int lastBoundingRectWidth, int lastBoundingRectHeight) {
		// Selection changes are not acted on. All arguments are ignored.
		return;
	}
}
