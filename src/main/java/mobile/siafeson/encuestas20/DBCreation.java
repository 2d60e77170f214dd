/*
 * Supplies the SQLite schema for the survey app. tables gives an ordered list of sixteen table
 * names, and getDeclarations maps each name to a CREATE TABLE IF NOT EXISTS statement. Only
 * fifteen statements are defined: concentrado is listed but has no entry, so looking it up in the
 * map returns null.
 */
package mobile.siafeson.encuestas20;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that implements the structure of SQLite DB Tables
 */
public class DBCreation {

    /**
     * Stays null until getDeclarations runs. Each call swaps in a new HashMap, so a map obtained
     * earlier is no longer the one held here.
     */
    public Map<String, String> declarations;

    /**
     * This array is the only ordered list of tables, in alphabetical order. The HashMap from
     * getDeclarations gives no defined iteration order.
     */
    public String[] tables = new String[]{
            "app_rel_concepto_control",
            "cat_conceptos",
            "cat_encuestas",
            "cat_grupos_opciones",
            "cat_opciones",
            "cat_predios",
            "cat_preguntas",
            "cat_respuestas_tipos",
            "concentrado",
            "rel_conceptos_grupos_opciones",
            "rel_encuestas_preguntas",
            "rel_encuestas_users",
            "rel_grupos_opciones_opciones",
            "rel_preguntas_conceptos",
            "respuestas",
            "respuestas_detalle"
    };

    public Map<String, String> getDeclarations() {
        declarations = new HashMap<>();

        // IF NOT EXISTS lets these statements run again safely, but it leaves an existing table as
        // it is, so new columns are not added to it. The updated column is filled with
        // CURRENT_TIMESTAMP only when an insert omits it, not on later updates. created has no
        // default and must be supplied.
        declarations.put("app_rel_concepto_control", " CREATE TABLE IF NOT EXISTS " + "app_rel_concepto_control" + "(id  INTEGER  PRIMARY KEY ,concepto_id  INTEGER ,control_id  TEXT ,config_helper_1  INTEGER ,config_helper_2  INTEGER ,status  INTEGER ,created  DATETIME ,updated  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP)");
        // In SQLite, an INTEGER PRIMARY KEY is an alias for rowid, so an insert that omits id gets
        // the next rowid assigned.
        declarations.put("cat_conceptos", " CREATE TABLE IF NOT EXISTS " + "cat_conceptos" + "(id  INTEGER  PRIMARY KEY ,name  TEXT ,respuesta_tipo_id  INTEGER ,status  INTEGER ,created  DATETIME ,updated  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP)");
        declarations.put("cat_encuestas", " CREATE TABLE IF NOT EXISTS " + "cat_encuestas" + "(id  INTEGER  PRIMARY KEY ,name  TEXT ,descripcion  TEXT ,fecha_inicio  TEXT ,fecha_fin  TEXT ,status  INTEGER ,created  DATETIME ,updated  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP)");
        declarations.put("cat_grupos_opciones", " CREATE TABLE IF NOT EXISTS " + "cat_grupos_opciones" + "(id  INTEGER  PRIMARY KEY ,name  TEXT ,status  INTEGER ,created  DATETIME ,updated  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP)");
        declarations.put("cat_opciones", " CREATE TABLE IF NOT EXISTS " + "cat_opciones" + "(id  INTEGER  PRIMARY KEY ,name  TEXT ,status  INTEGER ,created  DATETIME ,updated  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP)");
        // Unlike the other tables, cat_predios has no created or updated columns. Its columns are
        // the fld_ubicacion_* names in Constants.
        declarations.put("cat_predios", " CREATE TABLE IF NOT EXISTS " + "cat_predios" + "(id  INTEGER  PRIMARY KEY ,name  TEXT ,latitud  REAL ,longitud  REAL ,status  INTEGER)");
        declarations.put("cat_preguntas", " CREATE TABLE IF NOT EXISTS " + "cat_preguntas" + "(id  INTEGER  PRIMARY KEY ,name  TEXT ,status  INTEGER ,created  DATETIME ,updated  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP)");
        declarations.put("cat_respuestas_tipos", " CREATE TABLE IF NOT EXISTS " + "cat_respuestas_tipos" + "(id  INTEGER  PRIMARY KEY ,name  TEXT ,status  INTEGER ,created  DATETIME ,updated  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP)");
        declarations.put("rel_conceptos_grupos_opciones", " CREATE TABLE IF NOT EXISTS " + "rel_conceptos_grupos_opciones" + "(id  INTEGER  PRIMARY KEY ,concepto_id  INTEGER ,grupo_opcion_id  INTEGER ,status  INTEGER ,created  DATETIME ,updated  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP)");
        declarations.put("rel_encuestas_preguntas", " CREATE TABLE IF NOT EXISTS " + "rel_encuestas_preguntas" + "(id  INTEGER  PRIMARY KEY ,encuesta_id  INTEGER ,pregunta_id  INTEGER ,orden  INTEGER ,status  INTEGER ,created  DATETIME ,updated  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP)");
        declarations.put("rel_encuestas_users", " CREATE TABLE IF NOT EXISTS " + "rel_encuestas_users" + "(id  INTEGER  PRIMARY KEY ,encuesta_id  INTEGER ,user_id  INTEGER ,status  INTEGER ,created  DATETIME ,updated  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP)");
        declarations.put("rel_grupos_opciones_opciones", " CREATE TABLE IF NOT EXISTS " + "rel_grupos_opciones_opciones" + "(id  INTEGER  PRIMARY KEY ,grupo_opcion_id  INTEGER ,opcion_id  INTEGER ,orden  INTEGER ,status  INTEGER ,created  DATETIME ,updated  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP)");
        declarations.put("rel_preguntas_conceptos", " CREATE TABLE IF NOT EXISTS " + "rel_preguntas_conceptos" + "(id  INTEGER  PRIMARY KEY ,pregunta_id  INTEGER ,concepto_id  INTEGER ,orden  INTEGER ,status  INTEGER ,created  DATETIME ,updated  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP)");
        // Column names follow Constants: imei is nomIMEI, fecha_hora_sat is nomHoraSat,
        // fecha_hora_cel is nomFechaHora, and predio_id is col_ubicacion_id.
        declarations.put("respuestas", " CREATE TABLE IF NOT EXISTS " + "respuestas" + "(id  INTEGER  PRIMARY KEY ,encuesta_id  INTEGER ,user_id  INTEGER ,imei  TEXT ,latitud  REAL ,longitud  REAL ,accuracy  REAL ,distancia_qr  REAL ,fecha  TEXT ,fecha_hora_sat  DATETIME ,fecha_hora_cel  DATETIME ,id_bd_cel  INTEGER ,predio_id  INTEGER ,valido  INTEGER ,method  INTEGER ,status  INTEGER ,created  DATETIME ,updated  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP)");
        // valor is TEXT, so every answer is stored as text whatever its concept's type.
        // respuesta_id links a row to respuestas, and concepto_id links it to cat_conceptos.
        declarations.put("respuestas_detalle", " CREATE TABLE IF NOT EXISTS " + "respuestas_detalle" + "(id  INTEGER  PRIMARY KEY ,respuesta_id  INTEGER ,concepto_id  INTEGER ,valor  TEXT ,id_bd_cel  INTEGER ,method  INTEGER ,valido  INTEGER ,status  INTEGER ,created  DATETIME ,updated  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP)");

        return declarations;
    }

    /**
     * Returns the field's own array, so a caller that changes an element changes it for this
     * instance too.
     */
    public String[] getTables() {
        return tables;
    }

}
