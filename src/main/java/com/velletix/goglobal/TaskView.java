package com.velletix.goglobal;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

//--------------------------------------------------------------------
//TaskView - displays the list of currently active tasks in the host
//--------------------------------------------------------------------

public class TaskView extends ViewGroup 
{
	//-----------------------------------------------------------------
	// The interface for the delegate that returns control to the host 
	// connecter.
	//-----------------------------------------------------------------
	public interface TaskViewDelegate
	{
		void toggleTaskView();
		void removeTaskView();
	}
	
	//-----------------------------------------------------------------
	// Inner class to hold the background view.
	//-----------------------------------------------------------------
	public class TaskBackground extends View
	{
		HostConnecter hostConnecter = null;
		
		public TaskBackground(Context context) 
		{
			super(context);
			
			// Set the background color
			setBackgroundColor(Color.argb(128, 0, 0, 0));
			
			// Create a listener for background taps
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps do nothing until setHostConnecter has been called.
					if (hostConnecter != null)
						hostConnecter.toggleTaskView();				
				}
			});
		}
		
		//-----------------------------------------------------------------
		// The background needs to know about the host connecter so it
		// can close the task view if the user taps outside of it.
		//-----------------------------------------------------------------
		public void setHostConnecter(HostConnecter connecter)
		{
			hostConnecter = connecter;
		}
	};
	
	ScrollView scrollView;
	ScrollContainer container;
	TaskBackground backgroundView;
	List<TaskItemView> items;
	int itemHeight = 1;
	/**
	 * -1 means no item is highlighted.
	 */
	int activeWindowIndex = -1;
	
	public TaskViewDelegate delegate = null;

	public TaskView(Context context)
	{
		super(context);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		GoGlobalActivity.mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Each row is 0.30 inch tall: a 320 dpi screen gives 96 px.
		itemHeight = (int)(displayMetrics.ydpi * 0.30);
		items = new ArrayList<TaskItemView>();
		scrollView = new ScrollView(context);
		scrollView.setBackgroundColor(Color.argb(255, 150, 180, 210));
		container = new ScrollContainer(context);
		scrollView.addView(container);
		addView(scrollView);
		
		// Not added as a child here; callers reach it through getBackgroundView().
		backgroundView = new TaskBackground(context);
	}
	
	//-----------------------------------------------------------------
	// Clears the active window information - that is, do not show any
	// tasks in the task view menu as being currently active.
	//-----------------------------------------------------------------
	public void clearActiveWindow()
	{
		activeWindowIndex = -1;
	}
	
	//-----------------------------------------------------------------
	// Returns the background view object.
	//-----------------------------------------------------------------
	public TaskBackground getBackgroundView()
	{
		return backgroundView;
	}
	
	//-----------------------------------------------------------------
	// Finds an existing task item of the current host that matches the
	// windowId and sessionId
	//-----------------------------------------------------------------
	public TaskItemView findTaskItem(int windowId, int sessionId)
	{
		for(int i = 0; i < items.size(); ++i)
		{
			TaskItemView item = items.get(i);
			// Items belonging to another host never match, even with equal window and session ids.
			if(item.windowId == windowId && 
			   item.sessionId == sessionId &&
			   item.hostId.compareTo(GoGlobalActivity.mainActivity.currentHostId) == 0)
				return item;
		}
		return null;
	}

	//-----------------------------------------------------------------
	// Adds a new task (window) item to the task view menu.
	//-----------------------------------------------------------------
	public void addTaskItem(TaskItemView item) 
	{
		items.add(item);
		container.addView(item);

		// Only the item that brings the count to exactly nine shows the grid indicator; removals
		// leave its visibility as it is.
		if (items.size() == 9)
			item.gridIndicator.setVisibility(View.VISIBLE);
		
		layoutItems(getWidth(), getHeight());
	}

	//-----------------------------------------------------------------
	// Removes a task (window) item from the task view menu.
	//-----------------------------------------------------------------
	public void removeTaskItem(TaskItemView item) 
	{
		// Removing an item that is not in the list changes nothing but still re-lays out. An item
		// listed before the highlighted one moves the highlight's index down with it.
		int index = items.indexOf(item);
		if (index != -1 && index < activeWindowIndex)
			activeWindowIndex--;
		items.remove(item);
		container.removeView(item);
		layoutItems(getWidth(), getHeight());
	}

	//-----------------------------------------------------------------
	// Removes ALL items from the task view list.
	//-----------------------------------------------------------------
	public void clearTaskView() 
	{
		items.clear();
		container.removeAllViews();
	}
	
	//-----------------------------------------------------------------
	// Returns the height of the the TaskView in terms of the heights
	// needed for the individual items all stacked one on top of another.
	//-----------------------------------------------------------------
	public int getTasksHeight()
	{
		// Grows linearly: eight items at 96 px need 768 px.
		return itemHeight * items.size();
	}
	
	//-----------------------------------------------------------------
	// Activates the specific task (window). This will change
	// the color of the task item to indicated that the window is
	// currently active on the server (to the user).
	//-----------------------------------------------------------------
	public void activateWithWindowId(int windowId, int sessionId) 
	{
		for(int i = 0; i < items.size(); ++i)
		{
			TaskItemView item = items.get(i);
			if(item.windowId == windowId && 
			   item.sessionId == sessionId &&
			   item.hostId.compareTo(GoGlobalActivity.mainActivity.currentHostId) == 0)
			{
				// Only the index is stored; the highlight appears at the next layoutItems. With no
				// match the previous index stays.
				activeWindowIndex = i;
				break;
			}
		}
	}

	//-----------------------------------------------------------------
	// When the Task View menu is needs updated, this method is
	// called to lay out the individual task items.
	//-----------------------------------------------------------------
	void layoutItems(int width, int height)
	{
		// The container is at least as tall as the view, so items stack from the bottom: height
		// 500, row 100 and three items put them at y 400, 300 and 200.
		int heightNeededForItems = items.size() * itemHeight;
		if (heightNeededForItems < height)
			heightNeededForItems = height;
		
		container.layout(0, 0, width, heightNeededForItems);

		int curYPos = heightNeededForItems - itemHeight;					
		
		for (int i = 0; i < items.size(); ++i) 
		{
			TaskItemView item = items.get(i);
			item.layout(0, curYPos, width, curYPos + itemHeight);
			
			if (activeWindowIndex == i) 
			{
				item.setBackgroundColor(Color.argb(75, 0, 0, 0));
			}
			else 
			{
				item.setBackgroundColor(Color.WHITE);
			}

			curYPos -= itemHeight;
		}
		
		// Scrolls to the bottom, where the first added items sit.
		scrollView.fullScroll(View.FOCUS_DOWN);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
	    scrollView.layout(0, 0, r - l, b - t);
		layoutItems(r - l, b - t);
	}

	// Items are positioned by layoutItems(), not by the container itself
	private class ScrollContainer extends ViewGroup 
	{
		public ScrollContainer(Context context) 
		{
			super(context);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) 
		{
		}
	}
}
