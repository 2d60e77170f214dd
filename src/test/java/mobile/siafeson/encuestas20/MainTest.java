/*
 * Robolectric tests of Main's first screens: the phone-code dialog on a fresh start, the refusal
 * of bad codes, the path with a stored code into Seleccion and the assign-user dialog, the About
 * dialog, and leaving through the drawer or the back button. Each test gets a fresh Main from
 * App.start, which also resets the static Constants, so the tests do not depend on their order.
 * typeCode fills the dialog's code field and presses OK, then idles the looper so the click's
 * effects are in place before the assertions.
 */
package mobile.siafeson.encuestas20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private static void typeCode(AlertDialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.txt_imei)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
    }

    @Test
    public void firstStartAsksForThePhoneCodeThenOpensSeleccion() throws Exception {
        Main main = App.start(null);
        // With null no code is stored, so the first dialog Main shows is the code dialog.
        AlertDialog dialog = (AlertDialog) App.dialog();
        assertTrue(dialog.isShowing());

        // A 15-digit numeric code is accepted, stored and closes the dialog.
        typeCode(dialog, "356938035643809");

        assertFalse(dialog.isShowing());
        assertEquals("356938035643809", main.getSharedPreferences("Encuestas", Context.MODE_PRIVATE).getString("PHONE_CODE", null));
        String screen = App.texts(main.getWindow().getDecorView());
        // The first visible text of the window is the toolbar title, so Seleccion is the screen
        // shown.
        assertTrue(screen, screen.startsWith("Encuestas - Selección\n"));
        // No catalogs have been synced, so Seleccion shows the empty-location hint next to its
        // buttons.
        assertTrue(screen, screen.contains("Esperando posición GPS…\nNo hay ubicaciones; sincronice los catálogos\nLeer QR\nListar todos\nEncuesta libre"));
    }

    @Test
    public void aShortOrNonNumericCodeIsRefused() throws Exception {
        Main main = App.start(null);
        AlertDialog dialog = (AlertDialog) App.dialog();
        // One code is 13 digits and the other has a letter; because a refusal keeps the same
        // dialog open, the loop can type into it again.
        for (String code : new String[]{"1234567890123", "35693803564380A"}) {
            typeCode(dialog, code);
            assertTrue(dialog.isShowing());
            assertEquals(main.getString(R.string.msg_verifique_imei), App.alert());
        }
        assertFalse(main.getSharedPreferences("Encuestas", Context.MODE_PRIVATE).contains("PHONE_CODE"));
    }

    @Test
    public void withAStoredCodeSeleccionOpensAndAssignUserShowsTheCode() throws Exception {
        Main main = App.start("356938035643809");
        // With a stored code no dialog comes first and content_frame already holds Seleccion.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Seleccion);

        App.nav(main, R.id.nav_assign_user);
        EditText code = App.dialog().findViewById(R.id.txt_imei);
        assertEquals("356938035643809", code.getText().toString());
        // The field shows the stored code but is disabled, so the code cannot be changed from this
        // dialog.
        assertFalse(code.isEnabled());
    }

    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        Main main = App.start("356938035643809");
        App.nav(main, R.id.nav_about);
        String about = App.texts(App.dialog().getWindow().getDecorView());
        assertTrue(about, about.contains("Encuestas versión 2.0"));
    }

    @Test
    public void exitAndBackWithConfirmationCloseTheApp() throws Exception {
        Main main = App.start("356938035643809");
        App.nav(main, R.id.nav_exit);
        // The drawer's exit item finishes at once, with no confirmation.
        assertTrue(main.isFinishing());

        // A new start, because the first activity is already finishing.
        main = App.start("356938035643809");
        main.onBackPressed();
        AlertDialog confirm = (AlertDialog) App.dialog();
        assertEquals(main.getString(R.string.msg_salir), ((android.widget.TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // The negative button only closes the confirmation and Main stays open.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.idle();
        assertFalse(main.isFinishing());
        // Each back press builds a new confirmation, and its positive button finishes Main.
        main.onBackPressed();
        ((AlertDialog) App.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertTrue(main.isFinishing());
    }
}
