package galvatro.box;

import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Static helpers plus the callback that confirms the push token with the server.
 */
public class Utils implements AsyncResponse {

    private Context _context;
    public static int ServerTokenErrors; //Errores seguidos al enviar el token, solo se guarda en memoria
    private static String _sharedPreferencesCurrentToken ="CToken"; //Clave del token pendiente de enviar al servidor
    public static String LastUrlLoaded;
    public static Boolean IsAppLive; //Indica si la app esta en primer plano y visible para el usuario, se usa para saber si se debe lanzar notificacion cuando lleve la misma url que la aplicacion

    Utils(Context context){
        this._context=context;
    }
    /**
     * Returns null for null; on the UTF-8 encoding exception the input is returned unencoded.
     */
    public static String ToUrl(String url) {
        if (url==null) {
            return null;
        }
        try {
            url= URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return url;
    }

    public static void SendErrorToServer(Exception e, final Context context) {
        SendErrorToServer(e.toString(), context);
    }

    public static void SendErrorToServer(String e, final Context context) {
        HttpClient httpClient = new HttpClient();
        httpClient.execute(AppSettings.GetGeneralDomain() + "/handlers/mobileapperror.ashx?e=" + ToUrl(e), context, true);
    }

    //Headers que se envian en los request
    public static HashMap<String, String> GetMapHeaders(Context context) {
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("tri", AppSettings.GetAppId(context));
        map.put("trg", AppSettings.GetAppGuid(context));
        map.put("trf", context.getString(R.string.IdFireBase));
        return map;
    }

    /**
     * The token is stored first so it survives until the server confirms it.
     */
    public static void HandlerNewToken(final Context context, String token) {
        SetTempCurrentToken(context, token);
        CheckToken(context);
    }

    public static void CheckToken(final Context context){
        String sharedPreferencesCurrentToken = GetTempCurrentToken(context);
        // Nothing pending means an earlier send was already confirmed.
        if (sharedPreferencesCurrentToken!=null && !sharedPreferencesCurrentToken.isEmpty()) {
            final String urlTarget = AppSettings.GetGeneralDomain() + "/handlers/mobileapptoken.ashx?t=" + ToUrl(sharedPreferencesCurrentToken);
            HttpClient httpClient = new HttpClient();
            httpClient.Delegate = new Utils (context);
            httpClient.execute(urlTarget, context, false);
        }
    }

    public static String GetTempCurrentToken(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(_sharedPreferencesCurrentToken, null);
    }

    public static void SetTempCurrentToken(Context context , String token) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(_sharedPreferencesCurrentToken, token).apply();
    }

    @Override
    public void ProcessFinish(String output) {
        //Si el servidor no devuelve el token enviado, se reintenta con una espera que crece exponencialmente
        if (output==null || !output.equals(GetTempCurrentToken(_context))){
            ServerTokenErrors++;
            int millis = (int)(Math.pow(2.0, ServerTokenErrors) * 1000);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CheckToken(_context);
                }
            }, millis);
        }
        else {
            // Clearing the stored token marks it as delivered, so CheckToken does nothing until a
            // new one arrives.
            SetTempCurrentToken(_context, null);
            ServerTokenErrors=0;
        }
    }
}
