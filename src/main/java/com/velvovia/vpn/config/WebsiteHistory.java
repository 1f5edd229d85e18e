package com.velvovia.vpn.config;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the pages the user visited from the browser's history provider.
 */
public class WebsiteHistory {
    /**
     * Reads the legacy browser provider. "bookmark = 0" keeps only history rows.
     */
    private static final Uri HISTORY_URI = Uri.parse("content://browser/bookmarks");

    /**
     * Empty when the provider is missing or refuses the query.
     */
    public static List<VisitedWebsite> loadVisited(Context context) {
        List<VisitedWebsite> websites = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Columns are read by index, so this order must match the reads below: url 0, title 1,
            // date 2, visits 3.
            cursor = context.getContentResolver().query(HISTORY_URI,
                    new String[]{"url", "title", "date", "visits"}, "bookmark = 0 AND visits > 0", null, "date DESC");
            while (cursor != null && cursor.moveToNext()) {
                VisitedWebsite website = new VisitedWebsite();
                website.url = cursor.getString(0);
                website.title = cursor.getString(1);
                website.lastVisit = cursor.getLong(2);
                website.visits = cursor.getInt(3);
                websites.add(website);
            }
        } catch (Exception e) {
            // A failure part way through the cursor returns the rows read before it, not an empty
            // list.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return websites;
    }
}
