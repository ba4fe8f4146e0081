/*
 * Shows a driver's account report, a fuel card report or the fee table as monospaced text, and
 * lets account and fee text be printed on a receipt printer or queued as an email. The two date
 * fields hold dates in the display format (sdf2), edited through date picker dialogs, and are
 * converted to the SQL format (sdf) only when a request is sent. For the account report,
 * onGetInfoClicked registers a handler on the chosen ApeComm before sending the request; the
 * handler builds the text and applies every view change through View.post. The print and email
 * buttons start disabled and get listeners bound to the newest text only after an account or fee
 * text is built successfully.
 */
package fi.dallatra.ape;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.comm.ApeCommMsg;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.printer.ReceiptFormatter;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class AccountViewerActivity extends BaseActivity{

	/**
	 * Holds the most recently opened picker; each open creates a new dialog and replaces it.
	 */
	private DatePickerDialog datePicker;
	/**
	 * Shared by both pickers: it is seeded from the field being edited, so if parsing fails it
	 * keeps whatever date it last held.
	 */
	private Calendar calendar;
	/**
	 * SQL-style format used only for the dates sent to the server; sdf2 is the display format used
	 * for the date fields.
	 */
	private SimpleDateFormat sdf;
	private SimpleDateFormat sdf2;
	private TextView startDateValue;
	private TextView endDateValue;
	private TextView accountInfo;
	private EditText pinField;
	private Button printButton;
	private Button emailButton;

	private TextView serverLabel;
	private Spinner serverSpinner;

	private InputMethodManager imm;

	/**
	 * Two columns: label left-justified and padded to 20 characters, value right-justified in 8,
	 * then the platform line separator; lformat writes one whole line.
	 */
	String format = "%-20s %8s%n";
	String lformat = "%s%n";
	NumberFormat moneyf = ApeFormat.moneyFormat();
	NumberFormat kmf = ApeFormat.kilometerFormat();

	/**
	 * DatePicker months are zero-based, so month + 1 is used: day 5, month 0, year 2024 becomes
	 * "5.1.2024", which is parsed and formatted again with sdf2 so the field always shows sdf2's
	 * own form. A string sdf2 cannot parse is only logged and leaves the field unchanged.
	 */
	private OnDateSetListener startDatePickerListener = new OnDateSetListener()
	{

		public void onDateSet(DatePicker view, int selectedYear,
							  int selectedMonth, int selectedDay)
		{
			try
			{
				Date dateStr = sdf2.parse(String.valueOf(selectedDay) + "." + String.valueOf(selectedMonth+1) + "." + String.valueOf(selectedYear));
				startDateValue.setText(sdf2.format(dateStr));
			} catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
	};
	/**
	 * Same conversion as the start listener, but writes to the end date field.
	 */
	private  OnDateSetListener endDatePickerListener = new OnDateSetListener()
	{

		public void onDateSet(DatePicker view, int selectedYear,
							  int selectedMonth, int selectedDay)
		{
			try
			{
				Date dateStr = sdf2.parse(String.valueOf(selectedDay) + "." + String.valueOf(selectedMonth+1) + "." + String.valueOf(selectedYear));
				endDateValue.setText(sdf2.format(dateStr));
			} catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * Seeding the calendar from the shown text makes the dialog open on the current start date.
	 * The dialog cannot be cancelled, so it closes only through its buttons.
	 */
	private void openStartDatePicker()
	{
		try
		{
			Date date = sdf2.parse(startDateValue.getText().toString());
			calendar.setTime(date);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		datePicker = new DatePickerDialog(this, startDatePickerListener,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		datePicker.setCancelable(false);
		datePicker.setTitle(this.getString(R.string.choose_start_date));
		datePicker.show();
	}

	/**
	 * Same as openStartDatePicker, but seeded from and writing to the end date.
	 */
	private void openEndDatePicker()
	{
		try
		{
			Date date = sdf2.parse(endDateValue.getText().toString());
			calendar.setTime(date);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		datePicker = new DatePickerDialog(this, endDatePickerListener,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		datePicker.setCancelable(false);
		datePicker.setTitle(this.getString(R.string.choose_end_date));
		datePicker.show();
	}

	/**
	 * A touch-down outside the focused EditText clears focus, hides the keyboard and hides the
	 * cursor; a touch inside shows the cursor again. The event is always passed on to super, so
	 * normal dispatch still happens.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if ( v instanceof EditText) {
				Rect outRect = new Rect();
				v.getGlobalVisibleRect(outRect);
				if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
					v.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					((EditText)v).setCursorVisible(false);

				} else {
					((EditText)v).setCursorVisible(true);
				}
			}
		}
		return super.dispatchTouchEvent( ev );
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_viewer);

		// Both date fields start at today, formatted with sdf2.
		calendar = Calendar.getInstance();
		sdf = ApeFormat.sqlDateFormat();
		sdf2 = ApeFormat.dateFormat();

		startDateValue = (TextView) findViewById(R.id.account_startdate_value);
		endDateValue = (TextView) findViewById(R.id.account_enddate_value);

		accountInfo = (TextView) findViewById(R.id.account_infofield);
		accountInfo.setTypeface(Typeface.MONOSPACE);

		pinField = (EditText) findViewById(R.id.account_pin_value);

		printButton = (Button) findViewById(R.id.account_print_button);
		printButton.setEnabled(false);

		emailButton = (Button) findViewById(R.id.account_email_button);
		emailButton.setEnabled(false);

		serverLabel = (TextView) findViewById(R.id.account_servertext);
		serverSpinner = (Spinner)findViewById(R.id.account_serverspinner);

		imm = (InputMethodManager)
				getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(pinField.getWindowToken(),0);

		// Create serverlist only if there are more than one
		if(AppGlobals.Comm.size() < 2) {
			serverLabel.setVisibility(View.GONE);
			serverSpinner.setVisibility(View.GONE);
		} else {
			ArrayList<String> servers = new ArrayList<String>();

			for (ApeComm comm : AppGlobals.Comm.values()) {
				servers.add(comm.getCommName());
			}

			ArrayAdapter<String> serverArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_day, servers);
			serverSpinner.setAdapter(serverArrayAdapter);
		}

		startDateValue.setText(sdf2.format(new Date()));
		startDateValue.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				openStartDatePicker();
			}
		});

		endDateValue.setText(sdf2.format(new Date()));
		endDateValue.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				openEndDatePicker();
			}
		});

		this.getActionBar().setDisplayHomeAsUpEnabled(true);

		// If fuelCard is enabled
		findViewById(R.id.account_polttoaine).setEnabled(AppGlobals.Conf.optBoolean("enableFuelCard"));

		//Testing!!!
		try {
			Date date = sdf2.parse(startDateValue.getText().toString());
			Log.d("testi", sdf.format(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks the comm by the spinner's server name, or the default comm when nothing is selected.
	 * The user and session ids always come from the default comm. The handler must be set before
	 * getAccountReport is called, because the reply arrives through it.
	 */
	public void onGetInfoClicked(final View view) throws ApeCommException {
		imm.hideSoftInputFromWindow(pinField.getWindowToken(), 0);
		accountInfo.setText("Haetaan tietoja...");

		ApeComm tmpComm;

		if(serverSpinner.getSelectedItem() != null) {
			tmpComm = AppGlobals.Comm.get(serverSpinner.getSelectedItem().toString());
		} else {
			tmpComm = AppGlobals.getDefaultComm();
		}

		// Each value is read from the first element with the given tag name. A missing tag makes
		// item(0) null, and a non-numeric value makes Double.valueOf throw; both land in the catch
		// below, which shows the raw XML instead.
		tmpComm.setAccountReporthandler(new IApeCommHandler() {

			public void handleAccountReport(final String reportXml) {

				try
				{
					Document doc = AppGlobals.AFS.readXmlDocument(reportXml);

					// Final so that the print and email listeners created later capture this exact
					// text.
					final StringBuilder sb = new StringBuilder();

					sb.append(String.format(lformat, "TILITYSRAPORTTI\n"));
					sb.append(String.format(format, "Kuljettaja", AppGlobals.getDefaultComm().getSessionInfo().UserId));
					sb.append(String.format(lformat, doc.getElementsByTagName("kuljettaja_nimi").item(0).getTextContent()));
					sb.append(String.format(format, "Alku", startDateValue.getText().toString()));
					sb.append(String.format(format, "Loppu", endDateValue.getText().toString()));
					sb.append(String.format(lformat, "\nKILOMETRIT"));
					sb.append(String.format(format, "Tuottamaton", kmf.format(Double.valueOf(doc.getElementsByTagName("tuottamattomat").item(0).getTextContent()))));
					sb.append(String.format(format, "Tuottava", kmf.format(Double.valueOf(doc.getElementsByTagName("tuottavat").item(0).getTextContent()))));
					sb.append(String.format(format, "Oma-ajo", kmf.format(Double.valueOf(doc.getElementsByTagName("omaajo").item(0).getTextContent()))));
					sb.append(String.format(lformat, "\nTILITETTÄVÄÄ"));
					sb.append(String.format(format, "Käteinen", moneyf.format(Double.valueOf(doc.getElementsByTagName("kateiset").item(0).getTextContent()))));
					sb.append(String.format(format, "Kortit", moneyf.format(Double.valueOf(doc.getElementsByTagName("korttimaksut").item(0).getTextContent()))));
					sb.append(String.format(format, "Laskutus", moneyf.format(Double.valueOf(doc.getElementsByTagName("laskutukset").item(0).getTextContent()))));
					sb.append(String.format(lformat, "------------------------------------"));
					sb.append(String.format(format, "Yhteensä", moneyf.format(Double.valueOf(doc.getElementsByTagName("brutto").item(0).getTextContent()))));
					sb.append(String.format(format, "Summa ALV 0%", moneyf.format(Double.valueOf(doc.getElementsByTagName("netto").item(0).getTextContent()))));

					// post runs the update on the UI thread, whichever thread calls the handler.
					accountInfo.post(new Runnable()
					{
						public void run()
						{
							accountInfo.setText(sb);
						}
					});

					// Rebinds the print listener, replacing any listener from an earlier report.
					// The formatter is chosen from the configured printer model; an IOException is
					// logged and shown as an error dialog.
					printButton.post(new Runnable() {
						public void run() {
							printButton.setEnabled(true);
							printButton.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									ReceiptFormatter rfmt;
									try {
										rfmt = ReceiptFormatter.getForModel(
												AppGlobals.Conf.optString("BT.Printer.Model"));
										rfmt.feed(1);   // A bit less paper at the start
										rfmt.load(sb.toString());
										rfmt.feed(3);   // Feed x empty rows
										rfmt.sendToPrinter(AppGlobals.Printer);
									} catch (IOException e) {
										LogManager.getLogger("AccountViewerActivity").error("Print receipt", e);
										ApeAndroid.showDialogOk(R.string.error_title,
												R.string.printer_bt_error,
												AccountViewerActivity.this);
									}
								}
							});
						}
					});

					// Passing true means the activity finishes once the email has been queued.
					emailButton.post(new Runnable(){
						public void run() {
							emailButton.setEnabled(true);
							emailButton.setOnClickListener(new OnClickListener(){

								@Override
								public void onClick(View v) {
									sendEmail(true, sb.toString(), "Tilitysraportti");
								}
							});
						}
					});

				}
				catch (Exception e)
				{
					// On any failure the raw reply is shown and both buttons are disabled, so text
					// from an older report cannot be printed or emailed under the new dates.
					accountInfo.post(new Runnable()
					{
						public void run()
						{
							accountInfo.setText(reportXml);
							printButton.setEnabled(false);
							emailButton.setEnabled(false);
						}
					});
					e.printStackTrace();
				}
			}
		});

		try
		{
			// Sends the short user id, the entered PIN, the YID and both dates converted from sdf2
			// to sdf. If either date fails to parse, only the stack trace is logged and no request
			// is sent.
			tmpComm.getAccountReport(
					String.valueOf(AppGlobals.getDefaultComm().getSessionInfo().ShortUserId),
					pinField.getText().toString(),
					AppGlobals.getDefaultComm().getSessionInfo().YID,
					sdf.format(sdf2.parse(startDateValue.getText().toString())),
					sdf.format(sdf2.parse(endDateValue.getText().toString()))
			);
		}
		catch (ParseException e) {
			e.printStackTrace();
		}
	}

	private void sendEmail(final boolean autoCloseActivity, final String fulltext, final String title) {

		// custom dialog
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_send_receipt_email);
		dialog.setTitle(R.string.send_as_email);
		dialog.setCancelable(false);

		final EditText etEmailAddy = (EditText)dialog.findViewById(R.id.send_email_address);
		final Pattern emailPattern = Pattern.compile(".+@.+");
		etEmailAddy.setText("");

		Button sendButton = (Button) dialog.findViewById(R.id.email_dialog_send);
		Button cancelButton = (Button) dialog.findViewById(R.id.email_dialog_cancel);

		// if button is clicked, queue the email
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check addy
				String emailAddy = etEmailAddy.getText().toString();

				if(emailPattern.matcher(emailAddy).matches()) {
					LogManager.getLogger("Queueing email to: " + emailAddy);
					try {
						ApeCommMsg ecm = new ApeCommMsg("SEND_EMAIL");
						ecm.addParam(emailAddy);
						ecm.addParamBase64(fulltext);
						ecm.addParamBase64(title);

						AppGlobals.getDefaultComm().queueSaveFile("email", ecm);
						dialog.dismiss();
						if(autoCloseActivity) {
							finish();
						}
					} catch (Exception e) {
						ApeAndroid.showDialogOk(AccountViewerActivity.this.getString(R.string.error_title),
								AccountViewerActivity.this.getString(R.string.dialog_email_senderror),
								AccountViewerActivity.this);
					}
				} else {
					AlertDialog.Builder dlg = new AlertDialog.Builder(AccountViewerActivity.this);
					dlg.setMessage(R.string.dialog_email_wrong_form).setCancelable(false)
							.setNeutralButton(getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
					AlertDialog dialogDlg = dlg.create();
					dialogDlg.show();
				}
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * An empty PIN gives a toast and sends nothing. Both buttons are disabled because the fuel
	 * report text is never bound to print or email.
	 */
	public void onGetFuelCard(final View view) {
		imm.hideSoftInputFromWindow(pinField.getWindowToken(), 0);

		if(pinField.getText().toString().isEmpty()) {
			Toast.makeText(this, getString(R.string.input_pin), Toast.LENGTH_SHORT).show();
			return;
		}

		printButton.setEnabled(false);
		emailButton.setEnabled(false);

		accountInfo.setText("Haetaan tietoja...");

		ApeComm tmpComm = AppGlobals.getDefaultComm();

		// The handler only posts the received text to the info field. An ApeCommException from the
		// request sets the error text directly, since that happens on the calling thread.
		tmpComm.setFuelReportHandler(new IApeCommHandler() {
			@Override
			public void handleFuelReport(final String textOfReport) {
				accountInfo.post(new Runnable() {
					@Override
					public void run() {
						accountInfo.setText(textOfReport);
					}
				});
			}
		});

		try {
			tmpComm.getFuelCard(pinField.getText().toString());
		} catch (ApeCommException ace) {
			// Something else...
			Log.e("AVA", "onGetFuelCard", ace);
			accountInfo.setText(R.string.reports_get_error);
		}
	}

	/**
	 * Builds the fee list synchronously from FeeTable in three sections, InitialFees, Fees and
	 * Extras, each a JSON array of objects with label and price.
	 */
	public void onGetFeesClicked(final View view)
	{
		imm.hideSoftInputFromWindow(pinField.getWindowToken(), 0);

		final StringBuilder sb = new StringBuilder();

		sb.append(String.format(lformat, "TAKSAT"));
		sb.append(String.format(lformat, ""));

		JSONObject obj = FeeTable.getInstance().getFeeTable();
		Log.d("testi", obj.toString());

		try {
			JSONArray jarray;

			if(AppGlobals.Conf.has("initialFeeType")) {
				if(AppGlobals.Conf.getString("initialFeeType").equals("1")) {
					sb.append(String.format(lformat, "Kerroin 4 taksaluokan välein"));
				} else if(AppGlobals.Conf.getString("initialFeeType").equals("2")) {
					sb.append(String.format(lformat, "Kerroin 2 taksaluokan välein"));
				}
			}

			jarray = obj.getJSONObject("InitialFees").getJSONArray("InitialFee");

			// check if there is multipliers
			String otName = "";

			// Group size from initialFeeType: 1 gives 4, 2 gives 2, and any other value or a
			// missing key gives 0, which adds no suffix.
			int onTheRun = 0;
			if(AppGlobals.Conf.has("initialFeeType")) {
				if (AppGlobals.Conf.getInt("initialFeeType") == 1) {
					onTheRun = 4;
				} else if (AppGlobals.Conf.getInt("initialFeeType") == 2) {
					onTheRun = 2;
				}
			}

			for(int i=0;i< jarray.length();i++){
				sb.append(String.format(format, jarray.getJSONObject(i).getString("label"),
						moneyf.format(jarray.getJSONObject(i).getDouble("price"))));
			}
			sb.append(String.format(lformat, ""));
			sb.append(String.format(format, "HENKILÖT", "€/km"));
			jarray = obj.getJSONObject("Fees").getJSONArray("Fee");

			for(int i=0;i< jarray.length();i++){

				// With onTheRun 4, indexes 0 to 3 get no suffix, 4 to 7 get " (Aloitus x 2)" (4/4
				// + 1) and index 8 gets " (Aloitus x 3)".
				if(onTheRun != 0) {
					if (i / onTheRun > 0) {
						otName = " (Aloitus x " + (i / onTheRun + 1) + ")";
					} else {
						otName = "";
					}
				}
				sb.append(String.format(format, jarray.getJSONObject(i).getString("label") + otName,
						moneyf.format(jarray.getJSONObject(i).getDouble("price"))));
			}
			sb.append(String.format(lformat, ""));
			sb.append(String.format(lformat, "LISÄT"));
			jarray = obj.getJSONObject("Extras").getJSONArray("Extra");
			for(int i=0;i< jarray.length();i++){
				sb.append(String.format(format, jarray.getJSONObject(i).getString("label"),
						moneyf.format(jarray.getJSONObject(i).getDouble("price"))));
			}

		} catch (JSONException e) {
			// A missing key in any section discards the partial text, shows an error and disables
			// both buttons.
			e.printStackTrace();
			accountInfo.setText(getString(R.string.error_retrieving_data));
			printButton.setEnabled(false);
			emailButton.setEnabled(false);
			return;
		}

		// Listeners are rebound here, so print and email always use the fee text just built.
		printButton.setEnabled(true);
		printButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v)
			{
				ReceiptFormatter rfmt;
				try
				{
					rfmt = ReceiptFormatter.getForModel(
							AppGlobals.Conf.optString("BT.Printer.Model"));
					rfmt.feed(1);   // A bit less paper at the start
					rfmt.load(sb.toString());
					rfmt.feed(3);   // Feed x empty rows
					rfmt.sendToPrinter(AppGlobals.Printer);
				}
				catch (IOException e)
				{
					LogManager.getLogger("AccountViewerActivity").error("Print receipt", e);
					ApeAndroid.showDialogOk(R.string.error_title,
							R.string.printer_bt_error,
							AccountViewerActivity.this);
				}
			}
		});
		emailButton.setEnabled(true);
		emailButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				sendEmail(true, sb.toString(), "Taksat");
			}
		});
		accountInfo.setText(sb.toString());

	}

	/**
	 * Finishes the activity.
	 */
	public void close(View v)
	{
		finish();
	}


}
