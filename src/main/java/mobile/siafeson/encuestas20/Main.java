/*
 * Hosts the survey app's navigation drawer and decides which fragment fills the screen. onCreate
 * runs the startup checks and builds the UI in onCreate2, either directly or, while permissions
 * are pending, from onRequestPermissionsResult. Drawer selections record the active tab in
 * Constants and swap fragments through func.changeFragment. QR scan results arrive in
 * onActivityResult: a user-assignment scan is sent as a request, and any other scan is stored in
 * Constants and raises change_fragment. Android calls onActivityResult before onResume, so
 * onResume then opens Registro for that scan.
 */
package mobile.siafeson.encuestas20;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Main extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    Context cntxt;
    DBHelper dbH;
    int fr_index=0;
    FuncionesGenerales func;
    /**
     * Set only by a survey QR result in onActivityResult and cleared by onResume once Registro has
     * been shown, so each scan opens the form a single time.
     */
    private boolean change_fragment = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cntxt = this;
        func = new FuncionesGenerales(  cntxt );
        dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);

        // When puedeEjecutar passes but Constants.hasAllPerms is still false, the UI is not built
        // here. onCreate2 then waits for onRequestPermissionsResult.
        if( func.puedeEjecutar( cntxt ) ) {

            if( Constants.hasAllPerms )
                onCreate2();

        }else{

            func.alert("No se ha podido ejecutar la aplicación, por favor intente abrirla de nuevo");
            finish();

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // permsRequestCode is the permission request this activity answers. An empty grantResults
        // array leaves allOk true, so the UI is built in that case too.
        if (requestCode == Constants.permsRequestCode) {
            boolean allOk = true;
            for (int i = 0; i < grantResults.length; i++)
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) allOk = false;

            // Constants.hasAllPerms also lets the UI be built even when some entry in grantResults
            // was refused.
            if (allOk || Constants.hasAllPerms) {

                onCreate2();

            } else {

                // puedeEjecutar is called again for its side effects; its return value is ignored.
                func.alert(getString(R.string.msg_error_no_permissions));
                func.puedeEjecutar(cntxt);

            }

            // Cleared after either outcome, so a later check can ask again.
            Constants.isAskingPermissions = false;

        }
    }

    public void onCreate2(){

        // Lifts every StrictMode thread check for the main thread before the layout and the func
        // calls below run.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.lblOptAbrir, R.string.lblOptCerrar);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The IMEI is kept in Constants for other screens. While isAskingIMEI is set, neither the
        // empty-IMEI finish nor continuarEjecucion runs.
        Constants.MyIMEI = func.getIMEI();

        if( !Constants.isAskingIMEI && ( Constants.MyIMEI == null || Constants.MyIMEI.isEmpty() ) )
            finish();

        if(!Constants.isAskingIMEI )
            func.continuarEjecucion( Main.this );

    }

    @Override
    protected void onResume() {

        try{

            // change_fragment is set by a survey QR scan. The drawer's checked item is cleared
            // because the screen no longer matches any menu entry.
            if( change_fragment ) {

                Registro fr = new Registro();
                func.changeFragment( cntxt, fr);

                if( Constants.selectedItem != null )
                    Constants.selectedItem.setChecked(false);

                change_fragment = false;
            }

            super.onResume();

        }catch( Exception e ){

            e.printStackTrace();

        }

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The first back press only closes an open drawer. Otherwise a yes/no dialog is shown, and
        // its "no" button has a null listener, so it just dismisses.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

            new AlertDialog.Builder(this)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle( getString( R.string.msg_saliendo ) )
                    .setMessage(getString( R.string.msg_salir ))
                    .setPositiveButton( getString( R.string.lbl_si ),
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    finish();
                                }
                            }
                    )
                    .setNegativeButton( getString( R.string.lbl_no ), null).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // No menu is inflated, so the toolbar shows no option items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.setChecked(true);

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.

        if( Constants.selectedItem != null )
            Constants.selectedItem.setChecked(false);

        int id = item.getItemId();
        // The selection is kept in Constants so that the next selection, or onResume after a scan,
        // can uncheck it.
        Constants.selectedItem = item;
        Constants.selectedItem.setChecked(true);

        // Each fragment case sets Constants.tab_active before swapping, so code such as the
        // location listener can tell which tab is on. The default case opens Seleccion but leaves
        // tab_active unchanged.
        switch( id ){

            // Shows func's IMEI setter and keeps this item checked. Like nav_exit, it breaks to
            // the final return true.
            case R.id.nav_assign_user:
                func.show_imei_setter();
                break;

            case R.id.nav_seleccion:
                Seleccion f1 = new Seleccion();
                Constants.tab_active = Constants.tab_seleccion;
                func.changeFragment( cntxt, f1 );
                return true;

            case R.id.nav_subir_datos:
                Subir_datos f4 = new Subir_datos();
                Constants.tab_active = Constants.tab_subir_datos;
                func.changeFragment( cntxt, f4 );
                return true;

            case R.id.nav_revisar:
                Revisar fr = new Revisar();
                Constants.tab_active = Constants.tab_revision;
                func.changeFragment( cntxt, fr );
                return true;

            case R.id.nav_about:
                func.showAbout( cntxt );
                return true;

            case R.id.nav_sync:
                sync_cat f5 = new sync_cat();
                Constants.tab_active = Constants.tab_sync;
                func.changeFragment(cntxt, f5 );
                return true;

            case R.id.nav_exit:
                finish();
                break;

            default:
                Seleccion seleccion = new Seleccion();
                func.changeFragment( cntxt, seleccion );
                return true;
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        try {

            String scanResult;
            List<NameValuePair> parameters;

            // REQUEST_CODE_USER_ASSIGN is the QR scan for assigning a user, and every other code is
            // taken as a survey QR. A null intent makes hasExtra throw, the catch below absorbs it,
            // and the result is ignored.
            switch (requestCode) {
                // 700: QR escaneado para asignar usuario
                case Constants.REQUEST_CODE_USER_ASSIGN:

                    if (!intent.hasExtra("SCAN_RESULT"))
                        return;

                    scanResult = intent.getStringExtra("SCAN_RESULT");

                    // An empty scan is treated the same as a missing extra: the result is dropped.
                    if (scanResult.length() == 0)
                        return;

                    // Request fields are the scanned text, this device's IMEI, the app name and
                    // the current time from func.ahora.
                    parameters = new ArrayList<>();
                    parameters.add(new BasicNameValuePair(Constants.param_qr_user_text, scanResult ));
                    parameters.add(new BasicNameValuePair("IMEI", func.getIMEI() ));
                    parameters.add(new BasicNameValuePair("APP", cntxt.getString(R.string.app_name) ));
                    parameters.add(new BasicNameValuePair("STARTED", func.ahora() ));

                    func.makeRequestAndShowResult(Constants.SYS_URL_ASSIGN_USER, parameters );

                    break;

                default:

                    if (!intent.hasExtra("SCAN_RESULT"))
                        return;

                    scanResult = intent.getStringExtra("SCAN_RESULT");

                    if (scanResult.length() == 0)
                        return;

                    // Method 2 marks the record as coming from a QR scan; MyLocationListener sets
                    // 1 when a nearby point is picked from the list. The raw text is kept for the
                    // form, which onResume opens.
                    Constants.method = 2;
                    Constants.qrRawText = scanResult;

                    change_fragment = true;

                    break;
            }

        }catch (Exception e) {
            e.printStackTrace();
        }

    }
}
