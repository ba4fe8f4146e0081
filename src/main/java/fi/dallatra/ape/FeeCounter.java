/*
 * Meters one trip from location callbacks and prices it from the fee table. ApeLocationService
 * calls PositionUpdate when a position is known and updateNoFix when it is not. Both turn the time
 * since the last callback into waiting, slow or no-GPS seconds, credit distance to a fee class,
 * and save the counter unless paused. The price getters recompute from these counters each time
 * they are called. Pay records payments, optionally in equal shares. The logger and Context are
 * not serialized: readObject restores the logger, and setApplicationContext supplies the Context
 * again.
 */
package fi.dallatra.ape;

import android.content.Context;
import android.util.Pair;

import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.tds.Reservation;
import fi.dallatra.ape.tds.RoutePoint;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeMath;
import fi.dallatra.ape.util.FeeCounterCustomersOnBoarsPeriod;
import fi.dallatra.ape.util.TimeSpan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.Vector;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONException;

public class FeeCounter implements Serializable, ApeLocationService.Listener {
    /**
     * Per-class summary built by getFares; price is the tax-converted cost of distance in that
     * class.
     */
    public class FarePart implements Serializable {
        public String id;
        public float distance;
        public float price;
    }

    /**
     * One billable extra; AddExtra and SubstractExtra keep count between 0 and 5.
     */
    public class Extra implements Serializable {
        public String id;
        public float unitPrice;
        public int count;
    }

    /**
     * count accumulates distance, not a number of items, and price is per distance unit; the class
     * at index 0 has price 0 and a null id and collects distance that is not charged.
     */
    public class FeeClass implements Serializable {
        public String id;
        public float price;
        public float count;
    }

    /**
     * Builds the save name from the session's user and car ids plus the order list with spaces
     * turned into underscores, so "A 1" gives a name ending "_A_1.txt".
     */
    public static String getSaveFileName(String orderList) {
        ApeComm.SessionInfo sessionInfo = AppGlobals.getDefaultComm().getSessionInfo();
        return ("saved_counter_v2_" + sessionInfo.UserId + "_" + sessionInfo.CarId + "_" + orderList.replace(" ", "_") + ".txt");
    }

    /**
     * Regex matching every name getSaveFileName can produce for the current user and car; [\S\s]*
     * matches any run of characters, including none.
     */
    public static String getSaveFileNamePattern() {
        ApeComm.SessionInfo sessionInfo = AppGlobals.getDefaultComm().getSessionInfo();
        return ("saved_counter_v2_" + sessionInfo.UserId + "_" + sessionInfo.CarId + "_[\\S\\s]*.txt");
    }

    /**
     * Trips with no active order are keyed by departure time, so each such trip gets its own file.
     */
    public String getSaveFileName() {
        String orderList = this.getActiveOrder();
        if (orderList == null)
            orderList = "_not_from_list_" + ApeFormat.sqlDateTimeFormat().format(getDepartTime());
        return getSaveFileName(orderList);
    }

    public PayMethod getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(PayMethod method) {
        payMethod = method;
    }

    public enum PayMethod {
        CASH, CARD, BILLING, PREPAID;
    }

    private final float FEE_INC = 0.10f;
    private Timer distanceBackupTimer;
    private boolean paused = false;
    private boolean isWaiting = false;
    private boolean isTimeBased = false;
    private PayMethod payMethod;
    private boolean increasedTaxPercent = false;
    private boolean isZeroTaxPercent = false;
    private boolean isContractPrice = false;
    /**
     * Set by ResolveInitialFee and overwritten by the pricing-type-3 path of getPrivateTotalSum.
     */
    private float initialPrice = 0;
    private float sumOflatestPayment = 0;
    private float latestPayment = 0;
    private float cash = 0;
    private float discount = 0;
    /**
     * Pay always resets this to 0; getAmountToPay uses it only when it is at least 0.05.
     */
    private float amountToPay = 0;
    private float amountToReturn = 0;
    private float sumOflatestPaymentWithoutDiscount = 0;
    /**
     * 1 means the bill is not split; setNumberOfSharesPayment and setAmountToPay raise it, and
     * each Pay lowers it until it is back to 1.
     */
    private int numberOfShares = 1;

    private Reservation reservation;

    public Reservation getReservation() {
        return reservation;
    }

    public void setReservation(Reservation reservation) {
        this.reservation = reservation;
    }

    private float contractAmount = 0;
    private String brief = "";

    public void setDistLatest(float distLatest) {
        this.distLatest = distLatest;
    }

    public void setDistStart(float distStart) {
        this.distStart = distStart;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public String getBrief() {
        return brief;
    }

    /**
     * The logger field is transient and comes back null after deserialization, so it is recreated
     * here before any logging call can reach it.
     */
    private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
        aInputStream.defaultReadObject();
        logger = LogManager.getLogger("FeeCounter");
    }

    /**
     * Takes a snapshot of the odometer, position, tax rate and fee table at trip start; fee class
     * 1 is active from the beginning.
     */
    public FeeCounter(Context copy){
        logger = LogManager.getLogger("FeeCounter");
        customersOnBoardPeriods = new Vector<FeeCounterCustomersOnBoarsPeriod>();

        // Computed once per trip, so the day or night initial fee does not change if the trip runs
        // past a tariff boundary.
        isDayTime = privateIsDayTime();
        distLatest = ApeLocationService.getTotalDistance();
        // Only distance added after this reading is credited, because later updates use the
        // difference from distLatest.
        distStart = distLatest;
        travelId = AppGlobals.TPM.nextTravelId();
        startLat = ApeLocationService.getLatitude();
        startLon = ApeLocationService.getLongitude();
        taxPercent = Alv.getAlv1().floatValue();
        numFees = FeeTable.getInstance().getFeeIds().size();
        numExtras = FeeTable.getInstance().getExtraLabels().size();
        departTime = new Date();
        endTime = departTime;
        waitTime = 0;
        slowTime = 0;
        noGpsTime = 0;
        totalTripTime = new TimeSpan();
        feeType = 1;
        paused = false;
        isTimeBased = true;
        paidAmounts = new ArrayList<Float>();

        // Converts the hourly waiting fee to a per-second price; 36.0 per hour gives 0.01 per
        // second.
        secondPrice = FeeTable.getInstance().getInitialFee("odotus") / 3600.0f;
        float firstFee = FeeTable.getInstance().getFirstFee();
        // Speed at which time and distance charging earn the same per hour: an hourly fee of 36.0
        // over a fee of 1.8 per unit gives 20. If the first fee is zero this stays 0, so no speed
        // counts as time-based.
        if (firstFee != 0)
            crossoverSpeed = FeeTable.getInstance().getInitialFee("odotus")/firstFee;
        else
            logger.error(firstFee + " was not found or was zero");

        feeClasses = new ArrayList<FeeClass>(numFees);
        extras = new ArrayList<Extra>(numExtras);
        FeeTable.getInstance().getExtraLabels();

        for (String extraId : FeeTable.getInstance().getExtraIds()) {
            Extra ex = new Extra();

            ex.count = 0;
            ex.unitPrice = FeeTable.getInstance().getExtraPrice(extraId);
            ex.id = extraId;
            extras.add(ex);
        }

        // The zero-price placeholder goes in first so that fee ids occupy indexes 1..n in
        // getFeeIds order, which AddDistance and getFares rely on.
        FeeClass fc = new FeeClass();
        fc.price = 0;
        fc.count = 0;
        feeClasses.add(fc);
        for (String feeId : FeeTable.getInstance().getFeeIds()) {
            FeeClass fc2 = new FeeClass();
            fc2.price = FeeTable.getInstance().getFee(feeId);
            fc2.count = 0;
            fc2.id = feeId;
            feeClasses.add(fc2);
        }
        // Starts the clock so that the first callback's delta is measured from construction.
        lastEventTime = System.currentTimeMillis();
        applicationContext = copy;
    }
    /**
     * The reservation's exportSystemId becomes the active order, which also names the save file.
     */
    public FeeCounter(Context context, Reservation reservation) {

        this(context);
        this.setActiveOrder(reservation.exportSystemId);
        this.setReservation(reservation);
    }

    /**
     * Converts the time since the previous callback (delta, in ms) and the odometer change since
     * distLatest into charges. Total trip time always advances, but waiting, slow and distance
     * counters change only while not paused.
     */
    @Override
    public void PositionUpdate() {
        long now = System.currentTimeMillis();
        // With no earlier event recorded, delta becomes 0 instead of the whole epoch time.
        if (lastEventTime <= 0)
            lastEventTime = now;
        long delta = now - lastEventTime;
        float distDiff = ApeLocationService.getTotalDistance() - distLatest;
        totalTripTime.addSeconds((float) delta / 1000.0f);
        if (!paused) {
            // The previous callback had no position, so the gap up to this one is charged as
            // waiting time unless the price is a contract price.
            if (distanceBackupTimerActive && (isContractPrice() != true)) {
                waitTime += delta * 0.001f; // instead of kms
            }

            // Ends an outage begun in updateNoFix by using the straight-line distance between
            // where the outage began and where it ended instead of distDiff.
            if (tunnelModeEnabled) {
                tunnelModeEnabled = false;

                // Use virtual location to fake kilometer calculation etc.
                float virLat = ApeLocationService.getLatitude();
                float virLon = ApeLocationService.getLongitude();

                // Whole seconds, truncated, so an outage under one second gives 0 and adds no
                // distance.
                long tunnelTime = (now - tunnelStartTimestamp) / 1000; // seconds
                float virDist = (float) ApeMath.getGpsDistanceInKm(tunnelStartLat, tunnelStartLon,
                        virLat, virLon);
                logger.debug("Tunnel: end at " + virLat + " " + virLon + ". Secs spent in tunnel: " + tunnelTime
                        + " km: " + String.format("%.1f", virDist));
                if (tunnelTime != 0) {
                    // Average speed over the outage, e.g. 2 km in 120 s gives 3600*2/120 = 60.
                    double speed = 3600 * virDist / tunnelTime;
                    logger.debug(String.format("Avg speed: %.1f km/h", speed));
                    if (speed < 140) { // assume we were not flying
                        // Only add virtual distance if vehicle was moving and not waiting.
                        if ((speed > crossoverSpeed) && (isWaiting == false) && (isContractPrice == false))
                        {
                            logger.debug(String.format("APPLYING tunnel kilometers from waitTime: %.1f",waitTime));

                            // Reduce wait time by the virtual waiting seconds and then add virtual distance.
                            waitTime -= tunnelTime;
                            if (waitTime < 0)
                                waitTime = 0;
                            AddDistance(feeType, virDist);
                        }
                        else {
                            AddDistance(0, virDist);
                        }
                    }
                }
            }
            else { // Not in tunnel.
                // Each position callback decides afresh whether the vehicle is below the crossover
                // speed.
                if (isContractPrice != true) {

                    if (ApeLocationService.getCurrentSpeed() < crossoverSpeed) {
                        isTimeBased = true;
                    } else {
                        isTimeBased = false;
                    }

                    // While waiting, distance is not credited to any class, and since distLatest
                    // is advanced below, that distance is dropped for good.
                    if (isWaiting) {
                        if (distanceBackupTimerActive == false) {
                            waitTime += delta * 0.001f; // instead of kms
                        }
                    } else { // not waiting
                        if (isTimeBased) {
                            // When the previous callback had no position, this delta was already
                            // charged as waiting above, so it is not counted again as slow time.
                            if (distanceBackupTimerActive == false) {
                                slowTime += delta * 0.001f;
                            }

                            // Slow distance goes to class 0: it counts in getTripDistance but not
                            // in the price, because time is charged instead.
                            AddDistance(0, distDiff);
                        } else {
                            AddDistance(feeType, distDiff);
                        }
                    }
                } else {
                    // Contract trips charge no time; every distance goes to the current fee class.
                    AddDistance(feeType, distDiff);

                }
            }
            // Closes the no-position state started by updateNoFix; the delta up to this first good
            // position is logged as no-GPS time.
            if (distanceBackupTimerActive == true) {
                distanceBackupTimerActive = false;
                noGpsTime += delta * 0.001f; // update only time
            }
        }

        // The odometer and clock advance even while paused, so distance and time during a pause
        // are never charged later.
        lastEventTime = now;
        distLatest = ApeLocationService.getTotalDistance();
        writeToFile();
    }

    private void writeToFile() {
        try{
            // Saves only while running; any exception is logged and swallowed so that a failed
            // save never stops metering.
            if (!paused) {
                AppGlobals.AFS.writeFeeCounterToFile(applicationContext, this, false);
            }
        }catch(IOException e){
            logger.error("Failed to write feecounter to file", e);
        }catch(Exception e){
            logger.error("Failed to write feecounter to file", e);
        }
    }

    /**
     * Called when no position is available: the elapsed time is charged as waiting (except for
     * contract prices) and as no-GPS time, and the next PositionUpdate handles the gap.
     */
    public void updateNoFix() {
        long now = System.currentTimeMillis();
        if (lastEventTime <= 0)
            lastEventTime = now;
        long delta = now - lastEventTime;
        totalTripTime.addSeconds((float)delta/1000.0f);
        if (!paused ) {
            if (distanceBackupTimerActive == false) {
                distanceBackupTimerActive = true;

            }
            if (isContractPrice() != true) {
                waitTime += delta * 0.001f; // instead of kms
            }
            noGpsTime += delta * 0.001f; // Update only time units, distance is calculated by other means
            lastEventTime = now;

            // Starts tunnel mode once per outage, and only if a nonzero last position exists to
            // measure from.
            if (tunnelModeEnabled == false && ApeLocationService.getLatitude() != 0 && ApeLocationService.getLongitude() != 0) {
                tunnelModeEnabled = true;
                tunnelStartTimestamp = now;
                tunnelStartLat = ApeLocationService.getLatitude();
                tunnelStartLon = ApeLocationService.getLongitude();
                logger.warn("Tunnel: started at " + tunnelStartLat + " " + tunnelStartLon);
            }
            writeToFile();
        }
        // Also runs while paused, so a paused outage adds nothing to the time counters.
        lastEventTime = now;
    }


    public void setApplicationContext(Context context){
        applicationContext = context;
    }

    public void setActiveOrder(String ID) {
        orderID = ID;
    }

    public String getActiveOrder() {
        return orderID;
    }

    public float getTaxPercent() {
        return taxPercent;
    }

    public boolean isDayTime() {
        return isDayTime;
    }

    /**
     * Reads a bundled resource with one date per line and compares today's date, formatted with
     * sqlDateFormat, against those lines. Any exception, including a missing resource, is logged
     * and the result is true.
     */
    public boolean privateIsDayTime(){
        try {
            InputStream inputStream = getClass().getClassLoader().getResourceAsStream("res/raw/holidays.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();
            String value;
            try {
                while ((value = reader.readLine()) != null) {
                    builder.append(value).append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            String holidays[] = builder.toString().split("\n");

            SimpleDateFormat f = ApeFormat.sqlDateFormat();
            Calendar cal = Calendar.getInstance();
            Date now = new Date();
            cal.setTime(now);

            int dayOfTheWeek = cal.get(Calendar.DAY_OF_WEEK);

            //Check if today is a holiday
            if(Arrays.asList(holidays).contains(f.format(cal.getTime()))){

                dayOfTheWeek = Calendar.SUNDAY;
            }else{

                //Check if the following day is a holiday
                cal.add(Calendar.DAY_OF_MONTH, 1);

                // If tomorrow is a listed date, today uses Saturday hours; cal stays one day
                // ahead, but only its hour is read, and that hour does not change.
                if(Arrays.asList(holidays).contains(f.format(cal.getTime()))){

                    dayOfTheWeek = Calendar.SATURDAY;
                }else{

                    //No holidays the following day, set back to normal
                    cal.add(Calendar.DAY_OF_MONTH, -1);

                }
            }

            switch (dayOfTheWeek) {
                case Calendar.SATURDAY:
                    // Hours 6 through 15 match, so day time runs from 06:00 until 15:59.
                    if(cal.get(Calendar.HOUR_OF_DAY) <= 15 && cal.get(Calendar.HOUR_OF_DAY) >= 6) {
                        return true;
                    }else{
                        return false;
                    }
                case Calendar.SUNDAY:
                    return false;
                default:
                    // Other days count 06:00 to 19:59 as day time: at 19:30 the hour is 19 (true),
                    // at 20:00 it is 20 (false).
                    if(cal.get(Calendar.HOUR_OF_DAY) <= 19 && cal.get(Calendar.HOUR_OF_DAY) >= 6) {
                        return true;
                    }else{
                        return false;
                    }
            }
        } catch (Exception e) {
            logger.error("Error getting daytime info. ", e);
            return true;
        }
    }

    private float crossoverSpeed;
    private Date departTime;
    private Date endTime;


    private List<FeeClass> feeClasses;
    private List<Extra> extras;

    /**
     * A zero amount is ignored. If idx is beyond the list, classes are added using the key "taksa"
     * plus their own index: with size 3 and idx 4, classes taksa3 and taksa4 are added.
     */
    private void AddDistance(int idx, float amount) {
        if (amount == 0) {

            return;
        }
        int fcc = this.feeClasses.size();
        while (feeClasses.size() <= idx) {
            FeeClass fc = new FeeClass();
            fc.price = FeeTable.getInstance().getFee("taksa"+fcc);
            fc.count = 0;
            fc.id = "taksa"+fcc;
            feeClasses.add(fc);
            fcc++;
        }
        FeeClass fc = feeClasses.get(idx);
        fc.count += amount;
        feeClasses.set(idx, fc);

    }

    /**
     * token is a position in the extras list (fee table order); counts stop at 5, and the new
     * count is returned.
     */
    public int AddExtra(int token) {
        Extra t = extras.get(token);
        if(t.count < 5){
            t.count++;
            extras.set(token, t);
        }
        return extras.get(token).count;
    }

    /**
     * Only the first extra with a matching id is cleared; an unknown id changes nothing.
     */
    public void SetExtraCountToZero(String extraId) {
        for (int i = 0; i < this.extras.size(); i++) {
            if (extraId.equals(this.extras.get(i).id)) {
                Extra t = this.extras.get(i);
                t.count = 0;
                extras.set(i, t);
                return;
            }
        }
    }

    /**
     * Counts never go below zero; returns the count after the change.
     */
    public int SubstractExtra(int token) {
        Extra t = extras.get(token);
        if(t.count > 0){
            t.count--;
            extras.set(token, t);
        }
        return extras.get(token).count;
    }

    public int getExtraCount(int token) {
        return extras.get(token).count;
    }

    /**
     * Treats the amount as carrying the default rate. With other-rate set, the default rate is
     * swapped for the other rate: 12.40 at rates 24 and 10 becomes 12.40/1.24*1.10 = 11.00. With
     * zero-rate set, the default rate is removed, giving 10.00. Contract prices pass through
     * unchanged.
     */
    private float ConvertTaxpercent(float amount) {
        float otherTax;
        float defaultTax = Alv.getAlv1().floatValue() / 100.0f + 1;
        otherTax = Alv.getAlv2().floatValue() / 100.0f + 1;
        if (increasedTaxPercent && !isContractPrice) {
            if (defaultTax != 0.0f) {
                amount /= defaultTax;
                amount *= otherTax;
            }
        } else if (isZeroTaxPercent && !isContractPrice) {
            if (defaultTax != 0.0f)
                amount /= defaultTax;
        } else if (isZeroTaxPercent && !isContractPrice && increasedTaxPercent) {
            if (otherTax != 0.0f)
                amount /= otherTax;
        }
        return amount;
    }


        public Extra getExtra(int idx) {
            return this.extras.get(idx);
        }

        public float getTotalExtras() {
            return getPrivateTotalExtras();
        }

        /**
         * Extras are summed as count times unit price without tax conversion, unlike the other
         * price parts.
         */
        private float getPrivateTotalExtras() {
            float sum = 0;

            for (int i = 0; i < this.extras.size(); i++) {
                sum += this.extras.get(i).count * this.extras.get(i).unitPrice;
            }
            return sum;
        }

        public float getTotalFarePart() {
            return ConvertTaxpercent(getPrivateTotalFarePart());
        }

        /**
         * Starts at index 1 so that the zero-price class is skipped; a contract trip returns the
         * contract amount instead.
         */
        private float getPrivateTotalFarePart() {
            if (isContractPrice == false) {
                float sum = 0;
                for (int i = 1; i < this.feeClasses.size(); i++) {
                    sum += this.feeClasses.get(i).price * this.feeClasses.get(i).count;
                }
                return sum;
            } else {
                return getContractAmount();
            }
        }

        public float getContractAmount() {
            return contractAmount;
        }

        public void setContractAmount(float contractAmount) {
            this.contractAmount = contractAmount;
        }

        /**
         * Rounds by the second decimal digit (last). 12.32 has last 2 and becomes 12.3; 12.37 has
         * last 7 and becomes "12.3" + "5" = 12.35; 12.38 has last 8 and becomes 12.48 cut to 12.4.
         * A non-positive amount gives 0, and a parse failure returns the amount unchanged.
         */
        private static float RoundFareIncrementAmount(float amount) {

            if(amount <= 0){
                return 0;
            }

            double doubleRaw = amount;
            double tenths = doubleRaw * 10;

            double roundHelper = (tenths) - ((double) ((int) tenths));
            long last = Math.round((roundHelper) * 10);

            DecimalFormat format;

            String parsedAmount;
            //Round to nearest 0.05
            format = new DecimalFormat("0.0");
            format.setRoundingMode(RoundingMode.DOWN);
            // A second digit that rounds to 0 keeps the amount as it is.
            if(last == 0) return amount;
            try {
                if (last < 3) {
                    parsedAmount = format.format(doubleRaw);
                } else if (last < 8) {
                    parsedAmount = format.format(doubleRaw) + "5";
                } else {
                    parsedAmount = format.format(doubleRaw + 0.1f);
                }
                // DecimalFormat follows the default locale, which may write a decimal comma that
                // Float.parseFloat would reject.
                return Float.parseFloat(parsedAmount.replace(",", "."));
            } catch (Exception e) {
                LogManager.getLogger("FeeCounter").error("Error in RoundFareIncrementAmount", e);
                return amount;
            }

        }

    private float getPrivateInitialPrice() {
        if (isContractPrice) {
            return 0;
        } else {
            return initialPrice;
        }
    }


    /**
     * Slow seconds times the per-second price; 600 s at 0.01 gives 6.00. It is 0 for contract
     * trips.
     */
    private float getPrivatePriceSlow() {
        if (isContractPrice) {
            return 0;
        } else {
            return secondPrice * getSecondsSlow();
        }
    }

    private float getPrivatePriceWait() {
        if (isContractPrice) {
            return 0;
        } else {
            return secondPrice * getSecondsWait();
        }
    }

    public float getSecondsSlow() {
        return slowTime;
    }

    public float getSecondsWait() {
        return waitTime;
    }

    public float getSecondsWithoutGPS() {
        return noGpsTime;
    }

    public float getTotalSum() {
        return getPrivateTotalSum(false);
    }

    public float getTotalSum(boolean roundFareIncrementAmount) {
        return getPrivateTotalSum(roundFareIncrementAmount);
    }

    /**
     * Builds periods with customers on board from the reservation's route points, but only for
     * pricing type 3; otherwise the array is empty. The reservation must be set.
     */
    public FeeCounterCustomersOnBoarsPeriod[] getCustomersOnBoardPeriods(){
        Vector<FeeCounterCustomersOnBoarsPeriod> temp = new Vector<FeeCounterCustomersOnBoarsPeriod>();
        if(reservation.pricingTypesId != null && reservation.pricingTypesId == 3) {
            // For every point in state "1", counts how many points share each destinationExportId;
            // the loops below use it to move the on-board count.
            HashMap<Object, Integer> counts = new HashMap<Object, Integer>();
            for (RoutePoint r : reservation.routePoints) {
                if (r.state.equals("1")) {
                    if (!counts.containsKey(r.destinationExportId)) {
                        counts.put(r.destinationExportId, 1);
                    } else {

                        counts.put(r.destinationExportId, counts.get(r.destinationExportId) + 1);
                    }
                }
            }

            if(reservation.dataExtra3.equals("AP")){
                // Sorts reservation.routePoints in place by actual start time, falling back to
                // scheduled time when either point lacks one; the reservation's list order changes
                // as a result.
                Collections.sort(reservation.routePoints, new Comparator<RoutePoint>() {
                    @Override
                    public int compare(RoutePoint lhs, RoutePoint rhs) {
                        if (lhs.actualStartTime == null || rhs.actualStartTime == null) {
                            if(lhs.time != null && rhs.time != null) {
                                return lhs.time.compareTo(rhs.time);
                            }
                            return 0;
                        } else
                            return lhs.actualStartTime.compareTo(rhs.actualStartTime);
                    }
                });
                int onBoardCustomers = 0;
                FeeCounterCustomersOnBoarsPeriod current = null;

                for(RoutePoint r : reservation.routePoints){
                    Date currentStartUpWaitTime = null;
                    try {
                        currentStartUpWaitTime = ApeFormat.sqlDateTimeFormat().parse(r.time);
                    } catch (ParseException e) {
                        logger.warn("Period time parse failed. original string: " + r.time);
                    }

                    // Whenever nobody is on board, the current period is saved and a new one is
                    // opened; a trailing period is saved only if it got an actual begin time.
                    if(onBoardCustomers == 0){
                        if(current != null){
                            temp.add(current);
                        }
                        current = new FeeCounterCustomersOnBoarsPeriod();
                        current.type = 1;
                    }

                    if(r.state.equals("-1")){
                        continue;
                    }

                    if(currentStartUpWaitTime != null) {
                        if (current.scheduledBeginTime == null)
                            current.scheduledBeginTime = currentStartUpWaitTime;
                        if (current.scheduledEndTime == null)
                            current.scheduledEndTime = currentStartUpWaitTime;
                        if (current.scheduledEndTime.compareTo(currentStartUpWaitTime) > 0)
                            current.scheduledBeginTime = currentStartUpWaitTime;
                        if (current.scheduledEndTime.compareTo(currentStartUpWaitTime) < 0)
                            current.scheduledEndTime = currentStartUpWaitTime;
                    }

                    if(r.state.equals("1")){
                        if(r.routePointType == 0){
                            onBoardCustomers++;
                            if(current.actualBeginTime == null && r.actualStartTime != null)
                                try {
                                    current.actualBeginTime = ApeFormat.sqlDateTimeFormat().parse(r.actualStartTime);
                                } catch (ParseException e) {
                                    logger.warn("Period begintime parse failed. original string: " + r.actualStartTime);
                                }

                            // A negative distance counts as unset, so the smallest startKms among
                            // pickups is kept.
                            if(current.actualBeginDist < 0 || current.actualBeginDist > r.startKms)
                                current.actualBeginDist = r.startKms;

                        }else{
                            // Removes every passenger bound for this stop: two pickups with the
                            // same destinationExportId X give counts[X] = 2, so dropping off at X
                            // takes 2 from 2 to 0 and closes the period with this stop's stop time
                            // and the largest positive totalKms.
                            onBoardCustomers = onBoardCustomers - counts.get(r.exportId);
                            if(onBoardCustomers == 0){
                                try {
                                    current.actualEndTime = ApeFormat.sqlDateTimeFormat().parse(r.actualStopTime);
                                } catch (ParseException e) {
                                    logger.warn("Period endtime parse failed. original string: " + r.time);
                                }
                                if(current.actualEndDist < r.totalKms && r.totalKms > 0)
                                    current.actualEndDist = r.totalKms;
                            }
                        }
                    }else if(r.state.equals("2")){
                        // Points in state "2" can set the period's begin time and distance, but
                        // they never change the on-board count.
                        if(r.routePointType == 0){
                            if(current.actualBeginTime == null && r.actualStartTime != null)
                                try {
                                    current.actualBeginTime = ApeFormat.sqlDateTimeFormat().parse(r.actualStartTime);
                                } catch (ParseException e) {
                                    logger.warn("Period begintime parse failed. original string: " + r.getActualTime());
                                }

                            if(current.actualBeginDist < 0 || current.actualBeginDist > r.startKms)
                                current.actualBeginDist = r.startKms;
                        }
                    }else{
                        logger.warn("Routepoint is in incomplete state. state" + r.state + " id: " + r.id);
                    }
                }
                if(current != null && current.actualBeginTime != null)
                    temp.add(current);

            }else {
                // Sorts in place by actual stop time, with the same fallback to scheduled time.
                Collections.sort(reservation.routePoints, new Comparator<RoutePoint>() {
                    @Override
                    public int compare(RoutePoint lhs, RoutePoint rhs) {
                        if (lhs.actualStopTime == null || rhs.actualStopTime == null) {
                            if(lhs.time != null && rhs.time != null) {
                                return lhs.time.compareTo(rhs.time);
                            }
                            return 0;
                        } else
                            return lhs.actualStopTime.compareTo(rhs.actualStopTime);
                    }
                });
                int onBoardCustomers = 0;
                FeeCounterCustomersOnBoarsPeriod current = null;
                for (RoutePoint r : reservation.routePoints) {
                    // Here points in state "-1" are skipped before the period rollover check, so
                    // they cannot open a new period.
                    if (r.state.equals("-1")) {
                        continue;
                    }
                    Date currentStartUpWaitTime = null;
                    try {
                        currentStartUpWaitTime = ApeFormat.sqlDateTimeFormat().parse(r.time);
                    } catch (ParseException e) {
                        logger.warn("Period time parse failed. original string: " + r.time);
                    }

                    if (onBoardCustomers == 0) {
                        if (current != null) {
                            temp.add(current);
                        }
                        current = new FeeCounterCustomersOnBoarsPeriod();
                        current.type = 2;
                    }
                    if (currentStartUpWaitTime != null) {
                        if (current.scheduledBeginTime == null)
                            current.scheduledBeginTime = currentStartUpWaitTime;
                        if (current.scheduledBeginTime.compareTo(currentStartUpWaitTime) > 0)
                            current.scheduledBeginTime = currentStartUpWaitTime;
                    }
                    if (r.state.equals("1")) {
                        if (r.routePointType == 0) {
                            // Pickups add the count stored under their exportId, and any other
                            // type removes one passenger.
                            onBoardCustomers += counts.get(r.exportId);
                        } else {
                            onBoardCustomers--;
                        }
                    }

                    if (r.state.equals("1")) {

                        try {
                            // The first completed point fixes the begin time and distance, and
                            // every completed point moves the end, so the end reflects the last
                            // completed point in sort order.
                            if (current.actualBeginTime == null) {

                                current.actualBeginTime = ApeFormat.sqlDateTimeFormat().parse(r.actualStartTime);
                                current.actualBeginDist = r.startKms;
                            }
                        }catch(ParseException e){
                            logger.error("Error parsing time", e);
                        }
                        try {
                            current.actualEndTime = ApeFormat.sqlDateTimeFormat().parse(r.actualStopTime);
                            current.actualEndDist = r.totalKms;
                        }catch(ParseException e){
                            logger.error("Error parsing time", e);
                        }
                    }
                }

                if(current != null && current.actualBeginTime != null)
                    temp.add(current);
            }
            }
            return temp.toArray(new FeeCounterCustomersOnBoarsPeriod[temp.size()]);
    }

    /**
     * Pricing type 3 charges one start fee per period plus hours with customers times the hourly
     * rate, always rounded, with no discount or tax conversion. Two periods at a start fee of
     * 5.00, lasting 0.5 h and 0.25 h at 40 per hour, give 10 + 30 = 40.00. This path also
     * overwrites initialPrice with the rounded start fees.
     */
    private float getPrivateTotalSum(boolean roundFareIncrementAmount) {
        if (reservation != null && reservation.pricingTypesId != null && reservation.pricingTypesId == 3) {
            logger.debug("Jyväskylän hinnan laskenta");
            FeeCounterCustomersOnBoarsPeriod[] periods = getCustomersOnBoardPeriods();
            float startFees = 0;
            double hoursTotal = 0;
            for(FeeCounterCustomersOnBoarsPeriod p : periods){
                logger.debug(p.toString());
                startFees += reservation.price_startfee;
                double timeInHours = (p.getJyvaskylaEndTime().getTime() - p.getJyvaskylaStartTime().getTime()) / (1000d * 60 * 60);
                hoursTotal += timeInHours;
            }
            initialPrice = RoundFareIncrementAmount(startFees);
            return RoundFareIncrementAmount((float)(hoursTotal * reservation.price_hourly_with_customers + startFees));
        }
        float sum;
        // Rounding, when asked for, is applied after the discount: 20.00 at discount 0.1 gives
        // 18.00.
        if (isContractPrice == true) {
            if (roundFareIncrementAmount)
                sum = RoundFareIncrementAmount(getContractAmount()  * (1.0f - discount));
            else
                sum = getContractAmount() * (1.0f - discount);
        } else {

            sum = (ConvertTaxpercent(getPrivateInitialPrice()) + getPrivateTotalExtras() + ConvertTaxpercent(getPrivateTotalFarePart()) + ConvertTaxpercent(getPrivatePriceSlow()) + ConvertTaxpercent(getPrivatePriceWait()));

            if (roundFareIncrementAmount == true)
                sum = RoundFareIncrementAmount(sum * (1.0f - discount));
            else
                sum = sum * (1.0f - discount);
        }
        return sum;
    }

    /**
     * Same as the non-type-3 total without rounding; only toStringDbg uses it.
     */
    private float getTotalSumNoRounding() {
        float sum;
        if (isContractPrice == true) {
            sum = getContractAmount() * (1.0f - discount);
        } else {

            sum = (ConvertTaxpercent(getPrivateInitialPrice()) + getPrivateTotalExtras() + ConvertTaxpercent(getPrivateTotalFarePart()) + ConvertTaxpercent(getPrivatePriceSlow()) + ConvertTaxpercent(getPrivatePriceWait()));

            sum = sum * (1.0f - discount);
        }
        return sum;
    }

    /**
     * The pricing-type-3 path is not used here; a contract trip returns the raw contract amount.
     */
    public float getTotalSumWithoutDiscount() {
        float sum;

        sum = (ConvertTaxpercent(getPrivateInitialPrice()) + getPrivateTotalExtras() + ConvertTaxpercent(getPrivateTotalFarePart()) + ConvertTaxpercent(getPrivatePriceSlow()) + ConvertTaxpercent(getPrivatePriceWait()));

        if (isContractPrice)
            sum = getContractAmount();

        return sum;
    }

    public float getInitialPrice() {
        return ConvertTaxpercent(getPrivateInitialPrice());
    }

    /**
     * For metered and contract trips, discount in 0..1 makes this zero or negative: 20.00 at 10%
     * gives -2.00.
     */
    public float getDiscountAmount() {
        return getTotalSum() - getTotalSumWithoutDiscount();
    }

    public float getAmountPaid() {
        float sum = 0;
        for (int i = 0; i < paidAmounts.size(); i++) {
            sum += paidAmounts.get(i);
        }
        return sum;
    }

    public float getAmountRemaining() {
        return getAmountRemaining(false);
    }

    /**
     * Total minus everything recorded by Pay; the rounding flag applies to the total only.
     */
    public float getAmountRemaining(boolean roundFareIncrementAmount) {
        return getTotalSum(roundFareIncrementAmount) - getAmountPaid();
    }

    public float getAmountToPay() {
        return getAmountToPay(false);
    }

    /**
     * With one share, the whole remainder is due. Otherwise the head of sharedAmounts is due, and
     * 0 if the list is empty.
     */
    public float getAmountToPay(boolean roundFareIncrementAmount) {
        if (numberOfShares == 1)
            return getAmountRemaining(roundFareIncrementAmount);

        if (amountToPay >= 0.05f) {
            if (roundFareIncrementAmount)
                return RoundFareIncrementAmount(amountToPay);
            return amountToPay;
        } else {

            if (sharedAmounts != null && sharedAmounts.size() > 0) {
                if (roundFareIncrementAmount)
                    return RoundFareIncrementAmount(sharedAmounts.getFirst());
                else
                    return sharedAmounts.getFirst();
            }
        }
        return 0;
    }

    public float getSumOfLatestPayment() {
        return sumOflatestPayment;
    }

    /**
     * Replaces the split with a single given amount and adds a share, so the next getAmountToPay
     * returns that amount instead of the remainder.
     */
    public void setAmountToPay(float amount) {
        sharedAmounts = new LinkedList<Float>();
        sharedAmounts.addFirst(amount);
        numberOfShares++;
    }

    /**
     * Zero is ignored. Otherwise the unrounded remainder is split equally: 30.00 in 3 shares gives
     * three entries of 10.00.
     */
    public void setNumberOfSharesPayment(int numberOfShares) {

        if (numberOfShares == 0)
            return;
        this.numberOfShares = numberOfShares;
        sharedAmounts = new LinkedList<Float>();

        for (int i = 0; i < numberOfShares; i++) {
            sharedAmounts.addFirst(getAmountRemaining() / numberOfShares);

        }
    }

    public int getNumberOfSharesPayment() {
        return numberOfShares;
    }

    public void Pay(float cash) {
        Pay(cash, false);
    }

    /**
     * Records what was actually paid. If cash exceeds the amount due, the amount due is recorded
     * and the difference is change: 18.35 due and 20 given records 18.35 and returns 1.65.
     * Otherwise the cash itself is recorded as a partial payment. Afterwards one share is used up.
     */
    public void Pay(float cash, boolean roundFareIncrementAmount) {
        this.cash = cash;
        sumOflatestPayment = getAmountToPay(roundFareIncrementAmount);
        // A 100% discount would divide by zero, so the undiscounted figure keeps its previous
        // value.
        if ((1 - discount) != 0) {
            sumOflatestPaymentWithoutDiscount = (getAmountToPay(roundFareIncrementAmount) / (1 - discount));
        }
        if (getAmountToPay(roundFareIncrementAmount) < this.cash) {
            paidAmounts.add(getAmountToPay(roundFareIncrementAmount));
            amountToReturn = this.cash - sumOflatestPayment;
            latestPayment = sumOflatestPayment;
            amountToPay = 0;
        } else {
            paidAmounts.add(this.cash);
            amountToReturn = 0;
            amountToPay = 0;
            latestPayment = this.cash;
        }

        if (numberOfShares > 1) {
            numberOfShares--;
            if (sharedAmounts != null && sharedAmounts.size() > 0) {
                sharedAmounts.removeFirst();
            }
        }
    }


    /**
     * One entry per charged class, skipping index 0; ids and distances come straight from the
     * class, and prices are tax-converted.
     */
    public FarePart[] getFares() {
        FarePart[] fares = new FarePart[feeClasses.size() - 1];
        for (int i = 0; i < feeClasses.size() - 1; i++) {
            FarePart fp = new FarePart();
            fp.id = feeClasses.get(i + 1).id;
            fp.distance = feeClasses.get(i + 1).count;
            fp.price = ConvertTaxpercent(feeClasses.get(i + 1).price * feeClasses.get(i + 1).count);
            fares[i] = fp;
        }
        return fares;
    }

    /**
     * Pausing makes later callbacks skip the counters and the save; end time and end position are
     * recorded, and any exception is ignored.
     */
    public void Stop() {
        try {
            paused = true;
            endTime = new Date();
            endLat = ApeLocationService.getLatitude();
            endLon = ApeLocationService.getLongitude();
        } catch (Exception e) {
        }
    }

    public void Start() {
        paused = false;
    }

    public float getStartLat() {
        return startLat;
    }

    public float getStartLon() {
        return startLon;
    }

    /**
     * Includes class 0, so slow and uncharged tunnel distance count here, but distance moved while
     * waiting does not.
     */
    public float getTripDistance() {
        float sum = 0;
        for (FeeClass fc : feeClasses) {
            sum += fc.count;
        }
        return sum;
    }

    public boolean isWaiting() {
        return isWaiting;
    }

    public void setWaiting(boolean value) {
        isWaiting = value;
    }

    public float getPriceSlow() {
        return ConvertTaxpercent(getPrivatePriceSlow());
    }

    public float getPriceWait() {
        return ConvertTaxpercent(getPrivatePriceWait());
    }

    @Override
    public String toString() {
        // String.format follows the default locale, so the decimal separator can vary.
        float value = RoundFareIncrementAmount(getAmountRemaining());
        return String.format("%.2f", value);
    }

    public Extra[] getExtras() {
        // The array holds the same Extra objects as the list, so changing an element changes this
        // counter.
        Extra[] result = extras.toArray(new Extra[extras.size()]);
        if (increasedTaxPercent) {
            for (int i = 0; i < result.length; i++) {
                result[i].unitPrice = result[i].unitPrice;
            }
        }
        return result;
    }

    /**
     * These three setters keep the tax flags exclusive; ConvertTaxpercent reads the flags, while
     * taxPercent is only reported.
     */
    public void setDefaultTaxPercent() {
        increasedTaxPercent = false;
        isZeroTaxPercent = false;
        taxPercent = Alv.getAlv1().floatValue();
    }

    public void setOtherTaxPercent() {
        increasedTaxPercent = true;
        isZeroTaxPercent = false;
        taxPercent = Alv.getAlv2().floatValue();
    }

    public void setZeroTaxPercent() {
        increasedTaxPercent = false;
        isZeroTaxPercent = true;
        taxPercent = Alv.getAlv0().floatValue();
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean _paused) {
        paused = _paused;
    }

    public float getDiscount() {
        return discount;
    }

    public void setDiscount(float value) {
        // Values outside 0..1 are ignored. A valid change drops any payment split, because the
        // shares were computed from the old total.
        if (value <= 1.0f && value >= 0.0f) {
            discount = value;
            sharedAmounts = new LinkedList<Float>();
            numberOfShares = 1;
        }
    }

    public void resetLastEventTime() {
        lastEventTime = System.currentTimeMillis();
    }

    public long getLastEventTime() {
        return lastEventTime;
    }

    public int getFeeType() {
        return feeType;
    }

    /**
     * Recomputes the crossover speed for the new class: 36.0 per hour over 2.4 gives 15. The
     * initial fee is recalculated only while less than 1 distance unit has been driven.
     */
    private void setFeeType(int feeTypeValue, String feeTypeKey){
        this.feeType = feeTypeValue;
        if (FeeTable.getInstance().getFee(feeTypeKey) != 0)
            crossoverSpeed = FeeTable.getInstance().getInitialFee("odotus") / FeeTable.getInstance().getFee(feeTypeKey);
        else
            logger.error(feeTypeKey + " was not found or was zero");
        if ((distLatest - distStart) < 1) {
            ResolveInitialFee(feeTypeValue);
        }
    }

    public void setFeeType(int i) {
        // The key number matches the list index that AddDistance uses for the same class.
        setFeeType(i, "taksa"+i);
    }

    /**
     * Each label is read as "min-max". The first range containing passengerCount selects that
     * class by its 1-based position: labels "1-4" and "5-8" with 6 passengers give 2. With no
     * match the class is kept, and a label that is not numeric throws.
     */
    public void setFeeTypeByCount(int passengerCount) {
        int feeType = this.feeType;
        String feeTypeKey = "";

        int feeTypeCounter = 1;
        for (Pair p : FeeTable.getInstance().getFeeIdsAndLabels()) {
            String[] spl = ((String) p.second).split("-");
            if (passengerCount >= Integer.parseInt(spl[0]) && passengerCount <= Integer.parseInt(spl[1])) {
                feeTypeKey = (String) p.first;
                feeType = feeTypeCounter;
                break;
            }
            feeTypeCounter++;
        }

        if(this.feeType != feeType){
            setFeeType(feeType, feeTypeKey);
        }
    }

    /**
     * Multiplier pc: mode 0 gives 1; mode 1 gives 1 + (i-1)/4 in integer division, so i = 5 gives
     * 2; mode 2 gives 1 + (i-1)/2, so i = 5 gives 3; any other mode gives 0. A missing or
     * unreadable setting means mode 0.
     */
    private void ResolveInitialFee(int i) {
        int initialFeeType;
        if(AppGlobals.Conf.has("initialFeeType")){
            try {
                initialFeeType = AppGlobals.Conf.getInt("initialFeeType");
            } catch (JSONException e) {
                e.printStackTrace();
                initialFeeType = 0;
            }
        }else{
            initialFeeType = 0;
        }

        int pc;
        if (initialFeeType == 0) {
            pc = 1;
        } else if (initialFeeType == 1) {
            pc = 1 + Math.max(i - 1, 0) / 4;
        } else if (initialFeeType == 2) {
            pc = 1 + Math.max(i - 1, 0) / 2;
        }else {
            pc = 0;
        }
        // The day or night key is chosen by the isDayTime value fixed at construction.
        if (isDayTime) {
            initialPrice = FeeTable.getInstance().getInitialFee("perus1") * pc;
        } else {
            initialPrice = FeeTable.getInstance().getInitialFee("perus2") * pc;
        }

    }

    public Date getDepartTime() {
        return departTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public float getCrossoverSpeed() {
        return crossoverSpeed;
    }

    public boolean isContractPrice() {
        return isContractPrice;

    }

    public void setIsContractPrice(boolean isContractPrice) {
        this.isContractPrice = isContractPrice;

    }

    /**
     * Returns an HTML fragment; the unrounded total uses a US-locale format with two decimals, and
     * the hourly fee is rebuilt from the per-second price.
     */
    public String toStringDbg() {
        StringBuilder str = new StringBuilder(2048);

        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        formatter.setRoundingMode(RoundingMode.HALF_EVEN);
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);

        str.append("TOTAL:          <strong>" + getTotalSum() + "</strong> (" + formatter.format(getTotalSumNoRounding()) + ")");
        str.append("<br/>REMAINING: " + getAmountRemaining());
        str.append("<br/>PAID:      " + getAmountPaid());
        str.append("<br/>ContractAmount: " + contractAmount);
        str.append("<br/>crossoverSpeed: " + crossoverSpeed + "    feeType: " + feeType);
        str.append("<br/>departTime: " + departTime + "    endTime: " + endTime);
        str.append("<br/>discount: " + discount);
        str.append("<br/>latestPayment: " + latestPayment + "    sumOflatest: " + sumOflatestPayment);
        str.append("<br/>slowTime  : <b>" + String.format("%.1f", slowTime) + "</b>\twaitTime: <b>" + String.format("%.1f", waitTime) + "</b>\tnoGpsTime: " + String.format("%.1f", noGpsTime));
        str.append("<br/>distStart : " + distStart + "    distLatest: " + distLatest);
        str.append("<br/>initialFee : " + initialPrice + "  hourFee: " + secondPrice * 3600);
        str.append("<br/>TravelId : ").append(travelId.FullId).append(" OrderId : ").append(getActiveOrder());

        for (int i = 1; i < feeClasses.size(); i++) {
            str.append("<br/>[FC " + i + "]: " + feeClasses.get(i).count + " " + feeClasses.get(i).price);
        }
        for (int i = 0; i < extras.size(); i++) {
            str.append("<br/>[extra " + i + "]: " + extras.get(i).count + " x " + extras.get(i).unitPrice);
        }
        return str.toString();
    }

    public float getLatestCash() {
        return cash;
    }

    public ID getTravelId() {
        return travelId;
    }

    /**
     * True when the remainder lies strictly between -0.01 and 0.01.
     */
    public boolean isAmountRemainingSmallerThanOneCent() {
        float amountRemaining = getAmountRemaining();
        boolean nolla = false;
        if (amountRemaining > -0.01f && amountRemaining < 0.01f)
            nolla = true;
        return nolla;

    }

    public boolean isAmountRemainingSmallerThanOneCent(boolean roundFareIncrementAmount) {
        float amountRemaining = getAmountRemaining(roundFareIncrementAmount);
        boolean nolla = false;
        if (amountRemaining > -0.01f && amountRemaining < 0.01f)
            nolla = true;
        return nolla;

    }

    private TimeSpan totalTripTime;

    private ID travelId;
    /**
     * Odometer reading from ApeLocationService at the last callback; it is subtracted from the
     * next reading to get new distance.
     */
    private float distLatest;
    /** matkan pituus alkuhetkellä */
    private float distStart;
    /**
     * Sekunttia putkessa
     */
    private float slowTime;
    /**
     * Sekunttia möllötyksessä
     */
    private float waitTime;
    private float startLat;
    /**
     * Aloitussijainti, longitude
     */
    private float startLon;
    private float endLat;
    private float endLon;
    /**
     * ALV %
     */
    private float taxPercent;
    private transient Logger logger = null;

    /**
     * Per-second price used for both slow and waiting time.
     */
    private float secondPrice = 0;
    private int numFees;
    private int numExtras;
    private int feeType;
    private List<Float> paidAmounts;
    /**
     * The head entry is the next share due; Pay removes it.
     */
    private LinkedList<Float> sharedAmounts;
    private float noGpsTime;
    /**
     * Time of the last callback in ms; 0 or less means not yet started.
     */
    private long lastEventTime;
    private boolean isDayTime;
    private Vector<FeeCounterCustomersOnBoarsPeriod> customersOnBoardPeriods;
    /**
     * Set by updateNoFix and cleared by the next PositionUpdate, so the gap between them is
     * counted once as waiting.
     */
    private boolean distanceBackupTimerActive;

    private transient Context applicationContext;
    private String orderID;

    /**
     * Position and time where the current outage began; they are valid only while
     * tunnelModeEnabled is true.
     */
    private boolean tunnelModeEnabled = false;
    private float tunnelStartLat = 0;
    private float tunnelStartLon = 0;
    private long tunnelStartTimestamp = 0;
}
