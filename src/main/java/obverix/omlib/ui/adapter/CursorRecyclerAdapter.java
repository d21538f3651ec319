package obverix.omlib.ui.adapter;

import android.database.Cursor;
import android.provider.BaseColumns;

import java.util.TreeSet;

import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter backed by a Cursor, with an optional single header at position 0. Stable
 * item ids come from the _ID column, so every cursor given to it must have one.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected boolean cursorValid;
    protected Cursor cursor;
    protected int columnIdIndex;
    private TreeSet<Integer> sectionHeaders = new TreeSet<Integer>();

    public CursorRecyclerAdapter(Cursor cursor) {
        initCursor(cursor);
    }

    void initCursor(Cursor c) {
        boolean cursorPresent = c != null;
        cursor = c;
        cursorValid = cursorPresent;
        // getColumnIndexOrThrow throws IllegalArgumentException if _ID is missing. A null cursor
        // yields an empty adapter.
        columnIdIndex = cursorPresent ? c.getColumnIndexOrThrow(BaseColumns._ID) : -1;
        setHasStableIds(true);
    }

    public void addSectionHeaderItem() {
        // There is at most one header, always at position 0; repeated calls change nothing.
        if(sectionHeaders.size() == 0) {
            sectionHeaders.add(0);
            notifyDataSetChanged();
        }
    }

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        if (!cursorValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid," +
                    " make sure that you have set your OmlibContentProvider authority correctly");
        }
        // Header rows skip the cursor move. Other rows shift by the header count: for example,
        // position 3 with a header reads cursor row 2.
        if (!isSectionHeader(position) && !cursor.moveToPosition(position-sectionHeaders.size())) {
            throw new IllegalStateException("couldn't move cursor to position " + (position-sectionHeaders.size()));
        }
        onBindViewHolder(holder, cursor);
    }

    /**
     * Bind cursor to view holder, just as in {@link CursorAdapter}.
     *
     * @see CursorAdapter
     */
    public abstract void onBindViewHolder(VH holder,Cursor cursor);

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getItemCount() {
        if (cursorValid && cursor != null) {
            // For example, 5 cursor rows plus a header give 6 items.
            return cursor.getCount()+sectionHeaders.size();
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        if(cursorValid && cursor != null){
            // For the header, position 0 maps to row -1, so moveToPosition fails and the id is -1.
            if(cursor.moveToPosition(position-sectionHeaders.size())){
                return cursor.getLong(columnIdIndex);
            }
            return -1;
        }
        return -1;
    }

    public boolean isSectionHeader(int position) {
        return sectionHeaders.contains(position);
    }

    public int getPosition(Cursor cur) {
        return cur != null ? cur.getPosition() + sectionHeaders.size() : 0;
    }

    /**
     * Change the underlying cursor to a new cursor. If there is an existing cursor it will be
     * closed.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Swap in a new Cursor, returning the old Cursor.  Unlike
     * {@link #changeCursor(Cursor)}, the returned old Cursor is <em>not</em>
     * closed.
     */
    public Cursor swapCursor(Cursor newCursor) {
        // Passing the current cursor again returns null, so changeCursor closes nothing.
        if (newCursor == cursor) {
            return null;
        }
        // The count is taken before the swap, so the right number of rows can be reported as
        // removed.
        int oldItemCount = getItemCount();
        Cursor oldCursor = cursor;
        cursor = newCursor;
        if (newCursor != null) {
            columnIdIndex = newCursor.getColumnIndexOrThrow(BaseColumns._ID);
            cursorValid = true;
            notifyDataSetChanged();
        } else {
            columnIdIndex = -1;
            cursorValid = false;
            // Clearing the cursor reports all old rows, the header included, as removed.
            notifyItemRangeRemoved(0, oldItemCount);
        }
        return oldCursor;
    }


    /**
     * <p>Converts the cursor into a CharSequence. Subclasses should override this
     * method to convert their results. The default implementation returns an
     * empty String for null values or the default String representation of
     * the value.</p>
     *
     * @param cursor the cursor to convert to a CharSequence
     * @return a CharSequence representing the value
     */
    public CharSequence convertToString(Cursor cursor) {
        return cursor == null ? "" : cursor.toString();
    }

}
