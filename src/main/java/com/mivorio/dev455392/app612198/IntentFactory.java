package com.mivorio.dev455392.app612198;

import android.net.Uri;

/** Makes the URIs that the web page's links hand to other apps. */
public class IntentFactory {

    /**
     * The URI to send for a link of the given kind (5432 dial, sms and market; 5418 mail and map;
     * 5383 video). The link is sent as it is written.
     */
    public static Uri prepareUri(Uri uri, int linkKind) {
        return uri;
    }

    /** The URI to launch for a link of any other scheme; throws when it names no scheme. */
    public static Uri resolveUri(Uri uri) {
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("No scheme: " + uri);
        }
        return uri;
    }
}
