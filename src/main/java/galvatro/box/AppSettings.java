package galvatro.box;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helper class to get internal app settings.
 */
public class AppSettings {

    private static String sharedPreferencesDomain = "Domain";

    /**
     * Get an App Guid.
     * if no exist then creates a new App Guid.
     * @param ctx the app context.
     * @return the "Guid" string.
     */
    public static String GetAppGuid(Context ctx){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String guid = prefs.getString("Guid", null);

        // The Guid is created once and then kept in default shared preferences, so later calls
        // return the same value until app data is cleared.
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            prefs.edit().putString("Guid", guid).apply();
        }

        return guid;
    }

    /**
     * Get the box url from the "url" string resource,
     * or a previously registered box from shared settings.
     * @param ctx the app context.
     * @return the domain string, or null if no valid "https://" domain is stored.
     */
    public static String GetDomain(Context ctx){
        // A non-empty "url" resource always wins and is returned without the https check; shared
        // preferences are read only when the resource is empty.
        String boxDomain = ctx.getString(R.string.url);

        // get from app 'register-box' &/or 'load-box'
        if(boxDomain.isEmpty()){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            boxDomain = prefs.getString(sharedPreferencesDomain, null);

            // hard validation
            if(boxDomain != null && !boxDomain.isEmpty()) {
                Matcher rx = Pattern.compile("^https://").matcher(boxDomain);
                if (!rx.find()) {
                    return null;
                }
            } else {
                return null;
            }
        }

        return boxDomain;
    }

    /**
     * The domain is stored as given; checking happens only when it is read in GetDomain.
     */
    public static void SetDomain(Context ctx, String domain){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putString(sharedPreferencesDomain, domain).apply();
    }

    /**
     * Returns a consistent "Android_Id" from the app context.
     * @param ctx the app context.
     * @return The "Android_Id" string.
     */
    public static String GetAppId(Context ctx) {
        // This value comes from the system settings, not from this app's preferences, so it is not
        // changed by GetAppGuid.
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Sets the WebView instance with all mandatory settings.
     * @param wv the instance to be setup.
     * @param myAppWebViewClient a new instance of MyAppWebViewClient class.
     * @param downloadListener a new instance of implemented DownloadListener interface.
     * @param chromeClient a new instance of MyWebChromeClient class.
     */
    public static void ConfigWebViewSettings(
            WebView wv,
            MyAppWebViewClient myAppWebViewClient,
            DownloadListener downloadListener,
            MainActivity.MyWebChromeClient chromeClient) {
        WebSettings webSettings = wv.getSettings();
        // JavaScript is on, but file URLs cannot read other files or other origins.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        // append the "GalvaTro" tag to differentiate the app from other user-agent's
        webSettings.setUserAgentString(
                webSettings.getUserAgentString() + " " + GetAppCode());

        // Hardware layers are used from KitKat on; older devices render the WebView in software.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // changes done in MyAppWebViewClient will effect the WebView that loads the URL - else will launch default app
        wv.setWebViewClient(myAppWebViewClient);
        wv.setDownloadListener(downloadListener);
        wv.setWebChromeClient(chromeClient);
    }

    /**
     * Returns the app name formatted properly. Can be used in the UrlQueryString, Headers, etc...
     * @return The string "GalvaTro".
     */
    public static String GetAppCode(){
        return "GalvaTro";
    }

    /**
     * Returns the general domain without sub-domain.
     * Used to register a box by its code.
     * @return The general domain url.
     */
    public static String GetGeneralDomain(){
        // The fixed host that box codes are sent to, used before any box domain is known.
        return "https://bookingapp.example";
    }

}
