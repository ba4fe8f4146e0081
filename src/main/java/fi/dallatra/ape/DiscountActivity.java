package fi.dallatra.ape;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.util.ApeUtil;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks for a discount, as a percent or in euros, on the total passed in the intent, and returns it
 * as the activity result.
 */
public class DiscountActivity extends Activity {

	private Button unitButton;
	private Button okButton;
	private EditText mDiscountAmount;
	/**
	 * The screen starts in percent mode; changeUnit toggles it.
	 */
	private boolean unitPercent = true;
	private float totalSum;
	private TextView mDiscountTotalSum;
	private TextView discountSum;
	private TextView discountInfoLabel;
	private EditText discountInfo;
	
	//True when discount is over 20% of the total sum
	private boolean infoNeeded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApeUtil.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_discount);
		
		mDiscountAmount = (EditText) findViewById(R.id.discountAmount);
		discountSum = (TextView) findViewById(R.id.discountSum);

		//Reads the total sum from the intent
		Intent intent = getIntent();
		// With no "totalSum" extra the total is 0, and euro discounts are then compared against 0.
		totalSum = intent.getFloatExtra("totalSum", 0f);
		mDiscountTotalSum = (TextView) findViewById(R.id.discountTotalSum);
		mDiscountTotalSum.setText(String.format("%.2f", totalSum) + " €");
		discountSum.setText(String.format("%.2f", totalSum) + " €");
		unitButton = (Button) findViewById(R.id.discountUnitButton);
		okButton = (Button) findViewById(R.id.discountOkButton);
		
		//Gets the discountInfo edittext
		discountInfoLabel = (TextView) findViewById(R.id.discountInfoLabel);
		discountInfo = (EditText) findViewById(R.id.discountInfo);
		// The info field is always visible, but okClicked only requires it when infoNeeded is set.
		discountInfoLabel.setVisibility(View.VISIBLE);
		discountInfo.setVisibility(View.VISIBLE);

		// Sets the button unit and input type accordingly
		if (unitPercent == false) {
			mDiscountAmount.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			mDiscountAmount.setText("");
			unitButton.setText("€");
		} else {
			// Percent mode allows whole numbers only; euro mode also allows a decimal point.
			mDiscountAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
			mDiscountAmount.setText("");
			unitButton.setText("%");
		}

		//Add listener to edittext for changing discountSum text
		mDiscountAmount.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The sum is recalculated on every keystroke, so the shown sum always follows the
				// field.
				changeSum();
			}

		});
		
		//Limits the input to 3 digits before the dot and 2 decimals
		mDiscountAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(3,2)});

	}
	
	//Filter for input amount, does not allow over three numbers before dot and won't allow numbers with more than 2 decimals
	public class DecimalDigitsInputFilter implements InputFilter {

	    Pattern mPattern;

	    public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
	        // The pattern is built from the limits and matched against the text the field would
	        // hold after the edit.
	        mPattern=Pattern.compile("[0-9]{0," + digitsBeforeZero + "}((\\.[0-9]{0," + digitsAfterZero + "})?)");
	    }

	    @Override
	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

	        // Returning "" rejects the typed characters, and returning null accepts them
	        // unchanged.
	        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
	        Matcher matcher=mPattern.matcher(result);
	        if(!matcher.matches())
	            return "";
	        return null;
	    }

	}

	//Method called from unit % or € button click
	public void changeUnit(View view) {
		//If unit is percentage, sets the edittext ready for inserting decimal number value
		//To get rid of error when inserting number in euro unit but then switching to percentage
		//edittext is cleared and the number in ready to be inserted
		if (unitPercent == true) {
			// The field is cleared on every toggle, so a euro value with decimals is never read as
			// a percent.
			unitPercent = false; //toggles unit
			mDiscountAmount.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			mDiscountAmount.setText("");
			unitButton.setText("€");
		} else {
			mDiscountAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
			mDiscountAmount.setText("");
			unitPercent = true;
			unitButton.setText("%");
		}
		changeSum();
		// After the field is cleared its length is 0, so this check is skipped right after a
		// toggle.
		if(mDiscountAmount.length() > 0)
			checkDiscountPercent();
	}

	//Changes the sum when you edit the discountSum text, checks also for the full sum if entered sum is negative
	private void changeSum() {
		try {
			//Change the discount amount to edittext based no % or €
			if (mDiscountAmount.length() > 0) {
				// In percent mode this is the share the customer still pays. For example, 15 gives
				// 85.
				float discountNumber = 100 - Float.valueOf(String.valueOf(mDiscountAmount.getText()));
				float discount = 0;
				if(unitPercent){
					// For example, a total of 40.00 with 15% off gives 40 × 0.85 = 34.00.
					discount = totalSum * (discountNumber / 100);
					// A discount over 100% would give a negative sum, so the sum stops at 0.
					if (discount < 0) {
						discount = 0f;
					}else{
						//Convert float to BigDecimal
						BigDecimal bigDiscount = new BigDecimal(Float.toString(discount));
						bigDiscount.setScale(2, BigDecimal.ROUND_HALF_UP);
						discount = bigDiscount.floatValue();
					}
						
					discountSum.setText(String.format("%.2f", discount) + " €");
				} else {
					// In euro mode the amount is taken off directly. For example, 40.00 − 5.50 =
					// 34.50.
					discount = totalSum - (Float.valueOf(String.valueOf(mDiscountAmount.getText())));
					if (discount < 0) {
						discount = 0f;
					}
					discountSum.setText(String.format("%.2f", discount) + " €");
				}
				
				// This keeps infoNeeded up to date whenever the amount changes.
				checkDiscountPercent();
			}else {
				// An empty field means no discount, so the full total is shown.
				discountSum.setText(String.format("%.2f", totalSum) + " €");
			}
			
		} catch (Exception e) {
			Log.d("testi", e.getMessage());
		}
	}
	
	//Called when ok button clicked, intent returns the discount and if it is percentage
	//Also returns the result
	public void okClicked(View view) {
		float discount = 0f;
		try {
			 // If the field is empty or unparsable, the discount stays 0, and the activity closes
			 // as cancelled.
			 discount = Float.valueOf(String.valueOf(mDiscountAmount.getText()));
		} catch (Exception e) { }
		
		
		if (unitPercent) {
			// Percent discounts may not go over 100, and euro discounts may not go over the total.
			if (discount > 100){
				Toast.makeText(this, getString(R.string.payment_discount_max), Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			if (discount > totalSum){
				Toast.makeText(this, getString(R.string.payment_discount_max), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// A discount over 20% needs an explanation of at least 5 characters, not counting
		// surrounding spaces.
		if(infoNeeded && discountInfo.getText().toString().trim().length() < 5){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(DiscountActivity.this, getString(R.string.discount_info_needed,5), Toast.LENGTH_SHORT).show();	
					
				}
			});
			
			return;
		}
		Intent intent = new Intent();
		// A zero discount returns RESULT_CANCELED rather than an OK result with 0.
		if (discount > 0) {
			intent.putExtra("discount", discount);
			intent.putExtra("unitPercent", unitPercent);
			// The info text is returned even when it was not required.
			intent.putExtra("brief", discountInfo.getText().toString());
			setResult(RESULT_OK, intent);
			finish();
		} else {
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_discount, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	//Checks if discount is over 20% of the total sum
	public void checkDiscountPercent() {
		if (unitPercent) {
			// This throws on an empty or unparsable field, so callers check the length first.
			if (Float.valueOf(String.valueOf(mDiscountAmount.getText())) > 20) {
				infoNeeded = true;
			} else
				infoNeeded = false;
		} else {
			if (Float.valueOf((Float.valueOf(String.valueOf(mDiscountAmount.getText())) / totalSum) * 100) > 20) {
				infoNeeded = true;
			} else
				infoNeeded = false;
		}
	}
	
	//Cancels without a discount
	public void cancel(View view) {
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * The back key is ignored, so the screen can only be left through OK or cancel.
	 */
	@Override
	public void onBackPressed() {
	}
	
}
