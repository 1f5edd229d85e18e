/*
 * Builds one tab cell: a centered CheckedTextView showing the title, with an optional VIP icon on
 * its left. The layout forwards its checked flag to the text view, so the tab title color state
 * list can recolor the title.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import co.mellevel.lib.utils.VpnState;

import com.velvovia.vpn.util.AppUtils;

import free.indiavpn.unblock.proxy.R;

public class CheckableTabView extends LinearLayout implements Checkable {
    /**
     * LinearLayout has no checked state of its own, so isChecked and toggle read this flag;
     * setChecked keeps it equal to the inner view's state.
     */
    private boolean checked = false;
    private CheckedTextView checkedTextView;

    public CheckableTabView(Context context, CharSequence text, boolean hasIcon) {
        super(context, null);

        initViews(text, hasIcon);
    }

    private void initViews(CharSequence text, boolean hasIcon) {
        checkedTextView = new CheckedTextView(getContext());
        checkedTextView.setText(text);
        checkedTextView.setTextSize(16);
        // The color is resolved per state, so checking the inner view picks the checked color
        // without other code.
        ColorStateList textColorStateList = getResources().getColorStateList(R.color.tab_title_text_color);
        checkedTextView.setTextColor(textColorStateList);

        if (hasIcon) {
            // The icon is chosen only at construction, so a later change in VIP status shows only
            // after the tab is rebuilt.
            int iconResId = VpnState.isVip()
                    ? R.drawable.ic_vip_gold_24dp
                    : R.drawable.ic_vip_default_24dp;
            checkedTextView.setCompoundDrawablePadding(AppUtils.dpToPx(4));
            checkedTextView.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
        }

        setGravity(Gravity.CENTER);
        addView(checkedTextView);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        checkedTextView.setChecked(checked);

        invalidate();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
