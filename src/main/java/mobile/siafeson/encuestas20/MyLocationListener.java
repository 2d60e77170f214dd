/*
 * Receives location updates and pushes each fix to three coordinate views, to the caller's map as
 * fixed-precision strings, and to static Constants fields. Each fix's accuracy is checked against
 * Constants.MIN_ACCURACY, and the Registro form is enabled or disabled to match. When buscar is
 * set, it lists nearby stored points, and tapping one loads it through the Seleccion fragment.
 * When a location is selected, it shows the distance and direction to it. The Constants flags
 * hasGPS, hasFix and hasAccuracy are shared state set here for the rest of the app.
 */
package mobile.siafeson.encuestas20;

import android.content.Context;
import android.database.Cursor;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class MyLocationListener implements LocationListener {

    TextView txtLat, txtLon, txtPrec, txtInfo, txtDist;
    ListView mList;
    Map<String, String> map;

    long mLastLocationMillis;
    Location mLastLocation;

    Context cntxt;
    /**
     * Replaced by 100000 in noGPS, which the constructor calls, and by each fix's accuracy
     * afterwards.
     */
    float accuracy = 10000;
    /**
     * Rows built by func.fillList for the list view. Column 0 of a row holds the location id that
     * the click handler parses.
     */
    String arr[][];
    String arr2[][][];

    DBHelper dbH;
    /**
     * Display format with up to five decimals, using the device locale's symbols.
     */
    DecimalFormat format = new DecimalFormat("#.#####");

    FuncionesGenerales func;
    Method fn;
    SimpleDateFormat formatFecha = new   SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");

    boolean buscar = false;

    DecimalFormat format3       = new DecimalFormat("#,###,###.##");
    /**
     * The map formatters use English symbols so the decimal mark is '.', which lets getDistance
     * parse map values with Double.valueOf. They round DOWN; for example, formatter2 turns
     * 12.34567 into "12.3456".
     */
    DecimalFormat formatter     = new DecimalFormat("#.##############", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    DecimalFormat formatter2    = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    DecimalFormat formatter3    = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

    public MyLocationListener( Context context, TextView txtLatitud, TextView txtLongitud,
                               TextView txtPrecision, TextView txtDistancia,
                               ListView mLista, boolean buscar_puntos,
                               Map<String, String> mapReg, TextView txtInf )
    {

        cntxt = context;

        func    = new FuncionesGenerales( cntxt );
        dbH     = new DBHelper( cntxt, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION );

        txtLat  = txtLatitud;
        txtLon  = txtLongitud;
        txtPrec = txtPrecision;
        txtDist = txtDistancia;
        txtInfo = txtInf;

        buscar = buscar_puntos;
        map    = mapReg;

        mList = mLista;

        formatter.setRoundingMode( RoundingMode.DOWN );
        formatter2.setRoundingMode( RoundingMode.DOWN );
        formatter3.setRoundingMode( RoundingMode.DOWN );

        // Starts with blank views, cleared flags and a waiting message. txtInfo and the three
        // coordinate views are required, while txtDist and mList may be null.
        noGPS( cntxt.getString( R.string.msg_esperando_posicion ) );

    }

    @Override
    public void onLocationChanged(Location location) {
        if( location == null )
            return;

        try {

            Constants.hasGPS = true;
            Constants.hasFix = true;

            // The time of this fix, on the elapsed-realtime clock, is used by onStatusChanged to
            // judge whether the fix is still fresh.
            mLastLocationMillis = SystemClock.elapsedRealtime();
            mLastLocation = location;

            txtLat.setText("" + format.format(location.getLatitude()));
            txtLon.setText("" + format.format(location.getLongitude()));
            txtPrec.setText("" + format.format(location.getAccuracy()));

            accuracy = location.getAccuracy();
            // accuracy must be updated before checkAccuracy, which reads the field rather than the
            // location.
            checkAccuracy();

            Date date = new Date(location.getTime());

            formatFecha.setTimeZone( TimeZone.getTimeZone("GMT") );

            map.put(Constants.nomLatitud, formatter.format(location.getLatitude()));
            map.put(Constants.nomLongitud, formatter.format(location.getLongitude()));
            map.put(Constants.nomPrecision, formatter2.format(location.getAccuracy()));
            // The satellite time is formatted in GMT; the time zone is set again on each fix
            // before formatting.
            map.put(Constants.nomHoraSat, formatFecha.format(date));

            Constants.lastLatitud = location.getLatitude();
            Constants.lastLongitud = location.getLongitude();
            Constants.lastAccuracy = location.getAccuracy();

            // Sólo se buscan puntos cercanos cuando está activado buscar
            if( buscar && mList != null ){

                // try-with-resources closes the cursor. An empty result clears the list rather
                // than leaving stale points.
                try(Cursor rs = dbH.getNearlyPoints(location.getLatitude(), location.getLongitude())) {
                    if(rs.moveToFirst()) {

                        arr = func.fillList(rs, mList, location.getLongitude(), location.getLatitude());

                        // The click handler is replaced on each fix, and it reads the arr field
                        // when clicked, so positions map to the latest rows.
                        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                try{

                                    Constants.ubicacion_id = Integer.valueOf(arr[position][0]);
                                    Constants.method = 1;

                                    Seleccion f;
                                    // Seleccion is looked up by the tab_seleccion key, whereas
                                    // habilitar looks up Registro by its class. A missing or
                                    // mismatched entry throws and is caught below.
                                    f = (Seleccion) Constants.MAP_FR.get(Constants.tab_seleccion);
                                    f.resetRegistro(true);

                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });

                    }else{
                        mList.setAdapter(null);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

            // Distance is computed only once a location id is chosen and neither coordinate holds
            // the -1 sentinel.
            if( txtDist != null && Constants.ubicacion_id > 0 && Constants.ubicacion_lat != -1 && Constants.ubicacion_lon != -1 )
                getDistance(txtDist);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void getDistance( View v ){

        try {

            Location reference = new Location("QR");
            reference.setLongitude(Constants.ubicacion_lon);
            reference.setLatitude(Constants.ubicacion_lat);

            Location locationB = new Location("GPS");
            // Reads back the coordinates just written to the map, which relies on their '.'
            // decimal format.
            locationB.setLongitude( Double.valueOf( map.get(Constants.nomLongitud) ) );
            locationB.setLatitude( Double.valueOf( map.get(Constants.nomLatitud) ) );

            TextView tDist = (TextView) v;
            // bearingTo gives degrees east of true north, in the range -180 to 180, and getOrien
            // turns this into the direction label.
            float angulo = locationB.bearingTo( reference );

            String orien = func.getOrien(angulo);

            // The screen uses grouping and two decimals, e.g. 1234.567 shows as "1,234.57 m." with
            // English symbols. The map gets formatter3's three-decimal, rounded-down value,
            // "1234.567".
            tDist.setText( format3.format( locationB.distanceTo(reference) ) + " m. | Dir: " + orien );

            map.put(Constants.nomDistancia, formatter3.format(locationB.distanceTo(reference)));

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Acts only while the form tab is active and the Registro fragment is visible.
     */
    private void habilitar(boolean b){

        // Acts only while the form tab is active and the Registro fragment is visible.
        if( Constants.tab_active == Constants.tab_formulario ){

            Registro f1;
            f1 = (Registro) Constants.MAP_FR.get(Registro.class);

            if(f1 != null && f1.isVisible()) {
                f1.habilitar(b);
            }

        }

    }

    private void noGPS( String red ) {
        try{
            Constants.hasGPS = false;
            Constants.hasAccuracy = false;
            Constants.hasFix = false;

            // Resets accuracy to its largest starting value, matching the cleared hasAccuracy
            // flag.
            accuracy = 100000;

            txtLon.setText( "" );
            txtLat.setText( "" );
            txtPrec.setText( "" );

            if( txtDist != null )
                txtDist.setText( "" );

            if( mList != null )
                mList.setAdapter( null );

            // Called from the constructor and from onProviderDisabled, each passing the message to
            // show.
            txtInfo.setText(red);

        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void checkAccuracy(){

        try {

            // hasAccuracy is only set true here. It is cleared by noGPS and onProviderEnabled, not
            // by the else branch.
            if (accuracy <= Constants.MIN_ACCURACY) {
                Constants.hasAccuracy = true;
                func.setMsg("", txtInfo );
                habilitar(  true );
            } else {
                func.setMsg(cntxt.getString( R.string.msg_precision ), txtInfo);
                habilitar(  false );
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // The alert, the info line and a disabled form all show that GPS is off. noGPS then writes
        // the same message to txtInfo again.
        func.alert( cntxt.getString( R.string.msg_habilitar_GPS ) );
        func.setMsg( cntxt.getString( R.string.msg_habilitar_GPS ), txtInfo );

        habilitar(  false );
        noGPS( cntxt.getString( R.string.msg_habilitar_GPS ) );

    }

    @Override
    public void onProviderEnabled(String provider) {
        // GPS is back, but no fix or accuracy exists yet, so the form stays as habilitar last left
        // it until the next fix.
        Constants.hasAccuracy = false;
        Constants.hasFix = false;
        Constants.hasGPS = true;

        func.alert( cntxt.getString( R.string.msg_GPS_activado ) );
        func.setMsg( cntxt.getString( R.string.msg_GPS_activado ), txtInfo );
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        switch( status ){
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                Constants.hasFix = true;
                Constants.hasGPS = true;
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                // Example: a fix at elapsed 10000 ms is still fresh at 12500 ms, since 2500 <
                // 3000. At 13500 ms hasFix turns false and the waiting message appears. Before any
                // fix, hasFix is left unchanged.
                if (mLastLocation != null )
                    Constants.hasFix = (SystemClock.elapsedRealtime() - mLastLocationMillis) < 3000;

                if( !Constants.hasFix ){
                    func.setMsg( cntxt.getString( R.string.msg_esperando_posicion ), txtInfo );
                }
                break;
        }
    }

}
