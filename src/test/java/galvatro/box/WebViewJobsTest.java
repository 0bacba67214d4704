/*
 * Exercises the WebView wiring that MainActivity sets up for a stored box domain: the start URL
 * and headers, link routing, progress and back handling, error pages, file choosers and downloads.
 * @Before stores the domain, builds the activity through setup, and keeps its web view and
 * WebViewClient. The tests then call the client, the chrome client and the download listener
 * directly with crafted requests and errors, and read back through the web view shadow what was
 * loaded. Results of started activities and permission requests go back through onActivityResult
 * and onRequestPermissionsResult, using the request code the activity chose.
 */
package galvatro.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The web view jobs. The WebView engine loads no pages here, so the tests call the clients that the
 * activity set on its web view, as the engine would.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {

    /**
     * Domain stored before each test and treated as the box host by the routing checks.
     */
    private static final String BOX = "https://demo.bookingapp.example";

    /**
     * Kept so that a test can recreate the activity.
     */
    private ActivityController<MainActivity> _controller;
    private MainActivity _activity;
    private WebView _webView;
    /**
     * Captured once after setup, so it stays the first activity's client even after a recreate.
     */
    private WebViewClient _client;

    @Before
    public void OpenBox() {
        // Error reports to the unreachable general domain run inline and fail quietly.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Must be stored before setup, so that onCreate finds a domain and inflates the web view
        // instead of the register screen.
        AppSettings.SetDomain(RuntimeEnvironment.getApplication(), BOX);
        _controller = Robolectric.buildActivity(MainActivity.class).setup();
        _activity = _controller.get();
        _webView = _activity.findViewById(R.id.webView1);
        _client = shadowOf(_webView).getWebViewClient();
    }

    @Test
    public void StoredDomainOpensLoginWithAppHeaders() {
        // This is the login URL that registration also opens. Its ReturnUrl is "/user/"
        // percent-encoded.
        assertEquals(BOX + "/account/login.aspx?ReturnUrl=%2Fuser%2F", shadowOf(_webView).getLastLoadedUrl());
        assertEquals(Utils.GetMapHeaders(_activity), shadowOf(_webView).getLastAdditionalHttpHeaders());
        assertTrue(_webView.getSettings().getUserAgentString().endsWith(" GalvaTro"));
    }

    @Test
    public void DomainWithoutHttpsShowsRegisterScreen() {
        // An http domain is treated as no domain, and the next activity shows the register screen
        // instead of a web view.
        AppSettings.SetDomain(_activity, "http://demo.bookingapp.example");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNull(activity.findViewById(R.id.webView1));
        assertTrue(activity.findViewById(R.id.buttonCodigo).isShown());
    }

    @Test
    public void RecreatedActivityDoesNotReload() {
        // The recreated activity has a web view but issues no loadUrl, so its last loaded URL
        // stays null.
        _controller.recreate();
        WebView webView = _controller.get().findViewById(R.id.webView1);

        assertNotNull(webView);
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void BoxLinksLoadInAppAndOthersGoToSystem() {
        NotificationManager notifications = _activity.getSystemService(NotificationManager.class);
        // The box host itself, plus a subdomain of it.
        String[] inBox = {BOX + "/user/reservas", "https://pagos.demo.bookingapp.example/pago"};
        for (String url : inBox) {
            // Posts a notification tagged with the URL first. The test then checks that loading
            // the URL in-app cancels it.
            notifications.notify(url, 0, new Notification.Builder(_activity, "c").setSmallIcon(R.drawable.ic_stat_name).build());

            // Returns true in both cases, because the client loads the URL itself with the app
            // headers instead of leaving the load to the engine.
            assertTrue(_client.shouldOverrideUrlLoading(_webView, url));
            assertEquals(url, shadowOf(_webView).getLastLoadedUrl());
            assertEquals(Utils.GetMapHeaders(_activity), shadowOf(_webView).getLastAdditionalHttpHeaders());
            assertEquals(url, Utils.LastUrlLoaded);
            assertNull(shadowOf(notifications).getNotification(url, 0));
        }

        ShadowActivity shadow = shadowOf(_activity);
        // "evildemo.bookingapp.example" ends in the box host's letters but is not a subdomain of
        // it. It is therefore sent to the system like any unrelated site.
        for (String url : new String[]{"https://evildemo.bookingapp.example/", "https://www.example.org/"}) {
            assertTrue(_client.shouldOverrideUrlLoading(_webView, url));
            Intent external = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, external.getAction());
            assertEquals(url, external.getDataString());
        }
        // Outside links never touch the web view, so the last in-app load is still the subdomain
        // URL.
        assertEquals(inBox[1], shadowOf(_webView).getLastLoadedUrl());

        // A link that no installed app opens, such as the error page's WhatsApp link, is dropped.
        shadowOf(_activity.getApplication()).checkActivities(true);
        // The link is still consumed (true), but nothing is started, because no app resolves it.
        assertTrue(_client.shouldOverrideUrlLoading(_webView, "whatsapp://send?phone=34900000000"));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void ProgressShowsWhileLoadingAndBackWalksHistory() {
        View progress = _activity.findViewById(R.id.progressBar);
        // The progress bar is visible between onPageStarted and onPageFinished.
        _client.onPageStarted(_webView, BOX, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        _client.onPageFinished(_webView, BOX);
        assertEquals(View.GONE, progress.getVisibility());

        // With history, back calls goBack once and the activity stays open. Without history, back
        // finishes the activity.
        shadowOf(_webView).setCanGoBack(true);
        _activity.onBackPressed();
        assertEquals(1, shadowOf(_webView).getGoBackInvocations());
        assertFalse(_activity.isFinishing());
        shadowOf(_webView).setCanGoBack(false);
        _activity.onBackPressed();
        assertTrue(_activity.isFinishing());
    }

    /**
     * A dynamic proxy answers getUrl with the parsed URL and every other method with mainFrame.
     * Only getUrl and boolean methods such as isForMainFrame therefore get a value of their own
     * type.
     */
    private static WebResourceRequest Request(boolean mainFrame, String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    /**
     * The code is always ERROR_CONNECT. Only the description differs between calls.
     */
    private static WebResourceError Error(String description) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return description;
            }
        };
    }

    /**
     * Loads the URL, then reports the finish as the engine would. It returns the data of the last
     * loadData call, or null when no error page was written.
     */
    private String PageAfterLoad(String url) {
        _webView.loadUrl(url);
        _client.onPageFinished(_webView, url);
        return shadowOf(_webView).getLastLoadData() == null ? null : shadowOf(_webView).getLastLoadData().data;
    }

    @Test
    public void FailedLoadsShowErrorPage() {
        String failed = BOX + "/user/clases";
        // A failed subresource (isForMainFrame false) produces no error page.
        _client.onReceivedError(_webView, Request(false, failed + ".css"), Error("net::ERR_NAME_NOT_RESOLVED"));
        assertNull(PageAfterLoad(failed));

        // A main-frame failure produces a page with the error's description, a retry link back to
        // the failed URL and a WhatsApp link.
        _client.onReceivedError(_webView, Request(true, failed), Error("net::ERR_CONNECTION_REFUSED"));
        String page = PageAfterLoad(failed);
        assertTrue(page.contains("net::ERR_CONNECTION_REFUSED"));
        assertTrue(page.contains("<a class=\"retry\" href=\"" + failed + "\">"));
        assertTrue(page.contains("whatsapp://send"));

        // An SSL protocol error description gets its own explanatory text on the page.
        _client.onReceivedError(_webView, Request(true, failed), Error("net::ERR_SSL_PROTOCOL_ERROR"));
        assertTrue(PageAfterLoad(failed).contains("está bloqueando la comunicación"));

        // An SSL_EXPIRED certificate error produces a page that names the error constant and links
        // back to the URL that failed.
        _client.onReceivedSslError(_webView, new SslErrorHandler() {}, new SslError(SslError.SSL_EXPIRED, (android.net.http.SslCertificate) null, failed));
        page = PageAfterLoad(failed);
        assertTrue(page.contains("SSL_EXPIRED"));
        assertTrue(page.contains("href=\"" + failed + "\""));
    }

    /**
     * Passes answers::add as the file callback, so every Uri[] delivered is recorded. Returns the
     * next activity started for a result, or null if none was started yet.
     */
    private ShadowActivity.IntentForResult OpenChooser(List<Uri[]> answers) {
        ((android.webkit.WebChromeClient) shadowOf(_webView).getWebChromeClient())
                .onShowFileChooser(_webView, answers::add, null);
        return shadowOf(_activity).getNextStartedActivityForResult();
    }

    @Test
    public void FileChooserWithPermissionOffersCameraAndReturnsPick() {
        // With storage permission granted and a camera activity resolvable, the chooser offers
        // exactly one initial intent. That intent is IMAGE_CAPTURE with EXTRA_OUTPUT set.
        shadowOf(_activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camara";
        camera.activityInfo.name = "camara.Captura";
        shadowOf(_activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        List<Uri[]> answers = new ArrayList<>();

        ShadowActivity.IntentForResult chooser = OpenChooser(answers);
        Parcelable[] offered = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, offered.length);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) offered[0]).getAction());
        assertNotNull(((Intent) offered[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        Uri picked = Uri.parse("content://media/external/images/1");
        // RESULT_OK with data gives the callback an array holding just the picked URI.
        _activity.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));
    }

    @Test
    public void FileChooserDeniedOffersContentOnlyAndCancelGivesNull() {
        List<Uri[]> answers = new ArrayList<>();
        // Without the permission, the activity asks for WRITE_EXTERNAL_STORAGE before showing any
        // chooser.
        OpenChooser(answers);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(_activity).getLastRequestedPermission().requestedPermissions[0]);

        // After a denial, the chooser starts with no camera option and wraps ACTION_GET_CONTENT.
        _activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult chooser = shadowOf(_activity).getNextStartedActivityForResult();
        assertEquals(0, chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // A cancel delivers exactly one null, which releases the page's callback without a file.
        _activity.onActivityResult(chooser.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void OlderFileChooserGetsPickOrCameraPhoto() {
        // The older chooser API takes a single-Uri callback and is reached through MainActivity's
        // own chrome client type.
        MainActivity.MyWebChromeClient chrome = (MainActivity.MyWebChromeClient) shadowOf(_webView).getWebChromeClient();
        List<Uri> answers = new ArrayList<>();
        Uri picked = Uri.parse("content://media/external/images/2");

        chrome.openFileChooser((ValueCallback<Uri>) answers::add);
        // Both calls reuse this request code, so the second pick is answered with the same code.
        int requestCode = shadowOf(_activity).getNextStartedActivityForResult().requestCode;
        _activity.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        chrome.openFileChooser((ValueCallback<Uri>) answers::add);
        // RESULT_OK without data falls back to the camera photo: a file-scheme URI whose path ends
        // in ".jpg".
        _activity.onActivityResult(requestCode, Activity.RESULT_OK, null);

        assertEquals(picked, answers.get(0));
        assertEquals("file", answers.get(1).getScheme());
        assertTrue(answers.get(1).getPath().endsWith(".jpg"));
    }

    @Test
    public void DownloadIsQueuedWithFileNameAndCookie() {
        String url = BOX + "/files/factura";
        // The cookie stored for this URL has to reach the download request as its Cookie header.
        CookieManager.getInstance().setCookie(url, "sesion=abc123");
        // The filename in Content-Disposition becomes the request's title. The user agent and the
        // length of 1024 are passed as the engine would pass them.
        shadowOf(_webView).getDownloadListener().onDownloadStart(url, "ua",
                "attachment; filename=\"factura.pdf\"", "application/pdf", 1024);

        DownloadManager downloads = _activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals("factura.pdf", shadowOf(request).getTitle());
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "sesion=abc123")));
        // The download stays visible and notifies on completion.
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(request).getNotificationVisibility());
    }
}
