/*
 * Dialog for choosing a report period through two date labels, each of which opens a
 * DatePickerDialog. The picked dates are stored in dateFrom and dateTill. The OK and cancel
 * buttons report to the caller's listener, which reads the range through getDateFrom and
 * getDateTill, widened to the start and end of their days. dateFrom must be set with setMinDate
 * before show or the From picker runs, because both read it with no default; show defaults
 * dateTill to the current time.
 */
package com.obnoria.erp.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.obnoria.erp.helpers.StyleHelper;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.liteerp.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ReportPeriodDialog extends Dialog {

    private Date dateFrom;
    private Date dateTill;

    public ReportPeriodDialog(Context context, DialogInterface.OnClickListener listener) {
        super(context, StyleHelper.getDialogTheme());
        setContentView(R.layout.dialog_report_period);
        setTitle(context.getResources().getText(R.string.select_period));

        findViewById(R.id.tw_date_from).setOnClickListener(this::onFromDateClick);
        findViewById(R.id.tw_date_to).setOnClickListener(this::onTillDateClick);
        // OK only notifies the listener with BUTTON_POSITIVE and does not dismiss, so closing the
        // dialog is left to the listener.
        findViewById(R.id.btn_ok).setOnClickListener(v -> {
            if(listener != null)
                listener.onClick(this, DialogInterface.BUTTON_POSITIVE);
        });
        findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            // Cancel closes the dialog first and then notifies the listener with BUTTON_NEGATIVE.
            ReportPeriodDialog.this.cancel();

            if(listener != null)
                listener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
        });
    }

    private final DatePickerDialog.OnDateSetListener mFromDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The date is taken from the picker at local midnight. The month is zero-based, as
            // Calendar expects.
            GregorianCalendar calendar = new GregorianCalendar(view.getYear(), view.getMonth(), view.getDayOfMonth());
            dateFrom = new Date(calendar.getTimeInMillis());
            TextView tv = (TextView) findViewById(R.id.tw_date_from);
            tv.setText(Utils.getUnderLineText(Utils.getStringDate_D_M_Y(dateFrom.getTime())));
        }
    };

    private final DatePickerDialog.OnDateSetListener mTillDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Same as the From listener, but it stores dateTill and updates the "to" label.
            GregorianCalendar calendar = new GregorianCalendar(view.getYear(), view.getMonth(), view.getDayOfMonth());
            dateTill = new Date(calendar.getTimeInMillis());
            TextView tv = (TextView) findViewById(R.id.tw_date_to);
            tv.setText(Utils.getUnderLineText(Utils.getStringDate_D_M_Y(dateTill.getTime())));
        }
    };

    /**
     * Opens the picker on the current dateFrom. The year, zero-based month and day come from a
     * calendar in the default time zone.
     */
    private void onFromDateClick(View sender) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(dateFrom.getTime());
        new DatePickerDialog(getContext(), mFromDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void onTillDateClick(View sender) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(dateTill.getTime());
        new DatePickerDialog(getContext(), mTillDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Sets the initial start date and returns this, so the call can be chained before show.
     */
    public ReportPeriodDialog setMinDate(long timestamp) {
        this.dateFrom = new Date(timestamp);
        return this;
    }

    /**
     * Makes the info label visible with the given text, and also the divider when the layout
     * contains one.
     */
    public void setReportInfo(String reportInfo) {
        TextView textView = (TextView) findViewById(R.id.tw_report_info);

        textView.setText(reportInfo);
        textView.setVisibility(View.VISIBLE);

        View divider = findViewById(R.id.divider);
        if (divider != null) {
            divider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void show() {
        // Only the end date gets a default here; dateFrom must already have come from setMinDate.
        if (dateTill == null)
            dateTill = new Date(System.currentTimeMillis());

        TextView tvDateFrom = (TextView) findViewById(R.id.tw_date_from);
        TextView tvDateTill = (TextView) findViewById(R.id.tw_date_to);

        tvDateFrom.setText(Utils.getUnderLineText(Utils.getStringDate_D_M_Y(dateFrom.getTime())));
        tvDateTill.setText(Utils.getUnderLineText(Utils.getStringDate_D_M_Y(dateTill.getTime())));

        super.show();
    }

    public Date getDateFrom() {
        // Returns a copy, so callers cannot change dateFrom. The deprecated Date setters work in
        // local time, setting 00:00:00 on the same day.
        Date d = new Date(dateFrom.getTime());
        d.setHours(0);
        d.setMinutes(0);
        d.setSeconds(0);
        return d;
    }

    public Date getDateTill() {
        // Sets 23:59:59 so the range covers the whole last day; for example, a till date of the
        // 5th reaches 23:59:59 on the 5th.
        Date d = new Date(dateTill.getTime());
        d.setHours(23);
        d.setMinutes(59);
        d.setSeconds(59);
        return d;
    }
}
