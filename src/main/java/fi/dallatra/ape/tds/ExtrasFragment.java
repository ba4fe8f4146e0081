/*
 * Shows a non-cancelable dialog that lists extra fee items. Each row shows a label, a count, a
 * unit price in euros and plus and minus buttons. Labels come from the FeeTable singleton by
 * position, while counts and prices come from the FeeCounter by the same position, so both must
 * index the extras alike. setFeeCounter has to be called before the dialog is created; without it
 * the fragment hides itself and returns an empty dialog. The buttons change the count through
 * FeeCounter and redraw only their own row.
 */
package fi.dallatra.ape.tds;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import fi.dallatra.ape.FeeCounter;
import fi.dallatra.ape.FeeTable;
import fi.dallatra.ape.R;

public class ExtrasFragment
{
    public static class ExtrasOfferFragment extends DialogFragment implements View.OnClickListener {
        private Dialog extras;
        private ListView listView;
        public void setFeeCounter(FeeCounter fc) {
            this.feeCounter = fc;
        }
        private FeeCounter feeCounter;

        public void setReservation(Reservation reservation)
        {
            this.reservation = reservation;
        }

        private Reservation reservation;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // If onCreateDialog runs again while the earlier dialog is still showing, that dialog
            // is dismissed before the field is replaced, so two dialogs are not left on screen.
            if (extras != null && extras.isShowing()) {
                extras.dismiss();
            }
            // Without a FeeCounter the rows cannot be filled. setShowsDialog(false) and dismiss()
            // stop the fragment from showing, but onCreateDialog must still return a non-null
            // Dialog, so a bare one is returned.
            if (feeCounter == null)
            {
                // FeeCounter not initialized
                setShowsDialog(false);
                dismiss();
                return new Dialog(getActivity());
            }
            // Create and inflate CustomDialog extras
            extras = new Dialog(getActivity());
            extras.setTitle(R.string.extras_text);
            extras.setContentView(R.layout.dialog_extras);
            // With cancel and outside-touch both off, the close button handled in onClick is the
            // only way to leave the dialog.
            extras.setCancelable(false);
            extras.setCanceledOnTouchOutside(false);

            // Define ListView and it's Adapter for this CustomDialog
            listView = (ListView) extras.findViewById(R.id.extras_listview);
            ExtrasListAdapter extrasAdapter = new ExtrasListAdapter(getActivity());
            listView.setAdapter(extrasAdapter);

            // Define close button
            View closeExtras = extras.findViewById(R.id.extraClose);
            closeExtras.setOnClickListener(this);

            return extras;
        }
        @Override
        public void onClick(View v)
        {
            // Only the close button registers this fragment as its listener, so any other id is
            // ignored.
            switch (v.getId()) {
                case R.id.extraClose:
                    closeDialog();
                    break;
                default:
                    break;
            }
        }
        private void closeDialog()
        {
            // This dismisses the Dialog object itself, not the fragment.
            this.extras.dismiss();
        }

        public class ExtrasListAdapter extends BaseAdapter
        {
            private final Activity mActivity;

            public ExtrasListAdapter(Activity activity)
            {
                mActivity = activity;
            }

            @Override
            public int getCount()
            {
                // The row count is taken from the FeeTable labels, so FeeCounter must hold at
                // least that many extras for getView to fill every row.
                return FeeTable.getInstance().getExtraLabels().size();
            }

            @Override
            public Object getItem(int position)
            {
                return FeeTable.getInstance().getExtraLabel(position);
            }

            @Override
            public long getItemId(int position)
            {
                return 0;
            }

            @Override
            public boolean hasStableIds()
            {
                return true;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent)
            {
                // Any exception while filling a row, such as a position FeeCounter lacks, is
                // swallowed, and the view is returned as far as it got.
                try {
                    if (convertView == null) {
                        // Inflate the custom item layout
                        LayoutInflater inflater = (LayoutInflater) mActivity.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.extras_list_group, parent, false);
                    }
                    final TextView extra = (TextView) convertView.findViewById(R.id.extraText);
                    int extraAmount = feeCounter.getExtraCount(position);
                    float unitPrice = feeCounter.getExtra(position).unitPrice;  // float = fee unit price
                    // For label "Lunch", a count of 2 and a price of 3.5, the text is
                    // "Lunch\n2x3.50€". String.format uses the default locale, so the decimal
                    // separator can be a comma.
                    extra.setText(FeeTable.getInstance().getExtraLabel(position) + "\n" + extraAmount + "x" + String.format("%.2f", unitPrice) + "€");

                    Button uBtn = (Button) convertView.findViewById(R.id.extraIncrease);
                    Button dBtn = (Button) convertView.findViewById(R.id.extraDecrease);

                    // Listeners are set again on every call because convertView may be recycled
                    // from another row. The final position and TextView captured here make the
                    // buttons act on this row.
                    uBtn.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            increaseExtra(extra, position);
                        }
                    });
                    dBtn.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            decreaseExtra(extra, position);
                        }
                    });
                } catch (Exception ex) { }
                return convertView;
            }

            private void increaseExtra(TextView extra, int position)
            {
                // AddExtra returns the new count, which is used to rewrite just this row's text
                // without notifying the adapter.
                int extraAmount = feeCounter.AddExtra(position);
                float unitPrice = feeCounter.getExtra(position).unitPrice;
                extra.setText(FeeTable.getInstance().getExtraLabel(position) + "\n" + extraAmount + "x" + String.format("%.2f", unitPrice) + "€");
            }
            private void decreaseExtra(TextView extra, int position)
            {
                // The count returned by SubstractExtra is shown as is, so any lower limit is left
                // to FeeCounter.
                int extraAmount = feeCounter.SubstractExtra(position);
                float unitPrice = feeCounter.getExtra(position).unitPrice;
                extra.setText(FeeTable.getInstance().getExtraLabel(position) + "\n" + extraAmount + "x" + String.format("%.2f", unitPrice) + "€");
            }
        }
    }
}
