/*
 * Runs the fare meter screen for a trip in progress: a static FeeCounter, taken from the launching
 * Intent on a fresh start, accumulates the fare from location updates while this activity shows
 * speed, distance and sum and lets the driver change fee type, pause, add extras or open the
 * customer list. onCreate merges the Intent's reservation with the copy saved on file, then sets
 * discount, contract price and fee type. Payment and customer-list screens report back through
 * onActivityResult, which either closes the trip (travel event queued, meter flag cleared,
 * activity finished) or restarts the counter. The static meterOn flag and feeCounter outlive a
 * single activity instance, so a recreated screen keeps counting the same trip.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import fi.dallatra.ape.tds.CustomerListActivity;
import fi.dallatra.ape.tds.ExtrasFragment;
import fi.dallatra.ape.tds.OpenOrdersActivity;
import fi.dallatra.ape.tds.Reservation;
import fi.dallatra.ape.tds.ReservationListActivity;
import fi.dallatra.ape.tds.RoutePoint;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class MeterActivity extends BaseActivity implements ApeLocationService.Listener {

	/**
	 * Reads the static flag that onCreate sets and setMeterOff clears; being static it stays true
	 * while the activity is recreated.
	 */
	public static boolean isMeterOn() {
		return meterOn;
	}

	/**
	 * Must be called before finish() when a trip ends, otherwise onDestroy keeps the static
	 * counter registered with the location service.
	 */
	public static void setMeterOff() {
		meterOn = false;
	}

	private Reservation			reservation				= null;
	/**
	 * Also decides in onCreate whether a start without GPS fix is reported, which happens only
	 * when the meter was not already on.
	 */
	private static boolean		meterOn;

	// result variables
	private static final int	ACTIVITYRESULT_VALIMAKSU	= 1;
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, and the two
	 * payment codes share one branch.
	 */
	private static final int	ACTIVITYRESULT_LOPPUMAKSU	= 2;
	private static final int	ACTIVITYRESULT_LIST			= 3;
	private static final int	ACTIVITYRESULT_CHANGE_RESERVATION = 4;
	/**
	 * Result code a customer-list screen can return to jump straight to an intermediate payment
	 * with the reservation it hands back.
	 */
	public static final int		RESULT_CONTINUE_AFTER_PAYMENT	= 6;
	/**
	 * A result code, compared only in the reservation-change branch; its value 1 equals
	 * Activity.RESULT_FIRST_USER.
	 */
	private static final int  	RESULT_NEW_RESERVATION		= 1;

	/**
	 * Shared by every instance and by the static PassengersDialog callback; assigned only in
	 * onCreate without saved state and set to null in onDestroy once the meter is off.
	 */
	private static volatile FeeCounter	feeCounter;

	private Logger				log;
	private Menu				menu;
	private Button				passengersButton;
	private ToggleButton		pauseButton;
	private Button				extrasButton;
	private TextView			distanceText;
	private TextView			speedText;
	private Button				customerListButton;
	private TextView			sumText;
	private boolean				isContract;
	/**
	 * Both flags block a second start of the same child activity from repeated taps; they are
	 * cleared on create and on each resume.
	 */
	private boolean				paymentPressed			= false;
	private boolean				customerListPressed		= false;
	/**
	 * True only for an instance created without saved state; updateCustomerList clears it after
	 * its first run.
	 */
	private boolean				firstTimeOpen			= false;
	/**
	 * Auto-show setting of the mailbox before the trip, put back when the trip ends or is
	 * cancelled.
	 */
	private boolean				mailboxOldState;

	public static FeeCounter getFeeCounter() {
		return feeCounter;
	}

	// state of the car to restore after payment
	private static int			previousState			= -1;

	/**
	 * Re-enables the payment and customer-list actions after a child activity returns and this
	 * screen resumes.
	 */
	private void setAllButtonsUnPressed() {
		paymentPressed = false;
		customerListPressed = false;
	}

	/**
	 * Recomputes the fee type from the reservation's route points unless the counter is waiting,
	 * then refreshes the passengers button label.
	 */
	@Override
	public void onResume() {
		super.onResume();
		setAllButtonsUnPressed();
		setStatebuttonState();
		
		if (feeCounter != null && !feeCounter.isWaiting()) {
			SetFeeCounterType(reservation, feeCounter);
		}
		
		// Contract trips hide the passengers button, so there is no label to refresh.
		if (feeCounter == null || passengersButton.getVisibility() != View.VISIBLE)
			return;

		int ft = feeCounter.getFeeType();
		List<String> list = FeeTable.getInstance().getFeeLabels();
		// The wait label is appended after the fee labels, so the last index always means waiting.
		list.add(getResources().getString(R.string.button_wait));
		if(feeCounter.isWaiting()) {
			passengersButton.setText(list.get(list.size()-1));
		} else {
			// Stored fee types are 1-based, so fee type 3 shows label index 2; fee type 0 falls
			// back to the first label.
			passengersButton.setText(list.get(ft > 0 ? ft - 1 : 0));
		}
		pauseButton.setChecked(feeCounter.isPaused());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only a fresh start is reported; a recreation with the meter already on skips this.
		if (!meterOn && !ApeLocationService.HasGPSFix()) {
			// meter started without GPS fix
			ApeLocationService.MeterStartedWithoutGPS();
		}
		meterOn = true;
		setAllButtonsUnPressed();
		setContentView(R.layout.activity_meter);

		// hide debug button
		findViewById(R.id.paymentDbgButton).setVisibility(View.GONE);

		if (AppGlobals.TDS != null) {
			if (AppGlobals.TDS.getCarState() != 1) AppGlobals.TDS.setCarState(9);
		}
		
		{
			ToggleButton acceptSwitch = (ToggleButton) findViewById(R.id.meter_accept_orders);
			acceptSwitch.setVisibility(View.INVISIBLE);
		}
		AppGlobals.TDS.setCarState(1);
		
		log = LogManager.getLogger("MeterActivity");

		ApeLocationService.addListener(this);

		Intent i = getIntent();
		isContract = i.getBooleanExtra("contract", false);
		boolean directToList = getIntent().getBooleanExtra("directToList", false);

		// On recreation the bundle entries written by onSaveInstanceState are not read; the static
		// feeCounter from the earlier instance is reused.
		if (savedInstanceState != null) {
			// is restored?
			log.info("feeCounter loaded from savedInstanceState");
		} else {
			feeCounter = (FeeCounter) getIntent().getSerializableExtra("feeCounter");
			firstTimeOpen = true;
		}
		// Rebinds the shared counter to the current activity, since the earlier context is gone
		// after recreation.
		feeCounter.setApplicationContext(this);

		// Remembers the auto-show setting and turns it off for the length of the trip.
		mailboxOldState = AppGlobals.Mailbox != null && AppGlobals.Mailbox.isAutoShowNewMessage();
		if (AppGlobals.Mailbox != null) AppGlobals.Mailbox.setAutoShowNewMessage(false);

		passengersButton = (Button) findViewById(R.id.passengersButton);
		pauseButton = (ToggleButton) findViewById(R.id.buttonHold);
		extrasButton = (Button) findViewById(R.id.extrasButton);

		distanceText = (TextView) findViewById(R.id.distanceText);
		speedText = (TextView) findViewById(R.id.speedText);
		customerListButton = (Button) findViewById(R.id.meter_customerlist_button);
		sumText = (TextView) findViewById(R.id.sumDisplay);

		reservation = (Reservation) getIntent().getSerializableExtra("reservation");
		// On a fresh start a reservation saved on file for the counter's active order replaces the
		// Intent's copy, but keeps the Intent's allowedFees.
		if(savedInstanceState == null)
		{
			// first time in
			// check reservations
			Reservation res = AppGlobals.AFS.loadReservationFromFile(this, feeCounter.getActiveOrder());
			if(res != null)
			{
				res.allowedFees = reservation.allowedFees;
				// Extras whose fee id is not among allowedFees are set to zero, so the fare
				// matches the extras the reservation still allows.
				for(FeeCounter.Extra e : feeCounter.getExtras()) 
				{
					// remove all extras from feecounter that are removed from the reservation
					if(!res.allowedFees.containsKey(FeeTable.getInstance().getExtraId(e.id)))
					{
						feeCounter.SetExtraCountToZero(e.id);
					}
				}
				reservation = res;
				reservation.loadRoutepointsFromDatabase(this);
			}
			// A paused counter is resumed with its distance baseline set to the service's current
			// total; an unpaused one that saw no event for over 5000 ms gets updateNoFix.
			if (firstTimeOpen) {
				// is paused? then unpause to get distance right
				if (feeCounter.isPaused()) {
					feeCounter.resetLastEventTime();
					feeCounter.setDistLatest(ApeLocationService.getTotalDistance());
					feeCounter.setPaused(false);
				} else {
					// we are resuming old trip
					long timePassed = System.currentTimeMillis() - feeCounter.getLastEventTime();
					if (timePassed > 5000) feeCounter.updateNoFix();
				}
			}
		}
		if (reservation != null) {
			log.info("Started trip for reservation " + reservation.id + ", " + reservation.exportSystemId);
			if (firstTimeOpen) {
				// A company discount wins over the plain discount; both are percentages, so 15
				// becomes 0.15f.
				if (reservation.companyDiscount > 0) {
					feeCounter.setDiscount(reservation.companyDiscount / 100.0f);
				} else {
					feeCounter.setDiscount(reservation.discount / 100.0f);
				}
			}
			// The loop only logs: each route point, and for each point without destinationExportId
			// the points whose destinationExportId equals its exportId.
			for (int r = 0; r < reservation.routePoints.size(); ++r) {
				RoutePoint rp = reservation.routePoints.get(r);
				log.debug((r + 1) + ": " + rp.id + " " + rp.customerName + " " + rp.state);
				if (rp.destinationExportId != null && !rp.destinationExportId.isEmpty()) continue;
				// pick up point do an linear search to find destination
				for (int x = 0; x < reservation.routePoints.size(); ++x) {
					RoutePoint rp2 = reservation.routePoints.get(x);
					if (rp.exportId.equals(rp2.destinationExportId))
						log.debug(" * " + rp2.id + " " + rp2.customerName + " " + rp2.state);
				}
			}
			// just keep "original" point list in case of later comparing...
			reservation.originalRoutePoints = reservation.routePoints;
			
			// The customer list button is offered only for trips that have a reservation.
			customerListButton.setVisibility(View.VISIBLE);
			customerListButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openCustomerList();

				}
			});
			Log.d("testiii", "ef: "+reservation.extraFlags);
			// With a reservation the Intent's contract flag is overridden: only pricingTypesId 2
			// makes the trip a contract trip.
			isContract = false;
			if (reservation.pricingTypesId != null) {
				if (reservation.pricingTypesId == 2) {
					isContract = true;
				}
			}
		} else {
			log.info(isContract ? "Started contract trip" : "Started meter trip");
		}

		// For a meter trip the Intent's "passengers" extra is a 0-based label index; the stored
		// fee type is that index plus one, written only on a fresh start.
		if (!isContract) {
			List<String> feeLabels = FeeTable.getInstance().getFeeLabels();

			// ensure default fee type
			int feeType = getIntent().getIntExtra("passengers", 0);
			passengersButton.setText(feeLabels.get(feeType));
			if (savedInstanceState == null) feeCounter.setFeeType(feeType + 1);

			sumText.setText(feeCounter.toString() + " \u20ac");
		} else {

			// contract trip - no passenger # or hold button or extras

			setTitle(R.string.title_activity_contract);
			passengersButton.setVisibility(View.INVISIBLE);
			pauseButton.setVisibility(View.GONE);
			extrasButton.setVisibility(View.INVISIBLE);
			// The contract amount comes from the Intent's "price" extra, default 0, which
			// onActivityResult treats as a free contract.
			feeCounter.setIsContractPrice(true);
			feeCounter.setContractAmount(getIntent().getFloatExtra("price", 0));

			// Any "alv" value other than "perus" selects the other tax percent; a missing value or
			// "perus" selects the default one.
			if (getIntent().getStringExtra("alv") != null) {
				if (!getIntent().getStringExtra("alv").equals("perus")) {
					feeCounter.setOtherTaxPercent();
				} else {
					feeCounter.setDefaultTaxPercent();
				}
			} else {
				feeCounter.setDefaultTaxPercent();
			}

			sumText.setText(feeCounter.toString() + " \u20ac");
		}
		if(reservation != null)
		{
			// Writing the merged reservation to file lets a later fresh start reload it for the
			// same order.
			AppGlobals.AFS.writeReservationToFile(this, reservation);
		} else {
			Log.d("testiii", "reservation null, not writing file");
		}
		// The counter is registered as location listener only on first open; after recreation it
		// is still registered, because onDestroy removes it only once the meter is off.
		if (firstTimeOpen) ApeLocationService.addListener(feeCounter);
		sumText.setVisibility(View.INVISIBLE);

		if(reservation != null) {
			// When extraFlags is 1 the intermediate payment button is disabled.
			if(reservation.extraFlags == 1) {
				Button valimaksuButton = (Button)findViewById(R.id.buttonValimaksu);
				valimaksuButton.setEnabled(false);
			}
		}
		
		// Same fee type and label refresh as in onResume, done here because the label was set from
		// the Intent extra above.
		if(!feeCounter.isWaiting()) {
			SetFeeCounterType(reservation, feeCounter);
		}
		
		int ft = feeCounter.getFeeType();
		List<String> list = FeeTable.getInstance().getFeeLabels();
		list.add(getResources().getString(R.string.button_wait));
		if(feeCounter.isWaiting()) {
			passengersButton.setText(list.get(list.size()-1));
		} else {
			passengersButton.setText(list.get(ft > 0 ? ft - 1 : 0));
		}
		
		// Checks list changes and may open the customer list, which happens only on first open
		// with directToList set.
		updateCustomerList(directToList, true);
	}

	/**
	 * passenger count from reservation, if reservation is null then info is retained
	 */
	public static void SetFeeCounterType(Reservation rese, FeeCounter fc) {
		// Sums the absolute real customer counts of points in state "3", e.g. counts 2 and -1 give
		// 3, then sets the fee type from that count and clears waiting.
		if (rese == null || fc == null) return;

		int ct = 0;
		for (RoutePoint rp : rese.routePoints) {
			if (rp.state.equals("3")) ct += Math.abs(rp.getRealCustomerCount());
		}
		fc.setFeeTypeByCount(ct);
		fc.setWaiting(false);
	}

	/**
	 * When CustomerListActivity reports the list ready, the counter is paused and the list is not
	 * opened.
	 */
	private void updateCustomerList(boolean directToList, boolean checkListChanges) {
		if (reservation == null || reservation.routePoints.isEmpty()) return;

		if (checkListChanges) {
			checkListChanges();
		}

		if (CustomerListActivity.isListReady(reservation)) {
			feeCounter.setPaused(true);
			return;
		}

		if (firstTimeOpen) {
			if (directToList) {
				openCustomerList();
			}
		}
		firstTimeOpen = false;
	}

	/**
	 * Reloads route points from the database and compares them by id with originalRoutePoints,
	 * setting changed and a readable changeInfo on each point that differs.
	 */
	private void checkListChanges() {
		if (reservation == null) return;
		reservation.loadRoutepointsFromDatabase(this);

		List<Integer> originalID = new ArrayList<Integer>();
		for (int j = 0; j < reservation.originalRoutePoints.size(); ++j) {
			originalID.add(reservation.originalRoutePoints.get(j).id);
		}

		for (int i = 0; i < reservation.routePoints.size(); ++i) {
			RoutePoint thisItem = reservation.routePoints.get(i);
			// changeInfo is rebuilt from empty on each call, so repeated checks do not pile up
			// text.
			reservation.routePoints.get(i).changeInfo = "";
			// An id absent from the original list is marked as new and skips the state and time
			// checks.
			if (!originalID.contains(reservation.routePoints.get(i).id)) {
				reservation.routePoints.get(i).changed = true;
				reservation.routePoints.get(i).changeInfo += "Uusi oppilaan nouto";
				log.debug("{ " + thisItem.id + " " + thisItem.state + " }" + " Uusi nouto");
				continue;
			} else {
				// Only two state changes are flagged, both for points with a destinationExportId:
				// a move to "-1", and a move from "-1" back to "0".
				if (!reservation.originalRoutePoints.get(originalID.indexOf(reservation.routePoints.get(i).id)).state.equals(reservation.routePoints.get(i).state)) {
					if (reservation.routePoints.get(i).state.equals("-1") && !reservation.routePoints.get(i).destinationExportId.isEmpty()) {
						reservation.routePoints.get(i).changed = true;
						reservation.routePoints.get(i).changeInfo += "Oppilaan nouto peruttu";
						log.debug("{ " + thisItem.id + " " + thisItem.state + " }" + " Nouto peruttu");
					} else if (reservation.routePoints.get(i).state.equals("0") && reservation.originalRoutePoints.get(originalID.indexOf(reservation.routePoints.get(i).id)).state.equals("-1") && !reservation.routePoints.get(i).destinationExportId.isEmpty()) {
						reservation.routePoints.get(i).changed = true;
						reservation.routePoints.get(i).changeInfo += "Oppilaan tila muuttunut noudettavaksi";
						log.debug("{ " + thisItem.id + " " + thisItem.state + " }" + " Tila muuttunut noudettavaksi");
					}
				}
				// A changed time is appended on its own line, with both times parsed in SQL
				// date-time form and shown in clock form; on a parse error the point stays marked
				// changed.
				if (!reservation.originalRoutePoints.get(originalID.indexOf(reservation.routePoints.get(i).id)).time.equals(reservation.routePoints.get(i).time)) {
					reservation.routePoints.get(i).changed = true;
					try {
						if (!reservation.routePoints.get(i).changeInfo.isEmpty()) {
							reservation.routePoints.get(i).changeInfo += "\n";
						}
						reservation.routePoints.get(i).changeInfo += "Noutoaika muuttunut " + ApeFormat.clockFormat().format(ApeFormat.sqlDateTimeFormat().parse(reservation.originalRoutePoints.get(originalID.indexOf(reservation.routePoints.get(i).id)).time)) + " -> " + ApeFormat.clockFormat().format(ApeFormat.sqlDateTimeFormat().parse(reservation.routePoints.get(i).time));
						log.debug("{ " + thisItem.id + " " + thisItem.state + " }" + " Noutoaika muuttunut");
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return;
	}

	/**
	 * Stores the counter, the service's total distance and the current time in the bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putSerializable("feeCounter", feeCounter);
		savedInstanceState.putFloat("totalDistance", ApeLocationService.getTotalDistance());
		savedInstanceState.putLong("lastTimeStamp", System.currentTimeMillis());
	}

	/**
	 * The screen's own listener is always removed; the counter is dropped only once the meter is
	 * off, so a recreation keeps it counting.
	 */
	@Override
	public void onDestroy() {

		if (log != null) log.debug("MeterActivity on destroy");
		ApeLocationService.removeListener(this);
		// if stopped, then release feecounter
		if (meterOn == false) {
			if (feeCounter != null) {
				ApeLocationService.removeListener(feeCounter);
			}
			feeCounter = null;
		}

		super.onDestroy();
	}

	public void passengersDialog(View view) {
		PassengersDialog(view, this, reservation, passengersButton);
	}

	/**
	 * Static so other screens can reuse it with their own button; it always acts on the static
	 * feeCounter, not on a counter passed in.
	 */
	public static void PassengersDialog(View view, Context ctx, Reservation currentReservation, final Button passengersButton) {
		final List<String> list = FeeTable.getInstance().getFeeLabels();
		list.add(ctx.getResources().getString(R.string.button_wait));

		ApeAndroid.showDialogList(R.string.choose_passenger_count, list, ctx, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the chosen row; with three fee labels plus wait, row 3 sets waiting and
				// leaves the fee type, row 1 sets fee type 2.
				passengersButton.setText(list.get(Integer.valueOf(String.valueOf(which))));
				if(which == list.size()-1) {
					feeCounter.setWaiting(true);
				} else {
					feeCounter.setWaiting(false);
					feeCounter.setFeeType(which+1);
				}
			}
		});

	}

	private ExtrasFragment.ExtrasOfferFragment extrasOfferFragment;

	/**
	 * A visible earlier extras dialog is dismissed first, so only one is shown at a time.
	 */
	public void extrasDialog(View view) {
		if ((extrasOfferFragment != null) && extrasOfferFragment.isVisible()) extrasOfferFragment.dismiss();
		extrasOfferFragment = new ExtrasFragment.ExtrasOfferFragment();
		extrasOfferFragment.setFeeCounter(feeCounter);
		extrasOfferFragment.setReservation(reservation);
		extrasOfferFragment.show(fragmentManager, "extrasOfferFragment");
	}

	/**
	 * Toggles the counter; the toggle button's own checked state flips with the tap.
	 */
	public void onPauseButtonClicked(View view) {
		if (feeCounter.isPaused()) {
			feeCounter.Start();
		} else {
			feeCounter.Stop();
		}
	}

	public void onValimaksuClicked(View view) {
		openPaymentActivity(ACTIVITYRESULT_VALIMAKSU);
	}

	/**
	 * The final payment is blocked with an OK dialog until CustomerListActivity reports the drive
	 * list ready.
	 */
	public void onStopMeter(View view) {
		if (!CustomerListActivity.isListReady(reservation)) {
			ApeAndroid.showDialogOk(getString(R.string.huom), getString(R.string.meter_drivelist_incomplete), this, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}
			});
			return;
		}
		openPaymentActivity(ACTIVITYRESULT_LOPPUMAKSU);
	}

	/**
	 * Stops the counter and stores the car state in the static previousState, which the payment
	 * branch of onActivityResult restores.
	 */
	private void openPaymentActivity(int s) {
		if (paymentPressed) {
			return;
		}
		paymentPressed = true;
		feeCounter.Stop();

		previousState = AppGlobals.TDS.getCarState();
		AppGlobals.TDS.setCarState(1);

		Intent paymentIntent = new Intent(this, PaymentActivity.class);
		if (reservation != null) {
			feeCounter.setReservation(reservation);
			// Except for reservation type 4, unbilled type-1 points in state "1" that carry a
			// price are checked before payment.
			if(reservation.type != 4)
			{
				for(int i = 0; i < reservation.routePoints.size(); ++i) {
					RoutePoint rp = reservation.routePoints.get(i);
					if(rp.state.equals("1") && rp.routePointType == 1 && rp.billingState == 0 && rp.pointPrice != null) {
						// A negative price is cleared and the change saved to the local database
						// and the reservation file.
						if(rp.pointPrice < 0) {
							rp.pointPrice = null;
							reservation.routePoints.set(i, rp);
							AppGlobals.Database.updateLocalDB(reservation, i);
							AppGlobals.AFS.writeReservationToFile(this, reservation);
						} else if(rp.feeTable != null && rp.feeTable.size() > 0) {
							// Trip distance is in km and the fee table is read in metres, e.g.
							// 12.345 km gives 12345; a different result is sent to the server and
							// saved, and a failure is logged without stopping the loop.
							float deductible = Reservation.getDeductible((int)(feeCounter.getTripDistance() * 1000), rp.feeTable);
							
							if(rp.pointPrice.compareTo(deductible) != 0)
							{
								rp.pointPrice = deductible;
								try {
									reservation.routePoints.set(i, rp);
									AppGlobals.Comm.get(reservation.apecomm).sendSetRoutepointPrice(rp.id, rp.pointPrice);
									AppGlobals.Database.updateLocalDB(reservation, i);
									AppGlobals.AFS.writeReservationToFile(this, reservation);
								} catch (Exception e) {
									log.error(e);
								}
							}
						}
					}
				}
			}
			paymentIntent.putExtra("reservation", reservation);
		}
		paymentIntent.putExtra("feeCounter", feeCounter);
		startActivityForResult(paymentIntent, s);

	}

	/**
	 * Does nothing while the button is disabled or a list start is already pending.
	 */
	private void openCustomerList() {
		if (!customerListButton.isEnabled() || customerListPressed) {
			return;
		}
		customerListPressed = true;
		Intent intent = new Intent(this, CustomerListActivity.class);
		intent.putExtra("reservation", reservation);
		intent.putExtra("feeCounter", feeCounter);
		intent.putExtra("driving", true);
		startActivityForResult(intent, ACTIVITYRESULT_LIST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// The list screen returns the updated reservation; a fee type at or past the label
			// count is clamped to the last index and stored, e.g. 4 labels and fee type 5 give 3,
			// shown as label index 2.
			case ACTIVITYRESULT_LIST : {
				if (data != null) {
					reservation = (Reservation) data.getSerializableExtra("reservation");
					// update fee type label
					int ft = feeCounter.getFeeType();
					List<String> list = FeeTable.getInstance().getFeeLabels();
					if(ft >= list.size()) {
						ft = list.size() - 1;
						feeCounter.setFeeType(ft);
					}
					passengersButton.setText(list.get(ft > 0 ? ft - 1 : 0));
					// Stays true unless a point with a destination is in state "3" or "0", or a
					// point without one is in state "0"; when true the final payment opens at
					// once.
					boolean listChangeComplete = true;
					
					if(reservation != null) {
						for(int i = 0; i < reservation.routePoints.size(); i++) {
							if(!reservation.routePoints.get(i).destinationExportId.isEmpty()) {
								if(reservation.routePoints.get(i).state.equals("3") ||
								   reservation.routePoints.get(i).state.equals("0")) {
									listChangeComplete = false;
								}
							}
							else if(reservation.routePoints.get(i).state.equals("0")) {
								listChangeComplete = false;
							}
						}
					}
														
					if(listChangeComplete) {
						// open payment activity immediately
						openPaymentActivity(ACTIVITYRESULT_LOPPUMAKSU);
					}
					
					// continue directly to payment
					if(resultCode == RESULT_CONTINUE_AFTER_PAYMENT) {
						reservation = (Reservation) data.getSerializableExtra("reservation");
						feeCounter.setActiveOrder(reservation.exportSystemId);
						feeCounter.setContractAmount(reservation.contractPrice);
						
						// open payments directly
						openPaymentActivity(ACTIVITYRESULT_VALIMAKSU);
						return;
					}
				}
				break;
			}
			// Both payment screens return here; the saved car state is restored once and
			// previousState reset to -1.
			case ACTIVITYRESULT_LOPPUMAKSU :
			case ACTIVITYRESULT_VALIMAKSU : {
				// restore car state
				if (previousState > 0) {
					AppGlobals.TDS.setCarState(previousState);
					previousState = -1;
				}

				// The payment screen hands back the reservation it may have updated.
				reservation = (Reservation) data.getSerializableExtra("reservation");

				// update cust list when returning without payment
				if (resultCode == Activity.RESULT_CANCELED) updateCustomerList(/* directToList */false, false);
				// A cancelled free contract trip needs no payment, so the counter just restarts.
				if ((feeCounter.getContractAmount() == 0.0f && isContract) && resultCode == Activity.RESULT_CANCELED) {
					// If contract is free do not try payments and go to normal mode
					feeCounter.setPaused(false);
					feeCounter.Start();
					pauseButton.setChecked(false);
					sumText.setText(feeCounter.toString() + " \u20ac");
					break;
				}

				// The trip ends only after a final payment that was not cancelled and leaves less
				// than 0.01 to pay, counted with the cash flag when the pay method is cash.
				if(requestCode == ACTIVITYRESULT_LOPPUMAKSU && feeCounter.getAmountRemaining(feeCounter.getPayMethod() == FeeCounter.PayMethod.CASH) < 0.01f && resultCode != Activity.RESULT_CANCELED) {
					ApeLocationService.setNonProfitDistanceToZero();									
					log.debug( String.format("TOTAL_PAID: %.2f  REMAINS: %.2f", feeCounter.getAmountPaid(), feeCounter.getAmountRemaining()));
					
					// With a reservation the travel event uses the reservation's comm and marks
					// the trip as contract when pricingTypesId is set and not 1; without one it
					// uses the screen's isContract flag and the default comm.
					ID tripId = feeCounter.getTravelId();									
					if(reservation != null) {
						reservation.FinishReservation(feeCounter.getDepartTime(), feeCounter.getEndTime(), feeCounter.getTripDistance());
						String travelString = AppGlobals.TPM.createTravelEvent(tripId, feeCounter.getDepartTime(),
		                        new Date(), feeCounter.getTripDistance(), AppGlobals.getDefaultComm().getSessionInfo().UserId,
		                        AppGlobals.getDefaultComm().getSessionInfo().CarRegNumber, (reservation.pricingTypesId != null && reservation.pricingTypesId != 1) ? "sopimus" : "normaali", null, reservation.exportSystemId, feeCounter.getStartLat(), feeCounter.getStartLon());
		
				    	AppGlobals.Comm.get(reservation.apecomm).queueSaveFile_QSEND("travel_", String.valueOf(tripId.Id), travelString);
					} else {
						String travelString = AppGlobals.TPM.createTravelEvent(tripId, feeCounter.getDepartTime(),
		                        new Date(), feeCounter.getTripDistance(), AppGlobals.getDefaultComm().getSessionInfo().UserId, 
		                        AppGlobals.getDefaultComm().getSessionInfo().CarRegNumber, 
		                        this.isContract ? "sopimus" : "normaali", null, null , feeCounter.getStartLat(), feeCounter.getStartLon());							
		
		                AppGlobals.getDefaultComm().queueSaveFile_QSEND("travel_", String.valueOf(tripId.Id), travelString);
					}
					
					// update mailbox settings
					if(AppGlobals.Mailbox != null)
                        AppGlobals.Mailbox.setAutoShowNewMessage(mailboxOldState);
					if(AppGlobals.TDS != null)
                        AppGlobals.TDS.setCarState(0);
                        
                    // Saved travel info is deleted and the meter turned off before finish(), so
                    // onDestroy releases the counter.
                    AppGlobals.AFS.deleteSavedTravelInfo(feeCounter.getActiveOrder());
                    setMeterOff();
                    finish();
                    // trip finished, nothing else to do
                    return;
					
				} else {
					log.debug( String.format("TOTAL_PAID: %.2f  REMAINS: %.2f", feeCounter.getAmountPaid(), feeCounter.getAmountRemaining()));
					// Zeroing time here because significant time has passed since payments were started
					feeCounter.resetLastEventTime();
					feeCounter.setPaused(false);
					feeCounter.Start();

					pauseButton.setChecked(false);
					sumText.setText(feeCounter.toString() + " \u20ac");
				}

				// when valimaksu is ok, and there is reservation, open list
				if (requestCode == ACTIVITYRESULT_VALIMAKSU && reservation != null && !reservation.routePoints.isEmpty()) {
					openCustomerList();
				}
				
				break;
			}
			// A new-reservation result detaches the trip from any order; RESULT_OK adopts the
			// returned reservation, its order id and contract price.
			case ACTIVITYRESULT_CHANGE_RESERVATION: {
				if(resultCode == RESULT_NEW_RESERVATION) {
					// remove pending reservation change from feeCounter
					reservation = null;
					feeCounter.setActiveOrder(null);
				} else if(resultCode == Activity.RESULT_OK){
					// update reservation and its parameters
					reservation = (Reservation) data.getSerializableExtra("reservation");
					feeCounter.setActiveOrder(reservation.exportSystemId);
					feeCounter.setContractAmount(reservation.contractPrice);
					
				}
				break;
			}
			default : {
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}

	/**
	 * Fallback refresh on the background timer when there is no GPS fix; any exception is logged
	 * and ignored.
	 */
	@Override
	protected void updateBGStuff() {
		super.updateBGStuff();
		
		try {
		// with a GPS fix the views are updated in PositionUpdate
		if (ApeLocationService.HasGPSFix()) return;
		// Without a fix, meter trips always show the speed in red.
		speedText.setText(String.valueOf((int) ApeLocationService.getCurrentSpeed()) + " km/h");
		if (isContract == false) {
			speedText.setTextColor(Color.parseColor("#ffd70000"));
		}
		// Distance is floored to one decimal, e.g. 12.37 km shows as 12.3.
		distanceText.setText(String.valueOf(Math.floor(feeCounter.getTripDistance() * 10.0) / 10.0) + " km");
		sumText.setText(feeCounter.toString() + " \u20ac");
		} catch(Exception e) {
			log.debug("meteractivity bgtimer", e);
		}
	}

	/**
	 * Called by the location service on each update; speed turns green at or above the counter's
	 * crossover speed, else red, except for contract trips.
	 */
	@Override
	public void PositionUpdate() {
		speedText.setText(String.valueOf((int) ApeLocationService.getCurrentSpeed()) + " km/h");
		if (isContract == false) {
			if (ApeLocationService.getCurrentSpeed() >= feeCounter.getCrossoverSpeed()) {
				// show green text, when speed is more or equal than crossoverspeed
				speedText.setTextColor(Color.parseColor("#ff00d700"));
			} else {
				// otherwise show red text
				speedText.setTextColor(Color.parseColor("#ffd70000"));
			}
		}
		distanceText.setText(String.valueOf(Math.floor(feeCounter.getTripDistance() * 10.0) / 10.0 + " km"));
		sumText.setText(feeCounter.toString() + " \u20ac");

	}

	/**
	 * Returns -1 for no reservation, else the sum of real customer counts of points in state "3",
	 * without the absolute value SetFeeCounterType applies.
	 */
	private int getCustomerCount(Reservation res) {
		if (res == null) return -1;
		int customercount = 0;
		for (RoutePoint rp : res.routePoints) {
			if (rp.state.equals("3")) customercount += rp.getRealCustomerCount();
		}
		return customercount;
	}

	/**
	 * Back is ignored, so the screen is left only through the trip-ending or cancel paths that
	 * call finish().
	 */
	@Override
	public void onBackPressed() {
		// Do nothing
	}

	/**
	 * Hands the live counter to the debug screen statically and also passes its debug string in
	 * the Intent.
	 */
	public void counterDebug(View v) {
		CounterDebug.setCounterToInspect(feeCounter);
		Intent creditCardInfo = new Intent(this.getApplicationContext(), CounterDebug.class);
		creditCardInfo.putExtra("debug", feeCounter.toStringDbg());
		startActivity(creditCardInfo);
	}

	/*
	 * (((-- POPUP DIALOGS --)))
	 */

	public void onActionsClicked(View v) {

		// Builds the actions dialog and wires its open-orders, cancel-trip, drive-list and close
		// buttons.
		final Dialog dialogActions = new Dialog(this);
		dialogActions.setTitle(R.string.actions);
		dialogActions.setContentView(R.layout.dialog_meter_actions);
		dialogActions.show();
		
		dialogActions.findViewById(R.id.meter_actions_openorders).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogActions.dismiss();
				Intent openOrdersIntent = new Intent(getApplicationContext(), OpenOrdersActivity.class);
				if (AppGlobals.TDS.getCarState() == 1) openOrdersIntent.putExtra("meterOn", true);
				// Request code 102 matches no case in onActivityResult, so its result goes to the
				// default branch.
				startActivityForResult(openOrdersIntent, 102);
			}

		});

		// With a reservation the confirmation text gets an extra sentence about the trip list.
		String tmp = "";
		if (reservation != null) tmp = " " + getString(R.string.cancel_trip_list);
		final String st = tmp;
		
		dialogActions.findViewById(R.id.meter_actions_cancel_trip).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// After confirmation the mailbox setting and car state are set, the counter is
				// paused and written to file, and the meter is turned off; a write failure is
				// logged and the screen still finishes.
				ApeAndroid.showDialog2Input(getResources().getString(R.string.cancel_trip), 
						getResources().getString(R.string.cancel_trip_confirmation)+st, MeterActivity.this,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							dialogActions.dismiss();
							// update mailbox settings
							if(AppGlobals.Mailbox != null)
                                AppGlobals.Mailbox.setAutoShowNewMessage(mailboxOldState);
                            AppGlobals.TDS.setCarState(2);
							
							// save counter to file, and set it as paused
							try {
								feeCounter.setPaused(true);
								AppGlobals.AFS.writeFeeCounterToFile(MeterActivity.this, feeCounter, true);
							} catch (Exception e) {
								log.error("Failed to write feecounter to file",e);
							}

                            setMeterOff();
							finish();

					}
				});

			}
		});
		
		dialogActions.findViewById(R.id.meter_actions_drivelist).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogActions.dismiss();
				Intent intent = new Intent(MeterActivity.this, ReservationListActivity.class);
				intent.putExtra("meterOn", true);
				startActivity(intent);
			}
		});
		
		dialogActions.findViewById(R.id.meter_actions_close_button)
		.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogActions.cancel();
				
			}
		});
	}

	/**
	 * Looks only at the first route point in state "3" and returns true if its equipment
	 * requirements contain 2; later points are never checked.
	 */
	public static boolean ReservationHasStretcher(Reservation res) {
		for(RoutePoint rp : res.routePoints) {
        	if(!rp.state.equals("3"))
        		continue;
        	
        	for(Integer ei : rp.equipmentRequirements) {
        		if(ei == 2)
        			return true;
        	}
        	break;
        }
		return false;
	}

	/**
	 * Unchecked sets car state 1, checked sets car state 9.
	 */
	public void onAcceptOrderClicked(View view) {
		ToggleButton t = (ToggleButton) view;
		if (!t.isChecked()) {
			AppGlobals.TDS.setCarState(1);
		} else {
			AppGlobals.TDS.setCarState(9);
		}
	}

	/**
	 * Checks the accept-orders toggle exactly when the car state is 9; does nothing when the view
	 * is not found.
	 */
	@Override
	public void setStatebuttonState() {
		ToggleButton b = (ToggleButton) findViewById(R.id.meter_accept_orders);
		if (b != null) b.setChecked(AppGlobals.TDS.getCarState() == 9);
	}
}
