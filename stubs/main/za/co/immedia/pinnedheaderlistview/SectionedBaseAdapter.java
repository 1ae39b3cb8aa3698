/*
 * Flattens the sections into one list, each section taking one header row plus its items, so a
 * position is found by subtracting each section's row count in turn. For example, with sections of
 * 2 and 3 items, position 4 is section 1's header. Header rows give view type 0, a null item and
 * id -1.
 */
package za.co.immedia.pinnedheaderlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Replacement of the pinned-header list library (not served): an adapter of sections, each a header
 * row followed by its item rows, flattened into one list.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {
    private static final int HEADER = 0, ITEM = 1;

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    @Override
    public final int getCount() {
        int n = 0;
        for (int s = 0; s < getSectionCount(); s++) n += 1 + getCountForSection(s);
        return n;
    }

    /** The section of a list position. */
    public final int getSectionForPosition(int position) {
        for (int s = 0; s < getSectionCount(); s++) {
            int rows = 1 + getCountForSection(s);
            if (position < rows) return s;
            position -= rows;
        }
        return -1;
    }

    /** The row within its section of a list position; -1 for the section header. */
    public final int getPositionInSectionForPosition(int position) {
        for (int s = 0; s < getSectionCount(); s++) {
            int rows = 1 + getCountForSection(s);
            if (position < rows) return position - 1;
            position -= rows;
        }
        return -1;
    }

    public final boolean isSectionHeader(int position) {
        return getPositionInSectionForPosition(position) == -1;
    }

    @Override
    public final Object getItem(int position) {
        int s = getSectionForPosition(position), p = getPositionInSectionForPosition(position);
        return p < 0 ? null : getItem(s, p);
    }

    @Override
    public final long getItemId(int position) {
        int s = getSectionForPosition(position), p = getPositionInSectionForPosition(position);
        return p < 0 ? -1 : getItemId(s, p);
    }

    @Override
    public final int getViewTypeCount() {
        return 2;
    }

    @Override
    public final int getItemViewType(int position) {
        return isSectionHeader(position) ? HEADER : ITEM;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int s = getSectionForPosition(position), p = getPositionInSectionForPosition(position);
        return p < 0 ? getSectionHeaderView(s, convertView, parent) : getItemView(s, p, convertView, parent);
    }
}
