package fi.dallatra.ape.tds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.BaseActivity;
import fi.dallatra.ape.MainActivity;
import fi.dallatra.ape.R;
import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservationOffer {

    private static Logger log;
    private static ReservationOffer Instance = null;
    private String reservationInfoJson;
    private ApeComm apeComm;
    private Date timeoutTimestamp;
    private static final int NOTIFICATIONIDRESERVATION = 23456789;
    private static final int NOTIFICATIONIDERROR = 98765432;
    private BaseActivity baseActivity;
    private NotificationManager notificationManager;
    private static Thread activeThread;
    private static Thread reservationErrorThread;
    private ReservationOfferFragment reservationOfferFragment;
    private static String declinedReservationExportSystemId;
    private static CountDownTimer countDownTimer;
    private static final String EXPORTSYSTEMID = "exportSystemId";
    private static final String TEXTVIEWDATA = "textViewData";
    private static final String RESERVATIONTIMEOUT = "reservationTimeout";
    private Uri notification;
    private static AlertDialog alertDialog;
    private static boolean dialogShown;
    private static boolean cancelReservationDialog;
    private static final String DATETEXTCOLOR = "#ff1111";
    private boolean isOpenOrder = false;
    private int openOrderCarState = 0;

    public static ReservationOffer getInstance() {
        if (Instance == null) Instance = new ReservationOffer();
        return Instance;
    }

    private ReservationOffer() {
        log = LogManager.getLogger("ReservationOffer");
        log.info("ReservationOffer initialized.");
        reservationOfferFragment = new ReservationOfferFragment();
        notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    public void ReservationIsOpenOrder(){
        isOpenOrder = true;
        openOrderCarState = AppGlobals.TDS.getCarState();
    }

    // *** Variable originalState ***
    /*
    'originalState' is used to restore car state to its correct state after reservation
    has been received/modified/canceled/declined or its not received when it should be.
    Do not unnecessary alter its value.
     */
    private int originalState;

    public void show(String reservationInfoJson, ApeComm apeComm, Date timeoutTimestamp, BaseActivity baseActivity) {
        try {

            if(isOpenOrder){
                isOpenOrder = false;
                // originalState must be captured before setCarState(1) below, or the ringing state
                // would be restored later.
                originalState = openOrderCarState;
            } else {
                originalState = AppGlobals.TDS.getCarState();
            }


            // Drivers state should be ringing when reservation is received.
            AppGlobals.TDS.setCarState(1);

            log.info("New reservation offer received: " + reservationInfoJson);
            this.baseActivity = baseActivity;
            this.reservationInfoJson = reservationInfoJson;
            this.apeComm = apeComm;
            this.timeoutTimestamp = timeoutTimestamp;
            cancelReservationDialog = false;
            JSONObject exportSystemIdJson = new JSONObject(reservationInfoJson);
            if (reservationOfferFragment != null){
                // Closes the dialog of a previous offer that is still active before the new one
                // replaces it.
                if (isReservationOfferActive() && reservationOfferFragment.isVisible()) reservationOfferFragment.dismissAllowingStateLoss();
                reservationOfferFragment.Reset();
            }
            if (AppGlobals.CheckIfAppOnForeground(this.baseActivity)) {
                android.media.Ringtone r = RingtoneManager.getRingtone(this.baseActivity, notification);
                r.play();
                this.reservationOfferFragment = new ReservationOfferFragment();
                try {
                    log.debug("Show reservation dialog");
                    // A destroyed fragment manager is turned into an exception so the catch falls
                    // back to a notification and the polling thread.
                    if (BaseActivity.fragmentManager.isDestroyed()) throw new Exception("FragmentManager has been destroyed");
                    this.reservationOfferFragment.setCancelable(false);
                    this.reservationOfferFragment.show(BaseActivity.fragmentManager, "reservation_offer");
                } catch (Exception e) {
                    log.error("Error showing reservation offer dialog", e);
                    CharSequence cs_received_reservation_text_a = this.baseActivity.getResources().getText(R.string.received_reservation_text_a);
                    CharSequence cs_received_reservation_text_b = this.baseActivity.getResources().getText(R.string.received_reservation_text_b);
                    notificationManager = ApeAndroid.createNotification(this.baseActivity, notificationManager, NOTIFICATIONIDRESERVATION, 1, cs_received_reservation_text_a.toString() + " " + cs_received_reservation_text_b.toString(), cs_received_reservation_text_a.toString() + " " + exportSystemIdJson.getString("name") + " " + cs_received_reservation_text_b.toString());
                    // Only one polling thread may wait for the foreground, so an older one is
                    // interrupted first.
                    if (activeThread != null && activeThread.isAlive()) activeThread.interrupt();
                    activeThread = new Thread(new ReservationThread());
                    activeThread.setName("ReservationThread");
                    activeThread.start();
                }
            } else {
                CharSequence cs_received_reservation_text_a = this.baseActivity.getResources().getText(R.string.received_reservation_text_a);
                CharSequence cs_received_reservation_text_b = this.baseActivity.getResources().getText(R.string.received_reservation_text_b);
                notificationManager = ApeAndroid.createNotification(this.baseActivity, notificationManager, NOTIFICATIONIDRESERVATION, 1, cs_received_reservation_text_a.toString() + " " + cs_received_reservation_text_b.toString(), cs_received_reservation_text_a.toString() + " " + exportSystemIdJson.getString("name") + " " + cs_received_reservation_text_b.toString());
                if (activeThread != null && activeThread.isAlive()) activeThread.interrupt();
                activeThread = new Thread(new ReservationThread());
                activeThread.setName("ReservationThread");
                activeThread.start();
            }
        } catch (Exception e) {
            log.error("Error creating ReservationOffer", e);
        }
    }

    private void createDeclineDialog(String exportSystemId) {
        declinedReservationExportSystemId = exportSystemId;
        reservationOfferFragment = new ReservationOfferFragment();
        reservationOfferFragment.setCancelable(false);
        // The declined id must be set before show, because onCreateDialog reads it to choose the
        // decline layout.
        reservationOfferFragment.show(BaseActivity.fragmentManager, "declineDialog");
    }

    public static void CloseAlertDialogs() {
        if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
    }

    public static class ReservationOfferFragment extends DialogFragment {
        private String exportSystemId;
        private boolean timeout = false;
        private String reservationInfoDialogText;

        public String getExportSystemId() {
            // Never returns null, so callers can call equals on the result.
            if (exportSystemId != null) return exportSystemId;
            return "";
        }

        public void Reset() {
            // Setting an empty id makes a later exportSystemId compare unequal to any real id.
            exportSystemId = "";
        }

        private final String TOKEN_WHEELCHAIR = "token_wheelchair";
        private final String TOKEN_STRETCHER = "token_stretcher";
        private final String TOKEN_STAIRCLIMBER = "token_stairclimber";
        private final String TOKEN_SEDAN = "token_sedan";
        private final String TOKEN_ANIMAL = "token_animal";
        private final String TOKEN_VAN = "token_van";

        private Dialog reservationTimeoutDialog() {
            final Activity callerActivity = this.getActivity();
            AlertDialog.Builder dialog = new AlertDialog.Builder(callerActivity);
            dialog.setMessage(getResources().getText(R.string.received_reservation_timeout));
            dialog.setCancelable(false);
            dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    dismiss();
                    AppGlobals.TDS.setCarState(getInstance().originalState);
                    ApeAndroid.CloseAllDialogs();
                    callerActivity.recreate();
                }
            });
            return dialog.create();
        }

        private Dialog overlapDialog() {
            final Activity callerActivity = this.getActivity();
            AlertDialog.Builder dialog = new AlertDialog.Builder(callerActivity);
            dialog.setMessage(getResources().getText(R.string.received_reservation_timeout));
            dialog.setCancelable(true);
            dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    dismiss();
                }
            });
            Dialog alertDialog = dialog.create();
            // The dialog is dismissed as soon as it is created, so an offer that changed while the
            // activity restarted does not show the offer again.
            alertDialog.dismiss();
            return alertDialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A non-null declined id means this fragment was created by createDeclineDialog, so
            // the decline reason dialog is built instead of the offer.
            if (declinedReservationExportSystemId != null) {
                final Activity callerActivity = this.getActivity();
                final Dialog declineDialog = new Dialog(this.getActivity());

                declineDialog.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
                declineDialog.setContentView(R.layout.dialog_offer_decline_info);
                declineDialog.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_offer_decline_title);

                final EditText declineText = (EditText) declineDialog.findViewById(R.id.offer_decline_info_text);
                Button send = (Button) declineDialog.findViewById(R.id.offer_decline_info_send);
                // Send is enabled only when the reason has at least 5 characters.
                send.setEnabled(declineText.getText().toString().length() > 4);
                declineText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        send.setEnabled(declineText.getText().toString().length() > 4);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                declineText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                declineText.setRawInputType(InputType.TYPE_CLASS_TEXT);
                send.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Remove counter.
                        countDownTimer = null;
                        try {
                            getInstance().apeComm.sendReservationDeclineInfo(declinedReservationExportSystemId, declineText.getText().toString());
                        } catch (ApeCommException e) {
                            log.error("SendReservationDeclineInfo error", e);
                        }
                        // Cleared before recreating, otherwise the next offer fragment would be
                        // built as a decline dialog again.
                        declinedReservationExportSystemId = null;
                        AppGlobals.TDS.setCarState(getInstance().originalState);
                        declineDialog.dismiss();
                        ApeAndroid.CloseAllDialogs();
                        callerActivity.recreate();
                    }
                });
                declineDialog.setCancelable(false);
                declineDialog.setCanceledOnTouchOutside(false);
                return declineDialog;
            } else if (savedInstanceState != null) {
                String currentId = null;
                try {
                    // If the JSON cannot be read the error is only logged and the restored offer
                    // dialog is built anyway.
                    currentId = new JSONObject(getInstance().reservationInfoJson).getString("exportSystemId");
                    if (savedInstanceState.getString(EXPORTSYSTEMID) != null && (savedInstanceState.getString(EXPORTSYSTEMID).equals(currentId))) {
                        // Reservation offer is still same after restart, so we show reservation offer dialog
                    } else {
                        // Reservation offer is changed but we show reservation timeout dialog instead.
                        return overlapDialog();
                    }
                } catch (Exception e) {
                    log.error("Error getting reservation from json", e);
                }
            }

            if (getInstance().notificationManager != null) {
                getInstance().notificationManager.cancel(NOTIFICATIONIDRESERVATION);
                getInstance().notificationManager.cancel(NOTIFICATIONIDERROR);
            }

            // The offer was cancelled before the dialog was built; dialogShown is still set so
            // ReservationThread stops retrying.
            if (cancelReservationDialog) {
                // Offer was cancelled meanwhile, so the offer dialog is closed
                dialogShown = true;
                if (getInstance().reservationOfferFragment.isVisible()) getInstance().reservationOfferFragment.dismiss();
                return super.onCreateDialog(savedInstanceState);
            }

            // If reservation dialog fragment is recreated, we close old countdown timer and create new one.
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }

            // When reservation dialog is newly created we dismiss all possible old dialogs too and reset timeout info.
            if (savedInstanceState == null) {
                if (this.getActivity().getLocalClassName().equals("fi.dallatra.ape.MainActivity") || this.getActivity().getLocalClassName().equals("MainActivity")) {
                    final MainActivity main = (MainActivity) this.getActivity();
                    main.setStatebuttonState();
                }
                timeout = false;
                if (getInstance().alertDialog != null && getInstance().alertDialog.isShowing()) {
                    try {
                        getInstance().alertDialog.dismiss();
                    } catch (Exception e) {
                        log.error("Error dismissing dialog", e);
                    }
                }
            }
            // A deadline already reached, with less than 1 ms left, shows the timeout dialog
            // instead of the offer.
            if (getInstance().timeoutTimestamp.getTime() - (new Date()).getTime() < 1) {
                dialogShown = true;
                return reservationTimeoutDialog();
            }
            final Dialog dialog = new Dialog(this.getActivity());
            dialog.setTitle(R.string.received_reservation_text);
            dialog.setContentView(R.layout.dialog_reservation);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            final Button btnOk = (Button) dialog.findViewById(R.id.reservationdialog_ok);
            final Button btnCancel = (Button) dialog.findViewById(R.id.reservationdialog_cancel);
            final TextView textView = (TextView) dialog.findViewById(R.id.reservationdialog_info);
            final TextView timerTextView = (TextView) dialog.findViewById(R.id.reservationdialog_timer);

            final EstimatedTime estimatedTime = EstimatedTime.FIVE;
            final AtomicReference<String> aExportSystemID = new AtomicReference<String>("");

            // A restored dialog reuses the saved text, id and timeout flag instead of parsing the
            // JSON again; on a fresh dialog processReservation fills aExportSystemID.
            if (savedInstanceState != null) {
                reservationInfoDialogText = savedInstanceState.getString(TEXTVIEWDATA);
                aExportSystemID.set(savedInstanceState.getString(EXPORTSYSTEMID));
                timeout = savedInstanceState.getBoolean(RESERVATIONTIMEOUT);
            } else {
                reservationInfoDialogText = processReservation(getInstance().reservationInfoJson, aExportSystemID);
            }
            setOverlappingReservationsFields(dialog, getInstance().reservationInfoJson);

            exportSystemId = aExportSystemID.get();
            textView.setText(Html.fromHtml(reservationInfoDialogText, new Html.ImageGetter() {

                @Override
                public Drawable getDrawable(String source) {
                    int id;
                    if (source.equals(TOKEN_WHEELCHAIR)) {
                        id = R.drawable.extra1;
                    } else if (source.equals(TOKEN_STRETCHER)) {
                        id = R.drawable.extra5;
                    } else {
                        // Only the wheelchair and stretcher tokens have images; any other source
                        // returns null.
                        id = 0;
                    }
                    if (id != 0) {
                        Drawable d = getResources().getDrawable(id);
                        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                        return d;
                    }
                    return null;
                }
            }, null));

            final CharSequence startText = timerTextView.getText();
            final long timeout_ms = getInstance().timeoutTimestamp.getTime() - (new Date()).getTime();

            // Until the first tick the timer text shows the raw remaining milliseconds.
            timerTextView.setText(Html.fromHtml(startText + " <font color='" + DATETEXTCOLOR + "'>" + timeout_ms + "</font>"));
            btnCancel.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    try {
                        // The decline answer is sent first; the reason dialog opens in finally, so
                        // it appears even when sending fails.
                        getInstance().apeComm.sendReservationAnswer(false, aExportSystemID.get(), estimatedTime);
                    } catch (ApeCommException e) {
                        log.error("Error sending Reservation offer answer decline", e);
                    } finally {
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                        dialog.dismiss();
                        getInstance().createDeclineDialog(aExportSystemID.get());
                    }
                }
            });
            btnOk.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    try {
                        // Restore state to original when the driver accepts the offer.
                        AppGlobals.TDS.setCarState(getInstance().originalState);
                        getInstance().apeComm.sendReservationAnswer(true, aExportSystemID.get(), estimatedTime);
                        ApeAndroid.CloseAllDialogs();
                    } catch (ApeCommException e) {
                        log.error("Error sending Reservation offer answer accept", e);
                    } finally {
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                        dialog.dismiss();
                    }
                }
            });
            // A timer that survives a recreation is not replaced, so the countdown keeps running
            // against the same timeoutTimestamp; its length is the time left until then.
            if (countDownTimer == null) {
                countDownTimer = new CountDownTimer(getInstance().timeoutTimestamp.getTime() - (new Date()).getTime(), 1000) {
                    @Override
                    public void onFinish() {
                        // onFinish can still arrive after another path has nulled the shared
                        // timer; the null check keeps a stale timer from changing the car state.
                        if (countDownTimer != null) {
                            // If reservation dialog timeouts we must restore car state.
                            if (AppGlobals.TDS != null) {
                                // Timeout mapping: an original state of 0, 3 or 7 becomes 2, 9
                                // becomes 1, and any other state is restored unchanged.
                                if (getInstance().originalState == 0 || getInstance().originalState == 3 || getInstance().originalState == 7) {
                                    AppGlobals.TDS.setCarState(2);
                                } else if (getInstance().originalState == 9) {
                                    AppGlobals.TDS.setCarState(1);
                                } else {
                                    AppGlobals.TDS.setCarState(getInstance().originalState);
                                }
                            }

                            // The timeout dialog is shown only when the offer dialog is visible in
                            // the foreground; otherwise timeout is set so onResume shows it once
                            // the fragment comes back.
                            if (dialog != null && dialog.isShowing() && AppGlobals.CheckIfAppOnForeground(dialog.getContext())) {
                                dialog.dismiss();
                                if (!cancelReservationDialog) reservationTimeoutDialog().show();
                            } else {
                                timeout = true;
                            }
                        }
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {

                        // A cancelled CountDownTimer can still deliver a tick that is already
                        // queued, so a null shared timer means stop without touching the UI.
                        if (countDownTimer == null) {
                            // Timer has been stopped elsewhere, nothing to do
                            return;
                        }
                        if (cancelReservationDialog) {
                            // The offer is no longer relevant, so the offer dialog is closed.
                            this.cancel();
                            dialog.dismiss();
                            return;
                        }
                        // Losing the connection ends the offer: the timer is stopped and nulled,
                        // then an OK dialog restores the original state and recreates the
                        // activity.
                        if (!getInstance().apeComm.isConnected()) {
                            if (countDownTimer != null) {
                                this.cancel();
                                countDownTimer = null;
                            }
                            try {
                                final Activity callerActivity = getActivity();
                                ApeAndroid.showDialogOk(
                                        getResources().getString(R.string.received_reservation_no_connection_title),
                                        getResources().getString(R.string.received_reservation_no_connection_text),
                                        callerActivity,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                AppGlobals.TDS.setCarState(getInstance().originalState);
                                                callerActivity.recreate();
                                            }
                                        });
                            } catch (Exception e) {
                                log.error("Error showing reservation offer no connection dialog", e);
                            }
                            dialog.dismiss();
                            return;
                        }

                        // Splits the remaining time for display, for example 125000 ms gives 125
                        // s, 2 min and 5 s, shown as "2min 5s"; under 60 s only seconds are shown.
                        long seconds = millisUntilFinished / 1000;
                        long minutes = seconds / 60;
                        seconds = seconds - minutes * 60;
                        if (minutes > 0) {
                            timerTextView.setText(Html.fromHtml(startText + " <font color='" + DATETEXTCOLOR + "'>" + String.valueOf(minutes) + "min" + " " + seconds + "s</font>"));
                        } else {
                            timerTextView.setText(Html.fromHtml(startText + " <font color='" + DATETEXTCOLOR + "'>" + seconds + "s</font>"));
                        }
                    }
                };
                countDownTimer.start();
            }
            dialogShown = true;
            return dialog;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString(EXPORTSYSTEMID, exportSystemId);
            outState.putString(TEXTVIEWDATA, reservationInfoDialogText);
            outState.putBoolean(RESERVATIONTIMEOUT, timeout);
        }

        @Override
        public void onResume() {
            super.onResume();
            // A timeout or cancellation that happened while paused is applied here; the timeout
            // dialog is shown only when the offer was not cancelled.
            if (timeout || cancelReservationDialog) {
                dismiss();
                if (!cancelReservationDialog) reservationTimeoutDialog().show();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        private JSONObject[] getRoutepointsInOrder(JSONObject request_json) throws JSONException {
            JSONArray jsonarray = request_json.getJSONArray("routepoints");
            JSONObject[] result = new JSONObject[jsonarray.length()];

            for (int i = 0; i < jsonarray.length(); i++)
                result[i] = jsonarray.getJSONObject(i);

            // Route points are sorted by their "order" value ascending; a point missing "order"
            // compares equal, so its position is left to the sort.
            Arrays.sort(result, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject p1, JSONObject p2) {
                    try {
                        if (p1.getInt("order") < p2.getInt("order")) {
                            return -1;
                        } else if (p1.getInt("order") == p2.getInt("order")) {
                            return 0;
                        } else if (p1.getInt("order") > p2.getInt("order")) {
                            return 1;
                        }
                    } catch (JSONException e) {
                        log.error("Error getting routepoint order", e);
                    }
                    return 0;
                }
            });

            return result;
        }

        private List<Pair<String, String>> getAllowedFees(JSONObject request_json) throws JSONException {
            List<Pair<String, String>> feesList = new ArrayList<Pair<String, String>>();
            if (request_json.has("allowedFeeTypes")) {
                JSONArray jsonarray = request_json.getJSONArray("allowedFeeTypes");
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject jsonFeeObject = jsonarray.getJSONObject(i);
                    // Only extra fee types are shown
                    if (jsonFeeObject.getString("tmFeeTypeId").contains("extra")) {
                        feesList.add(new Pair<String, String>(jsonFeeObject.getString("tmFeeTypeId"), jsonFeeObject.getString("feeLabel")));
                    }
                }
            }

            return feesList;
        }

        private ArrayList<Integer> getEquipmentRequirements(JSONObject request_json) throws JSONException {
            ArrayList<Integer> requirementList = new ArrayList<Integer>();
            JSONArray jsonArray = request_json.getJSONArray("equipmentRequirements");

            for (int i = 0; i < jsonArray.length(); i++) {
                // The cast throws unless every requirement is an integer; the caller catches this
                // and drops that route point's equipment line.
                Integer jsonObject = (Integer) jsonArray.get(i);
                requirementList.add(jsonObject);
            }

            return requirementList;
        }

        private String processReservation(String request_text, AtomicReference<String> aExportSystemID) {
            StringBuilder resultText = new StringBuilder();
            // Quick info
            try {

                JSONObject request_json = new JSONObject(request_text);
                aExportSystemID.set(request_json.getString("exportSystemId"));
                String infoText = request_json.optString("info", null);
                JSONObject infotext_json;
                JSONObject[] routepoints_ordered = getRoutepointsInOrder(request_json);

                final SimpleDateFormat src_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                final SimpleDateFormat dest_format = new SimpleDateFormat("HH:mm (dd.MM.yyyy)");
                final Pattern countPattern = Pattern.compile("[\\d\\s]*,");
                String strippedaddress = "";

                for (int i = 0; i < routepoints_ordered.length; i++) {
                    JSONObject infotext_a = routepoints_ordered[i];
                    int strippedcc = 0;
                    ArrayList<Integer> equipmentRequirements;

                    try {
                        resultText.append((i+1) + ". ");
                        // Type 0 is a pick-up, and any other type is a drop-off.
                        if (infotext_a.get("type").equals(0))
                            resultText.append(getResources().getString(R.string.customerlist_pick_up));
                        else
                            resultText.append(getResources().getString(R.string.customerlist_drop_off));
                        resultText.append(" <font color='#ff6a00'>");
                        java.util.Date dd = src_format.parse(infotext_a.getString("time"));
                        resultText.append(dest_format.format(dd) + "</font>");
                        resultText.append("<br> ");
                        strippedaddress = infotext_a.getString("addressReadable");
                    } catch (JSONException e) {
                        log.error("Error parsing reservation json", e);
                        // Build the address from street, street number and city instead
                        try {
                            strippedaddress = infotext_a.getString("street");
                            if (!infotext_a.getString("streetnumber").equals(""))
                                strippedaddress = countPattern.matcher(strippedaddress).replaceFirst(" " + infotext_a.getString("streetnumber") + ",");
                            if (!infotext_a.getString("city").equals(""))
                                strippedaddress = strippedaddress.replaceAll(" [\\S,]*$", " " + infotext_a.getString("city"));
                        } catch (JSONException e1) {
                            log.error("Error parsing reservation json", e1);
                        }
                    }
                    resultText.append(strippedaddress);

                    try {
                        // A negative count is shown as positive; strippedaddress is reused to hold
                        // the count text.
                        strippedcc = Math.abs(infotext_a.getInt("customerCount"));
                        strippedaddress = strippedcc + "";
                        resultText.append("<br>");
                        resultText.append("<font color='#DDDDDD'><small>");
                        if (infotext_a.getInt("type") == 0) {
                            resultText.append( getResources().getString(R.string.received_reservation_customer_count) + " " + strippedaddress );
                        } else {
                            resultText.append( getResources().getString(R.string.received_reservation_customer_count_dropoff) + " " + strippedaddress );
                        }
                        resultText.append("</small></font>");
                    } catch (Exception e) {
                        log.error("Error parsing reservation json", e);
                    }

                    try {
                        equipmentRequirements = getEquipmentRequirements(infotext_a);
                        if (!equipmentRequirements.isEmpty()) {
                            boolean firstToken = true;
                            resultText.append("<br>");
                            resultText.append("<font color='#DDDDDD'><small>");
                            resultText.append(" ");
                            resultText.append(getResources().getString(R.string.received_reservation_token));
                            resultText.append(" ");

                            for (Integer requirement : equipmentRequirements) {
                                if (!firstToken) {
                                    resultText.append(", ");
                                } else
                                    firstToken = false;
                                switch (requirement) {
                                    case 1:
                                        resultText.append("<img src=\"" + TOKEN_WHEELCHAIR + "\">");
                                        break;
                                    case 2:
                                        resultText.append("<img src=\"" + TOKEN_STRETCHER + "\">");
                                        break;
                                    case 3:
                                        resultText.append(getResources().getString(R.string.token_stairclimber));
                                        break;
                                    case 4:
                                        resultText.append(getResources().getString(R.string.token_sedan));
                                        break;
                                    case 5:
                                        resultText.append(getResources().getString(R.string.token_animal));
                                        break;
                                    case 6:
                                        resultText.append(getResources().getString(R.string.token_van));
                                        break;
                                    default:
                                        resultText.append(getResources().getString(R.string.token_unknown));
                                        break;
                                }
                            }
                            resultText.append("</small></font>");
                        }
                    } catch (Exception e) {
                        log.error("Error parsing reservation json", e);
                    }

                    try {
                        infotext_json = routepoints_ordered[i];
                        String routepointinfoText = infotext_json.optString("info", null);
                        if (routepointinfoText != null && !routepointinfoText.trim().isEmpty()) {
                            resultText.append("<font color='#DDDDDD'><small>");
                            resultText.append("<br/>" + getString(R.string.additional_info) + ": " + routepointinfoText + "</small></font>");
                        }
                    } catch (Exception e) {
                        log.error("Error parsing reservation json", e);
                    }
                    resultText.append("<br/><br/>");
                }

                final List<Pair<String, String>> allowedFees = getAllowedFees(request_json);
                int extraFeesAdded = 0;

                if (infoText != null && !infoText.trim().isEmpty()) {
                    resultText.append(getString(R.string.reservation_offer_additional_info) + ": " + infoText + "<br/><br/>");
                }
                // With no allowed fees a colour font tag is still opened but, since extraFeesAdded
                // stays 0, never closed.
                if (allowedFees.size() < 1) {
                    resultText.append(getString(R.string.received_reservation_extra_fee_allowed_none) + "<br/>");
                    resultText.append("<font color='" + DATETEXTCOLOR + "'> ");
                }
                for (final Pair<String, String> allowedFee : allowedFees) {
                    if (extraFeesAdded == 0) {
                        resultText.append(getString(R.string.received_reservation_extra_fee_allowed) + "<br/>");
                        resultText.append("<font color='" + DATETEXTCOLOR + "'> ");
                        extraFeesAdded = 1;
                    }
                    switch (allowedFee.first) {
                        case "extra1":
                            resultText.append(getString(R.string.received_reservation_extra1_fee) + "<br/>");
                            break;
                        case "extra2":
                            resultText.append(getString(R.string.received_reservation_extra2_fee) + "<br/>");
                            break;
                        case "extra3":
                            resultText.append(getString(R.string.received_reservation_extra3_fee) + "<br/>");
                            break;
                        case "extra4":
                            resultText.append(getString(R.string.received_reservation_extra4_fee) + "<br/>");
                            break;
                        case "extra5":
                            resultText.append(getString(R.string.received_reservation_extra5_fee) + "<br/>");
                            break;
                        default:
                            resultText.append(allowedFee.second + "<br/>");
                            break;
                    }
                }
                if (extraFeesAdded != 0) {
                    resultText.append("</font> ");
                    resultText.append("<br/>");
                }

                if (!request_json.isNull("price")) {
                    double price = request_json.getDouble("price");
                    // A null or zero price is not shown; a non-zero price uses two decimals, for
                    // example 12.5 shows as 12.50.
                    if (price != 0) {
                        resultText.append(getString(R.string.price_reservation) + " " + String.format("%.2f", price) + " " + getString(R.string.currency) + "<br/>");
                    }
                }
            } catch (ParseException e) {
                log.error("Error parsing reservation json", e);
            } catch (JSONException e) {
                log.error("Error parsing reservation json", e);
            }

            return resultText.toString();

        }

        private void setOverlappingReservationsFields(Dialog dialog, String request_text) {
            Cursor cr = null;
            LinearLayout overlappingGroup = (LinearLayout) dialog.findViewById(R.id.offer_closest_reservations);
            try {
                JSONObject object = new JSONObject(request_text);

                SimpleDateFormat src_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                SimpleDateFormat sqliteFormatter = ApeFormat.sqlDateTimeFormat();
                SimpleDateFormat dest_format = new SimpleDateFormat("HH:mm (dd.MM.yyyy)");

                StringBuilder htmlString = new StringBuilder();
                htmlString.append("<big>");
                htmlString.append(getString(R.string.reservation_overlapping_title, 10, AppGlobals.getDefaultComm().getSessionInfo().CarRegNumber));
                htmlString.append("</big><br><br>");

                // Previous and next reservations are searched within 10 hours of the offer
                String reservationStartTime = sqliteFormatter.format(src_format.parse(object.getString("starttime")));
                // Despite the 1h and 2h names, both windows reach 10 hours, 36 000 000 ms, before
                // the start and after the end.
                String reservationStartTime1h = sqliteFormatter.format(new Date(src_format.parse(object.getString("starttime")).getTime() - 1000L * 60 * 60 * 10));
                String reservationEndTime = sqliteFormatter.format(src_format.parse(object.getString("endtime")));
                String reservationEndTime2h = sqliteFormatter.format(new Date(src_format.parse(object.getString("endtime")).getTime() + 1000L * 60 * 60 * 10));

                boolean hasOverlap = false;
                try {


                    cr = AppGlobals.Database.getReservationOverlaps("", reservationStartTime, reservationEndTime);

                    cr.moveToFirst();

                    while (!cr.isAfterLast()) {

                        String reservationName = cr.getString(0);

                        String startTime = cr.getString(1);
                        String endTime = cr.getString(2);

                        startTime = dest_format.format(sqliteFormatter.parse(startTime));
                        endTime = dest_format.format(sqliteFormatter.parse(endTime));

                        String exportSysId = cr.getString(3);

                        // Create overlap text
                        htmlString.append("<font color='#ff6a00'>" + getString(R.string.reservation_overlap_reservation) + "</font> " + reservationName + "<br>");
                        htmlString.append("\t<font color='#ff6a00'>" + getString(R.string.reservation_overlapping_reservation_start) + "</font> " + startTime + "<br>");
                        htmlString.append("\t<font color='#ff6a00'>" + getString(R.string.reservation_overlapping_reservation_stop) + "</font> " + endTime + "<br>");
                        Cursor crAdd = null;
                        Cursor crAdd2 = null;
                        // Address of the first route point
                        String sql = "SELECT routepoints_address_readable FROM vehicle_reservations_routepoints WHERE reservations_export_system_id = ? ORDER BY routepoints_order ASC LIMIT 1";
                        try {
                            crAdd = AppGlobals.Database.getDatabase().rawQuery(sql, new String[]{String.valueOf(exportSysId)});
                            crAdd.moveToFirst();
                            if (!crAdd.isAfterLast()) {
                                String address = crAdd.getString(0);
                                htmlString.append("\t<font color='#ff6a00'>" + getString(R.string.reservation_overlapping_reservation_start_address) + "</font> " + address + "<br>");
                            }
                        } catch (Exception ex) {
                            log.error("Error while writing overlap start address to offer", ex);
                        } finally {
                            if (crAdd != null) crAdd.close();
                        }

                        // Address of the last route point
                        sql = "SELECT routepoints_address_readable FROM vehicle_reservations_routepoints WHERE reservations_export_system_id = ? ORDER BY routepoints_order DESC LIMIT 1";
                        try {
                            crAdd2 = AppGlobals.Database.getDatabase().rawQuery(sql, new String[]{String.valueOf(exportSysId)});
                            crAdd2.moveToFirst();
                            if (!crAdd2.isAfterLast()) {
                                String address = crAdd2.getString(0);
                                htmlString.append("\t<font color='#ff6a00'>" + getString(R.string.reservation_overlapping_reservation_stop_address) + "</font> " + address + "<br>");
                            }
                        } catch (Exception e) {
                            log.error("Error while writing overlap end address to offer", e);
                        } finally {
                            if (crAdd2 != null) crAdd2.close();
                        }
                        cr.moveToNext();
                        hasOverlap = true;
                    }

                } catch (Exception e) {
                    log.error("Error while writing overlap to offer", e);
                } finally {
                    if (cr != null) cr.close();
                    cr = null;
                }

                if (hasOverlap) {
                    htmlString.append("<br>");
                }

                // - Previous reservation -
                String nextPrevReservationSql = "SELECT reservations_name, reservations_endtime, reservations_export_system_id FROM vehicle_reservations WHERE reservations_endtime <= '" + reservationStartTime + "' AND reservations_endtime >= '" + reservationStartTime1h + "' AND reservations_state != 2 AND reservations_state != 9 ORDER BY reservations_endtime DESC LIMIT 1";
                String previousRes = "";
                String nextRes = "";
                try {
                    cr = AppGlobals.Database.getDatabase().rawQuery(nextPrevReservationSql, null);
                    cr.moveToFirst();

                    if (cr.isAfterLast()) {
                        // No previous reservation
                        htmlString.append("<font color='#ff6a00'>" + getString(R.string.reservation_previous_reservations) + "</font> " + getString(R.string.reservation_previous_reservations_none) + "<br>");
                    } else {
                        // Show that previous reservation exists
                        String name = cr.getString(0);
                        String dtime = cr.getString(1);
                        previousRes = cr.getString(2);
                        dtime = dest_format.format(sqliteFormatter.parse(dtime));
                        cr.close();
                        cr = null;
                        htmlString.append("<font color='#ff6a00'>" + getString(R.string.reservation_previous_reservations) + "</font> " + name + "<br>" );
                        htmlString.append("\t<font color='#ff6a00'>" + getString(R.string.reservation_overlapping_reservation_stop) + "</font> " + dtime + "<br>");

                        cr = AppGlobals.Database.getDatabase().rawQuery("SELECT routepoints_address_readable FROM vehicle_reservations_routepoints WHERE reservations_export_system_id = ? ORDER BY routepoints_order DESC LIMIT 1", new String[]{String.valueOf(previousRes)});
                        cr.moveToFirst();
                        if (!cr.isAfterLast()) {
                            String address = cr.getString(0);
                            htmlString.append("\t<font color='#ff6a00'>" + getString(R.string.reservation_overlapping_reservation_stop_address) + "</font> " + address + "<br>");
                        }
                    }
                } catch (Exception e) {
                    log.error("Error while writing before reservation to offer", e);
                } finally {
                    if (cr != null) cr.close();
                    cr = null;
                    // The next-reservation query is built in finally so it is ready even when the
                    // previous-reservation lookup fails.
                    nextPrevReservationSql = "SELECT reservations_name, reservations_starttime, reservations_export_system_id FROM vehicle_reservations WHERE reservations_starttime >= '" + reservationEndTime + "' AND reservations_starttime <= '" + reservationEndTime2h + "' AND reservations_state != 2 AND reservations_state != 9 ORDER BY reservations_starttime ASC LIMIT 1";
                }

                // - Next reservation -
                try {
                    cr = AppGlobals.Database.getDatabase().rawQuery(nextPrevReservationSql, null);
                    cr.moveToFirst();
                    htmlString.append("<br>");
                    if (cr.isAfterLast()) {
                        // No next reservation
                        htmlString.append("<font color='#ff6a00'>" + getString(R.string.reservation_next_reservations) + "</font> " + getString(R.string.reservation_previous_reservations_none) + "<br>");
                    } else {
                        // Show that next reservation exists
                        String name = cr.getString(0);
                        String dtime = cr.getString(1);
                        nextRes = cr.getString(2);
                        dtime = dest_format.format(sqliteFormatter.parse(dtime));
                        cr.close();
                        cr = null;
                        htmlString.append("<font color='#ff6a00'>" + getString(R.string.reservation_next_reservations) + "</font> " + name + "<br>");
                        htmlString.append("\t<font color='#ff6a00'>" + getString(R.string.reservation_overlapping_reservation_start) + "</font> " + dtime + "<br>");
                        cr = AppGlobals.Database.getDatabase().rawQuery("SELECT routepoints_address_readable FROM vehicle_reservations_routepoints WHERE reservations_export_system_id = ? ORDER BY routepoints_order ASC LIMIT 1", new String[]{String.valueOf(nextRes)});
                        cr.moveToFirst();
                        if (!cr.isAfterLast()) {
                            String address = cr.getString(0);
                            htmlString.append("\t<font color='#ff6a00'>" + getString(R.string.reservation_overlapping_reservation_start_address) + "</font> " + address + "<br>");
                        }
                    }
                } catch (Exception e) {
                    log.error("Error while writing after reservation to offer", e);
                } finally {
                    if (cr != null) cr.close();
                    cr = null;
                }

                // set to view
                if (htmlString.length() < 5) {
                    overlappingGroup.setVisibility(View.GONE);
                } else {
                    overlappingGroup.setVisibility(View.VISIBLE);
                    ((TextView) dialog.findViewById(R.id.reservationdialog_overlapping)).setText(Html.fromHtml(htmlString.toString()));
                }
            } catch (Exception e) {
                log.error("Error getting previous and next overlapping reservations", e);
            } finally {
                if (cr != null) cr.close();
            }
        }
    }

    public void reservationModified(final BaseActivity baseActivity, final String errMsg, String exportSystemId) {
        try {
        if (isReservationOfferActive()) {
            final ReservationOfferFragment activeFragment = reservationOfferFragment;
            // A notice for a different or unknown reservation leaves the current offer alone and
            // only shows errMsg, if there is one.
            if (exportSystemId == null || !activeFragment.getExportSystemId().equals(exportSystemId)) {
                // Reservation currently on is not same we got the notice about
                if (errMsg == null) {
                    // No error message also so we just continue and do nothing
                    return;
                }
                // Since we got error message we should show it
                try {
                    if (!AppGlobals.CheckIfAppOnForeground(baseActivity)) {
                        this.notificationManager = ApeAndroid.createNotification(baseActivity, this.notificationManager, NOTIFICATIONIDERROR, 1, baseActivity.getResources().getText(R.string.received_reservation_error_modification_title).toString(), errMsg);
                        reservationErrorThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean interrupted = Thread.currentThread().isInterrupted();
                                while (!AppGlobals.CheckIfAppOnForeground(baseActivity) && !interrupted) {
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        log.error("Error thread error", e);
                                        break;
                                    }
                                    interrupted = Thread.currentThread().isInterrupted();
                                }
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    log.error("Error thread error", e);
                                }
                                notificationManager.cancel(NOTIFICATIONIDERROR);
                            }
                        });
                        reservationErrorThread.setName("reservationErrorThread");
                        reservationErrorThread.start();
                    } else {
                        // display error toast
                        baseActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    android.media.Ringtone r = RingtoneManager.getRingtone(baseActivity, notification);
                                    r.play();
                                    Toast.makeText(baseActivity, errMsg, Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    log.error("Error displaying reservation modification toast", e);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    log.error("Error displaying reservation modification toast", e);
                }
                return;

            }
            // Got the same export system id, so we'll start destroying procedure for reservation dialog
            if (isReservationOfferActive() && reservationOfferFragment.isVisible()) reservationOfferFragment.dismissAllowingStateLoss();
            reservationOfferFragment.Reset();
            cancelReservationDialog = true;
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            // Restore original car state for driver.
            AppGlobals.TDS.setCarState(getInstance().originalState);
        } else {
            // Current reservation offer not active: we will check what kind of reservation offer is just opened?
            if (activeThread != null && activeThread.isAlive()) {
                final JSONObject reservationInfoJson = new JSONObject(getInstance().reservationInfoJson);
                if (reservationInfoJson.getString("exportSystemId").equals(exportSystemId)) {
                    // Same reservation so we also request notification balloon to be closed as reservation has been changed or cancelled
                    cancelReservationDialog = true;
                    AppGlobals.TDS.setCarState(getInstance().originalState);
                }
            } else {
                cancelReservationDialog = true;
            }
        }
        if (errMsg != null) {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            if (reservationErrorThread != null && reservationErrorThread.isAlive()) {
                reservationErrorThread.interrupt();
            }
            // Show the error as a notification in background or as a dialog in foreground

            if (!AppGlobals.CheckIfAppOnForeground(baseActivity)) {
                this.notificationManager = ApeAndroid.createNotification(baseActivity, this.notificationManager, NOTIFICATIONIDERROR, 1, baseActivity.getResources().getText(R.string.received_reservation_error_modification_title).toString(), errMsg);
                reservationErrorThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean interrupted = Thread.currentThread().isInterrupted();
                        while (!AppGlobals.CheckIfAppOnForeground(baseActivity) && !interrupted) {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                log.error("Error thread error", e);
                                interrupted = true;
                                break;
                            }
                            interrupted = Thread.currentThread().isInterrupted();
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            log.error("Error thread error", e);
                            interrupted = true;
                        }
                        notificationManager.cancel(NOTIFICATIONIDERROR);
                        // The foreground dialog is shown only when the wait finished normally and
                        // the offer was cancelled; an interrupted thread shows nothing.
                        if (!interrupted && cancelReservationDialog) {
                            baseActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    ReservationOffer.this.notificationManager.cancel(NOTIFICATIONIDRESERVATION);
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(baseActivity);
                                    dialog.setMessage(errMsg);
                                    dialog.setCancelable(false);
                                    dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dlg, int which) {
                                            dlg.dismiss();
                                            ApeAndroid.CloseAllDialogs();
                                            baseActivity.recreate();
                                        }
                                    });
                                    if (alertDialog != null && alertDialog.isShowing()) {
                                        alertDialog.dismiss();
                                    }
                                    alertDialog = dialog.create();
                                    alertDialog.show();
                                }
                            });
                        }
                    }
                });
                reservationErrorThread.setName("reservationErrorThread");
                reservationErrorThread.start();

            } else {

                baseActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        android.media.Ringtone r = RingtoneManager.getRingtone(baseActivity, notification);
                        r.play();
                        AlertDialog.Builder dialog = new AlertDialog.Builder(baseActivity);
                        dialog.setMessage(errMsg);
                        dialog.setCancelable(false);
                        dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                dlg.dismiss();
                                ApeAndroid.CloseAllDialogs();
                                baseActivity.recreate();
                            }
                        });
                        alertDialog = dialog.create();
                        alertDialog.show();
                    }
                });
            }
        }
        } catch (Exception e) {
            log.error("Reservation error dialog error", e);
        }
    }

    public void errorReceived(final BaseActivity baseActivity, final JSONObject exportSystemIdJson) {
        try {
            String error = "";
            // The locked-for-modification message selects the first text pair; any other message
            // uses the generic text. Both include the reservation name.
            if (exportSystemIdJson.getString("errorMessage").equals("Reservation has been locked for modification")) {
                error = baseActivity.getResources().getText(R.string.received_reservation_error_modification_1a) + " '" + exportSystemIdJson.get("name") + "' "
                        + baseActivity.getResources().getText(R.string.received_reservation_error_modification_1b);
            } else {
                error = baseActivity.getResources().getText(R.string.received_reservation_error_modification_2) + " '" + exportSystemIdJson.get("name") + "'.";
            }
            final String errMsg = error;
            reservationModified(baseActivity, errMsg, exportSystemIdJson.get("exportSystemId").toString());
        } catch (Exception e) {
            log.error("Reservation error dialog error", e);
        }
    }

    public boolean isReservationOfferActive() {
        // Active means a countdown timer is running; every path that ends an offer nulls
        // countDownTimer, so this turns false as soon as the offer is answered, times out or is
        // cancelled.
        return reservationOfferFragment != null && countDownTimer != null;
    }

    public Activity getReservationActivity() {
        return reservationOfferFragment.getActivity();
    }

    public void recreateReservationOfferFragment(FragmentManager fragmentManager) {
        // Any current dialog and timer are dropped first, so the new fragment starts a fresh
        // countdown in onCreateDialog.
        if (isReservationOfferActive() && reservationOfferFragment.isVisible()) reservationOfferFragment.dismiss();
        reservationOfferFragment.Reset();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        reservationOfferFragment = new ReservationOfferFragment();
        log.debug("Recreate reservation dialog");
        reservationOfferFragment.setCancelable(false);
        reservationOfferFragment.show(fragmentManager, "reservation_offer");
    }

    private class ReservationThread implements Runnable {
        @Override
        public void run() {
            try {
                boolean interrupted = Thread.currentThread().isInterrupted();
                // Polls every 200 ms until the app is in the foreground, the thread is interrupted
                // or the offer is cancelled; a cancelled offer must not pop a dialog when the
                // driver returns.
                while (!AppGlobals.CheckIfAppOnForeground(baseActivity) && !interrupted && !cancelReservationDialog) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        log.error("reservationThread error", e);
                        interrupted = true;
                        break;
                    }
                    interrupted = Thread.currentThread().isInterrupted();
                }
                log.debug("Reservation dialog thread " + cancelReservationDialog + " " + interrupted);
                if (interrupted || cancelReservationDialog) return;
                boolean retry = true;
                while (retry) {
                    try {
                        log.debug("Show reservation dialog from thread");
                        if (!BaseActivity.fragmentManager.isDestroyed()) {
                            if (reservationOfferFragment != null) {
                                if (reservationOfferFragment.isVisible()) reservationOfferFragment.dismissAllowingStateLoss();
                                reservationOfferFragment.Reset();
                            }
                            reservationOfferFragment = new ReservationOfferFragment();
                            dialogShown = false;
                            reservationOfferFragment.setCancelable(false);
                            reservationOfferFragment.show(BaseActivity.fragmentManager, "reservation_offer");
                            // The fragment sets dialogShown from onCreateDialog; after a one
                            // second wait a still-false flag means the show never reached
                            // onCreateDialog, so the loop shows a fresh fragment again.
                            Thread.sleep(1000);
                            if (dialogShown) return;
                            // Dialog was not shown yet, try again right away
                            continue;
                        }
                    } catch (Exception e) {
                        log.error("Error creating reservation fragment", e);
                    }
                    // Reached when the fragment manager is destroyed or showing threw; waits half
                    // a second and keeps retrying until the thread is interrupted.
                    Thread.sleep(500);
                    retry = !Thread.currentThread().isInterrupted();
                }
            } catch (Exception e) {
                log.error("Error reservation thread", e);
            }
        }
    }

    public enum EstimatedTime {FIVE, TEN, FIFTEEN, OVERFIFTEEN}
}
