/*
 * Feeds a two-column grid of certificate fields, turning each name-value pair in the CertData into
 * two consecutive cells: the name at an even position and its value at the next odd one. getCount,
 * getItem and getView all map a cell position to its pair with position / 2. The selection index
 * set by setSelection colours the selected cell and the one after it blue with white text, and
 * every other cell is drawn white with black text. With no data the grid shows a single empty
 * cell.
 */
package com.velletix.goglobal;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * <p><b>Information:</b></p>
 * <li> Adapter showing the certificate's name-value pairs in two columns.
 * <li> A selected row highlights both its name and its value cell.
 */
public class CertGridAdapter extends BaseAdapter
{

	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	Context m_Context;
	UISSLDialog.CertData m_CertData;
	/**
	 * Starts at -2 so that neither it nor the following cell (-1) matches a real position; -1
	 * would highlight cell 0. An even selection highlights a whole pair, for example 4 lights
	 * cells 4 and 5, the third pair.
	 */
	int m_SelectionPosition;

	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public CertGridAdapter(Context context)
	{
		super();

		m_Context = context;
		m_CertData = null;
		m_SelectionPosition = -2;
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * <p><b>Information:</b></p>
	 * <li> Returns total number of grid cells (two per name-value pair)
	 * @return Number of cells for the certdata, or 1 when there is none.
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount()
	{
		if(m_CertData != null)
		{
			// Two cells per pair, so 3 fields give 6 cells.
			return m_CertData.data.size() * 2;
		}
		else
		{
			// Reports one cell when there is no data, and getView fills it with an empty label.
			return 1;
		}
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public Object getItem(int position)
	{
		if(m_CertData != null)
		{
			// Both cells of a pair return the pair's value, so positions 4 and 5 both give the
			// third entry's value.
			return m_CertData.data.get(position/2).value;
		}
		else
		{
			return null;
		}
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Even positions show a name, odd positions the matching value.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView t;
		// A recycled view keeps its styling, but its id, text and colours are set again below
		// because it may have shown a different position before.
		if(convertView == null)
		{
			t = new TextView(m_Context);
			t.setBackgroundColor(Color.WHITE);
			t.setTextColor(Color.BLACK);
			t.setEllipsize(TextUtils.TruncateAt.END);
			t.setSingleLine();
			t.setHeight(30);
			t.setId(position);
			if(m_CertData != null)
			{
				if(position % 2 == 0)
				{
					t.setText(m_CertData.data.get(position/2).name);
				}
				else
				{
					t.setText(m_CertData.data.get(position/2).value);
				}
			}
			else
			{
				t.setText("");
			}
		}
		else
		{
			t = (TextView)convertView;
			t.setId(position);
			if(m_CertData != null)
			{
				if(position % 2 == 0)
				{
					t.setText(m_CertData.data.get(position/2).name);
				}
				else
				{
					t.setText(m_CertData.data.get(position/2).value);
				}
			}
			else
			{
				t.setText("");
			}
		}
		// Colours are set after the text on both paths, so a recycled cell never keeps the
		// highlight of the position it showed before.
		if(m_SelectionPosition == position || m_SelectionPosition+1 == position)
		{
			t.setBackgroundColor(Color.BLUE);
			t.setTextColor(Color.WHITE);
		}
		else
		{
			t.setBackgroundColor(Color.WHITE);
			t.setTextColor(Color.BLACK);
		}

		return t;
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public void setSelection(int selection)
	{
		m_SelectionPosition = selection;
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public void setData(UISSLDialog.CertData data)
	{
		m_CertData = data;
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
}
