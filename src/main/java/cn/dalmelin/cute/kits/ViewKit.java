/*
 * Static view helpers. find returns findViewById's result as whatever View type the caller
 * assigns, inflate builds a layout with no parent, and findClick finds a view and sets its
 * listener.
 */
package cn.dalmelin.cute.kits;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * View lookups without casts, and inflating without a parent.
 */
public final class ViewKit {

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, int id) {
        // The cast to the erased T checks nothing here, so a wrong type fails with
        // ClassCastException at the caller's assignment.
        return (T) view.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    public static View inflate(Context context, int layout) {
        return LayoutInflater.from(context).inflate(layout, null);
    }

    public static <T extends View> T findClick(View view, int id, View.OnClickListener listener) {
        T child = find(view, id);
        child.setOnClickListener(listener);
        return child;
    }
}
