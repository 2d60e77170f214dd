/*
 * Uploads records waiting to be sent, one by one, and can also upload the whole SQLite database
 * file. On creation it counts the status 2 records across all tables and shows that count. The
 * global button collects their ids and passes them to a CargarDatos AsyncTask. The task sends each
 * id, writes status 1 on success or 2 on failure, and advances a progress dialog. When the task
 * ends, the count is read again and the legend refreshed. RegInsertados and NUM_REG are shared
 * between the UI thread and the task.
 */
package mobile.siafeson.encuestas20;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Subir_datos extends Fragment {

    Context cntxt;
    DBHelper dbH;
    View rootView;
    FuncionesGenerales func;
    TextView tv;

    private JSONObject res;
    /**
     * RegInsertados counts successful sends in the current run and is zeroed at each
     * fnCargarDatos; NUM_REG holds the pending count that the legend shows.
     */
    private int RegInsertados = 0,
            NUM_REG;


    int delay = 40, //delay for bar
            maxBarValue = 200, //temporal number (will change in runtime)
            typeBar = 1; //horizontal bar


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.subir_datos, container, false);
        cntxt = getActivity();
        func = new FuncionesGenerales(cntxt);
        dbH = new DBHelper(cntxt,Constants.SQLITE_DB_NAME,null,Constants.SQLITE_DB_VERSION);
        Constants.MAP_FR.put(Constants.tab_subir_datos,this);
        Constants.tab_active = Constants.tab_subir_datos;
        setDefaults();
        return rootView;
    }

    public void setDefaults(){
        try {

            // Runs only when Constants.debug is set, and always before the pending count is taken.
            if(Constants.debug){ dbH.regresarTodos(); }

            // Status 2 marks the records counted here and collected by fnCargarDatos.
            NUM_REG = dbH.getNumRegistrosPorStatusAllTables(2);


            updateLegend();
            setButtonListeners();
            tv = rootView.findViewById(R.id.lblInfoSubirArchivo);
            tv.setText("");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Subida de datos al servidor
     * @param v
     */
    public void fnCargarDatos(View v){

        RegInsertados = 0;

        // Each press builds a new helper, which the task created below also uses.
        dbH = new DBHelper(cntxt,Constants.SQLITE_DB_NAME,null,Constants.SQLITE_DB_VERSION);


        // When offline, only an alert is shown and the database is not read.
        if(func.isOnline()){

            try(Cursor c = dbH.selectIdsPorStatusAllTables(2)){
                maxBarValue = NUM_REG;
                // Ids are keyed 0 to n-1 in read order so that doInBackground can walk them by
                // index; for example, three rows give keys 0, 1 and 2.
                Map<Integer, Map<String,String>> ids = new HashMap<>();
                int x = 0;
                if(c.getCount() > 0){
                    if(c.moveToFirst()){
                        do{
                            int indexId = c.getColumnIndex("id");
                            // A row without an id column is skipped and uses no key, so the keys
                            // stay contiguous.
                            if(indexId >= 0){
                                Map<String, String> mp = new HashMap<>();
                                mp.put("id", func.getStringValueFromCursor(c,indexId));
                                ids.put(x,mp);
                                x++;
                            }
                        }while(c.moveToNext());
                        // The task starts only after every row is read; the cursor closes when the
                        // try ends, and the task works from the map alone.
                        new CargarDatos().execute(ids);
                    }else{
                        func.alert(getString(R.string.msg_error_cero_registros));
                    }
                }else{
                    // An empty result shows the zero-records alert and starts no task.
                    func.alert(getString(R.string.msg_error_cero_registros));
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }

        }else{
            func.alert(getString(R.string.msg_error_no_connection));
        }
    }

    /**
     * Actualizar leyenda de registros a subir
     */
    public void updateLegend(){
        TextView lblConteo = rootView.findViewById(R.id.lblConteo);

        // Shows NUM_REG as it stands, so the legend changes only after NUM_REG is read again.
        lblConteo.setText(getString(R.string.msg_registros_pendientes,String.valueOf(NUM_REG)));
    }

    public void fnSubirArchivo(View view){
            if(func.isOnline()) {
                try {
                    tv = rootView.findViewById(R.id.lblInfoSubirArchivo);
                    tv.setText(getString(R.string.msg_esperando_subir_archivo));
                    dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
                    // The path of the open database file is what gets uploaded.
                    String ruta = dbH.getReadableDatabase().getPath();

                    Map<String,String> dataHeaders = new HashMap<>();
                    dataHeaders.put("IMEI",Constants.MyIMEI);
                    // The APP header is the literal upper-cased with spaces turned into
                    // underscores, which gives ENCUESTAS.
                    dataHeaders.put("APP", "Encuestas".toUpperCase().replace(" ","_"));


                    // The upload runs on the calling thread, and its boolean result chooses
                    // between the success and error messages.
                    if(func.subirArchivo(ruta,dataHeaders)){
                        func.alert(getString(R.string.msg_ok_file_upload));
                        tv.setText("");
                    }else{
                        func.alert(getString(R.string.msg_error_file_upload));
                        tv.setText(getString(R.string.msg_error_file_upload));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Debuggable builds show the raw exception message instead of the generic
                    // error and leave the label unchanged.
                    if (Constants.isDebuggable) {
                        func.alert(e.getMessage());
                    }else{
                        func.alert(getString(R.string.msg_error_file_upload));
                        tv.setText(getString(R.string.msg_error_file_upload));
                    }
                }
            }else{
                func.alert(getString(R.string.msg_error_no_connection));
            }
    }

    public void setButtonListeners(){
        Button btnGlobal = rootView.findViewById(R.id.btnGlobal);
        btnGlobal.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                fnCargarDatos(view);
            }
        });
        Button btnSubirArchivo = rootView.findViewById(R.id.btnSubirArchivo);
        btnSubirArchivo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                fnSubirArchivo(view);
            }
        });
    }


    private class CargarDatos extends AsyncTask<Map<Integer,Map<String,String>>,Integer,String> {
        ProgressDialog dialog;
        /**
         * Read when the task object is built, so the dialog's maximum is the pending count at that
         * moment.
         */
        int MAX_VAL = dbH.getNumRegistrosPorStatusAllTables(2);
        Cursor c;

        @Override
        protected void onPreExecute() {
            // here we create an object of progress dialog
            dialog = new ProgressDialog(cntxt);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(MAX_VAL);
            // Touching outside does not dismiss the dialog; it closes in onPostExecute or after a
            // failed send.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... params) {
            // here we update the progress of the thread
            dialog.incrementProgressBy(params[0]);

            super.onProgressUpdate(params);
        }

        @Override
        protected void onPostExecute(String s) {
            // when the thread finishes, tell the user how many records were inserted
            func.alert(getString(R.string.msg_registros_insertados,String.valueOf(RegInsertados)));

            dialog.dismiss();

            // Counting status 2 again makes the legend show what is still pending, including
            // records that failed and were written back as 2.
            NUM_REG = dbH.getNumRegistrosPorStatusAllTables(2);
            updateLegend();
            super.onPostExecute(s);
        }


        @Override
        protected String doInBackground(Map<Integer, Map<String, String>>... maps) {
            try {

                // Only the first map is used, and the loop reads keys 0 to size-1, which relies on
                // the contiguous keys built in fnCargarDatos.
                Map<Integer, Map<String, String>> ids = maps[0];
                if (ids.size() > 0) {
                    for (int i = 0; i < ids.size(); i++) {
                        Map<String,String> mp = ids.get(i);
                        String id = mp.get("id");

                        // A failed send does not stop the loop; every remaining id is still tried.
                        boolean sentToServer = func.sendToServer(id);
                        if(sentToServer){ //succeded
                            func.insertUpdateRespuesta(dbH, id, 1); //registro enviado
                            publishProgress(1); //Increase by 1 on progress bar
                            RegInsertados++;
                        }else{
                            func.alert(getString(R.string.msg_error_insertar));
                            // Writing status 2 keeps the record pending, so the next run selects
                            // it again.
                            func.insertUpdateRespuesta(dbH, id, 2); //registro no enviado
                            dialog.dismiss();
                        }
                    }
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    enum types {
        INTEGER,
        INT,
        TEXT,
        REAL,
        NULL
    }

}
