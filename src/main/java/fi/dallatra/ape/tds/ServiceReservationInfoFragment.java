/*
 * Shows a dialog for editing the start and end street, zip and city, plus free-form info; neither
 * an outside touch nor back dismisses it. newInstance stores the seven initial values in the
 * fragment arguments, and onCreateDialog copies them into the inflated layout. OK reads the fields
 * back and passes them, in the same order, to the listener set with setListener, while Cancel
 * changes nothing.
 */
package fi.dallatra.ape.tds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import fi.dallatra.ape.R;

public class ServiceReservationInfoFragment extends DialogFragment {

    /**
     * Receives the seven edited strings in this order: start street, zip, city, then end street,
     * zip, city, then info.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String startStreet, String startZip, String startCity, String endStreet, String endZip, String endCity, String info);
    }

    private String mCarReg;
    private String mCarPIN;
    /**
     * Held only in memory, not in the arguments, so it must be set after newInstance; while it is
     * null, OK does nothing.
     */
    private OnFragmentInteractionListener mListener = null;

    private String TAG = "ServiceReservationInfoFragment";

    /**
     * The argument keys used here must match the getString keys in onCreateDialog.
     */
    static ServiceReservationInfoFragment newInstance(String sStreet, String sZip, String sCity,
                                                      String eStreet, String eZip, String eCity,
                                                      String info) {
        ServiceReservationInfoFragment f = new ServiceReservationInfoFragment();

        Bundle args = new Bundle();
        args.putString("startStreet", sStreet);
        args.putString("startZip", sZip);
        args.putString("startCity", sCity);

        args.putString("endStreet", eStreet);
        args.putString("endZip", eZip);
        args.putString("endCity", eCity);

        args.putString("info", info);

        f.setArguments(args);

        return f;
    }

    public void setListener(OnFragmentInteractionListener listener) { mListener = listener; }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The parent is null because the AlertDialog supplies the container through setView.
        final View fv = inflater.inflate(R.layout.fragment_service_info, null);

        ((EditText)fv.findViewById(R.id.frag_service_start_street)).setText(getArguments().getString("startStreet"));
        ((EditText)fv.findViewById(R.id.frag_service_start_zip)).setText(getArguments().getString("startZip"));
        ((EditText)fv.findViewById(R.id.frag_service_start_city)).setText(getArguments().getString("startCity"));

        ((EditText)fv.findViewById(R.id.frag_service_end_street)).setText(getArguments().getString("endStreet"));
        ((EditText)fv.findViewById(R.id.frag_service_end_zip)).setText(getArguments().getString("endZip"));
        ((EditText)fv.findViewById(R.id.frag_service_end_city)).setText(getArguments().getString("endCity"));

        EditText info = (EditText)fv.findViewById(R.id.frag_service_info);
        // The info field offers a Done action on the soft keyboard, with plain text as its raw
        // input type.
        info.setImeOptions(EditorInfo.IME_ACTION_DONE);
        info.setRawInputType(InputType.TYPE_CLASS_TEXT);
        info.setText(getArguments().getString("info"));

        builder.setView(fv);

        builder.setTitle(R.string.service_other_info);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Values are read from the views at click time, so edits made in the dialog are
                // what the listener receives.
                if( mListener != null )
                    mListener.onFragmentInteraction(
                            ((EditText)fv.findViewById(R.id.frag_service_start_street)).getText().toString(),
                            ((EditText)fv.findViewById(R.id.frag_service_start_zip)).getText().toString(),
                            ((EditText)fv.findViewById(R.id.frag_service_start_city)).getText().toString(),

                            ((EditText)fv.findViewById(R.id.frag_service_end_street)).getText().toString(),
                            ((EditText)fv.findViewById(R.id.frag_service_end_zip)).getText().toString(),
                            ((EditText)fv.findViewById(R.id.frag_service_end_city)).getText().toString(),

                            ((EditText)fv.findViewById(R.id.frag_service_info)).getText().toString());
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // No action
            }
        });

        AlertDialog ret = builder.create();
        // Only the OK or Cancel buttons close the dialog.
        ret.setCanceledOnTouchOutside(false);
        ret.setCancelable(false);
        return ret;
    }
}
