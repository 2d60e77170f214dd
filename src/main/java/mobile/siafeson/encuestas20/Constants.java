/*
 * Holds the app's configuration and its shared runtime state as static fields of a class that
 * cannot be instantiated. Server endpoints are built from one base URL; table, column and QR field
 * names line up with the schema in DBCreation. Most fields are not final, so they act as global
 * state that any class in the package can read and overwrite. The maps, UI references and json
 * start as null and must be assigned before use. Static fields initialize in textual order, so a
 * field built from another must be declared after it.
 */
package mobile.siafeson.encuestas20;

import android.location.LocationListener;
import android.location.LocationManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

/**
 * Constants
 * <p>
 * Clase que contiene las definiciones de los elementos de configuracion de la aplicacion
 */
final class Constants {


    /*TODO: Configurar cada campo*/

    //app info

    static final String HOST = "surveys.example"; //sin http:// ni https://
    /**
     * Every SYS_URL_* below is this base plus a path, so the trailing slash must stay; without it,
     * "mobile.php" and "encuestas20" would run together. The system property encuestas.server
     * replaces it, to point the app at another server (such as the stand-in in stubs/).
     */
    static final String MAIN_CONTROLLER_URL = System.getProperty("encuestas.server", "https://surveys.example/mobile.php/");
    /**
     * Each endpoint is concatenated once, when the class loads, so setting encuestas.server after
     * Constants is first touched does not change these URLs.
     */
    static final String SYS_URL_ASSIGN_USER = MAIN_CONTROLLER_URL + "encuestas20/associate_user";
    static final String SYS_URL_CHECK_IMEI = MAIN_CONTROLLER_URL + "encuestas20/check_imei";
    static final String SYS_URL = MAIN_CONTROLLER_URL + "encuestas20/guarda_detalle";
    static final String SYS_URL_UPDTABLE = MAIN_CONTROLLER_URL + "encuestas20/update_table";
    static final String SYS_URL_UPDTABLEUBIC = MAIN_CONTROLLER_URL + "encuestas20/update_table_ubicaciones";
    static final String SYS_URL_UF = MAIN_CONTROLLER_URL + "encuestas20/upload_file";
    static final String SYS_URL_FOTO = MAIN_CONTROLLER_URL + "encuestas20/guarda_foto";

    static final String SYS_APP_NAME = "Encuestas";
    static final String SYS_CONTROLLER_NAME = "encuestas20";


    static final String sett_field_for_register = "REGISTERED_WITH_CODE";
    static final String sett_field_for_user_id = "REGISTERED_WITH_CODE";
    static final String sett_field_for_user_name = "REGISTERED_WITH_CODE";
    static final String sett_field_for_phone = "PHONE_CODE";

    /*todo: definir como funciona: GPS_PROVIDER o NETWORK_PROVIDER*/
    static final String GPSProv = LocationManager.GPS_PROVIDER;


    /**
     * Names the cat_predios table from DBCreation. Its name, latitud and longitud columns are the
     * fld_ubicacion_* names below, and its key column is fld_ubicacion_id, taken from nomIdentif.
     */
    static final String cat_ubicaciones_name = "cat_predios";

    static final String remote_fld_record_id = "id";

    static final String fld_catalogo_name = "name";
    static final String fld_tipo_ubicacion = "tipo_up_id";
    static final String fld_tipo_ubicacion_name = "tipo_ubic";
    static final String fld_ubicacion_name = "name";
    static final String fld_ubicacion_lat = "latitud";
    static final String fld_ubicacion_lon = "longitud";

    /**
     * col_ubicacion_id and col_id_principal match the predio_id column of respuestas and the
     * respuesta_id column of respuestas_detalle. The latter is how a detail row points to its
     * parent answer.
     */
    static final String campo_fecha = "fecha";
    static final String col_secuencial = "secuencial_detalle";
    static final String col_ubicacion_id = "predio_id";
    static final String col_id_principal = "respuesta_id";

    static String MyIMEI = "";

    static final String IMEITBD = "IMEI-TO-BE-DEFINED";

    /*parametros*/

    static int method = 0;
    static boolean debug = false;
    static boolean isDebuggable = false;


    /*TODO: Base de datos*/
    static final String SQLITE_DB_NAME = "db_Encuestas"; //cambiar por el nombre deseado
    static final int SQLITE_DB_VERSION = 11;

    /**
     * These UI references and maps have no initializer, so they hold null until other code assigns
     * them; reading one before then gives null.
     */
    static AppCompatActivity app;
    static Menu mainMenu;
    static MenuItem selectedItem;
    static FragmentManager appFM;
    static TabHost mTab;
    static Map<Object, Integer> MAP_FR_NAV;
    static Map<Object, String> MAP_FR_TITLES;
    static Map<Object, Fragment> MAP_FR;
    static Map<String, Integer> MAP_APP_IDS;
    static Map<String, String> mapCatalogosID;


    static Map<String, HashSet<Integer>> MAP_APP_IDS_HASH;

    static Map<String, Map<String, Map<String, String>>> MAP_APP;

    static Map<Integer, Integer> MAP_CONTROLS_IDS;

    static Map<String, Integer> MAP_TABLA_CUENTA;

    static Map<Integer, String> MAP_ID;

    static Map<String, String> MAP_CAMBIA_NOMBRE;


    static Map<Integer, Map<String, String>> MAP_SEGUIMIENTO;
    static Map<Integer, Integer> MAP_VERIFICACIONES;

    static Map<Integer, String> MAP_OBSERVACIONES;
    static Map<Integer, String> MAP_ID_OBSERVACIONES;
    static Map<Integer, String> MAP_RECOMENDACIONES;
    static Map<Integer, String> MAP_ID_RECOMENDACIONES;

    /**
     * Tab ids run from 0 (tab_seleccion) to 8 (tab_muestreo), with no two sharing a value.
     */
    static final int tab_registro = 1;
    static final int tab_subir_datos = 2;
    static final int tab_seguimiento = 3;
    static final int tab_revision = 4;
    static final int tab_resumen = 5;
    static final int tab_formulario = 6;
    static final int tab_seleccion = 0;
    static final int tab_sync = 7;
    static final int tab_muestreo = 8;



    /**
     * Area bounds span 0.0001 to 800.0.
     */
    static final double minSuperficie = 0.0001;
    static final double maxSuperficie = 800.0;

    static final int numeroDeCatalogos = 3;
    static final int numeroDeTablasTotales = 9;

    /**
     * Only the array references are final. The arrays are created with the counts above, start
     * with every slot null, and their elements can still be replaced.
     */
    static final String[] DB_CATALOGOS = new String[numeroDeCatalogos];
    static final String[] DB_TABLES = new String[numeroDeTablasTotales];

    /**
     * Sentinel starting values. At -9999, lastLatitud and lastLongitud lie outside any real
     * latitude (±90) or longitude (±180), so an untouched value cannot pass for a real fix.
     */
    static final int initIntVal      = -1;
    static final String initStringVal = "";
    static final double initDoubleVal = -9999;

    static boolean cat_ubicaciones = true;

    static int table_id = 0;


    static int tab_count = 6;
    static int tab_active = 0;


    static double distLat = 5000, distLon = 5000;
    static double lastLatitud = initDoubleVal, lastLongitud = initDoubleVal, lastAccuracy = initDoubleVal;

    /**
     * Both ids start at -1, the same value as initIntVal.
     */
    static long ubicacion_id = -1, main_id = -1;

    static long mTimeInterval = 10 * 1000; // cada 10 segundos

    static final int REQUEST_CODE_USER_ASSIGN = 700;

    static final int permsRequestCode = 888; // codigo de solicitud de permisos


    static int numeroDeRegistros = 100;
    static int numeroDePlantas = 5;
    static int numeroDeLineas = 10;
    static int numeroDeEstaciones = 30;

    static int ubicacion_tipo_sitio_id = -1, ubicacion_zona_id = -1;
    static float ubicacion_lat = -1, ubicacion_lon = -1;



    static String ubic_name = "", ubicacion_tipo_name = "";


    static String[] catalogos = new String[numeroDeCatalogos];

    static boolean hasGPS = false;
    static boolean hasFix = false;
    static boolean hasAccuracy = false;

    static boolean isAskingPermissions = false;
    static boolean hasAllPerms = false;

    static LocationListener mlocListener;
    static LocationManager mlocManager;


    static boolean isAskingIMEI = false;


    static final Float MIN_ACCURACY = 100F;

    static final int numDiasRegValido = 3;
    static Toast mToast, lastMToast;


    static boolean registrosObligados = true;

    static int wbFontSize = 12;


    /**
     * Nombre de campos de posicion y registro
     */

    static String nomIdentif = "id", nomLatitud = "latitud", nomLongitud = "longitud", nomAccuracy = "accuracy";
    static String nomPrecision = "accuracy", nomDistancia = "distancia_qr";
    /**
     * Double-brace initialization builds an anonymous HashSet subclass holding copies of the four
     * name strings, read at class load. Reassigning nomLatitud or nomDistancia later leaves the
     * set unchanged. Its members match the latitud, longitud, accuracy and distancia_qr columns of
     * respuestas.
     */
    static HashSet<String> HS_POSITION = new HashSet<String>(){{ add(nomLatitud);add(nomLongitud);add(nomAccuracy);add(nomDistancia); }};
    static String nomHoraSat = "fecha_hora_sat", nomFecha = "fecha", nomFechaHora = "fecha_hora_cel";
    static String nomCreated = "created", nomUpdated = "updated", nomStatus = "status", nomStatusNum = "status_num";
    static String nomIMEI = "imei";

    // se inicializa despues de nomIdentif
    static final String fld_ubicacion_id = Constants.nomIdentif;



    /**
     * Posiciones de los campos en el texto QR
     */

    static final int qrNamePosition = 1;
    /**
     * The positions used are 0 through 6 and 8, with 7 left unused. A QR text needs at least nine
     * fields for qrEspecieNamePosition to point at one.
     */
    static final int qrLatitudPosition = 3, qrLongitudPosition = 4;
    static int qrHospederoID = -1;

    static final int qrIDPosition = 0;
    static final int qrActividadNamePosition = 2;
    static final int qrEspecieNamePosition = 8;

    static final int qrTipoUbicacionIdPosition = 5;
    static final int qrTipoUbicacionNamePosition = 6;


    static String qrRawText = "";
    static final String param_qr_user_text = "qr_text";




    static String qrAvionName = "";

    static int qrPilotoID = -1;
    static int qrAvionID = -1;
    static String qrPilotoNombre = "";
    static String qrPilotoPaterno = "";
    static String qrPilotoMaterno = "";
    static String qrHospederoName = "";

    static String qrActividadName = "";
    static String qrEspecieName = "";
    static int qrEspecieID = -1;

    /**
     * The names match the respuestas and respuestas_detalle tables in DBCreation. Detail rows link
     * to their parent through col_id_principal.
     */
    static String table1 = "respuestas", table2 = "respuestas_detalle";

    static String QR_Name = "";


    static int valMaxInput = 10000;

    static float valorReferencia = 23;


    static HashSet<String> MAP_IMAGES;


    static HashSet<String> HASH_OMITIR_DETALLE;
    static Map<String, String> MAP_REG;
    static Map<String, String> MAP_REG_DET;
    static Map<String, String> MAP_GPS;

    /**
     * Holds no object until code in the package assigns one.
     */
    static JSONObject json = null;

    /**
     * A private constructor, so the class is used only through its static members.
     */
    private Constants() {}

}
