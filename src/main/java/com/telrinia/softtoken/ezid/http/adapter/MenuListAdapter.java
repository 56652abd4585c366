/*
 * Shows an array of strings as list rows, each inflated from menu_list_item with its text placed
 * in menuItemTextView.
 */
package com.telrinia.softtoken.ezid.http.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.fennevio.ia.token.generic.R;

/**
 * The rows of the OTP menu and the options: one line of text each.
 */
public final class MenuListAdapter extends ArrayAdapter<String> {

    public MenuListAdapter(Context context, String[] items) {
        super(context, R.layout.menu_list_item, R.id.menuItemTextView, items);
    }
}
