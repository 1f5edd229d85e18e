// Stand-in for the Facebook share SDK's ShareDialog: it can show only when the Facebook app is
// installed, and show hands the link to that app with an ACTION_SEND intent.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    private Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Unlike the real dialog, this has no web fallback, so the Facebook app is needed.
     */
    public boolean canShow(ShareLinkContent content) {
        try {
            activity.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void show(ShareLinkContent content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(FACEBOOK_PACKAGE);
        intent.putExtra(Intent.EXTRA_SUBJECT, content.getContentTitle());
        intent.putExtra(Intent.EXTRA_TEXT, String.valueOf(content.getContentUrl()));
        activity.startActivity(intent);
    }
}
