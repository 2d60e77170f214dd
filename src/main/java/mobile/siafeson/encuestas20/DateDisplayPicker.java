/*
 * A text view that opens a date picker when tapped. The picker starts on the date already in the
 * text if it parses as year-month-day separated by dashes, and on today if the text is empty. The
 * chosen date is written back zero-padded in the same dash format, so each later tap reopens on
 * it.
 */
package mobile.siafeson.encuestas20;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Calendar;

public class DateDisplayPicker extends AppCompatTextView implements DatePickerDialog.OnDateSetListener {
    private Context _context;

    public DateDisplayPicker(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        _context = context;
        setAttributes();
    }

    public DateDisplayPicker(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        setAttributes();
    }

    public DateDisplayPicker(final Context context) {
        super(context);
        _context = context;
        setAttributes();
    }

    /**
     * All three constructors call this, so the click behaviour applies however the view is
     * created. A later setOnClickListener call replaces it.
     */
    private void setAttributes(){

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog();
            }
        });
    }

    private void showDateDialog(){
        Calendar newCalendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = null;
        String txt_date = this.getText().toString();

        if(txt_date.compareTo("") == 0) {
            datePickerDialog = new DatePickerDialog(_context,this,newCalendar.get(Calendar.YEAR),newCalendar.get(Calendar.MONTH),newCalendar.get(Calendar.DAY_OF_MONTH));
        } else {
            // DatePickerDialog months are zero-based, so a text month of 3 is passed as 2. A
            // non-numeric part or fewer than three parts throws, the dialog stays null, and
            // nothing is shown.
            try {
                String [] values = txt_date.split("-");
                datePickerDialog = new DatePickerDialog(_context, this, Integer.valueOf(values[0]) , Integer.valueOf(values[1]) -1 , Integer.valueOf(values[2]));
            } catch(Exception e){
                e.printStackTrace();
            }

        }

        if (datePickerDialog != null) {
            datePickerDialog.show();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The test is made on the zero-based month, before adding 1: 8 becomes "09" and 9 becomes
        // "10". Days under 10 also get a leading zero.
        String month  = monthOfYear < 9 ? "0" + (monthOfYear + 1) : (monthOfYear + 1) + "";
        String day = dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth + "";
        this.setText(String.format("%s-%s-%s",year,month,day));
    }
}
