/*
 * Drives a location-based crop survey form. onCreateView inflates the layout, makes MAP_LOCAL the
 * shared Constants.MAP_REG map and calls setDefaults, which wires the GPS listener, maps control
 * ids to concept ids, resolves the location chosen by Constants.method, fills the combos and looks
 * for a recent record to reopen. The two crop multi-spinners set the tiene_* flags, and
 * update_form shows or hides each crop's question group from those flags. Saving runs fnSave:
 * validateAndSetValues checks GPS, location and accuracy and turns each visible mapped control
 * into a detail row, insertDetalles stores the main row with status "3" and then the rows, and
 * insertUpdateMain("2") and sendToServer run before finished resets the static Constants state and
 * switches to Seleccion. Much of the state lives in static Constants fields (main_id,
 * ubicacion_id, method, qrRawText), so the order of these calls matters.
 */
package mobile.siafeson.encuestas20;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The fragment keeps one inflated layout in rootView and every view lookup below goes through
 * rootView.findViewById, so any method that touches views needs onCreateView to have run first.
 */
public class Registro extends Fragment {
    View rootView;
    Spinner cbo;
    Map<Integer,Integer> mapSpinDiv;
    Map<Integer,Integer> mapBtnEd;
    Map<Integer,Integer> mapConceptoId;
    LocationManager mlocManager;
    Map<String, String> MAP_ATERRIZAJE;
    float accuracy = 10000.0F;
    boolean hasAccuracy = false;
    /**
     * Detail rows for the current save, one map of table2 columns per visible mapped control,
     * filled by validateAndSetValues and written by insertDetalles. As a HashSet of maps compared
     * by content, two rows with identical keys and values are kept only once.
     */
    Collection<Map<String, String>> Detalles = new HashSet<>();
    Map<String, String> MAP_LOCAL;
    Map<String, String> MAP_PUNTOS;
    String _htmlval;
    Map<Integer,Integer> controlConceptoMap;
    /**
     * View id to concept id, built by createConfigMap from app_rel_concepto_control; its key set
     * is the set of controls validateAndSetValues reads when building Detalles.
     */
    Map<Integer,Integer> map_control_id_concepto_id;

    /**
     * Copy of Constants.main_id taken after an insert and in resetForm(true); updateMapWithResumen
     * queries by this field, not by the constant.
     */
    long main_id;

    //Lo tipicos
    Context cntxt;
    FuncionesGenerales func;
    DBHelper dbH;
    /**
     * Up to five decimals, used by setTopInfo to show coordinates; for example -109.9321168 is
     * shown as -109.93212.
     */
    DecimalFormat format = new DecimalFormat("#.#####");
    DecimalFormat format2 = new DecimalFormat("#.##");
    DecimalFormat format3 = new DecimalFormat("#,###,###.##");
    SimpleDateFormat formatFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    //UI stuff
    TextView txtVal1,txtVal2,txtVal3,txtVal4,txtVal5,txtVal6,txtVal7,txtVal8;
    TextView tvLat,tvLon,tvAcc,tvDist;
    TextView lblInfoGPS;
    TextView lblInfoBottom;
    Button btnGlobal;
    EditText edit;
    RelativeLayout RL;
    WebView wbv;
    HashSet<Integer> hashParametros;
    HashSet<Integer> hash_trigo;
    HashSet<Integer> hash_maiz;
    HashSet<Integer> hash_frijol;
    HashSet<Integer> hash_otros;
    HashSet<Integer> hashBotonTiempo;
    /**
     * Crops chosen for the current cycle by the msp_cultivos_cpa listener; they decide which
     * groups update_form(true) shows and whether fnSave asks for confirmation.
     */
    Boolean tiene_trigo = false;
    Boolean tiene_maiz = false;
    Boolean tiene_frijol = false;
    Boolean tiene_otros = false;

    /**
     * Same flags for the next cycle, set by the msp_cultivos_cs listener and read by
     * update_form(false) and fnSave.
     */
    Boolean tiene_trigo_prox_ciclo = false;
    Boolean tiene_maiz_prox_ciclo = false;
    Boolean tiene_frijol_prox_ciclo = false;
    Boolean tiene_otros_prox_ciclo = false;

    public Registro() {
        // Required empty public constructor
    }
    /**
     * Builds the form each time the fragment view is created; any exception is printed and null is
     * returned, so the fragment then has no view.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        try {
            super.onCreate(null);
            // Empties the host container first so the inflated form does not sit beside views
            // already in it; a null container throws here and ends in the catch below.
            container.removeAllViews();
            rootView = inflater.inflate(R.layout.encuesta, container, false);
            cntxt = getActivity();
            func = new FuncionesGenerales(cntxt);
            dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
            // MAP_LOCAL now refers to the same map as Constants.MAP_REG, so every put through
            // either name is seen by both.
            MAP_LOCAL = Constants.MAP_REG;
            // Run on the shared map before setDefaults, because setTopInfo and getOldInfo write
            // into MAP_LOCAL during that call.
            func.initializeMapFromTable(Constants.table1, MAP_LOCAL);
            Constants.tab_active = Constants.tab_formulario;
            // setDefaults finds its views in rootView and queries through func and dbH, so all
            // three must be assigned above before it runs.
            setDefaults();
            return rootView;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;}
    }

    /**
     * Checks run in a fixed order and the first failure shows its alert and returns false: GPS
     * enabled, a complete GPS reading, a non-empty positive ubicacion_id, then
     * Constants.hasAccuracy. Only after all pass is MAP_LOCAL handed to func.GPSToMap and Detalles
     * rebuilt; a failing control returns false with Detalles partly filled. Any exception gives a
     * generic alert and false.
     */
    private boolean validateAndSetValues() {
        try{
            // Returns the flag itself, which is false on this branch.
            if(!Constants.hasGPS){
                func.alert(getString(R.string.msg_habilitar_GPS));
                return Constants.hasGPS;}
            boolean tieneGPSCompleto = func.hasAllGPSValues(Constants.MAP_GPS);
            if(!tieneGPSCompleto){
                func.alert(getString(R.string.msg_esperando_posicion));
                return tieneGPSCompleto;}

            //revisar ubicacion_id
            boolean tieneLugar = MAP_LOCAL.get(Constants.fld_ubicacion_id) != null && MAP_LOCAL.get(Constants.fld_ubicacion_id ).compareTo("") != 0 ;
            // A missing or empty ubicacion_id means no location was chosen: the location globals
            // are cleared and setDefaults rebuilds the form, which through checkUbicacion hides
            // the GPS, info, form and button sections.
            if(!tieneLugar){
                Constants.ubicacion_id = -1;
                Constants.qrRawText = "";
                Constants.method = 0;
                setDefaults();
                func.alert(getString(R.string.msg_error_no_QR));
                return tieneLugar;
            }

            //revisar ubicacion_id
            boolean tieneLugar2 = 0 < Integer.valueOf(MAP_LOCAL.get(Constants.fld_ubicacion_id));
            // setTopInfo stores "-1" when there is no location, so a value that is present but not
            // positive gets the same reset; text that is not a number throws NumberFormatException
            // and ends in the catch.
            if(!tieneLugar2){
                Constants.ubicacion_id = -1;
                Constants.qrRawText = "";
                Constants.method = 0;
                setDefaults();
                func.alert(getString(R.string.msg_error_no_QR));
                return tieneLugar2;
            }

            boolean tieneBuenaPrecision = Constants.hasAccuracy;
            if(!tieneBuenaPrecision){
                func.alert(getString(R.string.msg_precision));
                return tieneBuenaPrecision;
            }

            // A fresh set on each call, so rows from an earlier failed attempt are not carried
            // into this save.
            Detalles = new HashSet<>();
            func.GPSToMap(MAP_LOCAL);
            //DETALLES
            Detalles.clear();
            // The keys initializeMapFromTable puts for table2, minus id and id_bd_cel, become the
            // columns of every detail row, so no detail row carries those two keys.
            Map<String,String> det = new HashMap<>();
            func.initializeMapFromTable(Constants.table2,det);
            det.remove("id");//quitar el id correspondiente a la tabla original
            det.remove("id_bd_cel");
            for (int eachId : map_control_id_concepto_id.keySet() ) {
                View eachView = rootView.findViewById(eachId);
                // Views hidden with GONE, such as the groups of crops not selected, are skipped,
                // so they neither block the save nor add rows; INVISIBLE views are still checked.
                // A control id absent from this layout gives a null view and ends in the catch.
                if(eachView.getVisibility() != View.GONE) {
                    String valor = validaView(eachView);
                    // validaView has already alerted and focused the control when it returns null,
                    // so the save just stops here.
                    if (valor == null) {
                        return false;
                    }
                    Map<String, String> det2 = new HashMap<>();

                    for (String eachKey : det.keySet()) {
                        det2.put(eachKey, "");
                    }
                    // Every template column starts as "" and only concepto_id and valor are set;
                    // for example a control mapped to concept 12 whose spinner resolves to option
                    // id 40 yields concepto_id "12" and valor "40".
                    int conceptoId = map_control_id_concepto_id.get(eachId);
                    det2.put("concepto_id", String.valueOf(conceptoId) );
                    det2.put("valor", valor);
                    Detalles.add(det2);
                }
            }//fin for controles
            return true;
        }catch (Exception ex){
            func.alert("Hay un error en las validaciones");
            ex.printStackTrace();
            return false;
        }

    }

    /**
     * Counts table2 rows whose respuesta_id matches Constants.main_id, passing the condition "> 0"
     * to the helper; any error counts as no points.
     */
    private boolean hasAtLeastOnePoint() {
        try{
            String tableD= Constants.table2;
            int tot = dbH.getCountDetallesWithMainId(tableD, "respuesta_id", String.valueOf(Constants.main_id),"> 0" );
            return tot > 0;
        }catch (Exception ex){
            ex.printStackTrace();
            return false;
        }
    }
    /**
     * True only when the count equals Constants.numeroDeRegistros exactly, so more rows than that
     * also give false; errors give false.
     */
    private boolean hasAllRequiredPoints() {
        try{
            String tableD= Constants.table2;
            int tot = dbH.getCountDetallesWithMainId(tableD, "respuesta_id", String.valueOf(Constants.main_id),"> 0" );
            return tot ==  Constants.numeroDeRegistros;
        }catch (Exception ex){
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Stamps dates, status, IMEI and predio_id into MAP_LOCAL, then updates the table1 row with id
     * Constants.main_id when it is positive, or inserts a new row and stores its id in both
     * Constants.main_id and main_id. Callers pass "3" while details are being written and "2" once
     * they are in; getOldInfo passes "3" when looking for a record to reopen.
     */
    public boolean insertUpdateMain(String status) {
        try {
            //valores estandard
            MAP_LOCAL.put(Constants.nomFecha, func.hoy());
            MAP_LOCAL.put(Constants.nomFechaHora, func.ahora());
            MAP_LOCAL.put(Constants.nomUpdated, func.ahora());
            MAP_LOCAL.put(Constants.nomStatus, status);
            MAP_LOCAL.put(Constants.nomIMEI, func.getIMEI());
            // The location id from Constants, for example -1 when none was chosen.
            MAP_LOCAL.put("predio_id", String.valueOf(Constants.ubicacion_id));

            if(Constants.main_id>0){//existe un registro anterior
                Map<String,String> maywhere_sql= new HashMap<>();//le ponemos el where
                maywhere_sql.put("id", String.valueOf(Constants.main_id));
                // The id key is removed so the update does not write the id column, and put back
                // after a successful update so MAP_LOCAL still names its row; when the update
                // fails it stays removed.
                if (MAP_LOCAL.containsKey("id")){
                    MAP_LOCAL.remove("id");//quitamos el id del map local
                }
                boolean resUpd = dbH.updateFromMap(Constants.table1,MAP_LOCAL,maywhere_sql);
                if (!resUpd) {
                    func.alert(getString(R.string.msg_error_actualizar));
                    return false;
                }else{
                    MAP_LOCAL.put("id", String.valueOf(Constants.main_id));//agregamos el id de vuelta
                    func.alert(getString(R.string.msg_actualizado));
                }
                return true;
            }else{//insertar el nuevo
                // created is stamped only when inserting; updates write whatever created value
                // MAP_LOCAL already holds, such as one loaded by fillFormFromDB.
                MAP_LOCAL.put(Constants.nomCreated, func.ahora());
                Constants.main_id = func.insertFromMap(dbH, Constants.table1, MAP_LOCAL);
                func.alert(getString(R.string.msg_insertado));
                main_id = Constants.main_id;
            }
            return true;
        } catch(java.lang.Exception e) {
            e.printStackTrace();
            func.alert(getString(R.string.msg_error_insertar));
            return false; }
    }

    public boolean insertDetalles() {
        try{
            // Validation runs here only while no main row exists; for an existing row Detalles
            // must already have been rebuilt by the caller, as fnSave does before calling.
            if(Constants.main_id<=0){//aun no hay un id del main
                if (!validateAndSetValues()) {return false;}//hacer las validaciones generales
            }
            // The main row is saved or created first because every detail row needs
            // Constants.main_id as its respuesta_id.
            if(!insertUpdateMain("3")){return false;}
            // Column values passed with Detalles to insertFromCollection for this save;
            // respuesta_id holds the id insertUpdateMain just set, and status, method and valido
            // are fixed at "1".
            Map<String,String> staticAssig = new HashMap<>();
            staticAssig.put("respuesta_id",String.valueOf(Constants.main_id));
            staticAssig.put(Constants.nomStatus, "1");
            staticAssig.put(Constants.nomFechaHora, func.ahora());
            staticAssig.put(Constants.nomCreated, func.ahora());
            staticAssig.put(Constants.nomUpdated, func.ahora());
            staticAssig.put("method", "1");
            staticAssig.put("valido", "1");
            boolean rsp =  dbH.insertFromCollection(Constants.table2, Detalles, staticAssig);
            return rsp;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Bound to the save button. After validateAndSetValues passes, it writes details and the main
     * row, marks the row "2" and sends it; if no crop is selected in either cycle it first asks
     * for confirmation. finished runs whether or not sendToServer succeeds, only the message
     * differs. If insertUpdateMain("2") fails, its own alert shows and the form stays.
     */
    public void fnSave(View view){
        try{
            if (validateAndSetValues()){
                // Any one of the eight flags from the two multi-spinners is enough to skip the
                // confirmation dialog.
                if (tiene_trigo || tiene_maiz || tiene_frijol || tiene_otros || tiene_trigo_prox_ciclo || tiene_maiz_prox_ciclo || tiene_frijol_prox_ciclo || tiene_otros_prox_ciclo){
                    if(!insertDetalles()){
                        String msg = getString(R.string.msg_error_insertar);
                        func.alert(msg);
                        return;
                    } else{
                        if(insertUpdateMain("2")){
                            if(func.sendToServer(String.valueOf(Constants.main_id))){
                                String msg = getString(R.string.msg_insertado_linea);
                                func.alert2(msg);
                                finished();
                            }else{
                                String msg = getString(R.string.msg_error_no_linea);
                                func.alert2(msg);
                                finished();
                            }
                        }
                    }
                } else{
                    // Not cancelable, so the dialog closes only through the yes or no buttons; yes
                    // runs the same insert, mark and send sequence as the branch above.
                    new AlertDialog.Builder(cntxt)
                            .setIcon(R.mipmap.ic_launcher)
                            .setTitle(cntxt.getString(R.string.msg_confirmar_registro))
                            .setMessage(cntxt.getString(R.string.msg_seguro_registrar_sin_cultivos))
                            .setCancelable(false)
                            .setPositiveButton(cntxt.getString(R.string.lbl_si), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!insertDetalles()) {
                                        String msg = getString(R.string.msg_error_insertar);
                                        func.alert(msg);
                                        return;
                                    } else {
                                        if (insertUpdateMain("2")) {
                                            if (func.sendToServer(String.valueOf(Constants.main_id))) {
                                                String msg = getString(R.string.msg_insertado_linea);
                                                func.alert2(msg);
                                                finished();
                                            } else {
                                                String msg = getString(R.string.msg_error_no_linea);
                                                func.alert2(msg);
                                                finished();
                                            }
                                        }
                                    }
                                }
                            }).setNegativeButton(cntxt.getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing here writes nothing and leaves the form as filled.
                            dialog.dismiss();
                        }
                    }).show();
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Loads the table1 row whose id is MAP_APP_IDS[table1] and copies, as text, each MAP_LOCAL key
     * that matches a cursor column; keys without a column keep their value, and when no row is
     * found MAP_LOCAL is left as it was.
     */
    private void fillFormFromDB(){
        try{
            Cursor crs= dbH.getWithId(Constants.table1,String.valueOf(Constants.MAP_APP_IDS.get(Constants.table1)) );
            if(crs.moveToFirst()) {
                func.initializeMapFromTable(Constants.table1,MAP_LOCAL);
                for (String eachKey: MAP_LOCAL.keySet()) {
                    if(crs.getColumnIndex(eachKey) >=0) {
                        MAP_LOCAL.put(eachKey, crs.getString(crs.getColumnIndex(eachKey)));
                    }
                }
            }
            crs.close();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Sets both clickable and enabled on the save button, which resetForm turns off at its end.
     */
    public void habilitar(boolean op){
        try{
            Button btnGuardar = rootView.findViewById(R.id.btnGuardar);
            if(btnGuardar!=null){
                btnGuardar.setClickable(op);
                btnGuardar.setEnabled(op);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the form state in order: location listener, control map, then getValues resolves
     * the location before checkUbicacion shows or hides sections and resetForm fills the controls;
     * setTopInfo writes the location into MAP_LOCAL and getOldInfo runs last so a reopened record
     * overrides the reset. It is called from onCreateView, from finished and when validation finds
     * no location.
     */
    public void setDefaults(){
        try{
            tvLat = rootView.findViewById(R.id.txtLat);//latlon se recuperan de la ubicacion
            tvLon = rootView.findViewById(R.id.txtLon);//latlon se recuperan de la ubicacion
            tvAcc = rootView.findViewById(R.id.txtAcc);
            // txtVal3 is the same view that setTopInfo later looks up as txtVal3, so both fields
            // point at one TextView.
            tvDist = rootView.findViewById(R.id.txtVal3);
            lblInfoBottom = rootView.findViewById(R.id.lblInfoBottom);
            lblInfoGPS = rootView.findViewById(R.id.lblInfoGPS);
            // Register the listener with the Location Manager to receive location updates
            func.activateLocationListener(this,tvLat,tvLon,tvAcc,tvDist,null,false,lblInfoGPS);

            // Must run before anything reads map_control_id_concepto_id, since
            // validateAndSetValues builds Detalles from its keys.
            createConfigMap();

            // A new empty MAP_CONTROLS_IDS and hashParametros are created on every call, dropping
            // any earlier contents.
            Constants.MAP_CONTROLS_IDS = new HashMap<>();
            hashParametros = new HashSet<>();

            getValues();
            checkUbicacion();
            resetForm(false);
            setButtonListeners();
            setTopInfo();
            getOldInfo();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Calls checkIfExistsOnTable on table1 with the date from func.hoyMenos(3), this location's id
     * and "3", the status insertDetalles writes first. A positive id becomes Constants.main_id and
     * MAP_APP_IDS[table1] and the form is refilled; otherwise both are set to -1 so the next save
     * inserts a new row.
     */
    private void getOldInfo() {
        try{
            String fecha = func.hoyMenos(3);
            int tmpID = func.checkIfExistsOnTable(dbH,Constants.table1, fecha, String.valueOf(Constants.ubicacion_id), "3");//buscar la fecha y la ubicacion
            if(tmpID>0){
                Constants.MAP_APP_IDS.put(Constants.table1, tmpID);
                Constants.main_id = tmpID;
                fillFormFromDB();
                // resetForm(true) skips clearing MAP_APP_IDS and, after filling the combos, loads
                // the detail summary for the reopened record.
                resetForm(true);
            }else{
                Constants.MAP_APP_IDS.put(Constants.table1,-1);
                Constants.main_id = -1;
            }

        }catch (Exception ex){
            ex.printStackTrace();}
    }

    /**
     * Resolves location name and coordinates from Constants.method: 0 clears the id, 1 and 3 read
     * the ubicaciones table, 2 parses the QR text and 4 uses a fixed label and coordinates. Any
     * other method value changes nothing.
     */
    public  void getValues() {
        try {
            switch (Constants.method) {
                case 0:
                    Constants.ubicacion_id = -1;
                    break;
                case 1:
                case 3:
                    // A missing record alerts, sets the id to -1 and lets checkUbicacion hide the
                    // location-dependent sections at once.
                    try (Cursor vals = dbH.selectRecordFromUbicaciones(String.valueOf(Constants.ubicacion_id))) {
                        if(vals.moveToFirst()) {
                                Constants.ubic_name = vals.getString(vals.getColumnIndex("name"));
                                Constants.ubicacion_lat = vals.getFloat(vals.getColumnIndex("latitud"));
                                Constants.ubicacion_lon = vals.getFloat(vals.getColumnIndex("longitud"));
                            }else{//no encontrado
                            func.alert(getString(R.string.edo_no_ubicacion));
                            Constants.ubicacion_id = -1;
                            checkUbicacion();
                        }
                    }catch(Exception ex){ex.printStackTrace();}
                    break;
                case 2:
                    if(Constants.qrRawText.compareTo("")!=0) {
                        // The QR text is split on "&": field 0 is the id, 1 the name, 3 latitude
                        // and 4 longitude, and field 2 is unused; for example "15&Lote
                        // A&x&27.5&-109.9" gives id 15, lat 27.5, lon -109.9. Fewer than five
                        // fields throws and leaves the fields set so far.
                        String[] vals = Constants.qrRawText.split("&");
                        Constants.ubicacion_id = Integer.valueOf(vals[0]).intValue();
                        Constants.ubic_name = vals[1];
                        Constants.ubicacion_lat = Float.valueOf(vals[3]);
                        Constants.ubicacion_lon = Float.valueOf(vals[4]);
                    }
                    break;
                // Nonzero coordinates here let setTopInfo's zero check pass; ubicacion_id is left
                // as it is, and setTopInfo resets the method to 0 if it is not positive.
                case 4:
                    Constants.ubic_name = getString(R.string.lbl_no_apica);
                    Constants.ubicacion_lat = 30.0F;
                    Constants.ubicacion_lon = -110.0F;
                    break;
            }
        } catch (java.lang.Exception e) {
            e.printStackTrace();}
    }

    /**
     * One visibility, GONE when ubicacion_id is not positive and VISIBLE otherwise, goes to the
     * GPS, main info, form and button sections, and the bottom label gets the no-location message
     * or is cleared. Sections missing from the layout are skipped.
     */
    private void checkUbicacion() {//cambia la vista segun si hay una ubicacion activa
        try{
            String msg = "";
            int visibi = View.VISIBLE;
            if(Constants.ubicacion_id<=0){
                visibi = View.GONE;
                msg = getString(R.string.edo_no_ubicacion);
            }

            LinearLayout divGps = rootView.findViewById(R.id.div_gps);
            if(divGps!=null){
                divGps.setVisibility(visibi);
            }

            LinearLayout divMainInfo = rootView.findViewById(R.id.div_main_info);
            if(divMainInfo!=null){
                divMainInfo.setVisibility(visibi);
            }

            LinearLayout divRegistro = rootView.findViewById(R.id.div_registro);
            if(divRegistro!=null){
                divRegistro.setVisibility(visibi);
            }

            LinearLayout divButtons = rootView.findViewById(R.id.div_buttons);
            if(divButtons!=null){
                divButtons.setVisibility(visibi);
            }

            TextView lblInfo = rootView.findViewById(R.id.lblInfoBottom);
            lblInfo.setText(msg);
        }catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * A zero latitude or longitude alerts and throws EmptyStackException just to reach the catch
     * and return false. With coordinates and a positive id it writes the id into MAP_LOCAL and
     * shows name and coordinates; with no positive id it resets the location globals and returns
     * false without touching the text views.
     */
    private boolean setTopInfo() {
        try{
            if(Constants.ubicacion_lat == 0 || Constants.ubicacion_lon == 0) {
                func.alert(getString(R.string.msg_error_no_QRPosicion));
                throw new EmptyStackException();
            }else if(Constants.ubicacion_id > 0){
                // MAP_LOCAL and MAP_REG are one map after onCreateView, so both puts set the same
                // entry.
                MAP_LOCAL.put(Constants.fld_ubicacion_id, String.valueOf(Constants.ubicacion_id));
                Constants.MAP_REG.put(Constants.fld_ubicacion_id, String.valueOf(Constants.ubicacion_id));
                txtVal1 = rootView.findViewById(R.id.txtVal1);
                txtVal2 = rootView.findViewById(R.id.txtVal2);
                txtVal3 = rootView.findViewById(R.id.txtVal3);
                txtVal1.setText(Constants.ubic_name);
                // Longitude comes first; for example lon -109.93 and lat 27.5 show as "( -109.93,
                // 27.5 )".
                txtVal2.setText("( " + format.format(Constants.ubicacion_lon) + ", " + format.format(Constants.ubicacion_lat) + " )");//Lon,lat
            }else{
                // Storing "-1" under fld_ubicacion_id makes validateAndSetValues reject the save
                // until a location is chosen.
                Constants.ubicacion_id = -1;
                Constants.qrRawText = "";
                Constants.MAP_REG.put(Constants.fld_ubicacion_id, String.valueOf(Constants.ubicacion_id));
                Constants.method = 0;
                return false;
            }
        } catch (java.lang.Exception e) {
            e.printStackTrace();
            return false;}
        return true;
    }

    /**
     * With full false it marks no current record and applies the current flags to both cycles'
     * crop groups. In both cases it fills municipalities, the two crop multi-spinners with their
     * listeners and the planting-type, type and date combos, and it ends by disabling save. With
     * full true it also reloads the detail summary for Constants.main_id.
     */
    private void resetForm(boolean full) {
        try {
            // update_form runs once per cycle, current then next, since each call only handles the
            // groups of one cycle.
            if (!full) {
                Constants.MAP_APP_IDS.put(Constants.table1, -1);
                update_form(true);
                update_form(false);
            }

            Spinner comboBox = rootView.findViewById(R.id.cbo_municipios);
            // Options of group "2"; the combo is filled only when the group has at least one row,
            // otherwise it keeps its previous items.
            try (Cursor crsOutLet = dbH.getOpcionesPorGrupoID("2")) {
                if (crsOutLet.moveToFirst()) {
                    boolean insertFirstNull = true;
                    func.fillCombo(comboBox, crsOutLet, insertFirstNull);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            MultiSpinner sp_2 = rootView.findViewById(R.id.msp_cultivos_cpa);
            String[] arregloDesdeResource = getResources().getStringArray(R.array.cultivos_array);

            func.fillMultiWithArray(sp_2,arregloDesdeResource,false,true,"");

            // Each change recomputes the four current-cycle flags from scratch: all are cleared
            // and the three toggles unchecked, then each selected name sets its flag and checks
            // its toggle. Names are matched upper-cased, so "Maíz" becomes "MAÍZ"; a name matching
            // no case changes nothing, and Otros has a flag but no toggle. update_form(true) then
            // applies the flags to the views.
            sp_2.setListener(new MultiSpinner.MultiSpinnerListener() {
                @Override
                public void onItemsSelected(boolean[] selected, List<String> selectedStrings) {
                    LinearLayout ll_form_cpa = rootView.findViewById(R.id.ll_form_cpa);
                    tiene_otros = false;
                    tiene_frijol = false;
                    tiene_maiz = false;
                    tiene_trigo = false;
                    resetToggleButtons(true);

                    // An empty selection alerts and then hides the whole current-cycle block.
                    if (selectedStrings.isEmpty()) {
                        func.alert(getString(R.string.msg_seleccione_cultivo));
                        update_form(true);
                        ll_form_cpa.setVisibility(View.GONE);
                    } else {
                        for (int i = 0; i < selectedStrings.size(); i++) {
                            String crEach =  selectedStrings.get(i).toUpperCase();
                            int type = -1;
                            switch (crEach){
                                case "TRIGO":
                                    type=0;
                                    break;
                                case "MAÍZ":
                                    type=1;
                                    break;
                                case "FRIJOL":
                                    type=2;
                                    break;
                                case "OTROS":
                                    type=3;
                                    break;
                            }
                            switch (type){
                                case 0:
                                    ToggleButton tb_trigo = rootView.findViewById(R.id.tb_este_ano_sembro_trigo);
                                    tb_trigo.setChecked(true);
                                    tiene_trigo  = true;
                                    break;
                                case 1:
                                    ToggleButton tb_maiz = rootView.findViewById(R.id.tb_este_ano_sembro_maiz);
                                    tiene_maiz  = true;
                                    tb_maiz.setChecked(true);
                                    break;
                                case 2:
                                    ToggleButton tb_frijol = rootView.findViewById(R.id.tb_este_ano_sembro_frijol);
                                    tiene_frijol  = true;
                                    tb_frijol.setChecked(true);
                                    break;
                                case 3:
                                    tiene_otros  = true;
                                    break;
                            }
                        }
                        // For example, choosing Trigo and Frijol sets tiene_trigo and
                        // tiene_frijol, so update_form(true) shows the trigo and frijol groups
                        // plus the type-of-crop block, which appears because trigo is among them.
                        update_form(true);
                        ll_form_cpa.setVisibility(View.VISIBLE);
                    }
                }
            });

            MultiSpinner sp_3 = rootView.findViewById(R.id.msp_cultivos_cs);
            String[] arregloDesdeResource2 = getResources().getStringArray(R.array.cultivos_array);

            func.fillMultiWithArray(sp_3,arregloDesdeResource2,false,true,"");

            // Mirrors the current-cycle listener for the next cycle, except that the toggles are
            // unchecked only when something is selected, so an empty selection leaves the
            // next-cycle toggles as they were.
            sp_3.setListener(new MultiSpinner.MultiSpinnerListener() {
                @Override
                public void onItemsSelected(boolean[] selected, List<String> selectedStrings) {
                    LinearLayout ll_form_prox_ciclo = rootView.findViewById(R.id.ll_form_prox_ciclo);
                    tiene_otros_prox_ciclo = false;
                    tiene_frijol_prox_ciclo = false;
                    tiene_maiz_prox_ciclo = false;
                    tiene_trigo_prox_ciclo = false;

                    if (selectedStrings.isEmpty()) {
                        func.alert(getString(R.string.msg_seleccione_cultivo));
                        update_form(false);
                        ll_form_prox_ciclo.setVisibility(View.GONE);
                    } else {
                        resetToggleButtons(false);
                        for (int i = 0; i < selectedStrings.size(); i++) {
                            String crEach = selectedStrings.get(i).toUpperCase();
                            int type = -1;
                            switch (crEach) {
                                case "TRIGO":
                                    type = 0;
                                    break;
                                case "MAÍZ":
                                    type = 1;
                                    break;
                                case "FRIJOL":
                                    type = 2;
                                    break;
                                case "OTROS":
                                    type = 3;
                                    break;
                            }
                            switch (type) {
                                case 0:
                                    ToggleButton tb_trigo = rootView.findViewById(R.id.tb_prox_ciclo_sembro_trigo);
                                    tb_trigo.setChecked(true);
                                    tiene_trigo_prox_ciclo = true;
                                    break;
                                case 1:
                                    ToggleButton tb_maiz = rootView.findViewById(R.id.tb_prox_ciclo_sembro_maiz);
                                    tiene_maiz_prox_ciclo = true;
                                    tb_maiz.setChecked(true);
                                    break;
                                case 2:
                                    ToggleButton tb_frijol = rootView.findViewById(R.id.tb_prox_ciclo_sembro_frijol);
                                    tiene_frijol_prox_ciclo = true;
                                    tb_frijol.setChecked(true);
                                    break;
                                case 3:
                                    tiene_otros_prox_ciclo = true;
                                    break;
                            }
                        }
                        update_form(false);
                        ll_form_prox_ciclo.setVisibility(View.VISIBLE);
                    }
                }
            });



            // All eight planting-type spinners, current and next cycle, get their items from one
            // cursor over option group "4", and only when that group has at least one row.
            HashSet<Integer> hashSet;
            hashSet = new HashSet<Integer>();
            hashSet.add(R.id.cbo_tipo_siembra_trigo);
            hashSet.add(R.id.cbo_tipo_siembra_trigo_prox_ciclo);

            hashSet.add(R.id.cbo_tipo_siembra_maiz);
            hashSet.add(R.id.cbo_tipo_siembra_maiz_prox_ciclo);

            hashSet.add(R.id.cbo_tipo_siembra_frijol);
            hashSet.add(R.id.cbo_tipo_siembra_frijol_prox_ciclo);

            hashSet.add(R.id.cbo_tipo_siembra_otros);
            hashSet.add(R.id.cbo_tipo_siembra_otros_prox_ciclo);

            try (Cursor crsOutSet = dbH.getOpcionesPorGrupoID("4")) {
                if (crsOutSet.moveToFirst()) {
                    for (Integer entrada : hashSet) {
                        Spinner cboTipoSiembra = rootView.findViewById(entrada);
                        boolean insertFirstNull = true;
                        func.fillCombo(cboTipoSiembra, crsOutSet, insertFirstNull);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Group "3" types go only to the trigo and maíz spinners of both cycles.
            hashSet = new HashSet<Integer>();

            hashSet.add(R.id.cbo_tipo_trigo);
            hashSet.add(R.id.cbo_tipo_trigo_prox_ciclo);

            hashSet.add(R.id.cbo_tipo_maiz);
            hashSet.add(R.id.cbo_tipo_maiz_prox_ciclo);

            try (Cursor crsOutLetVar = dbH.getOpcionesPorGrupoID("3")) {
                if (crsOutLetVar.moveToFirst()) {
                    for (Integer entrada : hashSet) {
                        Spinner comboBox2 = rootView.findViewById(entrada);
                        boolean insertFirstNull = true;
                        func.fillCombo(comboBox2, crsOutLetVar, insertFirstNull);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Sixteen date spinners, sowing and harvest for four crops in two cycles, all take
            // their items from the quincenas array.
            HashSet<Integer> hashSetK = new HashSet<Integer>();

            hashSetK.add(R.id.cbo_fecha_siembra_trigo);
            hashSetK.add(R.id.cbo_fecha_cosecha_trigo);

            hashSetK.add(R.id.cbo_fecha_siembra_trigo_prox_ciclo);
            hashSetK.add(R.id.cbo_fecha_cosecha_trigo_prox_ciclo);

            hashSetK.add(R.id.cbo_fecha_siembra_maiz);
            hashSetK.add(R.id.cbo_fecha_cosecha_maiz);

            hashSetK.add(R.id.cbo_fecha_siembra_maiz_prox_ciclo);
            hashSetK.add(R.id.cbo_fecha_cosecha_maiz_prox_ciclo);


            hashSetK.add(R.id.cbo_fecha_siembra_frijol);
            hashSetK.add(R.id.cbo_fecha_cosecha_frijol);

            hashSetK.add(R.id.cbo_fecha_siembra_frijol_prox_ciclo);
            hashSetK.add(R.id.cbo_fecha_cosecha_frijol_prox_ciclo);


            hashSetK.add(R.id.cbo_fecha_siembra_otros);
            hashSetK.add(R.id.cbo_fecha_cosecha_otros);

            hashSetK.add(R.id.cbo_fecha_siembra_otros_prox_ciclo);
            hashSetK.add(R.id.cbo_fecha_cosecha_otros_prox_ciclo);

            // One adapter is shared by all sixteen spinners; each spinner still keeps its own
            // selection.
            ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(cntxt, R.array.quincenas_array, android.R.layout.simple_spinner_item);
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Apply the adapter to the spinner
            for (Integer entrada : hashSetK) {
                Spinner cboFecha;
                cboFecha = rootView.findViewById(entrada);
                cboFecha.setAdapter(adapter2);
            }

            // main_id is copied before updateMapWithResumen because that method queries by the
            // field.
            if (full) {//un reset selectivo
                main_id = Constants.main_id;
                boolean resultDetalle = updateMapWithResumen();
            }
            // Runs on every reset, full or not, so save starts disabled after each one.
            habilitar(false);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Enabled and clickable are set together so a blocked view neither looks active nor takes
     * clicks.
     */
    private void blockView(View view, boolean block) {
        view.setEnabled(!block);
        view.setClickable(!block);
    }


    /**
     * Fills the spinner from table Tipo with a leading extra item, then, with useCode and a
     * non-empty stored value under fldName, selects the item whose text equals the upper-cased
     * name from getValorPorID. A null spinner returns at once.
     */
    private void prepareSpinner(Spinner spn, final String fldName,String Tipo,boolean useCode){
    //aqui se crea la relacion manual de spinner con respecto a la base de datos y se revisa el arreglo inicial
        if(spn==null){
            return;
        }
        try {
            boolean insertFirstNull = true;
            func.fillComboFromTable(dbH, Tipo, spn, insertFirstNull);
            if(Constants.debug){//debug
                // Debug mode picks a random index from 1 to count-1, skipping position 0; for
                // example 5 items give nextInt(4)+1, one of 1 to 4. With only one item the bound
                // is 0, nextInt throws and the catch ends the method.
                int maximo = ((ArrayAdapter)spn.getAdapter()).getCount()-1;
                int minimo = 1;
                Random rnd = new Random();
                int sel = rnd.nextInt( (maximo-minimo) + 1 ) + minimo;
                spn.setSelection(sel);
            }
            if (useCode) {
                if ( (MAP_LOCAL.containsKey(fldName)) && (MAP_LOCAL.get(fldName).compareTo("") != 0)) {
                    //llenar
                        String catVal = MAP_LOCAL.get(fldName);
                        String nom = dbH.getValorPorID(Tipo, catVal);
                        nom = nom.toUpperCase();
                        int pos = ((ArrayAdapter) spn.getAdapter()).getPosition(nom);
                        spn.setSelection(pos);
                }
            }
        } catch(Exception ex){
            ex.printStackTrace();}
    }

    /**
     * Fills the multi-spinner from table Tipo with no leading item, assignLastPosition true and no
     * label; the null check comes after the fill, so it only ends the method early.
     */
    private void prepareMultiSpinner(MultiSpinner spinners, final String fldName,String Tipo,boolean useCode){
        try {
            boolean insertFirstNull = false;
            boolean assignLastPosition = true;
            String ETIQUETA = null;
            func.fillComboFromTable(dbH, Tipo, spinners, insertFirstNull,assignLastPosition,ETIQUETA);
            if(spinners==null){
                return;
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }
    //--END SPINNERS

    public void setButtonListeners() {
        // setDefaults calls this on each run; setOnClickListener replaces any earlier listener, so
        // repeated calls do not stack save handlers.
        try {
            Button btnGuardar = rootView.findViewById(R.id.btnGuardar);
            if (btnGuardar != null) {btnGuardar.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {fnSave(v);}});}
        }catch (Exception ex){
            ex.printStackTrace();}
    }

    /**
     * Puts every Spinner at position 0, recursing into nested LinearLayouts, which include
     * TableLayout and TableRow; spinners inside other container types are not reached.
     */
    public void resetSpinnerInsideDiv(LinearLayout parent){
        for(int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            if (v instanceof Spinner) {
                ((Spinner) v).setSelection(0);
            }
            if (v instanceof LinearLayout) {
                resetSpinnerInsideDiv((LinearLayout) v);
            }
        }
    }

    /**
     * Only CheckBoxes that sit directly in a TableRow that is a direct child of the table are
     * changed.
     */
    public void setCheckboxSelected(TableLayout parent,boolean selected){
        for(int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            if (v instanceof TableRow) {
                for(int j = 0; j < ((TableRow) v).getChildCount(); j++) {
                View vr=((TableRow) v).getChildAt(j);

                if(vr instanceof CheckBox){((CheckBox)vr).setChecked(selected);}
                }
            }
        }
    }

    /**
     * Sets every EditText to clearText, with the same recursion through nested LinearLayouts as
     * resetSpinnerInsideDiv.
     */
    public void clearTextInsideDiv(LinearLayout parent,String clearText){
        for(int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            if (v instanceof EditText) {
                ((EditText) v).setText(clearText);
            }
            if (v instanceof LinearLayout) {
                clearTextInsideDiv((LinearLayout) v,clearText);
            }
        }
    }


    /**
     * Order matters: the form is reset, then the location and record globals are cleared so that
     * setDefaults runs with method 0 and no current record, and only then does Seleccion replace
     * this fragment.
     */
    public void finished(){
        resetForm(false);
        Constants.ubicacion_id = -1;
        Constants.ubicacion_tipo_sitio_id = -1;
        Constants.ubicacion_zona_id = -1;
        Constants.method = 0;
        Constants.main_id = -1;
        setDefaults();
        //regresar a la lista
        Seleccion frgSeleccion = new Seleccion();
        func.changeFragment(cntxt, frgSeleccion);
    }

    /**
     * Attaches one touch listener to each spinner whose id is a key of mapSpinDiv; returning false
     * lets the spinner still handle the touch and open after the keyboard is hidden.
     */
    public void hideKeyboardOnChange(){
        View.OnTouchListener touch = new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                func.hideSoftKeyboard(view);
                return false;
            }
        };
        //iterar el map de spinners
        Set<Integer> sets = mapSpinDiv.keySet();
        for(Integer spin:sets){
            Spinner sp = rootView.findViewById(spin);
            sp.setOnTouchListener(touch);
        }

    }

    /**
     * Reads the summary of table2 rows whose respuesta_id is main_id and stores tot_muestreos and
     * tot_individuos in MAP_LOCAL; with several rows the last one's values remain. Returns false
     * for no rows or an error, and the finally block closes the cursor either way.
     */
    public boolean updateMapWithResumen() {
        //TOTAL DE PUNTOS avance
        Cursor vals = null;
        try {
            vals = dbH.getResumenFromDetalles(Constants.table2, "respuesta_id", String.valueOf(main_id));
            if (vals.moveToFirst()) {
                do {
                    MAP_LOCAL.put("tot_muestreos", vals.getString(vals.getColumnIndex("tot_muestreos")));
                    MAP_LOCAL.put("tot_individuos", vals.getString(vals.getColumnIndex("tot_individuos")));
                } while (vals.moveToNext());
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            if(vals!=null){
                vals.close();
            }
        }
        return true;
    }

    /**
     * Rebuilds map_control_id_concepto_id from rows of app_rel_concepto_control with status above
     * 0, turning each control_id name into an R.id value. A repeated control keeps the last
     * concept read. A name with no R.id field makes getId throw, the loop stops and later rows are
     * skipped while earlier ones stay.
     */
    private void createConfigMap(){
        this.map_control_id_concepto_id = new HashMap<>();
        Cursor crs=null;
        try{
            crs = dbH.SelectFromTabla("app_rel_concepto_control", null, " AND status > 0 ");
            if (crs != null) {
                if (crs.moveToFirst()) {
                    do {
                        String control = crs.getString(crs.getColumnIndex("control_id"));
                        Integer CidField = getId(control, R.id.class);
                        Integer conceptoId = crs.getInt(crs.getColumnIndex("concepto_id"));
                        this.map_control_id_concepto_id.put(CidField,conceptoId);
                    } while (crs.moveToNext());
                }
            }
        }catch(Exception ex){ex.printStackTrace();}
        finally {
            if(crs!=null)crs.close();
        }
    }

    /**
     * Reads the int field called resourceName in class c, for example the R.id field for
     * "txt_sup_trigo"; for a static field such as those of R.id the object passed to getInt is
     * ignored. Any failure, such as no such field, is rethrown as a RuntimeException naming the
     * resource and class.
     */
    public static int getId(String resourceName, Class<?> c){
        try{
            Field idField = c.getDeclaredField(resourceName);
            Log.d("GETID", "getId: "+resourceName+ " -> " + String.valueOf(idField.getInt(idField)));
            return idField.getInt(idField);
        }catch(Exception e){
            throw new RuntimeException("No resource ID found for: " + resourceName + " / " + c, e);
        }
    }

    /**
     * Returns the value to store for one control, or null when it fails; failures on empty or
     * unselected input alert with the control's name and focus it. EditText gives its text,
     * Spinner and RadioGroup choices the cat_opciones id of the shown text, and ToggleButton the
     * looked-up id of its on or off text. A RadioButton outside a RadioGroup and any other view
     * type, CheckBox included, return null without an alert.
     */
    public String validaView(View eachWithId){
        String msg = "";
        // Resource entry name made readable for alerts; for example "txt_sup_trigo" becomes "TXT
        // SUP TRIGO".
        String eveTag=eachWithId.getResources().getResourceEntryName(eachWithId.getId()).replace("_"," ").toUpperCase();
        if(eachWithId instanceof EditText){
            msg=((EditText)eachWithId).getText().toString();
            if(msg.compareTo("")==0){
                func.alert(getString(R.string.msg_valida_univ,eveTag));
                eachWithId.requestFocus();
                return null;
            }
        }else if(eachWithId instanceof Spinner){
            if(!func.validarSpin((Spinner)eachWithId,"cat_opciones" )){
                func.alert(getString(R.string.msg_valida_univ,eveTag));
                eachWithId.requestFocus();
                return null;
            }
            Spinner sp=(Spinner)eachWithId;
            String opcionNombre =  sp.getSelectedItem().toString();
            msg = dbH.getIDPorValor("cat_opciones",opcionNombre);
            // When no option id is found for the text, signalled by "", "-1" or "null", the
            // displayed text itself is stored.
            if(msg.compareTo("")==0||msg.compareTo("-1")==0||msg.compareTo("null")==0||msg==null){
                msg= sp.getSelectedItem().toString();
            }
        }else if(eachWithId instanceof RadioButton){
            // Any mapped RadioButton reads the checked button of its whole group, so several
            // mapped buttons of one group all give the same value.
            ViewParent parent = eachWithId.getParent();
            if(parent instanceof RadioGroup) {
                RadioGroup rg = (RadioGroup) parent;
                int selectedId = rg.getCheckedRadioButtonId();
                if(selectedId!=-1){
                    RadioButton rb = rootView.findViewById(selectedId);
                    msg=rb.getText().toString();
                    msg = dbH.getIDPorValor("cat_opciones",msg);
                }else{
                    func.alert(getString(R.string.msg_valida_univ,eveTag));
                    eachWithId.requestFocus();
                    return null;
                }
            }else{
                return null;
            }
        }else if(eachWithId instanceof ToggleButton) {
            // The label for the toggle's current state, on or off, is what gets looked up in
            // cat_opciones.
            ToggleButton tb = (ToggleButton) eachWithId;
            msg = tb.isChecked()? tb.getTextOn().toString() : tb.getTextOff().toString();
            msg = dbH.getIDPorValor("cat_opciones",msg);
        }else{
            // Types not handled above are logged and treated as failed, which stops the save in
            // validateAndSetValues.
            Log.d("ERROR", "No se ha encontrado el tipo para " + eachWithId + " -> " + eveTag);
            return null;
        }
        return msg;
    }

    /**
     * Handles one cycle, current when siembraPasada is true and next otherwise. It first hides
     * every view of the four crop groups and makes the non-toggle ones unclickable, then shows the
     * groups whose flag is set. The pest label and input of trigo, maíz and frijol belong to the
     * groups of both cycles.
     */
    private void update_form(boolean siembraPasada) {

            HashSet<Integer> hstLabels = new HashSet<>(Arrays.<Integer>asList(
                    siembraPasada ? R.id.lbl_trigo_cpa : R.id.lbl_trigo_prox_ciclo,
                    siembraPasada ? R.id.tb_este_ano_sembro_trigo : R.id.tb_prox_ciclo_sembro_trigo,
                    siembraPasada ? R.id.cbo_tipo_siembra_trigo : R.id.cbo_tipo_siembra_trigo_prox_ciclo,
                    siembraPasada ? R.id.cbo_tipo_trigo : R.id.cbo_tipo_trigo_prox_ciclo,
                    siembraPasada ? R.id.txt_sup_trigo : R.id.txt_sup_trigo_prox_ciclo,
                    siembraPasada ? R.id.cbo_fecha_siembra_trigo : R.id.cbo_fecha_siembra_trigo_prox_ciclo,
                    siembraPasada ? R.id.cbo_fecha_cosecha_trigo : R.id.cbo_fecha_cosecha_trigo_prox_ciclo,
                    R.id.lbl_trigo_plagas,
                    R.id.txt_trigo_plagas
            ));
            HashSet<Integer> hstLabels1 = new HashSet<>(Arrays.<Integer>asList(
                    siembraPasada ? R.id.lbl_maiz_cpa : R.id.lbl_maiz_prox_ciclo,
                    siembraPasada ? R.id.tb_este_ano_sembro_maiz : R.id.tb_prox_ciclo_sembro_maiz,
                    siembraPasada ? R.id.cbo_tipo_siembra_maiz : R.id.cbo_tipo_siembra_maiz_prox_ciclo,
                    siembraPasada ? R.id.cbo_tipo_maiz : R.id.cbo_tipo_maiz_prox_ciclo,
                    siembraPasada ? R.id.txt_sup_maiz : R.id.txt_sup_maiz_prox_ciclo,
                    siembraPasada ? R.id.cbo_fecha_siembra_maiz : R.id.cbo_fecha_siembra_maiz_prox_ciclo,
                    siembraPasada ? R.id.cbo_fecha_cosecha_maiz : R.id.cbo_fecha_cosecha_maiz_prox_ciclo,
                    R.id.lbl_maiz_plagas,
                    R.id.txt_maiz_plagas
            ));

            HashSet<Integer> hstLabels2 = new HashSet<>(Arrays.<Integer>asList(
                    siembraPasada ? R.id.lbl_frijol_cpa : R.id.lbl_frijol_prox_ciclo,
                    siembraPasada ? R.id.tb_este_ano_sembro_frijol : R.id.tb_prox_ciclo_sembro_frijol,
                    siembraPasada ? R.id.cbo_tipo_siembra_frijol : R.id.cbo_tipo_siembra_frijol_prox_ciclo,
                    siembraPasada ? R.id.foo_tipo_frijol : R.id.foo_tipo_frijol_prox_ciclo,
                    siembraPasada ? R.id.txt_sup_frijol : R.id.txt_sup_frijol_prox_ciclo,
                    siembraPasada ? R.id.cbo_fecha_siembra_frijol : R.id.cbo_fecha_siembra_frijol_prox_ciclo,
                    siembraPasada ? R.id.cbo_fecha_cosecha_frijol : R.id.cbo_fecha_cosecha_frijol_prox_ciclo,
                    R.id.lbl_frijol_plagas,
                    R.id.txt_frijol_plagas
            ));

            HashSet<Integer> hstLabels3 = new HashSet<>(Arrays.<Integer>asList(
                    siembraPasada ? R.id.lbl_otros_cpa : R.id.lbl_otros_prox_ciclo,
                    siembraPasada ? R.id.txt_otros_cultivos : R.id.txt_otros_cultivos_prox_ciclo,
                    siembraPasada ? R.id.foo_tipo_otros : R.id.foo_tipo_otros_prox_ciclo,
                    siembraPasada ? R.id.cbo_tipo_siembra_otros : R.id.cbo_tipo_siembra_otros_prox_ciclo,
                    siembraPasada ? R.id.txt_sup_otros : R.id.txt_sup_otros_prox_ciclo,
                    siembraPasada ? R.id.cbo_fecha_siembra_otros : R.id.cbo_fecha_siembra_otros_prox_ciclo,
                    siembraPasada ? R.id.cbo_fecha_cosecha_otros : R.id.cbo_fecha_cosecha_otros_prox_ciclo
            ));

            HashSet<Integer> hashAllView = new HashSet<Integer>();
            hashAllView.addAll(hstLabels);
            hashAllView.addAll(hstLabels1);
            hashAllView.addAll(hstLabels2);
            hashAllView.addAll(hstLabels3);
            show_views_from_hs(hashAllView,false,false);

            // Set only by trigo or maíz, so this cycle's type-of-crop block appears only when one
            // of those two is selected.
            boolean mostrarSuperior = false;

            if(siembraPasada ? tiene_trigo :tiene_trigo_prox_ciclo){
                show_views_from_hs(hstLabels,true,true);
                mostrarSuperior = true;}

            if(siembraPasada ? tiene_maiz :tiene_maiz_prox_ciclo){
                show_views_from_hs(hstLabels1,true,true);
                    mostrarSuperior = true;}

            if(siembraPasada ? tiene_frijol :tiene_frijol_prox_ciclo){
                show_views_from_hs(hstLabels2,true,true);}

            if(siembraPasada ? tiene_otros :tiene_otros_prox_ciclo){
                show_views_from_hs(hstLabels3,true,true);}

        // Counts trigo, maíz and frijol from both cycles but not Otros, so a form with only Otros
        // selected hides the pest question sections.
        Boolean ninguno_tiene = (!tiene_trigo && !tiene_maiz && !tiene_frijol && !tiene_trigo_prox_ciclo && !tiene_maiz_prox_ciclo && !tiene_frijol_prox_ciclo);
        LinearLayout ll_tipo_cultivo = rootView.findViewById(siembraPasada? R.id.ll_tipo_cultivo_cp : R.id.ll_tipo_cultivo_prox_ciclo);
        if (mostrarSuperior == true){
            ll_tipo_cultivo.setVisibility(View.VISIBLE);
        }else{
            ll_tipo_cultivo.setVisibility(View.GONE);
        }


        LinearLayout ll_plagas_pregunta = rootView.findViewById(R.id.ll_plagas_pregunta);
        LinearLayout ll_plagas_etiquetas = rootView.findViewById(R.id.ll_plagas_etiquetas);
        LinearLayout ll_plagas_inputs = rootView.findViewById(R.id.ll_plagas_inputs);

            if (ninguno_tiene){
                ll_plagas_pregunta.setVisibility(View.GONE);

                ll_plagas_etiquetas.setVisibility(View.GONE);
                ll_plagas_inputs.setVisibility(View.GONE);
            }else{

                ll_plagas_pregunta.setVisibility(View.VISIBLE);

                ll_plagas_etiquetas.setVisibility(View.VISIBLE);
                ll_plagas_inputs.setVisibility(View.VISIBLE);
            }
    }

    /**
     * Unchecks the trigo, maíz and frijol toggles of one cycle; Otros has no toggle.
     */
    private void resetToggleButtons(boolean siembraPasada){
            ToggleButton tb_trigo = rootView.findViewById(siembraPasada ? R.id.tb_este_ano_sembro_trigo : R.id.tb_prox_ciclo_sembro_trigo);
            tb_trigo.setChecked(false);
            ToggleButton tb_maiz = rootView.findViewById(siembraPasada ? R.id.tb_este_ano_sembro_maiz : R.id.tb_prox_ciclo_sembro_maiz);
            tb_maiz.setChecked(false);
            ToggleButton tb_frijol = rootView.findViewById(siembraPasada ? R.id.tb_este_ano_sembro_frijol : R.id.tb_prox_ciclo_sembro_frijol);
            tb_frijol.setChecked(false);

    }

    /**
     * Every id must exist in rootView, or findViewById gives null and setVisibility throws.
     * ToggleButtons keep their clickable state because clickability is set only on other views.
     */
    private void show_views_from_hs(HashSet<Integer> hashSet, boolean seMuestra, boolean setClickable){
        for (Integer entrada : hashSet) {
            View view = rootView.findViewById(entrada);
            int visibilidad = seMuestra ? View.VISIBLE : View.GONE;
            view.setVisibility(visibilidad);
            if (!(view instanceof ToggleButton)) {
                view.setClickable(setClickable);
            }
        }
    }

    private void prepareSpinnerWithQry(Spinner spn, String fldName, boolean useCode) {}
}
