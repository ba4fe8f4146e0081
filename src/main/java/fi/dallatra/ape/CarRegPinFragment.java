/*
 * Shows a dialog with car registration and PIN fields prefilled from the values given to
 * newInstance. The registration is normalized by formatRegNumber when its field loses focus. On OK
 * both field texts go to the listener set with setListener; Cancel does nothing, and with no
 * listener OK only closes the dialog.
 */
package fi.dallatra.ape;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

/**
 * Ask for user input for new car registration and pin number
 */
public class CarRegPinFragment extends DialogFragment {
    /**
     * Not kept in the arguments, so an instance the system recreates has no listener until
     * setListener is called again.
     */
    private OnFragmentInteractionListener mListener = null;
    private String mCarReg, mCarPIN;
    private String TAG = "CarRegPinFragment";

    /**
     * Passes the values through arguments under the keys "CarReg" and "CarPin", which
     * onCreateDialog reads to prefill the fields.
     */
    static CarRegPinFragment newInstance (String carReg, String carPIN) {
        // Instantiate a CarRegPinFragment
        CarRegPinFragment frag = new CarRegPinFragment();

        Bundle args = new Bundle();
        args.putString("CarReg", carReg);
        args.putString("CarPin", carPIN);
        frag.setArguments(args);

        return frag;
    }

    public void setListener (OnFragmentInteractionListener caller) {
        mListener = caller;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstance) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.fragment_car_reg_pin, null);
        ((EditText)view.findViewById(R.id.fragCarRegPinReg)).setText(getArguments().getString("CarReg"));
        ((EditText)view.findViewById(R.id.fragCarRegPinPIN)).setText(getArguments().getString("CarPin"));
        ((EditText)view.findViewById(R.id.fragCarRegPinReg)).setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Formatting happens only on focus loss; the OK handler reads the field text as it
                // stands.
                if(!hasFocus) {
                    EditText editText = (EditText) v;
                    editText.setText(formatRegNumber(editText.getText().toString()));
                }
            }
        });

        builder.setView(view);
        builder.setTitle(R.string.user_carpin_title);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Reads through getDialog() because the inflated view is not kept in a field.
                String carReg = ((EditText)getDialog().findViewById(R.id.fragCarRegPinReg)).getText().toString();
                String carPin = ((EditText)getDialog().findViewById(R.id.fragCarRegPinPIN)).getText().toString();

                if (mListener != null) {
                    mListener.onFragmentInteraction(carReg, carPin);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        return builder.create();
    }

    // "ABC-123456" --> "ABC-123456"
    // "abc123" --> "ABC-123" (dash added after the third character when missing)
    public static String formatRegNumber(String regNumber) {

        // remove any whitespace
        String tmp = regNumber.replaceAll("\\s+","");

        // cannot be separated
        if (tmp.length() < 4)
            return tmp.toUpperCase(); // just the string is fine

        // With a dash anywhere, only whitespace removal and upper-casing apply, so "ab-c12"
        // becomes "AB-C12". Without one, "ab c 1234" first becomes "abc1234" and then "ABC-1234".
        if (tmp.indexOf('-') == -1)
            return tmp.substring(0, 3).toUpperCase()+"-"+tmp.substring(3).toUpperCase();
        else
            return tmp.toUpperCase();

    }

    /**
     * Implemented by the caller to receive the raw registration and PIN texts when OK is pressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String regNumber, String pinNumber);
    }
}
