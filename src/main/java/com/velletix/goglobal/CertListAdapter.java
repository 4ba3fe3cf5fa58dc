/*
 * Feeds a single-column list of certificate names, one row per string in the list passed to
 * setData. Each row is a plain text view; the row at the selected index is drawn on white and all
 * others on light gray. Without data the list shows one placeholder row reading Certificate.
 * getItem returns null for every position, so callers work with row indexes.
 */
package com.velletix.goglobal;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CertListAdapter extends BaseAdapter
{

	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	Context m_Context;
	/**
	 * Public so callers can read the names directly; setData stores a reference to the caller's
	 * list, not a copy.
	 */
	public ArrayList<String> m_CertNames;
	int m_SelectionPosition;

	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public CertListAdapter(Context context)
	{
		super();

		m_Context = context;
		m_CertNames = null;
		// -1 matches no row, so nothing is highlighted until setSelection is called.
		m_SelectionPosition = -1;
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public int getCount()
	{
		if(m_CertNames != null)
		{
			return m_CertNames.size();
		}
		else
		{
			// One row when no names are set, which getView shows as the placeholder.
			return 1;
		}
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public Object getItem(int position)
	{
		return null;
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * The selected certificate name is shown on white, the others on light gray.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView t;
		if(convertView == null)
		{
			t = new TextView(m_Context);
			t.setBackgroundColor(Color.LTGRAY);
			t.setTextColor(Color.BLACK);
			if(m_CertNames != null)
				t.setText(m_CertNames.get(position));
			else
				t.setText("Certificate");
		}
		else
		{
			t = (TextView)convertView;
			if(m_CertNames != null)
				t.setText(m_CertNames.get(position));
			else
				t.setText("Certificate");
		}
		// The background is reset on every call, so a recycled row loses any old highlight.
		if(m_SelectionPosition == position)
			t.setBackgroundColor(Color.WHITE);
		else
			t.setBackgroundColor(Color.LTGRAY);

		return t;
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public void setSelection(int selection)
	{
		// Only stores the index; no refresh of the list is requested here.
		m_SelectionPosition = selection;
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public void setData(ArrayList<String> data)
	{
		m_CertNames = data;
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
}
