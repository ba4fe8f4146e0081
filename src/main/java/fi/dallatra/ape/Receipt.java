/*
 * Shows the receipt for a finished trip and sends its payment. The launching intent supplies a
 * serialized fee counter and, optionally, a reservation. onCreate builds the receipt text with a
 * formatter for the configured printer model, shows it, saves a copy and stores a customer email
 * under the new payment id. The driver can print the receipt or queue it as an email. Leaving by
 * back or up always opens a comment dialog; its buttons build a payment event from the counter and
 * queue it before the activity finishes. The receipt must be built before the payment is sent,
 * because building it sets the payment method text and the billing flag that the event carries.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.comm.ApeCommMsg;
import fi.dallatra.ape.printer.ReceiptFormatter;
import fi.dallatra.ape.tds.Reservation;
import fi.dallatra.ape.tds.RoutePoint;
import fi.dallatra.ape.tds.TDS;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;
import fi.dallatra.ape.util.FeeCounterCustomersOnBoarsPeriod;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONException;

public class Receipt extends Activity
{
    private Logger log;
    /**
     * Fee counter deserialized from the "counter" intent extra in onCreate. Every receipt figure
     * and payment total is read from it, so it must be set before either receipt builder or
     * sendPaymentInformation runs.
     */
    private FeeCounter counter;
    /**
     * Set to 1 when a billing payment is made against a reservation, otherwise 0. It is set while
     * the itemised receipt is built and copied into the payment event. The pricing-type-3 layout
     * never sets it, so there it stays 0.
     */
    private int laskutusKuitattu;
    /**
     * Payment id drawn in onCreate. Its FullId is printed as the receipt number and keys the saved
     * customer email; its Id names the queued payment file.
     */
    private ID pid;
    /**
     * Optional reservation from the intent. Null means the trip did not start from a reservation,
     * which changes the layout choice, the billing text, the email lookup and which comm channel
     * receives the payment.
     */
    private Reservation reservation;
    private TextView receiptLabel;
    /**
     * Built once in onCreate and reused for the screen, the printer and the text stored in the
     * payment event, so all three carry the same content.
     */
    private ReceiptFormatter receiptFormatter;
    /**
     * Row id of the route point whose email was picked in onCreate. It goes into the payment only
     * when the intent has no "customerRiviId" extra.
     */
    private Integer customerRowId;
    /**
     * Payment method text for the payment event, such as "kateinen" or "oma laskutus".
     * getReceiptFormatter fills it in; the pricing-type-3 layout leaves it null.
     */
    private String payMaksutapa;

    //<editor-fold desc="getReceipt() - prepare text for receipt and possible email">
    private ReceiptFormatter getJyvaskylaReceipt(){
        // Builds the layout for pricing type 3. Instead of fare parts and extras, it lists each
        // customers-on-board period of the counter as its own ride, with start, end and duration.
        SimpleDateFormat sdf = ApeFormat.dateTimeFormat();
        NumberFormat moneyFormat = ApeFormat.moneyFormat();
        NumberFormat format = ApeFormat.kilometerFormat();

        ReceiptFormatter receipt = ReceiptFormatter.getForModel(AppGlobals.Conf.optString("BT.Printer.Model"));

        receipt.printL(getResources().getString(R.string.receipt));

        // Each header value is read with getString, which throws JSONException on a missing key.
        // The empty catch then skips the rest of the block, so a missing cPhone also drops the
        // email, car and driver lines while the receipt is still built.
        try
        {
            receipt.printL(AppGlobals.Conf.getString("cCompanyName"));
            receipt.printL(AppGlobals.Conf.getString("cCompanyId"));
            receipt.printL(AppGlobals.Conf.getString("cPhone"));
            receipt.printL(AppGlobals.Conf.getString("cEmail"));


            receipt.feed(1);
            receipt.printLR(getResources().getString(R.string.receipt_car), AppGlobals.Conf.getString("carReg"));
            receipt.printLR(getResources().getString(R.string.receipt_driver), String.valueOf(AppGlobals.getDefaultComm().getSessionInfo().ShortUserId));
        }
        catch(JSONException ex)
        {
        }

        receipt.printLR(getResources().getString(R.string.receipt_start_time), sdf.format(counter.getDepartTime()));

        //Receipt No.
        receipt.printLR(getResources().getString(R.string.receipt_number),  pid.FullId);

        receipt.printLR(getResources().getString(R.string.receipt_travel_distance), format.format(counter.getTripDistance()));

        // Rides are numbered from 1 in the order the counter returns its periods. The
        // post-increment prints the current number, then advances it.
        int rideNumber = 1;
        for(FeeCounterCustomersOnBoarsPeriod period : this.counter.getCustomersOnBoardPeriods())
        {
            receipt.printL("Ajo " + rideNumber++);
            receipt.printLR("Aloitus", sdf.format(period.getJyvaskylaStartTime()));
            receipt.printLR("Lopetus", sdf.format(period.getJyvaskylaEndTime()));
            receipt.printLR("Kesto", period.getJyvaskylaFormattedDuration());

            if (AppGlobals.Conf.optBoolean("hidePricesFromReceipt", false))
            {
                receipt.printLR("Hinta. sis.alv.", moneyFormat.format(period.getJyvaskylaPeriodPriceIncludingVat(reservation)));
            }

            receipt.feed(1);
        }

        // hidePricesFromReceipt(printPrices)
        if(AppGlobals.Conf.optBoolean("hidePricesFromReceipt", false))
        {
            receipt.feed(1);
            //yhteensa
            receipt.printLR(getResources().getString(R.string.receipt_sum), moneyFormat.format(counter.getSumOfLatestPayment()));

            //ALV
            float vat = (counter.getTaxPercent() / (counter.getTaxPercent() + 100)) * counter.getSumOfLatestPayment();
            // The tax is taken out of a tax-inclusive sum as percent / (percent + 100) of it. With
            // 24 percent and a sum of 124.00, vat is 24.00 and the tax-free line shows 100.00.
            receipt.printLR(getResources().getString(R.string.receipt_include_tax) + " " + counter.getTaxPercent() + "%", moneyFormat.format(vat));
            receipt.printLR(getResources().getString(R.string.receipt_tax_free_price), moneyFormat.format(counter.getSumOfLatestPayment() - vat));

            //aika
            receipt.printLR(getResources().getString(R.string.receipt_payment_time), sdf.format(counter.getEndTime()));
        }
        receipt.feed(1);

        // time driven without GPS, in seconds
        if(this.counter.getSecondsWithoutGPS() > 0){
            // Printed only when some driving happened without GPS. The seconds are shown as
            // minutes and seconds, followed by a fixed notice line.
            receipt.printLR(getResources().getString(R.string.receipt_gps), ApeFormat.secondsToMMSS(this.counter.getSecondsWithoutGPS()) );
            receipt.printL(getResources().getString(R.string.receipt_gps_not_working));
        }

        // notes/brief
        String brief = counter.getBrief().trim();
        // The trimmed brief decides whether the section appears, but the untrimmed brief is
        // printed, so any leading or trailing spaces reach the receipt.
        if (!brief.equals("")) {
            receipt.feed(1);
            receipt.printL(getResources().getString(R.string.receipt_brief)+":");
            receipt.printL(counter.getBrief());
        }

        return receipt;

    }


    /**
     * Chooses the layout: a reservation with pricingTypesId 3 gets the per-ride layout, and
     * everything else gets the itemised one. Besides returning the formatter, the itemised path
     * sets payMaksutapa and laskutusKuitattu, which sendPaymentInformation sends later.
     */
    private ReceiptFormatter getReceiptFormatter()
    {
        // pricingTypesId is checked for null first because comparing it with 3 unboxes it.
        if(reservation != null && reservation.pricingTypesId != null && reservation.pricingTypesId == 3)
            return getJyvaskylaReceipt();

        // Prices are hidden only when the option is the string "true" or "1"; any other value, or
        // none, shows them. In hidden mode, fares show distance, slow and wait show minutes,
        // extras show counts, and sums and tax lines are left out.
        boolean shouldHidePrices = AppGlobals.Conf.optString("hidePricesFromReceipt", "false").equals("true") || AppGlobals.Conf.optString("hidePricesFromReceipt", "false").equals("1");

        SimpleDateFormat sdf = ApeFormat.dateTimeFormat();
        NumberFormat moneyFormat = ApeFormat.moneyFormat();
        NumberFormat format = ApeFormat.kilometerFormat();

        // The formatter is picked by the configured printer model. An optional "cardReceipt"
        // intent extra is printed before the receipt title.
        ReceiptFormatter receipt = ReceiptFormatter.getForModel(AppGlobals.Conf.optString("BT.Printer.Model"));

        //possible additional text
        if(getIntent().getStringExtra("cardReceipt") != null)
            receipt.printL(getIntent().getStringExtra("cardReceipt"));

        receipt.printL(getResources().getString(R.string.receipt));

        // The header lines stop at the first missing configuration key, as in the per-ride layout;
        // the rest of the receipt is still produced.
        try
        {
            receipt.printL(AppGlobals.Conf.getString("cCompanyName"));
            receipt.printL(AppGlobals.Conf.getString("cCompanyId"));
            receipt.printL(AppGlobals.Conf.getString("cPhone"));
            receipt.printL(AppGlobals.Conf.getString("cEmail"));


            receipt.feed(1);
            receipt.printLR(getResources().getString(R.string.receipt_car), AppGlobals.Conf.getString("carReg"));
            receipt.printLR(getResources().getString(R.string.receipt_driver), String.valueOf(AppGlobals.getDefaultComm().getSessionInfo().ShortUserId));
        }
        catch(JSONException ex)
        {
        }

        receipt.printLR(getResources().getString(R.string.receipt_start_time), sdf.format(counter.getDepartTime()));

        //Receipt No.
        receipt.printLR(getResources().getString(R.string.receipt_number), pid.FullId);

        //matka
        receipt.printLR(getResources().getString(R.string.receipt_travel_distance), format.format(counter.getTripDistance()));

        // The contract amount and base fee appear only above 0.01, so zero values or float
        // remainders below a cent add no line.
        if(counter.getContractAmount() > 0.01f && !shouldHidePrices)
            receipt.printLR(getResources().getString(R.string.receipt_contract_drive), moneyFormat.format(counter.getContractAmount()));
        if(counter.getInitialPrice() > 0.01f && !shouldHidePrices)
            receipt.printLR(getResources().getString(R.string.receipt_base_pay), moneyFormat.format(counter.getInitialPrice()));


        // For a contract price, the fare parts and the slow and wait lines are left out; the
        // contract amount above stands for the driving.
        if(!counter.isContractPrice())
        {
            for (FeeCounter.FarePart part : counter.getFares())
            {
                // A fare part is listed when it has a price or a distance. Its label drops "taksa"
                // from the id, so id "taksa2" prints as the fare label followed by 2.
                if (part.price > 0.0f || part.distance > 0.0f)
                {
                    if (shouldHidePrices)
                        receipt.printLR(getResources().getString(R.string.receipt_fare) + part.id.replace("taksa", ""), format.format(part.distance) + "km");
                    else
                        receipt.printLR(getResources().getString(R.string.receipt_fare) + part.id.replace("taksa", "") + " " + format.format(part.distance), moneyFormat.format(part.price));
                }
            }
            // Minutes are rounded up: 61 seconds of slow driving print as 2min, and 60 seconds as
            // 1min.
            if (counter.getPriceSlow() > 0.0f)
            {
                if (shouldHidePrices)//hidePricesFromReceipt
                    receipt.printLR(getResources().getString(R.string.receipt_slow_drive), (int) Math.ceil((double)counter.getSecondsSlow() / 60) + "min");
                else
                    receipt.printLR(getResources().getString(R.string.receipt_slow_drive) + " " + (int) Math.ceil((double)counter.getSecondsSlow() / 60) + "min", moneyFormat.format(counter.getPriceSlow()));
            }

            // Wait time uses the same rounding. The line appears only when the wait price is
            // positive, even in hidden mode where no price is printed.
            if (counter.getPriceWait() > 0)
            {
                if (shouldHidePrices)
                    receipt.printLR(getResources().getString(R.string.receipt_wait_drive), (int) Math.ceil((double)counter.getSecondsWait() / 60) + "min");
                else
                    receipt.printLR(getResources().getString(R.string.receipt_wait_drive) + " " + (int) Math.ceil((double)counter.getSecondsWait() / 60) + "min", moneyFormat.format(counter.getPriceWait()));
            }
        }

        //lisämaksut
        FeeCounter.Extra[] extras = counter.getExtras();
        // Extras and labels are matched by index, so the counter's extras array must be in the
        // same order as the fee table's label list and no longer than it.
        List<String> extraLabels = FeeTable.getInstance().getExtraLabels();
        for (int i = 0; i < extras.length; i++)
        {
            // Only extras with a positive count are printed. The amount is count times unit price:
            // 2 at 3.50 gives 7.00.
            if (extras[i].count > 0)
            {
                String translatedTitle = TDS.getTranslatedFeeLabel(extras[i].id, Receipt.this, extraLabels.get(i));

                if (shouldHidePrices)
                    receipt.printLR(translatedTitle, extras[i].count + getString(R.string.kpl));
                else
                    receipt.printLR(translatedTitle, moneyFormat.format(extras[i].count * extras[i].unitPrice));
            }
        }

        // The discount is stored as a fraction and shown times 100, so 0.1 prints as 10 in money
        // format followed by %.
        if (counter.getDiscount() > 0 && !shouldHidePrices)
            receipt.printLR(getResources().getString(R.string.receipt_discount_percent), moneyFormat.format(counter.getDiscount() * 100f) + "%");

        //pyöristämisalennus
        if(Math.abs(counter.getDiscountAmount()) >= 0.01f && !shouldHidePrices)
            receipt.printLR(getResources().getString(R.string.receipt_discount_rounding), moneyFormat.format(counter.getDiscountAmount()) );

        // Earlier payments are the total paid minus this payment, printed as a negative amount.
        // With 50.00 paid in all and 20.00 now, the line shows -30.00.
        if(counter.getAmountPaid()-counter.getSumOfLatestPayment() > 0.01f && !shouldHidePrices)
            receipt.printLR(getResources().getString(R.string.receipt_paid_portion), moneyFormat.format(-(counter.getAmountPaid() - counter.getSumOfLatestPayment())));

        if(counter.getAmountRemaining(counter.getPayMethod() == FeeCounter.PayMethod.CASH) > 0.01f && !shouldHidePrices)
            receipt.printLR(getResources().getString(R.string.receipt_unpaid_portion), moneyFormat.format(-counter.getAmountRemaining()));


        //yhteensa
        receipt.feed(1);
        if (!shouldHidePrices)
            receipt.printLR(getResources().getString(R.string.receipt_sum), moneyFormat.format(counter.getSumOfLatestPayment()));

        //kateismaksutapatiedot
        if(counter.getPayMethod() == FeeCounter.PayMethod.CASH)
        {
            // A cash payment always prints the cash handed over. Change is printed only when the
            // cash exceeds the sum by more than a cent: 50.00 for 42.30 prints 7.70.
            receipt.printLR(getResources().getString(R.string.receipt_cash), moneyFormat.format(counter.getLatestCash()));
            if (counter.getLatestCash() - counter.getSumOfLatestPayment() > 0.01f)
                receipt.printLR(getResources().getString(R.string.receipt_change), moneyFormat.format(counter.getLatestCash() - counter.getSumOfLatestPayment()));
        }

        //ALV
        float vat = (counter.getTaxPercent() / (counter.getTaxPercent() + 100)) * counter.getSumOfLatestPayment();
        if (!shouldHidePrices)
        {
            receipt.printLR(getResources().getString(R.string.receipt_include_tax) + " " + counter.getTaxPercent() + "%", moneyFormat.format(vat));
            receipt.printLR(getResources().getString(R.string.receipt_tax_free_price), moneyFormat.format(counter.getSumOfLatestPayment() - vat));

            //aika
            receipt.printLR(getResources().getString(R.string.receipt_payment_time), sdf.format(counter.getEndTime()));
        }


        receipt.feed(1);

        // time driven without GPS, in seconds
        if(counter.getSecondsWithoutGPS() > 0){
            receipt.printLR(getResources().getString(R.string.receipt_gps), ApeFormat.secondsToMMSS(this.counter.getSecondsWithoutGPS()));
            receipt.printL(getResources().getString(R.string.receipt_gps_not_working));
        }

        // The method text is rebuilt on every call. An "isOmavastuu" extra puts "oma " in front,
        // giving for example "oma Korttimaksu".
        payMaksutapa = "";
        if (getIntent().getBooleanExtra("isOmavastuu", false))
        {
            payMaksutapa = "oma ";
        }

        // The label starts with a newline, so the payment type row follows a line break.
        String paymentTypeString ="\n" + getResources().getString(R.string.receipt_payment_type);
        switch(counter.getPayMethod())
        {
            case CASH:
                receipt.printLR(paymentTypeString, getResources().getString(R.string.cash_button));
                payMaksutapa +="kateinen";
                break;
            case CARD:
                receipt.printLR(paymentTypeString, getResources().getString(R.string.card_button));
                payMaksutapa +="Korttimaksu";
                break;
            case BILLING:
                receipt.printLR(paymentTypeString, getResources().getString(R.string.billing_button));
                payMaksutapa +="laskutus";
                break;
            case PREPAID:
                receipt.printLR(paymentTypeString, "Ennakkomaksu");
                payMaksutapa +="Ennakkomaksu";
                break;
            // An unlisted method prints the unknown label but adds nothing to payMaksutapa,
            // leaving it "" or "oma ".
            default:
                receipt.printLR(paymentTypeString, getResources().getString(R.string.unknown));
                break;
        }

        // Reset before the check so a rebuilt receipt never keeps an earlier value; it becomes 1
        // only for billing with a reservation.
        laskutusKuitattu = 0;
        if(counter.getPayMethod() == FeeCounter.PayMethod.BILLING)
        {
            receipt.feed(1);

            if (reservation != null)
            {
                log.debug("Payment laskutuslupa: " + reservation.billing);

                laskutusKuitattu = 1;

                // customerName is used in preference to name. The name fallback is printed on its
                // own line under the label, followed by a blank line.
                if(reservation.customerName != null)
                {
                    receipt.printLR(getResources().getString(R.string.receipt_billed_person)+":", reservation.customerName);
                }
                else if(reservation.name != null)
                {
                    receipt.printL(getResources().getString(R.string.receipt_billed_person)+":");
                    receipt.printL(reservation.name);
                    receipt.feed(1);
                }
            }
            else
            {
                // Without a reservation, the billed name comes from the "customerName" intent
                // extra and is printed only when it is not empty.
                if (!getIntent().getStringExtra("customerName").equals(""))    // we have name
                {
                    receipt.printLR(getResources().getString(R.string.receipt_billed_person) +":", getIntent().getStringExtra("customerName"));
                }
            }

            //yhteensa yhteenveto
            float total = counter.getTotalSum(false);
            // The billing summary shows the whole trip total, what earlier payments covered, and
            // the rest. A total of 80.00 with 30.00 paid before leaves 50.00.
            float paid = counter.getAmountPaid() - counter.getSumOfLatestPayment();
            if (!shouldHidePrices)
            {
                receipt.printLR(getResources().getString(R.string.receipt_total_sum), moneyFormat.format(total));
                receipt.printLR(getResources().getString(R.string.receipt_paid_portion), moneyFormat.format(-paid));
                receipt.printLR(getResources().getString(R.string.receipt_payment_left), moneyFormat.format(total - paid));
            }
        }

        // A deductible of at least one cent adds a note with its amount and the total including
        // it. A missing extra reads as 0 and adds nothing.
        float omavastuuAmount = getIntent().getFloatExtra("omavastuu", 0);
        if (omavastuuAmount >= 0.01f)
        {
            receipt.feed(1);
            receipt.printL(getResources().getString(R.string.receipt_deductible_included) + " " + ApeFormat.moneyFormat().format(omavastuuAmount) + " " + getResources().getString(R.string.receipt_currency) + ".");
            receipt.printLR(getResources().getString(R.string.receipt_sum_plus_deductible), ApeFormat.moneyFormat().format(counter.getTotalSum(counter.getPayMethod() == FeeCounter.PayMethod.CASH)));
        }

        // notes/brief
        String brief = counter.getBrief().trim();
        if (!brief.equals(""))
        {
            receipt.feed(1);
            receipt.printL(getResources().getString(R.string.receipt_brief)+":");
            receipt.printL(counter.getBrief());
        }

        //Receipt No.
        receipt.printLR(getResources().getString(R.string.receipt_number), pid.FullId);

        // The receipt number is printed near the top and again here. ParseReceiptNumber reads the
        // first occurrence, which holds the same id.
        return receipt;
    }

    //</editor-fold">

    //<editor-fold desc="onCreate & onOptionsItemSelected">

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The activity expects a serialized FeeCounter under "counter". The receipt is built,
        // shown and saved before the email lookup, and each call draws a new payment id.
        super.onCreate(savedInstanceState);
        ApeUtil.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_receipt);
        getActionBar().setDisplayHomeAsUpEnabled(true);      // enable ActionBar app icon to behave as action to perform action bar navigate up

        log = LogManager.getLogger("Receipt");
        // The id must be drawn before getReceiptFormatter runs, because the receipt prints
        // pid.FullId.
        pid = AppGlobals.TPM.nextPaymentId();
        receiptLabel = (TextView) findViewById(R.id.receiptLabel);
        log.info("Receipt opened for paymentId " + pid.FullId);

        // Both extras are read before the receipt is built, since the layout choice and every
        // figure depend on them.
        counter = (FeeCounter) getIntent().getSerializableExtra("counter");
        reservation = (Reservation) getIntent().getSerializableExtra("reservation");
        receiptFormatter = getReceiptFormatter();
        // Monospace makes the padded left and right columns line up on screen.
        receiptLabel.setTypeface(Typeface.MONOSPACE);
        receiptLabel.setText(receiptFormatter.toString());

        // A copy of the receipt text is stored with the prefix "receipt_" and the current time in
        // milliseconds as its name arguments.
        AppGlobals.AFS.storageSaveFile("receipt_", String.valueOf(System.currentTimeMillis()), receiptFormatter.toString());

        // Look up the customer email from the reservation and save it for this payment
        String customerEmail = null;
        customerRowId = null;

        if (reservation != null)
        {
            // The route points are copied before sorting so the reservation's own list keeps its
            // order. The copy is sorted by ascending order value.
            ArrayList<RoutePoint> routePoints = new ArrayList<RoutePoint>(reservation.routePoints);
            Collections.sort(routePoints,new Comparator<RoutePoint>(){
                @Override
                public int compare(RoutePoint a, RoutePoint b){
                    return a.order < b.order ? -1 : a.order==b.order ? 0 : 1;
                }
            });
            // With matches(), the pattern needs at least one character on each side of an @: "a@b"
            // passes, while "@b" and "ab" fail.
            final Pattern emailPattern = Pattern.compile(".+@.+");
            // A reservation in state "2" uses its billing email directly; any other state scans
            // the route points.
            if (!reservation.state.equals("2"))
            {
                // Later matches overwrite earlier ones. The point with the highest order that is
                // in state "1", of type 1, with billing state 3 and a well-formed email supplies
                // both the email and the row id.
                for (RoutePoint point : routePoints)
                {
                    // look for customer email from reservation
                    if (point.state.equals("1") && point.routePointType == 1 && point.billingState == 3 && point.customerEmail != null && emailPattern.matcher(point.customerEmail).matches())
                    {
                        customerEmail = point.customerEmail;
                        customerRowId = point.customerRiviId;
                    }
                }
            }
            else
            {
                // take the billing email from the reservation
                customerEmail = reservation.billingEmail;
            }

            // The email is saved under this payment's receipt number so the email dialog can
            // prefill it later. A write failure only prints a stack trace.
            if (customerEmail != null)
            {
                try
                {
                    AppGlobals.AFS.writeCustomerEmailToFile(this, pid.FullId, customerEmail);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_receipt, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home goes through close, so leaving by the action bar also requires the comment dialog.
        // The email item reads the receipt number back from the shown text to find the saved
        // address.
        int id = item.getItemId();
        if (id == android.R.id.home  ) {
            close(null);
            return true;
        } else if (id == R.id.receipt_email ) {
            String currentReceiptNumber = ParseReceiptNumber(receiptLabel.getText().toString(), getResources().getString(R.string.receipt_number));
            String customerEmail = AppGlobals.AFS.loadCustomerEmailFromFile(this, currentReceiptNumber);
            sendEmail(false, this, receiptLabel.getText().toString(), currentReceiptNumber, customerEmail, log);
        }

        // The email branch falls through to the superclass and returns its result.
        return super.onOptionsItemSelected(item);
    }

    //</editor-fold">

    //<editor-fold desc="Parse and Send receipt">

    public static String ParseReceiptNumber(String fullReceipt, String receiptNumberString){
        // Returns the text after the first occurrence of the label, up to the next newline, with
        // every space removed. With label "No." and text "No.    12 7\nx", the result is "127".
        String receiptNumberField = receiptNumberString;
        String currentReceiptNumber = "";
        int idIntex = fullReceipt.indexOf(receiptNumberField) + receiptNumberField.length();
        for (int i = idIntex; i < fullReceipt.length(); )
        {
            char nextChar = fullReceipt.charAt(i++);
            if (nextChar == '\n')
            {
                break;
            }

            if (nextChar != ' ')
            {
                currentReceiptNumber += nextChar;
            }
        }

        return currentReceiptNumber;
    }

    /**
     * Opens a dialog that cannot be cancelled, prefilled with the given address or left empty.
     * Send validates the entry, stores a changed address, and queues a SEND_EMAIL message through
     * the default comm. The dialog closes only when queueing succeeds or the driver presses
     * cancel.
     */
    public static void sendEmail(boolean isPaymentPressed, final Activity activity, final String receiptText, final String currentReceiptNumber, final String customerEmail_, final Logger log)
    {
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_send_receipt_email);
        dialog.setTitle(R.string.send_as_email);

        dialog.setCancelable(false);

        final EditText etEmailAddy = (EditText) dialog.findViewById(R.id.send_email_address);
        final Pattern emailPattern = Pattern.compile(".+@.+");
        if (customerEmail_ != null)
        {
            etEmailAddy.setText(customerEmail_);
        }
        else
        {
            etEmailAddy.setText("");
        }

        Button sendEmail = (Button)dialog.findViewById(R.id.email_dialog_send);
        Button dontSendEmail = (Button)dialog.findViewById(R.id.email_dialog_cancel);

        sendEmail.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                String email = etEmailAddy.getText().toString();
                if (emailPattern.matcher(email).matches())
                {
                    // The file is rewritten only when the address differs from the prefilled one,
                    // so a corrected address is offered the next time this receipt is emailed.
                    if (!email.equals(customerEmail_) )
                    {
                        try {
                            AppGlobals.AFS.writeCustomerEmailToFile(activity, currentReceiptNumber, email);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    log.debug("Queueing email to: " + email);

                    try
                    {
                        // The parameters are the plain address, then the receipt text and the word
                        // "Kuitti", both Base64-encoded. The message is queued under "email"
                        // rather than sent at once.
                        ApeCommMsg mail = new ApeCommMsg("SEND_EMAIL");
                        mail.addParam(email);
                        mail.addParamBase64(receiptText);
                        mail.addParamBase64("Kuitti");
                        AppGlobals.getDefaultComm().queueSaveFile("email", mail);
                        dialog.dismiss();
                    }
                    catch (Exception ex)
                    {
                        log.error("Error queueing email", ex);
                        // If queueing fails, the email dialog stays open and an error dialog is
                        // shown, so the driver can try again.
                        ApeAndroid.showDialogOk(activity.getString(R.string.error_title), activity.getString(R.string.dialog_email_senderror), activity);
                    }
                }
                else
                {
                    // An address that fails the pattern shows a notice and keeps the email dialog
                    // open for correction.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.dialog_email_wrong_form)
                            .setCancelable(false)
                            .setNeutralButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();


                }

            }
        });

        dontSendEmail.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
    //</editor-fold">

    //<editor-fold desc="close(null); commentDialog() - Dialog to add a comment reservation">
    public void close(View view){
        // Leaving the screen always goes through the comment dialog, which is where the payment is
        // sent.
        log.debug("Comment dialog");
        commentDialog();
    }

    private void commentDialog(){
        // The dialog is built inside runOnUiThread, so it is created on the main thread whichever
        // thread calls.
        runOnUiThread(new Runnable(){
            @Override
            public void run() {

                log.debug("Comment dialog open");

                final Dialog dialog = new Dialog(Receipt.this);
                dialog.setTitle(R.string.reservation_comments_title);
                dialog.setContentView(R.layout.dialog_reservation_comments);

                final EditText commentText = (EditText)dialog.findViewById(R.id.reservation_comments_text);
                final Button send = (Button)dialog.findViewById(R.id.reservation_comments_send);
                final Button cancel = (Button)dialog.findViewById(R.id.reservation_comments_dont_send);

                // Send needs more than four characters, that is at least five. The watcher
                // re-checks the length on every change.
                send.setEnabled(commentText.getText().toString().length() > 4);

                commentText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        send.setEnabled(commentText.getText().toString().length() > 4);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                // show a Done action on the keyboard
                commentText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                commentText.setRawInputType(InputType.TYPE_CLASS_TEXT);

                send.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        // If reading the text fails, the comment stays empty; the payment is still
                        // sent and the activity finishes.
                        String comment = "";
                        try{
                            comment = commentText.getText().toString();
                            log.debug("Comment written: " + comment);
                        }catch (Exception ex){
                            log.error("Error getting comment", ex);
                        }
                        // The payment is queued before the dialog closes and the activity
                        // finishes.
                        sendPaymentInformation(comment);
                        dialog.dismiss();
                        finish();
                    }
                });


                cancel.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        //Comment has not been added, send empty instead
                        if(reservation != null && counter.getTripDistance() < 0.1f){
                            // Skipping the comment is refused for reservation trips with a trip
                            // distance under 0.1: a toast appears and the dialog stays, so such a
                            // trip can only leave through send. Other trips send the payment with
                            // an empty comment.
                            Toast.makeText(Receipt.this, R.string.reservation_comments_short_trip, Toast.LENGTH_LONG).show();
                        }else{
                            log.debug("No comment written");
                            sendPaymentInformation("");
                            dialog.dismiss();
                            finish();
                        }
                    }
                });

                // Neither back nor an outside touch closes this dialog, so one of its two buttons
                // must be used.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }
    //</editor-fold">

    //<editor-fold desc="sendPaymentInformation(String comment) - gets variables and parse fees, sends payment data to server">
     private void sendPaymentInformation(String brief)
    {
        // Each value is fetched in its own try, so one failing getter logs and falls back to zero,
        // empty or null instead of losing the whole payment. Only a failure while building or
        // queueing the event reaches the outer catch.
        try
        {
            List<Pair<Pair<String, Float>, Pair<Float, Float>>> fees = new ArrayList<Pair<Pair<String, Float>, Pair<Float, Float>>>();
            List<Pair<Pair<String, Float>, Pair<Float, Float>>> lisamaksut = new ArrayList<Pair<Pair<String, Float>, Pair<Float, Float>>>();

            float perusHinta;
            float lisalaitteet;
            float yhteensa;
            float paivaPerusMaksu;
            float yoPerusMaksu;
            float minuutinHinta;
            float minuuttiKpl;
            float hidastusJaOdotusHinta;
            float loppuSumma;
            float alennus;
            ID   travelId;
            String  laskutusNumero;
            float taxPercent;
            int laskutusKuitattu;


            try{ perusHinta = counter.getInitialPrice(); } catch (Exception ex) { perusHinta = 0; log.error("Initialfee error", ex); }
            try{ lisalaitteet = counter.getTotalExtras(); } catch (Exception ex) { lisalaitteet = 0; log.error("extrafee error", ex); }
            // This fare total is the fare parts plus the slow and wait prices, without the base
            // fee or extras.
            try{ yhteensa = counter.getTotalFarePart() + counter.getPriceSlow() + counter.getPriceWait(); } catch (Exception ex) { yhteensa = 0; log.error("feePart error", ex); }
            // The base fee goes to the day or the night slot according to counter.isDayTime(); the
            // other slot gets 0.
            try{ paivaPerusMaksu = counter.isDayTime() ? perusHinta : 0; } catch (Exception ex) { paivaPerusMaksu = 0; log.error("perus1 error", ex); }
            try{ yoPerusMaksu = !counter.isDayTime() ? perusHinta : 0;  } catch (Exception ex) { yoPerusMaksu = 0; log.error("perus2 error", ex); }
            // Derived as the fee table's initial fee for "odotus" divided by 3600: a value of
            // 36.00 gives 0.01.
            try{ minuutinHinta = FeeTable.getInstance().getInitialFee("odotus") / 3600.0f; } catch (Exception ex) { minuutinHinta = 0; log.error("odotusUnit error", ex); }
            // Holds wait plus slow time in the counter's seconds: 90 and 30 give 120.
            try{ minuuttiKpl = counter.getSecondsWait() + counter.getSecondsSlow(); } catch (Exception ex) { minuuttiKpl = 0; log.error("odotusAmount error", ex); }
            try{ hidastusJaOdotusHinta = counter.getPriceSlow() + counter.getPriceWait(); } catch (Exception ex) { hidastusJaOdotusHinta = 0; log.error("odotusTotal error", ex); }

            try{
                // Each extra, even with count 0, becomes ((id, count times unitPrice), (unitPrice,
                // count)). Two at 3.50 give ((id, 7.0), (3.5, 2.0)).
                for (FeeCounter.Extra extra : counter.getExtras()) {
                    String  ext = extra.id;
                    Float extraSum = extra.count * extra.unitPrice;

                    Pair<String, Float> extraIdAndSum = new Pair<String, Float>(ext, extraSum);
                    Pair<Float, Float> extraUnitAndCount = new Pair<Float, Float>((float)extra.unitPrice, (float)extra.count);

                    lisamaksut.add(new Pair<Pair<String, Float>, Pair<Float, Float>>(extraIdAndSum, extraUnitAndCount) );
                }
            }catch (Exception ex){
                log.error("Extras error", ex);
            }

            try{
                // Each fare part becomes ((id, price), (table fee for that id, distance)). If one
                // lookup throws, the parts added before it stay in the list.
                for (FeeCounter.FarePart farePart : counter.getFares()) {
                    String  fare = farePart.id;
                    Float farePrice = farePart.price;

                    Pair<String, Float> faeIdAndPrice = new Pair<String, Float>(fare, farePrice);
                    Pair<Float, Float> farePriceAndDistance = new Pair<Float, Float>(FeeTable.getInstance().getFee(farePart.id), farePart.distance);

                    fees.add(new Pair<Pair<String, Float>, Pair<Float, Float>>(faeIdAndPrice, farePriceAndDistance));
                }
            }catch (Exception ex){
                log.error("Fees error", ex);
            }

            try{ loppuSumma = counter.getSumOfLatestPayment(); } catch (Exception ex) { loppuSumma = 0; log.error("sumOfLatestPayment error", ex); }
            try{ alennus = counter.getDiscount(); } catch (Exception ex) { alennus = 0; log.error("discount error", ex); }

            try{ travelId = counter.getTravelId(); } catch (Exception ex) { travelId = null; log.error("travelId error", ex); }
            try{ laskutusNumero = getIntent().getStringExtra("laskutusnumero") != null ? getIntent().getStringExtra("laskutusnumero") :  ""; } catch (Exception ex) { laskutusNumero = ""; log.error("laskutusNumero error", ex); }
            try{ taxPercent = counter.getTaxPercent(); } catch (Exception ex) { taxPercent = 0.0f; log.error("taxPercent error", ex); }
            // Copies the field set while the receipt was built; the local variable of the same
            // name shadows that field in this method.
            try{ laskutusKuitattu = this.laskutusKuitattu; } catch (Exception ex) { laskutusKuitattu = 0; log.error("kuitattu error", ex); }



            // If the location service throws, both coordinates stay at 0.
            float latitude = 0.0f;
            float longitude = 0.0f;
            try
            {
                latitude = ApeLocationService.getLatitude();
                longitude = ApeLocationService.getLongitude();
            }
            catch (Exception ex)
            {
                log.error("location error", ex);
            }

            String textContent = "";
            try
            {
                textContent = receiptFormatter.toString();
            }
            catch (Exception ex)
            {
                log.error("receiptText error", ex);
            }

            Integer customerRiviId = null;
            try
            {
                // A "customerRiviId" extra takes priority and is parsed as an integer. A
                // non-numeric value throws, is logged, and leaves the id null rather than falling
                // back to customerRowId.
                customerRiviId = getIntent().getStringExtra("customerRiviId") != null ? Integer.valueOf(getIntent().getStringExtra("customerRiviId")) : customerRowId;
            } catch (Exception ex) {
                log.error("Customer row Id error", ex);
            }


            try
            {
                // The counter's brief is appended as a discount note. Comment "late" with brief
                // "senior" gives "late. Alennus: senior"; with no comment it is just "Alennus:
                // senior".
                if (!counter.getBrief().trim().equals(""))
                {
                    if (brief.trim().equals(""))
                        brief = "Alennus: " + counter.getBrief();
                    else
                        brief += ". " + "Alennus: " + counter.getBrief();
                }
            }
            catch (Exception ex)
            {
                log.error("Brief error", ex);
            }

            float noGpsDriveTime = 0.0f;
            try
            {
                noGpsDriveTime = counter.getSecondsWithoutGPS();
            }
            catch (Exception ex)
            {
                log.error("No GPS error", ex);
            }

            // Defaults to the current time if the counter's end time cannot be read.
            Date endTime = new Date();
            try
            {
                endTime = counter.getEndTime();
            }
            catch (Exception ex)
            {
                log.error("No end time", ex);
            }

            // All collected values, including the receipt text, go into one payment event. A
            // reservation trip queues it on the comm picked by reservation.apecomm and any other
            // trip on the default comm, both under "payment_" and the numeric payment id.
            String xml = AppGlobals.TPM.createPaymentEvent(
                    pid,
                    endTime,
                    loppuSumma,
                    alennus,
                    perusHinta,
                    yhteensa,
                    lisalaitteet,
                    paivaPerusMaksu,
                    yoPerusMaksu,
                    hidastusJaOdotusHinta,
                    minuutinHinta,
                    minuuttiKpl,
                    lisamaksut,
                    fees,
                    payMaksutapa,
                    brief,
                    travelId,
                    laskutusNumero,
                    taxPercent,
                    laskutusKuitattu,
                    null,
                    latitude,
                    longitude,
                    textContent,
                    customerRiviId,
                    noGpsDriveTime);

            //If started from reservation
            if(reservation != null)
                AppGlobals.Comm.get(reservation.apecomm).queueSaveFile_QSEND("payment_", String.valueOf(pid.Id), xml);
            else
                AppGlobals.getDefaultComm().queueSaveFile_QSEND("payment_", String.valueOf(pid.Id), xml);

        }
        catch(Exception ex)
        {
            log.error("createPaymentEvent error", ex);
        }
    }
    //</editor-fold">

    public void sendReceiptByEmail (View view) {
        // Same flow as the email menu item, for a button: the receipt number is parsed back from
        // the displayed text to look up the saved address.
        String currentReceiptNumber = ParseReceiptNumber(receiptLabel.getText().toString(), getResources().getString(R.string.receipt_number));
        String customerEmail = AppGlobals.AFS.loadCustomerEmailFromFile(this, currentReceiptNumber);
        sendEmail(false, this, receiptLabel.getText().toString(), currentReceiptNumber, customerEmail, log);
    }

    @Override
    public void onBackPressed()
    {
        // Back does not finish the activity directly; it opens the comment dialog, and only that
        // dialog's buttons finish it.
        close(null);
    }

    public void onPrintReceipt(View view){
        try
        {
            // Prints the same formatter that is shown on screen. A printer IOException is logged
            // and shown as an error dialog, and the screen stays open.
            receiptFormatter.sendToPrinter(AppGlobals.Printer);
        }
        catch (IOException ex)
        {
            log.error("PrintReceipt", ex);
            ApeAndroid.showDialogOk(R.string.error_title, R.string.printer_bt_error, this);
        }
    }
}
