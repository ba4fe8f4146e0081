/*
 * Lists one reservation's route points as an expandable list and records each point's outcome,
 * sending changes through the reservation's comm channel and storing them locally. Groups, view
 * ids and samePointIds entries are indexes into reservation.routePoints. While driving,
 * openNextRoutepoint expands the next open point, updateBGStuff marks points within 100 m of the
 * GPS position, and checkSchoolState derives a destination's state from the points heading to it.
 * listReady detects a finished list and shows a completion dialog that adjusts prices and returns
 * the reservation. Matching server updates reload the points and flag what changed.
 */
package fi.dallatra.ape.tds;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.BaseActivity;
import fi.dallatra.ape.FeeCounter;
import fi.dallatra.ape.FeeTable;
import fi.dallatra.ape.ID;
import fi.dallatra.ape.MeterActivity;
import fi.dallatra.ape.R;
import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Most state-change handlers below follow one sequence: change fields on the RoutePoint, call
 * setFeeCounterType, send the state through AppGlobals.Comm, update the local database row for
 * that index, often write the whole reservation to file, then refresh the title and perhaps open
 * the next point. Because all of them work on the same RoutePoint objects inside
 * reservation.routePoints, a change made by one handler is seen at once by the state helpers and
 * by the next redraw.
 */
public class CustomerListActivity extends BaseActivity {

    /**
     * Radius in metres, since Location.distanceTo returns metres. A point within this distance of
     * the current GPS position counts as reached (inPOI), which hides its navigation button,
     * reveals its OK controls and lets updateBGStuff auto-open nearby points once the vehicle has
     * left the expanded one.
     */
    private static final int IN_POI_METERS = 100;
    /**
     * Milliseconds. openNextRoutepoint uses the same value as the smooth-scroll duration and as
     * the delay before expanding the target group, so with 2000 the list scrolls for two seconds
     * and the group opens as the scroll ends. onCreate passes 0 instead, so the first point opens
     * without waiting.
     */
    private static final int NEXT_ITEM_DELAY = 2000;

    /**
     * True only between onCreate and the first listReady call, which reads and clears it. While
     * driving that first call comes from openNextRoutepoint(0, 0), so a list that is already
     * complete on entry does not pop the completion dialog straight away.
     */
    private boolean justCreated = false;
    /**
     * Index of the group most recently expanded, or -1 before any. The expand listener sets it and
     * uses it to collapse the previous group; no collapse listener exists, so it keeps its value
     * after the driver closes that group, and updateBGStuff keeps measuring the distance to that
     * point.
     */
    private int lastExpandedPosition = -1;
    /**
     * Set by any tap on a group header and cleared when openNextRoutepoint's delayed expansion
     * runs. While it is true updateBGStuff does not auto-open points, so a group the driver opened
     * by hand is not replaced by the location logic.
     */
    private boolean lastExpandedPositionIsHandpicked = false;
    Logger log;
    Reservation reservation;
    /**
     * Parses RoutePoint.time and formats the actual time stamps sent to the server; sdf renders
     * the clock time shown in each group header.
     */
    SimpleDateFormat origFormat = ApeFormat.sqlDateTimeFormat();
    private SimpleDateFormat sdf = ApeFormat.clockFormat();
    /**
     * Read from the intent in onCreate. When false, auto-advancing, the arrival and OK controls,
     * checkSchoolState's derivation and isLooseRoutepoint are all turned off, leaving a read-only
     * view of the list.
     */
    private boolean driving;
    private Button passengersButton;
    /**
     * Static, so one fragment reference is shared by every instance of this activity; extrasDialog
     * dismisses it if it is still visible before replacing it.
     */
    private static ExtrasFragment.ExtrasOfferFragment extrasOfferFragment;
    /**
     * Taken from MeterActivity in onCreate; onCreate and updatePassegersCount test it for null,
     * and its trip distance supplies startKms and totalKms for each recorded point.
     */
    FeeCounter feeCounter;
    /**
     * Created in onCreate before the comm handler is registered. It serialises listReady with the
     * comm thread's check of the incoming export id.
     */
    private Object syncObject = null;
    private CustomerListAdapter cListAdapter;
    /**
     * Ids of route points whose super-info dialog is currently open. createSuperInfoDialog skips
     * ids already here, and listReady holds back the completion dialog while the set is not empty.
     */
    private Set<Integer> superInfoDialogsActive;
    private MenuItem autoExpand;
    private ExpandableListView listView;
    /**
     * Reassigned on every getChildView call, so it refers to the distance label of the child bound
     * last; updateBGStuff writes the live distance into that view.
     */
    private TextView distanceItem;
    /**
     * Set true when the completion dialog is shown and never reset in this class, so the dialog
     * appears at most once per activity instance.
     */
    boolean listReadyAlertShowing = false;

    /**
     * Order matters in onCreate: the adapter's constructor sets the title from reservation, so
     * reservation must be read first; syncObject must exist before the comm handler or listReady
     * can use it; and openNextRoutepoint(0, 0) near the end makes the first listReady call, which
     * consumes justCreated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        log = LogManager.getLogger(getLocalClassName());

        // Screenshots stay allowed only when the configuration value enableScreenshots is the
        // string "true" or "1"; a missing key reads as "false". Any other value sets FLAG_SECURE
        // on the window, which blocks screenshots and keeps the content out of the recent-apps
        // preview.
        if ( AppGlobals.Conf.optString("enableScreenshots", "false").equals("true")
                || AppGlobals.Conf.optString("enableScreenshots", "false").equals("1")) {
            log.debug("Taking screenshots enabled");
        } else {
            this.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_customer_list);

        syncObject = new Object();

        // May be null when the intent carries no such extra; the comm handler, the change checks
        // and the adapter's group count all test for that, and with null the list simply shows no
        // groups.
        reservation = (Reservation)getIntent().getSerializableExtra("reservation");

        feeCounter = MeterActivity.getFeeCounter();

        // Starts empty; only createSuperInfoDialog adds ids to it and removes them again.
        superInfoDialogsActive = new HashSet<>();

        if (getActionBar() != null) {

            getActionBar().setDisplayHomeAsUpEnabled(true);

        }

        listView = (ExpandableListView) findViewById(R.id.customer_listview);

        // Constructing the adapter already sets the activity title with the count of customers in
        // state "3", which is why reservation has to be assigned above this line.
        cListAdapter = new CustomerListAdapter(this);
        listView.setAdapter(cListAdapter);

        driving = getIntent().getBooleanExtra("driving", false);

        justCreated = true;

        // Keeps at most one group open. For example, with group 2 open, expanding group 5
        // collapses 2, scrolls 5 to the top once layout is done and records 5 as
        // lastExpandedPosition; re-expanding the same group skips the collapse.
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(final int groupPosition) {

                if (lastExpandedPosition != -1
                        && groupPosition != lastExpandedPosition) {
                    listView.collapseGroup(lastExpandedPosition);
                }

                // Scroll after the list view has finished expanding the group
                listView.post(new Runnable() {
                    @Override
                    public void run() {

                        listView.setSelectionFromTop(groupPosition, 0);

                    }
                });

                lastExpandedPosition = groupPosition;

            }
        });

        // Returning false lets the list expand or collapse the group as usual; the listener only
        // records that the change came from the driver, which pauses automatic opening in
        // updateBGStuff.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {

                log.debug("lastExpandedPositionIsHandpicked set to true");
                lastExpandedPositionIsHandpicked = true;
                return false;
            }
        });

        // Without a reservation no server updates are handled and no change markers are computed.
        if (reservation != null) {

            // Server updates arrive on the comm handler's thread. Changes are recomputed, and the
            // title and list refreshed, on the UI thread.
            AppGlobals.Comm.get(reservation.apecomm).setChangeUpdateSqliteHandler(new IApeCommHandler() {
                @Override
                public void handleChangeUpdateSqlite(String newExportId) {

                    // The handler fires for any export id on this comm channel; only updates whose
                    // id matches this reservation's exportSystemId are applied, and the UI work is
                    // posted to the list view's thread.
                    synchronized (syncObject) {

                        if (reservation.exportSystemId.equals(newExportId)) {

                            listView.post(new Runnable() {
                                @Override
                                public void run() {

                                    // Order matters: checkListChanges reloads routePoints from the
                                    // database and marks differences, checkAllSchoolsStates then
                                    // derives destination states from that fresh data, and only
                                    // after both are the title count and the list redrawn.
                                    checkListChanges();

                                    checkAllSchoolsStates();

                                    setTitle(reservation.area + " (" + countCustomersInCar(reservation.routePoints) + " " + getString(R.string.customer_list_on_board) + ")");

                                    cListAdapter.notifyDataSetChanged();

                                }

                            });

                        }
                    }

                }
            });

            // Initial pass on entry, so points already changed on the server show their
            // notification icon straight away.
            checkListChanges();

            checkAllSchoolsStates();

        }

        // Called from onCreate on the UI thread, so runOnUiThread runs the refresh immediately
        // rather than queuing it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                cListAdapter.notifyDataSetChanged();
            }
        });

        Button extrasButton = (Button) findViewById(R.id.customer_extrasButton);
        passengersButton = (Button) findViewById(R.id.customerPassengersButton);

        // The order toggle is set invisible in both branches below, yet setStatebuttonState still
        // keeps its checked state in step with the car state on each resume.
        ToggleButton takeOrdersButton = (ToggleButton) findViewById(R.id.customer_list_accept_orders);

        if (driving) {
            takeOrdersButton.setVisibility(View.INVISIBLE);
            // The same car state that onAcceptOrderClicked sets when the toggle is unchecked.
            AppGlobals.TDS.setCarState(1);

            // Zero delay opens the first unfinished point without a pause. Because this is the
            // first listReady call, the completion dialog is suppressed even when nothing is left
            // to do.
            openNextRoutepoint(0, 0);

            boolean extrasAllowed = true;

            // Extras and passenger buttons are turned off only for a reservation whose
            // pricingTypesId is 2 or 3; a null pricing type keeps them on. INVISIBLE keeps the
            // extras button's space while GONE removes the passengers button from the layout.
            if (reservation != null
                    && reservation.pricingTypesId != null
                    && (reservation.pricingTypesId == 2
                    || reservation.pricingTypesId == 3)) {
                extrasAllowed = false;
            }

            if (extrasAllowed) {
                extrasButton.setVisibility(View.VISIBLE);
                passengersButton.setVisibility(View.VISIBLE);
            } else {
                extrasButton.setVisibility(View.INVISIBLE);
                passengersButton.setVisibility(View.GONE);
            }

        } else {
            // Read-only list: no extras, passengers or order controls.
            takeOrdersButton.setVisibility(View.INVISIBLE);
            extrasButton.setVisibility(View.INVISIBLE);
            passengersButton.setVisibility(View.GONE);
        }

        // The fee type is recomputed from the reservation only while the meter is not in its
        // waiting mode, so entering this screen does not override a waiting state.
        if (feeCounter != null) {
            if (!feeCounter.isWaiting()) {
                setFeeCounterType(reservation);
            }
        }

        // Runs after the visibility decisions above, since it only writes a label when the
        // passengers button is VISIBLE.
        updatePassegersCount();

    }

    /**
     * Labels the passengers button with the current fee type. The fee label list gets the wait
     * label appended, so waiting picks the last entry, and fee type n picks entry n-1, with 0 or
     * below falling back to the first. Example: labels A, B, C plus wait; fee type 2 shows B, fee
     * type 0 shows A and waiting shows the wait label.
     */
    private void updatePassegersCount() {
        if (passengersButton.getVisibility() == View.VISIBLE) {
            if (feeCounter != null) {
                int feeCounterType = feeCounter.getFeeType();

                List<String> feeLabels = FeeTable.getInstance().getFeeLabels();
                feeLabels.add(getResources().getString(R.string.button_wait));

                if (feeCounter.isWaiting()) {
                    passengersButton.setText(feeLabels.get(feeLabels.size()-1));
                } else {
                    passengersButton.setText(feeLabels.get((feeCounterType > 0 ? feeCounterType -1 : 0)));
                }
            }
        }

    }

    /**
     * The auto-expand item is hidden every time, and while driving the address-cache item is
     * hidden as well; returning true lets the menu be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_customer_list, menu);

        autoExpand = menu.findItem(R.id.customerlist_menu_autoexpand);
        autoExpand.setVisible(false);

        if (driving) {
            // Disable "Clear address cache"
            MenuItem item = menu.findItem(R.id.action_empty_addresscache);
            item.setVisible(false);
        }

        return true;
    }



    /**
     * Settings is consumed without any action, Home goes through onBackPressed so the same leave
     * rules apply, and the auto-expand item only flips its own checked state; other ids go to
     * BaseActivity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_settings) {

            return true;

        } else if (id == android.R.id.home) {

            onBackPressed();

            return true;

        } else if (id == R.id.customerlist_menu_autoexpand) {

            if (autoExpand.isChecked()) {

                autoExpand.setChecked(false);

            } else {

                autoExpand.setChecked(true);

            }

            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Thin wrapper so every state-change handler updates the shared fee counter the same way; the
     * rule for choosing the type lives in MeterActivity.SetFeeCounterType.
     */
    private void setFeeCounterType(Reservation reservation) {

        MeterActivity.SetFeeCounterType(reservation, feeCounter);

    }

    /**
     * Queues a payment event whose amounts are all zero for one customer row. It takes a fresh
     * payment id, the travel id and seconds-without-GPS from the fee counter and the current
     * coordinates, and stores the XML under the payment_ prefix plus the id, through the
     * reservation's comm channel or the default one when there is no reservation. Called from the
     * drop-off OK paths when a type 2 reservation's point price is exactly 0.
     */
    private void sendZeroPaymentInformation(int customerRiviId) {
        ID id = AppGlobals.TPM.nextPaymentId();

        String text = getString(R.string.customer_list_zero_receipt);

        ID travelId = feeCounter.getTravelId();

        String xml = AppGlobals.TPM.createPaymentEvent(id, new java.util.Date(), 0.0f, 0.0f, 0.0f, 0.0f, 0.f, "kateinen",
                text, travelId, "", 0.0f, 1, null,
                ApeLocationService.getLatitude(), ApeLocationService.getLongitude(), null, customerRiviId,
                feeCounter.getSecondsWithoutGPS());

        if (reservation != null) {
            AppGlobals.Comm.get(reservation.apecomm).queueSaveFile_QSEND("payment_", String.valueOf(id.Id), xml);

        } else {
            AppGlobals.getDefaultComm().queueSaveFile_QSEND("payment_", String.valueOf(id.Id), xml);

        }
    }

    /**
     * Result payload for the caller: the reservation carrying every change made on this screen.
     */
    private Intent returnIntent() {
        Intent intent = new Intent();
        intent.putExtra("reservation", reservation);
        return intent;
    }

    /**
     * The conditions short-circuit, so listReady, with its side effects of refreshing the
     * passengers label and perhaps showing the completion dialog, is evaluated only while the
     * meter is on and the driver is driving. A result is set only when driving; a read-only list
     * simply finishes.
     */
    @Override
    public void onBackPressed() {

        // While driving with the meter on, leaving is blocked once the list is ready
        if (!MeterActivity.isMeterOn() || !driving || !listReady()) {

            if (driving) {

                setResult(RESULT_OK, returnIntent());

            }
            finish();

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Walks the view tree depth first, detaching each background drawable's callback and then
     * emptying every ViewGroup after its children were visited. AdapterView subclasses keep their
     * children because AdapterView does not support removeAllViews and throws if it is called.
     */
    private void unbindDrawables(View view) {

        if (view.getBackground() != null) {

            view.getBackground().setCallback(null);

        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                unbindDrawables(((ViewGroup) view).getChildAt(i));

            }

            if (!(view instanceof AdapterView)) {

                ((ViewGroup) view).removeAllViews();

            }

        }

    }

    /**
     * True when at least one point heading to rp, that is with destinationExportId equal to
     * rp.exportId, is still in state "3". For example, if two points head to export id X and one
     * of them is in "3", the export-all button for X may be shown.
     */
    private boolean exportAllEnabled(RoutePoint rp) {

        for (int i = 0; i < reservation.routePoints.size(); i++) {

            if (reservation.routePoints.get(i).destinationExportId.equals(rp.exportId)
                    && reservation.routePoints.get(i).state.equals("3")) {

                return true;

            }

        }

        return false;
    }

    /**
     * Static so other classes can ask the same question. A list counts as ready when no point is
     * in state "0" or "3"; a null reservation, a null list or an empty list are all ready.
     * Example: states 1, 2, -1 give true; states 1, 3 give false.
     */
    public static boolean isListReady(Reservation reservation) {

        if (reservation != null && reservation.routePoints != null) {
            for (int i = 0; i < reservation.routePoints.size(); i++) {

                if (reservation.routePoints.get(i).state.equals("3")
                        || reservation.routePoints.get(i).state.equals("0")) {
                    return false;

                }

            }

        }

        return true;
    }

    /**
     * Synchronized with the comm handler. Returns whether the list is finished; when it is, and no
     * super-info dialog is open, this is not the first call after creation, the driver is driving
     * and the dialog has not been shown yet, it also shows the completion dialog. Callers use the
     * return value to choose between finishing, opening the next point or staying.
     */
    private boolean listReady() {

        synchronized(syncObject) {

            // The completion dialog is not shown on the first call after creation
            boolean justCreatedMyLocal = justCreated;

            // Cleared inside the lock, so only one caller ever sees the initial true.
            justCreated = false;

            // Not ready: the passengers label is refreshed with the same selection rule as
            // updatePassegersCount before false is reported.
            if (!isListReady(reservation)) {

                if (passengersButton.getVisibility() == View.VISIBLE) {

                    int feeCounterType = feeCounter.getFeeType();

                    List<String> feeLabels = FeeTable.getInstance().getFeeLabels();
                    feeLabels.add(getResources().getString(R.string.button_wait));

                    if (feeCounter.isWaiting()) {
                        passengersButton.setText(feeLabels.get(feeLabels.size()-1));
                    } else {
                        passengersButton.setText(feeLabels.get((feeCounterType > 0 ? feeCounterType -1 : 0)));
                    }

                }

                return false;

            }

            // Each condition holds the dialog back: an open super-info dialog, the first call
            // after creation, a read-only list, or a dialog already shown once.
            if (superInfoDialogsActive.size() < 1
                    && !justCreatedMyLocal
                    && driving
                    && !listReadyAlertShowing) {

                listReadyAlertShowing = true;

                // On OK the remaining work is posted to the UI thread: register a handler for the
                // server's deductible reply, then adjust prices locally, then finish with the
                // reservation as the result.
                ApeAndroid.showDialogOk(getResources().getString(R.string.customerlist_complete_title),
                        getResources().getString(R.string.customerlist_complete_text),
                        this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Update the prices of finished drop-off points before finishing.
                                        try {
                                            final ApeComm comm = AppGlobals.Comm.get(reservation.apecomm);

                                            // When the server answers with a minimum price and the
                                            // reservation type is not 4, the first point in state
                                            // "1" of type 1 with billingState 0 and a price gets
                                            // that price if it differs, and the change is sent,
                                            // stored in the database row and written to file. The
                                            // handler then finishes with RESULT_OK whatever the
                                            // reply carried, including null.
                                            comm.setTripDeductableHandler(new IApeCommHandler() {
                                                @Override
                                                public void handleTripDeductible(final Float minimumPrice) {
                                                    if (minimumPrice != null && reservation.type != 4) {
                                                        for (int i = 0; i < reservation.routePoints.size(); i++) {
                                                            RoutePoint rp = reservation.routePoints.get(i);
                                                            if (rp.state.equals("1") && rp.routePointType == 1 && rp.billingState == 0
                                                                    && rp.pointPrice != null) {
                                                                if (rp.pointPrice.compareTo(minimumPrice) != 0) {
                                                                    rp.pointPrice = minimumPrice;
                                                                    try {
                                                                        reservation.routePoints.set(i, rp);
                                                                        comm.sendSetRoutepointPrice(rp.id, rp.pointPrice);
                                                                        AppGlobals.Database.updateLocalDB(reservation, i);
                                                                        //Here we save changes to get them to disk.
                                                                        AppGlobals.AFS.writeReservationToFile(CustomerListActivity.this, reservation);
                                                                    } catch (Exception e) {
                                                                        log.error(e);
                                                                    }
                                                                }
                                                                // Only the first matching drop-off point gets the deductible
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    setResult(RESULT_OK, returnIntent());

                                                    finish();
                                                }
                                            });

                                            // Local pass over every matching point, unlike the
                                            // handler above which stops at the first one: points
                                            // in state "1" of type 1 with billingState 0 and a
                                            // price either lose a negative price or get the
                                            // deductible computed from the trip distance.
                                            if (reservation.type != 4) {

                                                for (int i = 0; i < reservation.routePoints.size(); i++) {

                                                    RoutePoint rp = reservation.routePoints.get(i);

                                                    if (rp.state.equals("1") && rp.routePointType == 1 && rp.billingState == 0
                                                            && rp.pointPrice != null) {

                                                        // A negative price is cleared
                                                        if (rp.pointPrice < 0.0f) {

                                                            // The cleared price is stored in the database and
                                                            // the file but is not sent to the server.
                                                            rp.pointPrice = null;
                                                            reservation.routePoints.set(i, rp);

                                                            AppGlobals.Database.updateLocalDB(reservation, i);
                                                            //Here we save changes to get them to disk.
                                                            AppGlobals.AFS.writeReservationToFile(CustomerListActivity.this, reservation);

                                                        } else {

                                                            // The trip distance is scaled by 1000 and truncated;
                                                            // for example 12.5 becomes 12500, which together
                                                            // with the point's fee table gives the deductible.
                                                            // Only a value that differs from the current price
                                                            // is sent and stored.
                                                            float minimumPrice = Reservation.getDeductible((int)(feeCounter.getTripDistance()*1000), rp.feeTable);

                                                            if (rp.pointPrice.compareTo(minimumPrice) != 0) {

                                                                rp.pointPrice = minimumPrice;

                                                                try {

                                                                    reservation.routePoints.set(i, rp);

                                                                    comm.sendSetRoutepointPrice(rp.id, rp.pointPrice);
                                                                    AppGlobals.Database.updateLocalDB(reservation, i);
                                                                    //Here we save changes to get them to disk.
                                                                    AppGlobals.AFS.writeReservationToFile(CustomerListActivity.this, reservation);

                                                                } catch (Exception e) {
                                                                    log.error(e);

                                                                }

                                                            }

                                                        }

                                                    }

                                                }

                                            }

                                            // This finish runs right after the local pass, without
                                            // waiting for the deductible reply registered above.
                                            setResult(RESULT_OK, returnIntent());

                                            finish();

                                        } catch (Exception e) {

                                            log.error(e);

                                            setResult(RESULT_OK, returnIntent());

                                            finish();

                                        }

                                    }
                                });

                            }
                        });

            }

            return true;

        }

    }

    /**
     * Reloads routePoints from the database and compares them by id with originalRoutePoints,
     * setting changed and rebuilding changeInfo on each point that differs. A new id, a move to
     * "-1" or from "-1" back to "0" on a point that has a destination, and a changed pickup time
     * are reported; a move from "0" to "1", for example, is not.
     */
    private void checkListChanges() {

        if (reservation != null) {

            reservation.loadRoutepointsFromDatabase(this);
            // Holds the original ids in list order, so indexOf below finds the matching original
            // point; each lookup is a linear search.
            List<Integer> routepointIds = new ArrayList<>();

            for (int i = 0; i < reservation.originalRoutePoints.size(); i++) {

                routepointIds.add(reservation.originalRoutePoints.get(i).id);

            }

            for (int i = 0; i < reservation.routePoints.size(); i++) {

                RoutePoint rp = reservation.routePoints.get(i);
                // changeInfo is cleared first so that repeated calls rebuild the text rather than
                // append to it; the changed flag is only ever set here, never cleared.
                reservation.routePoints.get(i).changeInfo = "";

                if (!routepointIds.contains(reservation.routePoints.get(i).id)) {

                    reservation.routePoints.get(i).changed = true;
                    reservation.routePoints.get(i).changeInfo += "Uusi oppilaan nouto";
                    String log_text = "{ " + rp.id + " " + rp.state + " }" + " Uusi nouto";
                    log.debug(log_text);

                } else {

                    if (!reservation.originalRoutePoints.get(routepointIds.indexOf(reservation.routePoints.get(i).id)).state
                            .equals(reservation.routePoints.get(i).state)) {

                        // Only points with a destination export id are reported here; destination
                        // points themselves are ignored for state changes.
                        if (reservation.routePoints.get(i).state.equals("-1")
                                && !reservation.routePoints.get(i).destinationExportId.isEmpty()) {

                            reservation.routePoints.get(i).changed = true;
                            reservation.routePoints.get(i).changeInfo += "Oppilaan nouto peruttu";
                            String log_text = "{ " + rp.id + " " + rp.state + " }" + " Nouto peruttu";
                            log.debug(log_text);

                        } else if (reservation.routePoints.get(i).state.equals("0")
                                && reservation.originalRoutePoints.get(routepointIds.indexOf(reservation.routePoints.get(i).id)).state.equals("-1")
                                && !reservation.routePoints.get(i).destinationExportId.isEmpty()) {

                            reservation.routePoints.get(i).changed = true;
                            reservation.routePoints.get(i).changeInfo += "Oppilaan tila muuttunut noudettavaksi";
                            String log_text = "{ " + rp.id + " " + rp.state + " }" + " Tila muuttunut noudettavaksi";
                            log.debug(log_text);

                        }

                    }

                    // Times are compared as raw strings; when both parse, the note gets the old
                    // and new value in clock format, on a new line if a state note already exists.
                    // A parse failure leaves changed set but adds no time text.
                    if (!reservation.originalRoutePoints.get(routepointIds.indexOf(reservation.routePoints.get(i).id)).time
                            .equals(reservation.routePoints.get(i).time)) {

                        reservation.routePoints.get(i).changed = true;

                        try {

                            if (!reservation.routePoints.get(i).changeInfo.isEmpty()) {

                                reservation.routePoints.get(i).changeInfo += "\n";

                            }

                            reservation.routePoints.get(i).changeInfo += "Noutoaika muuttunut "
                                    + ApeFormat.clockFormat().format(ApeFormat.sqlDateTimeFormat().parse(reservation.originalRoutePoints.get(routepointIds.indexOf(reservation.routePoints.get(i).id)).time))
                                    + " -> "
                                    + ApeFormat.clockFormat().format(ApeFormat.sqlDateTimeFormat().parse(reservation.routePoints.get(i).time));

                            String log_text = "{ " + rp.id + " " + rp.state + " }" + " Noutoaika muuttunut";

                            log.debug(log_text);

                        } catch (ParseException e) {

                            e.printStackTrace();

                        }

                    }

                }

            }

        }

    }

    // True when the point has no destination of its own and every routepoint heading to it is done
    private boolean destinationRoutepointDone(RoutePoint rpA) {
        // A point with its own destination is never treated as a destination. For a type 0
        // destination the check fails as soon as one point heading to it is still in "0"; for
        // other types, as soon as one is in "3".
        if (rpA.destinationExportId != null && !rpA.destinationExportId.trim().equals("")) {
            return false;
        }

        // Stays false unless at least one point heads to rpA, so a destination with no incoming
        // points is not considered done. Example: two points head to X with states 1 and 2 and X
        // is type 0, so the result is true.
        boolean returnBoolean = false;

        for (int i = 0; i < reservation.routePoints.size(); i++) {
            if (reservation.routePoints.get(i).destinationExportId.equals(rpA.exportId)) {
                returnBoolean = true;

                if (rpA.routePointType == 0) {
                    if (reservation.routePoints.get(i).state.equals("0")) {
                        return false;
                    }
                } else {
                    if (reservation.routePoints.get(i).state.equals("3")) {
                        return false;
                    }
                }
            }
        }

        return returnBoolean;
    }

    /**
     * Does nothing once the list is ready. Otherwise it finds the first point from prevPos onward
     * that is in state "0" or is a type 1 point in "3", collapses prevPos, scrolls the target to
     * the top over delay milliseconds and expands it after the same delay. If that target is
     * already expanded the search simply stops. When nothing qualifies at or after prevPos, the
     * search wraps to the start of the list.
     */
    final void openNextRoutepoint(int prevPos, final int delay) {

        try {

            // listReady is evaluated on every call, so this also consumes justCreated and may show
            // the completion dialog.
            if (!listReady()) {
                //from prevPos to end
                for (int i = prevPos; i < reservation.routePoints.size(); i++) {

                    //Fetch point that has status 0 or is an unfinished drop-off
                    if (reservation.routePoints.get(i).state.equals("0") ||
                            (reservation.routePoints.get(i).state.equals("3") && reservation.routePoints.get(i).routePointType == 1)) {

                        if (!listView.isGroupExpanded(i)) {

                            // A finished destination is first re-derived; if it becomes "1" or
                            // "-1" it no longer qualifies, and the search restarts from the same
                            // index so a later point is chosen. Example: a destination at index 3
                            // whose incoming points are all in "1" turns "1", and the recursive
                            // call starting at 3 passes over it.
                            if (destinationRoutepointDone(reservation.routePoints.get(i))) {

                                String newState = this.checkSchoolState(i);

                                if (newState.equals("1")) {

                                    openNextRoutepoint(i, NEXT_ITEM_DELAY);

                                    return;

                                } else if (newState.equals("-1")) {

                                    openNextRoutepoint(i, NEXT_ITEM_DELAY);

                                    return;
                                }

                            }

                            final int finalI = i;

                            final Handler anotherHandler = new Handler();
                            // Collapsing prevPos here, together with the expand listener's own
                            // collapse of lastExpandedPosition, leaves only the target open.
                            listView.collapseGroup(prevPos);
                            listView.post(new Runnable() {
                                @Override
                                public void run() {

                                    listView.smoothScrollToPositionFromTop(
                                            finalI, 0, delay);

                                }

                            });

                            // The Handler is bound to the looper of the calling thread. Clearing
                            // the handpicked flag before expanding makes this automatic expansion
                            // count as not chosen by the driver, so updateBGStuff may open points
                            // again.
                            anotherHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    if ( lastExpandedPositionIsHandpicked ){
                                        log.debug("lastExpandedPositionIsHandpicked set to false");
                                        lastExpandedPositionIsHandpicked = false;
                                    }

                                    listView.expandGroup(finalI);

                                }

                            }, delay);

                        }

                        // The first qualifying point ends the search whether or not it had to be
                        // expanded.
                        return;

                    }

                }

                //start from zero
                for (int i = 0; i < reservation.routePoints.size(); i++) {

                    //Fetch point that has status 0 or is an unfinished drop-off
                    if (reservation.routePoints.get(i).state.equals("0") ||
                            (reservation.routePoints.get(i).state.equals("3") && reservation.routePoints.get(i).routePointType == 1)) {

                        if (!listView.isGroupExpanded(i)) {

                            final int finalI = i;

                            final Handler anotherHandler = new Handler();

                            listView.collapseGroup(prevPos);

                            listView.post(new Runnable() {
                                @Override
                                public void run() {

                                    listView.smoothScrollToPositionFromTop(
                                            finalI, 0, delay);

                                }

                            });

                            anotherHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    if ( lastExpandedPositionIsHandpicked ){
                                        log.debug("lastExpandedPositionIsHandpicked set to false");
                                        lastExpandedPositionIsHandpicked = false;
                                    }

                                    listView.expandGroup(finalI);

                                }

                            }, delay);

                        }

                        return;

                    }

                }

            }

        } catch (Exception e) {
            // Any failure is logged and the list stays as it is.
            Log.e("apeerror", e.getMessage());

        }

    }

    /** Update custom google maps coordinates for address to file */
    private void updateAddressCoordinates(RoutePoint routePoint) {
        // Needs a GPS fix and non-zero latitude and longitude; exactly 0.0 in either is taken as
        // no position. The current position is stored against the point's street, number and city,
        // the list is re-checked for changes, and a toast reports success, a write error or the
        // missing fix.
        if (ApeLocationService.HasGPSFix()
                && ApeLocationService.getLatitude() != 0.0f && ApeLocationService.getLongitude() != 0.0f) {
            try {
                AppGlobals.AFS.writeCustomCoordinate(
                        this,
                        routePoint.street,
                        routePoint.streetNumber,
                        routePoint.city,
                        ApeLocationService.getLatitude(),
                        ApeLocationService.getLongitude());
                log.info(routePoint.street + " " + routePoint.streetNumber + ", " + routePoint.city + " updated.");
                this.checkListChanges();
                Toast.makeText(getApplicationContext(),
                        getString(R.string.customer_list_coordinate_update_success), Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                log.error("Error writing custom coordinates.", e);
                Toast.makeText(getApplicationContext(),
                        getString(R.string.customer_list_coordinate_update_error), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.customer_list_coordinate_update_error_gps), Toast.LENGTH_SHORT).show();
        }
    }

    /**	 * @param ids : Same destination RoutePoint id's		 */
    private void addTableRow(final TableLayout customerTable, final int groupPosition, final int type, final ArrayList<Integer> ids) {

        TableRow tableRow = new TableRow(getApplicationContext());
        TextView customerTableItem = new TextView(getApplicationContext());
        TextView customerTableOK = new TextView(getApplicationContext());
        TextView customerTableNotOK = new TextView(getApplicationContext());

        customerTableOK.setId(groupPosition);
        customerTableItem.setId(groupPosition);
        customerTableNotOK.setId(groupPosition);

        customerTableItem.setBackgroundResource(R.drawable.textarea);

        TableRow.LayoutParams params = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.MATCH_PARENT);
        params.setMargins(5, 0, 20, 10); // left, top, right, bottom;
        customerTableOK.setPadding(30, 10, 30, 10);
        customerTableOK.setLayoutParams(params);

        params = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.MATCH_PARENT);
        params.setMargins(5, 0, 5, 10); // left, top, right, bottom;
        customerTableNotOK.setPadding(30, 10, 30, 10);
        customerTableNotOK.setLayoutParams(params);

        // Theme 1 uses the colour resources without suffix, any other theme the _Day variants; the
        // same choice is repeated for every colour below.
        if (ApeUtil.getTheme() == 1) {

            customerTableItem.setTextColor(getResources().getColor(R.color.apeTextDarker));

        } else {

            customerTableItem.setTextColor(getResources().getColor(R.color.apeTextDarker_Day));

        }

        // Background by state: "2" and "-1" get the red resource, "3" blue and "1" green. A point
        // in "1" also hides OK with INVISIBLE, so the column keeps its width, and removes not-OK
        // entirely.
        if (reservation.routePoints.get(groupPosition).state.equals("2")
                || reservation.routePoints.get(groupPosition).state.equals("-1")) {

            customerTableItem.setBackgroundColor(
                    ApeUtil.getTheme() == 1 ?
                            getResources().getColor(R.color.apeCustomerListRed) :
                            getResources().getColor(R.color.apeCustomerListRed_Day));

        } else if (reservation.routePoints.get(groupPosition).state.equals("3")) {

            customerTableItem.setBackgroundColor(
                    ApeUtil.getTheme() == 1 ?
                            getResources().getColor(R.color.apeCustomerListBlue) :
                            getResources().getColor(R.color.apeCustomerListBlue_Day));

        } else if (reservation.routePoints.get(groupPosition).state.equals("1")) {

            customerTableItem.setBackgroundColor(
                    ApeUtil.getTheme() == 1 ?
                            getResources().getColor(R.color.apeCustomerListGreen) :
                            getResources().getColor(R.color.apeCustomerListGreen_Day));

            customerTableOK.setVisibility(View.INVISIBLE);
            customerTableNotOK.setVisibility(View.GONE);

        }

        // Every run of whitespace becomes a line break, then the first of those breaks becomes a
        // comma and a break, since a newline also matches \s+. For the name "A B C" the cell shows
        // "A,", "B" and "C" on three lines.
        customerTableItem.setText(
                reservation.routePoints.get(groupPosition).customerName.trim().
                        replaceAll("\\s+", "\n").replaceFirst("\\s+", ",\n"));

        // getDimension already returns pixels, hence COMPLEX_UNIT_PX, which stops the size from
        // being scaled a second time.
        float dimension = getResources().getDimension(R.dimen.text_size_customers);

        customerTableItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimension);
        customerTableOK.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimension);
        customerTableNotOK.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimension);

        customerTableOK.setText("   OK  ");
        customerTableNotOK.setText(getString(R.string.Not) + " OK");

        customerTableNotOK.setTextColor(Color.RED);
        customerTableOK.setTextColor(Color.GREEN);

        customerTableOK.setBackgroundResource(R.drawable.textarea);
        customerTableNotOK.setBackgroundResource(R.drawable.textarea);

        // A point with super info is marked with !! around its name, and shown in orange while
        // still in state "0".
        if (reservation.routePoints.get(groupPosition).superInfo != null
                && !reservation.routePoints.get(groupPosition).superInfo.trim().isEmpty()) {

            if (reservation.routePoints.get(groupPosition).state.equals("0")) {

                customerTableItem.setTextColor(Color.rgb(255, 127, 0));

            }

            customerTableItem.setText(" !! " + customerTableItem.getText() + " !!");

        }

        // Cell order in the row is name, not-OK, OK.
        tableRow.addView(customerTableItem);
        tableRow.addView(customerTableNotOK);
        tableRow.addView(customerTableOK);

        // Type 1 rows never show not-OK. OK gets a handler only when the point is not in "2", "-1"
        // or "0"; otherwise the OK cell is hidden but keeps its space.
        if (type == 1) { // We are dealing with depart table

            customerTableNotOK.setVisibility(View.GONE);

            if (!reservation.routePoints.get(groupPosition).state.equals("2")
                    && !reservation.routePoints.get(groupPosition).state.equals("-1")
                    && !reservation.routePoints.get(groupPosition).state.equals("0")) {

                customerTableOK.setOnClickListener(

                        new View.OnClickListener() {

                            public void onClick(View v) {

                                // The super-info dialog opens before the state changes; it only
                                // appears for points with non-empty super info and a destination
                                // that are not already showing one.
                                createSuperInfoDialog(reservation.routePoints.get(customerTableOK.getId()));

                                reservation.routePoints.get(customerTableOK.getId()).actualBrief = "OK";
                                reservation.routePoints.get(customerTableOK.getId()).state = "1";

                                reservation.routePoints.get(customerTableOK.getId()).actualStopTime = origFormat.format(new Date());
                                reservation.routePoints.get(customerTableOK.getId()).actualLat = String.valueOf(ApeLocationService.getLatitude());
                                reservation.routePoints.get(customerTableOK.getId()).actualLon = String.valueOf(ApeLocationService.getLongitude());
                                // totalKms is the fee counter's running trip distance at the
                                // moment of the tap.
                                reservation.routePoints.get(customerTableOK.getId()).totalKms = feeCounter.getTripDistance();

                                setFeeCounterType(reservation);

                                AppGlobals.Comm.get(reservation.apecomm).sendRoutePointStateInfoStop(
                                        reservation.routePoints.get(customerTableOK.getId()).id,
                                        reservation.routePoints.get(customerTableOK.getId()).state,
                                        reservation.routePoints.get(customerTableOK.getId()).actualLat,
                                        reservation.routePoints.get(customerTableOK.getId()).actualLon,
                                        reservation.routePoints.get(customerTableOK.getId()).actualStopTime,
                                        String.valueOf(reservation.routePoints.get(customerTableOK.getId()).totalKms),
                                        reservation.routePoints.get(customerTableOK.getId()).actualBrief);

                                // The database row and the reservation file are both updated
                                // before the UI refresh runs.
                                AppGlobals.Database.updateLocalDB(reservation, customerTableOK.getId());

                                //Here we save changes to get them to disk.
                                AppGlobals.AFS.writeReservationToFile(CustomerListActivity.this, reservation);

                                // Posting puts the colour change and title update on the UI thread
                                // after the current click has been handled.
                                customerTableItem.post(new Runnable() {

                                    public void run() {

                                        customerTableItem.setBackgroundColor(
                                                ApeUtil.getTheme() == 1 ?
                                                        getResources().getColor(R.color.apeCustomerListGreen) :
                                                        getResources().getColor(R.color.apeCustomerListGreen_Day));

                                        customerTableOK.setVisibility(View.GONE);

                                        setTitle(reservation.area + " (" + countCustomersInCar(reservation.routePoints) + " " + getString(R.string.customer_list_on_board) + ")");

                                        updatePassegersCount();
                                    }

                                });

                                // Only when every point at this place is settled does the list
                                // move on, starting the search at the first of them.
                                if (pointsReady(ids)) {

                                    openNextRoutepoint(ids.get(0), NEXT_ITEM_DELAY);

                                }

                                // For reservation type 2 the point price decides what follows: a
                                // non-zero price ends the screen with result code 6 while the list
                                // still has open points, and a price of exactly 0 sends a zero
                                // payment event instead. A null price does neither.
                                Float minimumPrice = reservation.routePoints.get(customerTableOK.getId()).pointPrice;

                                if (minimumPrice != null && reservation.type == 2) {
                                    if (minimumPrice != 0) {
                                        if (!listReady()) {

                                            setResult(6, returnIntent());
                                            finish();

                                        }
                                    } else {
                                        // Send a zero payment event for this customer.
                                        sendZeroPaymentInformation(reservation.routePoints.get(customerTableOK.getId()).customerRiviId);
                                    }
                                }
                            }
                        }

                );

            } else {

                customerTableOK.setVisibility(View.INVISIBLE);

            }

        } else if (type == 0) { // We are dealing with arrival table

            // Type 0 row OK: ignored if the point is already in "3"; otherwise it records start
            // time, start distance and position, sets "3" and sends a start event. The reservation
            // file is written only when the whole place is settled, below.
            customerTableOK.setOnClickListener(

                    new View.OnClickListener() {

                        public void onClick(View v) {

                            RoutePoint rp = reservation.routePoints.get(customerTableOK.getId());

                            if (!rp.state.equals("3")) {

                                log.debug("{ " + rp.id + " " + rp.state + " }" + " Nouto kodistaaa");

                                createSuperInfoDialog(rp);

                                rp.actualBrief = "Noudettu";
                                rp.state = "3";

                                String timeStamp = origFormat.format(new Date());

                                rp.actualStartTime = timeStamp;

                                rp.startKms = feeCounter.getTripDistance();

                                rp.setActualTime(timeStamp);

                                rp.actualLat = String.valueOf(ApeLocationService.getLatitude());
                                rp.actualLon = String.valueOf(ApeLocationService.getLongitude());

                                setFeeCounterType(reservation);

                                AppGlobals.Comm.get(reservation.apecomm).sendRoutePointStateInfoStart(
                                        rp.id,
                                        rp.state,
                                        rp.actualLat,
                                        rp.actualLon,
                                        rp.getActualTime(),
                                        rp.actualStartTime,
                                        rp.actualBrief,
                                        String.valueOf(rp.startKms));

                                AppGlobals.Database.updateLocalDB(reservation, customerTableOK.getId());

                                customerTableItem.post(new Runnable() {

                                    @Override
                                    public void run() {

                                        customerTableItem.setBackgroundColor(
                                                ApeUtil.getTheme() == 1 ?
                                                        getResources().getColor(R.color.apeCustomerListBlue) :
                                                        getResources().getColor(R.color.apeCustomerListBlue_Day));

                                        customerTableItem.setTextColor(Color.BLACK);

                                        setTitle(reservation.area + " (" + countCustomersInCar(reservation.routePoints) + " " + getString(R.string.customer_list_on_board) + ")");

                                        updatePassegersCount();
                                    }

                                });

                                // The destination's state is re-derived from its incoming points;
                                // an out-of-range destinationPosition is clamped to the last point
                                // inside checkSchoolState.
                                checkSchoolState(rp.destinationPosition);

                                if (pointsReady(ids)) {

                                    AppGlobals.AFS.writeReservationToFile(CustomerListActivity.this, reservation);

                                    openNextRoutepoint(ids.get(0), NEXT_ITEM_DELAY);

                                }

                            }

                        }

                    }

            );

            // Not-OK on a type 0 row: ignored if already in "2"; otherwise start and stop are
            // stamped with the same time and distance, so the point closes with zero length, and
            // both a start and a stop event are sent.
            customerTableNotOK.setOnClickListener(

                    new View.OnClickListener() {

                        public void onClick(View v) {

                            // The not-OK cell has the same id as the OK cell, so reading the OK
                            // cell's id gives this row's index.
                            RoutePoint rp = reservation.routePoints.get(customerTableOK.getId());

                            if (!rp.state.equals("2")) {

                                log.debug("{ " + rp.id + " " + rp.state + " }" + " -> Ei ok3");

                                rp.actualBrief = "EI OK";

                                rp.actualLat = String.valueOf(ApeLocationService.getLatitude());
                                rp.actualLon = String.valueOf(ApeLocationService.getLongitude());

                                String timestamp = origFormat.format(new Date());

                                rp.actualStartTime = timestamp;
                                rp.actualStopTime = timestamp;
                                rp.setActualTime(timestamp);

                                rp.state = "2";

                                rp.startKms = feeCounter.getTripDistance();
                                rp.totalKms = rp.startKms;

                                setFeeCounterType(reservation);

                                AppGlobals.Comm.get(reservation.apecomm).sendRoutePointStateInfoStart(
                                        rp.id,
                                        rp.state,
                                        rp.actualLat,
                                        rp.actualLon,
                                        rp.getActualTime(),
                                        rp.actualStartTime,
                                        rp.actualBrief,
                                        String.valueOf(rp.startKms));

                                AppGlobals.Comm.get(reservation.apecomm).sendRoutePointStateInfoStop(
                                        rp.id,
                                        rp.state,
                                        rp.actualLat,
                                        rp.actualLon,
                                        rp.actualStopTime,
                                        "" + rp.totalKms,
                                        rp.actualBrief);

                                AppGlobals.Database.updateLocalDB(reservation, customerTableOK.getId());

                                customerTableItem.post(new Runnable() {

                                    @Override
                                    public void run() {

                                        customerTableItem.setBackgroundColor(
                                                ApeUtil.getTheme() == 1 ?
                                                        getResources().getColor(R.color.apeCustomerListRed) :
                                                        getResources().getColor(R.color.apeCustomerListRed_Day));

                                        customerTableItem.setTextColor(Color.BLACK);

                                        setTitle(reservation.area + " (" + countCustomersInCar(reservation.routePoints) + " " + getString(R.string.customer_list_on_board) + ")");

                                        updatePassegersCount();

                                    }

                                });

                                checkSchoolState(rp.destinationPosition);

                                if (pointsReady(ids)) {
                                    AppGlobals.AFS.writeReservationToFile(CustomerListActivity.this, reservation);

                                    openNextRoutepoint(ids.get(0), NEXT_ITEM_DELAY);

                                }

                            }

                        }

                    });

        }

        customerTable.addView(tableRow);

    }

    /**
     * True when none of the listed points is in "0" and no type 1 point among them is in "3". An
     * empty list counts as settled; any exception, such as an index past the end of routePoints,
     * counts as not settled.
     */
    private boolean pointsReady(final ArrayList<Integer> ids) {

        try {

            for (int i = 0; i < ids.size(); i++) {

                if (reservation.routePoints.get(ids.get(i)).state.equals("0")) {

                    return false;

                }

                if (reservation.routePoints.get(ids.get(i)).routePointType == 1) {

                    if (reservation.routePoints.get(ids.get(i)).state.equals("3")) {

                        return false;

                    }

                }

            }

        } catch(Exception e) {

            return false;

        }

        return true;

    }

    /**
     * Adds up the absolute customer counts of points in state "3". Taking the absolute value makes
     * negative counts, such as the ones the change-count dialog stores on drop-off points, add
     * rather than subtract: a point with 2 and one with -3 give 5.
     */
    private int countCustomersInCar(ArrayList<RoutePoint> rps) {

        int count = 0;

        for (int i = 0; i < rps.size(); i++) {

            if (rps.get(i).state.equals("3")) {

                count += Math.abs(rps.get(i).getRealCustomerCount());

            }

        }

        return count;

    }

    /**
     * Reads the state at an index, clamping anything outside 0..size-1 to the last point; with
     * five points, both 7 and -1 read index 4.
     */
    private String getSchoolStatus(int routePointId) {

        int routePointNumber = 0;

        if (routePointId < reservation.routePoints.size() && routePointId >= 0) { //Give right number to array index...

            routePointNumber = routePointId;

        } else {

            routePointNumber = reservation.routePoints.size()-1;

        }

        return reservation.routePoints.get(routePointNumber).state;

    }

    /**
     * Writes a destination's state and sends it. With dataExtra3 "AP" only type 1 points are
     * written, with "IP" only type 0 points; other values allow both. The full set of time,
     * position and distance fields goes with the state, and the database row is updated, but the
     * reservation file is not written here.
     */
    private void setSchoolStatus(int destinationPosition, String state) {
        try {
            if (reservation.dataExtra3.equals("AP")
            && reservation.routePoints.get(destinationPosition).routePointType != 1) {
                return;
            }

            if (reservation.dataExtra3.equals("IP")
            && reservation.routePoints.get(destinationPosition).routePointType != 0) {
                return;
            }

            reservation.routePoints.get(destinationPosition).state = state;

            AppGlobals.Comm.get(reservation.apecomm).sendRoutePointStateInfoSchool(
                    reservation.routePoints.get(destinationPosition).id,
                    reservation.routePoints.get(destinationPosition).state,
                    reservation.routePoints.get(destinationPosition).actualLat,
                    reservation.routePoints.get(destinationPosition).actualLon,
                    reservation.routePoints.get(destinationPosition).getActualTime(),
                    reservation.routePoints.get(destinationPosition).actualStartTime,
                    reservation.routePoints.get(destinationPosition).actualStopTime,
                    reservation.routePoints.get(destinationPosition).actualBrief,
                    String.valueOf(reservation.routePoints.get(destinationPosition).startKms),
                    String.valueOf(reservation.routePoints.get(destinationPosition).totalKms));

            AppGlobals.Database.updateLocalDB(reservation, destinationPosition);
        } catch (Exception e) {
            log.error("error setting school status: " + e.getMessage());
        }
    }

    @Override
    protected void updateIcons() {

        super.updateIcons();

    }

    /**
     * Runs the location logic: it builds the current position, and while driving with a group
     * expanded also that point's position, may auto-open a nearby point, and then refreshes the
     * expanded point's distance and inPOI flags. All the work sits in one try, so a parse error in
     * any coordinate stops the rest of the update.
     */
    @Override
    protected void updateBGStuff() {

        super.updateBGStuff();

        try {

            // The provider name is only a label; Location needs one but distanceTo does not use
            // it.
            Location myLocation = new Location("MunLogPosition");
            myLocation.setLatitude(ApeLocationService.getLatitude());
            myLocation.setLongitude(ApeLocationService.getLongitude());

            RoutePoint expandedRp;
            Location expandedLocation;

            if (driving && lastExpandedPosition != -1) {

                expandedRp = reservation.routePoints.get(lastExpandedPosition);
                expandedLocation = new Location("LastExpandedRoutepointPosition");
                // Coordinates are stored as strings; an empty lat or lon on the expanded point
                // makes Float.valueOf throw, which ends this update in the catch below.
                expandedLocation.setLatitude(Float.valueOf(expandedRp.lat));
                expandedLocation.setLongitude(Float.valueOf(expandedRp.lon));

            } else {

                expandedRp = null;
                expandedLocation = null;

            }

            // Open a nearby routepoint automatically when the vehicle has left the expanded one
            if (driving && ApeLocationService.HasGPSFix() && (expandedRp == null || !expandedRp.inPOI)
                    && !lastExpandedPositionIsHandpicked) {

                // Index kept by hand beside the for-each loop, so it has to be incremented on
                // every path, including the skip of points without coordinates.
                int i = 0;

                for (RoutePoint loopRp : reservation.routePoints) {

                    // Points without coordinates take no part in the distance checks, and their
                    // inPOI is left as it was.
                    if (loopRp.lat.trim().isEmpty() || loopRp.lon.trim().isEmpty()) {
                        i++;
                        continue;
                    }

                    Location rpLocation = new Location("RoutepointPosition");
                    rpLocation.setLatitude(Float.valueOf(loopRp.lat));
                    rpLocation.setLongitude(Float.valueOf(loopRp.lon));

                    // Points further than the radius lose inPOI. A nearby point is only acted on
                    // when a group is expanded and the vehicle is more than the radius from that
                    // group's point; with nothing expanded, expandedLocation is null and no point
                    // is auto-opened.
                    if (rpLocation.distanceTo(myLocation) > IN_POI_METERS) {

                        loopRp.inPOI = false;

                    } else if (expandedLocation != null && expandedLocation.distanceTo(myLocation) > IN_POI_METERS) {

                        // With dataExtra3 "AP" only type 0 points still in "0" are candidates;
                        // otherwise any nearby point in "3" qualifies, provided the current speed
                        // is below 5.0.
                        if (reservation.dataExtra3.equals("AP")) {

                            if (loopRp.routePointType == 0 && loopRp.state.equals("0")) {

                                try {

                                    // Pick-up time is at most 15 minutes ahead and the vehicle is nearly stopped
                                    if (ApeFormat.sqlDateTimeFormat().parse(loopRp.time).getTime() - 900000L < new Date().getTime()
                                            && ApeLocationService.getCurrentSpeed() < 5.0f) {

                                        // openNextRoutepoint starts at i, and this point qualifies
                                        // because it is in "0", so it is the one opened; returning
                                        // skips the distance refresh below until the next run.
                                        openNextRoutepoint(i, NEXT_ITEM_DELAY);

                                        return;

                                    }

                                } catch (Exception e) {

                                    log.warn("Exception when checking if vehicle is at routepoints position", e);

                                }

                            }

                        } else if (loopRp.state.equals("3") && ApeLocationService.getCurrentSpeed() < 5.0f) {

                            // Starting at i opens this point only if it is type 1; for a type 0
                            // point in "3" the search continues to the next qualifying point.
                            openNextRoutepoint(i, NEXT_ITEM_DELAY);

                            return;

                        }

                    }

                    i++;

                }

            }

            // Same condition as when expandedRp was set above, so expandedRp is not null inside
            // this block.
            if (driving && lastExpandedPosition != -1) {

                boolean wasInPOI = expandedRp.inPOI;

                if (ApeLocationService.HasGPSFix()) {

                    // Distance in metres to the expanded point, stored on it and used by the
                    // arrival dialog and the distance label.
                    expandedRp.distanceTo = myLocation.distanceTo(expandedLocation);

                    if (expandedRp.distanceTo > IN_POI_METERS) {

                        expandedRp.inPOI = false;

                    } else if (expandedRp.destinationExportId != null && !expandedRp.destinationExportId.isEmpty()) {

                        for (int i = 0; i < expandedRp.samePointIds.size(); i++) {

                            RoutePoint sameRp = reservation.routePoints.get(expandedRp.samePointIds.get(i));

                            if (!sameRp.inPOI) {

                                sameRp.setActualTime(origFormat.format(new Date()));

                            }

                            sameRp.inPOI = true;

                        }

                    } else {

                        // A destination point is marked reached the same way, with its time
                        // stamped on entry.
                        if (!expandedRp.inPOI) {

                            expandedRp.setActualTime(origFormat.format(new Date()));

                        }

                        expandedRp.inPOI = true;

                    }

                    // Distance is shown in km with one decimal: 1234 m becomes 1.2 km.
                    // String.format uses the default locale, so the decimal mark may be a comma.
                    StringBuilder distanceText = new StringBuilder(getString(R.string.customer_list_distance) + " ");

                    if (!expandedRp.lat.trim().isEmpty() && !expandedRp.lon.trim().isEmpty()) {

                        distanceText.append(String.format("%.1f", expandedRp.distanceTo / 1000.0f) + " km");

                    } else {

                        distanceText.append("-");

                    }

                    distanceItem.setText(distanceText.toString());

                } else {

                    // Without a fix the label says so and inPOI keeps its previous value.
                    distanceItem.setText(getString(R.string.customer_list_distance_no_gps));

                }

                // The list is only redrawn when inPOI actually flipped, since that flag is what
                // reveals or hides the OK controls and the navigation button.
                if (wasInPOI != expandedRp.inPOI) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            cListAdapter.notifyDataSetChanged();

                        }
                    });

                }

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Re-derives the state of every point that has no destination export id, that is every
     * destination point.
     */
    private void checkAllSchoolsStates() {

        for (int i = 0; i < reservation.routePoints.size(); i++) {

            RoutePoint rp = reservation.routePoints.get(i);

            if (rp.destinationExportId.isEmpty() || rp.destinationExportId == null) {

                checkSchoolState(i);

            }

        }

    }

    // Derives the state of a destination point from the points heading to it and reports a change
    final String checkSchoolState(int position) {

        // Out-of-range positions are clamped to the last point, so a destinationPosition past the
        // end still reads a valid point.
        if (position >= reservation.routePoints.size() || position < 0) {

            position = reservation.routePoints.size() - 1;

        }

        RoutePoint rp = reservation.routePoints.get(position);

        try {

            // A read-only list leaves states untouched and just reports the stored one.
            if (!driving) {

                return rp.state;

            }

            // oldState lets the code below tell whether the scan changed the state and something
            // needs sending.
            String oldState = rp.state;

            boolean noDoneCustomers = true;
            boolean waitingCustomers = false;

            // Type 0 destination: only points before the next later occurrence of the same export
            // id are scanned. One incoming point still in "0" sets "0" and stops; any incoming
            // point in "3" or "1" sets "1". Example: incoming states 1 then 0 give "0"; 1 then 2
            // give "1".
            if (rp.routePointType == 0) {

                for (int i = 0; i < reservation.routePoints.size(); i++) {

                    RoutePoint loopRp = reservation.routePoints.get(i);

                    if (loopRp.exportId.equals(rp.exportId) && i > position) {

                        break;

                    }

                    if (loopRp.destinationExportId.equals(rp.exportId)) {

                        if (loopRp.state.equals("0")) {

                            rp.state = "0";
                            waitingCustomers = true;
                            break;

                        }

                        if (loopRp.state.equals("3") || loopRp.state.equals("1")) {

                            rp.state = "1";
                            noDoneCustomers = false;

                        }

                    }

                }

            } else {

                // Type 1 destination: when the same export id recurs later, only points before
                // this position are scanned. An incoming point in "0" or "3" sets "0" and stops;
                // one in "1" sets "1".
                int end = sameSchoolLater(position) ? position : reservation.routePoints.size();

                for (int i = 0; i < end; i++) {

                    RoutePoint loopRp = reservation.routePoints.get(i);

                    if (loopRp.destinationExportId.equals(rp.exportId)) {

                        if (loopRp.state.equals("0") || loopRp.state.equals("3")) {

                            rp.state = "0";
                            waitingCustomers = true;
                            break;

                        }

                        if (loopRp.state.equals("1")) {

                            rp.state = "1";
                            noDoneCustomers = false;

                        }

                    }

                }

            }

            // Nothing waiting and nothing done, for example every incoming point in "2": a point
            // that is not loose becomes "-1" unless it already is. A loose point has no incoming
            // points from other export ids, so it moves to "1" only after its own OK has set "3";
            // a type 0 loose point asks for confirmation in a dialog first.
            if (!waitingCustomers && noDoneCustomers) {

                if (isLooseRoutepoint(rp)) {

                    if (rp.state.equals("3")) {

                        if (rp.routePointType == 0) {

                            // Copied into a final local for the dialog callback; confirming sets
                            // the point to "1" and sends it.
                            final int pos = position;

                            ApeAndroid.showDialogOk(getResources().getString(R.string.customerlist_loose_routepoint_title),
                                    getResources().getString(R.string.customerlist_loose_routepoint_text),
                                    this,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            setSchoolStatus(pos, "1");

                                        }
                                    });

                        } else {

                            setSchoolStatus(position, "1");

                        }

                    }

                } else if (!rp.state.equals("-1")) {

                    setSchoolStatus(position, "-1");

                }

            } else if (!oldState.equals(rp.state)) {

                if (rp.startKms < 0.0f) {

                    rp.startKms = feeCounter.getTripDistance();

                }

                String timestamp = ApeFormat.sqlDateTimeFormat().format(new Date());

                rp.setActualTime(timestamp);
                rp.actualStartTime = timestamp;
                rp.actualLat = "" + ApeLocationService.getLatitude();
                rp.actualLon = "" + ApeLocationService.getLongitude();

                if (rp.state.equals("1")) {

                    rp.actualStopTime = ApeFormat.sqlDateTimeFormat().format(new Date());
                    rp.totalKms = feeCounter.getTripDistance();
                    createSuperInfoDialog(rp);

                }

                setSchoolStatus(position, rp.state);

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        // Callers treat a returned "1" or "-1" as the cue to open the next point.
        return rp.state;

    }

    /**
     * True when a point at a higher index has the same export id, meaning this destination occurs
     * again later in the list.
     */
    private boolean sameSchoolLater(int position) {

        for (int i = position + 1; i < reservation.routePoints.size(); i++) {

            if (reservation.routePoints.get(i).exportId.equals(reservation.routePoints.get(position).exportId)) {

                return true;

            }

        }

        return false;

    }

    /**
     * Each group is one route point and has exactly one child, a details view holding all
     * controls; getChild and getGroup return null because the views read reservation.routePoints
     * directly by position. Views come from convertView when one is offered, which is why
     * getChildView resets many controls before deciding their visibility.
     */
    public class CustomerListAdapter extends BaseExpandableListAdapter {

        private Activity mActivity;
        final CustomerListActivity activity = CustomerListActivity.this;

        public CustomerListAdapter(Activity activity) {

            this.mActivity = activity;

            // The title shows the area and the customers in state "3"; it is set here once and
            // again after each state change.
            if (reservation != null) {

                setTitle(reservation.area + " (" + countCustomersInCar(reservation.routePoints) + " " + getString(R.string.customer_list_on_board) + ")");

            }

        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {

            return null;

        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {

            return 0;

        }

        /**
         * Binds the details of one point. Handlers created here close over rp as it was at bind
         * time, while several re-read reservation.routePoints.get(groupPosition) at click time.
         * Controls for points with a destination are handled first, then the customer table for
         * points without one.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            final RoutePoint rp = reservation.routePoints.get(groupPosition); //When used as a child in expandable ListView
            View v = convertView;

            if (v == null) {

                LayoutInflater vi = (LayoutInflater) mActivity
                        .getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (ApeUtil.getTheme() == 1) {

                    v = vi.inflate(R.layout.list_customer_item, null);

                } else {

                    v = vi.inflate(R.layout.list_customer_item_day, null);

                }

            }

            try {

                // The shared distance label is pointed at this child, so updateBGStuff writes into
                // whichever child was bound last.
                distanceItem = (TextView) v.findViewById(R.id.customerlist_distancetext);
                String buffer = getResources().getString(R.string.customer_list_distance);
                distanceItem.setText(buffer);

                TextView superInfoItem = (TextView) v.findViewById(R.id.customerlist_superinfo);
                String superInfo = rp.superInfo;

                if (superInfo != null && !rp.superInfo.trim().equals("")) {

                    superInfoItem.setVisibility(View.VISIBLE);
                    // A fixed marker text is replaced by the default super-info string; any other
                    // text is shown as it is, in red.
                    superInfoItem.setText(rp.superInfo.equals("Vain vastaanottajalle")?getString(R.string.default_superinfo):rp.superInfo);
                    superInfoItem.setTextColor(Color.RED);

                } else {

                    superInfoItem.setVisibility(View.GONE);

                }

                final TextView itemTextView = (TextView) v.findViewById(R.id.customerlist_item);
                String customerInfo = makeCustomerInfo(rp);
                itemTextView.setText(customerInfo);

                setEquipmentRequirements(v, rp);

                final Button destinationButton = (Button) v.findViewById(R.id.customerlist_destination_button);
                final Button notOk = (Button)v.findViewById(R.id.customerlist_notok_button);
                final Button ok = (Button)v.findViewById(R.id.customerlist_ok_button);
                final Button changeOk = (Button)v.findViewById(R.id.customerlist_changeok_button);
                final Button newPickup = (Button)v.findViewById(R.id.customerlist_newpickup_button);
                final TableLayout customerTable = (TableLayout)v.findViewById(R.id.customerlist_customers);
                final Button exportAllButton = (Button)v.findViewById(R.id.customerlist_exportall_button);

                final Button naviButton = (Button)v.findViewById(R.id.customerlist_navibutton);
                Button foodButton = (Button)v.findViewById(R.id.customerlist_food_onboard_button);

                // Reset before the decisions below, since a recycled view may still carry the
                // controls of another point.
                exportAllButton.setVisibility(View.GONE);
                customerTable.removeAllViews();
                customerTable.setVisibility(View.GONE);
                foodButton.setVisibility(View.GONE);

                final String destination;

                // Coordinates are preferred, the readable address is the fallback
                if (!rp.lat.trim().isEmpty() && !rp.lon.trim().isEmpty()) {

                    // Coordinates give an exact "lat,lon" target; the readable address is used
                    // only when they are missing.
                    destination = rp.lat + "," + rp.lon;
                    naviButton.setVisibility(View.VISIBLE);

                } else if (!rp.addressReadable.trim().equals("")) {

                    destination = rp.addressReadable.trim();
                    naviButton.setVisibility(View.VISIBLE);

                } else {

                    destination = "";
                    naviButton.setVisibility(View.GONE);

                }

                naviButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        // Nothing to navigate to
                        if (destination.equals("")) {

                            Toast.makeText(CustomerListActivity.this,
                                    getString(R.string.customer_location_null),
                                    Toast.LENGTH_LONG).show();

                            return;

                        }

                        // On API levels above P, without background location permission, the tap
                        // only explains and requests the permission; navigation starts on a later
                        // tap once it has been granted. The explaining dialog can be cancelled.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P
                                && ContextCompat.checkSelfPermission(CustomerListActivity.this,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            ApeAndroid.showDialogOk(getString(R.string.Location),
                                    getString(R.string.LocationAccessNavigator),
                                    CustomerListActivity.this,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ActivityCompat.requestPermissions(CustomerListActivity.this,
                                                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                                    123458);
                                        }
                                    })
                                    .setCancelable(true);
                            return;
                        }

                        // Starts turn-by-turn navigation in the Google Maps app, chosen by
                        // explicit class name, using the google.navigation scheme and the
                        // destination chosen above.
                        Intent intent = new Intent(
                                android.content.Intent.ACTION_VIEW,
                                Uri.parse("google.navigation:q=" + destination));
                        intent.setClassName(
                                "com.google.android.apps.maps",
                                "com.google.android.maps.MapsActivity");
                        startActivity(intent);
                    }

                });

                // Everything in this branch is driving-only; a read-only list skips straight to
                // the customer table below.
                if (driving) {

                    // Once the point is reached the navigation button is hidden.
                    if (rp.inPOI) {

                        naviButton.setVisibility(View.GONE);

                    } else {

                        naviButton.setVisibility(View.VISIBLE);

                    }

                    destinationButton.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view) {

                            String gpsOnOff;

                            // The confirmation text starts with the GPS state: no fix, or the
                            // distance to the point in km when it has coordinates, or nothing when
                            // it has none. distanceTo is a float, so dividing by 1000 keeps the
                            // decimals.
                            if (!ApeLocationService.HasGPSFix()) {

                                gpsOnOff = getString(R.string.customer_list_gps_off) + " ";

                            } else {

                                if (!rp.lon.trim().isEmpty() && !rp.lat.trim().isEmpty()) {

                                    gpsOnOff = getString(R.string.customer_list_gps_on, String.format("%.1f", rp.distanceTo / 1000)) + " ";

                                } else {

                                    gpsOnOff = "";

                                }

                            }

                            ApeAndroid.showDialog2Input(
                                    getString(R.string.huom),
                                    gpsOnOff + getString(R.string.customer_list_arrived),
                                    CustomerListActivity.this,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            // On confirm the point is re-read by index, stamped
                                            // with the arrival time, and the arrival and
                                            // navigation buttons are hidden. A point with a
                                            // destination and several points at the same place
                                            // opens the shared table and stamps the others too; a
                                            // single point shows OK, plus not-OK for type 0. A
                                            // point without a destination opens its customer
                                            // table, with export-all for type 1 while an incoming
                                            // point is in "3".
                                            RoutePoint current = reservation.routePoints.get(groupPosition);

                                            log.debug("{ " + current.id + " " + current.state + " }" + " Kohteessa");

                                            String timeStamp = origFormat.format(new Date());

                                            current.setActualTime(timeStamp);

                                            destinationButton.setVisibility(View.GONE);
                                            naviButton.setVisibility(View.GONE);

                                            if (!current.destinationExportId.isEmpty()
                                                    && current.destinationExportId != null) {

                                                if (current.samePointIds.size() > 1) {

                                                    customerTable.setVisibility(View.VISIBLE);

                                                    for (int i = 0; i < current.samePointIds.size(); i++) {

                                                        // Points at the same place share the arrival time;
                                                        // the current one was stamped above.
                                                        if (current.samePointIds.get(i) != groupPosition) {

                                                            (reservation.routePoints.get(current.samePointIds.get(i))).setActualTime(timeStamp);

                                                        }

                                                    }

                                                } else {

                                                    if (current.routePointType == 0) {

                                                        notOk.setVisibility(View.VISIBLE);

                                                    } else {

                                                        notOk.setVisibility(View.GONE);

                                                    }

                                                    ok.setVisibility(View.VISIBLE);

                                                }

                                            } else {

                                                customerTable.setVisibility(View.VISIBLE);

                                                if (current.routePointType == 1) {

                                                    if (exportAllEnabled(current)) {

                                                        exportAllButton.setVisibility(View.VISIBLE);

                                                    } else {

                                                        exportAllButton.setVisibility(View.GONE);

                                                    }

                                                } else {

                                                    exportAllButton.setVisibility(View.GONE);

                                                }

                                            }

                                            // A loose point gets both OK and not-OK after arrival,
                                            // whatever was decided above.
                                            if (isLooseRoutepoint(current)) {

                                                ok.setVisibility(View.VISIBLE);
                                                notOk.setVisibility(View.VISIBLE);

                                            }

                                            // With a fix, the driver is also offered to save the
                                            // current position as the address coordinates.
                                            if (ApeLocationService.HasGPSFix()) {

                                                ApeAndroid.showDialog2Input(
                                                        getString(R.string.huom),
                                                        getString(R.string.customer_list_coordinate_update),
                                                        CustomerListActivity.this,
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // Stores the current position for the address of rp
                                                                // as it was bound.
                                                                updateAddressCoordinates(rp);
                                                                destinationButton.setVisibility(View.GONE);
                                                            }
                                                        }
                                                );
                                            }

                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Cancelling the arrival confirmation leaves
                                            // everything unchanged.
                                            return;
                                        }
                                    });

                        }

                    });

                    // The count can be changed only on type 0 points that already carry an actual
                    // count; for reservation type 4 the button keeps its place but is invisible.
                    if (rp.routePointType == 0 && rp.getActualCustomerCount() != null) {

                        Button changeCount = (Button) v.findViewById(R.id.customer_list_change_count_button);

                        if (reservation.type != 4) {

                            changeCount.setVisibility(View.VISIBLE);

                        } else {

                            changeCount.setVisibility(View.INVISIBLE);

                        }

                        // One dialog per bind; its button listeners are set again on every tap, so
                        // they refer to the point bound to this view.
                        final Dialog dialog = new Dialog(CustomerListActivity.this);
                        dialog.setContentView(R.layout.dialog_customerlist_customer_count);
                        dialog.setTitle(getString(R.string.dialog_customer_change_count_title));

                        final Button customerOkButton = (Button) dialog.findViewById(R.id.dialog_customer_count_ok);
                        final Button customercancelButton = (Button) dialog.findViewById(R.id.dialog_customer_count_cancel);
                        final EditText customerValue = (EditText) dialog.findViewById(R.id.dialog_customer_count_value);
                        // Final copies for the inner listeners; rpF is the bound point and cI its
                        // info text.
                        final RoutePoint rpF = rp;
                        final TextView cI = itemTextView;
                        final View itemView = v;

                        changeCount.setOnClickListener(

                                new View.OnClickListener() {

                                    public void onClick(View view) {

                                        customercancelButton.setOnClickListener(new View.OnClickListener() {

                                            public void onClick(View view) {
                                                dialog.dismiss();
                                            }

                                        });

                                        customerOkButton.setOnClickListener(new View.OnClickListener() {

                                            public void onClick(View view) {

                                                String custo = customerValue.getText().toString().trim();

                                                // Empty input is ignored and the dialog stays open;
                                                // a non-numeric value throws in parseInt and only
                                                // shows an error toast.
                                                if (!custo.equals("")) {

                                                    try {

                                                        RoutePoint rp = rpF;
                                                        // The new count is sent with a start event carrying
                                                        // the count string.
                                                        rp.setActualCustomerCount(Integer.parseInt(custo));

                                                        AppGlobals.Comm.get(reservation.apecomm).sendRoutePointStateInfoStart(
                                                                rp.id,
                                                                rp.state,
                                                                rp.actualLat,
                                                                rp.actualLon,
                                                                rp.getActualTime(),
                                                                rp.actualStartTime,
                                                                rp.actualBrief,
                                                                String.valueOf(rp.startKms),
                                                                rp.getActualCustomerCountString()
                                                        );

                                                        // Only a point in "3" affects the fee counter type.
                                                        if (rp.state.equals("3")) {

                                                            setFeeCounterType(reservation);

                                                        }

                                                        for (RoutePoint rpM : reservation.routePoints) {

                                                            // The customer's own drop-off, found by its export id
                                                            // and time, gets the negated count, so the on-board sum
                                                            // cancels out when the customer is dropped. Only the
                                                            // first match is updated.
                                                            if (rpM.routePointType == 1 && rp.destinationTime.equals(rpM.time) && rp.destinationExportId.equals(rpM.exportId)) {

                                                                rpM.setActualCustomerCount(-Integer.parseInt(custo));

                                                                AppGlobals.Comm.get(reservation.apecomm).sendRoutePointStateInfoStart(
                                                                        rpM.id,
                                                                        rpM.state,
                                                                        rpM.actualLat,
                                                                        rpM.actualLon,
                                                                        rpM.getActualTime(),
                                                                        rpM.actualStartTime,
                                                                        rpM.actualBrief,
                                                                        String.valueOf(rpM.startKms),
                                                                        rpM.getActualCustomerCountString()
                                                                );

                                                                break;

                                                            }

                                                        }

                                                        // Only the group's own database row is updated here;
                                                        // the whole reservation is then written to file.
                                                        AppGlobals.Database.updateLocalDB(reservation, groupPosition);
                                                        //Here we save changes to get them to disk.
                                                        AppGlobals.AFS.writeReservationToFile(CustomerListActivity.this, reservation);

                                                        // The info text and equipment icons of this open
                                                        // child are refreshed in place, without rebinding
                                                        // the list.
                                                        cI.setText(makeCustomerInfo(rp));

                                                        setEquipmentRequirements(itemView, rpF);

                                                        customerOkButton.post(new Runnable() {
                                                                                  @Override
                                                                                  public void run() {
                                                                                      setTitle(reservation.area + " (" + countCustomersInCar(reservation.routePoints) + " " + getString(R.string.customer_list_on_board) + ")");

                                                                                      updatePassegersCount();
                                                                                  }
                                                                              }

                                                        );

                                                        dialog.dismiss();

                                                    } catch (Exception e) {

                                                        Toast.makeText(
                                                                getApplicationContext(),
                                                                getString(R.string.dialog_customer_change_count_error),
                                                                Toast.LENGTH_SHORT).show();

                                                    }

                                                }
                                            }
                                        });

                                        // The hint shows the count in effect, so leaving the field
                                        // empty changes nothing.
                                        customerValue.setHint("" + rpF.getRealCustomerCount());

                                        dialog.show();

                                    }
                                }

                        );

                    } else {

                        ((Button) v.findViewById(R.id.customer_list_change_count_button)).setVisibility(View.GONE);

                    }

                    // Points with a destination export id: the controls depend on how many points
                    // share the place and on the state.
                    if (!rp.destinationExportId.isEmpty()) {

                        if (rp.samePointIds.size() == 1) {

                            if (rp.state.equals("0")) {

                                // State "0" and reached with a GPS fix: a loose point gets OK and
                                // not-OK; otherwise type 0 gets both, while type 1 gets neither
                                // because the state-"3" test below cannot hold in this branch.
                                if (rp.inPOI && ApeLocationService.HasGPSFix()) {

                                    destinationButton.setVisibility(View.GONE);

                                    if (isLooseRoutepoint(rp)) {

                                        ok.setVisibility(View.VISIBLE);
                                        notOk.setVisibility(View.VISIBLE);

                                    } else {

                                        ok.setVisibility(View.GONE);

                                        if (rp.routePointType == 0) {

                                            notOk.setVisibility(View.VISIBLE);
                                            ok.setVisibility(View.VISIBLE);

                                        } else {

                                            notOk.setVisibility(View.GONE);

                                            if (rp.state.equals("3")) {

                                                ok.setVisibility(View.VISIBLE);

                                            }

                                        }

                                        newPickup.setVisibility(View.GONE);
                                        changeOk.setVisibility(View.GONE);

                                    }

                                } else {

                                    // Not reached yet: only a type 0 point offers the arrival
                                    // button.
                                    if (rp.routePointType == 0) {

                                        destinationButton.setVisibility(View.VISIBLE);

                                    } else {

                                        destinationButton.setVisibility(View.GONE);

                                    }

                                    notOk.setVisibility(View.GONE);
                                    ok.setVisibility(View.GONE);
                                    newPickup.setVisibility(View.GONE);
                                    changeOk.setVisibility(View.GONE);

                                }

                            } else if (rp.state.equals("2") || rp.state.equals("-1")) {

                                destinationButton.setVisibility(View.GONE);
                                notOk.setVisibility(View.GONE);
                                ok.setVisibility(View.GONE);

                                if (rp.routePointType == 0) {

                                    newPickup.setVisibility(View.VISIBLE);

                                } else {

                                    newPickup.setVisibility(View.GONE);

                                }

                                changeOk.setVisibility(View.GONE);

                            } else if (rp.state.equals("3")) {

                                if (rp.routePointType == 0) {

                                    destinationButton.setVisibility(View.GONE);
                                    ok.setVisibility(View.GONE);

                                } else {

                                    if (rp.inPOI && ApeLocationService.HasGPSFix()) {

                                        destinationButton.setVisibility(View.GONE);
                                        ok.setVisibility(View.VISIBLE);

                                    } else {

                                        destinationButton.setVisibility(View.VISIBLE);
                                        ok.setVisibility(View.GONE);

                                    }

                                }

                                notOk.setVisibility(View.GONE);
                                newPickup.setVisibility(View.GONE);

                                if (rp.routePointType == 0) {

                                    changeOk.setVisibility(View.VISIBLE);

                                } else {

                                    changeOk.setVisibility(View.GONE);

                                }

                            } else if (rp.state.equals("1")) {

                                destinationButton.setVisibility(View.GONE);
                                notOk.setVisibility(View.GONE);
                                ok.setVisibility(View.GONE);
                                newPickup.setVisibility(View.GONE);
                                changeOk.setVisibility(View.GONE);

                            }

                            // Type 0 OK: stamps start time, start distance and position and sets
                            // "3". openNextRoutepoint runs before the event is sent and stored,
                            // but it already sees the new state, so it moves past this point.
                            if (rp.routePointType == 0) {

                                ok.setOnClickListener(

                                        new View.OnClickListener() {

                                            public void onClick(View view) {

                                                String timestamp;
                                                RoutePoint rp = reservation.routePoints.get(groupPosition);

                                                log.debug( "{ " + rp.id + " " + rp.state + " }" + " Nouto kodista" );

                                                createSuperInfoDialog(rp);

                                                rp.actualBrief = "Noudettu";

                                                rp.actualLat = String.valueOf(ApeLocationService.getLatitude());
                                                rp.actualLon = String.valueOf(ApeLocationService.getLongitude());

                                                timestamp = origFormat.format(new Date());

                                                rp.setActualTime(timestamp);
                                                rp.actualStartTime = timestamp;

                                                rp.startKms = feeCounter.getTripDistance();

                                                rp.state = "3";

                                                setFeeCounterType(reservation);

                                                openNextRoutepoint(groupPosition, NEXT_ITEM_DELAY);

                                                AppGlobals.Comm.get(reservation.apecomm).sendRoutePointStateInfoStart(
                                                        rp.id,
                                                        rp.state,
                                                        rp.actualLat,
                                                        rp.actualLon,
                                                        rp.getActualTime(),
                                                        rp.actualStartTime,
                                                        rp.actualBrief,
                                                        String.valueOf(rp.startKms));

                                                AppGlobals.Database.updateLocalDB(reservation, groupPosition);
                                                AppGlobals.AFS.writeReservationToFile(CustomerListActivity.this, reservation);

                                                setTitle(reservation.area + " (" + countCustomersInCar(reservation.routePoints) + " " + getString(R.string.customer_list_on_board) + ")");

                                            }

                                        }

                                );

                            } else if (rp.routePointType == 1) {

                                // Type 1 OK: stamps stop time, total distance and position and
                                // sets "1", opens the next point, then sends a stop event and
                                // stores the change.
                                ok.setOnClickListener(

                                        new View.OnClickListener() {

                                            public void onClick(View view) {

                                                RoutePoint current = reservation.routePoints.get(groupPosition);

                                                log.debug( "{ " + current.id + " " + current.state + " }" + " Purku kotiin" );

                                                createSuperInfoDialog(current);

                                                rp.actualBrief = "OK";
                                                rp.state = "1";

                                                String timestamp = origFormat.format(new Date());

                                                rp.actualStopTime = timestamp;
                                                rp.setActualTime(timestamp);

                                                rp.actualLat = String.valueOf(ApeLocationService.getLatitude());
                                                rp.actualLon = String.valueOf(ApeLocationService.getLongitude());

                                                rp.totalKms = feeCounter.getTripDistance();

                                                setFeeCounterType(reservation);

                                                openNextRoutepoint(groupPosition, NEXT_ITEM_DELAY);

                                                AppGlobals.Comm.get(reservation.apecomm).sendRoutePointStateInfoStop(
                                                        rp.id,
                                                        rp.state,
                                                        rp.actualLat,
                                                        rp.actualLon,
                                                        rp.getActualTime(),
                                                        rp.actualStopTime,
                                                        String.valueOf(rp.totalKms),
                                                        rp.actualBrief);

                                                AppGlobals.Database.updateLocalDB(reservation, groupPosition);

                                                //Here we save changes to get them to disk.
                                                AppGlobals.AFS.writeReservationToFile(CustomerListActivity.this, reservation);

                                                setTitle(reservation.area + " (" + countCustomersInCar(reservation.routePoints) + " " + getString(R.string.customer_list_on_board) + ")");

                                            }

                                        }

                                );

                            }

                        } else { //More than one point at the same place

                            ok.setVisibility(View.GONE);
                            notOk.setVisibility(View.GONE);
                            newPickup.setVisibility(View.GONE);
                            changeOk.setVisibility(View.GONE);

                            addTableRow(customerTable, groupPosition, rp.routePointType, rp.samePointIds);

                            for (int i = 0; i < rp.samePointIds.size(); i++) {

                                if (rp.samePointIds.get(i) != groupPosition) {

                                    addTableRow(customerTable, rp.samePointIds.get(i), reservation.routePoints.get(rp.samePointIds.get(i)).routePointType, rp.samePointIds);

                                }

                            }

                            if (rp.inPOI && ApeLocationService.HasGPSFix()) {

                                customerTable.setVisibility(View.VISIBLE);
                                destinationButton.setVisibility(View.GONE);

                            } else {

                                customerTable.setVisibility(View.GONE);
                                destinationButton.setVisibility(View.VISIBLE);

                            }

                        }

                    }

                    // Loose point: setOnClickListener replaces any OK handler set above, so this
                    // one wins. It records start or stop data by type and sets "3";
                    // checkSchoolState, finding no incoming points, then moves it on to "1"
                    // through setSchoolStatus, subject to that method's AP and IP filter, and for
                    // type 0 only after a confirmation dialog.
                    if (isLooseRoutepoint(rp)) {

                        if (!rp.inPOI) {

                            destinationButton.setVisibility(View.VISIBLE);

                        }

                        ok.setOnClickListener(

                                new View.OnClickListener() {

                                    public void onClick(View view) {

                                        rp.actualBrief = "OK";

                                        rp.actualLat = String.valueOf(ApeLocationService.getLatitude());
                                        rp.actualLon = String.valueOf(ApeLocationService.getLongitude());

                                        String timestamp = origFormat.format(new Date());

                                        rp.setActualTime(timestamp);

                                        if (rp.routePointType == 0) {

                                            rp.actualStartTime = timestamp;
                                            rp.startKms = feeCounter.getTripDistance();

                                        } else {

                                            rp.actualStopTime = timestamp;
                                            rp.totalKms = feeCounter.getTripDistance();

                                        }

                                        rp.state = "3";
                                        checkSchoolState(groupPosition);
                                        // Redraw, then open the next point while the list is
                                        // unfinished.
                                        cListAdapter.notifyDataSetChanged();

                                        if (!listReady()) {

                                            openNextRoutepoint(groupPosition, NEXT_ITEM_DELAY);

                                        }

                                    }
                                }

                        );

                    }

                    // Reopens a point in "2" or "-1": after confirmation it gets state "0", fresh
                    // start times and a start event, and its destination is set back to "0" if it
                    // is not already, since it now has an incoming point in "0". For reservation
                    // types below 2 the question carries an extra note.
                    newPickup.setOnClickListener(

                            new View.OnClickListener() {

                                public void onClick(View view) {

                                    String q = getString(R.string.customer_list_new_pick_up, rp.customerName);

                                    if (reservation.type < 2) {

                                        q += " " + getString(R.string.customer_list_new_pick_up_not_dispatch);

                                    }

                                    ApeAndroid.showDialog2Input(
                                            getString(R.string.huom),
                                            q,
                                            CustomerListActivity.this,
                                            new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialog, int which) {

                                                    log.debug("{ " + rp.id + " " + rp.state + " }" + " Uusi nouto");
                                                    rp.actualBrief = "Toimittamatta";
                                                    rp.state = "0";

                                                    String timestamp = origFormat.format(new Date());

                                                    rp.setActualTime(timestamp);
                                                    rp.actualStartTime = timestamp;

                                                    AppGlobals.Comm.get(reservation.apecomm).sendRoutePointStateInfoStart(
                                                            rp.id,
                                                            rp.state,
                                                            rp.actualLat,
                                                            rp.actualLon,
                                                            rp.getActualTime(),
                                                            rp.actualStartTime,
                                                            rp.actualBrief,
                                                            String.valueOf(rp.startKms));

                                                    AppGlobals.Database.updateLocalDB(reservation, groupPosition);

                                                    AppGlobals.AFS.writeReservationToFile(CustomerListActivity.this, reservation);

                                                    setTitle(reservation.area + " (" + countCustomersInCar(reservation.routePoints) + " " + getString(R.string.customer_list_on_board) + ")");

                                                    if (!getSchoolStatus(rp.destinationPosition).equals("0")) {

                                                        setSchoolStatus(rp.destinationPosition, "0");
                                                    }

                                                    cListAdapter.notifyDataSetChanged();

                                                }
                                            });


                                }
                            }

                    );

                    // Not OK after confirmation: start and stop share one time and distance and
                    // the state becomes "2"; the destination is re-derived before the next point
                    // is opened and before both events are sent. Only reservation type 2 redraws
                    // the list here.
                    notOk.setOnClickListener(

                            new View.OnClickListener() {

                                public void onClick(View view) {

                                    ApeAndroid.showDialog2Input(
                                            getResources().getString(R.string.customerlist_not_ok_title),
                                            getResources().getString(R.string.customerlist_not_ok_text),
                                            CustomerListActivity.this,
                                            new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialog, int which) {

                                                    RoutePoint current = reservation.routePoints.get(groupPosition);
                                                    log.debug("{ " + current.id + " " + current.state + " }" + " -> Ei ok1");

                                                    rp.actualBrief = "EI OK";
                                                    rp.actualLat = String.valueOf(ApeLocationService.getLatitude());
                                                    rp.actualLon = String.valueOf(ApeLocationService.getLongitude());

                                                    String timestamp = origFormat.format(new Date());

                                                    rp.setActualTime(timestamp);

                                                    rp.actualStartTime = timestamp;
                                                    rp.actualStopTime = timestamp;

                                                    rp.state = "2";

                                                    rp.startKms = feeCounter.getTripDistance();
                                                    rp.totalKms = rp.startKms;

                                                    checkSchoolState(rp.destinationPosition);

                                                    openNextRoutepoint(groupPosition, NEXT_ITEM_DELAY);

                                                    AppGlobals.Comm.get(reservation.apecomm).sendRoutePointStateInfoStart(
                                                            rp.id,
                                                            rp.state,
                                                            rp.actualLat,
                                                            rp.actualLon,
                                                            rp.getActualTime(),
                                                            rp.actualStartTime,
                                                            rp.actualBrief,
                                                            String.valueOf(rp.startKms));

                                                    AppGlobals.Comm.get(reservation.apecomm).sendRoutePointStateInfoStop(
                                                            rp.id,
                                                            rp.state,
                                                            rp.actualLat,
                                                            rp.actualLon,
                                                            rp.actualStopTime,
                                                            "" + rp.totalKms,
                                                            rp.actualBrief);

                                                    AppGlobals.Database.updateLocalDB(reservation, groupPosition);

                                                    //Here we save changes to get them to disk.
                                                    AppGlobals.AFS.writeReservationToFile(CustomerListActivity.this, reservation);

                                                    setTitle(reservation.area + " (" + countCustomersInCar(reservation.routePoints) + " " + getString(R.string.customer_list_on_board) + ")");

                                                    if (reservation.type == 2) {

                                                        cListAdapter.notifyDataSetChanged();

                                                    }

                                                }
                                            });


                                }
                            }

                    );

                    // Shown for type 0 points in "3": after confirmation it sets "2" with new stop
                    // time and total distance, while the start data recorded earlier is kept and
                    // sent again with the start event.
                    changeOk.setOnClickListener(

                            new View.OnClickListener() {

                                public void onClick(View view) {

                                    String q = getString(R.string.customer_list_state_change_confirm);

                                    // For reservation types below 2 the question names the
                                    // customer first.
                                    if (reservation.type < 2) {

                                        q = getString(R.string.customer_list_state_change, rp.customerName) + " " + q;

                                    }

                                    ApeAndroid.showDialog2Input(
                                            getString(R.string.huom),
                                            q,
                                            CustomerListActivity.this,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                    RoutePoint current = reservation.routePoints.get(groupPosition);

                                                    log.debug("{ " + current.id + " " + current.state + " }" + " Muutettu Ei OK -tilaan");
                                                    rp.actualBrief = "Muutettu EI OK -tilaan";
                                                    rp.state = "2";
                                                    rp.actualStopTime = origFormat.format(new Date());

                                                    rp.totalKms = feeCounter.getTripDistance();

                                                    setFeeCounterType(reservation);

                                                    AppGlobals.Comm.get(reservation.apecomm).sendRoutePointStateInfoStart(
                                                            rp.id,
                                                            rp.state,
                                                            rp.actualLat,
                                                            rp.actualLon,
                                                            rp.getActualTime(),
                                                            rp.actualStartTime,
                                                            rp.actualBrief,
                                                            String.valueOf(rp.startKms));

                                                    AppGlobals.Comm.get(reservation.apecomm).sendRoutePointStateInfoStop(
                                                            rp.id,
                                                            rp.state,
                                                            rp.actualLat,
                                                            rp.actualLon,
                                                            rp.actualStopTime,
                                                            "" + rp.totalKms,
                                                            rp.actualBrief);

                                                    // The destination is re-derived now that this point
                                                    // is no longer in "3".
                                                    checkSchoolState(rp.destinationPosition);

                                                    AppGlobals.Database.updateLocalDB(reservation, groupPosition);

                                                    //Here we save changes to get them to disk.
                                                    AppGlobals.AFS.writeReservationToFile(CustomerListActivity.this, reservation);

                                                    setTitle(reservation.area + " (" + countCustomersInCar(reservation.routePoints) + " " + getString(R.string.customer_list_on_board) + ")");

                                                    cListAdapter.notifyDataSetChanged();

                                                    if (!listReady()) {

                                                        openNextRoutepoint(groupPosition, NEXT_ITEM_DELAY);

                                                    }

                                                }
                                            });
                                }
                            }
                    );

                }

                // Destination point: list the customers heading to or leaving from it
                if (rp.destinationExportId == null || rp.destinationExportId.isEmpty()) {

                    // A reached loose destination offers OK and not-OK; otherwise these controls
                    // and the food button are hidden.
                    if (rp.inPOI && isLooseRoutepoint(rp)) {

                        ok.setVisibility(View.VISIBLE);
                        notOk.setVisibility(View.VISIBLE);

                    } else {

                        destinationButton.setVisibility(View.GONE);
                        ok.setVisibility(View.GONE);
                        notOk.setVisibility(View.GONE);
                        foodButton.setVisibility(View.GONE);
                    }

                    // With the reservation's ruokakuljetus flag set, a driving list shows the food
                    // button, handled by FoodPickupClickListener for this point.
                    if (reservation.ruokakuljetus && driving) {
                        foodButton.setVisibility(View.VISIBLE);
                        foodButton.setOnClickListener(new FoodPickupClickListener(this, rp, groupPosition));
                    }

                    // The customer table is shown once the point is reached, or always in a
                    // read-only list; while driving and not reached the arrival button replaces
                    // it.
                    if (rp.inPOI) {

                        customerTable.setVisibility(View.VISIBLE);
                        destinationButton.setVisibility(View.GONE);

                    } else if (driving) {

                        customerTable.setVisibility(View.GONE);
                        destinationButton.setVisibility(View.VISIBLE);

                    } else {

                        customerTable.setVisibility(View.VISIBLE);
                        destinationButton.setVisibility(View.GONE);

                    }

                    newPickup.setVisibility(View.GONE);
                    changeOk.setVisibility(View.GONE);

                    // One row for every point heading here, either directly by export id or
                    // through one of the export ids listed in sameDestinationExportId.
                    for (int i = 0; i < reservation.routePoints.size(); i++) {

                        RoutePoint loopRp = reservation.routePoints.get(i);

                        if (loopRp.destinationExportId.equals(rp.exportId)
                                || (rp.sameDestinationExportId != null
                                && rp.sameDestinationExportId.contains(loopRp.destinationExportId))) {

                            TableRow tableRow = new TableRow(getApplicationContext());
                            final TextView customerTableItem = new TextView(getApplicationContext());
                            // The row's index is carried as the id of the name and OK cells; the
                            // not-OK handler reads it from the OK cell.
                            customerTableItem.setId(i);
                            final TextView customerTableOK = new TextView(getApplicationContext());
                            TextView customerTableNotOK = new TextView(getApplicationContext());
                            customerTableOK.setId(i);

                            customerTableItem.setBackgroundResource(R.drawable.textarea);
                            customerTableItem.setPadding(10, 10, 10, 10);

                            TableRow.LayoutParams params = new TableRow.LayoutParams(
                                    TableRow.LayoutParams.MATCH_PARENT,
                                    TableRow.LayoutParams.MATCH_PARENT);
                            params.setMargins(5, 0, 20, 10); // left, top, right, bottom;
                            customerTableOK.setPadding(30, 10, 30, 10);
                            customerTableOK.setLayoutParams(params);

                            params = new TableRow.LayoutParams(
                                    TableRow.LayoutParams.MATCH_PARENT,
                                    TableRow.LayoutParams.MATCH_PARENT);
                            params.setMargins(5, 0, 5, 10); // left, top, right, bottom;
                            customerTableNotOK.setPadding(30, 10, 30, 10);
                            customerTableNotOK.setLayoutParams(params);

                            if (ApeUtil.getTheme() == 1) {

                                customerTableItem.setTextColor(getResources().getColor(R.color.apeTextDarker));

                            } else {

                                customerTableItem.setTextColor(getResources().getColor(R.color.apeTextDarker_Day));

                            }

                            if (loopRp.state.equals("2") || loopRp.state.equals("-1")) {

                                customerTableItem.setBackgroundColor(
                                        ApeUtil.getTheme() == 1 ?
                                                getResources().getColor(R.color.apeCustomerListRed) :
                                                getResources().getColor(R.color.apeCustomerListRed_Day));

                            } else if (loopRp.state.equals("3")) {

                                customerTableItem.setBackgroundColor(
                                        ApeUtil.getTheme() == 1 ?
                                                getResources().getColor(R.color.apeCustomerListBlue) :
                                                getResources().getColor(R.color.apeCustomerListBlue_Day));

                            } else if (loopRp.state.equals("1")) {

                                customerTableItem.setBackgroundColor(
                                        ApeUtil.getTheme() == 1 ?
                                                getResources().getColor(R.color.apeCustomerListGreen) :
                                                getResources().getColor(R.color.apeCustomerListGreen_Day));

                                customerTableOK.setVisibility(View.INVISIBLE);
                                customerTableNotOK.setVisibility(View.GONE);

                            }

                            customerTableItem.setText(
                                    loopRp.customerName.trim().
                                            replaceAll("\\s+", "\n").replaceFirst("\\s+", ",\n"));

                            float dimension = getResources().getDimension(R.dimen.text_size_customers);

                            customerTableItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimension);
                            customerTableOK.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimension);
                            customerTableNotOK.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimension);

                            customerTableOK.setText("   OK  ");
                            // Here the not-OK label is a fixed text, while addTableRow builds it
                            // from a string resource.
                            customerTableNotOK.setText(" Ei OK");

                            customerTableNotOK.setTextColor(Color.RED);
                            customerTableOK.setTextColor(Color.GREEN);

                            customerTableOK.setBackgroundResource(R.drawable.textarea);
                            customerTableNotOK.setBackgroundResource(R.drawable.textarea);

                            // Type 0 destination: each row's not-OK and OK mark the incoming point
                            // "2" or "3" and then re-derive this destination; a resulting "1" or
                            // "-1" opens the next point.
                            if (rp.routePointType == 0) {

                                customerTableNotOK.setOnClickListener(

                                        new View.OnClickListener() {

                                            public void onClick(View view) {

                                                // The index comes back from the OK cell's id, as in
                                                // addTableRow.
                                                RoutePoint point = reservation.routePoints.get(customerTableOK.getId());

                                                if (!point.state.equals("2")) {

                                                    log.debug("{ " + point.id + " " + point.state + " }" + " -> Ei ok2");

                                                    point.actualBrief = "EI OK";
                                                    point.state = "2";

                                                    String timestamp = origFormat.format(new Date());

                                                    point.actualStartTime = timestamp;
                                                    point.actualStopTime = timestamp;
                                                    point.setActualTime(timestamp);

                                                    point.actualLat = String.valueOf(ApeLocationService.getLatitude());
                                                    point.actualLon = String.valueOf(ApeLocationService.getLongitude());

                                                    point.startKms = feeCounter.getTripDistance();
                                                    point.totalKms = point.startKms;

                                                    setFeeCounterType(reservation);

                                                    AppGlobals.Comm.get(reservation.apecomm).sendRoutePointStateInfoStart(
                                                            point.id,
                                                            point.state,
                                                            point.actualLat,
                                                            point.actualLon,
                                                            point.getActualTime(),
                                                            point.actualStartTime,
                                                            point.actualBrief,
                                                            String.valueOf(point.startKms));

                                                    AppGlobals.Comm.get(reservation.apecomm).sendRoutePointStateInfoStop(
                                                            point.id,
                                                            point.state,
                                                            point.actualLat,
                                                            point.actualLon,
                                                            point.actualStopTime,
                                                            "" + point.totalKms,
                                                            point.actualBrief);

                                                    AppGlobals.Database.updateLocalDB(reservation, customerTableOK.getId());

                                                    //Here we save changes to get them to disk.
                                                    AppGlobals.AFS.writeReservationToFile(CustomerListActivity.this, reservation);

                                                    customerTableItem.post(new Runnable() {

                                                        @Override
                                                        public void run() {

                                                            setTitle(reservation.area + " (" + countCustomersInCar(reservation.routePoints) + " " + getString(R.string.customer_list_on_board) + ")");

                                                            customerTableItem.setBackgroundColor(
                                                                    ApeUtil.getTheme() == 1 ?
                                                                            getResources().getColor(R.color.apeCustomerListRed) :
                                                                            getResources().getColor(R.color.apeCustomerListRed_Day));

                                                            customerTableItem.setTextColor(Color.BLACK);

                                                            updatePassegersCount();

                                                        }

                                                    });

                                                    // groupPosition is the destination itself, so its
                                                    // derived state reflects the row just changed.
                                                    String newState = checkSchoolState(groupPosition);

                                                    if (newState.equals("1")) {

                                                        openNextRoutepoint(groupPosition, NEXT_ITEM_DELAY);

                                                        return;

                                                    }

                                                    if (newState.equals("-1")) {

                                                        openNextRoutepoint(groupPosition, NEXT_ITEM_DELAY);

                                                    }

                                                }

                                            }

                                        });

                                customerTableOK.setOnClickListener(

                                        new View.OnClickListener() {

                                            public void onClick(View view) {

                                                RoutePoint point = reservation.routePoints.get(customerTableOK.getId());

                                                if (!point.state.equals("3")) {

                                                    log.debug("{ " + point.id + " " + point.state + " }" + " Noudettu koulusta");

                                                    createSuperInfoDialog(point);

                                                    point.actualBrief = "Noudettu";
                                                    point.state = "3";

                                                    // A fresh SQL date-time formatter, the same pattern
                                                    // as origFormat.
                                                    String timestamp = ApeFormat.sqlDateTimeFormat().format(new Date());

                                                    point.actualStartTime = timestamp;
                                                    point.startKms = feeCounter.getTripDistance();
                                                    point.setActualTime(timestamp);

                                                    point.actualLat = String.valueOf(ApeLocationService.getLatitude());
                                                    point.actualLon = String.valueOf(ApeLocationService.getLongitude());

                                                    setFeeCounterType(reservation);

                                                    AppGlobals.Comm.get(reservation.apecomm).sendRoutePointStateInfoStart(
                                                            point.id,
                                                            point.state,
                                                            point.actualLat,
                                                            point.actualLon,
                                                            point.getActualTime(),
                                                            point.actualStartTime,
                                                            point.actualBrief,
                                                            String.valueOf(point.startKms));

                                                    AppGlobals.Database.updateLocalDB(reservation, customerTableOK.getId());

                                                    //Here we save changes to get them to disk.
                                                    AppGlobals.AFS.writeReservationToFile(CustomerListActivity.this, reservation);

                                                    customerTableItem.post(new Runnable() {

                                                        @Override
                                                        public void run() {

                                                            customerTableItem.setBackgroundColor(
                                                                    ApeUtil.getTheme() == 1 ?
                                                                            getResources().getColor(R.color.apeCustomerListBlue) :
                                                                            getResources().getColor(R.color.apeCustomerListBlue_Day));

                                                            customerTableItem.setTextColor(Color.BLACK);

                                                            setTitle(reservation.area + " (" + countCustomersInCar(reservation.routePoints) + " " + getString(R.string.customer_list_on_board) + ")");

                                                            updatePassegersCount();

                                                        }

                                                    });

                                                    String newState = checkSchoolState(groupPosition);

                                                    if (newState.equals("1")) {

                                                        openNextRoutepoint(groupPosition, NEXT_ITEM_DELAY);

                                                        return;

                                                    }

                                                    if (newState.equals("-1")) {

                                                        openNextRoutepoint(groupPosition, NEXT_ITEM_DELAY);

                                                    }

                                                }

                                            }

                                        });

                            } else if (rp.routePointType == 1) {

                                // Type 1 destination: export-all is disabled while any incoming
                                // point in "3" has super info; those rows can still be marked one
                                // by one with their OK cell, which opens the super-info dialog.
                                enableExportAllButton(rp.sameDestinationExportId, exportAllButton);

                                exportAllButton.setOnClickListener(new View.OnClickListener() {

                                    public void onClick(View view) {

                                        // Export all: each point in "3" whose destination is in
                                        // the group is set to "1", sent and stored, and its
                                        // destination re-derived. The price rule then uses this
                                        // destination's own pointPrice. When every type 1 point of
                                        // the group ids is in "1" or "-1" and the list is not
                                        // done, the file is written and the next point opened.
                                        // Example: group ids X and Y with both destinations in "1"
                                        // give countOK 2, so the list moves on.
                                        List<String> groupIds = rp.sameDestinationExportId;
                                        int countOK = 0;

                                        for (int i = 0; i < reservation.routePoints.size(); i++) {

                                            if (reservation.routePoints.get(i).state.equals("3")
                                                    && groupIds.contains(reservation.routePoints.get(i).destinationExportId)) {

                                                RoutePoint point = reservation.routePoints.get(i);

                                                log.debug("{ " + point.id + " " + point.state + " }" + " Purku kouluun");

                                                point.actualBrief = "OK";
                                                point.state = "1";
                                                point.actualStopTime = origFormat.format(new Date());
                                                point.actualLat = String.valueOf(ApeLocationService.getLatitude());
                                                point.actualLon = String.valueOf(ApeLocationService.getLongitude());
                                                point.totalKms = feeCounter.getTripDistance();

                                                setFeeCounterType(reservation);

                                                AppGlobals.Comm.get(reservation.apecomm).sendRoutePointStateInfoStop(
                                                        point.id,
                                                        point.state,
                                                        point.actualLat,
                                                        point.actualLon,
                                                        point.actualStopTime,
                                                        String.valueOf(point.totalKms),
                                                        point.actualBrief);

                                                AppGlobals.Database.updateLocalDB(reservation, i);

                                                setTitle(reservation.area + " (" + countCustomersInCar(reservation.routePoints) + " " + getString(R.string.customer_list_on_board) + ")");

                                                checkSchoolState(point.destinationPosition);

                                            }

                                        }

                                        customerTableItem.post(new Runnable() {

                                            @Override
                                            public void run() {

                                                customerTableItem.setBackgroundColor(
                                                        ApeUtil.getTheme() == 1 ?
                                                                getResources().getColor(R.color.apeCustomerListGreen) :
                                                                getResources().getColor(R.color.apeCustomerListGreen_Day));

                                                setTitle(reservation.area + " (" + countCustomersInCar(reservation.routePoints) + " " + getString(R.string.customer_list_on_board) + ")");

                                                updatePassegersCount();

                                            }

                                        });

                                        if (reservation.type == 2) {
                                            if (rp.pointPrice != null) {
                                                if (rp.pointPrice != 0) {
                                                    if (!listReady()) {

                                                        setResult(6, returnIntent());

                                                        finish();

                                                    }
                                                } else {
                                                    // Send a zero payment event for this customer.
                                                    sendZeroPaymentInformation(rp.customerRiviId);
                                                }
                                            }
                                        }

                                        for (int i = 0; i < reservation.routePoints.size(); i++) {

                                            RoutePoint point = reservation.routePoints.get(i);

                                            if ((point.state.equals("1") || point.state.equals("-1"))
                                                    && point.routePointType == 1
                                                    && groupIds.contains(point.exportId)) {

                                                countOK++;

                                            }

                                        }

                                        if (!listReady() && groupIds.size() == countOK) {

                                            AppGlobals.AFS.writeReservationToFile(CustomerListActivity.this, reservation);

                                            openNextRoutepoint(groupPosition, NEXT_ITEM_DELAY);

                                        }

                                    }
                                });

                                // checkSchoolState is called while binding, so drawing this view
                                // can itself change and send the destination's state.
                                if (!rp.state.equals("1")) {

                                    if (!checkSchoolState(groupPosition).equals("1")) {

                                        if (exportAllEnabled(rp) && rp.inPOI) {

                                            exportAllButton.setVisibility(View.VISIBLE);

                                        } else {

                                            exportAllButton.setVisibility(View.GONE);

                                        }

                                    } else {

                                        exportAllButton.setVisibility(View.GONE);

                                    }

                                    // Single-row drop: the same steps as export-all for one point,
                                    // after which the export-all button is re-evaluated because
                                    // this row may have held the last super info.
                                    customerTableOK.setOnClickListener(new View.OnClickListener() {

                                        public void onClick(View view) {

                                            List<String> groupIds = rp.sameDestinationExportId;

                                            RoutePoint point = reservation.routePoints.get(customerTableOK.getId());

                                            createSuperInfoDialog(point);

                                            log.debug("{ " + point.id + " " + point.state + " }" + " Purku kouluun2");

                                            point.actualBrief = "OK";
                                            point.state = "1";
                                            point.actualStopTime = origFormat.format(new Date());
                                            point.actualLat = String.valueOf(ApeLocationService.getLatitude());
                                            point.actualLon = String.valueOf(ApeLocationService.getLongitude());
                                            point.totalKms = feeCounter.getTripDistance();

                                            setFeeCounterType(reservation);

                                            AppGlobals.Comm.get(reservation.apecomm).sendRoutePointStateInfoStop(
                                                    point.id,
                                                    point.state,
                                                    point.actualLat,
                                                    point.actualLon,
                                                    point.actualStopTime,
                                                    String.valueOf(point.totalKms),
                                                    point.actualBrief);

                                            AppGlobals.Database.updateLocalDB(reservation, customerTableOK.getId());

                                            customerTableItem.post(new Runnable() {

                                                @Override
                                                public void run() {

                                                    customerTableItem.setBackgroundColor(
                                                            ApeUtil.getTheme() == 1 ?
                                                                    getResources().getColor(R.color.apeCustomerListGreen) :
                                                                    getResources().getColor(R.color.apeCustomerListGreen_Day));

                                                    enableExportAllButton(rp.sameDestinationExportId, exportAllButton);

                                                    customerTableOK.setVisibility(View.GONE);

                                                    setTitle(reservation.area + " (" + countCustomersInCar(reservation.routePoints) + " " + getString(R.string.customer_list_on_board) + ")");

                                                    updatePassegersCount();

                                                }

                                            });

                                            checkSchoolState(point.destinationPosition);

                                            // Same group count as in export-all.
                                            int countOK = 0;

                                            for (int i = 0; i < reservation.routePoints.size(); i++) {

                                                RoutePoint loopPoint = reservation.routePoints.get(i);

                                                if ((loopPoint.state.equals("1") || loopPoint.state.equals("-1"))
                                                        && loopPoint.routePointType == 1
                                                        && groupIds.contains(loopPoint.exportId)) {

                                                    countOK++;

                                                }

                                            }

                                            if (!listReady() && groupIds.size() == countOK) {

                                                AppGlobals.AFS.writeReservationToFile(CustomerListActivity.this, reservation);

                                                openNextRoutepoint(groupPosition, NEXT_ITEM_DELAY);

                                            }

                                        }
                                    });

                                }

                            }

                            // Super-info highlighting of the row, matching addTableRow.
                            RoutePoint rowRp = reservation.routePoints.get(customerTableItem.getId());

                            if (rowRp.superInfo != null && !rowRp.superInfo.trim().isEmpty()) {

                                if (rowRp.state.equals("0")) {

                                    customerTableItem.setTextColor(Color.rgb(255, 127, 0));

                                }

                                customerTableItem.setText(" !! " + customerTableItem.getText() + " !!");

                            }

                            tableRow.addView(customerTableItem);

                            // Action cells appear only while driving: both cells for a type 0
                            // destination, and for type 1 only OK on rows still in "3".
                            if (driving) {

                                if (rp.routePointType == 0) {

                                    tableRow.addView(customerTableNotOK);
                                    tableRow.addView(customerTableOK);

                                } else if (rp.routePointType == 1 && loopRp.state.equals("3")) {

                                    tableRow.addView(customerTableOK);

                                }

                            }

                            customerTable.addView(tableRow);

                        }

                    }

                }

            } catch (Exception e) {
                // A failure part-way through binding is logged and the partly bound view is still
                // returned.
                log.error("Error in customerlist", e);
            }

            return v;
        }

        /**
         * Equipment icons show only for type 0 points with a destination and a non-empty list;
         * each number in the list turns on one icon or label, and unknown numbers fall back to a
         * generic label.
         */
        private void setEquipmentRequirements(View v, RoutePoint rp) {
            TextView customerTokens = (TextView) v.findViewById(R.id.customerlist_tokens);

            ImageView wheelchair = (ImageView) v.findViewById(R.id.customerlist_wheelchair);
            ImageView stretcher = (ImageView) v.findViewById(R.id.customerlist_stretcher);

            TextView stairclimber = (TextView) v.findViewById(R.id.customerlist_stairclimber);
            TextView sedan = (TextView) v.findViewById(R.id.customerlist_sedan);
            TextView animal = (TextView) v.findViewById(R.id.customerlist_animal);
            TextView van = (TextView) v.findViewById(R.id.customerlist_van);

            TextView unknown = (TextView) v.findViewById(R.id.customerlist_unknown_token);

            wheelchair.setVisibility(View.GONE);
            stretcher.setVisibility(View.GONE);

            stairclimber.setVisibility(View.GONE);
            sedan.setVisibility(View.GONE);
            animal.setVisibility(View.GONE);
            van.setVisibility(View.GONE);

            if (rp.destinationExportId != null && !rp.destinationExportId.isEmpty()
                    && rp.routePointType == 0
                    && rp.equipmentRequirements != null && !rp.equipmentRequirements.isEmpty()) {

                customerTokens.setVisibility(View.VISIBLE);

                for (int i: rp.equipmentRequirements) {

                    switch (i) {

                        case 1: // wheelchair
                            wheelchair.setVisibility(View.VISIBLE);
                            break;
                        case 2: // stretcher
                            stretcher.setVisibility(View.VISIBLE);
                            break;
                        case 3: // stair climber
                            stairclimber.setVisibility(View.VISIBLE);
                            stairclimber.setText(" " + getResources().getString(R.string.token_stairclimber));
                            break;
                        case 4: // sedan
                            sedan.setVisibility(View.VISIBLE);
                            sedan.setText(" " + getResources().getString(R.string.token_sedan));
                            break;
                        case 5: // animal
                            animal.setVisibility(View.VISIBLE);
                            animal.setText(" " + getResources().getString(R.string.token_animal));
                            break;
                        case 6: // van
                            van.setVisibility(View.VISIBLE);
                            van.setText(" " + getResources().getString(R.string.token_van));
                            break;
                        default:
                            unknown.setVisibility(View.VISIBLE);
                            unknown.setText(" " + getResources().getString(R.string.token_unknown));
                            break;

                    }

                }

            } else {

                customerTokens.setVisibility(View.GONE);

            }

        }

        /**
         * Builds the details text: a customer count line for type 0 points with a count above 0,
         * an info line when present, a blank line, the address, and the phone numbers joined by a
         * comma. Example: count 2 with no info gives the count line, an empty line, the address
         * line and the phone line.
         */
        private String makeCustomerInfo(RoutePoint rp) {

            String customerInfo = "";

            if (rp.routePointType == 0 && rp.getRealCustomerCount() > 0) {

                customerInfo = getResources().getString(R.string.customer_list_customer_count)
                        + " " + rp.getRealCustomerCount();

            }

            String info = rp.info;

            if (info != null && !info.trim().equals("")) {

                customerInfo += "\n" + getResources().getString(R.string.customer_list_info) + " ";
                customerInfo += info;

            }

            customerInfo += "\n\n" + getResources().getString(R.string.customer_list_address) + " " + rp.addressReadable;

            customerInfo += "\n" + getResources().getString(R.string.customer_list_phone) + " ";

            customerInfo += rp.phone;
            if (rp.phone2 != null && !rp.phone2.isEmpty()) {
                customerInfo += ", "+rp.phone2;
            }

            return customerInfo;
        }

        @Override
        public int getChildrenCount(int groupPosition) {

            return 1;

        }

        @Override
        public Object getGroup(int groupPosition) {

            return null;

        }

        /**
         * No reservation means an empty list, so the other adapter methods are never asked for a
         * point.
         */
        @Override
        public int getGroupCount() {

            if (reservation != null) {

                return reservation.routePoints.size();

            } else {

                return 0;

            }
        }

        @Override
        public long getGroupId(int groupPosition) {

            return 0;

        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            // Header for one point: clock time, a label chosen by type, the name with the point
            // count in brackets, then a marker when expanded or the address when collapsed, plus
            // the state icon and colour.
            final RoutePoint rp = reservation.routePoints.get(groupPosition);
            View v = convertView;

            if (v == null) {

                LayoutInflater vi = (LayoutInflater) mActivity
                        .getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (ApeUtil.getTheme() == 1) {

                    v = vi.inflate(R.layout.list_group, null);

                } else {

                    v = vi.inflate(R.layout.list_group_day, null);

                }

            }

            try {

                TextView lblListHeaderTime = (TextView) v.findViewById(R.id.lblListHeaderTime);
                TextView lblListHeaderTime2 = (TextView) v.findViewById(R.id.lblListHeaderTime2);

                try {

                    // If rp.time does not parse, setText is skipped and the label keeps its
                    // previous or layout text.
                    lblListHeaderTime.setText(
                            (CharSequence) sdf.format(origFormat.parse(rp.time)));

                } catch (Exception e) {

                    e.printStackTrace();

                }

                TextView lblListHeader = (TextView) v.findViewById(R.id.lblListHeader);

                String type;

                if (rp.routePointType == 0) {

                    type = getResources().getString(R.string.customerlist_pick_up) + ": ";

                } else {

                    type = getResources().getString(R.string.customerlist_drop_off) + ": ";

                }

                String passengerCount;

                // Example: pointCount 3 appends " (3)"; 1 or less appends nothing.
                if (rp.pointCount > 1) {

                    passengerCount = " (" + String.valueOf(rp.pointCount) + ")";

                } else {

                    passengerCount = "";

                }

                lblListHeader.setText(type + rp.customerName + passengerCount);

                ImageView customerStatusImage = (ImageView) v.findViewById(R.id.customer_status_image);

                ImageView customerNotificationImage = (ImageView) v.findViewById(R.id.customer_notification_image);

                TextView lblListHeaderExtra = (TextView) v.findViewById(R.id.lblListHeaderExtra);

                if (isExpanded) {

                    v.setBackgroundColor(mActivity.getResources().getColor(
                            ApeUtil.getTheme() == 1 ?
                                    R.color.apeLVItemBackgroundDarkGray :
                                    R.color.apeLVItemBackgroundBright_Day));

                    // When expanded the details appear in the child, so the header shows a single
                    // marker character instead of the address.
                    lblListHeaderExtra.setText("\u2207");

                } else {

                    v.setBackgroundColor(mActivity.getResources()
                            .getColor(
                                    ApeUtil.getTheme() == 1 ?
                                            R.color.apeLVItemBackground :
                                            R.color.apeLVItemBackground_Day));


                    // Collapsed headers show the address in every case; the driving and GPS
                    // branches set the same text.
                    if (driving) {

                        if (ApeLocationService.HasGPSFix()) {

                            lblListHeaderExtra.setText(rp.addressReadable);

                        } else {

                            lblListHeaderExtra.setText(rp.addressReadable);

                        }

                    } else {

                        lblListHeaderExtra.setText(rp.addressReadable);

                    }

                }

                // Points flagged by checkListChanges show an icon; tapping it shows the change
                // notes as a toast.
                if (rp.changed) {

                    customerNotificationImage.setVisibility(View.VISIBLE);
                    customerNotificationImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Toast.makeText(getApplicationContext(), rp.changeInfo, Toast.LENGTH_SHORT).show();

                        }
                    });

                } else {

                    customerNotificationImage.setVisibility(View.GONE);

                }

                // Points in "2" or "-1" get a no-entry icon, a struck-through name and a red
                // background; the other branches clear the strike flag explicitly because header
                // views are reused.
                if (rp.state.equals("2") || rp.state.equals("-1")) {

                    customerStatusImage.setVisibility(View.VISIBLE);
                    customerStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.no_entry));

                    // Strike through text
                    lblListHeader.setPaintFlags(lblListHeader.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                    v.setBackgroundColor(
                            ApeUtil.getTheme() == 1 ?
                                    getResources().getColor(R.color.apeCustomerListRed) :
                                    getResources().getColor(R.color.apeCustomerListRed_Day));

                } else if (rp.state.equals("3")) {

                    customerStatusImage.setVisibility(View.VISIBLE);
                    customerStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.schoolbus));
                    lblListHeader.setPaintFlags(lblListHeader.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

                    v.setBackgroundColor(
                            ApeUtil.getTheme() == 1 ?
                                    getResources().getColor(R.color.apeCustomerListBlue) :
                                    getResources().getColor(R.color.apeCustomerListBlue_Day));

                } else if (rp.state.equals("1")) {

                    customerStatusImage.setVisibility(View.VISIBLE);
                    customerStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.check));
                    lblListHeader.setPaintFlags(lblListHeader.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

                    v.setBackgroundColor(
                            ApeUtil.getTheme() == 1 ?
                                    getResources().getColor(R.color.apeCustomerListGreen) :
                                    getResources().getColor(R.color.apeCustomerListGreen_Day));

                } else {

                    customerStatusImage.setVisibility(View.INVISIBLE);
                    lblListHeader.setPaintFlags(lblListHeader.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

                }

            } catch (Exception e) {

                // Header errors are logged and the view is returned as far as it was bound.
                Log.e("apeerror", e.getMessage());

            }

            return v;

        }

        @Override
        public boolean hasStableIds() {

            return true;
        }

        @Override
        public boolean isChildSelectable(int arg0, int arg1) {

            // The child holds its own buttons, so the row itself is not selectable.
            return false;
        }

    }

    /**
     * The fragment is created anew on each call and handed the shared fee counter and reservation;
     * fragmentManager is inherited from BaseActivity.
     */
    public void extrasDialog(View button) {
        // Close current extras dialog when user press button again
        if (extrasOfferFragment != null && extrasOfferFragment.isVisible()) {
            extrasOfferFragment.dismiss();
        }

        extrasOfferFragment = new ExtrasFragment.ExtrasOfferFragment();
        extrasOfferFragment.setFeeCounter(feeCounter);
        extrasOfferFragment.setReservation(reservation);
        extrasOfferFragment.show(fragmentManager, "extrasOfferFragment");
    }

    /**
     * Same leave rules as the back button.
     */
    public void close(View button) {
        onBackPressed();
    }

    /**
     * Checked sets car state 9, unchecked sets 1; setStatebuttonState reads the same value back.
     */
    public void onAcceptOrderClicked(View button) {

        boolean toggleButtonChecked = (boolean) ((ToggleButton) button).isChecked();

        if (!toggleButtonChecked) {

            AppGlobals.TDS.setCarState(1);

        } else {

            AppGlobals.TDS.setCarState(9);

        }

    }

    /**
     * Re-syncs the order toggle with the car state, which may have changed while the screen was in
     * the background.
     */
    @Override
    public void onResume() {
        super.onResume();

        setStatebuttonState();

    }

    public void passengersDialog(final View button) {

       // Delegates to MeterActivity, handing over the reservation and this screen's passengers
       // button.
       MeterActivity.PassengersDialog(button, this, reservation, passengersButton);

    }

    /**
     * The toggle may be absent from the layout, hence the null check; it is checked exactly when
     * the car state is 9.
     */
    @Override
    public void setStatebuttonState() {

        ToggleButton takeOrders = (ToggleButton) findViewById(R.id.customer_list_accept_orders);

        if (takeOrders != null) {

            takeOrders.setChecked(AppGlobals.TDS.getCarState() == 9);

        }
    }

    /**
     * Shows a point's super info once: only for points with a destination and non-empty super info
     * that are not already showing. The title text is the name cut before the fixed marker when
     * that appears after the first character. The button sends a confirmation and frees the id; if
     * sending throws, the id stays, so the dialog is not shown again and listReady keeps holding
     * back the completion dialog. listReady then runs in either case.
     */
    final void createSuperInfoDialog(final RoutePoint rp) {

        if (rp.superInfo != null
                && !rp.superInfo.trim().isEmpty()
                && !superInfoDialogsActive.contains(rp.id)
                && rp.destinationExportId != null
                && !rp.destinationExportId.isEmpty()) {

            superInfoDialogsActive.add(rp.id);

            String q = rp.customerName;
            String qC = rp.superInfo.equals("Vain vastaanottajalle")?getString(R.string.default_superinfo):rp.superInfo;
            int index = q.indexOf("Vain vastaanottajalle");

            if (index>0) {

                q = q.substring(0, index);

            }

            ApeAndroid.showSingleButtonDialog(getString(R.string.huom),
                    q + ": " + qC,
                    getString(R.string.understood),
                    this,
                    true,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            try {

                                AppGlobals.Comm.get(reservation.apecomm).sendRoutepointSuperInfoConfirmation(rp.id);
                                superInfoDialogsActive.remove(rp.id);

                            } catch (ApeCommException e) {

                                log.error("Error sending super info confirmation", e);

                            }

                            listReady();

                        }
                    });

        }

    }

    /**
     * Disabled while any point in "3" heading to one of the ids has super info; setEnabled is
     * called only when the value actually changes.
     */
    private void enableExportAllButton(List<String> ids, Button btn) {

        boolean enableButton = true;

        for (RoutePoint rp : reservation.routePoints) {

            if (rp.state.equals("3")
                    && ids.contains(rp.destinationExportId)
                    && rp.superInfo != null
                    && !rp.superInfo.trim().isEmpty()) {

                enableButton = false;
                break;

            }

        }

        if (btn.isEnabled() != enableButton) {

            btn.setEnabled(enableButton);

        }

    }

    /**
     * A loose point has no link to any point with another export id, in either direction: nothing
     * heads to it and its own destination is not another point. A read-only list never treats
     * points as loose. Example: a point whose destination is X is not loose while a point with
     * export id X exists.
     */
    private boolean isLooseRoutepoint(RoutePoint rp) {

        if (!driving) { return false; }

        boolean isLoose = true;

        // Check if is someone with that export id or destination export id
        for (int i = 0; i < reservation.routePoints.size(); i++) {

            RoutePoint rpLoop = reservation.routePoints.get(i);

            if (!rpLoop.exportId.equals(rp.exportId)
                    && (rpLoop.destinationExportId.equals(rp.exportId) || rp.destinationExportId.equals(rpLoop.exportId))) {

                isLoose = false;
                break;
            }

        }

        return isLoose;
    }
}
