/*
 * Tests of the Revisar screen, driven from Main. The setup starts the local server, opens Main
 * with ServerJobsTest.CODE and syncs the catalogs so cat_predios has rows. It then stores three
 * surveys: one 20 days back that is pending (status 2), one 10 days back that was sent (status 1)
 * and one 2 days back that is pending, and opens Revisar from the drawer. show picks a table by
 * its spinner label, html returns the last page loaded into the WebView, android returns the
 * object the page's buttons call, and generar types a date range and presses Generar.
 */
package mobile.siafeson.encuestas20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Revisar: local tables as HTML, the date filter of the surveys and the row buttons, from Main. */
@RunWith(RobolectricTestRunner.class)
public class RevisarTest {

    Main main;
    DBHelper dbH;
    FuncionesGenerales func;
    /**
     * Ids of the three surveys, named by age and by status.
     */
    long old, sent, recent;

    @Before
    public void surveysOnThreeDates() throws Exception {
        Stub.start();
        main = App.start(ServerJobsTest.CODE);
        ServerJobsTest.sync(main);
        dbH = new DBHelper(main, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
        func = new FuncionesGenerales(main);
        old = App.survey(dbH, 1, func.hoyMenos(20), 2);
        sent = App.survey(dbH, 2, func.hoyMenos(10), 1);
        recent = App.survey(dbH, 3, func.hoyMenos(2), 2);
        App.nav(main, R.id.nav_revisar);
    }

    WebView wv() {
        return main.findViewById(R.id.wbv);
    }

    String html() {
        // Robolectric's WebView shadow keeps the arguments of the last loadDataWithBaseURL call;
        // data is the HTML.
        return shadowOf(wv()).getLastLoadDataWithBaseURL().data;
    }

    void show(String label) {
        Spinner tables = main.findViewById(R.id.cbo_tablas);
        for (int i = 0; i < tables.getCount(); i++)
            if (tables.getItemAtPosition(i).equals(label)) tables.setSelection(i);
        App.idle();
    }

    /** The object the page's buttons call as "Android". */
    WebAppInterface android() {
        // The same object the page reaches as "Android", so calling it acts like tapping a row
        // button.
        return (WebAppInterface) shadowOf(wv()).getJavascriptInterface("Android");
    }

    void generar(String inicio, String fin) {
        ((TextView) main.findViewById(R.id.txtInicio)).setText(inicio);
        ((TextView) main.findViewById(R.id.txtFin)).setText(fin);
        main.findViewById(R.id.btnGenerar).performClick();
        App.idle();
    }

    @Test
    public void respuestasListsItsRowsWithTheDateRange() {
        show("RESPUESTAS");
        assertEquals(View.VISIBLE, main.findViewById(R.id.divFechas).getVisibility());
        // The end field starts at the date of the newest of the three surveys.
        assertEquals(func.hoyMenos(2), ((TextView) main.findViewById(R.id.txtFin)).getText().toString());
        String html = html();
        assertTrue(html.contains("<td class='c_por_enviar'>Por Enviar</td>"));
        // Pending rows such as old get the eliminar button, and sent rows get marcar_envio.
        assertTrue(html.contains("eliminar(" + old + ", 'respuestas')") && html.contains("marcar_envio(" + sent + ", 'respuestas')"));
        // Neither button appears on the other kind of row.
        assertFalse(html.contains("eliminar(" + sent + ",") || html.contains("marcar_envio(" + old + ","));

        show("CAT PREDIOS");
        // Catalog tables hide the date range.
        assertEquals(View.GONE, main.findViewById(R.id.divFechas).getVisibility());
        assertTrue(html().contains("<td class=''>La Victoria</td>"));
    }

    @Test
    public void theDateDialogSetsTheRangeAndGenerarListsIt() {
        show("RESPUESTAS");
        main.findViewById(R.id.txtInicio).performClick();
        // Tapping the start field opens a DatePickerDialog.
        DatePickerDialog dialog = (DatePickerDialog) App.dialog();
        String[] start = func.hoyMenos(12).split("-");
        // DatePicker months count from 0, so a month part of 3 is passed as 2.
        dialog.updateDate(Integer.parseInt(start[0]), Integer.parseInt(start[1]) - 1, Integer.parseInt(start[2]));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(func.hoyMenos(12), ((TextView) main.findViewById(R.id.txtInicio)).getText().toString());

        main.findViewById(R.id.btnGenerar).performClick();
        App.idle();
        // From 12 days back to the default end, the 10-day and 2-day surveys are listed and the
        // 20-day one is not.
        assertTrue(html().contains("ver(" + sent + ", 'respuestas')") && html().contains("ver(" + recent + ", 'respuestas')"));
        assertFalse(html().contains("ver(" + old + ","));

        // From 25 to 15 days back, only the old survey falls inside the range.
        generar(func.hoyMenos(25), func.hoyMenos(15));
        assertTrue(html().contains("ver(" + old + ",") && !html().contains("ver(" + sent + ","));
    }

    @Test
    public void aRangeEndingBeforeItStartsOrAfterTodayListsNothing() {
        show("RESPUESTAS");
        generar(func.hoyMenos(25), func.hoyMenos(15));
        String listed = html();
        // The end comes before the start.
        generar(func.hoyMenos(5), func.hoyMenos(15));
        // hoyMenos(-1) is tomorrow, after today.
        generar(func.hoyMenos(5), func.hoyMenos(-1));
        assertEquals(listed, html());
    }

    @Test
    public void verShowsTheRowInTheDetailDialog() {
        show("RESPUESTAS");
        // ver posts its work through runOnUiThread, and the idle lets the detail dialog open.
        android().ver((int) recent, "respuestas");
        App.idle();
        String detail = shadowOf((WebView) App.dialog().findViewById(R.id.wbv_detail)).getLastLoadDataWithBaseURL().data;
        // The detail page upper-cases column names and shows underscores as spaces, so predio_id
        // becomes PREDIO ID.
        assertTrue(detail, detail.contains("<th>FECHA</th><td>" + func.hoyMenos(2) + "</td>"));
        assertTrue(detail, detail.contains("<th>PREDIO ID</th><td>3</td>"));

        show("CAT PREDIOS");
        // Catalog rows also get a ver button that carries their table's name.
        assertTrue(html().contains("ver(2, 'cat_predios')"));
        android().ver(2, "cat_predios");
        App.idle();
        detail = shadowOf((WebView) App.dialog().findViewById(R.id.wbv_detail)).getLastLoadDataWithBaseURL().data;
        assertTrue(detail, detail.contains("<th>NAME</th><td>La Victoria</td>"));
    }

    @Test
    public void eliminarDeletesTheRow() {
        show("RESPUESTAS");
        android().eliminar((int) old, "respuestas");
        // The delete removed exactly one row, so the alert is msg_actualizado.
        assertEquals(main.getString(R.string.msg_actualizado), App.alert());
        assertEquals(0, App.count(dbH, "respuestas", "id = " + old));
        // The other two surveys stay.
        assertEquals(2, App.count(dbH, "respuestas", "1 = 1"));
    }

    @Test
    public void marcarEnvioMakesASentSurveyPendingForSubirDatos() {
        show("RESPUESTAS");
        android().marcar_envio((int) sent, "respuestas");
        assertEquals(1, App.count(dbH, "respuestas", "status = 2 AND id = " + sent));
        App.nav(main, R.id.nav_subir_datos);
        // old and recent were already pending, and sent now is too, so the count is 3.
        assertEquals("Registros por enviar: 3", ((TextView) main.findViewById(R.id.lblConteo)).getText().toString());
    }
}
