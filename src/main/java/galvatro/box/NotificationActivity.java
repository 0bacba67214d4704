/*
 * Entry point for notification taps: it reads "Url" from the extras and opens it inside the app,
 * hands it to another app, or starts the app normally.
 */
package galvatro.box;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

public class NotificationActivity extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Uses MainActivity's superOnCreate and onCreateWithCustomUrl in place of its onCreate, so
        // the start URL can be chosen here.
        super.superOnCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        String url = bundle != null ? bundle.getString("Url") : null;
        // A bundle without "Url" (a notification always carries its message id) is a normal start.
        if (url != null) {
            Uri uri = Uri.parse(url);
            String domain = Uri.parse(AppSettings.GetDomain(this)).getHost();
            String urlDomain = uri.getHost();
            // Same host rule as the web client: the exact domain or any subdomain of it.
            if (domain != null && urlDomain != null && (urlDomain.equals(domain) || urlDomain.endsWith("." + domain))) {
                Utils.LastUrlLoaded = url;
                super.onCreateWithCustomUrl(savedInstanceState, url);
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app opens this Url; the app still closes below.
            }
            // A non-null LastUrlLoaded means an in-app page was loaded earlier in this process, so
            // the task is closed. Otherwise the activity finishes and the process exits.
            if (Utils.LastUrlLoaded != null) {
                // finishAndRemoveTask needs API 21; finishAffinity closes the task's activities on
                // older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAndRemoveTask();
                } else {
                    finishAffinity();
                }
            } else {
                finish();
                System.exit(0);
            }
        } else {
            super.onCreateWithCustomUrl(savedInstanceState, null);
        }
    }
}
