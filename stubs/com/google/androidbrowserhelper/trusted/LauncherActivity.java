/*
 * Stand-in for the Android Browser Helper library's LauncherActivity (no registry here serves it),
 * with only the members MainActivity uses: launchTwa() hands the start URL from the activity's
 * manifest meta-data to the browser as an ACTION_VIEW intent.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends Activity {
    private static final String DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldLaunchImmediately()) {
            launchTwa();
        }
    }

    protected boolean shouldLaunchImmediately() {
        return true;
    }

    protected void launchTwa() {
        try {
            String url = getPackageManager()
                    .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA)
                    .metaData.getString(DEFAULT_URL);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
