package com.mivorio.dev455392.app612198;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens the app's own pages from mivorio: links, and other links in other apps. */
public class ActivityLauncher {
    static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev455392.app612198.NAVIGATION_PAGE";

    /**
     * Opens the page that mivorio://PageClassName/asset/page.html names, handing it the path as
     * its navigation page. Returns false when the app has no such page.
     */
    public static boolean openUri(Activity activity, Uri uri) {
        if (uri.getHost() == null) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        if (uri.getPath() != null) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, uri.getPath());
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens a URL in the app that views it; throws ActivityNotFoundException when none does. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The intent that writes a message to an sms: or smsto: link's number. */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }
}
