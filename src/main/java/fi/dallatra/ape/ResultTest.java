/*
 * Builds a read-only fare summary from the FeeCounter passed in the intent's "counter" extra.
 * onCreate reads the counter once and turns each charged item into one formatted text line: start
 * time, distance, base fee, fare parts, slow driving, waiting, extras and discount. These are
 * followed by a separator, the total with its VAT split, and the end time. An ArrayAdapter then
 * shows the finished lines in the activity's list.
 */
package fi.dallatra.ape;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import fi.dallatra.ape.util.ApeFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ResultTest extends ListActivity {

	ArrayList<String> list = new ArrayList<String>();
	ArrayAdapter<String> adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result_test);

		// The extra must be present and hold a FeeCounter; every line below reads from this
		// object.
		FeeCounter counter = (FeeCounter) getIntent().getSerializableExtra("counter");
		SimpleDateFormat dateformat = ApeFormat.dateTimeFormat();
		
		list.add("Lähtöaika " + dateformat.format(counter.getDepartTime()));
		list.add("Matka " + String.format("%.1f", counter.getTripDistance()) + " km");
		list.add("Perusmaksu " + String.format("%.2f", counter.getInitialPrice()) + " €");

		FeeCounter.FarePart[] fares = counter.getFares();
		for (int i = 0; i < fares.length; i++) {
			// Parts with both price and distance at zero are skipped, but the label keeps the
			// array position, so an empty second part leaves the list showing Taksa1 then Taksa3.
			if (fares[i].price > 0 || fares[i].distance > 0) {
				list.add("Taksa" + (i+1) + " " + String.format("%.1f", fares[i].distance) + "km " + String.format("%.2f", fares[i].price));
			}
		}

		//Hidasajo
		if (counter.getPriceSlow() > 0) {
			// Seconds are rounded up to whole minutes: 61 s gives 61/60 = 1.017, which ceil makes
			// 2 min.
			double min = (double)counter.getSecondsSlow();
			list.add("Hidasajo " + (int)Math.ceil(min / 60) + "min " + String.format("%.2f", counter.getPriceSlow()));
		}
		
		//Odotus
		if (counter.getPriceWait() > 0) {
			double min = (double)counter.getSecondsWait();
			list.add("Odotus " + (int)Math.ceil(min / 60) + "min " + String.format("%.2f", counter.getPriceWait()));
		}

		FeeCounter.Extra[] extras = counter.getExtras();
		List<String> extraLabels = FeeTable.getInstance().getExtraLabels();
		for (int i = 0; i < extras.length; i++) {
			if (extras[i].count > 0) {
				// Known labels are replaced with localized texts, others are shown as is
				String label = extraLabels.get(i);
				String labelFinal = label;
				switch (label) {
				case "Ennakkotilaus":
					labelFinal = getString(R.string.received_reservation_extra3_fee);
					break;
				case "Tavara":
					labelFinal = getString(R.string.received_reservation_extra4_fee);
					break;
				case "Avustamislisä":
					labelFinal = getString(R.string.received_reservation_extra1_fee);
					break;
				case "Paarilisä":
					labelFinal = getString(R.string.received_reservation_extra5_fee);
					break;
				case "Porrasvetolisä":
					labelFinal = getString(R.string.received_reservation_extra2_fee);
					break;
				}
				list.add(labelFinal + " " + String.format("%.2f", (extras[i].count * extras[i].unitPrice)));
			}
		}
		
		// Shown only when the amount is at least one cent either way, so float residue such as
		// 0.004 is hidden.
		if (Math.abs(counter.getDiscountAmount()) >= 0.01f) {
			list.add("Alennus/pyöristys" + String.format("%.2f", counter.getDiscountAmount()));
		}
			
		list.add("--------------------");
				
		float taxPercent = counter.getTaxPercent();
		// VAT is taken out of a VAT-inclusive total: with 24% and a total of 124.00 it gives
		// 24/124 × 124 = 24.00 VAT and 100.00 without VAT.
		float sumVAT = (taxPercent / (taxPercent + 100)) * counter.getTotalSum();
		list.add("SUMMA " + String.format("%.2f", counter.getTotalSum()));
		list.add("Sis.ALV " + String.valueOf(counter.getTaxPercent()) + "% " + String.format("%.2f", sumVAT));
		float sumExVAT = counter.getTotalSum() - sumVAT;
		list.add("Veroton hinta " + String.format("%.2f", sumExVAT));
		list.add("Maksuaika " + dateformat.format(counter.getEndTime()));
		
		// The list is complete before the adapter is created, and the adapter is set once per
		// onCreate.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list);
		setListAdapter(adapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_result_test, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
