/*
 * Records a refund of an earlier card or cash payment as a negative payment event. The user types
 * a receipt number and picks card or cash; onMakeRefund checks the input, registers a receipt
 * handler on the shared comm object and asks it for the receipt. A found receipt goes to
 * makeRefundPhase2, which builds the event with the negated sum and queues it for sending; a
 * NOTFOUND reply enables the button again. onActivityResult writes a card-refund event from saved
 * fields, and onDestroy unregisters the handler.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.util.ApeAndroid;

import java.util.Date;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class RefundActivity extends BaseActivity {
	private int my_carId;
	
	private RadioButton rbCard, rbCash;
	private EditText etReceiptId;
	private EditText etComment;
	private TextView tvReceiptPrefix;
	private Button btnMakeRefund;

	private String mPaymentId = null;
	private String mTravelId = null;
	private int mPID = 0;
	private float mSum = 0;
	
	/**
	 * Request code that onActivityResult treats as a card-refund result; other codes go to the
	 * superclass.
	 */
	private int ACTIVITYRESULT_CARDREFUND = 10;
	private Logger log;
	private ApeComm comm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refund);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		log=LogManager.getLogger("RefundActivity");

		comm=AppGlobals.getDefaultComm();
		my_carId = comm.getSessionInfo().CarId;
		
		rbCard=(RadioButton)findViewById(R.id.refund_card);
		rbCash=(RadioButton)findViewById(R.id.refund_cash);
		etReceiptId=(EditText)findViewById(R.id.refund_receipt_id);
		tvReceiptPrefix=(TextView)findViewById(R.id.refund_receipt_id_prefix);
		btnMakeRefund = (Button)findViewById(R.id.refund_make_button);
		etComment=(EditText)findViewById(R.id.refund_brief);
		
		tvReceiptPrefix.setText(String.format(getString(R.string.receipt_number)+" %d/", my_carId));

		// Restores the refund fields after recreation, replacing the car id read from the session
		// just above.
		if (savedInstanceState != null) {
			my_carId = savedInstanceState.getInt("my_carId");
			mPaymentId = savedInstanceState.getString("mPaymentId");
			mTravelId = savedInstanceState.getString("mTravelId");
			mPID = savedInstanceState.getInt("mPID");
			mSum = savedInstanceState.getFloat("mSum");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		b.putInt("my_carId", my_carId);
		b.putString("mPaymentId", mPaymentId);
		b.putString("mTravelId", mTravelId);
		b.putInt("mPID", mPID);
		b.putFloat("mSum", mSum);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}	
	
	public void onMakeRefund(View v) {
		int receiptId;
		
		try {
			// Any parse failure, including an empty field or non-digit text, shows the
			// empty-receipt message and stops.
			receiptId = Integer.parseInt(etReceiptId.getText().toString());
		} catch (Exception e) {
			Toast.makeText(this, R.string.refund_receipt_number_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		// Cash refunds need a comment of at least 10 characters; card refunds accept any length.
		if (rbCash.isChecked() && etComment.getText().length()<10) {
			Toast.makeText(this, getString(R.string.refund_explanation_too_short), Toast.LENGTH_LONG).show();
			return;
		}
		// A one-slot array lets the handler, registered before the type is known, read the type
		// assigned further down.
		final String[] rtype = new String[1];
		
		comm.setGetReceiptHandler(new IApeCommHandler() {
			public void handleGetReceipt(String data, float sum) {
				log.debug("handleGetReceipt: "+data+" "+sum);
				// Any reply other than NOTFOUND is passed on as receipt data together with its
				// sum.
				if (!data.equals("NOTFOUND")) { 
					makeRefundPhase2(data, sum, rtype[0]);
				} else {
					// runOnUiThread keeps these view changes on the UI thread whichever thread
					// calls the handler.
					runOnUiThread(new Runnable() {
						public void run() {
							btnMakeRefund.setEnabled(true);
							if (rbCash.isChecked())	 Toast.makeText(RefundActivity.this, R.string.refund_receipt_not_found_cash, Toast.LENGTH_SHORT).show();
							else Toast.makeText(RefundActivity.this, R.string.refund_receipt_not_found_card, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
		try {
			// For example car 12 and receipt 345 give the payment id "12/345".
			mPaymentId = String.format("%d/%d", my_carId, receiptId);
			mPID = receiptId;
			if (!rbCard.isChecked() && !rbCash.isChecked()) {
				Toast.makeText(getApplicationContext(), getString(R.string.refund_choose_type), Toast.LENGTH_SHORT).show();
				return;
			}
			if (rbCard.isChecked()) {
				rtype[0] = "Korttimaksu";
			} else {
				rtype[0] = "kateinen";
			}
			comm.GetReceipt(mPaymentId, rtype[0]);
			// The button stays disabled until a NOTFOUND reply or a failed card result enables it
			// again; a found receipt leaves it off.
			btnMakeRefund.setEnabled(false);
		} catch (Exception ex) {
			log.error("refund", ex);
			Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
			return;
		} 
	}
	
	private void makeRefundPhase2(final String rn, float paymentSum, final String paymentType) {
		log.debug("Hyvitetaan " +paymentType +" "+rn+" "+paymentSum);
		ID id = new ID(my_carId, mPID, "H");
		
		// The sum is negated, so a receipt of 4.50 is recorded as -4.50 with the same payment type
		// used for the lookup.
		String xml = AppGlobals.TPM.createPaymentEvent(id.FullId, new Date(), -paymentSum, 0, 0, 0, 0, paymentType, 
				etComment.getText().toString(), rn, "", Alv.getAlv1().floatValue(), 0, null, 0, 0, "", null, 0);
		comm.queueSaveFile_QSEND("payment_", id.Id + "H", xml);
		final Activity self = this;
		runOnUiThread(new Runnable() {
			public void run() {
				etReceiptId.setText("");
				etComment.setText("");
				ApeAndroid.showDialogOk(getString(R.string.refund_cash), getString(R.string.refund_cash_ok), self);
			}
		});		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != ACTIVITYRESULT_CARDREFUND) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		// A successful card refund writes the same kind of negative event from mSum and mTravelId,
		// which survive recreation, then closes the activity.
		if (resultCode == RESULT_OK) {
			try {
				log.debug("Hyvitetty korttimaksu "+mTravelId+" "+mSum);
				ID id = new ID(my_carId, mPID, "H");
				String xml = AppGlobals.TPM.createPaymentEvent(id.FullId, new Date(), -mSum, 0, 0, 0, 0, "Korttimaksu", etComment.getText().toString(), 
						mTravelId, "", Alv.getAlv1().floatValue(), 0, null, 0, 0, "", null, 0);
				comm.queueSaveFile_QSEND("payment_", id.Id + "H", xml);
				finish();
			} catch (Exception e) {
				log.error("writing cardpayment refund payment", e);
			}
		} else {
			log.warn("Card refund did not succeed.");
			btnMakeRefund.setEnabled(true);
		}
	}
	
	public void onClose(View v) {
		finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters this activity's receipt handler from the shared comm object.
		comm.setGetReceiptHandler(null);
	}
}
