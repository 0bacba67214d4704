/*
 * Checks how MyFirebaseMessagingService turns push messages into notifications and how
 * NotificationActivity routes the Url of a tapped notification. @Before resets the static
 * Utils.LastUrlLoaded and Utils.IsAppLive, stores the box domain and has Robolectric start the
 * messaging service. The tests then call onMessageReceived directly with RemoteMessage objects
 * they build. Posted notifications are looked up by the payload's tag with id 0.
 * NotificationActivity is built with a tap intent carrying Url, and that URL is compared against
 * the stored domain to decide between the in-app web view and the system.
 */
package galvatro.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Push messages and opening their notifications. The test plays the push service: Robolectric
 * starts the messaging service as Android does, and the test hands it messages.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * Host that the routing in these tests treats as inside the box.
     */
    private static final String BOX = "https://demo.bookingapp.example";
    /**
     * Serves both as the data Url of each message and as the tag of the standard payload, which
     * lets the notification be found under it.
     */
    private static final String URL = BOX + "/user/reservas/15";

    private MyFirebaseMessagingService _service;
    private NotificationManager _notifications;

    @Before
    public void StartService() {
        // Runs AsyncTask background work inline, the same way the other job tests do.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Both fields are static and other tests change them, so they are reset to "nothing
        // loaded, app not in front".
        Utils.LastUrlLoaded = null;
        Utils.IsAppLive = false;
        AppSettings.SetDomain(RuntimeEnvironment.getApplication(), BOX);
        _service = Robolectric.setupService(MyFirebaseMessagingService.class);
        _notifications = _service.getSystemService(NotificationManager.class);
    }

    /**
     * Every message from this helper has id "msg-1" and data Url=URL. Only the notification
     * payload varies, and it is null for a data-only message.
     */
    private void Receive(RemoteMessage.Notification notification) {
        Map<String, String> data = new HashMap<>();
        data.put("Url", URL);
        _service.onMessageReceived(new RemoteMessage("msg-1", data, notification));
    }

    private static RemoteMessage.Notification Payload() {
        // Arguments in order: title, body, tag (here URL) and colour.
        return new RemoteMessage.Notification("Reserva", "Tu clase empieza en 1 hora", URL, "#39B89D");
    }

    @Test
    public void MessageWithPayloadPostsNotificationThatOpensApp() {
        Receive(Payload());

        // Found under tag URL and id 0, which shows that the payload's tag became the notification
        // tag.
        Notification posted = shadowOf(_notifications).getNotification(URL, 0);
        assertEquals(_service.getString(R.string.channel_default_IdAndName), posted.getChannelId());
        assertEquals("Reserva", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tu clase empieza en 1 hora", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Color.parseColor("#39B89D"), posted.color);
        assertEquals(R.drawable.ic_stat_name, posted.getSmallIcon().getResId());
        // The saved tap intent targets NotificationActivity and carries both the data Url and the
        // message id under "google.message_id".
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(URL, tap.getStringExtra("Url"));
        assertEquals("msg-1", tap.getStringExtra("google.message_id"));

        // A payload without colour still posts, in the default colour.
        _service.onMessageReceived(new RemoteMessage("msg-2", new HashMap<>(), new RemoteMessage.Notification("Aviso", "Sin color", "aviso", null)));
        // A null colour yields COLOR_DEFAULT. This one is found under its own tag, "aviso".
        assertEquals(Notification.COLOR_DEFAULT, shadowOf(_notifications).getNotification("aviso", 0).color);
    }

    @Test
    public void NoNotificationForAppInFrontOnSameUrlOrDataOnly() {
        // The upper-cased URL still counts as the page on screen, so the comparison ignores case.
        // The second message has no payload. A size of 0 therefore shows that neither message
        // posted anything.
        Utils.LastUrlLoaded = URL.toUpperCase();
        Utils.IsAppLive = true;
        Receive(Payload());
        Utils.IsAppLive = false;
        Receive(null);

        assertEquals(0, shadowOf(_notifications).size());
    }

    private static Intent Tap(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class).putExtra("Url", url);
    }

    @Test
    public void NotificationOnBoxOpensItsUrlInApp() {
        // A subdomain of the box host counts as inside the box. It loads in the activity's web
        // view and is recorded in LastUrlLoaded.
        String url = "https://pagos.demo.bookingapp.example/pago/7";
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, Tap(url)).setup().get();

        WebView webView = activity.findViewById(R.id.webView1);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertEquals(url, Utils.LastUrlLoaded);
    }

    @Test
    public void NotificationElsewhereGoesToSystemAndCloses() {
        // A page was already loaded, so the task is closed instead of ending the process.
        Utils.LastUrlLoaded = URL;
        String url = "https://www.example.org/promo";
        // Only create() is driven, because the assertions only need the intent started and the
        // finishing state.
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, Tap(url)).create().get();

        // The outside link leaves as an ACTION_VIEW intent whose data is the URL.
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(url, external.getDataString());
        assertTrue(activity.isFinishing());

        // A link that no installed app opens leaves the app closing, not crashed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, nothing resolves the whatsapp scheme. The test then only
        // requires that the activity ends up finishing.
        activity = Robolectric.buildActivity(NotificationActivity.class, Tap("whatsapp://send?phone=34900000000")).create().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void NotificationWithoutExtrasOrUrlStartsNormally() {
        Intent withoutUrl = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class).putExtra("google.message_id", "msg-1");
        // A null intent and an intent carrying extras but no Url both fall back to the stored
        // domain's login page and leave LastUrlLoaded null.
        for (Intent tap : new Intent[]{null, withoutUrl}) {
            NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();

            WebView webView = activity.findViewById(R.id.webView1);
            assertEquals(BOX + "/account/login.aspx?ReturnUrl=%2Fuser%2F", shadowOf(webView).getLastLoadedUrl());
            assertNull(Utils.LastUrlLoaded);
        }
    }
}
