package mobile.siafeson.encuestas20;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Test helper: starts Main as a phone would and reads what the user sees. */
final class App {

    /** The last started Main's lifecycle, to pause and resume it as another activity would. */
    static ActivityController<Main> controller;

    private App() {}

    /** Main with the manifest's permissions granted, mock locations off and, unless null, a stored phone code. */
    static Main start(String phoneCode) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
        if (phoneCode != null)
            app.getSharedPreferences("Encuestas", Context.MODE_PRIVATE).edit().putString("PHONE_CODE", phoneCode).commit();
        // the app's static state outlives an activity, as in one process; each test is a new start
        Constants.isAskingIMEI = false;
        Constants.isAskingPermissions = false;
        Constants.hasAllPerms = false;
        Constants.mToast = null;
        Constants.lastMToast = null;
        controller = Robolectric.buildActivity(Main.class).setup();
        idle();
        return controller.get();
    }

    /** Taps a drawer item, as the NavigationView hands it to Main. */
    static void nav(Main main, int itemId) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(itemId));
        idle();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper until done holds, for work the app runs on other threads. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
        }
    }

    static boolean alerted(String text) {
        return ShadowToast.getLatestToast() != null && alert().equals(text);
    }

    /** A stored survey of one location on one date, with one detail row, as Registro writes them. */
    static long survey(DBHelper dbH, int predio, String fecha, int status) {
        Map<String, String> row = new HashMap<>();
        row.put("predio_id", String.valueOf(predio));
        row.put("fecha", fecha);
        row.put("imei", Constants.MyIMEI);
        row.put("latitud", "29.08");
        row.put("longitud", "-110.96");
        row.put("status", String.valueOf(status));
        long id = dbH.insertar("respuestas", row);
        Map<String, String> detalle = new HashMap<>();
        detalle.put("respuesta_id", String.valueOf(id));
        detalle.put("concepto_id", "1");
        detalle.put("valor", "10");
        detalle.put("status", "1");
        dbH.insertar("respuestas_detalle", detalle);
        return id;
    }

    /** The rows of a table that match a where clause with its arguments. */
    static int count(DBHelper dbH, String table, String where, String... args) {
        try (Cursor c = dbH.getReadableDatabase().rawQuery("SELECT count(*) FROM " + table + " WHERE " + where, args)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** The text of the app's last alert (a toast with the toast_layout view). */
    static String alert() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtToast)).getText().toString();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The texts of the visible views below v, one a line. */
    static String texts(View v) {
        if (v == null || v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
