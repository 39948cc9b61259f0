/*
 * Abstract list scroll listener that calls onLoadMore when the user scrolls to the end of the
 * loaded rows, then waits for the item count to grow before asking again. Call reset when the list
 * is emptied and loaded from the start.
 */
package com.soltavia.apiarybook.dialog;

import android.widget.AbsListView;

public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    private boolean loading = true;
    private int previousTotal = 0;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    // requests more items once the last visible row reaches the end of the loaded list
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A total larger than the last one seen means the previous load arrived. Example: 20
        // items, 10 visible, first visible 10 gives 20 - 10 <= 10, so the next load is requested.
        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
        }
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem)) {
            loading = true;
            onLoadMore();
        }
    }

    public void reset() {
        loading = true;
        previousTotal = 0;
    }

    public abstract void onLoadMore();

}
