/*
 * Robolectric tests that drive the Main activity through the Seleccion and Registro screens after
 * the catalogs have been synced. Each test starts from the state set in startSynced: the Seleccion
 * screen on the synced data, and a DBHelper that reads the same database. GPS readings come in
 * through the shadow LocationManager. The tests then check four things: the nearby list, the four
 * ways Registro is reached (Constants.method 1 to 4), crop-driven field visibility and the
 * accuracy gate on saving. Saving is checked through rows in respuestas and respuestas_detalle,
 * both with the server running and with it stopped. Every helper that acts on the UI ends with
 * App.idle so the queued work runs before the next assertion.
 */
package mobile.siafeson.encuestas20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Selección and Registro: picking a location and filling in a survey, from Main with synced catalogs. */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    Main main;
    /**
     * A second DBHelper on the app's database name and version, used only through App.count to
     * check the rows a save wrote.
     */
    DBHelper dbH;

    @Before
    public void startSynced() throws Exception {
        Stub.start();
        main = App.start(ServerJobsTest.CODE);
        // The assertions below rely on the data this sync brings in: three active locations and
        // five municipio entries. Navigating to Seleccion therefore comes after it.
        ServerJobsTest.sync(main);
        App.nav(main, R.id.nav_seleccion);
        dbH = new DBHelper(main, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
    }

    /**
     * Builds a GPS reading stamped with the current time and hands it to the app the way the
     * device would.
     */
    void fix(double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // simulateLocation on the Robolectric shadow delivers the reading to the listeners the app
        // registered for the GPS provider.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        App.idle();
    }

    Fragment shown() {
        // Tests use this to tell which screen is shown, Registro or Seleccion.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    String text(int id) {
        // Throws if the id is not a TextView in the current layout, so it also checks which screen
        // is up.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    boolean visible(int id) {
        // Only VISIBLE counts; both INVISIBLE and GONE give false.
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Ticks crops in a multi-select's dialog and closes it with OK. */
    void crops(int multiSpinner, int... positions) {
        main.findViewById(multiSpinner).performClick();
        App.idle();
        AlertDialog dialog = (AlertDialog) App.dialog();
        // Each item click toggles that checkbox. Calling crops twice with the same position
        // therefore unticks it, which the crop test below relies on. Positions are 0-based: 0 is
        // wheat and 1 is maize in the this-cycle list.
        for (int position : positions) shadowOf(dialog.getListView()).performItemClick(position);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
    }

    void select(int spinner, int position) {
        ((Spinner) main.findViewById(spinner)).setSelection(position);
        // Lets the work queued by the selection run before the caller asserts.
        App.idle();
    }

    /** From the nearby list: the location nearest to the fix, El Alamo. */
    void openNearest() {
        fix(29.082, -110.955, 8);
        // The first reading fills listPoints, so item 0 exists to be clicked.
        shadowOf((ListView) main.findViewById(R.id.listPoints)).performItemClick(0);
        App.idle();
        // Repeated once Registro is shown, so that screen has its own reading of accuracy 8. The
        // save tests need that reading to have the button enabled and to store accuracy = 8.
        fix(29.082, -110.955, 8);
    }

    @Test
    public void seleccionListsTheNearbyLocationsByDistance() {
        // Before any reading, the labels show only the count of active locations and the 5000 m
        // radius.
        assertEquals("3 ubicaciones activas", text(R.id.lblUbicInfo));
        assertEquals("Ubicaciones a menos de 5000 m", text(R.id.lblTitleUbic));
        fix(29.082, -110.955, 8);

        // Coordinates are echoed as given; an accuracy of 8.0f is shown as "8".
        assertEquals("29.082", text(R.id.txtLat));
        assertEquals("-110.955", text(R.id.txtLon));
        assertEquals("8", text(R.id.txtAcc));
        ListView list = main.findViewById(R.id.listPoints);
        assertEquals(3, list.getAdapter().getCount());
        // Items are ordered by ascending distance, formatted with a thousands separator and one
        // decimal (1,028.8 m), with a compass direction from the reading.
        assertEquals("El Alamo ( 534.9 m | Dir: SW )", list.getAdapter().getItem(0));
        assertEquals("Los Pinos ( 1,028.8 m | Dir: W )", list.getAdapter().getItem(1));
        assertEquals("La Victoria ( 1,708.5 m | Dir: NE )", list.getAdapter().getItem(2));
    }

    @Test
    public void tappingANearbyLocationOpensRegistroOnIt() {
        openNearest();
        assertTrue(shown() instanceof Registro);
        // A static value that records how Registro was reached. The tests here assert 1 for a
        // nearby item, 2 for a QR scan, 3 for the full list and 4 for a free survey.
        assertEquals(1, Constants.method);
        assertEquals("El Alamo", text(R.id.txtVal1));
        // Registro puts longitude first, rounded to two decimals, and shows the distance with two
        // decimals, unlike the list.
        assertEquals("( -110.96, 29.08 )", text(R.id.txtVal2));
        assertEquals("534.83 m. | Dir: SW", text(R.id.txtVal3));
    }

    @Test
    public void listAllThenAChoiceOpensRegistroOnIt() {
        main.findViewById(R.id.btnListAll).performClick();
        // The full list opens in a popup window, found through the shadow application's latest
        // popup.
        assertTrue(shadowOf(main.getApplication()).getLatestPopupWindow().isShowing());
        Spinner list = main.findViewById(R.id.spin_list);
        // The spinner lists names in capitals, while Registro shows the mixed-case name asserted
        // below.
        assertEquals("LA VICTORIA", list.getItemAtPosition(2));
        select(R.id.spin_list, 2);
        assertTrue(shown() instanceof Registro);
        assertEquals(3, Constants.method);
        assertEquals("La Victoria", text(R.id.txtVal1));
    }

    @Test
    public void freeSurveyOpensRegistroWithoutALocation() {
        main.findViewById(R.id.btnEncuestaLibre).performClick();
        App.idle();
        assertTrue(shown() instanceof Registro);
        assertEquals(4, Constants.method);
        // With no location, the name field shows lbl_no_apica.
        assertEquals(main.getString(R.string.lbl_no_apica), text(R.id.txtVal1));
    }

    @Test
    public void aScannedQrOpensRegistroOnItsLocation() {
        main.findViewById(R.id.btnLeerQr).performClick();
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        // The QR button starts the journeyapps scanner for a result, identified here by its class
        // name.
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());

        // The result is delivered while the activity is stopped, then the activity is restarted
        // and resumed, as when coming back from the scanner.
        App.controller.pause().stop();
        // Fields are separated by '&'. The name, latitude and longitude asserted below come from
        // the second, fourth and fifth fields.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "7&Campo Siete&x&29.1&-110.9"));
        App.controller.restart().resume();
        App.idle();
        assertTrue(shown() instanceof Registro);
        assertEquals(2, Constants.method);
        assertEquals("Campo Siete", text(R.id.txtVal1));
        assertEquals("( -110.9, 29.1 )", text(R.id.txtVal2));
    }

    @Test
    public void registroShowsTheChosenCropsFieldsAndFillsTheOptionsFromTheCatalogs() {
        openNearest();
        // The this-cycle form stays hidden until a crop is ticked.
        assertFalse(visible(R.id.ll_form_cpa));
        assertEquals(5, ((Spinner) main.findViewById(R.id.cbo_municipios)).getCount());
        // The municipio options come from the synced catalog, with HERMOSILLO at position 1.
        assertEquals("HERMOSILLO", ((Spinner) main.findViewById(R.id.cbo_municipios)).getItemAtPosition(1));

        crops(R.id.msp_cultivos_cpa, 1);
        assertTrue(visible(R.id.ll_form_cpa));
        // Ticking maize shows its surface, type and sowing fields, the crop-type block and the
        // pests inputs, and leaves the other crops' fields hidden.
        assertTrue(visible(R.id.txt_sup_maiz) && visible(R.id.cbo_tipo_maiz) && visible(R.id.ll_tipo_cultivo_cp) && visible(R.id.ll_plagas_inputs));
        assertFalse(visible(R.id.txt_sup_trigo) || visible(R.id.txt_sup_frijol) || visible(R.id.txt_otros_cultivos));
        assertEquals("FORRAJE", ((Spinner) main.findViewById(R.id.cbo_tipo_maiz)).getItemAtPosition(2));
        assertEquals("TEMPORAL", ((Spinner) main.findViewById(R.id.cbo_tipo_siembra_maiz)).getItemAtPosition(2));

        crops(R.id.msp_cultivos_cs, 2, 3);
        // Positions 2 and 3 of the next-cycle list show the bean and other-crops fields, but no
        // maize field or crop-type block for that cycle.
        assertTrue(visible(R.id.ll_form_prox_ciclo));
        assertTrue(visible(R.id.txt_sup_frijol_prox_ciclo) && visible(R.id.txt_otros_cultivos_prox_ciclo));
        assertFalse(visible(R.id.ll_tipo_cultivo_prox_ciclo) || visible(R.id.txt_sup_maiz_prox_ciclo));

        // Position 1 again unticks maize, leaving no crop. The app then alerts
        // msg_seleccione_cultivo and hides the form.
        crops(R.id.msp_cultivos_cpa, 1);
        assertEquals(main.getString(R.string.msg_seleccione_cultivo), App.alert());
        assertFalse(visible(R.id.ll_form_cpa));
    }

    @Test
    public void saveIsEnabledOnlyByAFixOf100MetresOrBetter() {
        openNearest();
        View save = main.findViewById(R.id.btnGuardar);
        assertTrue(save.isEnabled());
        // The gate is inclusive: 150 m disables saving and shows msg_precision, while exactly 100
        // m enables it again and clears the label.
        fix(29.082, -110.955, 150);
        assertFalse(save.isEnabled());
        assertEquals(main.getString(R.string.msg_precision), text(R.id.lblInfoGPS));
        fix(29.082, -110.955, 100);
        assertTrue(save.isEnabled());
        assertEquals("", text(R.id.lblInfoGPS));
    }

    /** Fills in wheat for this cycle, all but the surface. */
    void wheatWithoutSurface() {
        crops(R.id.msp_cultivos_cpa, 0);
        // Position 1 of each spinner is the first choice after position 0, so every field but the
        // surface gets a value.
        for (int spinner : new int[]{R.id.cbo_municipios, R.id.cbo_tipo_trigo, R.id.cbo_tipo_siembra_trigo, R.id.cbo_fecha_siembra_trigo, R.id.cbo_fecha_cosecha_trigo})
            select(spinner, 1);
        ((EditText) main.findViewById(R.id.txt_trigo_plagas)).setText("Pulgón");
    }

    @Test
    public void aSurveyWithAFieldLeftEmptyIsNotSaved() {
        openNearest();
        wheatWithoutSurface();
        main.findViewById(R.id.btnGuardar).performClick();
        App.idle();
        // The alert names the first empty field. The filter "1 = 1" matches every row, so a count
        // of 0 means nothing was written to respuestas.
        assertEquals("Falta el valor de TXT SUP TRIGO", App.alert());
        assertTrue(shown() instanceof Registro);
        assertEquals(0, App.count(dbH, "respuestas", "1 = 1"));
    }

    @Test
    public void aCompleteSurveyIsSavedSentAndSeleccionOpens() throws Exception {
        openNearest();
        wheatWithoutSurface();
        ((EditText) main.findViewById(R.id.txt_sup_trigo)).setText("12.5");
        main.findViewById(R.id.btnGuardar).performClick();
        App.idle();

        assertEquals(main.getString(R.string.msg_insertado_linea), App.alert());
        assertTrue(shown() instanceof Seleccion);
        // Status 1 and predio_id 1 stand for El Alamo here. Accuracy 8 comes from the second
        // reading, and distancia_qr > 534 matches the 534.83 m shown on Registro.
        assertEquals(1, App.count(dbH, "respuestas", "status = 1 AND predio_id = 1 AND accuracy = 8 AND distancia_qr > 534"));
        // municipio, the wheat toggle, type, sowing type, surface, two dates and the pests
        assertEquals(8, App.count(dbH, "respuestas_detalle", "status = 1 AND valido = 1 AND respuesta_id = 1"));
        // Concept 1 holds the municipio's catalog value, not its position: position 1 stores '10'
        // here, while position 2 stores '11' in the free-survey test.
        assertEquals(1, App.count(dbH, "respuestas_detalle", "concepto_id = 1 AND valor = '10'"));
        assertEquals(1, App.count(dbH, "respuestas_detalle", "concepto_id = 2 AND valor = '1'"));
        assertEquals(1, App.count(dbH, "respuestas_detalle", "concepto_id = 12 AND valor = '12.5'"));
        assertEquals(1, App.count(dbH, "respuestas_detalle", "concepto_id = 46 AND valor = 'Pulgón'"));
        // The same eight detail rows reached the server, one stored line each.
        assertEquals(8, Stub.stored("respuestas_detalle.txt").split("\n").length);
    }

    @Test
    public void aSurveyWithNoCropIsConfirmedFirstAndKeptPendingWhenTheServerIsDown() throws Exception {
        // A free survey with no crop ticked; saving asks for confirmation before anything is
        // written.
        main.findViewById(R.id.btnEncuestaLibre).performClick();
        App.idle();
        fix(29.082, -110.955, 8);
        select(R.id.cbo_municipios, 2);
        main.findViewById(R.id.btnGuardar).performClick();
        App.idle();
        AlertDialog confirm = (AlertDialog) App.dialog();
        assertEquals(main.getString(R.string.msg_seguro_registrar_sin_cultivos), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());

        // The server is down only for the OK click, so the send fails. The finally block restarts
        // it even if the click throws.
        Stub.stop();
        try {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            App.idle();
        } finally {
            Stub.start();
        }
        // The survey is still kept locally, with status 2 where a sent one has 1, and with
        // predio_id Integer.MAX_VALUE since no location was chosen. Municipio position 2 is stored
        // as '11'.
        assertEquals(main.getString(R.string.msg_error_no_linea), App.alert());
        assertTrue(shown() instanceof Seleccion);
        assertEquals(1, App.count(dbH, "respuestas", "status = 2 AND predio_id = ?", String.valueOf(Integer.MAX_VALUE)));
        assertEquals(1, App.count(dbH, "respuestas_detalle", "concepto_id = 1 AND valor = '11'"));
    }

    @Test
    public void gpsOffAndOnAreAlertedAndShown() {
        fix(29.082, -110.955, 8);
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // Turning the GPS provider off after a reading alerts msg_habilitar_GPS, shows it at the
        // bottom, clears the latitude and empties the nearby list.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        App.idle();
        assertEquals(main.getString(R.string.msg_habilitar_GPS), App.alert());
        assertEquals(main.getString(R.string.msg_habilitar_GPS), text(R.id.lblInfoBottom));
        assertEquals("", text(R.id.txtLat));
        assertEquals(0, ((ListView) main.findViewById(R.id.listPoints)).getCount());

        // Turning it back on alerts msg_GPS_activado and shows it at the bottom.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        App.idle();
        assertEquals(main.getString(R.string.msg_GPS_activado), App.alert());
        assertEquals(main.getString(R.string.msg_GPS_activado), text(R.id.lblInfoBottom));
    }
}
