/*
 * Lets the user create a new service reservation, or edit one passed in the launching intent, and
 * sends it through the default communication object after checks and a confirmation. onCreate
 * fills the name, the four date and time buttons and the address fields from the reservation, from
 * the current time, or from the saved bundle. The button texts are the only store for the chosen
 * start and end: the two picker fragments write them through setDate and setTime, and
 * CreateReservation reads them back. The address dialog copies the six address fields and the info
 * field out, and a listener writes them back.
 */
package fi.dallatra.ape.tds;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.BaseActivity;
import fi.dallatra.ape.R;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ServiceReservationActivity extends BaseActivity
{
    /**
     * Time dialog for one of the two time buttons. The button's view id arrives under the "id"
     * argument, chooses which button's text seeds the dialog, and is handed back to setTime so the
     * chosen time lands on the same button.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
    {
        private int id;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            id = getArguments().getInt("id");
            // Start from the current time, replaced by the button's time when it can be parsed
            final Calendar c = Calendar.getInstance();
            // An id that matches neither time button skips parsing, so the dialog also opens at
            // the current time.
            try {
                if (id == R.id.set_start_time) {
                    c.setTime(timeFormat.parse(startTimeButton.getText().toString()));
                } else if (id == R.id.set_end_time) {
                    c.setTime(timeFormat.parse(endTimeButton.getText().toString()));
                }
            }
            catch (ParseException e) {
                e.printStackTrace();
            }

            // Only hour and minute are taken, so the date part that parsing a bare time produces
            // does not matter here.
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        /**
         * Casts the hosting activity, so this fragment only works when shown by
         * ServiceReservationActivity; setTime formats the values and writes them to the button
         * named by id.
         */
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            ServiceReservationActivity activity = (ServiceReservationActivity)getActivity();
            activity.setTime(id, hour, minute);
        }
    }

    /**
     * Date counterpart of TimePickerFragment, keyed by the start or end date button id and
     * reporting back through setDate.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener
    {
        private int id;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            id = getArguments().getInt("id");
            // Start from the current date, replaced by the button's date when it can be parsed
            final Calendar c = Calendar.getInstance();
            try {
                if (id == R.id.set_start_date) {
                    c.setTime(dateFormat.parse(startDateButton.getText().toString()));
                } else if (id == R.id.set_end_date) {
                    c.setTime(dateFormat.parse(endDateButton.getText().toString()));
                }
            }
            catch (ParseException e) {
                e.printStackTrace();
            }
            // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so no
            // adjustment is made here; setDate adds the one back when the user confirms.
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            ServiceReservationActivity activity = (ServiceReservationActivity)getActivity();
            activity.setDate(id, year, month, day);
        }
    }

    /**
     * Static because the static picker fragments parse button text with them; onCreate formats
     * button text with the same patterns, and setDate and setTime build text in these shapes by
     * hand.
     */
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    private final static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * The patterns are joined with no separator, giving dd.MM.yyyyHH:mm, because CreateReservation
     * concatenates a date button's text and a time button's text directly, so the year runs
     * straight into a time such as "14:30".
     */
    private final SimpleDateFormat displayFormat = new SimpleDateFormat(dateFormat.toPattern() + timeFormat.toPattern());
    /**
     * Parses reservation.startTime and endTime in onCreate and is used nowhere else.
     */
    private final SimpleDateFormat dbFormat = ApeFormat.sqlDateTimeFormat();

    /**
     * Bundle keys for the four button texts, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private final String START_DATE = "START_DATE";
    private final String START_TIME = "START_TIME";
    private final String END_DATE   = "END_DATE";
    private final String END_TIME   = "END_TIME";

    private EditText serviceNameInput;

    /**
     * Static so the static nested picker fragments can read the current text; reassigned on every
     * onCreate.
     */
    private static Button startDateButton;
    private static Button startTimeButton;
    private static Button endDateButton;
    private static Button endTimeButton;
    private static Button createButton;

    private EditText startStreet;
    private EditText startZip;
    private EditText startCity;

    private EditText endStreet;
    private EditText endZip;
    private EditText endCity;

    private EditText addtionalInfo;

    private static Logger log;

    /**
     * The most recent picker of each kind shown, kept so finish can dismiss it.
     */
    private TimePickerFragment timePickerFragment;
    private DatePickerFragment datePickerFragment;

    /**
     * Argument key the picker fragments read their button id from; it must match the literal "id"
     * in their onCreateDialog.
     */
    private static final String resourceId = "id";
    /**
     * Intent extra carrying the Reservation to edit; when it is absent, a new reservation is
     * created.
     */
    private static final String RESERVATION = "reservation";

    /**
     * Null when creating; otherwise its exportSystemId and state are reused on send, and its
     * exportSystemId goes to the overlap query.
     */
    private Reservation reservation;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        reservation = (Reservation)intent.getSerializableExtra(RESERVATION);
        log = LogManager.getLogger("ServiceReservationActivity");
        AppGlobals.initialize(getApplicationContext(), this);
        setContentView(R.layout.activity_new_service);
        serviceNameInput = (EditText) findViewById(R.id.service_name_input);
        startDateButton = (Button) findViewById(R.id.set_start_date);
        startTimeButton = (Button) findViewById(R.id.set_start_time);
        endDateButton = (Button) findViewById(R.id.set_end_date);
        endTimeButton = (Button) findViewById(R.id.set_end_time);
        createButton = (Button) findViewById(R.id.service_create);
        startStreet = (EditText) findViewById(R.id.start_street);
        startZip = (EditText) findViewById(R.id.start_zip);
        startCity = (EditText) findViewById(R.id.start_city);
        endStreet = (EditText) findViewById(R.id.end_street);
        endZip = (EditText) findViewById(R.id.end_zip);
        endCity = (EditText) findViewById(R.id.end_city);
        addtionalInfo =(EditText) findViewById(R.id.addtional_service_info);

        // A null bundle means a fresh start, so fields come from the reservation or from defaults;
        // on recreation only the four button texts are restored here.
        if (savedInstanceState == null) {
            if (reservation != null) {
                serviceNameInput.setText(reservation.name);
                Date start = null;
                Date end = null;
                // Start is parsed first, so a bad start string skips the end parse as well and
                // both fall back to now; a bad end alone keeps the parsed start.
                try {
                    start = dbFormat.parse(reservation.startTime);
                    end = dbFormat.parse(reservation.endTime);
                }
                catch (ParseException e) {
                    e.printStackTrace();
                }
                if (start == null) {
                    start = new Date(System.currentTimeMillis());
                }
                if (end == null) {
                    end = new Date(System.currentTimeMillis());
                }

                startDateButton.setText(DateFormat.format(dateFormat.toPattern(), start));
                startTimeButton.setText(DateFormat.format(timeFormat.toPattern(), start));
                endDateButton.setText(DateFormat.format(dateFormat.toPattern(), end));
                endTimeButton.setText(DateFormat.format(timeFormat.toPattern(), end));

                // Needs at least two route points: the first fills the start address and the
                // second the end, and any further points are not shown. Street and number are
                // joined with a space, so CreateReservation can split them again.
                if (reservation.routePoints.size() > 1) {
                    RoutePoint s = reservation.routePoints.get(0);
                    startStreet.setText(s.street + " " + s.streetNumber);
                    startZip.setText(s.zip);
                    startCity.setText(s.city);

                    RoutePoint e = reservation.routePoints.get(1);
                    endStreet.setText(e.street + " " + e.streetNumber);
                    endZip.setText(e.zip);
                    endCity.setText(e.city);
                }
                else {
                    // With fewer than two points, all six address fields are cleared rather than
                    // showing a partial route.
                    startStreet.setText("");
                    startZip.setText("");
                    startCity.setText("");
                    endStreet.setText("");
                    endZip.setText("");
                    endCity.setText("");
                }
                addtionalInfo.setText(reservation.info);
            }
            else {
                // Start and end both default to the same current moment, so unless the user
                // changes them, CreateReservation rejects them because start is not before end.
                serviceNameInput.setText("");
                final Date current = new Date(System.currentTimeMillis());
                startDateButton.setText(DateFormat.format(dateFormat.toPattern(), current));
                startTimeButton.setText(DateFormat.format(timeFormat.toPattern(), current));
                endDateButton.setText(DateFormat.format(dateFormat.toPattern(), current));
                endTimeButton.setText(DateFormat.format(timeFormat.toPattern(), current));
                endStreet.setText("");
                addtionalInfo.setText("");
            }
        }
        else {
            startDateButton.setText(savedInstanceState.getString(START_DATE));
            startTimeButton.setText(savedInstanceState.getString(START_TIME));
            endDateButton.setText(savedInstanceState.getString(END_DATE));
            endTimeButton.setText(savedInstanceState.getString(END_TIME));
        }

        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.reservation_service_list);
        }
    }

    /**
     * Saves exactly the four button texts, under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(START_DATE, startDateButton.getText().toString());
        savedInstanceState.putString(START_TIME, startTimeButton.getText().toString());
        savedInstanceState.putString(END_DATE,   endDateButton.getText().toString());
        savedInstanceState.putString(END_TIME,   endTimeButton.getText().toString());
    }

    /**
     * Builds dd.MM.yyyy by hand from DatePicker values; the zero-based month is incremented first.
     * For example, month 2 and day 5 become "05.03." followed by the year. Ids other than the two
     * date buttons are ignored.
     */
    public void setDate(int id, int year, int month, int day)
    {
        ++month;
        String y = "" + year;
        String m = "" + month;
        String d = "" + day;
        if(month < 10) {
            m = "0" + m;
        }
        if(day < 10) {
            d = "0" + d;
        }
        String newDate = d + "." + m + "." + y;

        if (id == R.id.set_start_date) {
            startDateButton.setText(newDate);
        }
        else if (id == R.id.set_end_date) {
            endDateButton.setText(newDate);
        }
    }

    /**
     * Builds zero-padded HH:mm, so hour 9 and minute 5 give "09:05". This matches timeFormat, so
     * the picker can parse the text when it is reopened.
     */
    public void setTime(int id, int hour, int minute)
    {
        String h = "" + hour;
        String m = "" + minute;
        if(minute < 10) {
            m = "0" + m;
        }
        if(hour < 10) {
            h = "0" + h;
        }
        String newTime =  h + ":" + m;

        if (id == R.id.set_start_time) {
            startTimeButton.setText(newTime);
        }
        else if (id == R.id.set_end_time) {
            endTimeButton.setText(newTime);
        }
    }

    /**
     * Click handler that opens a time picker for the start time button; the button id travels in
     * the fragment arguments, so the result is routed back to the same button.
     */
    public void setStartTime(View view)
    {
        timePickerFragment = new TimePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(resourceId, R.id.set_start_time);
        timePickerFragment.setArguments(bundle);
        timePickerFragment.show(getFragmentManager(), "TimePickerFragment");
    }

    /**
     * Same pattern as setStartTime, with a date picker for the start date button.
     */
    public void setStartDate(View view)
    {
        datePickerFragment = new DatePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(resourceId, R.id.set_start_date);
        datePickerFragment.setArguments(bundle);
        datePickerFragment.show(getFragmentManager(), "DatePickerFragment");
    }

    /**
     * Same pattern as setStartTime, for the end time button.
     */
    public void setEndTime(View view)
    {
        timePickerFragment = new TimePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(resourceId, R.id.set_end_time);
        timePickerFragment.setArguments(bundle);
        timePickerFragment.show(getFragmentManager(), "TimePickerFragment");
    }

    /**
     * Same pattern as setStartDate, for the end date button.
     */
    public void setEndDate(View view)
    {
        datePickerFragment = new DatePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(resourceId, R.id.set_end_date);
        datePickerFragment.setArguments(bundle);
        datePickerFragment.show(getFragmentManager(), "DatePickerFragment");
    }

    /**
     * Cancels without sending anything; the returned Intent carries no data.
     */
    public void Close(View view)
    {
        Intent data = new Intent();

        setResult(RESULT_CANCELED, data);
        finish();
    }

    /**
     * Checks run in this order, and each failure stops with a message: connection, date parsing,
     * non-empty name, start strictly before end, end in the future, no overlapping reservation.
     * Only then is a confirmation shown; the send and the RESULT_OK finish happen in its confirm
     * callback.
     */
    public void CreateReservation(View view)
    {
        if (!AppGlobals.getDefaultComm().isConnected()) {
            ApeAndroid.showDialogOk(
                    this.getString(R.string.service_no_connection_title),
                    this.getString(R.string.service_no_connection_text),
                    ServiceReservationActivity.this);
            return;
        }

        // Parse reservation information
        String name = serviceNameInput.getText().toString();
        try {
            // A ParseException here jumps to the catch at the end, which only prints it, so the
            // user sees no message.
            final Date startDate = displayFormat.parse(startDateButton.getText().toString() + startTimeButton.getText().toString());
            final Date endDate = displayFormat.parse(endDateButton.getText().toString() + endTimeButton.getText().toString());

            if (name.trim().isEmpty()) {
                Toast.makeText(ServiceReservationActivity.this, getString(R.string.service_error_name_empty), Toast.LENGTH_SHORT).show();
                return;
            }

                // Equal start and end are rejected as well as reversed ones.
                if (!startDate.before(endDate)) {
                    Toast.makeText(ServiceReservationActivity.this, getString(R.string.service_error_start_after_end), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Only the end must lie in the future; a start in the past is accepted.
                if (!endDate.after(new Date(System.currentTimeMillis()))) {
                    Toast.makeText(ServiceReservationActivity.this, getString(R.string.service_error_end_before_now), Toast.LENGTH_SHORT).show();
                    return;
                }
                else {
                    Cursor cursor = null;
                    String conflict = null;
                    try {
                        String id = (reservation != null) ? reservation.exportSystemId : "";
                        cursor = AppGlobals.Database.getReservationOverlaps(id, startDate, endDate);
                        cursor.moveToFirst();
                        // Only the first overlapping reservation is reported
                        while (!cursor.isAfterLast()) {
                            // Column 0 holds the name to show; when it is null, column 3 is used
                            // instead.
                            String conflictName = cursor.getString(0);
                            if (conflictName == null)
                                conflictName = cursor.getString(3);
                            if (conflict == null) {
                                conflict = conflictName;
                            }
                            break;
                        }
                    }
                    catch (Exception ex) {
                        // A failed overlap check does not block the reservation
                    }
                    finally {
                        if (cursor != null)
                            cursor.close();
                    }
                    if (conflict != null) {
                        ApeAndroid.showDialogOk(this.getString(R.string.service_overlap_title),
                                this.getString(R.string.service_overlap_text, conflict),
                                ServiceReservationActivity.this);
                        return;
                    }
                }

            // A new reservation gets an id made of the car registration, an underscore, the
            // current time in SQL date-time format, an underscore and ten random digits, with
            // state "0". An edited one keeps its existing id and state.
            final String exportSystemId;
            final String state;
            if (reservation == null) {
                StringBuilder sb = new StringBuilder(AppGlobals.getDefaultComm().getSessionInfo().CarRegNumber);
                sb.append("_");
                sb.append(ApeFormat.sqlDateTimeFormat().format(new Date(System.currentTimeMillis())));
                sb.append("_");
                Random r = new Random();
                for (int i = 0; i < 10; ++i) {
                    sb.append(r.nextInt(10));
                }
                exportSystemId = sb.toString();
                state = "0";
            }
            else {
                exportSystemId = reservation.exportSystemId;
                state = reservation.state;
            }

            // Split "street number" into the street name and its leading digits
            String s = startStreet.getText().toString().trim();
            // Example: "Mill Road 12b" splits at the first digit run to "Mill Road"; removing that
            // leaves "12b", and cutting at the first non-digit gives "12". With no digits the
            // number is empty. The -1 limit keeps empty pieces, so text made only of digits still
            // has an index 0, an empty street.
            String sStreet = s.split("[0-9]+", -1)[0].trim();
            final String sStreetnumber = s.replace(sStreet, "").trim().split("[^0-9]")[0];

            String e = endStreet.getText().toString().trim();
            String eStreet = e.split("[0-9]+", -1)[0].trim();
            final String eStreetnumber = e.replace(eStreet, "").trim().split("[^0-9]")[0];

            // Nothing is sent until the user confirms. The callback reads the info, zip and city
            // fields at click time, while the dates and street parts were fixed above. The last
            // argument is true only for a new reservation.
            ApeAndroid.showDialog2Input(this.getString(R.string.service_create_button), this.getString(R.string.service_create_button_dialog, name), ServiceReservationActivity.this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            AppGlobals.getDefaultComm().
                                    sendReservationService(exportSystemId, name,
                                                            startDate, endDate, addtionalInfo.getText().toString().trim(),
                                                            state,
                                                            sStreet, sStreetnumber, startZip.getText().toString().trim(), startCity.getText().toString().trim(),
                                                            eStreet, eStreetnumber, endZip.getText().toString().trim(), endCity.getText().toString().trim(),
                                                            reservation == null);
                            Intent data = new Intent();
                            setResult(RESULT_OK, data);
                            ServiceReservationActivity.this.finish();
                        }
                    });
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Back behaves like Close: a cancelled result, then finish.
     */
    @Override
    public void onBackPressed()
    {
        Intent data = new Intent();

        setResult(RESULT_CANCELED, data);
        finish();
    }

    /**
     * Dismisses whichever picker fragments this activity created before finishing; both fields
     * stay null until a picker is opened.
     */
    @Override
    public void finish() {
        if (datePickerFragment != null) {
            datePickerFragment.dismiss();
        }
        if (timePickerFragment != null) {
            timePickerFragment.dismiss();
        }
        super.finish();
    }

    /**
     * Opens the address and info dialog prefilled from the current fields; on OK its listener
     * overwrites all six address fields and the info field, which CreateReservation reads later.
     */
    public void onAdditionalInfoClick(View v)
    {
        ServiceReservationInfoFragment serviceReservationInfoFragment = ServiceReservationInfoFragment.newInstance(
                startStreet.getText().toString(), startZip.getText().toString(),
                startCity.getText().toString(), endStreet.getText().toString(),
                endZip.getText().toString(), endCity.getText().toString(),
                addtionalInfo.getText().toString());
        serviceReservationInfoFragment.setListener(
                new ServiceReservationInfoFragment.OnFragmentInteractionListener() {
                    @Override
                    public void onFragmentInteraction(String sStreet, String sZip, String sCity,
                                                      String eStreet, String eZip, String eCity,
                                                      String info) {

                        startStreet.setText(sStreet);
                        startZip.setText(sZip);
                        startCity.setText(sCity);

                        endStreet.setText(eStreet);
                        endZip.setText(eZip);
                        endCity.setText(eCity);

                        addtionalInfo.setText(info);
            }
        });
        serviceReservationInfoFragment.show(getFragmentManager(), "service_additional_info_dialog");
    }
}
