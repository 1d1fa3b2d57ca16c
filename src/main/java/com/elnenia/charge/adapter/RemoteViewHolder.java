/*
 * Holds the two text views of an address row, kept as the row's tag by RemoteAdapter.
 */
package com.elnenia.charge.adapter;

import android.widget.TextView;

class RemoteViewHolder {
    public TextView actionText;
    public TextView addressText;
}
