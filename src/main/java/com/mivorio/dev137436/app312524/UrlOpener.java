package com.mivorio.dev137436.app312524;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens an address in the browser (ACTION_VIEW); throws ActivityNotFoundException when none can. */
public final class UrlOpener {
    private UrlOpener() {
    }

    public static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
