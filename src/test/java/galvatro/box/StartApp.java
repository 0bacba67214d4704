package galvatro.box;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here: launches MainActivity as the launcher does and
 * prints what the screen shows. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void Start() {
        // The launcher intent from the manifest, so the start is the one the device's launcher
        // makes.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("galvatro.box");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        WebView webView = activity.findViewById(R.id.webView1);
        // A web view means a stored domain opened the box; without one the register screen is
        // shown.
        if (webView != null) {
            System.out.println("Web view: " + shadowOf(webView).getLastLoadedUrl());
            return;
        }
        TextView code = activity.findViewById(R.id.codigo);
        TextView button = activity.findViewById(R.id.buttonCodigo);
        TextView message = activity.findViewById(R.id.textViewError);
        System.out.println("Register screen: [" + code.getHint() + "] [" + button.getText() + "] " + message.getText());
    }
}
