/*
 * Spinner that opens a multi-choice dialog instead of a dropdown and shows the chosen labels as
 * its single entry. setItems must run first: it sets the labels, the values used to preselect, the
 * text shown when everything is chosen, and the listener. Without it performClick returns false
 * and no dialog opens. Three structures stay index-aligned: items (labels), selected (flags) and
 * SelectedItems (checked labels). Both the OK button and a dismissal end in onCancel, which
 * rebuilds the text and notifies the listener.
 */
package mobile.siafeson.encuestas20;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.List;

public class MultiSpinner extends AppCompatSpinner
        implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {

    private List<String> items;
    /**
     * Labels in the order they were checked, not list order. Unchecking removes the first equal
     * label.
     */
    private List<String> SelectedItems;
    private boolean[] selected;
    private String defaultText;
    private MultiSpinnerListener listener;
    private boolean hasSomethingSelected = false;
    Context cntxt;

    public MultiSpinner( Context context) {
        super(context);
        cntxt = context;
    }

    public MultiSpinner( Context context, AttributeSet attrs) {
        super(context, attrs);
        cntxt = context;
    }

    public MultiSpinner( Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        cntxt = context;
    }

    /**
     * which indexes both items and selected, so both must have the same length.
     */
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

        if (isChecked){
            selected[which] = true;
            SelectedItems.add( items.get(which) );
        }else{
            selected[which] = false;
            SelectedItems.remove( items.get(which) );
        }

    }

    /**
     * Runs after OK too, because the OK handler cancels the dialog. A listener must have been set,
     * or the final call fails.
     */
    @Override
    public void onCancel(DialogInterface dialog) {

        // refresh text on spinner
        hasSomethingSelected = false;
        StringBuffer spinnerBuffer = new StringBuffer();
        boolean someUnselected = false;

        for (int i = 0; i < items.size(); i++) {
            if (selected[i] == true) {
                spinnerBuffer.append(items.get(i));
                spinnerBuffer.append(", ");
                hasSomethingSelected = true;
            } else {
                someUnselected = true;
            }
        }

        String spinnerText;
        // Example: with A, B and C listed and A and C checked, the buffer "A, C, " loses its
        // trailing ", " and becomes "A, C". When every item is checked, defaultText is shown
        // instead. The length > 2 guard skips the trim when nothing was appended.
        if (someUnselected) {
            spinnerText = spinnerBuffer.toString();
            if (spinnerText.length() > 2)
                spinnerText = spinnerText.substring(0, spinnerText.length() - 2);
        } else {
            spinnerText = defaultText;
        }

        // With nothing checked, the placeholder string replaces any text built above.
        if( !hasSomethingSelected )
            spinnerText = getContext().getString(R.string.msg_seleccione);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item,
                new String[] { spinnerText });
        setAdapter(adapter);
        listener.onItemsSelected(selected, SelectedItems);

    }

    @Override
    public boolean performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if( items != null) {
            builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected, this);
            builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FuncionesGenerales func = new FuncionesGenerales( cntxt );
                        func.vibra( 75 );
                        // Canceling rather than dismissing routes OK through onCancel, so OK and
                        // back share the same refresh.
                        dialog.cancel();
                    }
                });

            builder.setOnCancelListener(this);
            builder.show();
            return true;
        }else
            return false;
    }

    public void setItems(List<String> items, List<String> values, String selectedValues, String allText,
                         MultiSpinnerListener listener) {

        this.items = items;
        this.defaultText = allText;
        this.listener = listener;

        // selected is sized from values while labels come from items, so both lists must be
        // parallel and of equal length.
        selected = new boolean[values.size()];
        SelectedItems = new ArrayList<String>();
        hasSomethingSelected = false;
        for (int i = 0; i < values.size(); i++){
            selected[i] = false;
        }

        String spinnerText = "";

        // Example: selectedValues "2, 5" against values ["1","2","5"] checks indexes 1 and 2 and
        // shows their labels joined with ", ". Labels follow the order of selectedValues, and
        // values with no match are skipped. Unlike onCancel, this path never shows defaultText.
        if( selectedValues != null && selectedValues.compareTo("") != 0 ){

            String[] valuesSel = selectedValues.trim().split(",");

            for( int j = 0; j < valuesSel.length; j++ ){
                for (int i = 0; i < values.size(); i++){
                    if(valuesSel[j].trim().equals(values.get(i).trim())){

                        selected[i] = true;
                        SelectedItems.add(items.get(i));
                        hasSomethingSelected = true;

                        spinnerText += (spinnerText.equals("") ? "" : ", ") + items.get(i);
                        break;
                    }
                }
            }

        }else{

            spinnerText = getContext().getString(R.string.msg_seleccione_cbo);
        }

        // all text on the spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item,
                new String[] { spinnerText });
        setAdapter(adapter);

    }

    /**
     * Joins the checked labels with commas and no spaces, returning "" when none is checked.
     * Returns null if setItems was never called, since iterating null items throws inside the try.
     */
    public String getSelectedItems(){

        try{
            String res = "";
            int i = 0;
            for( String value : items ){
                if(selected[i]) res += value + ",";
                i = i+1;
            }

            if(res.compareTo("") != 0) res = res.substring(0,res.length()-1);

            return res;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Same walk as getSelectedItems but returns the labels as a list, in list order.
     */
    public List<String> getSelectedItemsList(){

        try{
            List<String> res = new ArrayList<String>();
            int i = 0;
            for( String value : items ){
                if(selected[i]) res.add( value );
                i = i+1;
            }

            return res;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }

    }

    public void setListener( MultiSpinnerListener listener){
        this.listener = listener;
    }

    /**
     * Updated only by setItems and onCancel, so it reflects the last closed dialog, not checks
     * made while the dialog is open.
     */
    public boolean hasSomethingSelected() {
        return hasSomethingSelected;
    }

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected, List<String> SelectedItems );
    }
}
