/*
 * Keeps a RecyclerView and a separate empty-state view in step, so that only one of them is
 * visible at a time. The adapter data observer is registered in setAdapter and re-evaluates
 * visibility on every full change, insert or remove. It does so immediately and again 10 ms later
 * through a main-looper handler that holds this view only weakly. When GroupFragment.productModel
 * is one of two specific models, the empty view is shown and the list hidden whatever the item
 * count. setEmptyView and setAdapter each trigger an evaluation, so they can be called in either
 * order.
 */
package com.jalrarix.monsterble.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.jalrarix.monsterble.fragment.GroupFragment;
import com.ti.ble.protocol.MonsterProductModelAttr;

import java.lang.ref.WeakReference;

public class EmptyRecyclerView extends RecyclerView {
    /**
     * Stays null until setEmptyView is called; while it is null, or no adapter is set,
     * updateEmptyState leaves both views' visibility untouched.
     */
    private View emptyView;

    private final AdapterDataObserver adapterDataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            // Re-check the empty state now and once more shortly afterwards.
            updateEmptyState();
            // The message's what value is ignored: handleMessage just re-runs updateEmptyState on
            // the main thread.
            refreshHandler.sendEmptyMessageDelayed(0, 10);
        }

        // Inserts and removes go through the same re-check; moves and in-place item changes keep
        // AdapterDataObserver's default no-op, since they cannot change the item count.
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onChanged();
        }
    };

    private final RefreshHandler refreshHandler = new RefreshHandler(this);

    /**
     * Static, holding a WeakReference, so queued delayed messages do not keep a detached view
     * alive; once the view is collected, pending messages do nothing.
     */
    private static class RefreshHandler extends Handler {
        private final WeakReference<EmptyRecyclerView> viewRef;

        private RefreshHandler(EmptyRecyclerView view) {
            super(Looper.getMainLooper());
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            EmptyRecyclerView view = viewRef.get();
            if (view == null) return;
            view.updateEmptyState();
        }
    }

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void updateEmptyState() {
        if (emptyView != null && getAdapter() != null) {
            final boolean emptyViewVisible = getAdapter().getItemCount() == 0;
            // These two product models force the empty view on, even when the adapter has items.
            if(GroupFragment.productModel == MonsterProductModelAttr.RetroAndDecora
                    || GroupFragment.productModel == MonsterProductModelAttr.LiuRetro) {
                emptyView.setVisibility(View.VISIBLE);
                setVisibility(View.GONE);
            }else{
                // The list and the empty view always get opposite visibilities, e.g. 0 items shows
                // the empty view and hides the list.
                emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
                setVisibility(emptyViewVisible ? GONE : VISIBLE);
            }
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        final Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            // Unregister first so that the replaced adapter's later notifications no longer toggle
            // this view.
            oldAdapter.unregisterAdapterDataObserver(adapterDataObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterDataObserver);
        }
        updateEmptyState();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyState();
    }

}
