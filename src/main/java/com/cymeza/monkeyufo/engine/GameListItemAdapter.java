/*
 * Adapter that feeds GameListItem objects to an Android list, inflating one row layout for each
 * and letting the item fill it.
 */
package com.cymeza.monkeyufo.engine;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class GameListItemAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    private List<GameListItem> list;
    private int nItemLayoutResID;

    public GameListItemAdapter(final LayoutInflater inflater, final List<GameListItem> list, int nItemLayoutResID)
    {
        this.inflater = inflater;
        this.list = list;
        this.nItemLayoutResID = nItemLayoutResID;
    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Positions at or past the list size give null here and -1 from getItemId instead of
        // throwing.
        return position < list.size() ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) 
    {
        return position < list.size() ? list.get(position).nID : -1;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		GameListItem item = list.get(position);
		assert(item != null);
		
		// Recycled rows are reused as they are, and fonts are applied to every row again. fillData
		// must set all shown fields, since a reused row keeps the earlier item's content.
		if( convertView == null )
			convertView = inflater.inflate(nItemLayoutResID, parent, false);
		
		Utils.applyFontsToViewHierarchy(convertView);

        item.fillData(convertView);
		return convertView;
	}
}
