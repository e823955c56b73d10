/* Stand-in for mcxiaoke's android-popupmenu PopupMenuCompat (not served from a registry): on every API level
 * the app runs on it is the framework android.widget.PopupMenu, which this class wraps. */
package com.mcxiaoke.popupmenu;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

public class PopupMenuCompat {
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final PopupMenu mPopupMenu;

    public PopupMenuCompat(Context context, View anchor) {
        mPopupMenu = new PopupMenu(context, anchor);
    }

    /** Adds the items of a menu resource to the popup. */
    public void inflate(int menuRes) {
        mPopupMenu.inflate(menuRes);
    }

    public void setOnMenuItemClickListener(final OnMenuItemClickListener listener) {
        if (listener == null) {
            mPopupMenu.setOnMenuItemClickListener(null);
            return;
        }
        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return listener.onMenuItemClick(item);
            }
        });
    }

    public void show() {
        mPopupMenu.show();
    }
}
