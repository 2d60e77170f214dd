/*
 * Tests of the jobs that talk to the survey server: catalog sync, updateTable with a table the
 * server does not serve, sending the pending surveys, the same jobs with the server stopped,
 * uploading the database file, and assigning a user from a QR scan. Before each test the local
 * server from stubs/ is started, or kept if it is already running, and each test opens Main with
 * CODE stored. Assertions read the phone's SQLite database through DBHelper and App.count, and the
 * server's files through Stub.stored. sync and scanUser replay the user's taps; RevisarTest and
 * StartApp use sync as well.
 */
package mobile.siafeson.encuestas20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The jobs that talk to the survey server, run from Main against the stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * The phone code stored for every test; MainTest shows the code dialog accepts this 15-digit
     * value.
     */
    static final String CODE = "356938035643809";

    @Before
    public void startStandIn() throws Exception {
        Stub.start();
    }

    /** Drawer "sync", then its button, as a user syncs the catalogs. */
    static void sync(Main main) {
        App.nav(main, R.id.nav_sync);
        main.findViewById(R.id.btnSincronizar).performClick();
        App.idle();
    }

    @Test
    public void syncRefillsEveryCatalogAndSeleccionCountsTheLocations() throws Exception {
        Main main = App.start(CODE);
        DBHelper dbH = new DBHelper(main, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
        // A row the server does not send, to show that sync replaces a table's rows instead of
        // adding to them.
        dbH.execute("INSERT INTO cat_predios (id, name, status) VALUES (99, 'Old', 1)");
        sync(main);

        for (String table : new DBCreation().getDeclarations().keySet())
            if (!table.startsWith(Constants.table1))
                assertTrue(table, App.count(dbH, table, "1 = 1") > 0);
        assertEquals(0, App.count(dbH, "cat_predios", "id = 99"));
        // Four synced locations have a name and coordinates inside these bounds.
        assertEquals(4, App.count(dbH, "cat_predios", "name IS NOT NULL AND latitud < 30 AND longitud < -110"));
        assertEquals(48, App.count(dbH, "app_rel_concepto_control", "status = 1"));
        // Each updated table raises its own alert and replaces the previous one, so the latest is
        // the last table synced.
        assertEquals("Tabla rel_preguntas_conceptos actualizada", App.alert());

        App.nav(main, R.id.nav_seleccion);
        assertEquals("3 ubicaciones activas", ((TextView) main.findViewById(R.id.lblUbicInfo)).getText().toString());
    }

    @Test
    public void anUnknownTableIsRefused() throws Exception {
        Main main = App.start(CODE);
        // The server has no such table, so the generic fetch error is shown.
        new FuncionesGenerales(main).updateTable("cat_plagas");
        assertEquals(main.getString(R.string.msg_error_obtener_datos), App.alert());
    }

    @Test
    public void sendAllSendsThePendingSurveysAndMarksThemSent() throws Exception {
        Main main = App.start(CODE);
        DBHelper dbH = new DBHelper(main, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
        // Two pending surveys (status 2) and one already sent (status 1); only the first two
        // should be sent.
        long first = App.survey(dbH, 1, "2026-12-01", 2), second = App.survey(dbH, 2, "2026-12-02", 2);
        App.survey(dbH, 3, "2026-11-30", 1);
        App.nav(main, R.id.nav_subir_datos);
        TextView conteo = main.findViewById(R.id.lblConteo);
        assertEquals("Registros por enviar: 2", conteo.getText().toString());

        main.findViewById(R.id.btnGlobal).performClick();
        // Sending runs off the main thread, so await idles the looper until the final alert
        // appears, for up to 30 seconds.
        App.await(() -> App.alerted("Registros enviados: 2"));

        assertEquals("Registros por enviar: 0", conteo.getText().toString());
        assertEquals(3, App.count(dbH, "respuestas", "status = 1"));
        // The detail rows of the two sent surveys are marked 1 as well.
        assertEquals(2, App.count(dbH, "respuestas_detalle", "status = 1 AND respuesta_id IN (?, ?)", "" + first, "" + second));
        String stored = Stub.stored("respuestas.txt");
        // The server keeps one line per survey: the phone code, a tab, the local id, a tab and the
        // survey as JSON, with first before second.
        assertTrue(stored, stored.startsWith(CODE + "\t" + first + "\t{") && stored.contains("\n" + CODE + "\t" + second + "\t{"));
    }

    @Test
    public void withTheServerDownSyncSaysSoAndTheSurveysStayPending() throws Exception {
        Main main = App.start(CODE);
        DBHelper dbH = new DBHelper(main, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
        App.survey(dbH, 1, "2026-12-01", 2);
        App.survey(dbH, 2, "2026-12-02", 2);
        // Every request now fails; the finally block restarts the server so later tests find it
        // running.
        Stub.stop();
        try {
            sync(main);
            assertEquals(main.getString(R.string.msg_error_obtener_datos), App.alert());
            App.nav(main, R.id.nav_subir_datos);
            main.findViewById(R.id.btnGlobal).performClick();
            // Nothing was delivered, so the count is 0 and both surveys keep status 2.
            App.await(() -> App.alerted("Registros enviados: 0"));
        } finally {
            Stub.start();
        }
        assertEquals(2, App.count(dbH, "respuestas", "status = 2"));
        assertEquals("Registros por enviar: 2", ((TextView) main.findViewById(R.id.lblConteo)).getText().toString());
    }

    @Test
    public void uploadFileSendsTheDatabaseFile() throws Exception {
        Main main = App.start(CODE);
        DBHelper dbH = new DBHelper(main, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
        App.survey(dbH, 1, "2026-12-01", 2);
        App.nav(main, R.id.nav_subir_datos);
        // The alert is checked right after the click with no await, so the upload finishes inside
        // the click handler.
        main.findViewById(R.id.btnSubirArchivo).performClick();

        assertEquals(main.getString(R.string.msg_ok_file_upload), App.alert());
        // The server saves the file under a name made from "ENCUESTAS_" and the phone code, and it
        // must match the local database file byte for byte.
        byte[] sent = Files.readAllBytes(Stub.data.resolve("ENCUESTAS_" + CODE + "_db_Encuestas"));
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get(dbH.getReadableDatabase().getPath())), sent));
    }

    /** Drawer "assign user", its button and the QR dialog's OK, then the scanner's result. */
    static void scanUser(Main main, String scan) {
        App.nav(main, R.id.nav_assign_user);
        Button assign = ((AlertDialog) App.dialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Asignar usuario", assign.getText().toString());
        assign.performClick();
        App.idle();
        ((AlertDialog) App.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        ShadowActivity.IntentForResult scanner = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Constants.REQUEST_CODE_USER_ASSIGN, scanner.requestCode);
        // The scan comes back in the SCAN_RESULT extra, as a barcode scanner activity returns it.
        shadowOf(main).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", scan));
        App.idle();
    }

    @Test
    public void associateUserByQrShowsTheServersAnswer() throws Exception {
        Main main = App.start(CODE);
        // An empty scan sends no request, so the latest dialog has no rpt report view.
        scanUser(main, "");
        assertNull("no request, no report", App.dialog().findViewById(R.id.rpt));
        scanUser(main, "USR-5 Rosa Diaz");

        // With a scanned user, the server's answer comes back as an HTML report with print and
        // share buttons.
        AlertDialog report = (AlertDialog) App.dialog();
        String html = shadowOf((WebView) report.findViewById(R.id.rpt)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("asociado al usuario USR-5 Rosa Diaz"));
        assertEquals("Imprimir", report.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Compartir", report.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The server's usuarios.txt line starts with the phone code and then the scanned text,
        // separated by tabs.
        assertTrue(Stub.stored("usuarios.txt").startsWith(CODE + "\tUSR-5 Rosa Diaz\t"));
    }
}
