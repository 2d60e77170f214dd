/*
 * Wraps one Android SQLite database that is built from table declarations supplied by DBCreation
 * and seeded from pipe-delimited asset files. Every schema event (create, upgrade, downgrade) goes
 * through onCreate or dropAll, so a version change drops the declared tables and reseeds them,
 * discarding stored rows. The remaining methods assemble SQL text for inserts, updates, deletes
 * and lookups. Write helpers usually close the database handle after one statement. Query helpers
 * usually hand back an open Cursor for the caller to close, and they turn errors into null, false,
 * -1 or "-1". The field qry is shared: selectDetalles and two selectFromTable overloads overwrite
 * it on every call.
 */
package mobile.siafeson.encuestas20;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;

/**
 * Extends SQLiteOpenHelper, so the database file is opened lazily by getReadableDatabase or
 * getWritableDatabase, and its close() lets the helper be used in try-with-resources.
 */
public class DBHelper extends SQLiteOpenHelper implements AutoCloseable {
    /**
     * Kept so fillTable can reach the app's asset manager while tables are being seeded.
     */
    Context context;
    int i = 0;
    /**
     * Shared query text that selectDetalles and the selectFromTable(String, boolean) and
     * selectFromTable(String, String) overloads overwrite before each rawQuery.
     */
    String qry = "";
    /**
     * Maps each table name to its CREATE statement. onCreate and dropAll reload it from a new
     * DBCreation every time they run.
     */
    Map<String, String> Declarations;
    /**
     * Column name that getIDFechaCampo(fecha, campoId) filters on, taken from Constants when the
     * helper is constructed.
     */
    String fldId = Constants.nomIdentif;

    /**
     * Only records the name, factory and version. No database file is touched until the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public DBHelper(Context context, String nombre, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, nombre, factory, version);
        this.context = context;

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Runs on every open, so each connection uses the rollback journal instead of write-ahead
        // logging, whatever the platform default is.
        db.disableWriteAheadLogging();


    }
    /**
     * SQLiteOpenHelper calls this only when the database file has no version yet. It creates each
     * declared table and then seeds it. An exception from a CREATE statement stops the loop,
     * leaving later tables uncreated, and it is only printed.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            DBCreation dbCreation = new DBCreation();
            Declarations = dbCreation.getDeclarations();
            for (Map.Entry<String, String> decla : Declarations.entrySet()) {
                // The table must exist before fillTable runs, because the seed statements insert
                // straight into it.
                db.execSQL(decla.getValue());
                // The boolean result is ignored, so a missing or malformed seed file leaves that
                // table empty and creation moves on to the next declaration.
                fillTable(db, decla.getKey());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Any higher version number rebuilds the whole schema through dropAll, so every row stored on
     * the device is lost and the tables return to their seed contents.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //  Arriba de la version existente
        try {
            dropAll(db);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike onUpgrade, nothing is caught here, so a failure in dropAll propagates out of the open
     * call that triggered the downgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //  Abajo de la version existente
        db.setVersion(newVersion);
        dropAll(db);
    }

    /**
     * Drops only the tables named in the current declarations, then recreates and reseeds them
     * through onCreate. Tables missing from the declarations are left as they are.
     */
    void dropAll(SQLiteDatabase db) {

        DBCreation dbCreation = new DBCreation();
        Declarations = dbCreation.getDeclarations();
        for (Map.Entry<String, String> decla : Declarations.entrySet()) {
            // IF EXISTS lets the drop succeed for a declared table that was never created, for
            // example after an earlier onCreate stopped partway.
            String qry = "drop table if exists " + decla.getKey() + ";";
            db.execSQL(qry);
        }
        this.onCreate(db);

    }

    /**
     * Turns each name/value pair into a column/value of Constants.table1, storing every value
     * through toString as text. The result is the new rowid from SQLiteDatabase.insert, or -1 when
     * insert reports an error or an exception is caught.
     */
    public long insertar(List<NameValuePair> datos) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues nuevo = new ContentValues();
            long ret = 0;
            for (int i = 0; i < datos.size(); i++) {
                // If a name repeats in the list, the later pair overwrites the earlier one in
                // ContentValues.
                nuevo.put(datos.get(i).getName().toString(), datos.get(i).getValue().toString());
            }
            ret = db.insert(Constants.table1, null, nuevo);
            // The handle is closed after every insert, so the next call reopens the database.
            db.close();
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Copies every map entry except the key "id" into the row, so the table assigns its own
     * primary key. The check is an exact, case-sensitive match, so a key such as "ID" is kept.
     * insertOrThrow raises on a constraint violation, and the catch turns that into -1.
     */
    public long insertar(String nombreTabla, Map<String,String> datos) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues nuevo = new ContentValues();
            long ret;
            Set<String> columnas = datos.keySet();
            for(String columna : columnas){
                if(columna.compareTo("id") != 0)
                    nuevo.put(columna,datos.get(columna));
            }

            ret = db.insertOrThrow(nombreTabla, null, nuevo);
            db.close();
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Same column handling as insertar(String, Map), but replaceOrThrow deletes any row that
     * conflicts on a unique column before inserting. Because "id" is stripped, only other unique
     * columns can trigger a replacement. The return value is the rowid of the new row, or -1.
     */
    public long insertReplace(String nombreTabla, Map<String,String> datos) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues nuevo = new ContentValues();
            long ret;
            Set<String> columnas = datos.keySet();
            for(String columna : columnas){
                if(columna.compareTo("id") != 0)
                    nuevo.put(columna,datos.get(columna));
            }
            ret = db.replaceOrThrow(nombreTabla, null, nuevo);
            db.close();
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Updates the Constants.table1 row whose id equals the given int. It returns true only when
     * exactly one row changed, so both zero and several matched rows give false.
     */
    public boolean modificar(int id, List<NameValuePair> datos) {
        boolean correcto = false;
        try {

            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues nuevo = new ContentValues();
            int ret = 0;
            for (int i = 0; i < datos.size(); i++) {
                nuevo.put(datos.get(i).getName().toString(), datos.get(i).getValue().toString());
            }
            // id is an int, so the concatenated WHERE text is only digits, such as " id=42".
            ret = db.update(Constants.table1, nuevo, " id=" + id, null);
            db.close();
            correcto = ret == 1 ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
            correcto = false;
        }
        return correcto;
    }

    /**
     * Unlike the insert helpers, this one does not strip the key "id", so a map containing it also
     * rewrites the row's id column.
     */
    public boolean modificar(int id, Map<String, String> datos) {
        boolean correcto = false;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues nuevo = new ContentValues();
            int ret = 0;
            Set<String> set = datos.keySet();
            for (String clave : set) {
                nuevo.put(clave, datos.get(clave));
            }
            ret = db.update(Constants.table1, nuevo, " id=" + id, null);
            db.close();
            correcto = ret == 1 ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
            correcto = false;
        }
        return correcto;
    }

    /**
     * Same as modificar(int, Map) but with the target table given by the caller. It reports true
     * only for exactly one updated row.
     */
    public boolean updateWithMap(String table, int id, Map<String, String> datos) {
        boolean correcto = false;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues nuevo = new ContentValues();
            int ret = 0;
            Set<String> set = datos.keySet();
            for (String clave : set) {
                nuevo.put(clave, datos.get(clave));
            }
            ret = db.update(table, nuevo, " id=" + id, null);
            db.close();
            correcto = ret == 1 ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
            correcto = false;
        }
        return correcto;
    }

    /**
     * whereQry is the bare condition without the WHERE keyword, for example "status = 2 AND id =
     * 5". A null condition updates every row, and the method then returns true only if the table
     * holds exactly one row.
     */
    public boolean updateWithMap(String table, String whereQry, Map<String, String> datos) {
        boolean correcto = false;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues nuevo = new ContentValues();
            int ret = 0;
            Set<String> set = datos.keySet();
            for (String clave : set) {
                nuevo.put(clave, datos.get(clave));
            }
            ret = db.update(table, nuevo, whereQry, null);
            db.close();
            correcto = ret == 1 ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
            correcto = false;
        }
        return correcto;
    }

    /**
     * Sets status to 2 on every row of both Constants.table1 and Constants.table2. 2 is the value
     * the RECORDS detail query labels 'Por Enviar'. Using a set means a single update when both
     * constants name the same table. It returns true once both statements have run.
     */
    public boolean regresarTodos() {
        boolean correcto = false;
        try {
            Set<String> tablas = new HashSet<>();
            tablas.add(Constants.table1);
            tablas.add(Constants.table2);
            SQLiteDatabase db = this.getWritableDatabase();
            for (String tabla : tablas) {
                db.execSQL("update " + tabla + " SET status = 2");
            }
            db.close();
            correcto = true;
        } catch (Exception e) {
            e.printStackTrace();
            correcto = false;
        }
        return correcto;
    }


    /**
     * Seeds a table from the asset db/<table>.txt. The first line holds column names separated by
     * |, and each later line is one row. Rows are grouped into multi-row INSERT statements of up
     * to 200 rows each and then executed. A missing asset means nothing is inserted and the result
     * is true. An IOException or SQLiteException gives false.
     */
    public boolean fillTable(SQLiteDatabase db, String table) {
        boolean result;
        try {
            Map<Integer, String> inserts = new HashMap<>();
            StringBuilder sb = new StringBuilder();
            try {
                String path = "db/" + table + ".txt";
                // Listing the folder first means an absent file is skipped instead of making open
                // throw and the method return false.
                String[] files = context.getAssets().list("db");
                if (Arrays.asList(files).contains(table + ".txt")) {//Opcional para comprobara si el nombre del archivo es correcto
                    InputStream is = context.getAssets().open(path);
                    // An asset that reports no available bytes is skipped, so no statement is
                    // built for it.
                    if (is.available() > 0) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        String line;
                        sb.append("");
                        String qryIns = "";
                        int contador = 0;
                        String[] vals;
                        boolean primera = true;
                        String querysBase = "";
                        while ((line = br.readLine()) != null) {
                            // The pipe is a regex metacharacter and has to be escaped.
                            // String.split also drops trailing empty fields, so a line such as
                            // "7|" yields one value, not two, and its value count no longer
                            // matches the header.
                            vals = line.split("\\|");
                            if (primera) {
                                // The header line becomes the fixed prefix, for example "INSERT
                                // INTO cultivos ( id,name)  VALUES ". It is kept in querysBase so
                                // each new batch starts from it again.
                                qryIns = "INSERT INTO " + table + " ( ";
                                for (int i = 0; i < vals.length; i++) {
                                    qryIns += vals[i] + ",";
                                }
                                // Removes the comma left after the last column name.
                                qryIns = qryIns.substring(0, qryIns.length() - 1);
                                qryIns += ")  VALUES ";
                                querysBase = qryIns;
                                primera = false;
                            } else {
                                String values = "(";
                                for (int i = 0; i < vals.length; i++) {
                                    String val = vals[i];
                                    // The literal three-character sequence \*n in the file stands
                                    // for a line break inside a value. This is a plain replace,
                                    // not a regex.
                                    val = val.replace("\\*n", "\n");
                                    // Every double quote is removed from the value, not only
                                    // surrounding ones.
                                    val = val.replace("\"", "");

                                    // Each value is written as a single-quoted text literal, so
                                    // the column's declared type decides how SQLite stores it.
                                    values += "'" + val + "',";
                                }

                                // Removes the comma after the last value and closes the tuple with
                                // "),", so the next tuple can follow directly.
                                values = values.substring(0, values.length() - 1);
                                values += "),";
                                qryIns += values;
                                contador++;
                                // Se divide en sentencias de 200 registros
                                if (contador == 200) {
                                    // When the 200th row arrives, the trailing comma becomes a
                                    // semicolon, the statement is stored and the text resets to
                                    // the header prefix. For example, 450 data rows give batches
                                    // of 200, 200 and 50, which are three statements.
                                    qryIns = qryIns.substring(0, qryIns.length() - 1) + ";";
                                    // Keys count up from 1 (1, 2, 3...) because each new key is
                                    // the current size plus one.
                                    inserts.put(inserts.size() + 1, qryIns);
                                    qryIns = querysBase;
                                    contador = 0;
                                }
                            }
                        }

                        // Flushes the last partial batch. When the row count is an exact multiple
                        // of 200, or the file holds only the header, contador is 0 and nothing
                        // extra is stored.
                        if (contador > 0) {
                            qryIns = qryIns.substring(0, qryIns.length() - 1);
                            qryIns += ";";
                            inserts.put(inserts.size() + 1, qryIns);
                        }
                    }
                    is.close();

                }

            } catch (IOException e) {
                e.printStackTrace();
                result = false;
                return result;
            }
            // Each execSQL runs one multi-row INSERT. A failing batch throws SQLiteException,
            // which skips the remaining batches and returns false, while batches that already ran
            // keep their rows.
            for (int key : inserts.keySet()) {
                String qry = inserts.get(key);
                db.execSQL(qry);
            }
            result = true;
        } catch (SQLiteException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Deletes the Constants.table1 row with the given id and returns true only when exactly one
     * row was removed.
     */
    public boolean eliminar(int id) {
        boolean correcto = false;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            int ret = db.delete(Constants.table1, " id=" + id, null);
            db.close();
            correcto = (ret == 1 ? true : false);
        } catch (Exception e) {
            e.printStackTrace();
            correcto = false;
        }
        return correcto;
    }

    //Seleccionar datos dado el nombre de tabla
    public Cursor selectFromTabla(String tabla) {
        // Returns id and name ordered by name with Android's UNICODE collation. The Cursor stays
        // open for the caller, and the result is null if the query fails.
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT id, name from " + tabla + " order by 2 COLLATE UNICODE";
            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Lists the cycles of one land selection together with the crop name. The inner join leaves
     * out cycles whose cultivo_id has no row in cultivos. "order by 2" sorts on the Ciclo column.
     */
    public Cursor SelectCiclos(String seleccion_terreno_id) {
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // The quoted aliases become the Cursor's column names, so code that reads 'Año' or
            // 'Ciclo' depends on this exact text.
            String qry = "SELECT d.id, d.ciclo_id as 'Ciclo', d.ano_produccion as 'Año', cult.name as Cultivo "
                    + "FROM seleccion_terreno_ciclo d "
                    + "INNER JOIN cultivos cult ON d.cultivo_id = cult.id "
                    + "WHERE d.seleccion_terreno_id = " + seleccion_terreno_id + " order by 2 COLLATE UNICODE";
            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * A row in cat_predios is identified by the pair of id and table_id, so both are required to
     * pick a single location.
     */
    public Cursor selectRecordFromUbicaciones(String id, String tid) {
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String qry = "SELECT * FROM cat_predios " +
                    "WHERE id = " + id + " " +
                    "AND table_id = " + tid;


            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Filters on the column named by Constants.fld_ubicacion_id, not on id. That can match several
     * rows.
     */
    public Cursor selectRecordFromUbicaciones(String idUbicacion) {
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT cat_predios.* FROM  cat_predios " +
                    "  WHERE cat_predios." + Constants.fld_ubicacion_id + " = " + idUbicacion;
            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * The key is passed as a bound argument, so SQLite compares it as a text parameter and no
     * quoting is needed in the SQL.
     */
    public Cursor selectRecordFromClave(String clave) {
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT * FROM " + Constants.table1 + " WHERE clave = ?";

            c = db.rawQuery(qry, new String[]{String.valueOf(clave)});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Fetches every column of one Constants.table1 row by id. The id text is placed into the SQL
     * unquoted.
     */
    public Cursor selectRecordFromID(String id) {
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT * FROM " + Constants.table1 + " WHERE id = " + id;

            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Same lookup as the single-argument version, against any table that has an id column.
     */
    public Cursor selectRecordFromID(String tabla, String id) {
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT * FROM " + tabla + " WHERE id = " + id;

            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Picks a query by the upper-cased table name. LOCATIONS returns labelled columns for one row.
     * RECORDS returns a readable view of one Constants.table1 record, whatever table name was
     * passed. Any other name returns every column of the row. The text goes through the shared qry
     * field.
     */
    public Cursor selectDetalles(String nomTabla, String id) {
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            switch (nomTabla.toUpperCase()) {
                case "LOCATIONS":
                    qry = "SELECT "
                            + " id, "
                            + " name as 'Código', "
                            + " program_id as 'Programa ID', "
                            + " program_name as 'Programa', "
                            + " fld_city_name as 'Campo/Comunidad', "
                            + " trap_type_id as 'Tipo Trampa ID', "
                            + " trap_type_name as 'Tipo Trampa', "
                            + " lure_id as 'Atrayente ID', "
                            + " lure_name as 'Atrayente', "
                            + " problem_id as 'Problema ID', "
                            + " problem_name as 'Problema', "
                            + " latitude as 'Latitud', "
                            + " longitude as 'Longitud', "
                            + " table_id as 'Tabla ID', "
                            + " status "
                            + " FROM " + nomTabla
                            + " WHERE id = " + id;

                    break;
                case "RECORDS":
                    // The LEFT JOIN keeps records whose location is missing and shows "(id) " plus
                    // the raw location id instead of a name, for example "(id) 17". The INNER
                    // JOINs on actions and phenology drop records that have no matching action or
                    // phenology row. Status 1, 2 and 3 become Enviado, Por Enviar and Pendiente,
                    // and anything else becomes Otro.
                    qry = "SELECT t.datetime_cel as Fecha_Hora, "
                            + "t.datetime_satellite as Hora_Sat, "
                            + "CASE WHEN u. name IS NOT NULL THEN u. name "
                            + "ELSE '(id) ' || t." + Constants.fld_ubicacion_id + " "
                            + " END as Ubicacion, "
                            + " t.longitude as Longitud, "
                            + "t.latitude as Latitud, "
                            + "t.accuracy as Precisión, "
                            + "t.distance_location as Distancia_a_Trampa, "
                            + "CASE WHEN t.status = 1 THEN 'Enviado' WHEN t.status = 2 THEN 'Por Enviar' WHEN t.status = 3 THEN 'Pendiente' ELSE 'Otro' END as Status, "
                            + "act.description as Actividad, "
                            + "fen.description as Fenologia, "
                            + "t.table_id, "
                            + "t.capture as Captura "
                            + "FROM " + Constants.table1 + " as t LEFT JOIN cat_predios as u ON t." + Constants.fld_ubicacion_id + " = u.id AND t.table_id = u.table_id "
                            + "INNER JOIN actions as act on act.action_id = t.action_id "
                            + "INNER JOIN phenology as fen on fen.phenology_id = t.phenology_id "
                            + "WHERE t.id = " + id;

                    break;
                default:
                    qry = " SELECT * "
                            + " FROM " + nomTabla + " as t "
                            + " WHERE id = " + id + " ";
                    break;
            }
            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;

    }

    /**
     * Same dispatch as the two-argument overload. table_id only narrows the LOCATIONS case, and
     * the RECORDS branch here leaves out the t.table_id column.
     */
    public Cursor selectDetalles(String nomTabla, String id, String table_id) {
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            switch (nomTabla.toUpperCase()) {
                case "LOCATIONS":
                    qry = "SELECT "
                            + " id, "
                            + " name as 'Código', "
                            + " program_id as 'Programa ID', "
                            + " program_name as 'Programa', "
                            + " fld_city_name as 'Campo/Comunidad', "
                            + " trap_type_id as 'Tipo Trampa ID', "
                            + " trap_type_name as 'Tipo Trampa', "
                            + " lure_id as 'Atrayente ID', "
                            + " lure_name as 'Atrayente', "
                            + " problem_id as 'Problema ID', "
                            + " problem_name as 'Problema', "
                            + " latitude as 'Latitud', "
                            + " longitude as 'Longitud', "
                            + " table_id as 'Tabla ID', "
                            + " status "
                            + " FROM " + nomTabla
                            + " WHERE id = " + id
                            + " AND table_id = " + table_id;

                    break;
                case "RECORDS":
                    qry = "SELECT t.datetime_cel as Fecha_Hora, "
                            + "t.datetime_satellite as Hora_Sat, "
                            + "CASE WHEN u. name IS NOT NULL THEN u. name "
                            + "ELSE '(id) ' || t." + Constants.fld_ubicacion_id + " "
                            + " END as Ubicacion, "
                            + " t.longitude as Longitud, "
                            + "t.latitude as Latitud, "
                            + "t.accuracy as Precisión, "
                            + "t.distance_location as Distancia_a_Trampa, "
                            + "CASE WHEN t.status = 1 THEN 'Enviado' WHEN t.status = 2 THEN 'Por Enviar' WHEN t.status = 3 THEN 'Pendiente' ELSE 'Otro' END as Status, "
                            + "act.description as Actividad, "
                            + "fen.description as Fenologia, "
                            + "t.capture as Captura "
                            + "FROM " + Constants.table1 + " as t LEFT JOIN cat_predios as u ON t." + Constants.fld_ubicacion_id + " = u.id AND t.table_id = u.table_id "
                            + "INNER JOIN actions as act on act.action_id = t.action_id "
                            + "INNER JOIN phenology as fen on fen.phenology_id = t.phenology_id "
                            + "WHERE t.id = " + id;

                    break;
                default:
                    qry = " SELECT * "
                            + " FROM " + nomTabla + " as t "
                            + " WHERE id = " + id + " ";
                    break;
            }
            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;

    }

    /**
     * Builds the column list from the set in its iteration order, so callers should read columns
     * by name. An empty set turns " SELECT " into " SELECT" after the comma trim, which gives "
     * SELECT FROM ..."; the SQLiteException is caught and null is returned.
     */
    public Cursor selectRecordFromID(HashSet<String> camposIn, String tabla, String id) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = " SELECT ";
            for (String campo : camposIn) {
                qry += campo + ",";
            }
            qry = qry.substring(0, qry.length() - 1);
            qry += " FROM " + tabla + " WHERE id = " + id;

            return db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns all columns of every Constants.table1 row with the given status.
     */
    public Cursor selectClavesPorStatus(int status) {

        Cursor c = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT t.* FROM " + Constants.table1 + " t WHERE t.status = " + status;

            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Only Constants.table1 is queried, and only its id column is returned.
     */
    public Cursor selectIdsPorStatusAllTables(int status) {

        Cursor c = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT id FROM " + Constants.table1 + " WHERE status = " + String.valueOf(status);
            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * fecha is bound and compared as exact text, while campoId is placed into the SQL and compared
     * with the fldId column.
     */
    public Cursor getIDFechaCampo(String fecha, String campoId) {
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT id from " + Constants.table1 + " " +
                    "WHERE fecha = ? " +
                    "AND " + fldId + " = " + campoId;
            c = db.rawQuery(qry, new String[]{String.valueOf(fecha)});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * DATE() reduces both sides to the calendar day before comparing. Sorting on id descending
     * with LIMIT 1 returns only the highest matching id for that answer and status.
     */
    public Cursor getIDFechaCampo(String fecha, String respuestaId, String status) {
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT id from " + Constants.table1 + " " +
                    "WHERE DATE(fecha) >= DATE(?) " +
                    "AND respuesta_id = " + respuestaId + " " +
                    "AND status = " + status + " " +
                    "ORDER BY 1 DESC " +
                    "LIMIT 1 ";
            c = db.rawQuery(qry, new String[]{String.valueOf(fecha)});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Same newest-id lookup as the three-argument version, but on a caller-chosen table and
     * filtered by predio_id.
     */
    public Cursor getIDFechaCampo(String tabla, String fecha, String clavePredio, String status) {
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT id from " + tabla + " " +
                    "WHERE DATE(fecha) >= DATE(?) " +
                    "AND predio_id = " + clavePredio + " " +
                    "AND status = " + status + " " +
                    "ORDER BY 1 DESC " +
                    "LIMIT 1 ";
            // The anonymous class's enclosing method supplies the log tag, so the tag is this
            // method's name, getIDFechaCampo.
            Log.d(new Object() {
            }.getClass().getEnclosingMethod().getName(), qry);
            c = db.rawQuery(qry, new String[]{String.valueOf(fecha)});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * The tabla argument is bound to the respuesta_id placeholder, not used as a table name. The
     * map filters follow with their own placeholders, appended to args in the same order, so
     * positions line up. The query always reads Constants.table2.
     */
    public Cursor getIDDetalleVerif(String tabla, Map<String, String> where) {

        String filtros = "";
        String qry = " SELECT id from " + Constants.table2 + " " +
                "WHERE respuesta_id = ? ";
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            List<String> args = new ArrayList<>();
            args.add(String.valueOf(tabla));
            filtros = getFiltrosFromMap(where, args);
            c = db.rawQuery(qry + filtros, args.toArray(new String[0]));
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Finds a catalog key by matching name after lower-casing and trimming both sides. It returns
     * "" when nothing matches and "-1" on a SQLiteException. LIMIT 1 means the do-while loop reads
     * at most one row.
     */
    public String getIDPorValor(String tabla, String valor) {
        String id = "";
        try {
            String fld = "id";
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                // Constants.mapCatalogosID names the key column for catalogs whose key is not id.
                // Whether the lookup throws or finds nothing, fld ends up as "id".
                fld = Constants.mapCatalogosID.get(tabla);
            } catch (Exception e) {
            }
            if (fld == null)
                fld = "id";

            String qry = "SELECT " + fld + " FROM " + tabla + " " +
                    "WHERE lower(trim(name)) = ? LIMIT 1 ";
            Cursor cursor = db.rawQuery(qry, new String[]{valor.toLowerCase().trim()});
            if (cursor.moveToFirst()) {
                do {
                    id = cursor.getString(0);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (SQLiteException e) {
            id = "-1";
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Same case- and space-insensitive match, but on a caller-named column, and it always returns
     * the id column. The bound value is lower-cased and trimmed both in Java and again in SQL.
     */
    public String getIDPorValor(String tabla, String val, String campo) {
        String id = "";
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT id from " + tabla + " " +
                    "WHERE lower(trim(" + campo + ")) = lower(trim(?)) " +
                    "LIMIT 1 ";
            Cursor cursor = db.rawQuery(qry, new String[]{val.toLowerCase().trim()});
            if (cursor.moveToFirst()) {
                do {
                    id = cursor.getString(0);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (SQLiteException e) {
            id = "-1";
            e.printStackTrace();
        }

        return id;
    }

    //Permite obtener el cursor con base en el Nombre y sacar los datos que se desean.
    public Cursor getCursorByName(String tabla, String nombre, String valorObtener) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT " + valorObtener + " from " + tabla + " " +
                    "WHERE name = ? " +
                    "LIMIT 1 ";
            cursor = db.rawQuery(qry, new String[]{String.valueOf(nombre)});

        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Returns the name of the row with the given id: "" when there is no such row, "-1" when the
     * query fails.
     */
    public String getValorPorID(String tabla, String id) {
        String valor = "";
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT name from " + tabla + " " +
                    "WHERE id = " + id + " " +
                    "LIMIT 1 ";
            Cursor cursor = db.rawQuery(qry, null);
            if (cursor.moveToFirst()) {
                do {
                    valor = cursor.getString(0);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (SQLiteException e) {
            valor = "-1";
            e.printStackTrace();
        }

        return valor;
    }

    /**
     * Generalises getValorPorID to any column. The result is read with getString, so numeric
     * columns come back as their text form.
     */
    public String getValorPorID(String table, String id, String field) {
        String fld_return = "";
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT " + field + " from " + table + " " +
                    "WHERE id = " + id + " " +
                    "LIMIT 1 ";
            Cursor cursor = db.rawQuery(qry, null);
            if (cursor.moveToFirst()) {
                do {
                    fld_return = cursor.getString(0);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (SQLiteException e) {
            fld_return = "-1";
            e.printStackTrace();
        }

        return fld_return;
    }

    /**
     * Follows a production unit to its company through empresa_id. It returns "" when the unit or
     * its company does not exist, and "-1" on a SQLiteException.
     */
    public String getEmpresaFromUP(String up_id) {
        String valor = "";
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT cat_empresas.name FROM cat_empresas " +
                    "INNER JOIN cat_unidad_produccion ON cat_unidad_produccion.empresa_id = cat_empresas.id " +
                    "WHERE cat_unidad_produccion.id = " + up_id + " " +
                    "LIMIT 1 ";
            Cursor cursor = db.rawQuery(qry, null);
            if (cursor.moveToFirst()) {
                do {
                    valor = cursor.getString(0);
                }
                while (cursor.moveToNext());
            }
            db.close();
        } catch (SQLiteException e) {
            valor = "-1";
            e.printStackTrace();
        }

        return valor;
    }

    /**
     * Runs one non-SELECT statement and closes the handle. The result only tells whether execSQL
     * threw a SQLiteException, not how many rows were affected.
     */
    public boolean execute(String qry) {
        boolean correcto;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(qry);
            db.close();
            correcto = true;
        } catch (SQLiteException e) {
            e.printStackTrace();
            correcto = false;
        }
        return correcto;

    }

    //Seleccionar datos dado el nombre de tabla
    public Cursor selectFromTable(String tabla) {
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT id, name from " + tabla + " order by 2 COLLATE UNICODE";
            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }


    //Seleccionar variedades dado el cultivo_id de tabla
    public Cursor getVariedades(String cultivo_id) {
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT id, name from variedades WHERE cultivo_id = " + cultivo_id + " order by 2 COLLATE UNICODE";
            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    //Seleccionar datos dado el nombre de tabla
    public Cursor getQuimicos(String tabla) {
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT id,name from " + tabla + " order by 2 COLLATE UNICODE";
            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }


    /**
     * The boolean is not read; it only selects this overload. CAT_MODULOS_NUEVA rows come back
     * labelled as "punto - name", for example "3 - Riego", sorted by punto and then the label.
     * Other tables skip rows with a null name.
     */
    public Cursor selectFromTable(String tabla, boolean imprimir) {
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            switch (tabla.toUpperCase()) {
                case "CAT_MODULOS_NUEVA":
                    qry = "SELECT id, punto || ' - ' || name as name, status " +
                            "FROM " + tabla + " ORDER BY punto, 2 COLLATE UNICODE ";

                    break;
                default:
                    qry = "SELECT id, name from " + tabla + " WHERE name IS NOT NULL order by 2 COLLATE UNICODE";
                    break;
            }
            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * fields is inserted verbatim into the SELECT list. CAT_UBICACIONES is served from
     * cat_predios. ACTIONS and PHENOLOGY expose their own key columns under the name id, so every
     * case yields an id column.
     */
    public Cursor selectFromTable(String tabla, String fields) {
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            switch (tabla.toUpperCase()) {
                case "CAT_UBICACIONES":
                    qry = "SELECT " + fields
                            + " FROM cat_predios ORDER BY name COLLATE UNICODE ASC ";
                    break;
                case "ACTIONS":
                    qry = "SELECT action_id as id, " + fields
                            + " FROM " + tabla;
                    break;
                case "PHENOLOGY":
                    qry = "SELECT phenology_id as id, " + fields
                            + " FROM " + tabla;
                    break;
                default:
                    qry = "SELECT " + fields + " FROM " + tabla + " ORDER BY name";

                    break;
            }
            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * "WHERE 1 = 1" lets the optional status filter be appended as a plain AND clause. The single
     * result row has one column, Cuenta.
     */
    public Cursor getCountFromTable(String tabla, boolean status) {
        Cursor c = null;
        String filtroStatus = status ? " AND status = 1 " : "";
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String qry = "SELECT COUNT(1) AS Cuenta FROM " + tabla + " WHERE 1 = 1 " + filtroStatus;
            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }


    /**
     * Selects locations inside a latitude/longitude box around the given point. The configured
     * distances are divided by 111000, so a value of 222 becomes 0.002 degrees on each side. The
     * same divisor is used for both axes, so away from the equator the longitude band covers fewer
     * metres than the latitude band.
     */
    public Cursor getNearlyPoints(Double latitude, Double longitude) {
        Cursor c = null;
        Double metros = (double) 111000;
        Double dist_lat = Constants.distLat / metros;
        Double dist_lon = Constants.distLon / metros;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT " + Constants.fld_ubicacion_id + ", name, longitud, latitud FROM cat_predios "
                    + "WHERE  longitud BETWEEN (" + longitude + " - " + dist_lon + " ) AND (" + longitude + " + " + dist_lon + " ) "
                    + " AND  latitud BETWEEN (" + latitude + " - " + dist_lat + " ) AND (" + latitude + " + " + dist_lat + " ) ";
            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Same box search, but it excludes any location that already has a Constants.table1 row dated
     * today with status 1 or 2. The boolean is not read.
     */
    public Cursor getNearlyPoints(Double latitude, Double longitude, boolean unchecked) {
        Cursor c = null;
        Double metros = (double) 111000;
        Double dist_lat = Constants.distLat / metros;
        Double dist_lon = Constants.distLon / metros;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT id, name, longitud, latitud, table_id FROM cat_predios "
                    + "WHERE  longitud BETWEEN (" + longitude + " - " + dist_lon + " ) AND (" + longitude + " + " + dist_lon + " ) "
                    + " AND  latitud BETWEEN (" + latitude + " - " + dist_lat + " ) AND (" + latitude + " + " + dist_lat + " ) "
                    + " AND id || '-' || table_id NOT IN ( SELECT DISTINCT location_id || '-' || table_id FROM  " + Constants.table1 + " "
                    + "WHERE  fecha = '" + DateFormat.format("yyyy-MM-dd", new Date()).toString() + "'  AND status BETWEEN 1 AND 2) ";
            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * A null or empty campos selects every column. whereQry follows "WHERE 1 = 1" directly, so it
     * must be empty or start with AND; a null is appended as the text null and the query fails.
     */
    public Cursor SelectFromTabla(String tabla, String campos, String whereQry) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT ";
            if (campos == null || campos.compareTo("") == 0)
                qry += "*";
            else
                qry += campos;
            qry += " FROM " + tabla + " "
                    + "WHERE 1 = 1 " + whereQry;
            cursor = db.rawQuery(qry, null);

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Same as the three-argument form, plus an optional ORDER BY clause that is added only when
     * orderBy is not null.
     */
    public Cursor SelectFromTabla(String tabla, String campos, String whereQry, String orderBy) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT ";
            if (campos == null || campos.compareTo("") == 0)
                qry += "*";
            else
                qry += campos;
            qry += " FROM " + tabla + " "
                    + "WHERE 1 = 1 " + whereQry;
            if (orderBy != null) {
                qry += " ORDER BY  " + orderBy;
            }
            cursor = db.rawQuery(qry, null);

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public Cursor getColumns() {
        Cursor c = null;
        String qry = " PRAGMA table_info('" + Constants.table1 + "')";
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }


    /**
     * respuestaId goes into the SQL text, while the map filters are bound through placeholders.
     * With an empty map the count covers every detail row of that answer.
     */
    public Cursor getCountDetalle(String respuestaId, Map<String, String> parametros) {
        Cursor c = null;
        List<String> args = new ArrayList<>();
        String qry = " SELECT count(1) FROM " + Constants.table2 + " WHERE respuesta_id = " + respuestaId;
        qry += getFiltrosFromMap(parametros, args);
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            c = db.rawQuery(qry, args.toArray(new String[0]));
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Same column metadata as getColumns(), for any table name.
     */
    public Cursor getColumns(String tabla) {
        Cursor c = null;
        String qry = " PRAGMA table_info('" + tabla + "')";
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Joins the table's column names into one string such as " id, name, status". An unknown table
     * gives no rows and so "". The boolean is not read.
     */
    public String getColumns(String tabla, boolean value) {
        String campos = "";
        String qry = " PRAGMA table_info('" + tabla + "')";
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(qry, null);
            if (cursor.moveToFirst()) {
                do {
                    campos += " " + cursor.getString(cursor.getColumnIndex("name")) + ",";
                }
                while (cursor.moveToNext());
                // Removes the comma after the last name. It only runs when at least one column was
                // found, so an empty result is never trimmed.
                campos = campos.substring(0,campos.length() - 1);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return campos;
    }

    /**
     * Runs any caller-supplied SELECT as it is and returns its open Cursor, or null if it fails.
     */
    public Cursor getCursorFromQuery(String sql) {
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            c = db.rawQuery(sql, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Lists user tables by name, leaving out the android_metadata and sqlite_sequence bookkeeping
     * tables. The constant 1 only fills the first column slot.
     */
    public Cursor getTablesFromDatabase() {
        Cursor c = null;
        String qry = "SELECT 1, name FROM sqlite_master WHERE type='table' AND name NOT IN ('android_metadata', 'sqlite_sequence') ORDER BY name";
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Narrows the table list to names containing any given fragment. For {cat, rel} the filter
     * becomes "(name LIKE ? OR name LIKE ? )" with arguments %cat% and %rel%. An empty set leaves
     * the unfiltered query.
     */
    public Cursor getTablesFromDatabase(Set<String> tablas) {
        Cursor c = null;
        String parametros = "(";
        List<String> args = new ArrayList<>();
        String qry = "SELECT 1, name FROM sqlite_master " +
                "WHERE type='table' " +
                "AND name " +
                "NOT IN ('android_metadata', 'sqlite_sequence') ";

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            for (String tabla : tablas) {
                parametros += "name LIKE ? OR ";
                args.add("%" + tabla + "%");
            }
            if (!tablas.isEmpty()) {
                // Cuts the trailing "OR " (three characters) before closing the parenthesis.
                parametros = parametros.substring(0, parametros.length() - 3) + ")";
                qry = "SELECT 1, name FROM sqlite_master " +
                        "WHERE type='table' " +
                        "AND name " +
                        "NOT IN ('android_metadata', 'sqlite_sequence') " +
                        " AND " + parametros;
            }
            qry += "ORDER BY name COLLATE UNICODE";
            c = db.rawQuery(qry, args.toArray(new String[0]));
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Lists checkpoints for one production-unit type, renaming name to Nombre for display.
     */
    public Cursor getPuntosVerificacion(String tipoUPId) {
        Cursor c = null;
        String qry = "SELECT id, name as Nombre " +
                "FROM cat_puntos_verif " +
                "WHERE tipo_up_id = " + tipoUPId + " " +
                "ORDER BY name COLLATE UNICODE ";
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Lists the verifications of one checkpoint, sorted by name.
     */
    public Cursor getVerificaciones(String puntoVerifId) {
        Cursor c = null;
        String qry = "SELECT id, name " +
                "FROM cat_verificaciones " +
                "WHERE punto_verif_id = " + puntoVerifId + " " +
                "ORDER BY name COLLATE UNICODE ";
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Labels each verification as "punto - name" and sorts by punto first, so items stay grouped
     * by point within a module and question type.
     */
    public Cursor getVerificacionesPorModuloYTipo(String moduloId, String tipoID) {
        Cursor c = null;
        String qry = "SELECT id, punto || ' - ' || name  as name " +
                "FROM cat_verificaciones_nueva " +
                "WHERE modulo_id = " + moduloId + " " +
                "AND tipo_cuestion_id = " + tipoID + " " +
                "ORDER BY punto ASC, 2";
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Returns the observation text as Nombre but sorts on the name column of cat_observaciones.
     */
    public Cursor getObservaciones(String verifId) {
        Cursor c = null;
        String qry = "SELECT id, observacion as Nombre " +
                "FROM cat_observaciones " +
                "WHERE verificacion_id = " + verifId + " " +
                "ORDER BY name ";
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Returns id and name (as Nombre) of a catalog with no WHERE or ORDER BY, so rows come back in
     * SQLite's default order.
     */
    public Cursor getCursorCatalogo(String tablaCat) {
        Cursor c = null;
        String qry = "SELECT id, name as Nombre " +
                "FROM " + tablaCat;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * limite names an aggregate such as MIN or MAX applied to fecha. An aggregate without GROUP BY
     * returns one row even on an empty table, so in that case the result is null rather than the
     * else branch. A SQLiteException also gives null.
     */
    public String getDateLimit(String limite) {
        String fecha = "";
        String qry = "SELECT " + limite + "(fecha) as Fecha " +
                "FROM " + Constants.table1;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor c = db.rawQuery(qry, null);
            if (c.moveToFirst()) {
                fecha = c.getString(0);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance();
                fecha = sdf.format(df.format(Calendar.getInstance().getTime())).toString();
            }
        } catch (SQLiteException e) {
            fecha = null;
            e.printStackTrace();
        }
        return fecha;
    }

    /**
     * Builds inline filters with quoted values. For example {status: 1} gives " AND status = '1'
     * ", and an empty map gives "".
     */
    public String getFiltrosFromMap(Map<String, String> parametros) {
        int size = parametros.size();
        String filtros = "";
        if (size > 0) {
            for (String key : parametros.keySet()) {
                filtros += " AND " + key + " = '" + parametros.get(key) + "' ";
            }
        }
        return filtros;
    }

    /**
     * Adds one placeholder per entry and appends the value to args in the same loop. Arguments for
     * earlier placeholders must already be in args before this call.
     */
    private String getFiltrosFromMap(Map<String, String> parametros, List<String> args) {
        String filtros = "";
        for (String key : parametros.keySet()) {
            filtros += " AND " + key + " = ? ";
            args.add(String.valueOf(parametros.get(key)));
        }
        return filtros;
    }

    /**
     * Lists one visit's detail rows whose tipo_observacion_id is 2, together with module and
     * verification names. The inner join on cat_unidad_produccion drops the visit's rows if its
     * unit is missing, even though no unit column is selected.
     */
    public Cursor getDetallesFromVisita(String id) {
        Cursor c = null;
        String qry = "SELECT VD.fechaHora as Fecha," +
                "CM.name as 'Módulo'," +
                "CV.name as 'Verificación'," +
                "CASE WHEN VD.tipo_observacion_id = 1 THEN 'OK' ELSE VD.observacion END as 'Observación', " +
                "CASE WHEN VD.tipo_observacion_id = 1 THEN 'N/A' ELSE VD.recomendacion END as 'Recomendación' " +
                " FROM " + Constants.table1 + " AS V " +
                "INNER JOIN " + Constants.table2 + " AS VD ON VD.respuesta_id = V.id " +
                "INNER JOIN cat_verificaciones_nueva AS CV ON VD.verificacion_id = CV.id " +
                "INNER JOIN cat_unidad_produccion AS CUP ON V.unidad_produccion_id = CUP.id " +
                "INNER JOIN cat_modulos_nueva AS CM ON VD.modulo_id = CM.id " +
                "WHERE V.id = " + id + " " +
                "AND VD.tipo_observacion_id = 2 "
        ;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * The tabla argument is not read; the count always covers Constants.table1. It returns 0 when
     * the count row cannot be read.
     */
    public int getNumRegistrosPorStatus(String tabla, int status) {
        int cuenta = 0;
        String query = "SELECT COUNT(1) FROM " + Constants.table1 + " AS t  Where t.status = " + String.valueOf(status);
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery(query, null);

        if (c.moveToFirst()) {
            cuenta = c.getInt(0);
        }
        db.close();
        return cuenta;
    }

    /**
     * Same count, but the status column name comes from Constants.nomStatus.
     */
    public int getNumRegistrosPorStatusAllTables(int status) {
        int cuenta = 0;
        String query = "SELECT count(1) FROM " + Constants.table1 + " WHERE " + Constants.nomStatus + " = " + String.valueOf(status);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(query, null);

        if (c.moveToFirst()) {
            cuenta = c.getInt(0);
        }
        db.close();
        return cuenta;
    }

    //Declaración de tabla
    public String getCreateQryCatalogos(String tabla) {
        String qry = " CREATE TABLE IF NOT EXISTS " + tabla + " ( ";
        switch (tabla.toUpperCase()) {
            case "PHENOLOGY":
                qry += "phenology_id integer primary key, " +
                        "description text," +
                        "order_by int," +
                        "status int";
                break;
            case "ACTIONS":
                qry += "action_id integer primary key, " +
                        "description text," +
                        "order_by int," +
                        "status int";
                break;
            default:
                qry += "id integer primary key, " +
                        "name text," +
                        "order_by int," +
                        "status int";
                break;
        }

        qry += ")";
        return qry;
    }

    /**
     * Returns every Constants.table2 row that belongs to one answer through respuesta_id.
     */
    public Cursor getAllDetallesWithMainId(String respuestaId) {
        Cursor c = null;
        String qry = "SELECT * FROM " + Constants.table2 + " WHERE respuesta_id = " + respuestaId;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * status is an operator plus value that is appended after "status ", for example "= 1" or ">
     * 0"; null adds no status filter. The result is the count, or -1 when the query fails.
     */
    public int getCountDetallesWithMainId(String tabla, String nomCampo, String idCabecera, String status) {
        int operacion = -1;
        String qry = "SELECT count(1) as cuenta FROM " + tabla + " " +
                "WHERE " + nomCampo + " = " + idCabecera;

        if (status != null) {
            qry += " AND status " + status;
        }

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(qry, null);
            if (cursor.moveToFirst()) {
                operacion = cursor.getInt(0);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return operacion;
    }

    /**
     * true limits the rows to status = 1. false returns every child row of the header.
     */
    public Cursor getAllDetallesWithMainId(String tabla, String mainId, String campoId, boolean status) {
        Cursor c = null;
        String qry = "SELECT * FROM " + tabla + " WHERE " + campoId + " = " + mainId;
        if (status) {
            qry += " AND status = 1 ";
        }

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Same child-row query with an exact status value placed into the SQL.
     */
    public Cursor getAllDetallesWithMainId(String tabla, String mainId, String campoId, String status) {
        Cursor c = null;
        String qry = "SELECT * FROM " + tabla + " WHERE " + campoId + " = " + mainId;
        qry += " AND status = " + status;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Fetches every column of one row by id from the given table.
     */
    public Cursor getWithId(String tabla, String id) {
        Cursor c = null;
        String qry = " SELECT *" +
                " FROM " + tabla + " " +
                "WHERE id = " + id;

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Counts Constants.table2 rows for one answer and returns 0 when the query fails.
     */
    public int getCuentaDetallesFromMain(String id) {
        int count = 0;
        String qry = "SELECT count(1) as cuenta FROM " + Constants.table2 + " " +
                "WHERE respuesta_id = " + id;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(qry, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("cuenta"));
            }
        } catch (SQLiteException se) {
            count = 0;
            se.printStackTrace();
        }
        return count;
    }

    /**
     * Builds an UPDATE with a bound SET list and bound equality filters. For example campos
     * {status: 2} and where {id: 5} give "UPDATE t SET  status = ? WHERE 1 = 1  AND id = ? " with
     * args ["2", "5"]. It returns true whenever the statement ran, even if no row matched. An
     * empty where map updates every row.
     */
    public boolean updateFromMap(String tabla, Map<String, String> campos, Map<String, String> where) {
        boolean result;
        String qry = "UPDATE " + tabla + " SET ";
        String filtros = " WHERE 1 = 1 ";
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            List<String> args = new ArrayList<>();
            for (String key : campos.keySet()) {
                qry += " " + key + " = ?,";
                args.add(String.valueOf(campos.get(key)));
            }
            // Drops the trailing comma. With an empty campos map this cuts the space after SET
            // instead, the statement fails, and the method returns false.
            qry = qry.substring(0, qry.length() - 1);
            qry += filtros;
            qry += getFiltrosFromMap(where, args);

            // The set values are added to args first and the where values after them, which
            // matches the placeholder order in the text.
            db.execSQL(qry, args.toArray());
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    public Cursor getAllWithId(String tabla, String id) {
        Cursor c = null;
        String qry = "SELECT * FROM " + tabla + " WHERE id = " + id;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            c = db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Returns the named column of the first row matching every where entry, or "" when none
     * matches. Nothing is caught here, so SQL errors reach the caller.
     */
    public String getColumnValueFromTable(String tabla, String columna, Map<String, String> where) {
        String valor = "";
        String qry = " SELECT " + columna + " FROM " + tabla + " WHERE 1 = 1 ";
        List<String> args = new ArrayList<>();
        for (String key : where.keySet()) {
            qry += " AND " + key + " = ?";
            args.add(String.valueOf(where.get(key)));
        }
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(qry, args.toArray(new String[0]));

        if (cursor.moveToFirst()) {
            valor = cursor.getString(cursor.getColumnIndex(columna));
        }
        cursor.close();

        return valor;
    }

    /**
     * Lists a unit's open follow-ups, those whose fecha_final is null or empty, with module and
     * point labels. The Cursor comes back already on its first row. When there are no rows it is
     * closed and null is returned.
     */
    public Cursor checkSeguimiento(String upId) {
        Cursor cursor = null;
        try {
            String qry = " SELECT vdh.id, vdh.fecha_inicio as 'Fecha Inicio', " +
                    "cm.name as 'Módulo', cv.punto as 'Punto', " +
                    "vdh.observacion as 'Observación', vdh.recomendacion as 'Recomendación' " +
                    "FROM visitas_detalle_historial vdh " +
                    "INNER JOIN cat_verificaciones_nueva cv ON vdh.verificacion_id = cv.id " +
                    "INNER JOIN cat_modulos_nueva cm ON cv.modulo_id = cm.id " +
                    "WHERE vdh.up_id = " + upId + " " +
                    "AND (vdh.fecha_final IS NULL OR vdh.fecha_final = '' OR vdh.fecha_final = null) ";
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(qry, null);

            if (cursor.moveToFirst()) {
                return cursor;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same open-follow-up filter as checkSeguimiento, returning only verification, observation and
     * recommendation. The Cursor is positioned on its first row, or null is returned when there
     * are none.
     */
    public Cursor getSeguimiento(String upId) {
        Cursor cursor = null;
        try {
            String qry = " SELECT vdh.verificacion_id, vdh.observacion, vdh.recomendacion FROM visitas_detalle_historial vdh " +
                    "WHERE vdh.up_id = " + upId + " " +
                    "AND (vdh.fecha_final IS NULL OR vdh.fecha_final = '' OR vdh.fecha_final = null) ";
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(qry, null);

            if (cursor.moveToFirst()) {
                return cursor;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads estatus_caso_id for the location and returns 0 when there is no row or the query
     * fails.
     */
    public int getStatusForCaso(String ubicacion_id) {
        int estatus = 0;

        String qry = "SELECT estatus_caso_id AS estatus FROM cat_predios WHERE " +
                Constants.fld_ubicacion_id + " = " + ubicacion_id;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(qry, null);
            if (cursor.moveToFirst()) {
                estatus = cursor.getInt(cursor.getColumnIndex("estatus"));
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return estatus;
    }

    /**
     * Returns the row only when its status is above 1, already moved to its first row, and null
     * otherwise.
     */
    public Cursor getInfoCasoFromTable(String id, String tabla) {
        Cursor cursor = null;

        String qry = "SELECT * FROM " + tabla + " " +
                "WHERE id = " + id + " " +
                "AND status > 1 ";

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(qry, null);

            if (cursor.moveToFirst()) {
                return cursor;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Joins detail rows to their header through fieldID and keeps rows with status 1 or higher.
     * The Cursor starts on its first row, and null means none were found.
     */
    public Cursor getInfoCasoFromDetallesTable(String id, String mainTable, String detalleTable, String fieldID) {
        Cursor cursor = null;

        String qry = "SELECT " + detalleTable + ".* FROM " + detalleTable + " " +
                "INNER JOIN " + mainTable + " on " + detalleTable + "." + fieldID + " = " + mainTable + ".id " +
                " WHERE " + mainTable + ".id = " + id + " " +
                "AND " + detalleTable + ".status >= 1 ";

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(qry, null);

            if (cursor.moveToFirst()) {
                return cursor;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Maps the table name to a numbered summary query; any other name leaves the query empty. The
     * returned Cursor sits on its single summary row, or null is returned.
     */
    public Cursor getResumenFromDetalles(String nombreTabla, String campoId, String id) {
        Cursor cursor = null;
        int tabla;
        switch (nombreTabla) {
            case "muestreo_detalle":
                tabla = 0;
                break;
            case "resumen_estacion_cosecha":
                tabla = 1;
                break;
            case "detalles_evaluacion_tecnica":
                tabla = 2;
                break;
            case "resumen_estacion":
                tabla = 3;
                break;
            default:
                tabla = -1;
                break;
        }

        String qry = "";
        switch (tabla) {
            case 0:
                // Number of samples and total individuals, counting only rows whose status is
                // above 0.
                qry = "SELECT  COUNT(1) as tot_muestreos, " +
                        " SUM(individuos) as tot_individuos " +
                        " FROM  " + nombreTabla +
                        " WHERE  " + campoId + " = " + id + " AND status > 0";
                break;
            case 1:
                // Ignores nombreTabla and campoId and reads fixed tables. plantas_ha is the
                // average of productive plants times 10000, and area_cosechar multiplies that by
                // the averages of healthy and seed organs. For example averages 2.5, 4 and 10 give
                // 25000 and 1000000.
                qry = "SELECT  AVG(rec.num_plantas) as prom_plantas, AVG(rec.num_plantas_productivas) as prom_p_productivas, AVG(rec.num_plantas_improductivas) as prom_p_improductivas, AVG(rec.num_plantas_acamadas) as prom_acamadas, AVG(dec.altura_planta) as prom_altura, AVG(dec.altura_insercion) as prom_altura_insercion, AVG(dec.num_ramas) as prom_ramas, AVG(dec.num_nudos) as prom_nudos, AVG(dec.num_of_sanos) as prom_or_frutales_sanos, AVG(dec.num_of_danados) as prom_or_frutales_danados, AVG(dec.num_of_totales) as prom_or_frutales, AVG(dec.num_of_semilla) as prom_organos_semilla, (AVG(rec.num_plantas_productivas) * 10000) as plantas_ha, (AVG(rec.num_plantas_productivas) * 10000) *  AVG(dec.num_of_sanos) * AVG(dec.num_of_semilla) as area_cosechar " +
                        "  FROM         resumen_estacion_cosecha rec  " +
                        "  INNER JOIN        detalles_estimacion_cosecha dec ON rec.id = dec.resumen_estacion_cosecha_id  " +
                        "  WHERE rec.estimacion_cosecha_id = " + id + " " +
                        "GROUP BY  dec.estimacion_cosecha_id";
                break;
            case 2:
                // Plain averages over the given table's rows for one parent id, with no status
                // filter.
                qry = "SELECT  AVG(altura) as prom_altura, AVG(nudos) as prom_nudos, AVG(hojas) as prom_hojas, AVG(ramas) as prom_ramas " +
                        "FROM  " + nombreTabla + " " +
                        "WHERE  " + campoId + " = " + id
                ;
                break;
            case 3:

                // Averages the station summaries of one technical evaluation. plantas_ha is the
                // average plant count times 10000.
                qry = "SELECT  AVG(re.num_plantas) AS prom_plantas, (AVG(re.num_plantas) * 10000) as plantas_ha, AVG(re.prom_altura) AS prom_altura, AVG(re.prom_nudos) AS prom_nudos, AVG(re.prom_hojas) AS prom_hojas, " +
                        "AVG(re.prom_ramas) AS prom_ramas, AVG(re.prom_atipicas) AS prom_atipicas, AVG(re.prom_enfermas) AS prom_enfermas, AVG(re.prom_arvenses) AS prom_arvenses, AVG(re.prom_hembras_lp) AS prom_hembras_lp, " +
                        "AVG(re.prom_hembras_er) AS prom_hembras_er, AVG(re.prom_machos_lp) AS prom_machos_lp, AVG(re.prom_polinizadas) AS prom_polinizadas  " +
                        " FROM         evaluacion_tecnica et   " +
                        " INNER JOIN        resumen_estacion re ON et.id = re.evaluacion_tecnica_id   " +
                        " WHERE re.evaluacion_tecnica_id = " + id + " " +
                        "GROUP BY  re.evaluacion_tecnica_id";
                break;
        }

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(qry, null);

            if (cursor.moveToFirst()) {
                return cursor;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * ids is a comma-separated list placed inside IN ( ), for example "4,7,9". It returns true
     * when at least one row changed status.
     */
    public boolean updateStatusWithIds(String tabla, String newStatus, String ids) {
        boolean result;

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues content = new ContentValues();
            int rows;

            content.put("status", newStatus);

            rows = db.update(tabla, content, " id IN (" + ids + ")", null);

            db.close();

            result = rows >= 1 ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Resolves a question's options through two relation tables: concept to option group, then
     * group to options. The tabs in the text are only whitespace. The Cursor starts on its first
     * option, or null is returned.
     */
    public Cursor getOpcionesPorPregunta(String conceptoId) {
        Cursor cursor = null;
        String qry = "  \tSELECT   " +
                "\t\tco.id,   " +
                "\t\tco.name   " +
                "\tFROM   " +
                "\t\tcat_opciones co  " +
                "\t    \tINNER JOIN rel_grupos_opciones_opciones rgoo on co.id = rgoo.opcion_id  " +
                "\t\t\tINNER JOIN rel_conceptos_grupos_opciones rcgo on rgoo.grupo_opcion_id = rcgo.grupo_opcion_id  " +
                "\t\t\tWHERE rcgo.concepto_id = " + conceptoId;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(qry, null);

            if (cursor.moveToFirst()) {
                return cursor;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Lists the options of one option group directly through the group-to-option relation,
     * positioned on the first row or null.
     */
    public Cursor getOpcionesPorGrupoID(String grupoId) {
        Cursor cursor = null;
        String qry = "  \tSELECT   " +
                "\t\tco.id,   " +
                "\t\tco.name   " +
                "\tFROM   " +
                "\t\tcat_opciones co  " +
                "\t    \tINNER JOIN rel_grupos_opciones_opciones rgoo on co.id = rgoo.opcion_id  " +
                "\t\t\tWHERE rgoo.grupo_opcion_id = " + grupoId;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(qry, null);

            if (cursor.moveToFirst()) {
                return cursor;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Counts the answer's rows with status 1 or 2 and adds one, giving the next sequence number; 3
     * existing rows give 4. It returns -1 when the query fails.
     */
    public int getCuentaPorEncuesta(String run_id) {
        int cuenta = -1;
        String qry = "SELECT COUNT(*) AS numero FROM " + Constants.table1 + " " +
                "WHERE respuesta_id = " + run_id + " " +
                "AND status IN (1,2) ";
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(qry, null);

            cuenta = 0;

            if (cursor.moveToFirst()) {
                cuenta = cursor.getInt(cursor.getColumnIndex("numero"));
            }

            cuenta++;
        } catch (SQLiteException e) {
            cuenta = -1;
            e.printStackTrace();
        }

        return cuenta;
    }

    /**
     * Takes the highest secuencial_detalle among the answer's active detail rows and adds one, so
     * a highest value of 5 gives 6. The cursor closes itself through try-with-resources. A failure
     * inside getReadableDatabase is not caught.
     */
    public int getCuentaPorBitacora(String run_id) {
        int cuenta = -1;
        String qry = "SELECT MAX(secuencial_detalle) AS numero FROM " + Constants.table2 + " " +
                "WHERE respuesta_id = " + run_id + " " +
                "AND status > 0 ";

        SQLiteDatabase db = this.getReadableDatabase();

        try (Cursor cursor = db.rawQuery(qry, null)) {
            cuenta = 0;
            if (cursor.moveToFirst()) {
                cuenta = cursor.getInt(cursor.getColumnIndex("numero"));
            }

            ++cuenta;
        } catch (SQLiteException e) {
            cuenta = -1;
            e.printStackTrace();
        }

        return cuenta;
    }

    /**
     * whereClause is the bare condition. It returns true only when exactly one row was deleted, so
     * deleting several rows at once reports false.
     */
    public boolean deleteFromTable(String table, String whereClause) {
        boolean correcto;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            int ret = db.delete(table, whereClause, null);
            db.close();
            correcto = (ret == 1 ? true : false);
        } catch (Exception e) {
            e.printStackTrace();
            correcto = false;
        }
        return correcto;
    }

    /**
     * Builds one INSERT ... SELECT ... UNION ALL SELECT ... statement. Columns come from the first
     * row's keys in its iteration order. Each row supplies values for those keys, with fixedvals
     * taking priority. For rows [{a:1,b:x},{a:2,b:y}] and fixed {b:z} the result is "INSERT INTO t
     * (a,b) SELECT '1','z' UNION ALL SELECT '2','z'".
     */
    public boolean insertFromCollection(String table, Collection<Map<String, String>> datos, Map<String, String> fixedvals) {
        boolean correcto = true;
        // The LinkedHashSet keeps the column order captured from the first row, so every later
        // SELECT lists its values in the same order.
        HashSet<String> keys = new LinkedHashSet<>();
        try {
            boolean primero = true;
            String qry = "";
            StringBuilder sb = new StringBuilder();
            String vals = " (";
            sb.append("INSERT INTO ");
            sb.append(table);
            for (Map<String, String> row : datos) {
                qry = " UNION ALL SELECT ";
                if (primero) {
                    for (String campo : row.keySet()) {
                        vals += campo + ",";
                        keys.add(campo);
                    }

                    vals = vals.substring(0, vals.length() - 1);
                    vals += ") ";
                    sb.append(vals);
                    qry = "SELECT ";
                    primero = false;
                }

                for (String key : keys) {
                    if (fixedvals.containsKey(key)) {
                        // Values are escaped and quoted with DatabaseUtils.sqlEscapeString. A key
                        // absent from a later row goes through String.valueOf(null) and is stored
                        // as the four-letter text 'null'.
                        qry += DatabaseUtils.sqlEscapeString(String.valueOf(fixedvals.get(key))) + ",";

                    } else {
                        qry += DatabaseUtils.sqlEscapeString(String.valueOf(row.get(key))) + ",";
                    }

                }
                sb.append(qry.substring(0, qry.length() - 1));
            }
            Log.d("INSERT:", "-->" + sb.toString());
            // execute closes the handle and reports only whether execSQL threw. An empty
            // collection leaves just "INSERT INTO t", which fails and returns false.
            correcto = this.execute(sb.toString());

        } catch (Exception e) {
            correcto = false;
            e.printStackTrace();
        }

        return correcto;
    }

    public boolean updateMainWithDetail(String idCabecera) {
        return true;
    }

}// DBHelper
