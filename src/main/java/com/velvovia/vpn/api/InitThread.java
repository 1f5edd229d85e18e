/*
 * On a worker thread, moves apps recorded as clicked into an installed-apps record once they are
 * found on the device. clicked_app.json maps package names to click times in milliseconds.
 * installed_app.json maps package names to the milliseconds between the click and this check. Any
 * error, including malformed JSON, is printed and swallowed.
 */
package com.velvovia.vpn.api;

import android.content.Context;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InitThread extends Thread {

    private Context context;

    public InitThread() {
        this.context = AppContext.getInstance();
    }

    public void run() {
        try {
            cleanClickedApps();
        } catch (Throwable e) {
            // ignore
            e.printStackTrace();
        }
    }

    private void cleanClickedApps() throws IOException, JSONException {

        // check click app
        String clickPath = AppContext.getFilePath("clicked_app.json");
        // With no click file, or an empty click object, nothing is read further and no file is
        // written.
        if (!(new File(clickPath)).exists()) return;

        String clickData = FileUtils.readFile(clickPath, "UTF-8");
        JSONObject clickApps = new JSONObject(clickData);
        if (clickApps.length() == 0) return;

        // load installed apps json
        String installPath = AppContext.getFilePath("installed_app.json");
        JSONObject installApps;
        if ((new File(installPath)).exists()) {
            String installData = FileUtils.readFile(installPath, "UTF-8");
            installApps = new JSONObject(installData);
        } else {
            // A missing installed file starts as an empty object and is created by the final
            // write.
            installApps = new JSONObject();
        }

        // check if installed
        List<String> installList = new ArrayList<>();
        // Packages are taken by index from names(), so removal waits until after the loop;
        // removing inside it would shift the indexes and skip entries.
        for (int i = 0; i < clickApps.length(); i++) {
            String pkgName = clickApps.names().getString(i);
            if (AppUtils.isAppInstalled(this.context, pkgName)) {
                installList.add(pkgName);
                // An app that is already recorded keeps its first time. Example: clicked at
                // 1,000,000 and found at 1,060,000, it is stored as 60,000.
                if (!installApps.has(pkgName)) {
                    long currentTime = System.currentTimeMillis();
                    long clickTime = clickApps.getLong(pkgName);
                    long consumeTime = currentTime - clickTime;
                    installApps.put(pkgName, consumeTime);
                }
            }

        }

        // remove click apps
        for (String pkgName : installList) {
            clickApps.remove(pkgName);
        }

        // The click file is rewritten even when no package was removed.
        FileUtils.writeFile(clickPath, clickApps.toString(), "UTF-8");
        FileUtils.writeFile(installPath, installApps.toString(), "UTF-8");

    }

}
