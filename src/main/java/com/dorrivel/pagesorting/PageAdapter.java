/*
 * Feeds a list of Page objects to a RecyclerView, one PageView per item, and removes or reorders
 * entries on request while sending the matching change notifications so the list can animate. The
 * adapter keeps the list it was given rather than a copy, so removePage and movePage also change
 * the caller's list. A drag view can be stored with setDragView and later restored to full opacity
 * and released by clearDragView.
 */
package com.dorrivel.pagesorting;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class PageAdapter extends RecyclerView.Adapter<PageAdapter.PageViewHolder> {

    private List<Page> pages;
    private PageView dragView;
    private int dragPosition = 0;
    public PageAdapter(List<Page> pages) {
        this.pages = pages;
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    @Override
    public void onViewRecycled(PageViewHolder holder) {
        // A recycled holder may be bound to a different page next, so it is made visible again
        // whatever visibility it was left with.
        super.onViewRecycled(holder);
        holder.pageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBindViewHolder(final PageViewHolder viewHolder, final int position) {
        final Page page = pages.get(position);
        viewHolder.pageView.setPage(page);
    }

    public void setDragView(PageView view) {
        dragView = view;
    }

    public void removePage(Page page) {
        // Pages are located with indexOf, so a page not in the list is ignored and no notification
        // is sent.
        int idx = pages.indexOf(page);
        if (idx >= 0) {
            pages.remove(idx);
            notifyItemRemoved(idx);
        }
    }

    public void movePage(Page from, Page to) {
        int fromIdx = pages.indexOf(from);
        int toIdx = pages.indexOf(to);
        if (toIdx >= 0 && fromIdx != toIdx) {
            // Removing first and then inserting at toIdx leaves the page at index toIdx in the
            // final list: moving A onto C in [A,B,C,D] gives fromIdx 0 and toIdx 2, then [B,C,D],
            // then [B,C,A,D], which matches notifyItemMoved(0, 2).
            pages.remove(fromIdx);
            pages.add(toIdx, from);
            notifyItemMoved(fromIdx, toIdx);
        }
    }

    public int indexOfPage(Page page) {
        return pages.indexOf(page);
    }

    public PageViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        PageView view = new PageView(viewGroup.getContext());
        return new PageViewHolder(view);
    }

    public void clearDragView() {
        // The null check makes repeated calls harmless, since the reference is dropped after the
        // first reset.
        if (dragView != null) {
            dragView.setAlpha(1f);
            dragView.invalidate();
            dragView = null;
        }
    }

    public boolean isFirst(Page page) {
        return indexOfPage(page) == 0;
    }

    public static class PageViewHolder extends RecyclerView.ViewHolder {
        protected PageView pageView;

        public PageViewHolder(View itemView) {
            super(itemView);
            // The cast holds for holders built by createHolder, which always passes a PageView.
            pageView = (PageView) itemView;
        }
    }

}
