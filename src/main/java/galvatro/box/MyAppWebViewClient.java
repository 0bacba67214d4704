/*
 * Keeps navigation inside the WebView for the app's own domain and its subdomains, sends other
 * links out to external apps, and swaps a failed page for a generated error page. The error
 * callbacks only record text in LastError and LastSslError. onPageFinished reads those fields,
 * renders a page with a retry link to the failed URL and a WhatsApp contact link, then clears
 * both. shouldOverrideUrlLoading also clears them before each navigation, so an error from an
 * earlier load does not appear on a later one. The progress bar is shown when a page starts and
 * hidden when it finishes.
 */
package galvatro.box;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class MyAppWebViewClient extends WebViewClient {
    /**
     * May be null; both progress-bar callbacks check it before use.
     */
    private ProgressBar _progressBar;
    /**
     * Description of the last main-frame load error; errors from sub-resources never set it.
     */
    private String LastError = null;
    /**
     * Name of the primary certificate error type, or "Unknown (n)" for any other code.
     */
    private String LastSslError=null;

    MyAppWebViewClient(ProgressBar progressBar) {
        _progressBar = progressBar;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        LastError=null;
        LastSslError=null;

        Context context = view.getContext();
        Uri uri = Uri.parse(url);
        // The allowed domain is the host part of the configured app domain; a configured value
        // with no host gives null, and then every URL goes outside.
        String domain = Uri.parse(AppSettings.GetDomain(context)).getHost();
        String host = uri.getHost();
        // Exact host or a "." + domain suffix, so "m.example.com" matches "example.com" but
        // "badexample.com" does not.
        if (domain != null && host != null && (host.equals(domain) || host.endsWith("." + domain))) {
            // Recorded so the messaging service can skip a notification for the page already on
            // screen.
            Utils.LastUrlLoaded = url;
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null)
                mNotificationManager.cancel(url, 0);
            // Loaded here instead of returning false, so the request carries the identification
            // headers from Utils.GetMapHeaders.
            view.loadUrl(url, Utils.GetMapHeaders(context));
            return true;
        }
        // Any other host, or a URL with no host, is handed to the system to open in an external
        // app; when no installed app opens it, the page stays as it is.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
        }
        // True in both branches, so the WebView never follows the link by itself.
        return true;
    }

    @Override
    public void onPageStarted (WebView view, String url, Bitmap favicon) {
        if (_progressBar != null)
            _progressBar.setVisibility(View.VISIBLE);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Shows the WebView once any page finishes, the generated error page included.
        view.setVisibility(View.VISIBLE);
        if (_progressBar != null)
            _progressBar.setVisibility(View.GONE);
        super.onPageFinished(view, url);
        // An SSL protocol error with no certificate error is replaced by a message asking the user
        // to exclude the app from filtering apps.
        if (LastError!=null && LastSslError==null && LastError.equals("net::ERR_SSL_PROTOCOL_ERROR")) {
            LastError="Alguna aplicación que tienes instalada, tipo adguard o similar, está bloqueando la comunicación, por favor crea una regla en la app para que no supervise está aplicación";
        }

        // Either field alone brings up the error page; when both are set, each gets its own
        // paragraph.
        if (LastError !=null || LastSslError!=null) {
            String html = "<!DOCTYPE html><html lang=\"es\" xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta charset=\"utf-8\" /><title>Error</title><style type=\"text/css\">body { text-align: center; } a { width: 1.5rem; height: 1.5rem; display: inline-block; vertical-align: middle; margin: 0 0 1rem; padding: .85em 1em; -webkit-appearance: none; border: 1px solid transparent; border-radius: 0; transition: background-color .25s ease-out,color .25s ease-out; font-size: .9rem; line-height: 1; text-align: center; cursor: pointer; background-color: #1779ba; color: #fefefe; border-radius: 3px; } a svg { fill: #fefefe; } a.retry { width: 4.5rem; } a.retry svg { margin: 0 0 0 1.5rem; } a.whatsapp { background:#39b89d; } </style></head><body>";
            html+="<br /><h1>👋🏻🤳🏻👎🏻</h1>";
            html += LastError != null ? "<p style=\"color:crimson;font-weight:bold\">" + LastError + "</p>" : "";
            html += LastSslError != null ? "<p style=\"color:crimson;font-weight:bold\">" + LastSslError + "</p>" : "";
            // The retry link points at the URL that failed; tapping it goes through
            // shouldOverrideUrlLoading again, which clears the stored errors.
            html += "<p><a class=\"retry\" href=\"" + url + "\">";
            html += "<svg width=\"512\" height=\"512\" viewBox=\"0 0 512 512\"><path d=\"m468 302c0 1 0 1 0 2-12 51-38 92-77 124-38 32-84 47-136 47-28 0-55-5-81-15-26-11-49-26-69-45l-37 37c-4 3-8 5-13 5-5 0-9-2-13-5-4-4-5-8-5-13l0-128c0-5 1-9 5-13 4-4 8-5 13-5l128 0c5 0 9 1 13 5 3 4 5 8 5 13 0 5-2 9-5 13l-39 39c13 12 28 22 46 29 17 7 35 10 53 10 26 0 49-6 71-18 23-13 40-30 54-51 2-4 7-15 15-34 1-4 4-6 8-6l55 0c3 0 5 0 7 2 1 2 2 4 2 7z m7-229l0 128c0 5-1 9-5 13-4 4-8 5-13 5l-128 0c-5 0-9-1-13-5-3-4-5-8-5-13 0-5 2-9 5-13l40-39c-28-26-62-39-100-39-26 0-49 6-71 18-23 13-40 30-54 51-2 4-7 15-15 34-1 4-4 6-8 6l-57 0c-3 0-5 0-7-2-1-2-2-4-2-7l0-2c12-51 38-92 77-124 39-32 85-47 137-47 28 0 55 5 81 15 26 11 50 26 70 45l37-37c4-3 8-5 13-5 5 0 9 2 13 5 4 4 5 8 5 13z\" transform=\"scale(0.046875 0.046875)\"></path></svg>";
            html += "</a></p>";
            html += "<br /><h2>🤦🏻‍♀️ 🤦🏻‍♂️ 🤷🏻‍♀️ 🤷🏻‍♂️</h2>";
            String command="send?phone=34900000000";
            html += "<P><a class=\"whatsapp\" href=\"whatsapp://"+command+"\">";
            html += "<svg width=\"512\" height=\"512\" viewBox=\"0 0 512 512\"><path d=\"m318 278c2 0 12 4 28 13 16 8 24 13 25 15 1 1 1 2 1 4 0 7-2 14-5 22-3 7-10 14-20 19-11 5-20 7-29 7-11 0-29-6-55-17-18-9-34-20-48-34-14-14-28-32-42-53-14-20-21-39-21-55l0-3c1-17 8-32 21-45 5-4 10-6 15-6 1 0 3 0 5 0 3 1 5 1 6 1 3 0 6 0 7 2 2 1 3 3 5 7 1 4 5 13 9 26 5 13 7 20 7 21 0 4-3 9-9 16-7 7-10 12-10 14 0 1 0 2 1 4 7 14 16 27 29 39 11 10 25 20 43 29 3 1 5 2 7 2 3 0 8-5 15-14 8-9 13-14 15-14z m-58 152c24 0 47-5 70-15 22-9 41-22 57-38 16-16 29-35 38-57 10-22 14-46 14-70 0-24-4-47-14-69-9-22-22-42-38-58-16-16-35-28-57-38-23-9-46-14-70-14-24 0-47 5-70 14-22 10-41 22-57 38-16 16-29 36-38 58-10 22-14 45-14 69 0 39 11 74 34 105l-23 67 69-22c31 20 63 30 99 30z m0-395c29 0 57 6 84 17 26 11 49 27 68 46 20 19 35 42 46 69 12 26 17 54 17 83 0 29-5 57-17 84-11 26-26 49-46 69-19 19-42 34-68 46-27 11-55 17-84 17-37 0-72-9-104-27l-119 38 38-116c-20-33-30-71-30-111 0-29 5-57 17-83 11-27 26-50 46-69 19-19 42-35 68-46 27-11 55-17 84-17z\" transform=\"scale(0.046875 0.046875)\"></path></svg>";
            html += "</a></p>";
            html += "</body></html>";
            // loadData is asynchronous, so when the error page's own onPageFinished runs the
            // fields below are already null, and that page is not replaced again.
            view.loadData(html, "text/html; charset=UTF-8", "UTF-8");
            LastError = null;
            LastSslError = null;
        }
    }

    /**
     * Only this API 23 overload is overridden, so on older versions a load error records nothing
     * here.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Images, scripts and other sub-resources are ignored; only the page itself counts.
        if (request.isForMainFrame()) {
            LastError=error.getDescription().toString();
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Every certificate error is reported to the server before it is classified.
        Utils.SendErrorToServer(error.toString(), view.getContext());
        switch (error.getPrimaryError()) {
            case SslError.SSL_NOTYETVALID:
                LastSslError="SSL_NOTYETVALID";
                break;
            case SslError.SSL_EXPIRED:
                LastSslError="SSL_EXPIRED";
                break;
            case SslError.SSL_IDMISMATCH:
                LastSslError="SSL_IDMISMATCH";
                break;
            case SslError.SSL_UNTRUSTED:
                LastSslError="SSL_UNTRUSTED";
                break;
            case SslError.SSL_DATE_INVALID:
                LastSslError="SSL_DATE_INVALID";
                break;
            case SslError.SSL_INVALID:
                LastSslError="SSL_INVALID";
                break;
            default:
                // Any code not listed here, such as a newer constant, is shown by its number.
                LastSslError="Unknown (" + error.getPrimaryError() + ")";
                break;
        }
        // The base WebViewClient cancels the load, so the page does not open, and the recorded
        // name shows on the error page.
        super.onReceivedSslError(view, handler, error);
    }
}
