/*
 * Shows a menu builder's items in a popup at an anchor view with icons forced on, and narrows the
 * builder's two-method callback to a single selection method.
 */
package com.nornevik.wp.view.menu;

import android.content.Context;
import android.view.View;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;

/** ActionBarSherlock's popup menu at an anchor view, reporting picked items (sub-menu items too) to a CallBack. */
public class MenuPopupHelper extends com.actionbarsherlock.internal.view.menu.MenuPopupHelper {

    private final MenuBuilder mMenu;

    public MenuPopupHelper(Context context, MenuBuilder menu, View anchorView) {
        super(context, menu, anchorView);
        mMenu = menu;
        setForceShowIcon(true);
    }

    public void setCallBack(final CallBack callBack) {
        // Set on the builder itself, so it replaces any callback already there; the CallBack's
        // return value goes back as the selection result, and mode changes are ignored.
        mMenu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                return callBack.onMenuItemSelected(item);
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });
    }

    public interface CallBack {
        boolean onMenuItemSelected(MenuItem item);
    }
}
