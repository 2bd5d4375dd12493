package com.calteto.dangdut.indonesia.full.streaming;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links: web pages with a VIEW intent, other schemes (mail, phone, market...) through their
 * own intents.
 */
public final class UrlUtils {
    private UrlUtils() {
    }

    /**
     * @return true for a link that is not a web page (mailto:, tel:, sms:, market:, geo:, intent:)
     */
    public static boolean needsSpecialHandling(String url) {
        String scheme = Uri.parse(url).getScheme();
        return scheme != null && !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https");
    }

    /**
     * @return false when no app can open the link
     */
    public static boolean openSpecialUrl(Context context, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme().toLowerCase();
        Intent intent;
        if (scheme.equals("mailto") || scheme.equals("sms") || scheme.equals("smsto")) {
            intent = new Intent(Intent.ACTION_SENDTO, uri);
        } else if (scheme.equals("tel")) {
            intent = new Intent(Intent.ACTION_DIAL, uri);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens a web link; an ActivityNotFoundException tells the caller no app can open it.
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
