package mobile.siafeson.encuestas20;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * The "Android" object of the HTML tables shown by FuncionesGenerales.setHTMLValue: each row
 * button passes the row id and the table named in the table's caption.
 */
public class WebAppInterface {

    Context cntxt;
    FuncionesGenerales func;
    DBHelper dbH;

    WebAppInterface(Context context, WebView webView) {
        cntxt = context;
        func = new FuncionesGenerales(cntxt);
        dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
    }

    /**
     * Shows the row's fields in the detail dialog; JavaScript calls arrive off the UI thread.
     */
    @JavascriptInterface
    public void ver(final int id, final String tabla) {
        ((Activity) cntxt).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                func.viewDetail(cntxt, tabla, String.valueOf(id));
            }
        });
    }

    @JavascriptInterface
    public void eliminar(int id, String tabla) {
        int rows = dbH.getWritableDatabase().delete(tabla, "id = ?", new String[]{String.valueOf(id)});
        func.alert(cntxt.getString(rows == 1 ? R.string.msg_actualizado : R.string.msg_error_actualizar));
    }

    /**
     * Status 2 is "por enviar", so Subir datos sends the row again.
     */
    @JavascriptInterface
    public void marcar_envio(int id, String tabla) {
        Map<String, String> mapStatus = new HashMap<>();
        mapStatus.put(Constants.nomStatus, "2");
        func.alert(cntxt.getString(dbH.updateWithMap(tabla, id, mapStatus) ? R.string.msg_actualizado : R.string.msg_error_actualizar));
    }
}
