/*
 * Lets the user choose the site for a survey in three ways: a spinner filled from cat_predios, a
 * barcode scan, or a free survey with no stored site. A spinner choice looks up the site id by
 * name and stores it with method 3 in Constants; the free-survey button stores method 4 with
 * Integer.MAX_VALUE. Both then replace this fragment with Registro. The choice travels only
 * through static fields in Constants, so they must be set before the swap. A location listener is
 * attached to the coordinate labels and the list, and updateList shows how many sites are stored.
 */
package mobile.siafeson.encuestas20;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;

public class Seleccion extends Fragment {

    ListView lv;
    TextView tvLat, tvLon, tvAcc, lblInfoBottom;
    Spinner cbo;
    View rootView;
    DBHelper dbH;

    FuncionesGenerales func;
    Context cntxt;

    boolean conListener = false;
    String fldTabla = "name";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try{
            rootView = inflater.inflate(R.layout.seleccion,container,false);
            lv = rootView.findViewById(R.id.listPoints);
            // func and dbH are created here, before setDefaults, which uses both.
            cntxt = getActivity();
            func = new FuncionesGenerales(cntxt);
            dbH = new DBHelper(cntxt,Constants.SQLITE_DB_NAME,null,Constants.SQLITE_DB_VERSION);
            Constants.MAP_FR.put(Constants.tab_seleccion,this);
            Constants.tab_active = Constants.tab_seleccion;
            func.resetMaps();
            setDefaults();
            return rootView;
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public void setDefaults(){
        try
        {
            tvLat = rootView.findViewById(R.id.txtLat);
            tvLon = rootView.findViewById(R.id.txtLon);
            tvAcc = rootView.findViewById(R.id.txtAcc);
            lblInfoBottom = rootView.findViewById(R.id.lblInfoBottom);
            lv = rootView.findViewById(R.id.listPoints);
            func.hideSoftKeyboard(tvLat);
            // Hands this fragment, the three coordinate labels, the list and the bottom label to
            // the location listener set up by FuncionesGenerales.
            func.activateLocationListener(this,tvLat,tvLon,tvAcc,null,lv,true,lblInfoBottom);

            cbo = rootView.findViewById(R.id.spin_list);

            String fld_name = "name";
            // listenerToSpinner expects each entry's text to be a site name, because it looks the
            // id up by name.
            func.fillComboFromTable(dbH,"cat_predios",cbo,Constants.fld_ubicacion_id + ","+ fld_name,true);

            // Entry 0 is the placeholder that the listener ignores, so presetting it never opens
            // Registro.
            cbo.setSelection(0,false);

            listenerToSpinner(cbo);

            // With false, the current fragment stays in place; only true swaps to Registro.
            resetRegistro(false);
            setButtonListeners();
            updateList();
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    // Botón Listar todos
    public void fnListAll(View v){
        try{
            cbo = rootView.findViewById(R.id.spin_list);
            // Opens the spinner's drop-down so every stored site can be picked from it.
            cbo.performClick();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void fnLeerQr(View v){
        try{
            // Casts the context to AppCompatActivity, so the host activity must be one; the scan
            // is started from that activity.
            IntentIntegrator integrator = new IntentIntegrator((AppCompatActivity)cntxt);
            // Accepts every barcode type, with a beep, free screen orientation and the scanned
            // image kept.
            integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
            integrator.setBeepEnabled(true);
            integrator.setOrientationLocked(false);
            integrator.setBarcodeImageEnabled(true);
            integrator.initiateScan();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateList(){
        //UBICACIONES ENCONTRADAS
        int tot_ubicacion = -1;
        TextView lblUbicInfo = rootView.findViewById(R.id.lblUbicInfo),
                lblTitleUbic = rootView.findViewById(R.id.lblTitleUbic);

        // The title embeds Constants.distLat through the lblUbicCercanas format string.
        lblTitleUbic.setText(getString(R.string.lblUbicCercanas, Constants.distLat));
        try (Cursor c = dbH.getCountFromTable("cat_predios",true)) {
            if (c.moveToFirst()) {
                tot_ubicacion = c.getInt(0);

                // A count of zero hides the list and its title and shows the no-sites message in
                // the error colour instead of the count.
                if (tot_ubicacion > 0) {
                    lv.setVisibility(View.VISIBLE);
                    lblTitleUbic.setVisibility(View.VISIBLE);
                    lblUbicInfo.setText(getString(R.string.lblUbicInfo, tot_ubicacion));
                    lblUbicInfo.setTextColor(getResources().getColor(R.color.info_text));
                } else {
                    lv.setVisibility(View.GONE);
                    lblTitleUbic.setVisibility(View.GONE);
                    lblUbicInfo.setText(getString(R.string.msg_no_ubicaciones));
                    lblUbicInfo.setTextColor(getResources().getColor(R.color.error_color));
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
            // On failure the exception message itself is shown in the info label, in the error
            // colour.
            lblUbicInfo.setText(ex.getMessage());
            lblUbicInfo.setTextColor(getResources().getColor(R.color.error_color));
        }
    }

    /**
     * With true, clears the check on the remembered menu item, if any, and replaces this fragment
     * with a new Registro. Registro gets no arguments, so callers must set Constants.method and
     * ubicacion_id before calling.
     */
    public void resetRegistro(boolean reset_status){
        if(reset_status){
            Registro fragment = new Registro();
            if(Constants.selectedItem != null)
                Constants.selectedItem.setChecked(false);
            func.changeFragment(cntxt, fragment);
        }
    }


    public void setButtonListeners(){
        Button btnLeerQr = rootView.findViewById(R.id.btnLeerQr);
        btnLeerQr.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                fnLeerQr(view);
            }
        });

        //Predios
        Button btnListAll = rootView.findViewById(R.id.btnListAll);
        btnListAll.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                fnListAll(view);
            }
        });

        Button btnEncuestaLibre = rootView.findViewById(R.id.btnEncuestaLibre);
        btnEncuestaLibre.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Sets method 4 and Integer.MAX_VALUE as the site id before opening Registro,
                // unlike the spinner path, which sets method 3 and an id read from cat_predios.
                Constants.method = 4;
                Constants.ubicacion_id = Integer.MAX_VALUE;
                resetRegistro(true);
            }
        });
    }

    /**
     * Entry 0 is skipped. Any other entry is looked up in cat_predios by name, lower-cased on both
     * sides, and the first match's id is stored before opening Registro. If no row matches,
     * nothing changes. For example, choosing "Norte" queries with "norte" and matches a row named
     * "NORTE".
     */
    public void listenerToSpinner(Spinner combo){
        combo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @SuppressLint("Range")
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position != 0){ //No hay seleccionado
                    // The name is bound as a query parameter, so quotes in a site name do not
                    // alter the SQL text.
                    try(Cursor c = dbH.getWritableDatabase().rawQuery("SELECT " + Constants.fld_ubicacion_id + " FROM cat_predios WHERE lower(name) = ?",new String[]{ parent.getItemAtPosition(position).toString().toLowerCase()})){

                        if(c.moveToFirst()) {
                            Constants.method = 3;
                            Constants.ubicacion_id = c.getInt(c.getColumnIndex(Constants.fld_ubicacion_id));
                            resetRegistro(true);

                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Resets every selection field in Constants to 0, -1 or the empty string.
                Constants.method = 0;
                Constants.ubicacion_id = -1;
                Constants.qrRawText = "";
                Constants.ubicacion_tipo_sitio_id = -1;
                Constants.ubicacion_zona_id = -1;
            }
        });

    }

}
