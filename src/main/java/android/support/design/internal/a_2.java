package android.support.design.internal;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.SubMenu;

/**
 * Menu whose submenus are always b_2 instances, so visibility changes on a submenu reach this menu
 * too.
 */
public class a_2 extends MenuBuilder {
    public a_2(Context context) {
        super(context);
    }

    @Override
    public SubMenu addSubMenu(int group, int id, int categoryOrder, CharSequence title) {
        // The item must exist before the submenu, since the submenu wraps it and is then attached
        // back to it.
        MenuItemImpl item = (MenuItemImpl) super.addInternal(group, id, categoryOrder, title);
        b_2 subMenu = new b_2(getContext(), this, item);
        item.setSubMenu(subMenu);
        return subMenu;
    }
}
