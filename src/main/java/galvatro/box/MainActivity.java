/*
 * Hosts the app's single screen, switching between a box-code registration form and a WebView
 * showing the stored box site. onCreate leads to RouteContent, which asks AppSettings.GetDomain
 * for a domain: with none it shows the form, whose button sends the code through HttpClient, and
 * ProcessFinish stores the returned domain and routes again. The WebView side wires
 * MyAppWebViewClient, the nested MyWebChromeClient and this activity as download listener. File
 * uploads launch a chooser with an optional camera capture, and onActivityResult returns the
 * picked Uri through the pending WebView callback. The storage permission needed for the camera
 * file goes through MainActivityPermissionsDispatcher.
 */
package galvatro.box;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class MainActivity
        extends AppCompatActivity
        implements AsyncResponse, DownloadListener {

    /**
     * Custom start URL given to onCreateWithCustomUrl; null means open the box login page.
     */
    String _url;
    /**
     * True when the activity is recreated from saved state; ShowWebView then skips the first load
     * so onRestoreInstanceState can bring back the previous page.
     */
    boolean _isInstanced;

    /**
     * Registered in onResume and unregistered in onPause for the registration-complete local
     * broadcast.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = getString(R.string.channel_default_IdAndName);
            String description = getString(R.string.channel_default_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // One string resource serves as both the channel id and its visible name.
            NotificationChannel channel = new NotificationChannel(getString(R.string.channel_default_IdAndName), name, importance);
            channel.setDescription(description);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // If the manager is null, the channel is simply not created.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Runs only the base-class onCreate, skipping the routing that this class's onCreate adds.
     */
    protected void superOnCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateWithCustomUrl(savedInstanceState, null);
    }

    /**
     * _isInstanced and _url must be set before RouteContent, because RouteContent reads them to
     * decide what to load.
     */
    protected void onCreateWithCustomUrl(final Bundle savedInstanceState, String customUrl) {
        Utils.CheckToken(this);

        createNotificationChannel();

        _isInstanced = savedInstanceState != null;
        _url = customUrl;
        RouteContent();
    }

    /**
     * Called again after a successful registration, so it can replace the form with the WebView
     * through another setContentView.
     */
    void RouteContent(){
        String boxDomain = AppSettings.GetDomain(this);
        if(boxDomain == null || boxDomain.isEmpty()) {
            ShowSetBox(null);
        }else{
            ShowWebView(_isInstanced, _url, boxDomain);
        }
    }

    @Override
    public void ProcessFinish(String response) {
        // HttpClient errors are recognised only by the fixed prefix at the start of the response.
        boolean isError = response != null && !response.isEmpty() && Pattern.compile("^GalvaTroHttpClientretsuBdoWERROR:").matcher(response).find();
        if (isError) {
            // Strips the prefix so the form shows only the exception message.
            String error = response.substring("GalvaTroHttpClientretsuBdoWERROR:".length());
            ShowSetBox(error);
        }else if (response != null && response.trim().length() > 0) {
            AppSettings.SetDomain(this, response);
            RouteContent();
        } else{
            // A null or blank body, which is also what a non-200 status yields, shows a fixed
            // not-found message.
            ShowSetBox("EL código no corresponde a ningún box. Si no sabes tu código abré la versión web de la aplicación de reservas desde tu movil y verás el código arriba junto al enlace de descarga de esta app.");
        }
    }

    void RegisterBox(){
        EditText mCodigoView = findViewById(R.id.codigo);
        String codigo = mCodigoView.getText().toString();

        if(codigo.trim().length() > 0) {
            HttpClient client = new HttpClient();
            client.Delegate = this;
            // The code is encoded by Utils.ToUrl into the c query parameter; isSilent is false, so
            // the body is read and failures are reported.
            client.execute(AppSettings.GetGeneralDomain() + "/handlers/regbox.ashx?c=" + Utils.ToUrl(codigo), this, false);
        }else{
            // A blank code never reaches the network; the form is redrawn with a message.
            ShowSetBox("El código no puede estar vacío.. Por favor vuelve a intentarlo con un código correcto.");
        }
    }

    /**
     * Declared as an inner class so it can store callbacks in the activity's fields and start
     * activities for result on its behalf.
     */
    public class MyWebChromeClient extends WebChromeClient {

        MainActivity _activity;

        MyWebChromeClient(MainActivity activity){
            _activity = activity;
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath, FileChooserParams fileChooserParams) {

            // A callback that is still pending is answered with null before it is replaced,
            // otherwise the earlier request never completes.
            if (mFilePathCallback != null) { // Make sure that to check here to reset the filePathCallback to NULL.
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePath;

            // Returning true tells the WebView the callback will be answered later in
            // onActivityResult; the chooser itself opens only after the storage permission check.
            MainActivityPermissionsDispatcher.onShowFileChooserWithPermissionCheck(_activity);

            return true;
        }

        // openFileChooser() is not a public or API method and is unsupported, therefore is has the potential to stop working at any moment.
        public void openFileChooser(ValueCallback<Uri> uploadFile) {
            openFileChooser(uploadFile, "");
        }

        /**
         * Older callback path: stores the single-Uri callback and offers image picking alongside a
         * camera capture.
         */
        private void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
            mUploadMessage = uploadFile;
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // create a file
            File photo = createImageFileOrNull();
            if (photo != null) {
                // Kept so onActivityResult can return the photo when the camera result carries no
                // data Uri.
                mCapturedImageURI = Uri.fromFile(photo); // save to the private variable.
                // captured image.
                i.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
            }

            Intent i2 = new Intent(Intent.ACTION_GET_CONTENT);
            i2.addCategory(Intent.CATEGORY_OPENABLE);
            i2.setType("image/*");

            // show file browser, offering the camera intent as well
            Intent chooserIntent = Intent.createChooser(i2, QuickstartPreferences.ImageChooser);
            // EXTRA_INITIAL_INTENTS lists the camera option next to the apps that answer the image
            // picker.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{i});
            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg, acceptType);
        }
    }

    private WebView webView;
    /**
     * Every call rebuilds the content view, so a fresh WebView and fresh clients replace any
     * earlier ones.
     */
    void ShowWebView(boolean isInstanced, String url, String boxDomain) {

        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView1);
        ProgressBar pb = findViewById(R.id.progressBar);
        MyAppWebViewClient client = new MyAppWebViewClient(pb);
        MyWebChromeClient chromeClient = new MyWebChromeClient(this);
        AppSettings.ConfigWebViewSettings(webView, client, this ,chromeClient);

        // Loads when a custom URL was given or on a fresh start; on recreation without a custom
        // URL, the page comes from the saved WebView state.
        if (url != null || !isInstanced) {
            if(url == null) {
                // The default start page is the login page on the box domain, with an encoded
                // ReturnUrl of /user/.
                url = boxDomain + "/account/login.aspx?ReturnUrl=%2Fuser%2F";
            }
            webView.loadUrl(url, Utils.GetMapHeaders(this));
        }
        // onResume and onPause also toggle this flag.
        Utils.IsAppLive = true;
    }

    void ShowSetBox(String message) {

        setContentView(R.layout.activity_regbox);
        final ProgressBar pb = findViewById(R.id.progressBarRegBox);
        // Hidden until the button is pressed, then shown while the registration request runs; the
        // next ShowSetBox or ShowWebView replaces the layout.
        pb.setVisibility(View.GONE);
        TextView err = findViewById(R.id.textViewError);
        // A null message leaves the error text empty.
        err.setText(message);

        Button btn = findViewById(R.id.buttonCodigo);
        btn.setOnClickListener(new View.OnClickListener() {
            // on click register the entered box code
            @Override
            public void onClick(View v) {
                // waiting process ...
                pb.setVisibility(View.VISIBLE);
                RegisterBox();
            }
        });
    }

    /**
     * One request code is shared by both chooser paths; onActivityResult tells them apart by which
     * callback is pending.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;

    private ValueCallback<Uri> mUploadMessage;
    private Uri mCapturedImageURI = null;

    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * A file: URI string set in onShowFileChooser when a camera file was created; it becomes the
     * result if the chooser returns no data.
     */
    private String mCameraPhotoPath;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The array callback wins when both callbacks are pending.
        if (requestCode == FILECHOOSER_RESULTCODE && this.mFilePathCallback != null) {
            Uri[] results = null;
            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                // Starts from the camera path so a camera result without data still yields a Uri;
                // a returned data string overrides it.
                String dataString = mCameraPhotoPath;
                if (intent == null || intent.getData() == null) {
                    // If there is not data, then we may have taken a photo
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    dataString = intent.getDataString();
                }

                // take the selected file from camera
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
            // Answered in every case in this branch, with null on cancel, then cleared so the next
            // onShowFileChooser finds nothing pending.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
            return;
        } else if (requestCode == FILECHOOSER_RESULTCODE && mUploadMessage != null) {
            // The older openFileChooser path: the picked content, else the camera photo; null on cancel.
            Uri result = intent == null || intent.getData() == null ? mCapturedImageURI : intent.getData();
            mUploadMessage.onReceiveValue(resultCode == Activity.RESULT_OK ? result : null);
            mUploadMessage = null;
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        Utils.IsAppLive = true;
        // listen for registration broadcasts while the activity is resumed
        super.onResume();
        LocalBroadcastManager.getInstance(this).
                registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
    }

    @Override
    protected void onPause() {
        Utils.IsAppLive = false;
        // stop listening for registration broadcasts
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the state of the WebView
        if (webView != null) {
            // clearCache(false) clears only the in-memory cache and keeps disk files, before the
            // history is saved into the bundle.
            webView.clearCache(false);
            webView.saveState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore the state of the WebView
        if (webView != null) {
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // URLUtil builds the file name from the Content-Disposition header, the MIME type and the
        // URL.
        String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
        String cookie = CookieManager.getInstance().getCookie(url);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        //Setting title of request
        request.setTitle(filename);

        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager != null) {
            // The WebView's cookies for this URL are copied onto the request so the download
            // carries the page's session.
            request.addRequestHeader("Cookie", cookie);
            downloadManager.enqueue(request);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so the dispatcher can call onShowFileChooser or the denied handler.
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Runs only with storage permission, because the camera photo is written under the public
     * Pictures folder.
     */
    @SuppressLint("NeedOnRequestPermissionsResult")
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void onShowFileChooser (){

        Intent takePictureIntent = null;
        // create a file
        File photo = createImageFileOrNull();
        if (photo != null) {
            takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The output path is attached only when some app resolves the capture intent.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                // The file: prefix lets onActivityResult parse this path directly as a Uri.
                mCameraPhotoPath = "file:" + photo.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
            }
        }

        onShowFileChooserCommon(takePictureIntent);
    }

    /**
     * Without the permission the chooser still opens, offering file picking only.
     */
    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void showDeniedForCameraFileChooser() {
        onShowFileChooserCommon(null);
    }

    void onShowFileChooserCommon(Intent captureImageIntent){

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // Accepts any MIME type, whereas the older path asks for images only.
        contentSelectionIntent.setType("*/*");

        Intent[] intentArray;
        if (captureImageIntent != null) {
            intentArray = new Intent[] { captureImageIntent };
        } else {
            // An empty array rather than null keeps EXTRA_INITIAL_INTENTS well formed.
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, QuickstartPreferences.ImageChooser);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
    }

    /**
     * Creates an IMG_<millis>…jpg file in a Pictures subfolder named after GetAppCode, making the
     * folder first; on IOException it logs, reports through Utils.SendErrorToServer and returns
     * null so callers leave out the camera option.
     */
    public File createImageFileOrNull() {
        try {
            // Create an image file name
            File imageStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    , AppSettings.GetAppCode());
            if (!imageStorageDir.exists()) {
                imageStorageDir.mkdirs();
            }

            // createTempFile adds random characters after the prefix, so two calls in the same
            // millisecond still get different files.
            return File.createTempFile("IMG_" + String.valueOf(System.currentTimeMillis()), ".jpg", imageStorageDir);
        } catch (IOException e) {
            // Error occurred while creating the File
            Log.e(AppSettings.GetAppCode(), "createImageFileOrNull", e);
            Utils.SendErrorToServer(e,getBaseContext());
        }
        return null;
    }

}
