/*
 * Activity that shows a receipt's text, taken from the intent extra "receipt", and lets the user
 * close, email or print it. Both email and print work from the label's current text. Email parses
 * the receipt number from it, loads the customer address stored for that number, and hands
 * everything to Receipt.sendEmail. Print picks a formatter by the configured printer model and
 * sends the text to the shared printer; it closes the activity on success or shows an error dialog
 * on IOException. log is set at the end of onCreate and is used by both handlers.
 */
package fi.dallatra.ape.util;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.BaseActivity;
import fi.dallatra.ape.R;
import fi.dallatra.ape.Receipt;
import fi.dallatra.ape.printer.ReceiptFormatter;

import java.io.IOException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ReceiptView extends BaseActivity {

    private Logger log;

    private TextView receiptLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApeUtil.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_receipt);
        receiptLabel = (TextView)findViewById(R.id.receiptLabel);
        // A monospace font gives every character the same width, so column-aligned receipt lines
        // stay aligned.
        receiptLabel.setTypeface(Typeface.MONOSPACE);
        receiptLabel.setText(getIntent().getStringExtra("receipt"));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        log = LogManager.getLogger("ReceiptView");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_receipt_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Home/Up button closes the receipt view.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes a View so it can serve as a click handler, like the two handlers below.
     */
    public void close(View v) {
        finish();
    }

    public void sendReceiptByEmail(View v) {
        // The receipt number is found in the text by the localized receipt_number label.
        String receiptNro = Receipt.ParseReceiptNumber(receiptLabel.getText().toString(), getResources().getString(R.string.receipt_number));
        String email = AppGlobals.AFS.loadCustomerEmailFromFile(this, receiptNro);
        Receipt.sendEmail(true, this, receiptLabel.getText().toString(), receiptNro, email, log);
    }

    public void onPrintReceipt(View v) {
        try {
            ReceiptFormatter formatter = ReceiptFormatter.getForModel(AppGlobals.Conf.optString("BT.Printer.Model"));
            formatter.load(receiptLabel.getText().toString());
            formatter.sendToPrinter(AppGlobals.Printer);
            // The activity closes only after sending succeeds; on an IOException it stays open
            // behind the error dialog.
            this.finish();
        } catch (IOException e) {
            log.error("onPrintReceipt", e);
            ApeAndroid.showDialogOk(R.string.error_title, R.string.printer_bt_error, this);
        }

    }



}
