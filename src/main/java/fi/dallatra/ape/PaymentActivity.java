/*
 * Takes the fare held in a FeeCounter shared with MeterActivity and records how it is paid: cash,
 * card, billing, school billing, prepaid or customer billing of the Kela share. onCreate wires the
 * views and loads the reservation, then setPaymentButtons picks the amount and enables pay buttons
 * from the reservation's route points or its own payment types. Each pay path calls counter.Pay,
 * marks the charged route point with setBillingStatePayedCar, sets reservation state "2" once
 * under a cent remains, and starts Receipt. Tax, discount, share, contract-sum and omavastuu
 * handlers change the counter before payment and redraw the totals. onActivityResult re-runs
 * setPaymentButtons after a receipt returns, or calls closePayment to return the counter and
 * reservation to the caller.
 */
package fi.dallatra.ape;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.tds.Reservation;
import fi.dallatra.ape.tds.RoutePoint;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class PaymentActivity extends Activity {
    /**
     * Obtained from MeterActivity in onCreate and changed in place by every handler; closePayment
     * and onBackClicked put it in the result intent so the caller gets the paid state.
     */
    private FeeCounter counter;
    /**
     * Full customer list, rebuilt each time openKELABillingDialog opens; the adapter's filter
     * always searches this list, not the filtered one.
     */
    private ArrayList<Customer> customers;
    /**
     * List the spinner adapter counts and draws; it starts as the same object as customers and is
     * replaced by each filter result.
     */
    private ArrayList<Customer> filteredCustomers;
    /**
     * May stay null when neither the intent nor the file store supplies one, which is why most pay
     * paths check it before marking route points.
     */
    private Reservation reservation;
    private Logger log;
    /**
     * One-element final array so the anonymous listeners in onKELAClicked can assign it; holds
     * remaining amount minus omavastuu and is what openKELABillingDialog charges.
     */
    final Float[] kelaAmount = {0.0f};
    /**
     * Set from the chosen route point's price in setPaymentButtons (reset to 0 there on every
     * call) and overwritten by the omavastuu dialog; a value above 0 adds the omavastuu extras to
     * the receipt intent.
     */
    Float omavastuu = 0.0f;

    private static final String TAG = "PaymentActivity";

    /**
     * Request codes matched in onActivityResult; discount results apply a discount, payment
     * results refresh or close the screen.
     */
    private static final int ACTIVITYRESULT_DISCOUNT = 1;
    private static final int ACTIVITYRESULT_CARDPAYMENT = 2;
    private static final int ACTIVITYRESULT_PAYMENT = 3;

    private Button taxButton;
    private Button discountButton;
    private Button shareButton;
    private Button changeSumButton;
    private TextView totalSum;
    private TextView orgSum;
    private Button bonusButton;
    private Button billingButton;
    private Button cashButton;
    private Button cardButton;
    private Button schoolButton;
    private Button cancelDiscountButton;
    private Button cancelShareButton;
    private TextView discountLabel;

    private TextView paidSharesLabel;
    private TextView paidSharesSum;
    private TextView shareLabel;

    private boolean billing;

    /**
     * Empty until the bonus dialog's OK stores them; every receipt intent carries them as
     * pbCardNumber and pbCardCode.
     */
    private String bonusCardNumber = "";
    private String bonusCardCode = "";
    private ToggleButton kelaToggle;
    /**
     * Id of the route point whose price is being charged; null means reservation-level payment
     * types apply and setBillingStatePayedCar changes nothing.
     */
    private Integer currentRoutepointId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout is inflated with it.
        ApeUtil.onActivityCreateSetTheme(PaymentActivity.this);
        setContentView(R.layout.activity_payment);
        log = LogManager.getLogger(TAG);
        // AppGlobals must be set up here because AppGlobals.Conf, AFS and Database are read
        // further down and in the pay handlers.
        AppGlobals.initialize(getApplicationContext(), PaymentActivity.this);

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }

        paidSharesLabel = (TextView)findViewById(R.id.paymentPaidSharesText);
        paidSharesSum = (TextView)findViewById(R.id.paymentPaidSharesSum);

        taxButton = (Button)findViewById(R.id.taxButton);
        discountButton = (Button)findViewById(R.id.discountButton);
        shareButton = (Button)findViewById(R.id.shareButton);
        changeSumButton = (Button)findViewById(R.id.changeSumButton);
        totalSum = (TextView)findViewById(R.id.paymentTotalSum);
        orgSum = (TextView) findViewById(R.id.paymentOriginalSum);

        discountLabel = (TextView)findViewById(R.id.paymentDiscountLabel);
        shareLabel = (TextView)findViewById(R.id.paymentShareLabel);
        cancelDiscountButton = (Button)findViewById(R.id.paymentCancelDiscountButton);
        cancelShareButton = (Button)findViewById(R.id.paymentCancelShareButton);

        billingButton = (Button)findViewById(R.id.billingButton);
        cashButton = (Button)findViewById(R.id.cashButton);
        cardButton = (Button)findViewById(R.id.cardButton);
        schoolButton = (Button)findViewById(R.id.payment_school_button);
        kelaToggle = (ToggleButton)findViewById(R.id.payment_kela_button);
        bonusButton = (Button)findViewById(R.id.payment_bonuscard_button);

        counter = MeterActivity.getFeeCounter();
        Log.i(TAG, "Payment opened for travelId: " + counter.getTravelId().FullId);
        // Only contract-price trips may have their sum changed; for others the button is hidden,
        // not just disabled.
        if (!counter.isContractPrice()) {
            changeSumButton.setVisibility(View.INVISIBLE);
        }

        // These start hidden; the code here only enables or disables them later.
        kelaToggle.setVisibility(View.INVISIBLE);
        bonusButton.setVisibility(View.INVISIBLE);
        shareButton.setVisibility(View.INVISIBLE);
        discountButton.setVisibility(View.INVISIBLE);

        // The option counts as set when it is "true" or "1"; the default "false" keeps both sums
        // visible.
        if(AppGlobals.Conf.optString("hidePricesFromReceipt", "false").equals("true") ||
                AppGlobals.Conf.optString("hidePricesFromReceipt", "false").equals("1")) {
            totalSum.setVisibility(View.INVISIBLE);
            orgSum.setVisibility(View.INVISIBLE);
        }

        // The intent's reservation is the fallback; a copy saved to file for the counter's active
        // order replaces it and its route points are reloaded from the database so their states
        // are current.
        reservation = (Reservation) getIntent().getSerializableExtra("reservation");

        Reservation tmp = AppGlobals.AFS.loadReservationFromFile(this, counter.getActiveOrder());
        if(tmp != null) {
            reservation = tmp;
            reservation.loadRoutepointsFromDatabase(PaymentActivity.this);
        }


        // Must run after the reservation is resolved, because every branch in it depends on the
        // reservation and its route points.
        setPaymentButtons();

        // Applied after setPaymentButtons, which enables share and discount at its start and would
        // otherwise undo this.
        if(getIntent().getBooleanExtra("linjaPayment", false)){
            shareButton.setEnabled(false);
            changeSumButton.setEnabled(false);
            discountButton.setEnabled(false);
        }
        if (reservation != null) {
            // extraFlags 1 disables every payment and adjustment control and only makes the
            // prepaid button visible, so the trip can be settled only through that button.
            if(reservation.extraFlags == 1) {
                Button prepaidButton = (Button)findViewById(R.id.payment_prepaid_button);
                cashButton.setEnabled(false);cardButton.setEnabled(false);billingButton.setEnabled(false);
                schoolButton.setEnabled(false);kelaToggle.setEnabled(false);discountButton.setEnabled(false);
                changeSumButton.setEnabled(false);shareButton.setEnabled(false);
                prepaidButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_payment, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets the controls, then for a reservation not yet in state "2" looks for a route point
     * with state "1", type 1, billingState 0 and a positive price; that price becomes omavastuu
     * and the amount to pay, with discount cleared and tax fixed to the default. Payment types
     * come from that route point if one was found, else from the reservation. Called from onCreate
     * and after a receipt returns with money still owed, so each call moves on to the next
     * unbilled point.
     */
    private void setPaymentButtons() {
        shareButton.setEnabled(true);discountButton.setEnabled(true);
        List<String> paymentTypes = null;
        // Reset on every call so a point already billed (billingState 3 after
        // setBillingStatePayedCar) is not charged again; the loop below skips it and the next
        // unbilled priced point is chosen.
        currentRoutepointId = null;
        omavastuu = 0.0f;
        taxButton.setEnabled(true);
        schoolButton.setEnabled(false);
        // Shows the counter's current tax and amount first; the reservation branches below may
        // overwrite both texts.
        taxButton.setText(String.valueOf(counter.getTaxPercent()) + " %");
        totalSum.setText(String.format("%.2f", counter.getAmountToPay()) + getResources().getString(R.string.currency));
        if (reservation != null) {
            if (!reservation.state.equals("2")) { // kun kaikki merkitty maksetuiksi, ei ole routepointseja
                // Sorting a copy leaves the order of reservation.routePoints itself unchanged.
                ArrayList<RoutePoint> sorted = new ArrayList<>(reservation.routePoints);
                // sortataan omavastuiden vuoksi, palauttaa joka tapauksessa order-järjestyksen
                Collections.sort(sorted, new Comparator<RoutePoint>() {
                    @Override
                    public int compare(RoutePoint lhs, RoutePoint rhs) {
                        if (lhs.order < rhs.order)
                            return -1;
                        if (lhs.order > rhs.order)
                            return 0;
                        return 1;
                    }
                });
                // The loop stops at the first matching point in the sorted copy; points with no
                // price or a price of 0 are passed over even when they match on state, type and
                // billingState.
                for (RoutePoint rp : sorted) {
                    if (rp.state.equals("1") && rp.routePointType == 1 && rp.billingState == 0) {
                        if (rp.pointPrice != null && rp.pointPrice > 0) {
                            omavastuu = rp.pointPrice;
                            currentRoutepointId = rp.id;
                            paymentTypes = rp.paymentTypes;
                            break;
                        }
                    }
                }
                // A priced route point fixes the charge: discount is set to 0, tax forced to the
                // default and locked, shares disabled, and the full trip total is shown in
                // parentheses beside the omavastuu sum.
                if (omavastuu > 0) {
                    discountButton.setEnabled(false);
                    counter.setDiscount(0f);
                    taxButton.setText(Alv.getAlv1() + " %");
                    counter.setDefaultTaxPercent();
                    taxButton.setEnabled(false);
                    shareButton.setEnabled(false);
                    counter.setAmountToPay(omavastuu);
                    orgSum.setVisibility(View.VISIBLE);
                    orgSum.setText("(" + String.format("%.2f", counter.getTotalSum(false)) + getResources().getString(R.string.currency) + ")");
                    totalSum.setText(getResources().getString(R.string.omavastuu_title) + ": " + String.format("%.2f", omavastuu) + getResources().getString(R.string.currency));
                } else {
                    // With no priced point only billing is enabled here; the payment-type branches
                    // below may still change all three buttons.
                    cardButton.setEnabled(false);cashButton.setEnabled(false);billingButton.setEnabled(true);
                }
            }

            // A route point's own payment types take precedence over the reservation's list.
            if (currentRoutepointId != null) {
                // Each listed type enables its button, e.g. ["cash","billing"] enables cash and
                // billing and leaves card disabled; prePaid, sveaBilling and taxiCard match but
                // enable nothing, and unknown strings are ignored.
                if (paymentTypes != null && !paymentTypes.isEmpty()) {
                    billingButton.setEnabled(false);cashButton.setEnabled(false);cardButton.setEnabled(false);
                    for (String payType : paymentTypes) {
                        if (payType.equals("billing")) {
                            billingButton.setEnabled(true);
                        }
                        else if (payType.equals("cash")) {
                            cashButton.setEnabled(true);
                        }
                        else if (payType.equals("debitCreditCard")) {
                            cardButton.setEnabled(true);
                        }
                        else if (payType.equals("prePaid")) {
                        }
                        else if (payType.equals("sveaBilling")) {
                        } else if (payType.equals("taxiCard")) {
                        } else if (payType.equals("schoolBilling")) {
                            schoolButton.setEnabled(true);
                        }
                    }
                } else {
                    // A priced point without a type list allows card and cash but not billing.
                    billingButton.setEnabled(false);cardButton.setEnabled(true);cashButton.setEnabled(true);
                }
            } else {
                // isEmpty is called directly, so reservation.paymentTypes must not be null on this
                // path.
                if (!reservation.paymentTypes.isEmpty()) {
                    billingButton.setEnabled(false);cardButton.setEnabled(false);cashButton.setEnabled(false);
                    for (String payType : reservation.paymentTypes) {
                        if (payType.equals("billing")) {
                            billingButton.setEnabled(true);
                        }
                        else if (payType.equals("cash")) {
                            cashButton.setEnabled(true);
                        }
                        else if (payType.equals("debitCreditCard")) {
                            cardButton.setEnabled(true);
                        }
                        else if (payType.equals("prePaid")) {
                        }
                        else if (payType.equals("sveaBilling")) {
                        } else if (payType.equals("taxiCard")) {
                        } else if (payType.equals("schoolBilling")) {
                            schoolButton.setEnabled(true);
                        }
                    }
                } else {
                    // An empty reservation list means billing only.
                    cardButton.setEnabled(false);cashButton.setEnabled(false);billingButton.setEnabled(true);
                }
            }
            // Reservation trips never allow changing the contract sum, even if onCreate left the
            // button visible.
            changeSumButton.setEnabled(false);
            // A reservation that already carries a discount above 0.001 locks both discount
            // controls.
            if (reservation.discount > 0.001f) {
                discountButton.setEnabled(false);
                cancelDiscountButton.setEnabled(false);
                cancelDiscountButton.setVisibility(View.INVISIBLE);
            }
        } else {
            // Without a reservation billing is off and shares are allowed; cash and card keep
            // whatever state they had.
            billingButton.setEnabled(false);shareButton.setEnabled(true);
        }
        // After a partial payment the paid sum is shown with a minus sign (12.5 paid shows "
        // -12.50") and the discount can no longer be changed or cancelled.
        if (counter.getAmountPaid() > 0f) {
            paidSharesLabel.setVisibility(View.VISIBLE);
            paidSharesSum.setVisibility(View.VISIBLE);
            paidSharesSum.setText(" -" + String.format("%.2f", counter.getAmountPaid()));
            cancelDiscountButton.setVisibility(View.INVISIBLE);
            discountButton.setEnabled(false);
        }
        // The discount is stored as a fraction, so 0.15 shows as "15.00 %"; cancelling it is
        // offered only while nothing has been paid.
        if (counter.getDiscount() > 0f) {
            discountButton.setEnabled(false);
            discountLabel.setVisibility(View.VISIBLE);
            discountLabel.setText(getResources().getString(R.string.discount_amount_text) + " " + String.format("%.2f", counter.getDiscount() * 100) + " %");
            if (counter.getAmountPaid() == 0f)
                cancelDiscountButton.setVisibility(View.VISIBLE);
            orgSum.setVisibility(View.VISIBLE);
            orgSum.setText("(" + String.format("%.2f", counter.getTotalSumWithoutDiscount()) + getResources().getString(R.string.currency) + ")");
        }
    }

    public void onTaxClicked(View view) {
        // The list order gives the dialog indexes 0, 1 and 2 that the switch below maps to the
        // three tax settings.
        List<String> items = new ArrayList<>();
        items.add(String.valueOf(Alv.getAlv0()));
        items.add(String.valueOf(Alv.getAlv1()));
        items.add(String.valueOf(Alv.getAlv2()));
        ApeAndroid.showDialogList(R.string.choose_tax_percent, items, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                counter.getAmountPaid();
                switch (which) {
                    case 0:
                        taxButton.setText(Alv.getAlv0() + " %");
                        counter.setZeroTaxPercent();
                        Log.d("testi", String.valueOf(counter.getTaxPercent()));
                        break;
                    case 1:
                        taxButton.setText(Alv.getAlv1() + " %");
                        counter.setDefaultTaxPercent();
                        Log.d("testi", String.valueOf(counter.getTaxPercent()));
                        break;
                    case 2:
                        taxButton.setText(Alv.getAlv2() + " %");
                        counter.setOtherTaxPercent();
                        Log.d("testi", String.valueOf(counter.getTaxPercent()));
                        break;
                }
                // Re-applies the current share count before the totals are redrawn from the
                // counter.
                counter.setNumberOfSharesPayment(counter.getNumberOfSharesPayment());
                totalSum.setText(String.format("%.2f", counter.getAmountToPay()) + getResources().getString(R.string.currency));
                orgSum.setText("(" + String.format("%.2f", counter.getTotalSum(false)) + getResources().getString(R.string.currency) + ")");
            }
        });
    }

    /**
     * Result code 0 equals RESULT_CANCELED, while closePayment sends -1 (RESULT_OK); both reset
     * shares to 1 and return the counter and reservation, so the caller tells them apart only by
     * the code.
     */
    public void onBackClicked(View view){
        Intent intent = new Intent();
        counter.setNumberOfSharesPayment(1);
        intent.putExtra("feeCounter", counter);
        intent.putExtra("reservation", this.reservation);
        setResult(0, intent);
        finish();
    }

    /**
     * Called by the pay paths once less than a cent remains and by onActivityResult when the
     * payment is settled or a route point is in state "3" or "0".
     */
    private void closePayment(){
        Intent intent = new Intent();
        counter.setNumberOfSharesPayment(1);
        intent.putExtra("feeCounter", counter);
        intent.putExtra("reservation", this.reservation);
        setResult(-1, intent);
        finish();
    }

    /**
     * Hardware back is ignored; the screen closes only through onBackClicked or closePayment.
     */
    @Override
    public void onBackPressed() {
        //Cannot go back without discount activity or pay
    }

    public void onDiscountClicked(View view) {
        // The discount screen gets the counter's total; its answer comes back in onActivityResult
        // under ACTIVITYRESULT_DISCOUNT and goes through applyDiscount.
        Intent discountIntent = new Intent(getApplicationContext(), DiscountActivity.class);
        discountIntent.putExtra("totalSum", counter.getTotalSum(false));
        startActivityForResult(discountIntent, ACTIVITYRESULT_DISCOUNT);
    }

    /**
     * Clears the discount and redraws the remaining amount; the share label and cancel-share
     * button are hidden too, and tax may be changed again.
     */
    public void cancelDiscount(View view) {
        counter.setDiscount(0);
        totalSum.setText(String.format("%.2f", counter.getAmountRemaining()) + getResources().getString(R.string.currency));
        discountButton.setEnabled(true); shareButton.setEnabled(true);
        discountLabel.setVisibility(View.INVISIBLE);
        cancelDiscountButton.setVisibility(View.INVISIBLE);
        shareLabel.setVisibility(View.INVISIBLE);
        cancelShareButton.setVisibility(View.INVISIBLE);
        orgSum.setVisibility(View.INVISIBLE);
        taxButton.setEnabled(true);
    }

    /**
     * Resets the split to one share; the original-sum text stays visible when a discount is set
     * because it then shows the pre-discount total.
     */
    public void cancelShare(View view) {
        counter.setNumberOfSharesPayment(1);
        totalSum.setText(String.format("%.2f", counter.getAmountRemaining()) + getResources().getString(R.string.currency));
        shareButton.setEnabled(true);
        shareLabel.setVisibility(View.INVISIBLE);
        cancelShareButton.setVisibility(View.INVISIBLE);
        if (counter.getDiscount() == 0f)
            orgSum.setVisibility(View.INVISIBLE);
    }

    /**
     * Marks the route point charged by this payment with billingState 3 in the list, sends state
     * "3" for it through the reservation's comm handler, updates the local database and rewrites
     * the reservation file. With no current route point it only returns the reservation unchanged.
     * Billing state 3 is what makes setPaymentButtons skip that point next time.
     */
    private Reservation setBillingStatePayedCar(Reservation tempreservation){

        if(currentRoutepointId != null){
            // Every entry with the matching id is updated, not just the first.
            for (int i = 0; i<tempreservation.routePoints.size(); i++){
                if (tempreservation.routePoints.get(i).id == currentRoutepointId){
                    RoutePoint tempPoint = tempreservation.routePoints.get(i);
                    tempPoint.billingState = 3;
                    tempreservation.routePoints.set(i, tempPoint);
                }
            }
            AppGlobals.Comm.get(tempreservation.apecomm).sendRoutePointStateInfoBilling(currentRoutepointId, "3");
            AppGlobals.Database.updateLocalDB(tempreservation, ""+currentRoutepointId);
            AppGlobals.AFS.writeReservationToFile(this, tempreservation);
        }
        return tempreservation;
    }

    public void openSchoolDialog(View view) {
        // The pay method is set when the dialog opens, so it stays BILLING even if the dialog is
        // cancelled.
        counter.setPayMethod(FeeCounter.PayMethod.BILLING);

        final Dialog schoolDialog = new Dialog(PaymentActivity.this);
        schoolDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        schoolDialog.setContentView(R.layout.dialog_school_payment);

        TextView listnumber = (TextView) schoolDialog.findViewById(R.id.school_dialog_listnumber_value);
        TextView date = (TextView) schoolDialog.findViewById(R.id.school_dialog_date_value);
        TextView costsTitle = (TextView) schoolDialog.findViewById(R.id.school_dialog_sums);
        TextView listPrice = (TextView) schoolDialog.findViewById(R.id.school_dialog_list_value);
        TextView tripPrice = (TextView) schoolDialog.findViewById(R.id.school_dialog_trip_value);
        final EditText brief = (EditText) schoolDialog.findViewById(R.id.school_dialog_briefing_value);

        // The reservation is dereferenced without a null check here, so this dialog needs a
        // reservation.
        String listnumberText = reservation.name;
        listnumber.setText(listnumberText);
        String dateText = reservation.dataExtra1;
        date.setText(dateText);
        boolean hidePrices = AppGlobals.Conf.optString("hidePricesFromReceipt", "false").equals("true") ||
                AppGlobals.Conf.optString("hidePricesFromReceipt", "false").equals("1");

        // dataExtra1 is parsed with the SQL date format and shown in display format; on a parse
        // error the raw text set above stays in the view.
        SimpleDateFormat fmt = ApeFormat.sqlDateFormat();
        try{
            date.setText(ApeFormat.dateFormat().format(fmt.parse(dateText)));
        }catch(ParseException e){

        }
        // Uses the same config option as onCreate; when set, both sums and their heading are
        // hidden.
        if(!hidePrices) {
            String tripPriceText = String.format(Locale.getDefault(), "%.2f", counter.getAmountToPay()) +
                    " €";
            String listPriceText = String.format(Locale.getDefault(), "%.2f", reservation.contractPrice) +
                    " €";
            listPrice.setText(listPriceText);
            tripPrice.setText(tripPriceText);
        }else{
            listPrice.setVisibility(View.INVISIBLE);
            tripPrice.setVisibility(View.INVISIBLE);
            costsTitle.setVisibility(View.INVISIBLE);
        }

        Button cancelButton = (Button) schoolDialog.findViewById(R.id.school_dialog_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                schoolDialog.dismiss();
            }
        });

        Button okButton = (Button) schoolDialog.findViewById(R.id.school_dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole current amount to pay is recorded before the receipt intent is built,
                // so the receipt sees the updated counter.
                counter.Pay(counter.getAmountToPay());
                schoolDialog.dismiss();

                final Intent billingIntent = new Intent(getApplicationContext(), Receipt.class);
                billingIntent.putExtra("counter", counter);
                billingIntent.putExtra("pbCardNumber", bonusCardNumber);
                billingIntent.putExtra("pbCardCode", bonusCardCode);
                billingIntent.putExtra("laskutusnumero", reservation.dataExtra2);
                if (reservation != null) {
                    reservation = setBillingStatePayedCar(reservation);
                    if(counter.isAmountRemainingSmallerThanOneCent()) {
                        // Both the field and setState are updated so the finished state is stored
                        // on the reservation.
                        reservation.state = "2";
                        reservation.setState("2");
                    }
                    billingIntent.putExtra("reservation", reservation);
                }
                counter.setBrief(brief.getText().toString());

                // Started without a result request, so onActivityResult does not run for this
                // path; the paid-share labels below are refreshed here instead.
                startActivity(billingIntent);
                if (counter.isAmountRemainingSmallerThanOneCent())
                    closePayment();
                if (counter.getAmountPaid() > 0f){ // display shares
                    paidSharesLabel.setVisibility(View.VISIBLE);
                    paidSharesSum.setVisibility(View.VISIBLE);
                    paidSharesSum.setText("-" + String.format("%.2f", counter.getAmountPaid()));
                    orgSum.setText("(" + String.format("%.2f", counter.getTotalSumWithoutDiscount()) + getResources().getString(R.string.currency) + ")");
                }
            }
        });
        schoolDialog.show();

    }


    public void billing(View view) {
        // The dialog opens when the billing button is enabled, or otherwise when the reservation
        // has its billing flag set.
        if(billingButton.isEnabled()) {
            openBillingDialog();
        } else if (reservation != null && reservation.billing) {
            openBillingDialog();
        }
    }

    public void openBillingDialog() {
        // Set before the dialog is shown, so cancelling still leaves the counter on BILLING.
        counter.setPayMethod(FeeCounter.PayMethod.BILLING);

        final Dialog billingDialog = new Dialog(PaymentActivity.this);
        billingDialog.setCancelable(false);
        billingDialog.setContentView(R.layout.dialog_billing_payment);
        billingDialog.setTitle(R.string.billing_payment_title);

        TextView orderNumber = (TextView) billingDialog.findViewById(R.id.billingOrderNumberValue);
        TextView sumText = (TextView) billingDialog.findViewById(R.id.billingSumValue);
        TextView customerNumber = (TextView) billingDialog.findViewById(R.id.billingCustomerNumberValue);
        TextView customerName = (TextView) billingDialog.findViewById(R.id.billingCustomerNameValue);

        // Reads id and customer fields from reservation without a null check, so this dialog needs
        // a reservation.
        orderNumber.setText(reservation.id);
        sumText.setText(String.format("%.2f", counter.getAmountToPay()));
        customerNumber.setText(reservation.customerId);
        customerName.setText(reservation.customerName);

        billingDialog.show();

        Button cancelButton = (Button) billingDialog.findViewById(R.id.billingDialogCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingDialog.dismiss();
            }
        });
        Button okButton = (Button) billingDialog.findViewById(R.id.billingDialogOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pays the full amount to pay, then marks the route point and, if under a cent
                // remains, the reservation as finished before they go to Receipt.
                counter.Pay(counter.getAmountToPay());
                billingDialog.dismiss();

                final Intent billingIntent = new Intent(getApplicationContext(), Receipt.class);
                billingIntent.putExtra("counter", counter);
                billingIntent.putExtra("pbCardNumber", bonusCardNumber);
                billingIntent.putExtra("pbCardCode", bonusCardCode);
                if (reservation != null) {
                    reservation = setBillingStatePayedCar(reservation);

                    if(counter.isAmountRemainingSmallerThanOneCent()) {
                        reservation.state = "2";
                        reservation.setState("2");
                    }
                    billingIntent.putExtra("reservation", reservation);
                    billingIntent.putExtra("customerRiviId", reservation.customerId);
                }
                // The omavastuu extras go along when a route point price is being charged or the
                // Kela toggle is on.
                if(omavastuu > 0 || kelaToggle.isChecked()) {
                    billingIntent.putExtra("omavastuu", omavastuu);
                    billingIntent.putExtra("isOmavastuu", true);
                }

                // Started for a result so onActivityResult can redraw the total and move on to the
                // next route point when money is still owed.
                startActivityForResult(billingIntent, ACTIVITYRESULT_PAYMENT);
                // When settled, this screen returns RESULT_OK right after launching Receipt, with
                // the counter already paid.
                if (counter.isAmountRemainingSmallerThanOneCent())
                    closePayment();
                if (counter.getAmountPaid() > 0f){ // display shares
                    paidSharesLabel.setVisibility(View.VISIBLE);
                    paidSharesSum.setVisibility(View.VISIBLE);
                    paidSharesSum.setText("-" + String.format("%.2f", counter.getAmountPaid()));
                    orgSum.setText("(" + String.format("%.2f", counter.getTotalSumWithoutDiscount()) + getResources().getString(R.string.currency) + ")");
                }
            }
        });
    }




    public void openCardDialog(View view) {
        counter.setPayMethod(FeeCounter.PayMethod.CARD);

        final Dialog cardDialog = new Dialog(PaymentActivity.this);
        cardDialog.setCancelable(false);
        cardDialog.setContentView(R.layout.dialog_card_payment);
        cardDialog.setTitle(R.string.card_payment_title);

        TextView tv = (TextView) cardDialog.findViewById(R.id.cardTotalSum);
        tv.setText(String.format("%.2f", counter.getAmountToPay()));

        Button okButton = (Button) cardDialog.findViewById(R.id.cardDialogOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once a payment is recorded the discount can no longer be changed or cancelled.
                cancelDiscountButton.setVisibility(View.INVISIBLE);
                discountButton.setEnabled(false);
                counter.Pay(counter.getAmountToPay());
                cardDialog.dismiss();

                final Intent cardIntent = new Intent(getApplicationContext(), Receipt.class);
                cardIntent.putExtra("counter", counter);
                cardIntent.putExtra("pbCardNumber", bonusCardNumber);
                cardIntent.putExtra("pbCardCode", bonusCardCode);
                if (reservation != null) {
                    reservation = setBillingStatePayedCar(reservation);

                    if(counter.isAmountRemainingSmallerThanOneCent()) {
                        reservation.state = "2";
                        reservation.setState("2");
                    }

                    cardIntent.putExtra("reservation", reservation);
                }
                if(omavastuu > 0 || kelaToggle.isChecked()) {
                    cardIntent.putExtra("omavastuu", omavastuu);
                    cardIntent.putExtra("isOmavastuu", true);
                }

                startActivityForResult(cardIntent, ACTIVITYRESULT_PAYMENT);
                if (counter.isAmountRemainingSmallerThanOneCent())
                    closePayment();
                if (counter.getAmountPaid() > 0f){ // display shares
                    paidSharesLabel.setVisibility(View.VISIBLE);
                    paidSharesSum.setVisibility(View.VISIBLE);
                    paidSharesSum.setText("-" + String.format("%.2f", counter.getAmountPaid()));
                    orgSum.setText("(" + String.format("%.2f", counter.getTotalSumWithoutDiscount()) + getResources().getString(R.string.currency) + ")");
                }
            }
        });
        Button cancelButton = (Button) cardDialog.findViewById(R.id.cardDialogCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardDialog.dismiss();
            }
        });
        cardDialog.show();
    }

    public void openCashDialog(View view) {
        // The cash path uses the getAmountToPay(true) and
        // isAmountRemainingSmallerThanOneCent(true) variants throughout, unlike the other pay
        // paths.
        counter.setPayMethod(FeeCounter.PayMethod.CASH);

        final Dialog cashDialog = new Dialog(PaymentActivity.this);
        cashDialog.setCancelable(false);
        cashDialog.setContentView(R.layout.dialog_cash_payment);
        cashDialog.setTitle(R.string.cash_payment_title);

        TextView tv = (TextView) cashDialog.findViewById(R.id.cashTotalSum);
        tv.setText(String.format("%.2f", counter.getAmountToPay(true)));

        final TextView cashBackSum = (TextView) cashDialog.findViewById(R.id.cashBackSum);
        cashBackSum.setText("");

        final EditText cashField = (EditText) cashDialog.findViewById(R.id.cashField);
        Button okButton = (Button) cashDialog.findViewById(R.id.cashDialogOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean next = true;
                // An empty field means exact payment; otherwise the entered sum must reach the
                // amount due within 0.001. Example: due 12.50, entered 12.00 gives -0.50, so a
                // toast is shown, the dialog closes and nothing is paid.
                if(!cashField.getText().toString().trim().equals("")) {
                    if (!(Double.valueOf(cashField.getText().toString()) -
                            counter.getAmountToPay(true) >= -0.001f)) {
                        next = false;
                        Toast.makeText(getApplicationContext(), R.string.sum_not_enough, Toast.LENGTH_SHORT).show();
                        cashDialog.dismiss();
                    }
                }
                if(next){
                    cancelDiscountButton.setVisibility(View.INVISIBLE);
                    discountButton.setEnabled(false);
                    // The entered sum, not the amount due, is recorded, so entering 20.00 for
                    // 12.50 passes 20.00 to Pay.
                    if (cashField.getText().toString().trim().equals(""))
                        counter.Pay(counter.getAmountToPay(true), true);
                    else
                        counter.Pay(Float.valueOf(cashField.getText().toString()), true);
                    Log.d(TAG, "DIALOG DISMISSED1");
                    cashDialog.dismiss();
                    Log.d(TAG, "DIALOG DISMISSED2");
                    final Intent cashIntent = new Intent(getApplicationContext(), Receipt.class);
                    cashIntent.putExtra("counter", counter);
                    cashIntent.putExtra("pbCardNumber", bonusCardNumber);
                    cashIntent.putExtra("pbCardCode", bonusCardCode);
                    if (reservation != null) {

                        reservation = setBillingStatePayedCar(reservation);

                        // The same true variant as the amount shown is used to decide whether the
                        // reservation is finished.
                        if(counter.isAmountRemainingSmallerThanOneCent(true)) {
                            reservation.state = "2";
                            reservation.setState("2");
                        }
                        cashIntent.putExtra("reservation", reservation);
                    }
                    if(omavastuu > 0 || kelaToggle.isChecked()) {
                        cashIntent.putExtra("omavastuu", omavastuu);
                        cashIntent.putExtra("isOmavastuu", true);
                    }

                    startActivityForResult(cashIntent, ACTIVITYRESULT_PAYMENT);
                    if (counter.isAmountRemainingSmallerThanOneCent(true))
                        closePayment();
                }
                // Runs whether or not the payment went through, so the paid-share labels reflect
                // the counter either way.
                if (counter.getAmountPaid() > 0f){ // display shares
                    paidSharesLabel.setVisibility(View.VISIBLE);
                    paidSharesSum.setVisibility(View.VISIBLE);
                    paidSharesSum.setText("-" + String.format("%.2f", counter.getAmountPaid()));
                    orgSum.setText("(" + String.format("%.2f", counter.getTotalSumWithoutDiscount()) + getResources().getString(R.string.currency) + ")");
                }
            }
        });
        Button cancelButton = (Button) cashDialog.findViewById(R.id.cashDialogCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cashDialog.dismiss();
            }
        });
        cashField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows change as the entered sum minus the amount due: 20 for 12.50 shows 7.50;
                // empty or non-numeric text throws, is caught and sets -1, which clears the change
                // text.
                float tmp;
                try {
                    tmp = Float.valueOf(cashField.getText().toString()) - counter.getAmountToPay(true);
                } catch (Exception e) {
                    Log.d("testi", e.getMessage());
                    tmp = -1;
                }
                if (tmp >= 0)
                    cashBackSum.setText(String.format("%.2f", (float)tmp));
                else
                    cashBackSum.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        cashDialog.show();
    }

    public void openPrePayDialog(View view){
        // The message shows the total without discount, but the amount actually recorded on
        // confirmation is the current amount to pay.
        counter.setPayMethod(FeeCounter.PayMethod.PREPAID);
        String message = getString(R.string.total_sum) + String.format("%.2f", counter.getTotalSumWithoutDiscount()) + "\n" + getString(R.string.travel_is_prepaid)  + "\n" + getString(R.string.end_trip_confirmation);
        ApeAndroid.showDialog2Input(getString(R.string.prepay), message, PaymentActivity.this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                counter.Pay(counter.getAmountToPay());
                final Intent prePayIntent = new Intent(getApplicationContext(), Receipt.class);
                prePayIntent.putExtra("counter", counter);
                prePayIntent.putExtra("pbCardNumber", bonusCardNumber);
                prePayIntent.putExtra("pbCardCode", bonusCardCode);
                if (reservation != null) {
                    reservation = setBillingStatePayedCar(reservation);

                    if(counter.isAmountRemainingSmallerThanOneCent()) {
                        reservation.state = "2";
                        reservation.setState("2");
                    }

                    prePayIntent.putExtra("reservation", reservation);
                }
                startActivityForResult(prePayIntent, ACTIVITYRESULT_PAYMENT);
                // Closes only when settled; otherwise the screen waits for onActivityResult after
                // Receipt.
                if (counter.isAmountRemainingSmallerThanOneCent())
                    closePayment();
            }
        });
    }


    public void openBonusDialog(View view) {
        final Dialog bonusDialog = new Dialog(PaymentActivity.this);
        bonusDialog.setContentView(R.layout.dialog_bonus_card);
        bonusDialog.setTitle("Bonus");
        bonusDialog.setCancelable(false);

        final EditText cardNum = (EditText) bonusDialog.findViewById(R.id.payment_bonuscard_number);
        final EditText cardCode = (EditText) bonusDialog.findViewById(R.id.payment_bonuscard_code);
        Button ok = (Button) bonusDialog.findViewById(R.id.payment_bonuscard_ok);
        Button cancel = (Button) bonusDialog.findViewById(R.id.payment_bonuscard_cancel);

        // The fields are prefilled with earlier entries; cancel keeps the stored values, OK
        // replaces both even with empty text.
        cardNum.setText(bonusCardNumber);
        cardCode.setText(bonusCardCode);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bonusDialog.cancel();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bonusCardNumber = cardNum.getText().toString();
                bonusCardCode = cardCode.getText().toString();
                bonusDialog.dismiss();
            }
        });

        bonusDialog.show();
    }

    public void onChangeSumClicked(View view) {
        final Dialog changeSumDialog = new Dialog(PaymentActivity.this);
        changeSumDialog.setCancelable(false);
        changeSumDialog.setContentView(R.layout.dialog_change_contract_sum);
        changeSumDialog.setTitle(R.string.change_contractsum_dialog_title);

        Button ok = (Button)changeSumDialog.findViewById(R.id.change_contractsum_ok);
        Button cancel = (Button)changeSumDialog.findViewById(R.id.change_contractsum_cancel);

        TextView oldValue = (TextView)changeSumDialog.findViewById(R.id.change_contractsum_oldvalue);
        oldValue.setText(String.format("%.2f", counter.getAmountToPay()));

        final EditText valueField = (EditText)changeSumDialog.findViewById(R.id.change_contractsum_valuefield);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {       // contractsum = org/(1-discount)
                try {
                    // Empty or negative input shows an error and leaves the dialog open for
                    // another try.
                    if(valueField.getText().toString().trim().equals("") ||
                            (Float.valueOf(valueField.getText().toString()) < 0f)){
                        Toast.makeText(getApplicationContext(), R.string.contract_sum_error, Toast.LENGTH_SHORT).show();
                    } else {
                        // A discount of 1 or more would make the divisor zero or negative, so the
                        // entered value is stored as is.
                        if (counter.getDiscount() < 1)
                            counter.setContractAmount(Float.valueOf(valueField.getText().toString()) / (1 - counter.getDiscount()));
                        else
                            counter.setContractAmount(Float.valueOf(valueField.getText().toString()));
                        totalSum.setText(String.format("%.2f", counter.getAmountToPay()) + getResources().getString(R.string.currency));
                        orgSum.setText("("+String.format("%.2f", counter.getTotalSumWithoutDiscount()) + getResources().getString(R.string.currency)+")");
                        changeSumDialog.dismiss();
                    }
                }catch(Exception e){
                    Log.e(TAG, e.getMessage());
                    changeSumDialog.cancel();
                }

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSumDialog.dismiss();
            }
        });

        changeSumDialog.show();
    }

    /**
     * Splits the fare either into 2 to 5 equal shares chosen by radio button or into an explicit
     * sum typed in the field; the two inputs exclude each other.
     */
    public void onShareClicked(View view){
        final Dialog shareDialog = new Dialog(PaymentActivity.this);
        shareDialog.setCancelable(false);
        shareDialog.setContentView(R.layout.dialog_share_payment);
        shareDialog.setTitle(R.string.share_dialog_title);

        final Button ok = (Button)shareDialog.findViewById(R.id.shareDialogOk);
        Button cancel = (Button)shareDialog.findViewById(R.id.shareDialogCancel);

        final EditText shareSum = (EditText)shareDialog.findViewById(R.id.shareSumField);

        final RadioButton two = (RadioButton) shareDialog.findViewById(R.id.radioShare2);
        final RadioButton three = (RadioButton)shareDialog.findViewById(R.id.radioShare3);
        final RadioButton four = (RadioButton)shareDialog.findViewById(R.id.radioShare4);
        final RadioButton five = (RadioButton)shareDialog.findViewById(R.id.radioShare5);

        final RadioGroup rGroup = (RadioGroup)shareDialog.findViewById(R.id.radioShareGroup);
        // Set before clearCheck so the checked-change listener does not clear the field the user
        // is typing in.
        final boolean[] dontClearText = {false};

        // OK is usable only while a sum is typed or a share count is checked.
        ok.setEnabled(shareSum.getText().toString().length() > 0 || rGroup.getCheckedRadioButtonId() != -1);

        shareSum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing while a share count is checked switches the choice to an explicit sum by
                // clearing the radio group.
                if(count > 0 && rGroup.getCheckedRadioButtonId() != -1) {
                    dontClearText[0] = true;
                    rGroup.clearCheck();
                }

                ok.setEnabled(shareSum.getText().toString().length() > 0 || rGroup.getCheckedRadioButtonId() != -1);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        shareSum.setImeOptions(EditorInfo.IME_ACTION_DONE);
        shareSum.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        rGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId != -1) {
                    // Checking a share count empties a typed sum, unless the change came from
                    // typing (see dontClearText).
                    if (!dontClearText[0] && shareSum.getText().toString().length() > 0) {
                        shareSum.getText().clear();
                    }
                }
                dontClearText[0] = false;
                ok.setEnabled(shareSum.getText().toString().length() > 0 || rGroup.getCheckedRadioButtonId() != -1);
            }
        });


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            boolean change = false;

            @Override
            public void onClick(View v) {

                // The OK button only acts when one of the two inputs is filled; in all cases the
                // dialog closes at the end.
                if(!(shareSum.getText().toString().trim().length() == 0 && rGroup.getCheckedRadioButtonId() == -1)){
                    if(rGroup.getCheckedRadioButtonId() != -1) {
                        if(two.isChecked())
                            counter.setNumberOfSharesPayment(2);
                        else if (three.isChecked())
                            counter.setNumberOfSharesPayment(3);
                        else if (four.isChecked())
                            counter.setNumberOfSharesPayment(4);
                        else if (five.isChecked())
                            counter.setNumberOfSharesPayment(5);
                        change = true;
                    } else {
                        try {
                            // A typed sum must be above 0 and below the amount due. Example: due
                            // 30 and 10 typed makes 10 the amount to pay; 0 or 30 are ignored
                            // silently, while non-numeric text shows the input error toast.
                            if (Float.valueOf(shareSum.getText().toString()) > 0 && Float.valueOf(shareSum.getText().toString()) < counter.getAmountToPay()) {
                                counter.setAmountToPay(Float.valueOf(shareSum.getText().toString()));
                                change = true;
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), getString(R.string.payment_input_fail), Toast.LENGTH_SHORT).show();
                        }

                    }
                    // After a split the original sum is shown in parentheses and the split can
                    // only be undone with the cancel-share button.
                    if(change) {
                        totalSum.setText(String.format("%.2f", counter.getAmountToPay()) + getResources().getString(R.string.currency));
                        orgSum.setVisibility(View.VISIBLE);
                        orgSum.setText("(" + String.format("%.2f", counter.getTotalSumWithoutDiscount()) + getResources().getString(R.string.currency) + ")");
                        shareButton.setEnabled(false);
                        cancelShareButton.setVisibility(View.VISIBLE);
                        shareLabel.setVisibility(View.VISIBLE);
                    }
                }
                shareDialog.dismiss();
            }
        });

        shareDialog.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == ACTIVITYRESULT_DISCOUNT) {
                if (resultCode == RESULT_OK) {
                    // A missing unitPercent extra is read as percent, and the brief is stored on
                    // the counter before the discount is applied.
                    float amount = data.getFloatExtra("discount", 0f);
                    boolean unitPercent = data.getBooleanExtra("unitPercent", true);
                    counter.setBrief(data.getStringExtra("brief"));
                    applyDiscount(amount, unitPercent, counter.getBrief());
                }
                if (resultCode == RESULT_CANCELED)
                    Toast.makeText(this, getString(R.string.No_discount), Toast.LENGTH_SHORT).show();
            }
            else if (requestCode == ACTIVITYRESULT_PAYMENT) {
                // Redrawn first because the receipt path may have changed the amount to pay.
                totalSum.setText(String.format("%.2f", counter.getAmountToPay()) + getResources().getString(R.string.currency));
                // After a payment with the Kela toggle on, the toggle, the omavastuu button and
                // every pay button are locked.
                if(kelaToggle.isChecked()) {
                    kelaToggle.setEnabled(false);
                    findViewById(R.id.payment_omavastuu_button).setEnabled(false);
                    cashButton.setEnabled(false);
                    cardButton.setEnabled(false);
                    schoolButton.setEnabled(false);
                    billingButton.setEnabled(false);
                }
                if(reservation != null) {
                    for(RoutePoint rp : reservation.routePoints) {
                        // Any route point in state "3" or "0" ends the payment screen at once,
                        // before the remaining amount is checked.
                        if(rp.state.equals("3") || rp.state.equals("0")) {
                            closePayment();
                            return;
                        }
                    }
                }
                // With money still owed setPaymentButtons picks the next unbilled route point;
                // otherwise the screen closes.
                if(!counter.isAmountRemainingSmallerThanOneCent())
                    setPaymentButtons();
                else
                    closePayment();
            } else if (requestCode == ACTIVITYRESULT_CARDPAYMENT) {
                throw new Exception("Cardpayment not implemented");
            }
        }
        catch (Exception e) {
            // Exceptions from either branch, including the card-payment one, are logged and the
            // screen stays open.
            log.error("onActivityResult (discount or cardpay)", e);
        }
    }

    /**
     * Toggle handler that splits the remaining amount into omavastuu, charged with the normal pay
     * buttons, and a Kela share, charged through openKELABillingDialog. Checking the toggle shows
     * the split and locks discount and shares; unchecking hides it and undoes the share. The
     * listeners set here share omavastuu and kelaAmount with the billing dialog.
     */
    public void onKELAClicked(View view) {
        final ToggleButton kelaToggle = (ToggleButton) view;
        final TextView omavastuuText = (TextView)findViewById(R.id.payment_omavastuu_text);
        final TextView kelaShare = (TextView)findViewById(R.id.payment_kela_share);
        kelaShare.setText("Kelan osuus 0 €");
        final Button omavastuuButton = (Button)findViewById(R.id.payment_omavastuu_button);
        omavastuuButton.setText(ApeFormat.moneyFormat().format(omavastuu));
        final Button kelaBilling = (Button)findViewById(R.id.payment_choose_kela_button);
        cancelShareButton.setVisibility(View.INVISIBLE);

        kelaBilling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kela billing is allowed only once the remaining amount equals the Kela share
                // within 0.005, i.e. after omavastuu has been paid. Example: remaining 40,
                // omavastuu 10 gives share 30; with 40 still due a notice is shown, after paying
                // 10 the dialog opens for 30.
                if(Math.abs(counter.getAmountRemaining() - kelaAmount[0]) > 0.005f) {
                    ApeAndroid.showDialogOk("Huom!", "Veloita ensin omavastuu!", PaymentActivity.this);
                } else
                    openKELABillingDialog(kelaAmount[0], omavastuu);
            }
        });

        omavastuuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(PaymentActivity.this);
                dialog.setTitle(getString(R.string.change_omavastuu_sum));
                dialog.setContentView(R.layout.dialog_omavastuu);
                final EditText sum = (EditText)dialog.findViewById(R.id.dialog_omavastuu_sum);
                Button ok = (Button)dialog.findViewById(R.id.dialog_omavastuu_ok);
                Button cancel = (Button)dialog.findViewById(R.id.dialog_omavastuu_cancel);

                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!sum.getText().toString().isEmpty()) {
                            // The dialog overwrites the shared omavastuu field; a negative value
                            // is rejected with a toast and the dialog stays open.
                            omavastuu = Float.valueOf(sum.getText().toString());
                            if(omavastuu < 0) {
                                Toast.makeText(PaymentActivity.this, R.string.give_proper_amount, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            omavastuuButton.setText(ApeFormat.moneyFormat().format(omavastuu));
                            // When omavastuu covers the whole remainder within 0.005 there is no
                            // Kela share and its billing button is disabled.
                            if(counter.getAmountRemaining() - omavastuu < 0.005f) {
                                kelaBilling.setEnabled(false);
                                kelaShare.setText("Kelan osuus 0 €");
                                cancelShare(view);
                            } else {
                                cancelShare(view);
                                kelaBilling.setEnabled(true);
                                // The share is remaining minus the entered omavastuu, and an
                                // omavastuu below 0.1 makes the whole remainder payable now.
                                // Example: remaining 40 and entry 0.05 give a share of 39.95 while
                                // the amount to pay stays 40.
                                kelaAmount[0] = counter.getAmountRemaining() - Float.valueOf(sum.getText().toString());
                                kelaShare.setText("Kelan osuus " + ApeFormat.moneyFormat().format(kelaAmount[0]) + " €");
                                if(omavastuu >= 0.1f)
                                    counter.setAmountToPay(omavastuu);
                                else
                                    counter.setAmountToPay(counter.getAmountRemaining());
                                totalSum.setText(String.format("%.2f", counter.getAmountToPay()) + getResources().getString(R.string.currency));
                                orgSum.setVisibility(View.VISIBLE);
                                orgSum.setText("(" +String.format("%.2f", counter.getTotalSumWithoutDiscount()) + getResources().getString(R.string.currency) + ")");

                                shareLabel.setVisibility(View.VISIBLE);
                            }
                            shareButton.setEnabled(false);
                            dialog.dismiss();
                        }
                        else
                            Toast.makeText(PaymentActivity.this, R.string.give_proper_amount, Toast.LENGTH_SHORT).show();
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                dialog.show();
            }
        });

        if(kelaToggle.isChecked()) {
            omavastuuText.setVisibility(View.VISIBLE);
            kelaShare.setVisibility(View.VISIBLE);
            omavastuuButton.setVisibility(View.VISIBLE);
            kelaBilling.setVisibility(View.VISIBLE);
            // Same split as in the omavastuu dialog, but the amount to pay is capped at the
            // remainder: remaining 40 and omavastuu 10 give share 30 and amount to pay 10.
            if(counter.getAmountRemaining() - omavastuu < 0.005f) {
                kelaBilling.setEnabled(false);
                kelaShare.setText("Kelan osuus 0 €");
                cancelShare(view);
            } else {
                cancelShare(view);
                kelaBilling.setEnabled(true);
                kelaAmount[0] = counter.getAmountRemaining() - omavastuu;
                kelaShare.setText("Kelan osuus " + ApeFormat.moneyFormat().format(kelaAmount[0]) + " €");
                counter.setAmountToPay(Math.min(counter.getAmountRemaining(), omavastuu));
                totalSum.setText(String.format("%.2f", counter.getAmountToPay()) + getResources().getString(R.string.currency));
                orgSum.setVisibility(View.VISIBLE);
                orgSum.setText("(" + String.format("%.2f", counter.getTotalSumWithoutDiscount()) + getResources().getString(R.string.currency) + ")");

                shareLabel.setVisibility(View.VISIBLE);
            }
            shareButton.setEnabled(false);

            discountButton.setEnabled(false);
            cancelDiscountButton.setEnabled(false);
        } else {
            omavastuuText.setVisibility(View.GONE);
            kelaShare.setVisibility(View.GONE);
            omavastuuButton.setVisibility(View.GONE);
            kelaBilling.setVisibility(View.GONE);
            // Unchecking re-enables the discount only while nothing is paid; after a payment the
            // cancel-discount button stays hidden.
            if(counter.getAmountPaid() == 0) {
                discountButton.setEnabled(true);
                cancelDiscountButton.setEnabled(true);
            }
            else if(counter.getAmountPaid() > 0) {
                cancelDiscountButton.setVisibility(View.INVISIBLE);
            }

            cancelShare(view);
        }
    }

    /**
     * Bills the Kela share to a customer chosen from the local customer_companies2 table; amount
     * is the share to charge and omavastuu is passed to Receipt. The spinner list can be narrowed
     * by typing in the search field, which runs the adapter filter.
     */
    private void openKELABillingDialog(final float amount, final float omavastuu) {
        final Dialog billingDialog = new Dialog(PaymentActivity.this);
        billingDialog.setCancelable(false);
        billingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        billingDialog.setContentView(R.layout.dialog_custom_billing_payment);

        final TextView paidCustomer = (TextView)billingDialog.findViewById(R.id.billing_custom_paid_value);
        final TextView sum = (TextView)billingDialog.findViewById(R.id.billing_custom_sum_value);
        final EditText brief = (EditText)billingDialog.findViewById(R.id.billing_custom_brief_field);
        final Spinner customSpinner = (Spinner)billingDialog.findViewById(R.id.billing_custom_customer_spinner);
        final EditText customerSearch = (EditText)billingDialog.findViewById(R.id.billing_customer_search);

        TextView paidLabel = (TextView)billingDialog.findViewById(R.id.billing_custom_paid_label);
        paidCustomer.setVisibility(View.GONE);
        paidLabel.setVisibility(View.GONE);

        sum.setText(String.format("%.2f", amount) + " €");

        customers = new ArrayList<>();
        // A placeholder with id "0" heads the list; the OK handler refuses it as a selection.
        customers.add(new Customer("0", getString(R.string.choose_customer)));
        // Only companies with a non-empty name are listed, sorted by name ignoring case.
        String sql = "SELECT * FROM customer_companies2 WHERE companies_name <> '' ORDER BY companies_name COLLATE NOCASE ASC";
        Cursor cursor = AppGlobals.Database.getDatabase().rawQuery(sql, null);
        log.debug("CustomBillingDialog opened. Count of customers: " + cursor.getCount());
        try {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                String id = cursor.getString(cursor.getColumnIndex("companies_res_id"));
                String name = cursor.getString(cursor.getColumnIndex("companies_name"));
                customers.add(new Customer(id, name));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            log.error("PaymentActivity get customer_companies2", e);
        } finally {
            cursor.close();
        }
        filteredCustomers = customers;

        final CustomAdapter adapter;
        // Theme 1 selects the spinner_item layout, any other theme spinner_item_day.
        if(ApeUtil.getTheme() == 1) {
            adapter = new CustomAdapter(this, R.layout.spinner_item, filteredCustomers);
        }
        else {
            adapter = new CustomAdapter(this, R.layout.spinner_item_day, filteredCustomers);
        }
        customSpinner.setAdapter(adapter);
        customSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        customerSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke runs the filter, which replaces filteredCustomers and refreshes
                // the spinner.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        billingDialog.show();

        billingDialog.findViewById(R.id.billing_custom_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingDialog.cancel();
            }
        });
        billingDialog.findViewById(R.id.billing_custom_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                counter.setPayMethod(FeeCounter.PayMethod.BILLING);
                // Payment needs a non-empty filtered list, a selected customer other than the
                // placeholder, and a non-empty brief; otherwise a toast is shown and the dialog
                // stays open.
                if(!(filteredCustomers.size() == 0) &&
                        !filteredCustomers.get(customSpinner.getSelectedItemPosition()).customerId.equals("0") &&
                        !brief.getText().toString().isEmpty()) {
                    // Records the Kela share passed in, not the counter's amount to pay, and then
                    // locks the Kela controls so the share is billed once.
                    counter.Pay(amount);
                    billingDialog.dismiss();
                    ((Button)findViewById(R.id.payment_omavastuu_button)).setEnabled(false);
                    ((Button)findViewById(R.id.payment_choose_kela_button)).setEnabled(false);
                    ((ToggleButton) findViewById(R.id.payment_kela_button)).setEnabled(false);

                    final Intent billingIntent = new Intent(getApplicationContext(), Receipt.class);
                    // With a reservation the customer name is written onto it and travels with the
                    // reservation extra; without one it is sent as its own extra.
                    if (reservation != null) {
                        reservation.customerName = filteredCustomers.get(customSpinner.getSelectedItemPosition()).customerName;
                    } else {
                        billingIntent.putExtra("customerName", filteredCustomers.get(customSpinner.getSelectedItemPosition()).customerName);
                    }
                    billingIntent.putExtra("customerRiviId", filteredCustomers.get(customSpinner.getSelectedItemPosition()).customerId);
                    billingIntent.putExtra("counter", counter);
                    counter.setBrief(brief.getText().toString());
                    billingIntent.putExtra("omavastuu", omavastuu);
                    if (reservation != null) {
                        reservation = setBillingStatePayedCar(reservation);

                        if(counter.isAmountRemainingSmallerThanOneCent()) {
                            reservation.state = "2";
                            reservation.setState("2");
                        }
                        billingIntent.putExtra("reservation", reservation);
                    }

                    // Started without a result request, so onActivityResult does not run and the
                    // paid-share labels are refreshed below instead.
                    startActivity(billingIntent);
                    if (counter.isAmountRemainingSmallerThanOneCent())
                        closePayment();
                    if (counter.getAmountPaid() > 0f){ // display shares
                        paidSharesLabel.setVisibility(View.VISIBLE);
                        paidSharesSum.setVisibility(View.VISIBLE);
                        paidSharesSum.setText("-" + String.format("%.2f", counter.getAmountPaid()));
                        orgSum.setText("(" + String.format("%.2f", counter.getTotalSumWithoutDiscount()) + getResources().getString(R.string.currency) + ")");
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.custom_billing_null), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Custom adapter for Spinner to get display filtered items.
     */
    private class CustomAdapter extends ArrayAdapter<Customer> implements Filterable {
        @Override
        public int getCount() {
            // The count follows the filtered list, so the spinner shrinks and grows with the
            // search text.
            return filteredCustomers.size();
        }

        @Override
        public Customer getItem(int position) {
            return customers.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null){
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
            }
            TextView item = (TextView) convertView.findViewById(android.R.id.text1);
            // Row text comes from filteredCustomers at the same position the spinner asks for.
            item.setText(filteredCustomers.get(position).customerName);
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null){
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
            }
            TextView item = (TextView) convertView.findViewById(android.R.id.text1);
            item.setText(filteredCustomers.get(position).customerName);
            return convertView;
        }


        public CustomAdapter(Context context, int resource, ArrayList<Customer> items) {
            super(context, resource, items);
        }

        @Override
        public Filter getFilter() {
            Filter customerFilter = new Filter() {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    Log.d("testiii", "result count: " + results.count);
                    // The filtered list replaces the field the adapter reads, and
                    // notifyDataSetChanged redraws the spinner from it.
                    filteredCustomers = (ArrayList<Customer>)results.values;
                    Log.d("testiii", filteredCustomers.toString());
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    ArrayList<Customer> filtered = new ArrayList<>();
                    // Matching is a case-insensitive substring test on the full list, so an empty
                    // constraint keeps every customer and the placeholder stays only if its text
                    // matches.
                    constraint = constraint.toString().toLowerCase();
                    Log.d("testiii", "filtering by: " + constraint.toString());
                    for(int i = 0; i< customers.size(); i++) {
                        if(customers.get(i).customerName.toLowerCase().contains(constraint.toString())) {
                            filtered.add(customers.get(i));
                        }
                    }
                    results.count = filtered.size();
                    results.values = filtered;
                    Log.e("VALUES", results.values.toString());
                    return results;
                }
            };
            return customerFilter;
        }
    }

    /**
     * Custom object for holding customer id and name.
     */
    private class Customer {
        /**
         * An id of "0" marks the placeholder entry added at the top of the list.
         */
        public String customerId;
        public String customerName;

        public Customer() {}

        public Customer(String customerId, String customerName) {
            this.customerId = customerId;
            this.customerName = customerName;
        }
    }

    /**
     * Asks the comm layer to verify a VIP card number; the reply arrives as XML in the handler
     * registered here before the request is sent. A card with Valid "0" only shows a notice;
     * otherwise the card details are shown, and card type 1 applies CardDiscount as a percent
     * while type 4 applies it as an amount.
     */
    public void onVIPClicked(View view) {
        final Dialog dialog = new Dialog(PaymentActivity.this);
        dialog.setTitle(R.string.vip_card);
        dialog.setContentView(R.layout.dialog_vip_card);
        final EditText cardNumber = (EditText)dialog.findViewById(R.id.vip_dialog_cardnumber_edit);
        Button ok = (Button)dialog.findViewById(R.id.dialog_vip_ok);
        Button cancel = (Button)dialog.findViewById(R.id.dialog_vip_cancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        AppGlobals.getDefaultComm().setVCardHandler(new IApeCommHandler() {
            @Override
            public void handleVCardInfo(String stxml) {
                try {
                    Document doc = AppGlobals.AFS.readXmlDocument(stxml);
                    // NodeList.item returns null when a tag is absent, so a reply missing any read
                    // element ends in the catch block and no dialog is shown.
                    boolean invalid = doc.getElementsByTagName("Valid").item(0).getTextContent().equals("0");
                    final String finalText;
                    if(invalid)
                        finalText = getString(R.string.vcard_invalid);
                    else {
                        String cardHolder = doc.getElementsByTagName("CardText").item(0).getTextContent();
                        String company = doc.getElementsByTagName("CName").item(0).getTextContent();
                        String expiration = doc.getElementsByTagName("Expires").item(0).getTextContent();
                        String type = doc.getElementsByTagName("CardTypeName").item(0).getTextContent();
                        String remaining = doc.getElementsByTagName("CardUses").item(0).getTextContent();
                        String custID = doc.getElementsByTagName("CustId").item(0).getTextContent();
                        String discount = doc.getElementsByTagName("CardDiscount").item(0).getTextContent();
                        Float amount = Float.valueOf(doc.getElementsByTagName("CardPayAmount").item(0).getTextContent());
                        finalText = "Kortinhaltija: " + cardHolder + "\n" +
                                    "Asiakas: " + company + "\n" +
                                    "Voimassa: " + expiration + "\n" +
                                    "Tyyppi: " + type + "\n" +
                                    "Käyttökertoja jäljellä: " + remaining + "\n" +
                                    "Laskutusnumero: " + custID + "\n" +
                                    "Alennus: " + discount + "  Kertamaksun määrä: " + String.format("%.2f", amount);
                        int vcType = Integer.valueOf(doc.getElementsByTagName("CardType").item(0).getTextContent());
                        // Only types 1 and 4 change the price; any other card type just shows its
                        // details.
                        switch(vcType) {
                            case 1:     //discount_percent
                                applyDiscount(Float.valueOf(doc.getElementsByTagName("CardDiscount").item(0).getTextContent()), true, "");
                                break;
                            case 4:     //discount_amount
                                applyDiscount(Float.valueOf(doc.getElementsByTagName("CardDiscount").item(0).getTextContent()), false, "");
                                break;
                        }
                    }
                    // The result dialog is posted through runOnUiThread, as applyDiscount does for
                    // its view updates.
                    PaymentActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ApeAndroid.showDialogOk("VIP-kortti", finalText, PaymentActivity.this);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d("testiii", stxml);
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The input dialog is closed before the request is sent; the answer is shown
                    // later by the handler registered above.
                    dialog.dismiss();
                    AppGlobals.getDefaultComm().verifyVCard(cardNumber.getText().toString());
                } catch (ApeCommException e) {
                    e.printStackTrace();
                }
            }
        });

        dialog.show();
    }

    /**
     * Percent input is divided by 100 and an amount is divided by the counter's total, giving a
     * fraction in both cases. Example: 15 percent stores 0.15; 10 € on a 50 € total stores 0.2.
     * View updates go through runOnUiThread because the VIP card handler also calls this.
     */
    private void applyDiscount(float discount, boolean unitPercent, String brief){
        if(unitPercent) {
            counter.setDiscount(discount / 100f);
        } else {
            counter.setDiscount(discount / counter.getTotalSum(false));
        }
        final float amount = discount;
        final boolean unit = unitPercent;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                totalSum.setText(String.format("%.2f", counter.getAmountToPay()) + getResources().getString(R.string.currency));
                discountButton.setEnabled(false);
                shareButton.setEnabled(true);
                cancelDiscountButton.setVisibility(View.VISIBLE);
                orgSum.setVisibility(View.VISIBLE);
                orgSum.setText("(" + String.format("%.2f", counter.getTotalSumWithoutDiscount()) + getResources().getString(R.string.currency) + ")");
                discountLabel.setVisibility(View.VISIBLE);
                // The label shows the amount as entered with % or €, not the stored fraction.
                discountLabel.setText(getResources().getString(R.string.discount_amount_text) + " " + String.format("%.2f", amount) + " " + ((unit) ? " %" : " €"));
                // Applying a discount hides the cancel-share button and share label.
                cancelShareButton.setVisibility(View.INVISIBLE);
                shareLabel.setVisibility(View.INVISIBLE);
            }
        });
    }
}
