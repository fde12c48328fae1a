/*
 * Text view used as a selection field. attachDataSource copies a list and shows the first
 * element's toString. A click builds a modal ListPopupWindow anchored to the view, listing each
 * item's toString. Picking a row stores its position, shows that item's text and closes the popup.
 * Nothing notifies callers of a pick, so they read getSelectedIndex when needed.
 */
package com.valletor.thermostat.view.nicespinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner-like text field: a click opens a drop-down list of the attached items.
 */
public class NiceSpinner extends TextView {

    private final List<Object> items = new ArrayList<>();
    /**
     * Also 0 when the list is empty, so a caller must check the list before using it as an index.
     */
    private int selectedIndex = 0;

    public NiceSpinner(Context context) {
        super(context);
        init();
    }

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NiceSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDropDown();
            }
        });
    }

    /** Replaces the items, selects the first one and shows it as the text. */
    public <T> void attachDataSource(List<T> items) {
        this.items.clear();
        // Elements are copied into this view's own list, so later changes to the caller's list are
        // not seen.
        this.items.addAll(items);
        selectedIndex = 0;
        setText(this.items.isEmpty() ? "" : this.items.get(0).toString());
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    private void showDropDown() {
        // An empty list opens no popup at all.
        if (items.isEmpty()) {
            return;
        }
        // Labels are rebuilt on every click from the current items, in the same order, so a row's
        // position is also its index in items.
        List<String> labels = new ArrayList<>();
        for (Object item : items) {
            labels.add(item.toString());
        }
        final ListPopupWindow popup = new ListPopupWindow(getContext());
        popup.setAnchorView(this);
        popup.setModal(true);
        popup.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, labels));
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                setText(items.get(position).toString());
                popup.dismiss();
            }
        });
        popup.show();
    }
}
