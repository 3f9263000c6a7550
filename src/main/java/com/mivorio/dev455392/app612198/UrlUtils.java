package com.mivorio.dev455392.app612198;

import android.net.Uri;

/** Tells the kinds of link apart and writes them for display. */
public class UrlUtils {
    private static final int MAX_DISPLAY_LENGTH = 40;

    /** True for the app's own links, mivorio://PageClassName[/asset page]. */
    public static boolean isMivorioUri(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** True for the links the WebView loads itself: http and https. */
    public static boolean isWebUri(Uri uri) {
        return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
    }

    /** The URL as a reader sees it, with its escapes decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A display URL without its web scheme, cut to a toast's width. */
    public static String shortenDisplayUrl(String url) {
        String shortUrl = url.replaceFirst("^https?://", "");
        if (shortUrl.length() > MAX_DISPLAY_LENGTH) {
            shortUrl = shortUrl.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
        }
        return shortUrl;
    }

    /** A tel: link as ACTION_DIAL takes it: tel:number, also from tel://number. */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.fromParts("tel", number, null);
    }
}
