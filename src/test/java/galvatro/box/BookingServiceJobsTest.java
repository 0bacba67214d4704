/*
 * Drives MainActivity's box registration, MyFirebaseMessagingService's token upload and
 * Utils.SendErrorToServer against a BookingService started inside the test JVM, then checks both
 * what the screen shows and what the service recorded. @Before fixes ANDROID_ID and makes
 * AsyncTask background work run inline, so a request's result only waits on the main looper, which
 * the tests drain with idle or idleFor. A test starts the service only when it needs one, and
 * @After stops it. Until then, calls find no listener. AssertReceived inspects only the first
 * recorded request.
 */
package galvatro.box;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import bookingservice.BookingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Map;

/**
 * Start, register a box, push token and error report, against the booking service stand-in on this
 * machine (the JVM's hosts file points the general domain here).
 */
@RunWith(RobolectricTestRunner.class)
public class BookingServiceJobsTest {

    /**
     * Stays null in tests that never call StartService, so those tests see the unreachable case.
     */
    private BookingService _service;

    @Before
    public void RunRequestsInline() {
        // Gives ANDROID_ID a fixed value before any activity or service is built in the test.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // HttpClient's background work runs in execute(); its result waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void StopService() {
        // Nothing is listening when the test never started the service, or when its constructor
        // threw.
        if (_service != null) {
            _service.Stop();
        }
    }

    private void StartService() throws Exception {
        // The file named by javax.net.ssl.trustStore, which the JVM's clients check certificates
        // against, also serves as the service's PKCS12 key store with password "changeit". The
        // constructor binds port 443 and throws if it cannot.
        _service = new BookingService("stubs/boxes.txt", System.getProperty("javax.net.ssl.trustStore"), "changeit");
    }

    /**
     * Builds a fresh activity each time, so every call starts from the register screen with the
     * field empty.
     */
    private MainActivity RegisterCode(String code) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.codigo)).setText(code);
        activity.findViewById(R.id.buttonCodigo).performClick();
        // Without this drain, the request's result would still be queued on the main looper and
        // the screen unchanged.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static String Message(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.textViewError)).getText().toString();
    }

    /** The service's first request went to the handler with the value and the app headers. */
    private void AssertReceived(String handler, String key, String value, Context context) {
        // Only index 0 is read, so a test that sends several requests must check the count itself.
        Map<String, String> request = _service.Received.get(0);
        assertEquals(handler, request.get("handler"));
        assertEquals(value, request.get(key));
        Map<String, String> headers = Utils.GetMapHeaders(context);
        // The service records only the tri, trg and trf headers, so any other name in the app's
        // header map would be compared against null.
        for (String header : headers.keySet()) {
            assertEquals(header, headers.get(header), request.get(header));
        }
    }

    @Test
    public void StartWithNoBoxShowsRegisterScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // With no domain stored, the register controls show, the progress bar is hidden and no web
        // view is inflated.
        assertTrue(activity.findViewById(R.id.buttonCodigo).isShown());
        assertFalse(activity.findViewById(R.id.progressBarRegBox).isShown());
        assertNull(activity.findViewById(R.id.webView1));
    }

    @Test
    public void RegisterByCodeStoresDomainAndOpensBox() throws Exception {
        StartService();
        MainActivity activity = RegisterCode("DEMO");

        // DEMO is looked up in stubs/boxes.txt by regbox.ashx, and the body it returns becomes the
        // stored domain.
        assertEquals("https://demo.bookingapp.example", AppSettings.GetDomain(activity));
        WebView webView = activity.findViewById(R.id.webView1);
        assertEquals("https://demo.bookingapp.example/account/login.aspx?ReturnUrl=%2Fuser%2F",
                shadowOf(webView).getLastLoadedUrl());
        assertEquals(Utils.GetMapHeaders(activity), shadowOf(webView).getLastAdditionalHttpHeaders());
        AssertReceived("regbox.ashx", "c", "DEMO", activity);
    }

    @Test
    public void RegisterErrorsStayOnRegisterScreen() throws Exception {
        // No service: the connection's own message, without HttpClient's prefix.
        assertEquals("Connection refused", Message(RegisterCode("DEMO")));

        StartService();
        // An unknown code gets a 404 with an empty body from regbox.ashx. The count of 1 confirms
        // that this attempt reached the service.
        assertTrue(Message(RegisterCode("NOEXISTE")).startsWith("EL código no corresponde a ningún box."));
        assertEquals(1, _service.Received.size());

        // A code of only spaces is rejected before any request is made. The count stays at 1 and
        // no domain is stored.
        MainActivity blank = RegisterCode("  ");
        assertTrue(Message(blank).startsWith("El código no puede estar vacío"));
        assertEquals(1, _service.Received.size());
        assertNull(AppSettings.GetDomain(blank));
    }

    @Test
    public void NewTokenIsSentUntilServiceAnswersIt() throws Exception {
        MyFirebaseMessagingService messaging = Robolectric.setupService(MyFirebaseMessagingService.class);
        // ServerTokenErrors is static and outlives a single test, so it is reset to make the
        // backoff start at its first step.
        Utils.ServerTokenErrors = 0;
        messaging.onNewToken("token-1");
        shadowOf(getMainLooper()).idle();

        // Unreachable: still pending, and a retry waits 2^1 seconds.
        assertEquals("token-1", Utils.GetTempCurrentToken(messaging));
        // One failure gives a count of 1, so the retry is due 2^1 = 2 seconds later.
        assertEquals(1, Utils.ServerTokenErrors);

        StartService();
        // Advancing the main looper by 2 seconds fires the retry, which now reaches the service.
        // The service echoes "token-1", and that answer clears the pending token and resets the
        // error count to 0.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertNull(Utils.GetTempCurrentToken(messaging));
        assertEquals(0, Utils.ServerTokenErrors);
        AssertReceived("mobileapptoken.ashx", "t", "token-1", messaging);
    }

    @Test
    public void ErrorReportReachesService() throws Exception {
        StartService();
        // The service URL-decodes query values, so "fallo & prueba" only comes back whole if the
        // app encoded the "&" instead of letting it split the query.
        Utils.SendErrorToServer("fallo & prueba", RuntimeEnvironment.getApplication());
        shadowOf(getMainLooper()).idle();

        AssertReceived("mobileapperror.ashx", "e", "fallo & prueba", RuntimeEnvironment.getApplication());
    }
}
