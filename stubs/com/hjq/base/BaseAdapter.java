// Stand-in for the base library (com.hjq.base): only the members this app calls.
package com.hjq.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.base.action.ResourcesAction;

/**
 * A RecyclerView adapter whose view holders inflate their own layout and bind themselves by
 * position. Item clicks and long clicks go to the listeners set before the adapter is attached.
 */
public abstract class BaseAdapter<VH extends BaseAdapter<?>.ViewHolder> extends RecyclerView.Adapter<VH>
        implements ResourcesAction {

    private final Context mContext;
    /** The list this adapter is attached to; rows are inflated into it. */
    private RecyclerView mRecyclerView;
    private OnItemClickListener mItemClickListener;
    private OnItemLongClickListener mItemLongClickListener;

    public BaseAdapter(Context context) {
        mContext = context;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.onBindView(position);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        mRecyclerView = null;
    }

    /** Must be set before the adapter is given to its RecyclerView: holders wire it when created. */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    /** Must be set before the adapter is given to its RecyclerView: holders wire it when created. */
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mItemLongClickListener = listener;
    }

    /**
     * The row lookups of {@link ViewHolder}. They live in this non-generic class so that a holder
     * written against the raw type ({@code extends BaseAdapter.ViewHolder}) keeps the generic
     * findViewById: members declared in a raw type itself are erased, inherited ones are not.
     */
    abstract static class RowHolder extends RecyclerView.ViewHolder {

        RowHolder(View itemView) {
            super(itemView);
        }

        public final View getItemView() {
            return itemView;
        }

        public final <V extends View> V findViewById(@IdRes int id) {
            return itemView.findViewById(id);
        }
    }

    public abstract class ViewHolder extends RowHolder {

        /**
         * Inflates the row layout. A RecyclerView always asks for holders with itself as the
         * parent, so the row is inflated against the list the adapter is attached to and keeps
         * its layout parameters.
         */
        public ViewHolder(@LayoutRes int layoutId) {
            super(LayoutInflater.from(mContext).inflate(layoutId, mRecyclerView, false));
            if (mItemClickListener != null) {
                itemView.setOnClickListener(view -> {
                    int position = getLayoutPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        mItemClickListener.onItemClick(mRecyclerView, view, position);
                    }
                });
            }
            if (mItemLongClickListener != null) {
                itemView.setOnLongClickListener(view -> {
                    int position = getLayoutPosition();
                    return position != RecyclerView.NO_POSITION
                            && mItemLongClickListener.onItemLongClick(mRecyclerView, view, position);
                });
            }
        }

        public abstract void onBindView(int position);
    }

    public interface OnItemClickListener {

        void onItemClick(RecyclerView recyclerView, View itemView, int position);
    }

    public interface OnItemLongClickListener {

        boolean onItemLongClick(RecyclerView recyclerView, View itemView, int position);
    }
}
