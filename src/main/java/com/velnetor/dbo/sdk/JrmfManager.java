/*
 * Starts the browser activity in its bare web-view mode (type 0) for a given URL.
 */
package com.velnetor.dbo.sdk;

import android.content.Context;
import android.content.Intent;

public class JrmfManager {

    public static void openBrowser(Context context, String url) {
        Intent intent = new Intent(context, JrmfBrowserActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("type", 0);
        // NEW_TASK lets a non-Activity context start it, and CLEAR_TOP clears activities above an
        // existing instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }


}
