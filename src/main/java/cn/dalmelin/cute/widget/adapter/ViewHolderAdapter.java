/*
 * A list adapter that inflates a row view and creates its holder only when the list passes no
 * recycled view, and keeps the holder as the view's tag. Every getView passes the position, view
 * and holder to onBindViewHolder. Subclasses fill mData and supply the three abstract methods.
 */
package cn.dalmelin.cute.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A BaseAdapter over mData that keeps one holder per row view.
 */
public abstract class ViewHolderAdapter<T, VH extends ViewHolderAdapter.ViewHolder> extends BaseAdapter {

    protected List<T> mData;

    public abstract View inflateItemView(Context context);

    public abstract VH onCreateViewHolder(View convertView);

    public abstract void onBindViewHolder(int position, View convertView, ViewGroup parent, VH holder);

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem is never reached before data is set.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflateItemView(parent.getContext());
            convertView.setTag(onCreateViewHolder(convertView));
        }
        // A recycled view already carries the holder made when it was first inflated, so lookups
        // happen once per row view.
        onBindViewHolder(position, convertView, parent, (VH) convertView.getTag());
        return convertView;
    }

    /**
     * Holds the looked-up views of one row; kept as the row view's tag.
     */
    public static class ViewHolder {
        public ViewHolder(View itemView) {
        }
    }
}
