/*
 * A context-bound helper that gathers most of the survey app's shared work: posting forms to a
 * server and parsing JSON replies, building SQL text, filling spinners and lists from cursors or
 * arrays, small statistics over Vectors of numeric strings, field validation that raises a toast
 * on failure, HTML tables shown in WebViews with a JavaScript bridge, dialogs, maps, GPS setup,
 * permissions and a device identifier. Much of it reads and writes static state in Constants, so
 * restartApp and resetMaps must run before fragment changes, which need MAP_FR_TITLES, and before
 * uploads, which need the global maps. Uploading runs sendToServer, then populatingMap and
 * addCursorToMap, then getListFromMap and getJSONFromUrl, and finally marks rows as sent through
 * DBHelper. Catalog refresh runs through updateTable, which replaces a local table with statements
 * sent by the server. Methods that cast the context to Activity or AppCompatActivity need an
 * activity, not an application context.
 */
package mobile.siafeson.encuestas20;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.StrictMode;
import android.os.Vibrator;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.navigation.NavigationView;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds only its context plus scratch arrays and the control map; everything else it
 * reaches lives in Constants, so instances made in different screens see the same global data.
 */
public class FuncionesGenerales {
    /**
     * Context used for system services, resource strings, preferences and dialogs; several methods
     * cast it to Activity or AppCompatActivity and throw ClassCastException when it is not one.
     */
    Context cntxt;
    Toast toast;
    private String m_Text = "";


    private Drawable color;
    private int colorID;
    /**
     * texto, orient, ids, datos and dists are per-row buffers that fillList rebuilds on every call
     * with a non-empty cursor, indexed by the cursor's row order; they keep the last call's
     * contents afterwards.
     */
    String[] texto;
    String[] orient;
    int[] ids, table_ids;
    int[] status;
    String[][] datos;
    /**
     * Assigned by the lookup overloads of validarSpin; other methods create their own local
     * DBHelper instead of reading this field.
     */
    DBHelper dbH;
    /**
     * One row per cursor row: column 0 holds the row's original index stored as a float, column 1
     * its distance in metres, so sorting by column 1 keeps the link back to texto, ids and datos.
     */
    float[][] dists;
    /**
     * Static, so every instance shares is, jObj and json; each getJSONFromUrl call overwrites the
     * values left by the previous request.
     */
    static InputStream is = null;
    static JSONObject jObj = null;
    static String json = "";

    /**
     * Views keyed by an integer id, registered through setControles and switched on or off
     * together by habilitar.
     */
    Map<Integer,View> mapControles;

    /**
     * Only stores the context; no services or database handles are opened until a method needs
     * them.
     */
    public FuncionesGenerales(Context context){
        cntxt = context;
    }

    /**
     * Posts params as a UTF-8 url-encoded form, reads the body as ISO-8859-1 text and parses it as
     * one JSON object. It returns null when the request, the read or the parse fails, so callers
     * must null-check. Parameters whose names are in Constants.MAP_IMAGES are expected to hold
     * image file paths, and the caller's list is changed in place to carry the Base64 image
     * instead.
     */
    public JSONObject getJSONFromUrl(String url, List<NameValuePair> params) {

        Log.e("JSON-TO:", url);
        is = null;
        // Making HTTP request
        try {
            // A new client per call, so no connection or cookie state carries over between
            // requests.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            // Image conversion is skipped entirely when no image parameter names are registered.
            if(Constants.MAP_IMAGES != null && Constants.MAP_IMAGES.size() > 0){
                String pName, pVal;
                for (NameValuePair param : params) {
                    pName = param.getName();
                    pVal = param.getValue();
                    if (Constants.MAP_IMAGES.contains(pName)) {
                        // List.set is not a structural change, so the enhanced for loop keeps
                        // iterating without a ConcurrentModificationException; indexOf finds the
                        // first pair equal to this one. A file that cannot be decoded makes
                        // convertBitmapToString throw a NullPointerException, which the catches
                        // here do not cover.
                        params.set(params.indexOf(param), new BasicNameValuePair(pName, convertBitmapToString(pVal)));
                    }
                }
            }

            // Form fields are encoded as UTF-8 while the reply below is decoded as ISO-8859-1; the
            // two directions use different charsets.
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            is = httpEntity.getContent();
            Log.e("PARAMS", params.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // If the request failed, is is still null and building the reader throws; the catch
            // then sets json to null so the parse step fails and the method returns null. The 8 is
            // the reader's buffer size in characters.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so a newline is appended to keep the body's line
                // structure, which JSON parsing ignores anyway.
                sb.append(line + "\n");
            }
            is.close();
            json = sb.toString();
            Log.e("JSON-RESP", json);
        } catch (Exception e) {
            Log.e("Buffer Error", "Error converting result " + e.toString());
            json = null;
        }

        // try parse the string to a JSON object
        try {
            // The whole body must be a single JSON object; a top-level array, an HTML error page
            // or an empty body all end in a null result.
            jObj = new JSONObject(json);
        } catch (Exception e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
            jObj =  null;
        }

        return jObj;
    }



    /**
     * One pair per map entry in the map's own iteration order, which for a HashMap is not
     * insertion order. A null map or any other exception returns null rather than an empty list.
     */
    public List<NameValuePair> getListFromMap(Map<String,String> map){
        List<NameValuePair> toReturn = new ArrayList<NameValuePair>();
        String key = null;
        try {
            Iterator it = map.keySet().iterator();
            while (it.hasNext()) {
                key = (String) it.next();
                toReturn.add(new BasicNameValuePair(key, map.get(key)));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            toReturn = null;
        }
        return toReturn;
    }

    /**
     * Each top-level key becomes one pair whose value is the JSON text of its nested maps, e.g.
     * key t with {5: {a: 1}} gives the pair t = {"5":{"a":"1"}}. The boolean only selects this
     * overload; its value is not read. Returns null on any exception.
     */
    public List<NameValuePair> getListFromMap(Map<String,Map<String,Map<String,String>>> map, boolean preserveKey){
        List<NameValuePair> toReturn = new ArrayList<NameValuePair>();
        try {
            Iterator it = map.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                JSONObject myJson = new JSONObject(map.get(key));
                toReturn.add(new BasicNameValuePair(key, myJson.toString()));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            toReturn = null;
        }
        return toReturn;
    }

    /**
     * Rows per page come from display height in pixels: under 800 gives 10, under 1000 gives 15,
     * otherwise 20, so a height of 900 gives 15. Width-based values are set first. A non-positive
     * height, such as the -1 getHeight returns on failure, leaves numeroDeLineas unchanged.
     */
    public void setNumeroDeLineas(){
        int iHeight = getHeight();
        setValorReferencia();
        if (iHeight > 0) {
            if (iHeight < 800) {
                Constants.numeroDeLineas = 10;
            } else if (iHeight < 1000) {
                Constants.numeroDeLineas = 15;
            } else {
                Constants.numeroDeLineas = 20;
            }
        }
    }

    /**
     * Width under 500 sets valorReferencia 22 and font 10; 500 to 799 sets only the font to 11 and
     * keeps the previous valorReferencia; 800 or more sets 23 and 12. A non-positive width changes
     * nothing.
     */
    public void setValorReferencia(){
        int iWidth = getWidth();
        if (iWidth > 0) {
            if (iWidth < 500) {
                Constants.valorReferencia = 22;
                Constants.wbFontSize = 10;
            } else if (iWidth < 800) {
                Constants.wbFontSize = 11;
            } else {
                Constants.valorReferencia = 23;
                Constants.wbFontSize = 12;
            }
        }
    }

    /** The values go as bind arguments, in the order of toInsert.values(). */
    public String getInsertQry(String tabla, Map<String,String> toInsert){
        // Column names go in keySet order and each gets one placeholder, e.g. keys a and b give
        // INSERT INTO t (a,b) VALUES (?,?). For an unchanged map, keySet and values iterate in the
        // same order, which keeps each bind value aligned with its column.
        String SQL = "INSERT INTO " + tabla + " ";
        String vals = "(", cols = "(";
        for (String colum : toInsert.keySet()) {
            cols += (colum + ",");
            vals += "?,";
        }
        // Drops the trailing comma before closing each list; the map must hold at least one column
        // for the result to be valid SQL.
        cols = cols.substring(0, cols.length() - 1) + ")";
        vals = vals.substring(0, vals.length() - 1) + ")";
        SQL += (cols + " VALUES " + vals);
        return SQL;
    }

    /** The values go as bind arguments, in the order of toUpdate.values(). */
    public String getUpdateQry(String tabla, int id_reg, Map<String,String> toUpdate){
        // Builds assignments such as UPDATE t SET a = ?,b = ? WHERE id = 7, with one placeholder
        // per key in keySet order.
        String SQL = "UPDATE " + tabla + " SET ";
        for (String colum : toUpdate.keySet()) {
            SQL += colum + " = ";
            SQL += "?,";
        }
        // Removes the comma after the last placeholder; with an empty map it would instead cut the
        // space after SET.
        SQL = SQL.substring(0, SQL.length() - 1);
        // The row id is written into the SQL as a number; only the assigned values are bound.
        SQL += " WHERE id = " + id_reg;
        return SQL;
    }

    public String getDeleteQry(String tabla, int id_reg){
        // Deletes at most the row whose id column equals id_reg, e.g. DELETE FROM t WHERE id = 7.
        String SQL = "DELETE FROM " + tabla;
        SQL += " WHERE id = " + id_reg;
        return SQL;
    }

    public boolean isNumeric(String str){
        // Sign, digits and fraction are each optional: 12, -3.5 and .5 match, while 1. and 1e3 do
        // not. The empty string and a lone sign also match, so callers check for emptiness first,
        // and a lone sign still fails later in Float.valueOf.
        return str.matches("[+-]?\\d*(\\.\\d+)?");
    }

    public boolean isDate(String date){
        // Parsing is strict because leniency is off, so a 30th of February is rejected instead of
        // rolling into March. parse(String) may stop before the end of the text, so trailing
        // characters after a valid date are not rejected.
        String DATE_FORMAT = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        sdf.setLenient(false);
        try {
            sdf.parse(date);
        } catch (ParseException e) {
            return false;
        }
        return true;
    }

    public boolean isOnline() {
        // Reports true when the active network is connected or still connecting, and false when
        // there is no active network at all.
        ConnectivityManager cm = (ConnectivityManager) cntxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Shows a long, vertically centred toast built from the toast_layout view. One static Toast in
     * Constants.mToast is reused, so a new message replaces the one on screen instead of queuing
     * behind it. Any exception is printed and swallowed, so a failed alert never breaks the
     * caller.
     */
    public void alert(String mensaje){
        try {
            LayoutInflater inflater = (LayoutInflater) cntxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.toast_layout, null);
            TextView txtToast = layout.findViewById(R.id.txtToast);
            txtToast.setText(mensaje);
            // Cancels the last toast only while its view is still attached and visible, so showing
            // a message when nothing is on screen has no side effect.
            if(Constants.lastMToast instanceof Toast){
                if(Constants.lastMToast.getView().getWindowVisibility() == View.VISIBLE) {
                    Constants.lastMToast.cancel();
                }
            }
            if(!(Constants.mToast instanceof Toast)){
                Constants.mToast = new Toast(cntxt);
            }
            Constants.mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            Constants.mToast.setDuration(Toast.LENGTH_LONG);
            Constants.mToast.setView(layout);
            Constants.mToast.show();
            // Remembered so the next call can cancel this toast before showing its own.
            Constants.lastMToast = Constants.mToast;
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Same toast layout as alert, but a new Toast each time, so consecutive messages queue and
     * none cancels another.
     */
    public void alert2(String mensaje){
        try {
            LayoutInflater inflater = (LayoutInflater) cntxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.toast_layout, null);
            TextView txtToast = layout.findViewById(R.id.txtToast);
            txtToast.setText(mensaje);
            Toast tempToast = new Toast(cntxt);
            tempToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            tempToast.setDuration(Toast.LENGTH_LONG);
            tempToast.setView(layout);
            tempToast.show();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Shows a yes/no dialog on the UI thread and returns true for yes. From a background thread
     * the caller blocks until a button is pressed. On the main thread runOnUiThread runs the
     * dialog code at once, but nobody has answered yet, so the method returns false immediately
     * and the choice is lost.
     */
    public boolean confirm(final String title, final String msg) {
        /*
        Se ejecuta el dialog en el UI thread ya que puede vernir/invocarse
        desde un thread
         */
        final boolean[] result = new boolean[1];
        // One count, released by whichever button is pressed; the dialog is not cancelable, so
        // back or an outside tap cannot dismiss it without releasing the waiting thread.
        final CountDownLatch answered = new CountDownLatch(1);
        ((Activity) cntxt).runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(cntxt).setIcon(R.mipmap.ic_launcher).setTitle(title).setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(cntxt.getString(R.string.lbl_si), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result[0] = true;
                                answered.countDown();
                            }
                        }).setNegativeButton(cntxt.getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result[0] = false;
                        answered.countDown();
                    }
                }).show();
            }
        });
        // Desde otro thread se espera la respuesta; el UI thread no puede esperarla
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // If the waiting thread is interrupted, the method returns whatever result holds at
            // that moment, false unless yes was already pressed.
            try { answered.await(); } catch (InterruptedException e) { e.printStackTrace(); }
        }
        return result[0];
    }


    /**
     * Uploads a single file together with form fields to Constants.SYS_URL_UF and returns the
     * uploader's own success flag; any exception gives false.
     */
    public boolean subirArchivo(String pathToOurFile, Map<String, String> params) {
        try {
            String[] Upload_files = new String[]{pathToOurFile};
            HttpFileUploader htfu = new HttpFileUploader(Constants.SYS_URL_UF, params, Upload_files);
            return htfu.doStart();
        }catch (Exception ex){
            ex.printStackTrace();
            return false;
        }
    }

    public org.json.JSONObject subirArchivo(String pathToOurFile, Map<String, String> params, boolean toJson) {
        try {
            String[] Upload_files = new String[]{pathToOurFile};
            HttpFileUploader htfu = new HttpFileUploader(Constants.SYS_URL_FOTO, params, Upload_files);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces a local catalog table with server data. It sends the app name, table, device id and
     * local column list, and needs a reply with success 1 and msg OK whose qry field holds insert
     * statements. The table is then emptied and vacuumed, and each statement is URL-decoded and
     * run. Every outcome is reported with a toast; it returns nothing.
     */
    public void updateTable(String targetTable) {
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            DBHelper dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
            params.add(new BasicNameValuePair("app", "Encuestas"));
            params.add(new BasicNameValuePair("tabla", targetTable));
            params.add(new BasicNameValuePair("imei", getIMEI()));
            params.add(new BasicNameValuePair("response", "JSON"));
            // Columns come from the local schema, so the server can shape its insert statements to
            // the table as it exists on this device.
            String columns = dbH.getColumns(targetTable, true);
            params.add(new BasicNameValuePair("columns", columns));
            params.add(new BasicNameValuePair("tabla", targetTable));
            // cat_predios uses its own endpoint and, in messages, a display name from resources
            // instead of the raw table name.
            String updateURL = (targetTable.compareTo("cat_predios") == 0) ? Constants.SYS_URL_UPDTABLEUBIC : Constants.SYS_URL_UPDTABLE;
            try {
                if (isOnline()) {
                    JSONObject jsonTabla = getJSONFromUrl(updateURL, params);
                    if (jsonTabla != null) {
                        if (jsonTabla.has("success") && !jsonTabla.isNull("success")) {
                            if (jsonTabla.getInt("success") == 1) {
                                if (jsonTabla.has("msg") && !jsonTabla.isNull("success")) {
                                    if (jsonTabla.getString("msg").compareTo("OK") == 0) {
                                        String qryInsertRecords = jsonTabla.getString("qry");
                                        try{
                                            // The old rows are deleted before any new statement
                                            // runs, so if the server's statements fail the table
                                            // can be left empty or partly filled.
                                            if (dbH.execute("DELETE FROM " + targetTable + "; VACUUM;")) {
                                                // The server joins statements with a double pipe;
                                                // the regex escapes both pipes. Each piece is
                                                // URL-decoded, which also turns a literal + into a
                                                // space, so the server must encode plus signs as
                                                // %2B.
                                                String[] Qry2Exe = qryInsertRecords.split("\\|\\|");
                                                // Stays 1 only while every statement succeeds; a
                                                // failure does not stop the loop, so later
                                                // statements still run and the rows already inserted
                                                // remain.
                                                int iChanges = 1;
                                                for(int x=0; x < Qry2Exe.length; x++){
                                                    if(dbH.execute(URLDecoder.decode(Qry2Exe[x], "UTF-8")) == false){
                                                        iChanges = 0;
                                                    }
                                                }
                                                if (iChanges == 1) {
                                                    String nicknameTabla = targetTable;
                                                    if(targetTable.compareTo("cat_predios") == 0){
                                                        nicknameTabla = cntxt.getString(R.string.tbl_main_name_alert);
                                                    }
                                                    alert(String.format(cntxt.getString(R.string.msg_tabla_actualizada), nicknameTabla));
                                                    return;
                                                }else{
                                                    alert(String.format(cntxt.getString(R.string.msg_error_update_table), targetTable));
                                                    return;
                                                }
                                            }else{
                                                alert(String.format(cntxt.getString(R.string.msg_error_update_table), targetTable));
                                                return;
                                            }
                                        }catch(SQLiteException sqle){
                                            alert(sqle.getMessage());
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Reached whenever the reply is missing, unparseable or not success 1 with msg
                    // OK; every branch that got that far has returned already.
                    alert(cntxt.getString(R.string.msg_error_obtener_datos));
                } else {
                    alert(cntxt.getString(R.string.msg_error_no_connection));
                }
            } catch (JSONException je) {
                alert(je.getMessage());
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Runs the same download-and-replace sequence as the one-argument version, but reports every
     * outcome only through Log.d, so no toast is raised. The boolean only selects this overload;
     * its value is not read.
     */
    public void updateTable(String targetTable, boolean isService) {
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            DBHelper dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
            params.add(new BasicNameValuePair("app", "Encuestas"));
            params.add(new BasicNameValuePair("tabla", targetTable));
            params.add(new BasicNameValuePair("imei", getIMEI()));
            params.add(new BasicNameValuePair("response", "JSON"));
            String columns = dbH.getColumns(targetTable, true);
            params.add(new BasicNameValuePair("columns", columns));
            params.add(new BasicNameValuePair("tabla", targetTable));
            String updateURL = (targetTable.compareTo("cat_predios") == 0) ? Constants.SYS_URL_UPDTABLEUBIC : Constants.SYS_URL_UPDTABLE;
            try {
                if (isOnline()) {
                    JSONObject jsonTabla = getJSONFromUrl(updateURL, params);
                    if (jsonTabla != null) {
                        if (jsonTabla.has("success") && !jsonTabla.isNull("success")) {
                            if (jsonTabla.getInt("success") == 1) {
                                if (jsonTabla.has("msg") && !jsonTabla.isNull("success")) {
                                    if (jsonTabla.getString("msg").compareTo("OK") == 0) {
                                        String qryInsertRecords = jsonTabla.getString("qry");
                                        try{
                                            // Same delete-then-insert order as above, with the
                                            // same risk of an empty table when the inserts fail.
                                            if (dbH.execute("DELETE FROM " + targetTable + "; VACUUM;")) {
                                                String[] Qry2Exe = qryInsertRecords.split("\\|\\|");
                                                int iChanges = 1;
                                                for(int x=0; x < Qry2Exe.length; x++){
                                                    if(dbH.execute(URLDecoder.decode(Qry2Exe[x], "UTF-8")) == false){
                                                        iChanges = 0;
                                                    }
                                                }
                                                if (iChanges == 1) {
                                                    String nicknameTabla = targetTable;
                                                    if(targetTable.compareTo("cat_predios") == 0){
                                                        nicknameTabla = cntxt.getString(R.string.tbl_main_name_alert);
                                                    }
                                                    Log.d("ContentValues", "updateTable: " + String.format(cntxt.getString(R.string.msg_tabla_actualizada), nicknameTabla));
                                                    return;
                                                }else{
                                                    Log.d("ContentValues", "updateTable: err->" + String.format(cntxt.getString(R.string.msg_error_update_table), targetTable));
                                                    return;
                                                }
                                            }else{
                                                Log.d("ContentValues", "updateTable: err->" + String.format(cntxt.getString(R.string.msg_error_update_table), targetTable));
                                                return;
                                            }
                                        }catch(SQLiteException sqle){
                                            Log.d("ContentValues", "updateTable: err->" + sqle.getMessage());
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    Log.d("ContentValues", "updateTable: err->" + cntxt.getString(R.string.msg_error_obtener_datos));
                } else {
                    Log.d("ContentValues", "updateTable: err->" + cntxt.getString(R.string.msg_error_no_connection));
                }
            } catch (JSONException je) {
                Log.d("ContentValues", "JSON: err->" + je.getMessage());
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Copies the array into a list and installs a simple spinner adapter; a null array throws, and
     * that is only printed, so the spinner keeps its old adapter.
     */
    public void fillComboWithArray(Spinner target, String[] dataSource){
        try {
            List<String> categories = new ArrayList<String>();
            for (int i=0; i < dataSource.length; i++){categories.add(dataSource[i]);}
            ArrayAdapter<String> spinner_adapter = new ArrayAdapter<String>(cntxt, android.R.layout.simple_spinner_item, categories);
            spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            target.setAdapter(spinner_adapter);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * With addDefaultOption the placeholder string goes first; isValidSelection later rejects that
     * placeholder, which makes the field count as not chosen.
     */
    public void fillComboWithArray(Spinner target, String[] dataSource, boolean addDefaultOption){
        try {
            List<String> categories = new ArrayList<String>();
            if(addDefaultOption){
                categories.add(cntxt.getString(R.string.msg_seleccione_cbo));
            }
            for (int i=0; i < dataSource.length; i++){categories.add(dataSource[i]);}
            ArrayAdapter<String> spinner_adapter = new ArrayAdapter<String>(cntxt, android.R.layout.simple_spinner_item, categories);
            spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            target.setAdapter(spinner_adapter);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Labels come from column 1, with underscores turned into spaces and the text upper-cased. A
     * label matching the _otro resource, compared trimmed and upper-cased against the resource
     * text as stored, is held back and added once at the end. That keeps the other entry last and
     * collapses duplicates of it. An empty cursor leaves the spinner with no items.
     */
    public void fillCombo(Spinner target, Cursor sourceCur){
        try {
            List<String> categories = new ArrayList<String>();
            boolean showOtro = false;
            if (sourceCur.moveToFirst()) {
                int ID;
                String label;
                do {
                    ID = sourceCur.getInt(0);
                    label = sourceCur.getString(1);
                    label = changeSpaces(label, true);
                    if(label.trim().toUpperCase().equals(cntxt.getString(R.string._otro))){
                        showOtro = true;
                    }else {
                        categories.add(label);
                    }
                } while (sourceCur.moveToNext());
                // Only appended when the cursor had at least one row, unlike the four-argument
                // version below, which can add it to an empty cursor.
                if(showOtro){
                    categories.add(cntxt.getString(R.string._otro).toUpperCase());
                }
            }
            ArrayAdapter<String> spinner_adapter = new ArrayAdapter<String>(cntxt, android.R.layout.simple_spinner_item, categories);
            spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            target.setAdapter(spinner_adapter);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Item order is placeholder (optional), cursor labels, then the upper-cased other entry.
     * showOtro set true forces that last entry even when the cursor has no matching row.
     * Exceptions are not caught here, so a closed or empty-column cursor propagates to the caller.
     */
    public void fillCombo(Spinner target, Cursor sourceCur, boolean addDefaultOption, boolean showOtro){
        List<String> categories = new ArrayList<String>();
        if(addDefaultOption){
            categories.add(cntxt.getString(R.string.msg_seleccione_cbo));
        }
        if (sourceCur.moveToFirst()) {
            int ID;
            String label;
            do {
                ID = sourceCur.getInt(0);
                label = sourceCur.getString(1);
                label = changeSpaces(label, true);
                if(label.trim().toUpperCase().equals(cntxt.getString(R.string._otro))){
                    showOtro = true;
                }else {
                    categories.add(label);
                }
            } while (sourceCur.moveToNext());
        }
        if(showOtro){
            categories.add(cntxt.getString(R.string._otro).toUpperCase());
        }
        ArrayAdapter<String> spinner_adapter = new ArrayAdapter<String>(cntxt, android.R.layout.simple_spinner_item, categories);
        spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        target.setAdapter(spinner_adapter);
    }

    /**
     * Leaves exactly one item, so the spinner shows defaultOption as its only choice.
     */
    public void resetCombo(Spinner target, String defaultOption){
        List<String> categories = new ArrayList<String>();
        categories.add(defaultOption);
        ArrayAdapter<String> spinner_adapter = new ArrayAdapter<String>(cntxt, android.R.layout.simple_spinner_item, categories);
        spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        target.setAdapter(spinner_adapter);
    }

    /**
     * Same result as the three-argument fillComboWithArray, but exceptions propagate instead of
     * being printed.
     */
    public void fillComboWithList(Spinner target, String[] dataSource, boolean addDefaultOption){
        List<String> categories = new ArrayList<String>();
        if(addDefaultOption){
            categories.add(cntxt.getString(R.string.msg_seleccione_cbo));
        }
        for (int i=0; i < dataSource.length; i++){categories.add(dataSource[i]);}
        ArrayAdapter<String> spinner_adapter = new ArrayAdapter<String>(cntxt, android.R.layout.simple_spinner_item, categories);
        spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        target.setAdapter(spinner_adapter);
    }

    /**
     * Shows column 1 labels in cursor order; a label can be null here, since there is no
     * changeSpaces step.
     */
    public void fillComboUbicaciones(Spinner target, float myLatitud, float myLongitud, Cursor rawData) {
        List<String> categories = new ArrayList<String>();
        List<String> vals = new ArrayList<String>();
        float ext_lat, ext_lon;
        int ext_id;
        String ext_label;
        if (rawData.moveToFirst()) {
            do {
                ext_id = rawData.getInt(0);
                ext_label = rawData.getString(1);
                ext_lat = rawData.getFloat(2);
                ext_lon = rawData.getFloat(3);
                categories.add(ext_label);
            }while(rawData.moveToNext());
        }
        ArrayAdapter<String> spinner_adapter = new ArrayAdapter<String>(cntxt, android.R.layout.simple_spinner_item, categories);
        spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        target.setAdapter(spinner_adapter);
    }

    /**
     * String.valueOf turns a null element into the text null instead of throwing.
     */
    public void fillCombo(Spinner target, String[] dataSource){
        List<String> categories = new ArrayList<String>();
        for (int i=0; i < dataSource.length; i++){categories.add(String.valueOf(dataSource[i]));}
        ArrayAdapter<String> spinner_adapter = new ArrayAdapter<String>(cntxt, android.R.layout.simple_spinner_item, categories);
        spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        target.setAdapter(spinner_adapter);
    }

    /**
     * Unlike the four-argument version, there is no special handling of the other entry; every
     * label appears in cursor order after changeSpaces.
     */
    public void fillCombo(Spinner target, Cursor sourceCur, boolean addDefaultOption){
        List<String> categories = new ArrayList<String>();
        if(addDefaultOption){
            categories.add(cntxt.getString(R.string.msg_seleccione_cbo));
        }
        if (sourceCur.moveToFirst()) {
            int ID;
            String label;
            do {
                ID = sourceCur.getInt(0);
                label = sourceCur.getString(1);
                label = changeSpaces(label, true);
                categories.add(label);
            } while (sourceCur.moveToNext());
        }
        ArrayAdapter<String> spinner_adapter = new ArrayAdapter<String>(cntxt, android.R.layout.simple_spinner_item, categories);
        spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        target.setAdapter(spinner_adapter);
    }

    /**
     * Fills target with rows sorted nearest first, each label followed by its distance and compass
     * direction, and returns one [id, label, column 2, column 3] row per entry in the same order.
     * Distances use Location.distanceTo in metres and directions come from getOrien on the
     * bearing. Returns null for an empty cursor, leaving the list untouched, and on any exception.
     * Note the argument order: longitude before latitude.
     */
    public String[][] fillList(Cursor sourceCur, ListView target, double myLongitud, double myLatitud) {
        try {
            DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.getDefault());
            // Fixed separators make the text independent of the device locale; the pattern keeps
            // one decimal, so 1234.56 m prints as 1,234.6 m.
            dfs.setDecimalSeparator('.');
            dfs.setGroupingSeparator(',');
            DecimalFormat formatter = new DecimalFormat("###,###,###.#", dfs);
            List<String> categories = new ArrayList<String>();
            // The provider strings only label the two Location objects; no location service is
            // queried.
            Location locationExt = new Location("QR");
            Location myLocation = new Location("GPS");
            myLocation.setLongitude(myLongitud);
            myLocation.setLatitude(myLatitud);
            if (sourceCur.moveToFirst()) {
                texto = new String[sourceCur.getCount()];
                orient = new String[sourceCur.getCount()];
                ids = new int[sourceCur.getCount()];
                datos = new String[sourceCur.getCount()][2];
                dists = new float[sourceCur.getCount()][2];
                int index = 0;
                do {
                    texto[index] = sourceCur.getString(1);
                    ids[index] = sourceCur.getInt(0);
                    datos[index] = new String[]{sourceCur.getString(2), sourceCur.getString(3)};
                    // Coordinates are read by the column names in Constants.nomLongitud and
                    // nomLatitud, so the cursor must include those columns or getColumnIndex
                    // returns -1 and the read throws.
                    locationExt.setLongitude(sourceCur.getDouble(sourceCur.getColumnIndex(Constants.nomLongitud)));
                    locationExt.setLatitude(sourceCur.getDouble(sourceCur.getColumnIndex(Constants.nomLatitud)));

                    // The row index is stored as a float; that stays exact up to 16,777,216 rows,
                    // enough to cast back to int without loss.
                    dists[index][0] = index;
                    dists[index][1] = myLocation.distanceTo(locationExt);
                    orient[index] = getOrien(myLocation.bearingTo(locationExt));
                    index++;
                } while (sourceCur.moveToNext());

                // sort by distance, keeping the original row index in column 0
                Arrays.sort(dists, new Comparator<float[]>() {
                    @Override
                    public int compare(float[] s1, float[] s2) {
                        // Ascending by distance; equal distances compare as 0, and Arrays.sort on
                        // objects is stable, so ties keep cursor order.
                        return (s1[1] > s2[1]) ? 1 : (s1[1] < s2[1] ? -1 : 0);
                    }
                });
                int[] ids2 = new int[dists.length];
                String[] texto2 = new String[dists.length];
                String[][] dat_predios = new String[dists.length][4];
                for (int i = 0; i < dists.length; i++) {
                    // dists[i][0] is the row's original index, which maps the sorted position back
                    // to the unsorted arrays.
                    ids2[i] = ids[(int) dists[i][0]];
                    // Produces text like NAME ( 350.2 m | Dir: NE ) for display; the same text
                    // goes in column 1 of the returned rows.
                    texto2[i] = texto[(int) dists[i][0]] + " ( " + formatter.format(dists[i][1]) + " m | Dir: " + orient[(int) dists[i][0]] + " )";
                    dat_predios[i][0] = String.valueOf(ids[(int) dists[i][0]]);
                    dat_predios[i][1] = texto[(int) dists[i][0]] + " ( " + formatter.format(dists[i][1]) + " m | Dir: " + orient[(int) dists[i][0]] + " )";
                    dat_predios[i][2] = datos[(int) dists[i][0]][0];
                    dat_predios[i][3] = datos[(int) dists[i][0]][1];
                }
                // The ListView gets only the display strings; callers use the returned array to
                // map a tapped position back to its id and extra columns.
                target.setAdapter(new ArrayAdapter<String>(cntxt, R.layout.spinner_item, texto2));
                return dat_predios;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Appends in array order without clearing the vector; returns false only when an exception
     * occurs, e.g. a null array.
     */
    public boolean arrayToVector(String[] fromArr, Vector toVector){
        try {
            for (int i = 0; i < fromArr.length; i++) {
                toVector.add(fromArr[i]);
            }
            return true;
        }catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Joins elements' toString values with commas, e.g. [a, b] gives a,b. An empty vector makes
     * substring(0, -1) throw StringIndexOutOfBoundsException, so at least one element is needed.
     */
    public String getStringFromVector(Vector sourceVector){
        String toReturn = "";
        for (int i = 0; i < sourceVector.size(); i++) {
            toReturn += sourceVector.elementAt(i).toString();
            toReturn += ",";
        }
        toReturn = toReturn.substring(0, toReturn.length() - 1);
        return toReturn;
    }

    /**
     * Joins with any separator and strips only the final one, e.g. [a, b] with " | " gives a | b;
     * an empty vector throws the same way as the comma version.
     */
    public String getStringFromVector(Vector sourceVector, String token){
        String toReturn = "";
        for (int i = 0; i < sourceVector.size(); i++) {
            toReturn += sourceVector.elementAt(i).toString();
            toReturn += token;
        }
        toReturn = toReturn.substring(0, toReturn.length() - token.length());
        return toReturn;
    }

    public void getVectorFromString(Vector toVector, String source){
        toVector.clear();
        // The vector is always cleared; a blank source leaves it empty. split drops trailing empty
        // fields, so a,b, gives [a, b] while a,,b keeps the empty middle field.
        if(source.trim().length() > 0) {
            toVector.addAll(Arrays.asList(source.split(",")));
        }
    }

    public void getVectorFromString(Vector toVector, String source, String token){
        toVector.clear();
        if(source.trim().length() > 0) {
            // Pattern.quote makes the token literal, so a separator like | or . splits on that
            // character instead of acting as a regex.
            toVector.addAll(Arrays.asList(source.split(Pattern.quote(token))));
        }
    }

    public boolean validaRango(float valor, String err, float minVal, float maxVal){
        boolean toret;
        String rangoVals = cntxt.getString(R.string.msg_error_fuera_rango, String.valueOf(minVal), String.valueOf(maxVal));
        // Both bounds are inclusive; on failure the toast shows err, a newline and the range
        // message built from minVal and maxVal.
        if(valor >= minVal  && valor <= maxVal){
            toret = true;
        }else{
            alert(err + "\n" + rangoVals);
            toret = false;
        }
        return toret;
    }

    /**
     * Returns the next sequence number, one above the largest integer in the vector, with a floor
     * of 1 for the largest: [3, 7, 2] gives 8, an empty vector gives 1, and values all at or below
     * 1 give 2. Elements must parse as integers, or NumberFormatException reaches the caller.
     */
    public int getMaxValueOfVector(Vector avg){
        Object[] vals = avg.toArray();
        int retval = 1, maxVal = 1;
        if (avg.size() > 0) {
            for (int i = 0; i < vals.length; i++) {
                if (Integer.valueOf(vals[i].toString()) >= maxVal) {
                    maxVal = Integer.valueOf(vals[i].toString());
                }
            }
            retval = maxVal + 1;
        }
        return retval;
    }

    /**
     * Sums the elements as floats and divides by the size; an empty vector gives 0f / 0, which is
     * NaN. Non-numeric elements throw to the caller.
     */
    public float getAvgValueOfVector(Vector avg){
        Object[] vals = avg.toArray();
        int startVal = 0;
        float retval = startVal;
        if(avg.size() > 0) {
            for (int i = 0; i < vals.length; i++) {
                retval += Float.valueOf(vals[i].toString());
            }
        }
        return (retval / avg.size());
    }

    /**
     * Counts elements strictly above zero, e.g. [0, 2.5, -1] gives 1; any element that fails to
     * parse makes the whole result -1.
     */
    public int getPositivosFromVector(Vector source){
        int index = 0;
        int toReturn = 0;
        try {
            for (int i = 0; i < source.size(); i++) {
                if (Float.valueOf(source.get(i).toString()) > 0) {
                    index++;
                }
            }
            toReturn = index;
        }catch(Exception ex){
            toReturn = -1;
            ex.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Counts positions where either vector holds a value above zero, e.g. [0, 1] with [2, 0] gives
     * 2. Different sizes or an unparseable element give -1.
     */
    public int getPositivosFromVectors(Vector sourcePrincipal, Vector sourceSecundario){
        int index = 0;
        int toReturn = 0;
        try {
            if(sourcePrincipal.size() != sourceSecundario.size()){
                throw new Exception("Los vectores no tienen la misma medida: " +
                                    "[" + String.valueOf(sourcePrincipal.size())+ " <> " + String.valueOf(sourceSecundario.size()));
            }
            for (int i = 0; i < sourcePrincipal.size(); i++) {
                if ((Float.valueOf(sourcePrincipal.get(i).toString()) > 0) || (Float.valueOf(sourceSecundario.get(i).toString()) > 0f)) {
                    index++;
                }
            }
            toReturn = index;
        }catch(Exception ex){
            toReturn = -1;
            ex.printStackTrace();
        }

        return toReturn;
    }

    /**
     * Same as the one-argument count, but against a strict lower bound: [1, 2, 3] with minVal 2
     * gives 1.
     */
    public int getPositivosFromVector(Vector source, float minVal){
        int index = 0;
        int toReturn = 0;
        try {
            for (int i = 0; i < source.size(); i++) {
                if (Float.valueOf(source.get(i).toString()) > minVal) {
                    index++;
                }
            }
            toReturn = index;
        }catch(Exception ex){
            toReturn = -1;
            ex.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Counts exact float matches, so 0.1 in the vector equals minVal 0.1f only because both pass
     * through the same float conversion.
     */
    public int getCuentaFromVector(Vector source, float minVal){
        int index = 0, toReturn = 0;
        try {
            for (int i = 0; i < source.size(); i++) {
                if (Float.valueOf(source.get(i).toString()) == minVal) {
                    index++;
                }
            }
            toReturn = index;
        }catch(Exception ex) {
            toReturn = -1;
            ex.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Adds every element as a float; if any fails to parse, the partial sum is discarded and -1 is
     * returned.
     */
    public float getSumaFromVector(Vector source){
        float toReturn = 0;
        try {
            for (int i = 0; i < source.size(); i++) {
                toReturn += Float.valueOf(source.get(i).toString());
            }
        }catch(Exception ex) {
            toReturn = -1;
            ex.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Negative values are skipped and zero is kept, e.g. [2, -5, 3] gives 5; the boolean only
     * selects this overload.
     */
    public float getSumaFromVector(Vector source, boolean positivoOnly){
        float toReturn = 0;
        try {
            for (int i = 0; i < source.size(); i++) {
                if (Float.valueOf(source.get(i).toString()) >= 0) {
                    toReturn += Float.valueOf(source.get(i).toString());
                }else{
                    toReturn += 0;
                }
            }
        }catch(Exception ex) {
            toReturn = -1f;
            ex.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Returns the most frequent value by counting each element against all others, quadratic in
     * size. Because of the strict comparison, the first value to reach the top count wins a tie:
     * [1, 2, 2, 1] gives 1. An empty vector returns -1; parse failures throw to the caller.
     */
    public float getModaFromVector(Vector source){
        float MO = -1, MOval = 0;
        for(int i = 0; i < source.size(); i++) {
            int cuantos = 0;
            for(int j = 0; j < source.size(); j++) {
                if(Float.valueOf(source.get(j).toString()).floatValue() == Float.valueOf(source.get(i).toString()).floatValue()) {
                    cuantos++;
                }
            }
            if(cuantos > MOval) {
                MO = Float.valueOf(source.get(i).toString());
                MOval = cuantos;
            }
        }
        return MO;
    }

    /**
     * Strictly below max passes; equal to max fails and shows err.
     */
    public  boolean validaMax(float eval, String err, float max){
        boolean toret;
        if(eval < max){
            toret = true;
        }else{
            alert(err);
            toret = false;
        }
        return toret;
    }

    /**
     * Inclusive check, equal to max passes; the boolean's value is not read, so passing false
     * still gets the inclusive test.
     */
    public  boolean validaMax(float eval, String err, float max, boolean inclusive){
        boolean toret;
        if(eval <= max){
            toret = true;
        }else{
            alert(err);
            toret = false;
        }
        return toret;
    }

    /**
     * Strictly above min passes; equal to min fails with the err toast.
     */
    public  boolean validaMin(float eval, String err, float min){
        boolean toret;
        if(eval > min){
            toret = true;
        }else{
            alert(err);
            toret = false;
        }
        return toret;
    }

    /**
     * Inclusive check, equal to min passes; as with validaMax, the boolean only selects this
     * overload.
     */
    public  boolean validaMin(float eval, String err, float min, boolean inclusive){
        boolean toret;
        if(eval >= min){
            toret = true;
        }else{
            alert(err);
            toret = false;
        }
        return toret;
    }

    /**
     * Only the exact empty string fails; whitespace-only text passes, and a null value throws
     * NullPointerException.
     */
    public  boolean isNotEmpty(String val, String err){
        boolean toret;
        if(val.compareTo("") != 0){
            toret = true;
        }else{
            alert(err);
            toret = false;
        }
        return toret;
    }

    /**
     * Every view must be a TextView or a subclass such as Button or EditText; any other view
     * throws ClassCastException part way through.
     */
    public void setMsg(String msg, View ... views ){
        for(int i = 0; i < views.length; i++){
            ((TextView)views[i]).setText(msg);
        }
    }

    /**
     * Loads every row of the table and fills the spinner through the two-argument fillCombo, which
     * upper-cases labels and moves the other entry to the end.
     */
    public void fillComboFromTable(DBHelper dbH, String tableName, Spinner target){
        Cursor myCursor = null;
        try{
            myCursor = dbH.selectFromTable(tableName);
            fillCombo(target, myCursor);
            myCursor.close();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Reads rows through DBHelper.selectFromTable with its boolean flag, adds the placeholder when
     * requested and never forces the other entry; the cursor is closed in finally even when
     * filling fails.
     */
    public void fillComboFromTable(DBHelper dbH, String tableName, Spinner target, boolean addSelectRegistro){
        Cursor myCursor = null;
        try{
            myCursor = dbH.selectFromTable(tableName, true);
            fillCombo(target, myCursor, addSelectRegistro, false);
        }catch(Exception ex){
            ex.printStackTrace();
        }finally {
            try {
                if(myCursor != null) {
                    myCursor.close();
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same as above, but addOtro is passed on so the other entry can be forced at the end.
     */
    public void fillComboFromTable(DBHelper dbH, String tableName, Spinner target, boolean addSelectRegistro, boolean addOtro){
        Cursor myCursor = null;
        try{
            myCursor = dbH.selectFromTable(tableName, true);
            fillCombo(target, myCursor, addSelectRegistro, addOtro);
        }catch(Exception ex){
            ex.printStackTrace();
        }finally {
            try {
                if(myCursor != null) {
                    myCursor.close();
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * The filter text goes unchanged to DBHelper.selectFromTable, so it must be in the form that
     * method expects.
     */
    public void fillComboFromTable(DBHelper dbH, String tableName, Spinner target, String filtro){
        Cursor myCursor = null;
        try{
            myCursor = dbH.selectFromTable(tableName, filtro);
            fillCombo(target, myCursor);
        }catch(Exception ex){
            ex.printStackTrace();
        }finally {
            try {
                if(myCursor != null) {
                    myCursor.close();
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * MultiSpinner version; defaultVals is passed through to setItems to preselect entries.
     */
    public void fillComboFromTable(DBHelper dbH, String tableName, MultiSpinner target, boolean addSelectRegistro, boolean addOtro, String defaultVals){
        Cursor myCursor = null;
        try{
            myCursor = dbH.selectFromTable(tableName, true);
            fillCombo(target, myCursor, addSelectRegistro, addOtro, defaultVals);
        }catch(Exception ex){
            ex.printStackTrace();
        }finally {
            try {
                if(myCursor != null) {
                    myCursor.close();
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Labels are upper-cased from column 1 without changeSpaces; the placeholder, when added, is
     * wrapped in double dashes, so it differs from the single-select placeholder and
     * isValidSelection does not match it. The returned array is whatever the listener received
     * before setItems returned, otherwise the initial single false.
     */
    public boolean[] fillCombo(MultiSpinner target, Cursor sourceCur, boolean addDefaultOption, boolean showOtro, String defaultVals){
        List<String> categories = new ArrayList<String>();
        if(addDefaultOption){
            categories.add("--" + cntxt.getString(R.string.msg_seleccione) + "--");
        }
        if (sourceCur.moveToFirst()) {
            int ID;
            String label;
            do {
                ID = sourceCur.getInt(0);
                label = sourceCur.getString(1);
                categories.add(label.toUpperCase());
            } while (sourceCur.moveToNext());
        }
        ArrayAdapter<String> spinner_adapter = new ArrayAdapter<String>(cntxt, android.R.layout.simple_spinner_item, categories);
        spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final boolean[][] toReturn = new boolean[1][1];
        target.setItems(categories, categories, defaultVals, "TODOS", new MultiSpinner.MultiSpinnerListener() {
            public void onItemsSelected(boolean[] selected, List<String> selectedStrings) {
                toReturn[0] = selected;
            }
        });
        return toReturn[0];
    }

    /**
     * Array-based twin of the MultiSpinner fillCombo, but its placeholder is the single-select
     * string msg_seleccione_cbo.
     */
    public boolean[] fillMultiWithArray(MultiSpinner target, String[] dataSource, boolean addDefaultOption, boolean showOtro, String defaultVals){
        List<String> categories = new ArrayList<String>();
        if(addDefaultOption){
            categories.add(cntxt.getString(R.string.msg_seleccione_cbo));
        }
        for (String d : dataSource) {
            categories.add(d);
        }
        ArrayAdapter<String> spinner_adapter = new ArrayAdapter<String>(cntxt, android.R.layout.simple_spinner_item, categories);
        spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final boolean[][] toReturn = new boolean[1][1];
        target.setItems(categories, categories, defaultVals, "TODOS", new MultiSpinner.MultiSpinnerListener() {
            public void onItemsSelected(boolean[] selected, List<String> selectedStrings) {
                toReturn[0] = selected;
            }
        });
        return toReturn[0];
    }

    /**
     * Filtered query filling a single-select spinner with an optional placeholder and no forced
     * other entry.
     */
    public void fillComboFromTable(DBHelper dbH, String tableName, Spinner target, String filtro, boolean addSelectRegistro){
        Cursor myCursor = null;
        try{
            myCursor = dbH.selectFromTable(tableName, filtro);
            fillCombo(target, myCursor, addSelectRegistro, false);
        }catch(Exception ex){
            ex.printStackTrace();
        }finally {
            try {
                if(myCursor != null) {
                    myCursor.close();
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Filtered query with both options passed through to the four-argument fillCombo.
     */
    public void fillComboFromTable(DBHelper dbH, String tableName, Spinner target, String filtro, boolean addSelectRegistro, boolean addOtro){
        Cursor myCursor = null;
        try{
            myCursor = dbH.selectFromTable(tableName, filtro);
            fillCombo(target, myCursor, addSelectRegistro, addOtro);
        }catch(Exception ex){
            ex.printStackTrace();
        }finally {
            try {
                if(myCursor != null) {
                    myCursor.close();
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns column 0 of the last row DBHelper.getIDFechaCampo yields, -1 when there is no row or
     * on any exception.
     */
    public int checkIfExists(DBHelper dbH, String tableName, String campo, String fechaActual){
        Cursor myCursor = null;
        int idReg = -1;
        try{
            myCursor = dbH.getIDFechaCampo(tableName, campo, fechaActual);
            if (myCursor.moveToFirst()) {
                do {
                    idReg = myCursor.getInt(0);
                } while (myCursor.moveToNext());
            }
        }catch(Exception ex){
            ex.printStackTrace();
            return -1;
        }finally{
            try {
                if(myCursor != null) {
                    myCursor.close();
                }
            }catch(Exception ex){
                ex.printStackTrace();
                return -1;
            }
        }
        return idReg;
    }

    /**
     * Same contract as checkIfExists, with tablaLoc passed as the extra argument to the
     * four-argument lookup.
     */
    public int checkIfExistsOnTable(DBHelper dbH, String tableName, String campo, String matchVal, String tablaLoc){
        Cursor myCursor = null;
        int idReg = -1;
        try{
            myCursor = dbH.getIDFechaCampo(tableName, campo, matchVal, tablaLoc);
            if (myCursor.moveToFirst()) {
                do {
                    idReg = myCursor.getInt(0);
                } while (myCursor.moveToNext());
            }
        }catch(Exception ex){
            ex.printStackTrace();
            return -1;
        }
        finally{
            try {
                if(myCursor != null) {
                    myCursor.close();
                }
            }catch(Exception ex){
                ex.printStackTrace();
                return -1;
            }
        }
        return idReg;
    }

    /**
     * Matches on every entry of params through DBHelper.getIDDetalleVerif; the last matching row's
     * id wins, -1 if none or on error.
     */
    public int checkIfExistsDetalle(DBHelper dbH, String tableName, Map<String, String> params){
        Cursor myCursor = null;
        int idReg = -1;
        try{
            myCursor = dbH.getIDDetalleVerif(tableName, params);
            if (myCursor.moveToFirst()) {
                do {
                    idReg = myCursor.getInt(0);
                } while (myCursor.moveToNext());
            }
            myCursor.close();
        }catch(Exception ex){
            ex.printStackTrace();
            return -1;
        }
        return idReg;
    }

    public boolean hasFullRecords(){
        return true;
    }

    /**
     * Turns the map into an empty-valued template whose keys are the table's column names, read
     * from the name column of DBHelper.getColumns. It returns false when no columns come back or
     * on error; the map has already been cleared by then and may be left empty or partly filled.
     */
    public boolean initializeMapFromTable(String table, Map<String, String> toInit){
        DBHelper dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
        toInit.clear();
        Cursor myCursor = null;
        try{
            myCursor = dbH.getColumns(table);
            if (myCursor.moveToFirst()) {
                do {
                    toInit.put(myCursor.getString(myCursor.getColumnIndex("name")), "");
                } while (myCursor.moveToNext());
            }else{
                return false;
            }
        }catch(Exception ex){
            ex.printStackTrace();
            return false;
        }finally {
            try {
                if (myCursor != null) {
                    myCursor.close();
                }
            }catch(Exception ex){
                ex.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Wraps an HTML fragment in a page that carries the shared head content, Bootstrap and
     * DataTables links, styles and bridge scripts, paginated at recordsPerPage. Returns null on
     * error.
     */
    public String getHTMLBodyFromString(String source, String tituloTabla, int recordsPerPage){
        try{
            String html = "<!DOCTYPE HTML><html>" + "<head>" +
                          getAllTableHeaders(true, recordsPerPage, tituloTabla);
            html += "<meta name=\"viewport\" content=\"width=device-width\">" + "<link href=\"bootstrap.min.css\" rel=\"stylesheet\" type=\"text/css\" />";
            html += "<body>";
            html += source;
            html += "</body>";
            html += "</html>";
            return html;
        }catch(Exception ex){
            ex.printStackTrace();
            return null;
        }
    }

    public void resetWebView(WebView targetWV){
        // Clearing a view means loading a page with the full head but an empty body, so styles and
        // bridge functions stay in place.
        setHTMLValue(targetWV, getHTMLBodyFromString("", "", 0));
    }

    /**
     * Builds a fragment, not a page: the title, then a table whose headers are column names
     * upper-cased with underscores as spaces. Rows alternate classes starting with non for the
     * first row. Cell text is inserted raw, so a null value prints as null and markup in data is
     * rendered. An empty cursor gives a centred no-records message.
     */
    public String getHTMLTableFromCursor(Cursor sourceCur, String titulo, boolean paginate){
        String html = "";
        int iColor = 1;
        html += titulo;
        if (sourceCur.moveToFirst()) {
            html += "<table class='table table-striped table-sm table-bordered' " +  "width = '100%'>";
            html += "<tr>";
            String[] columns = sourceCur.getColumnNames();
            for(int i = 0; i < columns.length; i++){
                html += "<th>" + columns[i].toUpperCase().replace("_", " ") + "</th>";
            }
            html += "</tr>";
            html = html + "<tbody>";
            do {
                html += "<tr class='" + ((iColor % 2 == 0) ? "par" : "non") + "'>";
                for(int i = 0; i < columns.length; i++){
                    html += "<td>" + sourceCur.getString(i) + "</td>";
                }
                html += "</tr>";

                iColor++;
            } while (sourceCur.moveToNext());
            html = html + "</tbody>";
            html += "</table>";
        }else{
            html += "<center> " + cntxt.getString(R.string.msg_no_records) + " </center>";
        }
        return html;
    }

    /**
     * Builds a full page with id and table_id columns hidden, compared case-insensitively. When
     * the cursor has an id column, each row ends with buttons whose JavaScript calls forward to
     * the Android bridge. titulo is placed inside a single-quoted JavaScript string, so it must
     * not contain a single quote.
     */
    public String getGridHTMLFromCursor(Cursor sourceCur, String titulo, int recordsPerPage, boolean hasView, boolean hasDelete) {
        String html = "<!DOCTYPE HTML><html>" + "<head>" +
                      getAllTableHeadersNoZoom(true, true, recordsPerPage, titulo);
        html += "</head>" + "<body>" ;
        if (sourceCur.moveToFirst()) {
            html += "<table id='main_table'" + " class='table table-striped table-sm table-bordered table-condensed table-inverse' "
                    +
                    "width = '100%'>";
            html += "<thead><tr>";
            String[] columns = sourceCur.getColumnNames();
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].toLowerCase().compareTo("id") != 0 && columns[i].toLowerCase().compareTo("table_id") != 0) {
                    html += "<th>" + "<div " +
                            "class\"rotate\">" + columns[i].toUpperCase().replace("_", " ") + "</div></th>";
                }
            }
            html += "<th></th>";
            html += "</tr></thead>";
            html = html + "<tbody>";
            do {
                html += "<tr >";
                for (int i = 0; i < columns.length; i++) {
                    if (columns[i].toLowerCase().compareTo("id") != 0 && columns[i].toLowerCase().compareTo("table_id") != 0) {
                        // A status column gets a CSS class from its value, lower-cased with spaces
                        // as underscores, e.g. Por enviar becomes c_por_enviar, which the header
                        // styles colour yellow.
                        html += "<td class='" + (
                                (columns[i].toLowerCase().compareTo("status") == 0) ?
                                        "c_" + sourceCur.getString(i).replace(" ", "_").toLowerCase() : "") + "'>" + getStringValueFromCursor(sourceCur, i) + "</td>";
                    }
                }
                html += "<th>";
                // The button column is always added as a header cell, but buttons appear only when
                // an id column exists, since their argument is that row's id.
                if (sourceCur.getColumnIndex("id") >= 0) {
                    html += "<div class=\"btn-group\">";
                    if (hasView) {
                        html += "<button type=\"button\" " +
                                "onclick=\"ver(" + String.valueOf(sourceCur.getInt(sourceCur.getColumnIndex("id"))) + ", '" + titulo + "');\" " +
                                "class='btn  btn-sm btn-info'><b>&#x2026;</b></button>";
                    }
                    if (hasDelete) {
                        html += "<button type=\"button\" " +
                                "onclick=\"eliminar(" + String.valueOf(sourceCur.getInt(sourceCur.getColumnIndex("id"))) + ", '" + titulo + "');\" " +
                                "class='btn  btn-sm btn-danger'><b>&#x2718;</b></button>";
                    }
                    html += "</div>";
                }
                html += "</th>";

                html += "</tr>";
            } while (sourceCur.moveToNext());
            html += "</tbody>";
            html += "</table>";
        } else {
            html += "<center> " + cntxt.getString(R.string.msg_no_records) + " </center>";
        }
        html = html + "</body></html>";
        // The whole generated page is written to the debug log under the tag HTML.
        Log.d("HTML", html);
        return html;
    }

    /**
     * Full page keyed by keyCol: that column, table_id and the numeric-status column are hidden,
     * and keyCol's value becomes the argument of each button. Column names are lower-cased before
     * comparing and keyCol is not, so keyCol must be lower case. Rows whose status is enviado lose
     * the delete button and, with allowSend, gain the mark-for-send button.
     */
    public String getHTMLTableFromCursor(Cursor sourceCur, String titulo, String keyCol, int recordsPerPage, boolean hasDelete, boolean hasView, boolean allowSend){
        String html = "<!DOCTYPE HTML><html>" + "<head>" +
                      getAllTableHeaders(true, recordsPerPage, titulo);
        html += "</head>" + "<body>" ;
        if(sourceCur != null && sourceCur.moveToFirst()) {
            html += "<table id='main_table'" + " class='table table-striped table-sm table-bordered table-condensed' " + "width = '100%'>";
            html += "<thead class='thead-inverse'><tr>";
            String[] columns = sourceCur.getColumnNames();
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].toLowerCase().compareTo(keyCol) != 0 &&
                    columns[i].toLowerCase().compareTo("table_id") != 0 &&
                    columns[i].toLowerCase().compareTo(Constants.nomStatusNum) != 0) {
                    html += "<th>" + columns[i].toUpperCase().replace("_", " ") + "</th>";
                }
            }
            html += "<th></th>";
            html += "</tr></thead>";
            // Holds the current row's status text for the button rules; without a status column it
            // stays -1, so delete is shown and send never is.
            String estado = "-1";
            html = html + "<tbody>";
            do {
                html += "<tr >";
                for (int i = 0; i < columns.length; i++) {
                    if(columns[i].toLowerCase().compareTo(keyCol) != 0 &&
                       columns[i].toLowerCase().compareTo("table_id") != 0 &&
                       columns[i].toLowerCase().compareTo(Constants.nomStatusNum) != 0) {
                        html += "<td class='" +
                                (
                                    (columns[i].toLowerCase().compareTo("status") == 0) ?
                                            "c_" + sourceCur.getString(i).replace(" ", "_").toLowerCase() : ""
                                ) + "'>";
                        if (columns[i].toLowerCase().compareTo("status") == 0) {
                            estado = sourceCur.getString(i);
                        }
                        html += getStringValueFromCursor(sourceCur, i);
                        html += "</td>";
                    }
                }

                html += "<th>";
                // Buttons depend on an id column existing, even though their argument is read from
                // keyCol.
                if (sourceCur.getColumnIndex("id") >= 0) {
                    html += "<div class=\"btn-group\">";
                    if (hasView) {
                        html += "<button type=\"button\" " +
                                "onclick=\"ver(" + String.valueOf(sourceCur.getInt(sourceCur.getColumnIndex(keyCol))) + ", '" + titulo + "');\" " +
                                "class='btn btn-info'>&#x2026;</button>";
                    }
                    if (hasDelete && estado.toLowerCase().compareTo("enviado") != 0) {
                        html += "<button type=\"button\" " +
                                "onclick=\"eliminar(" + String.valueOf(sourceCur.getInt(sourceCur.getColumnIndex(keyCol))) + ", '" + titulo + "');\" " +
                                "class='btn btn-danger'><b>&#x2718;</b></button>";
                    }
                    if (allowSend && estado.toLowerCase().compareTo("enviado") == 0) {
                        html += "<button type=\"button\" " +
                                "onclick=\"marcar_envio(" + String.valueOf(sourceCur.getInt(sourceCur.getColumnIndex(keyCol))) + ", '" + titulo + "');\" " +
                                "class='btn btn-warning'><b>&#x2191;</b></button>";
                    }
                    html += "</div>";
                }
                html += "</th>";

                html += "</tr>";
            } while (sourceCur.moveToNext());
            html += "</tbody>";
            html += "</table>";
        }else{
            html += "<center> " + cntxt.getString(R.string.msg_no_records) + " </center>";
        }
        html = html + "</body></html>";
        return html;
    }

    public  String getAllTableHeaders(boolean paginate, int recordsperpage, String targetTable){
        // Delegates with zoomable false, which in the method below gives the viewport that lets
        // users zoom.
        return getAllTableHeadersNoZoom(paginate, false, recordsperpage, targetTable);
    }

    /**
     * Builds the head content shared by every generated page: a viewport tag, Bootstrap and
     * DataTables stylesheets resolved against the asset base URL, CSS with the app's colours,
     * bridge functions and a DataTable setup for #main_table. zoomable true fixes the scale at 1
     * with user zoom off; false leaves user zoom on.
     */
    public  String getAllTableHeadersNoZoom(boolean paginate, boolean zoomable, int recordsperpage, String targetTable){
        String html = "";
        String viewPort = (zoomable) ? "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1 " + ", maximum-scale=1, user-scalable=no " +  " \">" :
                                       "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1 " + ", user-scalable=yes " + " \">";
        viewPort += "<link href=\"bootstrap.min.css\" rel=\"stylesheet\" type=\"text/css\" /><link href=\"datatables.min.css\" rel=\"stylesheet\" type=\"text/css\" />";
        // Each colour is an ARGB int; masking with 0xffffff drops alpha, and %6s pads the hex on
        // the left with spaces that become zeros, so 0xFF00A0FF becomes 00a0ff.
        String style = "<style type='text/css'>" +
                       "*{text-align:center !important;}" +
                       "html, body{background-color: #" + String.format("%1$6s",Integer.toHexString(ContextCompat.getColor(cntxt, R.color.app_background) & 0xffffff)).replace(' ','0') + " !important;}" +
                       "table thead tr th{text-align: center !important; font: bold 15px tahoma; text-transform:capitalize; background-color: #" + String.format("%1$6s",Integer.toHexString(ContextCompat.getColor(cntxt, R.color.table_header_background) & 0xffffff)).replace(' ','0') + " !important; color: #" + String.format("%1$6s",Integer.toHexString(ContextCompat.getColor(cntxt,  R.color.table_header_font_color) & 0xffffff)).replace(' ','0') + " !important;}" +
                /*TABLE BODY STYLES*/
                "td.c_enviado{" + "background-color:rgba(0,200,0,.4);font-weight:bold; color: #" + String.format("%1$6s",Integer.toHexString(ContextCompat.getColor(cntxt,  R.color.tab_active_background) & 0xffffff)).replace(' ','0') + " !important;}" +
                "td.c_eliminado{" + "background-color:rgba(255,0,0,.4);font-weight:bold; color: : #" + String.format("%1$6s",Integer.toHexString(ContextCompat.getColor(cntxt,  R.color.tab_active_background) & 0xffffff)).replace(' ','0') + " !important;}" +
                "td.c_pendiente{" + "background-color:rgba(20,169,255,.4);font-weight:bold; color: : #" + String.format("%1$6s",Integer.toHexString(ContextCompat.getColor(cntxt,  R.color.tab_active_background) & 0xffffff)).replace(' ','0') + " !important;}" +
                "td.c_por_enviar{" + "background-color:rgba(218,228,68, .4);color:: #" + String.format("%1$6s",Integer.toHexString(ContextCompat.getColor(cntxt,  R.color.tab_active_background) & 0xffffff)).replace(' ','0') + " !important;font-weight:bold;}" +
                ".rotate90 {" +
                "    -webkit-transform: rotate(90deg);" +
                "    -moz-transform: rotate(90deg);" +
                "    -o-transform: rotate(90deg);" +
                "    -ms-transform: rotate(90deg);" +
                "    transform: rotate(90deg);" +
                "}" +
                "th.rotate {" +
                "height: 150px;" +
                "padding: 0px;" +
                "/*width: 20px !important;*/" +
                "font-weight: normal;" +
                "}" +
                ".rotate {             filter:  progid:DXImageTransform.Microsoft.BasicImage(rotation=0.083);  /* IE6,IE7 */        " +
                " -ms-filter: \"progid:DXImageTransform.Microsoft.BasicImage(rotation=0.083)\"; /* IE8 */     " +
                "-moz-transform: rotate(-90.0deg);  /* FF3.5+ */      -ms-transform: rotate(-90.0deg);  /* IE9+ */       -o-transform: rotate(-90.0deg);  /* Opera 10.5 */  -webkit-transform: rotate(-90.0deg);  /* Safari 3.1+, Chrome */          transform: rotate(-90.0deg);  /* Standard */" +
            "}" +
                "</style>";
        // DataTables is loaded from datatables.min.js in the app's assets, found through the base
        // URL that setHTMLValue sets.
        String allScripts =   "<script type=\"text/javascript\"" + " src=\"datatables.min.js\"></script>";
        // These page functions forward row actions to the object registered as Android by
        // setHTMLValue; pages loaded some other way have no such object and the calls fail in
        // JavaScript.
        allScripts += "<script>function ver(ind, tbl){Android.ver(ind, tbl);}</script>";
        allScripts += "<script>function eliminar(ind, tbl){Android.eliminar(ind, tbl);}</script>";
        allScripts += "<script>function marcar_envio(ind, tbl){Android.marcar_envio(ind, tbl);}</script>";
        allScripts += "<script>function ver2(ind){Android.ver2(ind);}</script>";
        allScripts += "<script>function ver_ubic(ind, tbl, tbl_id){Android.ver_ubic(ind, tbl, tbl_id);}</script>";
        allScripts += "<script type=\"text/javascript\">";
        // Filtering, sorting and page-length changes are disabled; only paging, when requested, is
        // left to the user.
        allScripts += "$(document).ready(function() {$('#main_table').DataTable({";
        allScripts += "\"bFilter\": false,";
        allScripts += "\"bSort\": false,";
        if(paginate){
            allScripts += "\"bPaginate\": true,";
            // pageLength sets how many table rows each page shows, usually
            // Constants.numeroDeLineas from setNumeroDeLineas.
            allScripts += "\"pageLength\": " + String.valueOf(recordsperpage) + ",\n";

        }else{
            allScripts += "\"bPaginate\": false,\n";
            allScripts += "\"bInfo\": false,\n";
        }
        allScripts += "\"bLengthChange\": false,";
        // Localised texts are inserted inside double-quoted JavaScript strings, so those resources
        // must not contain unescaped double quotes.
        allScripts += "\"language\": {" +
                "            \"lengthMenu\": \"" + cntxt.getString(R.string.dt_length_menu) + "\"," +
                "            \"zeroRecords\": \"" + cntxt.getString(R.string.dt_zero_records) + "\"," +
                "            \"info\": \"" + cntxt.getString(R.string.dt_info) + "\"," +
                "            \"sInfo\": \"" + cntxt.getString(R.string.dt_s_info) + "\"," +
                "            \"infoFiltered\": \"" + cntxt.getString(R.string.dt_info_filtered) + "\"," +
                "           \"infoEmpty\": \"" + cntxt.getString(R.string.dt_info_empty) + "\"," +
                "            \"paginate\": {" +
                "            \"next\": \"" + cntxt.getString(R.string.dt_next) + "\"," +
                "            \"previous\": \"" + cntxt.getString(R.string.dt_previous) + "\"," +
                "            \"first\": \"" + cntxt.getString(R.string.dt_first) + "\"," +
                "            \"last\": \"" + cntxt.getString(R.string.dt_last) + "\"" +
                "            }" +
                "        }});";
        allScripts += "});</script>";
        html += viewPort + style + allScripts;
        return html;
    }

    /**
     * Reads the ALLOW_MOCK_LOCATION secure setting and treats any value other than 0 as on. A null
     * value throws NullPointerException to the caller, since equals is called on it.
     */
    public static boolean isMockLocationOn(Context context) {
        boolean isMockLocation;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
            isMockLocation = ! Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
        else{
            isMockLocation = ! android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
        }
        return isMockLocation;
    }

    /**
     * Prepares a WebView and loads a page: it blanks the old content, sets plain clients, uses
     * software rendering on API 11 and above, and enables JavaScript. It registers a
     * WebAppInterface under the name Android, which the generated pages' functions call, and turns
     * on zoom and a transparent background. Exceptions are printed and swallowed.
     */
    public void setHTMLValue(WebView source, String completeHTML){
        try {
            source.loadUrl("about:blank");
            source.setWebViewClient(new WebViewClient());
            source.setWebChromeClient(new WebChromeClient());
            if(getAPIVersion() >= android.os.Build.VERSION_CODES.HONEYCOMB){
                source.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }
            source.getSettings().setJavaScriptEnabled(true);
            source.addJavascriptInterface(new WebAppInterface(cntxt, source), "Android");
            source.getSettings().setLoadWithOverviewMode(true);
            source.getSettings().setUseWideViewPort(true);
            source.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            source.setBackgroundColor(Color.argb(0, 255, 255, 255));
            source.setVerticalScrollBarEnabled(true);
            source.getSettings().setSupportZoom(true);
            source.getSettings().setBuiltInZoomControls(true);
            // The asset base URL lets relative links such as bootstrap.min.css and
            // datatables.min.js load from the app's assets folder.
            source.loadDataWithBaseURL("file:///android_asset/", completeHTML, "text/html", "utf-8", null);
            source.refreshDrawableState();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Dates are split on dashes and set into a Calendar that keeps the current time of day, so
     * today equals the now snapshot and passes. It returns true only when neither date is in the
     * future and date1 is not after date2. The month is reduced by one because Calendar months
     * start at zero, and a lenient Calendar rolls a month of 13 into the next year. Malformed text
     * returns false.
     */
    public boolean validaFecha(String date1, String date2){
        boolean regreso = false;
        Calendar cal = Calendar.getInstance();
        Date currentDate = cal.getTime();
        try {
            String[] array = date1.split("-");
            cal.set(Integer.valueOf(array[0]), Integer.valueOf(array[1]) - 1, Integer.valueOf(array[2]));
            Date myDate1 = cal.getTime();

            array = date2.split("-");
            cal.set(Integer.valueOf(array[0]), Integer.valueOf(array[1]) - 1, Integer.valueOf(array[2]));
            Date myDate2 = cal.getTime();

            regreso = (myDate1.getTime() <= currentDate.getTime() && myDate2.getTime() <= currentDate.getTime() && (myDate1.getTime() <= myDate2.getTime())) ? true : false;
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return regreso;
    }

    /**
     * Only checks that date1 is not after date2; equal dates pass, and future dates are allowed
     * here.
     */
    public boolean validaFechaMenor(String date1, String date2){
        boolean regreso = false;
        Calendar cal = Calendar.getInstance();
        Date currentDate = cal.getTime();
        try {
            String[] array = date1.split("-");
            cal.set(Integer.valueOf(array[0]), Integer.valueOf(array[1]) - 1, Integer.valueOf(array[2]));
            Date myDate1 = cal.getTime();

            array = date2.split("-");
            cal.set(Integer.valueOf(array[0]), Integer.valueOf(array[1]) - 1, Integer.valueOf(array[2]));
            Date myDate2 = cal.getTime();

            regreso = (myDate1.getTime() <= myDate2.getTime()) ? true : false;
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return regreso;
    }



    public int getAPIVersion(){
        // Parses the SDK string from Build.VERSION, giving the same number as SDK_INT.
        return Integer.valueOf(android.os.Build.VERSION.SDK);
    }

    public int getWidth(){
        // Default display width in pixels; unlike getHeight, a failure here throws to the caller.
        return ((WindowManager) cntxt.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }

    public int getHeight(){
        int toReturn = -1;
        try {
            // Display height in pixels; -1 on failure, which setNumeroDeLineas treats as no value.
            toReturn = ((WindowManager) cntxt.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        }catch(Exception ex){
            ex.printStackTrace();

        }
        return toReturn;
    }
    /**
     * Shows a dialog with the app description and credits, the credits carrying the versionName
     * from the package info; failures are printed and swallowed.
     */
    protected void showAbout(Context context) {
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View about = inflater.inflate(R.layout.about, null, false);
            TextView tv = about.findViewById(R.id.about_credits);
            tv.setTextColor(tv.getTextColors().getDefaultColor());
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String versionName = pinfo.versionName;
            AlertDialog.Builder helpBuilder = new AlertDialog.Builder(context);
            helpBuilder.setIcon(R.mipmap.ic_launcher);
            helpBuilder.setTitle(R.string.app_name);
            tv = about.findViewById(R.id.about_text);
            tv.setText(context.getString(R.string.app_descrip, context.getString(R.string.app_name)));
            tv = about.findViewById(R.id.about_credits);
            tv.setText(context.getString(R.string.app_credits, context.getString(R.string.app_name), versionName));
            helpBuilder.setView(about);
            helpBuilder.create();
            helpBuilder.show();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Shows one record as a detail table inside a dialog. The head comes from
     * getAllTableHeadersNoZoom with zoomable true, so the scale is fixed; the body comes from
     * getHTMLFromRow with the table and id.
     */
    protected void viewDetail(Context context, String targetTable, String id_reg) {
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View detalle = inflater.inflate(R.layout.detalle, null, false);
            AlertDialog.Builder helpBuilder = new AlertDialog.Builder(context);
            helpBuilder.setIcon(R.mipmap.ic_launcher);
            helpBuilder.setTitle(R.string.app_name);
            String html_detail =  getAllTableHeadersNoZoom(false, true, 0, targetTable) + getHTMLFromRow(targetTable, id_reg);
            WebView detail_wv = detalle.findViewById(R.id.wbv_detail);
            setHTMLValue(detail_wv, html_detail);
            helpBuilder.setView(detalle);
            helpBuilder.create();
            helpBuilder.show();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Same detail dialog, but the head lets the user zoom and the row is chosen through the
     * three-argument getHTMLFromRow.
     */
    protected void viewDetail_ubic(Context context, String targetTable, String id_col, String id_reg) {
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View detalle = inflater.inflate(R.layout.detalle, null, false);
            AlertDialog.Builder helpBuilder = new AlertDialog.Builder(context);
            helpBuilder.setIcon(R.mipmap.ic_launcher);
            helpBuilder.setTitle(R.string.app_name);
            String html_detail = getAllTableHeaders(false, 0, targetTable) + getHTMLFromRow(targetTable, id_col, id_reg);
            WebView detail_wv = detalle.findViewById(R.id.wbv_detail);
            setHTMLValue(detail_wv, html_detail);
            helpBuilder.setView(detalle);
            helpBuilder.create();
            helpBuilder.show();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns DBHelper.insertar's value, or -1 if it throws.
     */
    public long insertFromMap(DBHelper targetDB, String tabla, Map<String,String> toInsert){
        long toReturn = -1;
        try{
            toReturn = targetDB.insertar(tabla, toInsert);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Sends the page shown in webView to the system print dialog with default attributes under the
     * job name app name plus Document.
     */
    public void createWebPrintJob(Context ctx, WebView webView) {
        PrintManager printManager = (PrintManager) ctx
                .getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
        String jobName = ctx.getString(R.string.app_name) + " Document";
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        printManager.print(jobName, printAdapter,
                builder.build());

    }

    /**
     * Runs SELECT * for the given id plus colWhere, which must be a complete SQL condition, e.g.
     * status > 0. Every row writes into the same inner map stored under key 0, so with several
     * rows the last row's values win. The result is an empty map when nothing matches or on error.
     */
    public Map<Integer, Map<String, String>> getMapFromTable(DBHelper dbH, String myTableName, String myID, String colWhere){
        Map<String, String> toRet = new HashMap<>();
        String[] columnas;
        Map<Integer, Map<String, String>> range = new HashMap<>();
        Cursor myCursor = null;
        try{
            myCursor = dbH.getCursorFromQuery("SELECT * FROM " + myTableName + " WHERE id = " + myID + " AND " + colWhere);
            if (myCursor.moveToFirst()) {
                columnas = myCursor.getColumnNames();
                do {
                    for(String c:columnas){
                        toRet.put(c, getStringValueFromCursor(myCursor, myCursor.getColumnIndex(c)));
                    }
                    range.put(0, toRet);
                } while (myCursor.moveToNext());
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally {
            try {
                if (myCursor != null) {
                    myCursor.close();
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return range;
    }

    /**
     * Converts by the stored type. Integers go through getLong, floats through getFloat, so REAL
     * values are shown at float precision. A BLOB prints the byte array's object text, not its
     * bytes. SQL NULL takes the default branch and becomes the text null.
     */
    public String getStringValueFromCursor(Cursor sourceCur, int columnIndex){
        String toReturn = "";
        int columnType = sourceCur.getType(columnIndex);
        switch(columnType) {
            case Cursor.FIELD_TYPE_BLOB:
                toReturn = sourceCur.getBlob(columnIndex) + "";
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                toReturn = String.valueOf(sourceCur.getFloat(columnIndex));
                break;
            case Cursor.FIELD_TYPE_INTEGER:
                toReturn = sourceCur.getLong(columnIndex) + "";
                break;
            case Cursor.FIELD_TYPE_STRING:
                toReturn = sourceCur.getString(columnIndex) + "";
                break;
            default:
                toReturn = sourceCur.getString(columnIndex) + "";
        }
        return toReturn;
    }


    /**
     * Turns every row into a JSON object of string values. Columns in HASH_OMITIR_DETALLE are
     * skipped and names in MAP_CAMBIA_NOMBRE are renamed. An exception stops the rest of that
     * row's columns, but the row is still added. The cursor is closed here, so callers must not
     * use it afterwards; an empty cursor gives an empty array.
     */
    public JSONArray cur2Json(Cursor cursor){
        JSONArray resultSet    = new JSONArray();
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            int totalColumn = cursor.getColumnCount();
            JSONObject rowObject = new JSONObject();
            for( int i=0 ;  i< totalColumn ; i++ )
            {
                try {
                    String colName = cursor.getColumnName(i);
                    if(cursor.getColumnName(i) != null) {
                        if(!Constants.HASH_OMITIR_DETALLE.contains(colName)) {
                            rowObject.put(
                                    Constants.MAP_CAMBIA_NOMBRE.containsKey(colName) ? Constants.MAP_CAMBIA_NOMBRE.get(colName) : colName,
                                    cursor.getString(i)
                            );
                        }
                    }
                } catch( Exception e ) {
                    e.printStackTrace();
                    break;
                }
            }
            resultSet.put(rowObject);
            cursor.moveToNext();
        }
        cursor.close();
        return resultSet;
    }

    /**
     * Same conversion, plus a locField entry holding POINT(longitude,latitude) from the float
     * position columns, e.g. POINT(-109.9,27.5). The point is rewritten on each column pass with
     * the same value. If either position column is missing the read throws, and that row keeps
     * only the columns already added.
     */
    public JSONArray cur2Json(Cursor cursor, String locField){
        JSONArray resultSet    = new JSONArray();
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            int totalColumn = cursor.getColumnCount();
            JSONObject rowObject = new JSONObject();
            for( int i=0 ;  i< totalColumn ; i++ )
            {
                try {
                    String colName = cursor.getColumnName(i);
                    if(cursor.getColumnName(i) != null) {
                        if(!Constants.HASH_OMITIR_DETALLE.contains(colName)) {
                            rowObject.put(
                                    Constants.MAP_CAMBIA_NOMBRE.containsKey(colName) ? Constants.MAP_CAMBIA_NOMBRE.get(colName) : colName,
                                    cursor.getString(i)
                            );
                        }
                    }
                    rowObject.put(locField, "POINT(" +
                            String.valueOf(cursor.getFloat(cursor.getColumnIndex(Constants.nomLongitud))) + "," +
                            String.valueOf(cursor.getFloat(cursor.getColumnIndex(Constants.nomLatitud))) +
                            ")");
                } catch( Exception e ) {
                    e.printStackTrace();
                    break;
                }
            }
            resultSet.put(rowObject);
            cursor.moveToNext();
        }
        cursor.close();
        return resultSet;
    }

    /**
     * Latitude, longitude and precision must each be neither empty nor exactly 0; 0.0 passes
     * because only the text is compared. A missing key throws NullPointerException.
     */
    public boolean hasAllGPSValues(Map<String,String> targetMap){
        return (
                targetMap.get(Constants.nomLatitud).toString().compareTo("") != 0 &&
                        targetMap.get(Constants.nomLatitud).toString().compareTo("0") != 0 &&
                        targetMap.get(Constants.nomLongitud).toString().compareTo("") != 0 &&
                        targetMap.get(Constants.nomLongitud).toString().compareTo("0") != 0 &&
                        targetMap.get(Constants.nomPrecision).toString().compareTo("") != 0 &&
                        targetMap.get(Constants.nomPrecision).toString().compareTo("0") != 0
        );
    }

    public void setControles(Map<Integer,View> mapaElementos ){
        // Keeps the caller's map itself, so later changes to that map affect which views habilitar
        // touches.
        mapControles = mapaElementos;
    }

    /**
     * Sets both enabled and clickable on every registered view; with no map or an empty one it
     * does nothing.
     */
    public void habilitar(boolean bHabilitado){
        try {
            if (mapControles != null && mapControles.size() > 0) {
                View myElem;
                for (Integer oneResId : mapControles.keySet()) {
                    myElem = mapControles.get(oneResId);
                    myElem.setEnabled(bHabilitado);
                    myElem.setClickable(bHabilitado);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Shows msg_error when the value is a placeholder.
     */
    public boolean isValidSelection(String valor, String msg_error){ return isValidSelection(valor, msg_error, true); }

    public boolean isValidSelection(String valor, String msg_error, boolean mostrarMensaje){
        // Both placeholder texts are rejected, so a spinner left on its default option counts as
        // not selected; the double-dash MultiSpinner placeholder is not one of them.
        if(valor.compareTo(cntxt.getString(R.string.msg_seleccione_cbo)) == 0 || valor.compareTo(cntxt.getString(R.string.msg_seleccione)) == 0){
            if(mostrarMensaje) { alert(msg_error); }
            return false;
        }else{
            return true;
        }
    }
    /**
     * Builds a two-column table of name and value for one record from DBHelper.selectDetalles,
     * reading only the first row and skipping null or empty values. On error the method returns
     * the exception's message in place of HTML, so that message is what the dialog shows.
     */
    private String getHTMLFromRow(String tabla, String id_caso){
        String toRet = "";
        DBHelper dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
        Set<String> HS_IMAGES = new HashSet<>();
        Set<String> HS_IGNORE = new HashSet<>();
        Cursor myC = null;
        try{
            myC = dbH.selectDetalles(tabla, id_caso);
            String part2 = "";
            if (myC.moveToFirst()) {
                String[] columnas = myC.getColumnNames();
                toRet = "<table id='main_table'" + " class='table table-striped table-sm table-bordered table-condensed' " + "width ='100%'>";
                for (int i = 0; i < columnas.length; i++) {
                    if(myC.getString(i) == null || myC.getString(i).compareTo("") == 0){
                        continue;
                    }
                    toRet += "<tr>";
                    if(!HS_IMAGES.contains(columnas[i])){
                        toRet += "<th>" + columnas[i].toUpperCase().replace("_", " ") + "</th>";
                        toRet += "<td>" + myC.getString(i) + "</td>";
                    }else{
                        if(myC.getString(i).compareTo("") != 0) {
                            try {
                                ExifInterface exif = new ExifInterface(myC.getString(i));
                                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                                String targetCSS = (orientation == 6 || orientation == 8) ? "rotate90" : "";

                                part2 += "<div><img width='" + String.valueOf(256) + "px' height='" + String.valueOf(192) + "px' src='" + myC.getString(i) + "' class='" + targetCSS + "' /></div>";
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            }
                        }
                    }
                    toRet += "</tr>";
                }
                toRet += "</table>";
                toRet += part2;
            }
        }catch(Exception ex){
            ex.printStackTrace();
            toRet = ex.getMessage();
        }finally {
            try{
                if(myC != null) {
                    myC.close();
                }
            }catch(Exception ex){
                ex.printStackTrace();
                toRet = ex.getMessage();
            }
        }
        return toRet;
    }

    /**
     * Same layout for the row chosen by id_vuelo and id_caso, but empty and null values are kept,
     * so a null shows as the text null.
     */
    private String getHTMLFromRow(String tabla, String id_vuelo, String id_caso){
        String toRet = "";
        DBHelper dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
        Set<String> HS_IMAGES = new HashSet<>();
        Set<String> HS_IGNORE = new HashSet<>();
        Cursor myC = null;
        try{
            myC = dbH.selectDetalles(tabla, id_vuelo, id_caso);
            String part2 = "";
            if (myC.moveToFirst()) {
                String[] columnas = myC.getColumnNames();
                toRet = "<table id='main_table'" + " class='table table-striped table-sm table-bordered table-condensed' " + "width = '100%'>";
                for (int i = 0; i < columnas.length; i++) {
                    toRet += "<tr>";
                    if(!HS_IMAGES.contains(columnas[i])){
                        toRet += "<th>" + columnas[i].toUpperCase().replace("_", " ") + "</th>";
                        toRet += "<td>" + myC.getString(i) + "</td>";
                    }else{
                        if(myC.getString(i).compareTo("") != 0) {
                            try {
                                ExifInterface exif = new ExifInterface(myC.getString(i));
                                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                                String targetCSS = (orientation == 6 || orientation == 8) ? "rotate90" : "";

                                part2 += "<div><img width='" + String.valueOf(256) + "px' height='" + String.valueOf(192) + "px' src='" + myC.getString(i) + "' class='" + targetCSS + "' /></div>";
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            }
                        }
                    }
                    toRet += "</tr>";
                }
                toRet += "</table>";
                toRet += part2;
            }
        }catch(Exception ex){
            ex.printStackTrace();
            toRet = ex.getMessage();
        }
        finally {
            try{
                if(myC != null) {
                    myC.close();
                }
            }catch(Exception ex){
                ex.printStackTrace();
                toRet = ex.getMessage();
            }
        }
        return toRet;
    }
    /**
     * Crops the centred square of the shorter side, then scales it to scale by scale without
     * filtering. E.g. 400x300 gives factor 300, x offset (400 - 300) / 2 = 50, y offset 0, so the
     * crop is 300x300 from x 50.
     */
    public static Bitmap cropAndScale (Bitmap source, int scale){
        int factor = source.getHeight() <= source.getWidth() ? source.getHeight() : source.getWidth();
        int longer = source.getHeight() >= source.getWidth() ? source.getHeight() : source.getWidth();
        int x = source.getHeight() >= source.getWidth() ?0:(longer-factor)/2;
        int y = source.getHeight() <= source.getWidth() ?0:(longer-factor)/2;
        source = Bitmap.createBitmap(source, x, y, factor, factor);
        source = Bitmap.createScaledBitmap(source, scale, scale, false);
        return source;
    }

    public String ahora(){
        // android.text.format.DateFormat reads k the same as H, so hours run 00 to 23, e.g. 2 pm
        // prints as 14.
        return DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
    }

    public int getCurrentYear(){
        // Four-digit year of the current date as an int.
        return Integer.valueOf(DateFormat.format("yyyy", new Date()).toString());
    }

    /**
     * Fourteen digits with no separators, suitable for sortable names; the boolean only selects
     * this overload.
     */
    public String ahora(boolean compacto){
        return DateFormat.format("yyyyMMddkkmmss", new Date()).toString();
    }

    public String getHora(){
        return DateFormat.format("kk:mm:ss", new Date()).toString();
    }

    public String hoy(){
        return DateFormat.format("yyyy-MM-dd", new Date()).toString();
    }

    /**
     * Calendar.add handles month and year borrowing, so subtracting days across a month boundary
     * gives a valid date; a negative numDias moves into the future.
     */
    public String hoyMenos(int numDias){
        Calendar temp = Calendar.getInstance();
        temp.setTime(new Date());
        temp.add(Calendar.DATE, -numDias);
        return DateFormat.format("yyyy-MM-dd", temp.getTime()).toString();
    }

    public void hideSoftKeyboard(View v) {
        // Hides the keyboard shown for the window that v belongs to.
        InputMethodManager imm = (InputMethodManager) cntxt.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Walks the view tree recursively. Every view that is not an EditText gets a touch listener
     * that hides the keyboard and returns false, so the touch is still handled normally. Any touch
     * listener already set on those views is replaced. The context must be an AppCompatActivity or
     * the first cast throws.
     */
    public void setupUI(View view) {
        final AppCompatActivity cnt = (AppCompatActivity)cntxt;
        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(view);
                    return false;
                }
            });
        }
        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Fills toMap with id to integer pairs from the two named columns. The map is cleared only
     * when the cursor has rows, so an empty cursor leaves the old content. Duplicate ids keep the
     * last row's value.
     */
    @SuppressWarnings("unchecked")
    public void cursorToMap(Cursor sourceCur, Map<Integer, Integer> toMap, String nom_col_id, String nom_col_strVal){
        try {
            if (sourceCur.moveToFirst()) {
                toMap.clear();
                do {
                    toMap.put(sourceCur.getInt(sourceCur.getColumnIndex(nom_col_id)), sourceCur.getInt(sourceCur.getColumnIndex(nom_col_strVal)));
                } while (sourceCur.moveToNext());
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Same as the integer version but stores column text; the extra boolean only selects this
     * overload.
     */
    @SuppressWarnings("unchecked")
    public void cursorToMap(Cursor sourceCur, Map<Integer, String> toMap, String nom_col_id, String nom_col_strVal, boolean shit){
        try {
            if (sourceCur.moveToFirst()) {
                toMap.clear();
                do {
                    toMap.put(sourceCur.getInt(sourceCur.getColumnIndex(nom_col_id)), sourceCur.getString(sourceCur.getColumnIndex(nom_col_strVal)));
                } while (sourceCur.moveToNext());
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Posts to the UI thread a dialog whose WebView shows the given HTML from the asset base URL.
     * The positive button prints the page; the negative one opens a share chooser with the app
     * name and today's date as subject and the HTML turned into styled text as body. The context
     * must be an AppCompatActivity.
     */
    protected void showRpt(Context cntxt, String httpQry) {
        final Context cnt = cntxt;
        final String finalHttpQry = httpQry;
        AppCompatActivity myActivity = (AppCompatActivity)cntxt;
        try {
            myActivity.runOnUiThread(new Runnable() {
                public void run() {
                    final String html = finalHttpQry;
                    LayoutInflater inflater = (LayoutInflater) cnt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View rpt = inflater.inflate(R.layout.webview, null, false);
                    final WebView wb = rpt.findViewById(R.id.rpt);
                    AlertDialog.Builder DialogBuilder = new AlertDialog.Builder(cnt);
                    DialogBuilder.setIcon(R.mipmap.ic_launcher);
                    DialogBuilder.setTitle(R.string.title_activity_mostrar)

                            .setPositiveButton(R.string.lbl_print, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    createWebPrintJob(cnt, wb);
                                }
                            }).setNegativeButton(R.string.lbl_share, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent sendIntent = new Intent(
                                            Intent.ACTION_SEND);
                                    sendIntent.setData(Uri.parse("mailto:"));
                                    sendIntent.setType("text/html");
                                    String msgBody = cnt.getString(R.string.app_name) +" [" + hoy() + "] ";
                                    sendIntent.putExtra(
                                            android.content.Intent.EXTRA_SUBJECT,
                                            msgBody);
                                    sendIntent.putExtra(
                                            android.content.Intent.EXTRA_TEXT,
                                            Html.fromHtml( "<p><b>&nbsp;</b></p>" + html ));
                                    cnt.startActivity(Intent.createChooser(sendIntent,
                                            cnt.getString(
                                                    R.string.app_name)));
                                }
                            });
                    wb.setWebViewClient(new WebViewClient() {
                                            public void onPageFinished(WebView view, String url) {
                                            }
                                        }
                    );
                    wb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    wb.getSettings().setJavaScriptEnabled(true);
                    wb.getSettings().setLoadWithOverviewMode(true);
                    wb.getSettings().setUseWideViewPort(true);
                    wb.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                    wb.setBackgroundColor(ContextCompat.getColor(cnt, android.R.color.transparent));
                    wb.setVerticalScrollBarEnabled(true);
                    wb.getSettings().setSupportZoom(true);
                    wb.getSettings().setBuiltInZoomControls(true);
                    wb.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
                    wb.refreshDrawableState();
                    DialogBuilder.setView(rpt);
                    DialogBuilder.create();
                    DialogBuilder.show();
                }
            });
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Same viewer with a caller-supplied title and no print or share buttons.
     */
    protected void showRpt(Context cntxt, String httpQry, String title) {
        final Context cnt = cntxt;
        final String finalHttpQry = httpQry;
        final String finalTitle = title;
        AppCompatActivity myActivity = (AppCompatActivity)cntxt;
        try {
            myActivity.runOnUiThread(new Runnable() {
                public void run() {
                    LayoutInflater inflater = (LayoutInflater) cnt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View rpt = inflater.inflate(R.layout.webview, null, false);
                    final WebView wb = rpt.findViewById(R.id.rpt);
                    AlertDialog.Builder DialogBuilder = new AlertDialog.Builder(cnt);
                    DialogBuilder.setIcon(R.mipmap.ic_launcher);
                    DialogBuilder.setTitle(finalTitle);
                    wb.setWebViewClient(new WebViewClient() {
                                            public void onPageFinished(WebView view, String url) {
                                            }
                                        }
                    );
                    wb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    wb.getSettings().setJavaScriptEnabled(true);
                    wb.getSettings().setLoadWithOverviewMode(true);
                    wb.getSettings().setUseWideViewPort(true);
                    wb.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                    wb.setBackgroundColor(ContextCompat.getColor(cnt, android.R.color.transparent));
                    wb.setVerticalScrollBarEnabled(true);
                    wb.getSettings().setSupportZoom(true);
                    wb.getSettings().setBuiltInZoomControls(true);
                    wb.loadDataWithBaseURL("file:///android_asset/", finalHttpQry, "text/html", "utf-8", null);
                    wb.refreshDrawableState();
                    DialogBuilder.setView(rpt);
                    DialogBuilder.create();
                    DialogBuilder.show();
                }
            });
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Lists every row as bold column names with indented values, and ends each row with a dashed
     * line. An empty cursor gives an empty string; null on error.
     */
    public String getHTMLTextFromCursor(Cursor myC) {
        String html = "";
        try {
            String[] arrCampos;
            if (myC.moveToFirst()) {
                arrCampos = new String[myC.getColumnNames().length];
                String[] columnas = myC.getColumnNames();
                do {
                    for (int i = 0; i < columnas.length; i++) {
                        html += "<b>" + columnas[i] + "</b>:<br>";
                        html += "&nbsp;&nbsp;&nbsp;&nbsp;" + myC.getString(myC.getColumnIndex(columnas[i])) + "<br><br>";
                    }
                    html += "-------------------------------<br><br>";
                } while (myC.moveToNext());
            }
            return html;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Replaces the content frame of Constants.app, not of the passed context, records the fragment
     * by class in MAP_FR and sets the bar title from MAP_FR_TITLES. It then closes the drawer.
     * commit is asynchronous, so the swap happens after this returns. A null target throws at the
     * title step; that is caught, so the method returns false and the drawer stays open.
     */
    public boolean changeFragment(Context cntxt, Fragment target){
        boolean toRet = false;
        try {
            AppCompatActivity myActivity = (AppCompatActivity) cntxt;
            String app_name = cntxt.getString(R.string.app_name);
            if(target != null) {
                FragmentTransaction transaction = Constants.app.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.content_frame, target);
                transaction.commit();
                Constants.MAP_FR.put(target.getClass(), target);
            }
            if (Constants.app.getSupportActionBar() != null) {
                Constants.app.getSupportActionBar().setTitle(app_name + " - " + Constants.MAP_FR_TITLES.get(target.getClass()));
            }

            // close the drawer
            ((DrawerLayout) Constants.app.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
            toRet = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toRet;
    }

    /**
     * Loads observacion and recomendacion per verificacion_id into MAP_SEGUIMIENTO. The map is
     * cleared only when the query returns no rows, so with rows the results are merged over older
     * entries. Returns false on error.
     */
    public boolean fillSeguimiento(DBHelper dbH, String tablaDetalle){
        Cursor myC = null;
        try{
            myC = dbH.getSeguimiento(tablaDetalle);
            if (myC.moveToFirst()) {
                do {
                    Map<String,String> myMap = new HashMap<>();
                    myMap.put("observacion", myC.getString(myC.getColumnIndex("observacion")));
                    myMap.put("recomendacion", myC.getString(myC.getColumnIndex("recomendacion")));
                    Constants.MAP_SEGUIMIENTO.put(myC.getInt(myC.getColumnIndex("verificacion_id")),
                            myMap);
                } while (myC.moveToNext());
            }else{
                Constants.MAP_SEGUIMIENTO.clear();
            }
        }catch(Exception ex){
            ex.printStackTrace();
            return false;
        }finally {
            try{
                if(myC != null){
                    myC.close();
                }
            }catch(Exception ex){
                ex.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Crops away the border of pixels whose ARGB value is exactly 0 with four scans: left column,
     * top row, right column and bottom row. E.g. content only in columns 2 to 5 and rows 3 to 7 of
     * a 10x10 bitmap gives a 4x5 crop at (2, 3). A fully empty bitmap keeps the default bounds and
     * comes back at full size.
     */
    public static Bitmap trimBitmap(Bitmap bmp){
        int imgHeight = bmp.getHeight();
        int imgWidth  = bmp.getWidth();
        int smallX=0;
        int largeX=imgWidth-1;
        int smallY=0;
        int largeY=imgHeight-1;


        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        // Pixels are copied row-major, so the pixel at column i and row j sits at index j * width
        // + i.
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());


        outerloop:
        for(int i=0; i < bmp.getWidth(); i++){
            for(int j=0; j<bmp.getHeight(); j++){
                // Only exact 0 counts as empty, so a transparent pixel carrying colour bits is
                // treated as content.
                if(pixels[(j*bmp.getWidth())+i]!=0){
                    smallX = i;
                    break outerloop;
                }
            }
        }


        outerloop:
        for(int j=0; j<bmp.getHeight(); j++){
            // Starting each row at smallX skips columns already known to be empty.
            for(int i=smallX; i< bmp.getWidth(); i++){
                if(pixels[(j*bmp.getWidth())+i]!=0){
                    smallY = j;
                    break outerloop;
                }
            }
        }


        outerloop:
        for(int i=imgWidth-1; i>=smallX; i--){
            for(int j=bmp.getHeight()-1; j>=smallY; j--){
                if(pixels[(j*bmp.getWidth())+i]!=0){
                    largeX=i;
                    break outerloop;
                }
            }
        }


        outerloop:
        for(int j=bmp.getHeight()-1; j>=smallY; j--){
            for(int i=bmp.getWidth()-1; i>=smallX; i--){
                if(pixels[(j*bmp.getWidth())+i]!=0){
                    largeY = j;
                    break outerloop;
                }
            }
        }


        bmp = Bitmap.createBitmap(bmp, smallX, smallY, (largeX-smallX+1), (largeY-smallY+1));
        return bmp;
    }

    /**
     * Decodes the image file and re-encodes it as PNG, which is lossless, so the 90 quality value
     * has no effect. Default Base64 flags insert line breaks in the output. An unreadable path
     * makes decodeFile return null and the next line throw.
     */
    public String convertBitmapToString(String finalImage){
        Bitmap bb = BitmapFactory.decodeFile(finalImage);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bb.compress(Bitmap.CompressFormat.PNG, 90, stream);
        byte[] byteArray = stream.toByteArray();
        return Base64.encodeToString(byteArray,  0);
    }

    public boolean writePDF(WebView webView, String dst_filename) {
        try {
            PdfDocument pdf = new PdfDocument();
            return true;
        }catch(Exception ex) {

            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Logs each table in MAP_APP as JSON under a tag made from its name wrapped in dashes.
     */
    public void debug(){
        for(String k: Constants.MAP_APP.keySet()) {
            JSONObject json = new JSONObject(Constants.MAP_APP.get(k));
            Log.d("---" + k + "---", json.toString());
        }
    }

    /**
     * Logs the map as one JSON object under a fixed tag.
     */
    public void printMap(Map<String, String> deHabUnRis){
        JSONObject json = new JSONObject(deHabUnRis);
        Log.d("Encuestas ->", json.toString());
    }

    /**
     * Stores the cursor in mapApp as table name to id to column to value. Row ids go into
     * MAP_APP_IDS: the first under the table name, the next under name|2, name|3 and so on. They
     * also go into a fresh id set in MAP_APP_IDS_HASH. Returns true only for at least one row; an
     * empty cursor leaves mapApp without that table. The cursor must have an id column.
     */
    public boolean addCursorToMap(Map<String,Map<String,Map<String, String>>> mapApp, Cursor myC, String nombreTabla){
        try{
            Map<String,Map<String, String>> mapDetalle = new HashMap<>();
            Constants.MAP_APP_IDS_HASH.put(nombreTabla, new HashSet<Integer>());
            if (myC.moveToFirst()) {
                Map<String, String> mapRecord;
                int iSecuencial = 1;
                do {
                    mapRecord = new HashMap<>();
                    for (String column : myC.getColumnNames()) {
                            // Columns in HS_POSITION are stored through getFloat, so coordinates
                            // are sent at float precision and text like 27.50 becomes 27.5.
                            if(Constants.HS_POSITION.contains(column)){
                                mapRecord.put(column, String.valueOf(myC.getFloat(myC.getColumnIndex(column))));
                            }else{
                                mapRecord.put(column, myC.getString(myC.getColumnIndex(column)));
                            }
                    }
                    int id = myC.getInt(myC.getColumnIndex("id"));
                    if(iSecuencial > 1){
                        Constants.MAP_APP_IDS.put(nombreTabla + "|" + String.valueOf(iSecuencial), myC.getInt(myC.getColumnIndex("id")));
                    }else{
                        Constants.MAP_APP_IDS.put(nombreTabla, myC.getInt(myC.getColumnIndex("id")));
                    }
                    Constants.MAP_APP_IDS_HASH.get(nombreTabla).add(myC.getInt(myC.getColumnIndex("id")));
                    mapDetalle.put(String.valueOf(id), mapRecord);
                    iSecuencial++;
                } while (myC.moveToNext());
                mapApp.put(nombreTabla, mapDetalle);
                return true;
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Gathers one case into mapApp: the main record from Constants.table1, then its detail rows
     * from Constants.table2 linked through respuesta_id. Each cursor is closed after use. The
     * result of addCursorToMap is not checked, so a case with no rows still returns true.
     */
    public boolean populatingMap(Map<String,Map<String,Map<String,String>>> mapApp, String id_caso){
        Cursor myC = null;
        Cursor myC2;
        try{
            DBHelper dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
            try{
                myC = dbH.getInfoCasoFromTable(id_caso, Constants.table1);
                try {
                    if (myC != null) {
                        addCursorToMap(mapApp, myC, Constants.table1);
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                    return false;
                }finally {
                    try {
                        if (myC != null) {
                            myC.close();
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                        return false;
                    }
                }

                try{
                    myC2 = dbH.getInfoCasoFromDetallesTable(id_caso, Constants.table1, Constants.table2, "respuesta_id");
                    try {
                        if (myC2 != null) {
                            addCursorToMap(mapApp, myC2, Constants.table2);
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                        return false;
                    }finally {
                        try {
                            if (myC2 != null) {
                                myC2.close();
                            }
                        }catch(Exception ex){
                            ex.printStackTrace();
                            return false;
                        }
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                    return false;
                }
            }catch(Exception ex){
                ex.printStackTrace();
                return false;
            }
        }catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Uploads one case. It resets MAP_APP_IDS_HASH, gathers the case, sends one parameter per
     * table plus device id, app name, start time and case id, and reads the reply. On success
     * above 0, every reply key whose value is a JSON object or array is taken as a table name, and
     * each local_id in it gets status 1. A null reply throws inside the try and returns false
     * without a message.
     */
    public boolean sendToServer(String id_caso){
        try{
            DBHelper dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
            Constants.MAP_APP_IDS_HASH = new HashMap<>();
            Map<String,Map<String,Map<String,String>>> mapToSend = new HashMap<>();
            populatingMap(mapToSend, id_caso);
            if (isOnline()) {
                List<NameValuePair> params = getListFromMap(mapToSend,true);
                params.add(new BasicNameValuePair("IMEI", getIMEI()));
                params.add(new BasicNameValuePair("APP", cntxt.getString(R.string.app_name)));
                params.add(new BasicNameValuePair("STARTED", ahora()));
                params.add(new BasicNameValuePair("BIT_ID", id_caso));
                JSONObject jsonRes = getJSONFromUrl(Constants.SYS_URL, params);
                Map<String, String> mapGuardado = new HashMap<>();
                mapGuardado.put("status", "1");
                // success itself is a number, so the instanceof checks below skip it; only object
                // or array values name tables to update.
                if (jsonRes.getInt("success") > 0) {
                    Iterator<String> myIt = jsonRes.keys();
                    while (myIt.hasNext()) {
                        String k = myIt.next();
                        Log.d(k, jsonRes.get(k).toString());
                        Log.d("clase", jsonRes.get(k).getClass().toString());
                        if(jsonRes.get(k) instanceof org.json.JSONArray){
                            for(int i = 0; i < ((JSONArray)jsonRes.get(k)).length(); i++){
                                // The first failed update stops the loop with a toast and false;
                                // rows updated before it keep status 1.
                                if (dbH.updateWithMap(k, ((JSONArray)jsonRes.get(k)).getJSONObject(i).getInt("local_id"), mapGuardado) == false) {
                                    alert(cntxt.getString(R.string.msg_error_act_status));
                                    return false;
                                }
                            }
                        }else if(jsonRes.get(k) instanceof org.json.JSONObject){
                            if (dbH.updateWithMap(k, ((JSONObject)jsonRes.get(k)).getInt("local_id"), mapGuardado) == false) {
                                alert(cntxt.getString(R.string.msg_error_act_status));
                                return false;
                            }
                        }
                    }
                    try {
                        // After a successful upload the selection screen is rebuilt only when it
                        // is the active tab, so its list reflects the new statuses.
                        if (Constants.tab_active == Constants.tab_seleccion) {
                            Seleccion myFragment = new Seleccion();
                            changeFragment(cntxt, myFragment);
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                    return true;
                }else{
                    // On a rejected upload, the server's msg text is shown in a blocking OK
                    // dialog; without a msg nothing is shown and false is returned.
                    if(jsonRes.has("msg")){
                        confirmDialog(cntxt.getString(R.string.msg_error_no_linea), jsonRes.getString("msg"));
                    }
                }
            } else {
                alert(cntxt.getString(R.string.msg_error_no_linea));
            }
            return false;
        }catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
    }

    //Recursos de trabajo
    String randomNumber(){
        // nextInt(101) gives a uniform integer from 0 to 100 inclusive, returned as text.
        Random r = new Random();
        int Low = 0;
        int High = 101;
        int Result = r.nextInt(High-Low) + Low;
        return String.valueOf(Result);
    }

    /**
     * Sets status and the updated timestamp on the Constants.table1 row whose id is id_caso;
     * returns DBHelper.updateFromMap's result, or false on an exception.
     */
    boolean insertUpdateRespuesta(DBHelper dbH, String id_caso, int status){
        try {
            Map<String, String> mapVals = new HashMap<>();
            Map<String, String> mapWhere = new HashMap<>();
            mapVals.put("status", String.valueOf(status));
            mapVals.put(Constants.nomUpdated, ahora());
            mapWhere.put("id", id_caso);
            return dbH.updateFromMap(Constants.table1, mapVals, mapWhere);
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Looks at tipo_siembra_id for the case's cat_predios rows; the last row decides, 2 gives 30
     * and any other value 10. No rows or an error give -1.
     */
    int getNumEstacionesPorCaso(DBHelper dbH, String id_caso){
        int toReturn = -1;
        Cursor myC = null;
        try{
            myC = dbH.SelectFromTabla("cat_predios", "tipo_siembra_id", "AND caso_id = " + id_caso);
            if (myC.moveToFirst()) {
                do {
                    toReturn = myC.getInt(myC.getColumnIndex("tipo_siembra_id")) != 2 ? 10 : 30;
                }while(myC.moveToNext());
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally {
            try{
                if(myC != null){
                    myC.close();
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return toReturn;
    }

    /**
     * Returns the last row's tipo_siembra_id for the case, -1 when there is none or on error.
     */
    int getTipoSiembraIdPorCaso(DBHelper dbH, String id_caso){
        int toReturn = -1;
        Cursor myC = null;
        try{
            myC = dbH.SelectFromTabla("cat_predios", "tipo_siembra_id", "AND caso_id = " + id_caso);
            if (myC.moveToFirst()) {
                do {
                    toReturn = myC.getInt(myC.getColumnIndex("tipo_siembra_id"));
                }while(myC.moveToNext());
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally {
            try{
                if(myC != null){
                    myC.close();
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return toReturn;
    }

    /**
     * Converts a JSONObject into a Map, turning nested objects and arrays into maps and lists.
     */
    public static Map<String, Object> JSONToMap(JSONObject object) throws JSONException {
        // JSONToMap and JSONToList call each other, so nesting depth is bounded only by the stack;
        // plain values, JSONObject.NULL included, are stored as get returns them.
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator keys = object.keys();
        while (keys.hasNext()) {
            String key = (String)keys.next();
            Object value = object.get(key);
            if (value instanceof JSONArray) {
                value = JSONToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = JSONToMap((JSONObject) value);
            }
            map.put(key, value);
        }

        return map;
    }
    /**
     * Converts a JSONArray into a List, turning nested objects and arrays into maps and lists.
     */
    public static List<Object> JSONToList(JSONArray object) throws JSONException {
        // Keeps element order; nested values are converted by the same mutual recursion as
        // JSONToMap.
        List<Object> list = new ArrayList<Object>();

        for (int i = 0; i < object.length(); i++) {
            Object value = object.get(i);
            if (value instanceof JSONArray) {
                value = JSONToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = JSONToMap((JSONObject) value);
            }
            list.add(value);
        }

        return list;
    }

    /**
     * Shows a non-cancelable information dialog with one OK button on the UI thread; unlike
     * confirm, it never blocks the caller. The context must be an AppCompatActivity.
     */
    public void confirmDialog(String title, String msg) {
        /*
        Se ejecuta el dialog en el UI thread ya que puede vernir/invocarse
        desde un thread
        */
        try {
            ((AppCompatActivity) cntxt).runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(cntxt).setIcon(R.mipmap.ic_launcher).setTitle(title).setMessage(msg)
                            .setCancelable(false).setPositiveButton(cntxt.getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            });
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public String changeSpaces(String source, boolean spaces2Underscore){
        String result = "";
        /*Cambia espacios por underscore o viceversa*/
        if(spaces2Underscore){
            // true maps tipo_cultivo to TIPO CULTIVO and false maps it back; the round trip only
            // restores text that was lower case to begin with.
            result = source.replace("_", " ").toUpperCase();
        }else{
            result = source.replace(" ","_").toLowerCase();
        }
        return result;
    }

    /**
     * Opens a time picker and, on save, writes today's date plus the chosen time with zero-padded
     * hour and minute and seconds of 00, e.g. 9:05 becomes today followed by 09:05:00. Cancel
     * leaves the field unchanged. true only means the dialog was shown.
     */
    public boolean showTimeSel(final EditText target){
        boolean toret = true;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(cntxt);
            builder.setTitle(cntxt.getString(R.string.title_dialog_time));
            final TimePicker tp = new TimePicker(cntxt);
            builder.setView(tp);

            builder.setPositiveButton(cntxt.getString(R.string.lbl_guardar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    target.setText(hoy() + " " +
                            (tp.getCurrentHour() < 10 ? "0" + tp.getCurrentHour() : tp.getCurrentHour()) + ":" +
                                    (tp.getCurrentMinute() < 10 ? "0" + tp.getCurrentMinute() : tp.getCurrentMinute()) + ":00");
                }
            });
            builder.setNegativeButton(cntxt.getString(R.string.lbl_cancelar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }catch(Exception ex){
            toret = false;
            ex.printStackTrace();
        }
        return toret;
    }

    /**
     * Quietly returns false for no selection, which throws and is caught, for empty text and for
     * either placeholder; no toast is shown.
     */
    boolean validarSpin(Spinner target, String msg_error){
        boolean toRet = false;
        String myVal = "";
        try{
            myVal = target.getSelectedItem().toString();
            if(myVal.compareTo("") == 0){
                return false;
            }
            if(isValidSelection(myVal, "", false) == false){return false;}
            toRet = true;
        }catch(Exception ex){
            ex.printStackTrace();
            toRet = false;
        }
        return toRet;
    }

    /**
     * Rejects empty or placeholder selections with msg_error and focuses the spinner. Otherwise it
     * stores in mapTarget under campo the id DBHelper.getIDPorValor finds for the selected text.
     */
    boolean validarSpin(Spinner target, String msg_error, String nombreTabla, String campo, Map<String,String> mapTarget){
        boolean toRet = false;
        try{
            dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
            String val2Eval = target.getSelectedItem().toString();
            if(isNotEmpty(val2Eval, msg_error) == false){target.requestFocus(); return false; };
            if(isValidSelection(val2Eval, msg_error) == false){ target.requestFocus(); return false; }
            mapTarget.put(campo, dbH.getIDPorValor(nombreTabla, target.getSelectedItem().toString()));
            toRet = true;
        }catch(Exception ex){
            ex.printStackTrace();
            toRet = false;
        }
        return toRet;
    }

    /**
     * Same as the previous overload, but colValor names the column used to look up the selected
     * text, and msg_error is shown again after the checks' own toasts.
     */
    boolean validarSpin(Spinner target, String msg_error, String nombreTabla, String colValor, String campo, Map<String,String> mapTarget){
        boolean toRet = false;
        try{
            dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
            String val2Eval = target.getSelectedItem().toString();
            if(isNotEmpty(val2Eval, msg_error) == false){ alert(msg_error); target.requestFocus(); return false; };
            if(isValidSelection(val2Eval, msg_error) == false){ alert(msg_error); target.requestFocus(); return false; }
            mapTarget.put(campo, dbH.getIDPorValor(nombreTabla, target.getSelectedItem().toString(), colValor));
            toRet = true;
        }catch(Exception ex){
            ex.printStackTrace();
            toRet = false;
        }
        return toRet;
    }

    /**
     * Stores the raw text under constref when it is not empty; whitespace-only text passes.
     */
    boolean validaEditText(EditText target, String msg_error, Map<String,String> mapTarget, String constref){
        boolean toret = false;
        try{
            String val2Eval = target.getText().toString();
            if(isNotEmpty(val2Eval, msg_error) == false){target.requestFocus(); return false; };
            mapTarget.put(constref, val2Eval);
            toret = true;
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return toret;
    }

    /**
     * Requires text that is non-empty, numeric and strictly above minVal, then stores the original
     * text, not the parsed number. With minVal 0, 0 fails and 0.5 passes. A lone sign passes
     * isNumeric but makes Float.valueOf throw, so it returns false with no extra toast.
     */
    boolean validaEditTextMin(EditText target, String msg_error, float minVal, Map<String,String> mapTarget, String constref){
        boolean toret = false;
        try{
            String val2Eval = target.getText().toString();
            if(isNotEmpty(val2Eval, msg_error) == false){target.requestFocus(); return false; };
            if(isNumeric(val2Eval) == false){ target.requestFocus(); alert(msg_error); return false; };
            if(validaMin(Float.valueOf(val2Eval), msg_error, minVal) == false){target.requestFocus(); return false;};
            mapTarget.put(constref, val2Eval);
            toret = true;
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return toret;
    }

    /**
     * Like validaEditTextMin but with inclusive bounds from validaRango, so both minVal and maxVal
     * themselves pass.
     */
    boolean validaTextRango(EditText target, String msg_error, float minVal, float maxVal, Map<String,String> mapTarget, String constref){
        boolean toret = false;
        try{
            String val2Eval = target.getText().toString();
            if(isNotEmpty(val2Eval, msg_error) == false){target.requestFocus(); return false; };
            if(isNumeric(val2Eval) == false){ target.requestFocus(); alert(msg_error); return false; };
            if(validaRango(Float.valueOf(val2Eval), msg_error, minVal, maxVal) == false){target.requestFocus(); return false;};
            mapTarget.put(constref, val2Eval);
            toret = true;
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return toret;
    }

    /**
     * Inclusive minimum, so with minVal 0 an entry of 0 passes.
     */
    boolean validaEditTextMin(EditText target, String msg_error, float minVal, boolean inclusive, Map<String,String> mapTarget, String constref){
        boolean toret = false;
        try{
            String val2Eval = target.getText().toString();
            if(isNotEmpty(val2Eval, msg_error) == false){target.requestFocus(); return false; };
            if(isNumeric(val2Eval) == false){ target.requestFocus(); alert(msg_error); return false; };
            if(validaMin(Float.valueOf(val2Eval), msg_error, minVal, inclusive) == false){target.requestFocus(); return false;};
            mapTarget.put(constref, val2Eval);
            toret = true;
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return toret;
    }

    /**
     * Resets global state for a fresh start: new maps, this context as Constants.app, and
     * nomUpdated in the omit set so cur2Json leaves that column out of uploads. MAP_FR_TITLES and
     * MAP_FR_NAV are replaced before resetMaps fills them. The context must be an
     * AppCompatActivity.
     */
    public void restartApp(){
        Constants.MAP_IMAGES = new HashSet<>();
        Constants.MAP_FR = new HashMap<>();
        Constants.MAP_FR_TITLES = new HashMap<>();
        Constants.MAP_FR_NAV = new HashMap<>();
        Constants.MAP_CAMBIA_NOMBRE = new HashMap<>();
        Constants.MAP_SEGUIMIENTO = new HashMap<>();
        Constants.app = (AppCompatActivity) cntxt;
        Constants.mapCatalogosID = new HashMap<>();
        Constants.HASH_OMITIR_DETALLE = new HashSet<>();
        Constants.HASH_OMITIR_DETALLE.add(Constants.nomUpdated);
        Constants.selectedItem = null;
        resetMaps();
    }

    /**
     * Clears per-case data and ids, fills the title and drawer-item tables that changeFragment and
     * navigation read, and rebuilds MAP_REG and MAP_REG_DET as empty templates from the columns of
     * table1 and table2.
     */
    public void resetMaps(){
        Constants.MAP_APP = new HashMap<>();
        Constants.MAP_APP_IDS = new HashMap<>();
        Constants.MAP_APP_IDS_HASH = new HashMap<>();
        Constants.MAP_REG = new HashMap<>();
        Constants.MAP_REG_DET = new HashMap<>();
        Constants.MAP_IMAGES = new HashSet<>();
        Constants.MAP_GPS = new HashMap<>();
        Constants.mapCatalogosID = new HashMap<>();

        Constants.ubicacion_id = -1;
        Constants.ubicacion_tipo_sitio_id = -1;
        Constants.main_id = -1;
        Constants.method = 0;
        Constants.qrRawText = "";
        Constants.MAP_OBSERVACIONES = new HashMap<>();
        Constants.MAP_VERIFICACIONES = new HashMap<>();
        Constants.MAP_RECOMENDACIONES = new HashMap<>();

        Constants.MAP_FR_TITLES.put(Seleccion.class, cntxt.getString(R.string.title_seleccion));
        Constants.MAP_FR_TITLES.put(Subir_datos.class, cntxt.getString(R.string.title_sincronizar));
        Constants.MAP_FR_TITLES.put(Revisar.class, cntxt.getString(R.string.title_revision));
        Constants.MAP_FR_TITLES.put(Registro.class, cntxt.getString(R.string.title_activity_registro));
        Constants.MAP_FR_TITLES.put(sync_cat.class, cntxt.getString(R.string.title_sincronizar));

        Constants.MAP_FR_NAV.put(Seleccion.class, R.id.nav_seleccion);
        Constants.MAP_FR_NAV.put(Subir_datos.class, R.id.nav_subir_datos);
        Constants.MAP_FR_NAV.put(Revisar.class, R.id.nav_revisar);
        Constants.MAP_FR_NAV.put(sync_cat.class, R.id.nav_sync);

        initializeMapFromTable(Constants.table1, Constants.MAP_REG);
        initializeMapFromTable(Constants.table2, Constants.MAP_REG_DET);
        Constants.ubicacion_zona_id = -1;
        Constants.ubicacion_tipo_sitio_id = -1;
        Constants.qrActividadName = "";
        Constants.ubicacion_id = -1;
        Constants.ubicacion_lat = 0;
        Constants.ubicacion_lon = 0;
        Constants.QR_Name = "";
        Constants.qrPilotoID = -1;
        Constants.qrPilotoPaterno = "";
        Constants.qrPilotoMaterno = "";
        Constants.qrPilotoNombre = "";
        Constants.qrAvionID = -1;
        Constants.qrAvionName = "";
    }
    /**
     * Shows the case's detail rows with status above 0 in a grid with view and delete buttons,
     * paged by Constants.numeroDeLineas. The grid hides id. ORDER BY 1 sorts by id, newest first.
     * Hora is the time part of fechaHora_cel.
     */
    public void updateWebView(WebView targetWV, int respuesta_id, String tablaDetalle){
        String nomCampoStatus = "status";    //nombres de los campos con los datos
        String nomCampoHora = "fechaHora_cel";
        String myQry;
        Cursor myC = null;
        try{
            myQry = "SELECT t.id,t.secuencial_detalle as '#',TIME(t." + nomCampoHora + ") as 'Hora',t.individuos as Individuos FROM " + tablaDetalle + " t " +
                    "WHERE t.respuesta_id = " + respuesta_id + " AND t." + nomCampoStatus + " > 0 ORDER BY 1 DESC ";
            DBHelper dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
            myC = dbH.getCursorFromQuery(myQry);
            // The HTML string is fully built before the cursor is closed in finally, so closing it
            // cannot affect the page.
            setHTMLValue(targetWV, getGridHTMLFromCursor(myC, tablaDetalle, Constants.numeroDeLineas, true, true));
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            try{
                if(myC != null){
                    myC.close();
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Replaces any earlier GPS listener with a new MyLocationListener bound to the given views and
     * MAP_GPS, and asks for GPS updates at every fix with no time or distance minimum. Without
     * either location permission it triggers the request; if a request is already pending it
     * returns. Without permission the registration throws, which is caught, so updates start only
     * on a later call after the grant.
     */
    public void activateLocationListener(Fragment fragment_target, TextView txtPrecision, TextView txtDistancia, TextView txtLatitud, TextView txtLongitud, ListView lstUbicaciones, boolean listenWithNetwork, TextView txtOrientacion){
        try {
            if (ActivityCompat.checkSelfPermission(cntxt, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(cntxt, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if(Constants.isAskingPermissions){return;}else{ hasAllPermissions(); }
            }
            if (Constants.mlocManager != null) {
                // An exact class match; only then is the previous listener removed.
                if (Constants.mlocManager.getClass() == LocationManager.class) {
                    Constants.mlocManager.removeUpdates(Constants.mlocListener);
                }
            }
            Constants.mlocManager = (LocationManager) fragment_target.getActivity().getSystemService(Context.LOCATION_SERVICE);
            Constants.mlocListener = new MyLocationListener(cntxt, txtPrecision, txtDistancia, txtLatitud, txtLongitud, lstUbicaciones, listenWithNetwork, Constants.MAP_GPS, txtOrientacion);
            Constants.mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Constants.mlocListener);
            // Records whether the GPS provider is enabled right now; it is not updated if the user
            // toggles GPS later.
            Constants.hasGPS = Constants.mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the permissions the manifest declares; requestedPermissions is null when none are
     * declared, which makes the caller's loop throw.
     */
    String[] retrievePermissions(Context context){
        String[] perms = new String[0];
        try {
            perms = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("This should have never happened.", e);
        }
        return perms;
    }

    /**
     * On API 23 and above, collects every declared permission whose name contains permission and
     * is not yet granted, then requests them all at once with permsRequestCode. It sets
     * hasAllPerms and isAskingPermissions. isAskingPermissions is not cleared here, and while it
     * is true this method does nothing. Below API 23, permissions count as granted.
     */
    private void hasAllPermissions(){
        try {
            if (Constants.isAskingPermissions == false) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    String[] permissions = retrievePermissions(cntxt);
                    ArrayList<String> permsToBeRequested = new ArrayList<>();
                    for (int i = 0; i < permissions.length; i++) {
                        if (permissions[i].toLowerCase().contains("permission")) {
                            if (ContextCompat.checkSelfPermission(cntxt, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                                permsToBeRequested.add(permissions[i]);
                            }
                        }
                    }
                    Constants.hasAllPerms = true;
                    if (permsToBeRequested.size() > 0) {
                        Constants.hasAllPerms = false;
                        Constants.isAskingPermissions = true;
                        ActivityCompat.requestPermissions((AppCompatActivity) cntxt, permsToBeRequested.toArray(new String[permsToBeRequested.size()]), Constants.permsRequestCode);
                    }
                } else {
                    Constants.hasAllPerms = true;
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Returns tipo_up_id of the first cat_predios row with that id, -1 when missing or on error.
     */
    public int getTipoPorUbicacion(String id_ubicacion){
        int toRetTipo = -1;
        Cursor myC = null;
        try{
            DBHelper dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
            myC = dbH.SelectFromTabla("cat_predios", "tipo_up_id", " AND id = " + id_ubicacion);
            if(myC.moveToFirst()){
                toRetTipo = myC.getInt(myC.getColumnIndex("tipo_up_id"));
            }
        }catch(Exception ex){
            ex.printStackTrace();
            return -1;
        }finally {
            try {
                if(myC != null){myC.close();}
            }catch(Exception ex){
                ex.printStackTrace();
                return -1;
            }
        }
        return toRetTipo;
    }

    public void vibra(int tiempoMili){
        // Vibrates for the given milliseconds; the app needs the VIBRATE permission.
        Vibrator v = (Vibrator) cntxt.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(tiempoMili);
    }

    /**
     * Shows a dialog holding a MapView and starts it by hand with onCreate and onResume, since a
     * MapView outside a fragment gets no lifecycle calls of its own.
     */
    protected void showMap(Context context, final Cursor myCur) {
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rpt = inflater.inflate(R.layout.map, null, false);
            MapsInitializer.initialize(context);
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(rpt);
            dialog.show();
            MapView mMapView = rpt.findViewById(R.id.map_view);
            mMapView.onCreate(dialog.onSaveInstanceState());
            mMapView.onResume();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds a flat marker per row, averages the coordinates and moves the camera there at zoom 13.
     * Column y becomes latitude and x longitude. Two rows with x -110, y 27 and x -108, y 29
     * centre on latitude 28, longitude -109. A level outside 0 to 7 has no hue, unboxing null
     * throws, and the remaining rows get no markers.
     */
    public void setMarkers(GoogleMap map, Cursor sensors){
        try{
            final DBHelper dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
            Map<Integer, Float> mapIcon = new HashMap<>();
            int index = 0;

            // Levels map to marker hues in degrees on the 0 to 360 colour wheel that
            // BitmapDescriptorFactory.defaultMarker accepts.
            mapIcon.put(0, 210f);
            mapIcon.put(1, 120f);
            mapIcon.put(2, 60f);
            mapIcon.put(3, 0f);
            mapIcon.put(4, 30f);
            mapIcon.put(5, 180f);
            mapIcon.put(6, 300f);
            mapIcon.put(7, 270f);

            float centerLat = 0;
            float centerLon = 0;
            if (sensors.moveToFirst()) {
                do {

                    float lat = sensors.getFloat(sensors.getColumnIndex("x"));
                    float lon = sensors.getFloat(sensors.getColumnIndex("y"));
                    centerLon += lon;
                    centerLat += lat;

                    index++;
                    LatLng coordinate = new LatLng(lon, lat);
                    MarkerOptions marker = new MarkerOptions().position(coordinate);
                    marker.flat(true);
                    // Checked with > 0, so a level, title or text column at index 0 is treated as
                    // absent.
                    if (sensors.getColumnIndex("level") > 0) {
                        marker.icon(BitmapDescriptorFactory.defaultMarker(mapIcon.get(sensors.getInt(sensors.getColumnIndex("level")))));
                    }
                    if (sensors.getColumnIndex("title") > 0) {
                        marker.title(sensors.getString(sensors.getColumnIndex("title")));
                    }
                    if (sensors.getColumnIndex("text") > 0) {
                        marker.snippet(sensors.getString(sensors.getColumnIndex("text")));
                    }
                    map.addMarker(marker);
                } while (sensors.moveToNext());

                if (index > 0) {
                    centerLat = centerLat / index;
                    centerLon = centerLon / index;
                    CameraUpdate center =
                            CameraUpdateFactory.newLatLng(new LatLng(centerLon, centerLat));
                    CameraUpdate zoom = CameraUpdateFactory.zoomTo(13);
                    map.moveCamera(center);
                    map.animateCamera(zoom);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Shows a map dialog with one marker at the given position, then zooms to 15 over two seconds
     * once the map is ready.
     */
    void showMap(double lat, double lng){
        final Dialog dialog = new Dialog(cntxt);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.map);
        dialog.show();
        MapView mMapView = dialog.findViewById(R.id.map_view);
        MapsInitializer.initialize(cntxt);
        mMapView = dialog.findViewById(R.id.map_view);
        mMapView.onCreate(dialog.onSaveInstanceState());
        mMapView.onResume();// needed to get the map to display immediately
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                LatLng myPosition;
                if(Constants.mlocListener != null){
                    double lastLatitud = Constants.lastLatitud;
                    double lastLongitud = Constants.lastLongitud;
                }
                myPosition = new LatLng(lat, lng);
                googleMap.addMarker(new MarkerOptions()
                        .position(myPosition)
                        .title("Yout title"));
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(myPosition));
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
            }
        });
        dialog.show();
    }

    /**
     * Shows a map with an orange marker per cursor row at the nomLatitud and nomLongitud columns,
     * titled from the final_fld_name column, or from name when that is null. The my-location layer
     * is enabled. The camera goes to the last stored fix, or to (0, 0) when either coordinate
     * still equals Constants.initDoubleVal.
     */
    void showMap(double lat, double lng, final Cursor myCur, final String final_fld_name){
        if (ActivityCompat.checkSelfPermission(cntxt, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(cntxt, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if(Constants.isAskingPermissions){return;}else{ hasAllPermissions(); }
        }
        final Dialog dialog = new Dialog(cntxt);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.map);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        MapView mMapView = dialog.findViewById(R.id.map_view);
        MapsInitializer.initialize(cntxt);
        mMapView = dialog.findViewById(R.id.map_view);
        mMapView.onCreate(dialog.onSaveInstanceState());
        mMapView.onResume();// needed to get the map to display immediately
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                MarkerOptions options = new MarkerOptions();
                String title;

                googleMap.setMyLocationEnabled(true);
                if (myCur.moveToFirst()) {
                    do {
                        LatLng myPosition = new LatLng(myCur.getDouble(myCur.getColumnIndex(Constants.nomLatitud)), myCur.getDouble(myCur.getColumnIndex(Constants.nomLongitud)));
                        title = final_fld_name;
                        if (title == "" || title == null) {
                            title = "name";
                        }
                        options = new MarkerOptions()
                                .position(myPosition)
                                .title(myCur.getString(myCur.getColumnIndex(title)));
                        options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
                        googleMap.addMarker(options);
                    }
                    while (myCur.moveToNext());
                }
                Criteria criteria = new Criteria();

                double curLat = 0d, curLon = 0d;
                if (Constants.lastLatitud != Constants.initDoubleVal && Constants.lastLongitud != Constants.initDoubleVal) {
                    curLat = Double.valueOf(Constants.lastLatitud);
                    curLon = Double.valueOf(Constants.lastLongitud);
                }

                googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(curLat, curLon)));
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
            }
        });
        dialog.show();
    }

    /**
     * Copies the five current GPS values from MAP_GPS into the record; keys absent from MAP_GPS
     * are stored as null.
     */
    public void GPSToMap(Map<String, String> mapToInsert){
        try{
            mapToInsert.put(Constants.nomLongitud, Constants.MAP_GPS.get(Constants.nomLongitud));
            mapToInsert.put(Constants.nomLatitud, Constants.MAP_GPS.get(Constants.nomLatitud));
            mapToInsert.put(Constants.nomPrecision, Constants.MAP_GPS.get(Constants.nomPrecision));
            mapToInsert.put(Constants.nomDistancia, Constants.MAP_GPS.get(Constants.nomDistancia));
            mapToInsert.put(Constants.nomHoraSat, Constants.MAP_GPS.get(Constants.nomHoraSat));
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Behaves exactly like the one-argument showTimeSel; nombreTabla and colValor are not read.
     */
    public boolean showTimeSel(final EditText target, final String nombreTabla, final String colValor){
        boolean toret = true;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(cntxt);
            builder.setTitle(cntxt.getString(R.string.title_dialog_time));
            final TimePicker tp = new TimePicker(cntxt);
            builder.setView(tp);

            builder.setPositiveButton(cntxt.getString(R.string.lbl_guardar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    target.setText(hoy() + " " +
                            (tp.getCurrentHour() < 10 ? "0" + tp.getCurrentHour() : tp.getCurrentHour()) + ":" +
                                    (tp.getCurrentMinute() < 10 ? "0" + tp.getCurrentMinute() : tp.getCurrentMinute()) + ":00");
                }
            });
            builder.setNegativeButton(cntxt.getString(R.string.lbl_cancelar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }catch(Exception ex){
            toret = false;
            ex.printStackTrace();
        }
        return toret;
    }

    /**
     * When online, shows an explanatory dialog whose OK button starts a QR-only scan with beep and
     * free orientation. The result comes back to the activity's onActivityResult with
     * REQUEST_CODE_USER_ASSIGN. The thread policy set just before allows network use on the
     * calling thread. Offline, only a toast is shown.
     */
    public void leerQRAsignarUsuario(){
        try {
            if (isOnline()) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                new AlertDialog.Builder(cntxt).setIcon(R.mipmap.ic_launcher).setTitle(cntxt.getString(R.string.msg_error_no_imei))
                        .setMessage(cntxt.getString(R.string.msg_no_imei_dialog))
                        .setCancelable(false).setPositiveButton(cntxt.getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                IntentIntegrator integrator = new IntentIntegrator((Activity)cntxt);
                                integrator.setDesiredBarcodeFormats("QR_CODE");
                                integrator.setBeepEnabled(true);
                                integrator.setOrientationLocked(false);
                                Intent intent = integrator.createScanIntent();
                                ((Activity)cntxt).startActivityForResult(intent, Constants.REQUEST_CODE_USER_ASSIGN);
                            }
                        }).show();
            } else {
                alert(cntxt.getString(R.string.msg_error_no_connection));
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Builds a fixed prefix plus seven digits, each the length mod 10 of a Build field, so a
     * 12-character board name gives 2. The UUID takes that text's hashCode as its high bits and
     * the serial's hashCode as its low bits. On failure it uses the text serial and returns lower
     * case rather than upper case.
     */
    public String getUniquePhoneIdentity() {
        String m_szDevIDShort = "88" +
                (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) +
                (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) +
                (Build.PRODUCT.length() % 10);
        String serial = "serial";

        try {
            serial = Build.class.getField("SERIAL").get(null).toString();
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString().toUpperCase();
        } catch (Exception e) {
            serial = "serial";
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        }
    }

    /**
     * Renders every entry of the Encuestas preferences as a name and value table inside a full
     * page paged at 10 rows.
     */
    public String getHTMLForPreferences(){
        String toReturn = "<table " + "width = '100%' class='table table-condensed table-striped'>";
        SharedPreferences myPrefs = this.cntxt.getSharedPreferences("Encuestas", Context.MODE_PRIVATE);
        for(Map.Entry<String,?> entry : myPrefs.getAll().entrySet()) {
            toReturn += "<tr>";
            toReturn += "<th>"+ entry.getKey() + "</th>";
            toReturn += "<td>" + entry.getValue().toString() +"</td>";
            toReturn += "</tr>";
        }
        toReturn += "</table>";
        return getHTMLBodyFromString(toReturn , "", 10);
    }

    /**
     * Posts device id, app name and start time to the IMEI check endpoint and shows the raw reply
     * in the report dialog; the returned true does not depend on the reply.
     */
    public boolean isPhoneAssignedToUser(){
        String myIMEI = getIMEI();
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("IMEI", getIMEI())); //Envia el valor al servicio web
        params.add(new BasicNameValuePair("APP", cntxt.getString(R.string.app_name)));
        params.add(new BasicNameValuePair("STARTED", ahora()));
        makeRequestAndShowResult(Constants.SYS_URL_CHECK_IMEI, params);
        return true;
    }

    /**
     * Shows the reply's JSON text as the page content; a null reply makes toString throw, and the
     * exception's message is shown instead.
     */
    public void makeRequestAndShowResult(String targetURL, List<NameValuePair> params){
        JSONObject jsonObj = getJSONFromUrl(targetURL, params);
        try {
            String qry = jsonObj.toString();
            showRpt(cntxt, qry);
        }catch(Exception ex){
            ex.printStackTrace();
            showRpt(cntxt, ex.getMessage());
        }
    }

    /**
     * Requests missing permissions first. Once all are granted, a missing device id, when no entry
     * dialog is open, and a mock-location setting each raise a toast and give false.
     */
    public boolean puedeEjecutar(Context cntxt){
        boolean toReturn = true;
        hasAllPermissions();
        if(Constants.hasAllPerms && getIMEI() == null && !Constants.isAskingIMEI){
            alert(cntxt.getString(R.string.msg_error_no_imei));
            return false;
        }
        if(Constants.hasAllPerms && isMockLocationOn(cntxt)){
            alert(cntxt.getString(R.string.msg_error_mock_gps));
            toReturn = false;
        }
        return toReturn;
    }

    /**
     * Below API 29, returns TelephonyManager.getImei when it has at least 15 characters, otherwise
     * null. From API 29, returns the PHONE_CODE saved in preferences. If none is saved, it opens
     * the entry dialog and returns null at once. A missing phone-state permission triggers a
     * request, then the read throws and the catch shows a toast and returns null.
     */
    public String getIMEI(){
        try {
            if(getAPIVersion() < android.os.Build.VERSION_CODES.Q) {
                TelephonyManager tm = (TelephonyManager) cntxt.getSystemService(Context.TELEPHONY_SERVICE);
                String deviceId = null;
                if (ActivityCompat.checkSelfPermission(cntxt, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    if (Constants.isAskingPermissions) {
                        return null;
                    } else {
                        hasAllPermissions();
                    }
                }

                deviceId = tm.getImei();

                return (deviceId != null && deviceId.length() >= 15) ? deviceId : null;
            }else{
                if(Constants.isAskingIMEI == false){
                    SharedPreferences myPrefs = cntxt.getSharedPreferences("Encuestas", Context.MODE_PRIVATE);
                    if (myPrefs.contains("PHONE_CODE")) {
                        return myPrefs.getString("PHONE_CODE", null);
                    }else{
                        show_imei_setter();
                    }
                }
                return null;
            }
        }catch(Exception ex){
            ex.printStackTrace();
            alert("Este dispositivo no cuenta con un IMEI");
            return null;
        }
    }

    /**
     * Opens the device-code dialog, guarded by isAskingIMEI so only one is open. With no saved
     * code the field is editable and the button saves it. With a saved code the field is read-only
     * and the button starts the QR user assignment. The dialog does not block, so the returned
     * value is still null when the method ends.
     */
    public String show_imei_setter() {
        final String[] toRet = new String[1];
        AlertDialog.Builder imei_setter = new AlertDialog.Builder(cntxt);
        LayoutInflater inflater = ((Activity) cntxt).getLayoutInflater();
        final String[] actual = new String[1];
        SharedPreferences myPrefs = cntxt.getSharedPreferences("Encuestas", Context.MODE_PRIVATE);
        if (myPrefs.contains("PHONE_CODE")) {
            actual[0] = myPrefs.getString("PHONE_CODE",null);
        }

        final View dialogView = inflater.inflate(R.layout.registro_imei, null);
        final EditText et_imei = dialogView.findViewById(R.id.txt_imei);

        //Se habilita el textbox si el IMEI no se ha ingresado previamente
        boolean habilita_et_imei = (actual[0] == null) ? true : false;
        if(habilita_et_imei == false){
            et_imei.setText(actual[0]);
        }
        et_imei.setClickable(habilita_et_imei);
        et_imei.setEnabled(habilita_et_imei);
        if(Constants.isAskingIMEI == false) {
            Constants.isAskingIMEI = true;
            final AlertDialog finDialog = new AlertDialog.Builder(cntxt)
                    .setView(dialogView)
                    .setPositiveButton(habilita_et_imei ? R.string.lbl_guardar_imei : R.string.nav_assign_user, null).create();
            // Clearing the flag on dismiss allows the dialog to be opened again; reading getIMEI
            // here stores the saved code, if any, in MyIMEI.
            finDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Constants.isAskingIMEI = false;
                    Constants.MyIMEI = getIMEI();
                }
            });
            final boolean habilitaIMEIFinal = habilita_et_imei;
            // The button's click handler is replaced after show, so invalid input keeps the dialog
            // open instead of the default auto-dismiss.
            finDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button positiveButton = ((AlertDialog) finDialog).getButton(DialogInterface.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(habilitaIMEIFinal == false){ finDialog.dismiss(); leerQRAsignarUsuario(); return;}
                            try {
                                SharedPreferences myPrefs = cntxt.getSharedPreferences("Encuestas", Context.MODE_PRIVATE);
                                String nuevoIMEI = et_imei.getText().toString();
                                // Needs at least 14 characters, all digits: 12345678901234 is
                                // saved, while 1234-567 or a shorter number gives the verify
                                // toast.
                                if(nuevoIMEI.isEmpty() == false && (nuevoIMEI.length() >= 14) && nuevoIMEI.matches("^[0-9]*$") == true){
                                    SharedPreferences.Editor editor = myPrefs.edit();
                                    editor.putString("PHONE_CODE", nuevoIMEI);
                                    editor.apply();
                                    editor.commit();
                                    alert(cntxt.getString(R.string.msg_actualizado));
                                    toRet[0] = nuevoIMEI;
                                    Constants.isAskingIMEI = false;
                                    finDialog.dismiss();
                                    // After a valid save, the app is reset and the selection
                                    // screen shown, as on a normal start.
                                    continuarEjecucion();
                                }else{
                                    alert(cntxt.getString(R.string.msg_verifique_imei));
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            });
            finDialog.show();
        }
        return toRet[0];
    }

    /**
     * Wires the drawer listener, caches the device id, resets global state, shows the selection
     * screen and marks the selection item checked as the current menu item.
     */
    public void continuarEjecucion(NavigationView.OnNavigationItemSelectedListener activity){
        NavigationView containerRef = ((Activity) cntxt).findViewById(R.id.nav_view);
        containerRef.setNavigationItemSelectedListener(activity);

        /*Tomar el IMEI y guardarlo en el buffer global*/
        Constants.MyIMEI = this.getIMEI();

        /*Reiniciar objetos y colecciones*/
        restartApp();

        Seleccion myFragment = new Seleccion();
        changeFragment(cntxt, myFragment);

        /*Remover seleccion del drawerlayout*/
        if (Constants.selectedItem != null) {
            Constants.selectedItem.setChecked(false);
        }

        Constants.mainMenu = containerRef.getMenu();
        MenuItem selectedItem = Constants.mainMenu.findItem(R.id.nav_seleccion);
        selectedItem.setChecked(true);
        Constants.selectedItem = selectedItem;
    }

    public void continuarEjecucion(){
        // Startup path without drawer wiring: caches the device id, resets state and shows the
        // selection screen.
        Constants.MyIMEI = this.getIMEI();
        /*Reiniciar objetos y colecciones*/
        restartApp();
        Seleccion myFragment = new Seleccion();
        changeFragment(cntxt, myFragment);
    }

    /**
     * Maps a bearing in degrees, as from Location.bearingTo (-180 to 180), to one of eight
     * 45-degree sectors centred on N at 0, E at 90, S at 180 and W at -90. The upper edge belongs
     * to the sector below it, so 22.5 gives N and 67.5 gives NE. E.g. 100 gives E and -130 gives
     * SW. Values outside the range, or NaN, give an empty string.
     */
    public String getOrien(float direccion) {
        String orientation;
        if(direccion > -22.5 && direccion <= 0 || direccion > 0 && direccion <= 22.5){
            orientation = "N";
        }else if(direccion > 22.5 && direccion <= 67.5){
            orientation = "NE";
        }else if(direccion > 67.5 && direccion <= 112.5){
            orientation = "E";
        }else if(direccion > 112.5 && direccion <= 157.5) {
            orientation = "SE";
        }else if(direccion > 157.5 && direccion <= 180 || direccion < -157.5 && direccion >= -180){
            orientation = "S";
        }else if(direccion > -157.5 && direccion <= -112.5){
            orientation = "SW";
        }else if(direccion > -112.5 && direccion <= -67.5){
            orientation = "W";
        }else if(direccion > -67.5 && direccion <= -22.5){
            orientation = "NW";
        }else{
            orientation = "";
        }
        return orientation;
    }

    public boolean showResumenCaso(int id_caso, boolean uploaded){
        return true;
    }
}
