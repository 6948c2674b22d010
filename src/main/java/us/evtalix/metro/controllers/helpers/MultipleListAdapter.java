package us.evtalix.metro.controllers.helpers;

import android.util.Pair;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Flattens titled groups into one list, with each non-empty group shown as a title row followed by
 * its items.
 */
public abstract class MultipleListAdapter<E> extends BaseAdapter {

	protected boolean showWhenEmpty = false;
	
	protected List<Pair<String, List<E>>> lists = null;
	
	/**
	 * Each pair is a group title and its items. The list is held as given, not copied.
	 */
	public MultipleListAdapter(List<Pair<String, List<E>>> lists) {
		this.lists = lists;
	}

	@Override
	public int getCount() {
		int count = 0;
		
		for (Pair<String, List<E>> list: lists)
		{			
			// Empty groups add no rows, not even a title.
			if (list.second.size() > 0)
			{
				// Add 1 for the group title
				count += list.second.size() + 1;
			}
		}
		
		// Reports one row when there are no items, so an empty view can still be shown.
		if (showWhenEmpty && count == 0)
			count = 1;
		
		return count;
	}

	/**
	 * Returns the list, group name of the given position 
	 * 
	 * @param position - The position of the items
	 * @return A pair of the group name and the item (item is null if a group label)
	 */
	protected Pair<String, E> getListItem(int position) {
		// Walks the groups, subtracting each non-empty group's size plus one. For example, with
		// groups of 2 and 3 items, position 4 becomes 1 in the second group, which is its first
		// item. The one row shown when there are no items is a label of no group; null past the end.
		int current_position = position;
		
		for (Pair<String, List<E>> list: lists)
		{
			if (list.second.size() == 0)
				continue;
			else if (current_position == 0)
				return new Pair<String, E>(list.first, null);
			else if (current_position < list.second.size() + 1)
				return new Pair<String, E>(list.first, list.second.get(current_position - 1));
			else
				current_position -= (list.second.size() + 1);
		}
		
		return showWhenEmpty && position == 0 ? new Pair<String, E>(null, null) : null;
	}
	
	@Override
	public Object getItem(int position) {
		Pair<String, E> row = getListItem(position);
		Object value = row.second;
		if (row.second == null)
			value = row.first;
		
		return value;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Title rows are disabled, so not every row is enabled.
	 */
	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		Pair<String, E> row = getListItem(position);
		// Only item rows are enabled, since title rows have a null item.
		return row.second != null;
	}
	
}
