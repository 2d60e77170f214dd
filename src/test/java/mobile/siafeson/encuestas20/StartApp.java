package mobile.siafeson.encuestas20;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (not part of the test run): opens Main as a phone would and prints
 * the visible texts of the screen it shows. With -Dcodigo=NNN that phone code is typed into the
 * code dialog and saved, as a new user would, and the next screen is printed too. With
 * -Dsincronizar the catalogs are then synced from the server (drawer "sync" and its button) and
 * Selección is printed again.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static void print(Main main) {
        System.out.println("----- screen");
        System.out.print(App.texts(main.getWindow().getDecorView()));
        if (App.dialog() != null && App.dialog().isShowing()) {
            System.out.println("----- dialog");
            System.out.print(App.texts(App.dialog().getWindow().getDecorView()));
        }
    }

    @Test
    public void start() throws Exception {
        Main main = App.start(null);
        print(main);
        String codigo = System.getProperty("codigo");
        if (codigo != null && App.dialog() != null && App.dialog().isShowing()) {
            ((EditText) App.dialog().findViewById(R.id.txt_imei)).setText(codigo);
            ((AlertDialog) App.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            App.idle();
            print(main);
        }
        if (System.getProperty("sincronizar") != null) {
            ServerJobsTest.sync(main);
            System.out.println("----- alert: " + App.alert());
            App.nav(main, R.id.nav_seleccion);
            print(main);
        }
    }
}
