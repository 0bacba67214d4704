/*
 * Runs one HTTP GET off the main thread and passes the body, or an error marker, back on the main
 * thread to whatever AsyncResponse is set in Delegate. doInBackground expects exactly three
 * arguments (url, Context, Boolean isSilent) and attaches the headers from Utils.GetMapHeaders. It
 * returns the body lines joined without separators, and onPostExecute forwards that result. A
 * failure returns a fixed prefix followed by the exception message, and MainActivity.ProcessFinish
 * recognises errors by that prefix.
 */
package galvatro.box;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpClient extends AsyncTask<Object, Void, String> {

    /**
     * Receiver of the result; set it before execute, because onPostExecute skips the callback when
     * it is null.
     */
    public AsyncResponse Delegate = null;

    /**
     * Task: Http Get.
     * @param params length 3
     *               1 - string     -> url
     *               2 - Context    -> ctx
     *               3 - boolean    -> isSilent
     * @return null/response
     */
    @Override
    protected String doInBackground(Object... params) {

        // Any other argument count yields null without touching the network.
        if (params.length == 3) {
            String url = (String)params[0];
            Context ctx = (Context)params[1];
            boolean isSilent = (Boolean)params[2];
            try {
                HttpURLConnection httpCon = null;
                try {
                    URL urlObject = new URL(url);
                    httpCon = (HttpURLConnection) urlObject.openConnection();
                    httpCon.setRequestMethod("GET");
                    // This is a process-wide system property, not a setting on this connection.
                    System.setProperty("http.agent", AppSettings.GetAppCode());

                    for (Map.Entry<String, String> header : Utils.GetMapHeaders(ctx).entrySet()) {
                        httpCon.setRequestProperty(header.getKey(), header.getValue());
                    }

                    // A non-200 status returns null; with isSilent the request is still sent but
                    // the body is never read, so the caller also gets null.
                    if (httpCon.getResponseCode() != HttpURLConnection.HTTP_OK || isSilent) {
                        return null;
                    }

                    BufferedReader rd = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
                    try {
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = rd.readLine()) != null) {
                            // readLine drops line breaks, so a multi-line body comes back as one
                            // joined string.
                            sb.append(line);
                        }
                        return sb.toString();
                    } finally {
                        rd.close();
                    }
                } finally {
                    if(httpCon != null) httpCon.disconnect();
                }
            } catch (Exception ex) {
                if (!isSilent) {
                    Utils.SendErrorToServer(ex.toString(), ctx);
                }
                // The prefix lets the receiver tell an exception apart from a real response; for
                // example, a malformed URL yields the prefix followed by the MalformedURLException
                // message.
                return "GalvaTroHttpClientretsuBdoWERROR:" + ex.getMessage();
            }
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if(Delegate != null){
            Delegate.ProcessFinish(result);
        }
    }
}
