/*
 * Wraps the caller's adapter in HeaderAdapter, which puts one row of cells before the real items
 * for each header and shifts every later position back by that count before delegating. The first
 * cell of a header row returns a HeaderContainer measured to the grid's full inner width; the
 * other cells of that row return RowFillers that copy its measured height. The header list is
 * shared with the adapter, and adding or removing a header clears the cached containers and
 * notifies observers, so the grid rebuilds.
 */
package com.quavatra.base.view;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView with header views. Each header takes one full row, numColumns positions: the header
 * in the row's first cell (drawn full width), empty cells after it. Header positions are not
 * enabled, so they give no item click; the adapter's item i is at position
 * getHeaderViewsCount() * numColumns + i.
 */
public class HeaderFooterGridView extends GridView {
    // Set by setNumColumns from GridView's constructor: no initializer, or it would be reset.
    private int columns;
    /**
     * Read by HeaderAdapter on every call, and the list order is the row order of the headers.
     */
    private List<View> headers = new ArrayList<>();
    private HeaderAdapter headerAdapter;

    public HeaderFooterGridView(Context context) {
        super(context);
    }

    public HeaderFooterGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderFooterGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        // Cached for the position arithmetic in HeaderAdapter; 0 or a negative value such as
        // AUTO_FIT counts as one column in columnCount.
        columns = numColumns;
    }

    public void addHeaderView(View view) {
        headers.add(view);
        // Before setAdapter there is nothing to notify, and the new wrapper counts all headers
        // added so far as soon as it is created.
        if (headerAdapter != null) {
            headerAdapter.notifyHeadersChanged();
        }
    }

    public void removeHeaderView(View view) {
        // A view that is not a header is ignored and the grid is left as it was.
        if (!headers.remove(view)) {
            return;
        }
        // Free the view from its row container, so it can be added again
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (headerAdapter != null) {
            headerAdapter.notifyHeadersChanged();
        }
    }

    public int getHeaderViewsCount() {
        return headers.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter also drops the wrapper, so later header changes notify nothing.
        headerAdapter = adapter == null ? null : new HeaderAdapter(adapter);
        super.setAdapter(headerAdapter);
    }

    private int columnCount() {
        // With 3 columns and 2 headers, headerCells is 6 and adapter item 0 sits at position 6.
        return columns > 0 ? columns : 1;
    }

    /**
     * Row container of a header: measured at the grid's full width.
     */
    private class HeaderContainer extends FrameLayout {
        HeaderContainer(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the width from the grid rather than the cell's spec, so the header spans all
            // columns minus the grid's horizontal padding.
            int width = HeaderFooterGridView.this.getMeasuredWidth() - HeaderFooterGridView.this.getPaddingLeft()
                    - HeaderFooterGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * Empty cell after a header. GridView takes a row's height from its last cell, so it is as
     * tall as the header.
     */
    private static class RowFiller extends View {
        private final View container;

        RowFiller(Context context, View container) {
            super(context);
            this.container = container;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width follows the cell, while height is the container's last measured height, used
            // as it is.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), container.getMeasuredHeight());
        }
    }

    private class HeaderAdapter implements ListAdapter {
        private final ListAdapter adapter;
        private final DataSetObservable observable = new DataSetObservable();
        private final List<View> containers = new ArrayList<>();

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Every container is dropped because after a removal a row index can point at a different
         * header.
         */
        void notifyHeadersChanged() {
            containers.clear();
            observable.notifyChanged();
        }

        private int headerCells() {
            return headers.size() * columnCount();
        }

        private View container(int row) {
            // Pads the cache with nulls up to row so set() can be used; containers are built
            // lazily for each row and reused by later getView calls.
            while (containers.size() <= row) {
                containers.add(null);
            }
            View container = containers.get(row);
            if (container == null) {
                FrameLayout frame = new HeaderContainer(getContext());
                View header = headers.get(row);
                // A header still held by an older container is detached first, since a view can
                // have only one parent.
                if (header.getParent() instanceof ViewGroup) {
                    ((ViewGroup) header.getParent()).removeView(header);
                }
                frame.addView(header);
                containers.set(row, frame);
                container = frame;
            }
            return container;
        }

        @Override
        public int getCount() {
            return headerCells() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            int cells = headerCells();
            return position < cells ? null : adapter.getItem(position - cells);
        }

        @Override
        public long getItemId(int position) {
            int cells = headerCells();
            return position < cells ? -1 : adapter.getItemId(position - cells);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int cells = headerCells();
            if (position >= cells) {
                return adapter.getView(position - cells, convertView, parent);
            }
            // With 3 columns and 6 header cells, position 3 gets row 1's container and position 4
            // (row 1, column 1) gets a filler sized from it.
            View container = container(position / columnCount());
            if (position % columnCount() == 0) {
                return container;
            }
            return new RowFiller(getContext(), container);
        }

        @Override
        public int getItemViewType(int position) {
            int cells = headerCells();
            if (position < cells) {
                // GridView's recycler keeps no views of this negative type, so header containers
                // and fillers are never handed back to the wrapped adapter as convertView.
                return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
            }
            return adapter.getItemViewType(position - cells);
        }

        @Override
        public int getViewTypeCount() {
            // Header cells use the negative header type, so they need no slot of their own in this
            // count.
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list ask isEnabled for each position, and that is how
            // header cells stay unclickable.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int cells = headerCells();
            // Header cells are never enabled; real items keep the wrapped adapter's answer.
            return position >= cells && adapter.isEnabled(position - cells);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers are registered on both sources: header changes come through observable,
            // and the wrapped adapter's data changes reach the grid directly.
            observable.registerObserver(observer);
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observable.unregisterObserver(observer);
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
