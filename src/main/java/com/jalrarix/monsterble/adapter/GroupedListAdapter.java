/*
 * Flattens a list of groups into the single position range a RecyclerView.Adapter needs: each
 * group takes a header, then its children, then an optional footer. Four parallel arrays map each
 * position to its group index, child index and header or footer flag. The arrays are rebuilt when
 * the adapter is attached, on each notifyDataSetChanged() through the observer it registers on
 * itself, and lazily while they are still null. View types -1 and -2 mark headers and footers, and
 * the create and bind callbacks dispatch on them to the subclass's methods.
 */
package com.jalrarix.monsterble.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * @param <H>  A ViewHolder class which will be shown before each group of child elements
 * @param <VH> A ViewHolder class which will show the elements
 * @param <F>  A ViewHolder class that will be shown after each group of child elements
 */
public abstract class GroupedListAdapter<H extends RecyclerView.ViewHolder, VH extends RecyclerView.ViewHolder, F extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Only onChanged() is handled, so item-range notifications leave the position index unchanged.
     */
    class DataObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            rebuild();
        }
    }

    /**
     * All four arrays have length itemCount and are replaced together by allocate().
     */
    private int[] groupIndexes = null;
    private int[] childIndexes = null;
    private boolean[] headerFlags = null;
    private boolean[] footerFlags = null;
    private int itemCount = 0;

    public GroupedListAdapter() {
        super();
        registerAdapterDataObserver(new DataObserver());
    }

    private void setItem(int index, boolean isHeader, boolean showFooter,
                         int groupIndex, int childIndex) {
        headerFlags[index] = isHeader;
        footerFlags[index] = showFooter;
        groupIndexes[index] = groupIndex;
        childIndexes[index] = childIndex;
    }

    private int computeItemCount() {
        int result = 0;
        final int grpCount = getGroupCount();
        for (int grpIndex = 0; grpIndex < grpCount; grpIndex++) {
            // Each group adds one header, its children and zero or one footer. Groups with 2 and 0
            // children, where only the first has a footer, give (2+1+1) + (0+1+0) = 5.
            result += (getChildCount(grpIndex)
                    + 1
                    + (hasFooter(grpIndex) ? 1 : 0));
        }
        return result;
    }

    /**
     * Trace for that example: position 0 is the header of group 0, positions 1 and 2 are its
     * children 0 and 1, position 3 is its footer, and position 4 is the header of group 1. Header
     * and footer entries store child index 0. The subclass callbacks must give the same answers as
     * in computeItemCount(), because the arrays were sized from that pass.
     */
    private void buildIndex() {
        int pos = 0;
        final int grpCount = getGroupCount();
        for (int grpIndex = 0; grpIndex < grpCount; grpIndex++) {
            setItem(pos, true, false, grpIndex, 0);
            pos++;
            for (int childIndex = 0; childIndex < getChildCount(grpIndex); childIndex++) {
                setItem(pos, false, false, grpIndex, childIndex);
                pos++;
            }
            if (hasFooter(grpIndex)) {
                setItem(pos, false, true, grpIndex, 0);
                pos++;
            }
        }
    }

    private void rebuild() {
        // Count first, because allocate() sizes the arrays from the count and buildIndex() then
        // fills them.
        itemCount = computeItemCount();
        allocate(itemCount);
        buildIndex();
    }

    private void allocate(int n) {
        groupIndexes = new int[n];
        childIndexes = new int[n];
        headerFlags = new boolean[n];
        footerFlags = new boolean[n];
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    protected int getChildType(int groupIndex, int childIndex) {
        // Any override must avoid -1 and -2, which onCreateViewHolder() treats as header and
        // footer.
        return -3;
    }

    protected abstract void bindChild(VH viewHolder, int groupIndex, int childIndex);

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
        rebuild();
    }

    @Override
    public int getItemViewType(int position) {
        // A null array means no rebuild has run yet.
        if (groupIndexes == null) rebuild();

        final int grpIndex = groupIndexes[position];
        final int childIndex = childIndexes[position];

        if (isHeader(position)) {
            return getHeaderType(grpIndex);
        } else if (isFooter(position)) {
            return getFooterType(grpIndex);
        } else {
            return getChildType(grpIndex, childIndex);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (isHeaderViewType(viewType)) {
            return createHeaderViewHolder(viewGroup, viewType);
        } else if (isFooterViewType(viewType)) {
            return createFooterViewHolder(viewGroup, viewType);
        } else {
            return createChildViewHolder(viewGroup, viewType);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The casts hold only while each position's reported type leads back to the matching
        // create method, so overrides of the header or footer type must keep isHeaderViewType()
        // and isFooterViewType() in step.
        final int grpIndex = groupIndexes[position];
        final int childIndex = childIndexes[position];

        if (isHeader(position)) {
            bindHeader((H) viewHolder, grpIndex);
        } else if (isFooter(position)) {
            bindFooter((F) viewHolder, grpIndex);
        } else {
            bindChild((VH) viewHolder, grpIndex, childIndex);
        }
    }

    protected abstract int getChildCount(int groupIndex);

    protected abstract VH createChildViewHolder(ViewGroup viewGroup, int viewType);

    protected abstract void bindFooter(F viewHolder, int groupIndex);

    protected abstract int getGroupCount();

    protected int getFooterType(int groupIndex) {
        return -2;
    }

    protected abstract F createFooterViewHolder(ViewGroup viewGroup, int viewType);

    protected abstract void bindHeader(H viewHolder, int groupIndex);

    protected int getHeaderType(int groupIndex) {
        return -1;
    }

    protected abstract H createHeaderViewHolder(ViewGroup viewGroup, int viewType);

    protected abstract boolean hasFooter(int groupIndex);

    public boolean isFooter(int position) {
        // Rebuilds lazily so a lookup before attachment still finds filled arrays.
        if (footerFlags == null) rebuild();
        return footerFlags[position];
    }

    protected boolean isFooterViewType(int viewType) {
        return (viewType == -2);
    }

    public boolean isHeader(int position) {
        if (headerFlags == null) rebuild();
        return headerFlags[position];
    }

    protected boolean isHeaderViewType(int viewType) {
        return (viewType == -1);
    }
}
