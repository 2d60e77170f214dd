/*
 * Shows the contents of local SQLite tables as HTML in a WebView, chosen through a spinner. The
 * selected label is looked up in the mostrar_array resource. The first entry lists the main
 * table's records and shows a date filter. The next two list the fenologias and catCampos tables,
 * and the fourth shows the preferences. Any other label is turned into a table name and listed
 * whole. The Generar button renders the main table again, limited to the two dates typed in the
 * filter. onCreateView sets rootView first, and setDefaults and setButtonListeners read it.
 */
package mobile.siafeson.encuestas20;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Revisar extends Fragment {
    Spinner cbo;
    WebView wv;
    /**
     * A new helper replaces this one in getTableInfo on every selection, so fnGenerar and
     * mostrarFiltroFecha use the instance built most recently.
     */
    DBHelper dbH;
    View rootView;
    String style;
    FuncionesGenerales func;
    Context cntxt;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try{
            rootView = inflater.inflate(R.layout.revisar, container, false);
            // Registers this instance in the shared map under its tab key and marks that tab as
            // the active one.
            Constants.MAP_FR.put(Constants.tab_revision,this);
            Constants.tab_active = Constants.tab_revision;
            setDefaults();
            setButtonListeners();
            return rootView;
        }catch(Exception e){
            e.printStackTrace();
        }
        // Reached only when something inside the try threw; the exception is printed and the view
        // is null.
        return null;
    }

    public void setDefaults(){
        try
        {
            // The hosting activity serves as context for the helpers and the database, so the
            // fragment must be attached at this point.
            cntxt = getActivity();
            func = new FuncionesGenerales(cntxt);
            dbH = new DBHelper(cntxt,Constants.SQLITE_DB_NAME,null,Constants.SQLITE_DB_VERSION);

            cbo = rootView.findViewById(R.id.cbo_tablas);
            wv = rootView.findViewById(R.id.wbv);
            Set<String> table_names = new HashSet<>();

            Cursor c = dbH.getTablesFromDatabase(table_names);
            func.fillCombo(cbo,c,false,false);

            // The selection goes by label, not position: getTableInfo matches the spinner text
            // against mostrar_array, so the fixed listings are picked only when the spinner
            // entries equal those resource strings.
            cbo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The loading message is set first; the HTML built for the chosen label then
                    // replaces it.
                    func.setHTMLValue(wv,getString(R.string.msg_cargando));
                    func.setHTMLValue(wv,getTableInfo(cbo.getSelectedItem().toString()));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // Starts the WebView on a blank page until a selection supplies content.
            wv.loadUrl("about:blank");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Revisar si se muestra el layout de los filtros por fecha
     * @param show
     */
    private void mostrarFiltroFecha(boolean show){
        // Hides or shows the whole date block; only the main-table listing shows it.
        int visible = (show)? View.VISIBLE: View.GONE;
        rootView.findViewById(R.id.divFechas).setVisibility(visible);

        // When shown, both fields are preset to the same value, the helper's "max" date limit, so
        // the range starts and ends at one value until the user edits it.
        if(show){
            ((DateDisplayPicker) rootView.findViewById(R.id.txtInicio)).setText(dbH.getDateLimit("max"));
            ((DateDisplayPicker) rootView.findViewById(R.id.txtFin)).setText(dbH.getDateLimit("max"));
        }
    }

    /**
     * Only when validaFecha accepts the two field texts is the main table queried and rendered. If
     * validation fails, the WebView keeps its current content. For example, with start text A and
     * end text B, where becomes " AND fecha BETWEEN 'A' AND 'B'".
     */
    public void fnGenerar(String tabla){
        String where = "";

        String txtInicio = ((TextView)rootView.findViewById(R.id.txtInicio)).getText().toString();
        String txtFin = ((TextView)rootView.findViewById(R.id.txtFin)).getText().toString();

        if(func.validaFecha(txtInicio,txtFin)){
            where += " AND fecha BETWEEN '" + txtInicio + "' AND '" + txtFin + "'";

            // The leading " AND " lets the clause follow the table's own WHERE condition inside
            // getRegistrosQuery.
            String query = getRegistrosQuery(tabla, where);

            // try-with-resources closes the cursor once the HTML is built, even if rendering
            // throws.
            try(Cursor c = dbH.getCursorFromQuery(query)){
                // Allows 200 rows here, against 30 in the unfiltered listing built by
                // getTableInfo.
                String tbl = func.getHTMLTableFromCursor(c,tabla,"id", 200, true, true, true);
                func.setHTMLValue(wv,tbl);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Query base para mostrar los registros de la tabla principal
     * @param where Filtro a nivel de BD para la consulta
     */
    private String getRegistrosQuery(String where){
        // Builds SELECT * FROM Constants.table1 WHERE 1 = 1 followed by where, so an empty where
        // still gives a complete statement.
        StringBuilder query = new StringBuilder();

        query.append("SELECT ").append("* FROM ").append(Constants.table1);
        query.append(" WHERE 1 = 1 ").append(where);

        return query.toString();
    }

    /**
     * where must be empty or begin with " AND ". Only "muestreo" gets the join; any other name
     * lists its main columns, with the status as a label.
     */
    private String getRegistrosQuery(String tabla, String where){
        StringBuilder query = new StringBuilder();

        switch (tabla){
            case "muestreo":
                query.append("SELECT t.id, t.fecha, c.name as campo, t.tot_muestreos as muestreos, t.tot_individuos as individuos, ");
                query.append("CASE ");
                query.append(" WHEN t.status = 1 THEN 'Enviado'");
                query.append(" WHEN t.status = 2 THEN 'Por Enviar' ");
                query.append(" WHEN t.status = 3 THEN 'Pendiente' ");
                query.append(" ELSE 'Otro'");
                // Status 1 reads Enviado, 2 Por Enviar, 3 Pendiente and anything else Otro; for
                // example, a row with status 2 shows Por Enviar.
                query.append("END as status ");
                // The inner join leaves out any row whose campo_id has no matching id in
                // catCampos.
                query.append("FROM ").append(tabla).append(" t INNER JOIN catCampos c on t.campo_id = c.id ");
                // Rows with status 0 or below never appear, whatever where adds.
                query.append("WHERE t.status > 0 ").append(where);
                break;
            default:
                // The status reads as a label, since the row buttons and colours of the listing
                // go by Enviado, Por Enviar and Pendiente.
                query.append("SELECT id, fecha, predio_id, latitud, longitud, accuracy, distancia_qr, ");
                query.append("CASE status WHEN 1 THEN 'Enviado' WHEN 2 THEN 'Por Enviar' WHEN 3 THEN 'Pendiente' ELSE 'Otro' END as status ");
                query.append("FROM ").append(tabla);
                // The constant-true condition gives an appended where something to follow.
                query.append(" WHERE 1 = 1 ").append(where);
        }
        return query.toString();
    }

    /**
     * Consultar la tabla seleccionada y obtener su contenido en HTML para el webView
     * @param option
     */
    private String getTableInfo(String option){
        // Stays empty if any step throws, and the caller then shows that empty text.
        String txt = "";
        try{

            String[] menu = getResources().getStringArray(R.array.mostrar_array);
            // The helper is closed and rebuilt on each selection, so every listing reads through a
            // fresh instance.
            dbH.close();
            dbH = new DBHelper(cntxt,Constants.SQLITE_DB_NAME,null,Constants.SQLITE_DB_VERSION);

            String table_name = Constants.table1;
            String  query = "",
                    fld_rowid = "id";
            boolean fixedHeader = true;// 1er. encabezado (td)
            int limit = 30, //query con limit de ...
                    mostrar_menu = (Arrays.asList(menu)).indexOf(option);

            switch(mostrar_menu){
                case 0:
                    mostrarFiltroFecha(true);
                    // Case 0 lists the main table with no extra filter, through the same query
                    // that fnGenerar narrows by date.
                    Cursor c = dbH.getCursorFromQuery(getRegistrosQuery(table_name, ""));
                    txt = func.getHTMLTableFromCursor(c,table_name,fld_rowid,limit, fixedHeader, true, true);
                    c.close();
                    break;
                case 1:
                    mostrarFiltroFecha(false);
                    table_name = "fenologias";
                    query = "SELECT " + "id,name,status" + " FROM " + table_name + " as t";
                    c = dbH.getCursorFromQuery(query);
                    // The fixed tables pass false for all three flags, where the main listing
                    // passes true for all three.
                    txt = func.getHTMLTableFromCursor(c,table_name,fld_rowid,limit, false, false, false);
                    c.close();
                    break;
                case 2:
                    mostrarFiltroFecha(false);
                    table_name = "catCampos";
                    query = "SELECT " + "*" + " FROM " + table_name + " as t";
                    c = dbH.getCursorFromQuery(query);
                    txt = func.getHTMLTableFromCursor(c,table_name,fld_rowid,limit, false, false, false);
                    c.close();
                    break;
                case 3:
                    mostrarFiltroFecha(false);
                    // The preferences arrive as ready-made HTML, so no cursor is opened.
                    txt = func.getHTMLForPreferences();

                    break;
                default:
                    mostrarFiltroFecha(false);
                    // Turns a label into a table name by lower-casing it and replacing each space
                    // with an underscore; for example, "Mis Datos" becomes "mis_datos".
                    table_name = option.toLowerCase().replace(" ","_");
                    query = "SELECT * FROM " + table_name;
                    c = dbH.getCursorFromQuery(query);
                    // The caption is the table name, which the row buttons hand to WebAppInterface.
                    txt = func.getHTMLTableFromCursor(c,table_name,fld_rowid,limit, false, true, false);
                    c.close();
                    // Only this branch closes the helper after querying; the next selection builds
                    // a new one before it reads.
                    dbH.close();
                    break;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return txt;
    }

    public void setButtonListeners(){

        // Runs after setDefaults, so func and dbH already exist when the button calls fnGenerar.
        Button btnGenerar = rootView.findViewById(R.id.btnGenerar);

        try{
            // The date range, and so this button, belongs to the main table alone.
            btnGenerar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fnGenerar(Constants.table1);
                }
            });
        }catch(Exception ex){
            ex.printStackTrace();
        }


    }
}
