package android.support.design.internal;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.view.menu.SubMenuBuilder;

public class b_2 extends SubMenuBuilder {
    public b_2(Context context, a_2 menu, MenuItemImpl item) {
        super(context, menu, item);
    }

    // Passes the change on to the parent menu as well
    @Override
    public void onItemsChanged(boolean visible) {
        super.onItemsChanged(visible);
        ((MenuBuilder) getParentMenu()).onItemsChanged(visible);
    }
}
