/*
 * Fragment where the user types a new PIN twice. As the TextWatcher for both fields, it sets the
 * action button to OK while either field has text. With both fields empty it shows Skip, or Cancel
 * after setUpdate, and it tracks that state. The host calls verify to check that the entries match
 * and pass Tools.isValidPin, with an alert on failure. Then savePin stores the SHA-1 hash of the
 * first entry through UserPreferences.
 */
package pl.talrirel.mkm.login;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import pl.talrirel.mkm.R;
import pl.talrirel.mkm.utils.Tools;
import pl.talrirel.mkm.utils.user.UserPreferences;

public class CreatePinFragment extends Fragment implements TextWatcher {
    private View view;
    /**
     * Starts true and is recomputed by afterTextChanged on every edit of either PIN field. The
     * host reads it through isEmpty.
     */
    private boolean isEmpty = true;
    private boolean update = false;

    public static CreatePinFragment newInstance() {
        CreatePinFragment fragment = new CreatePinFragment();
        // update is already false by default; setUpdate is the only way to switch this fragment
        // into update mode.
        fragment.update = false;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_create_pin, container, false);

        EditText editText = view.findViewById(R.id.login_create_pin);
        editText.addTextChangedListener(this);

        editText = view.findViewById(R.id.login_create_pin2);
        editText.addTextChangedListener(this);

        Button button = view.findViewById(R.id.login_create_pin_ok);

        // update is read when the view is inflated, so setUpdate must be called before
        // onCreateView for Cancel to show at first. afterTextChanged makes the same choice on
        // later edits.
        if (update) {
            button.setText(getString(R.string.cancel));
        } else {
            button.setText(getString(R.string.skip));
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void setUpdate() {
        this.update = true;
    }

    public boolean verify() {
        // Reads the fields through the activity, so the fragment must be attached and its view
        // must be in the activity's hierarchy.
        EditText editText = getActivity().findViewById(R.id.login_create_pin);
        editText.addTextChangedListener(this);
        String pin1 = editText.getText().toString();

        editText = getActivity().findViewById(R.id.login_create_pin2);
        editText.addTextChangedListener(this);
        String pin2 = editText.getText().toString();

        // The match check runs first, so two unequal entries report the mismatch message even when
        // both are also invalid.
        if (!pin1.equals(pin2)) {
            Tools.showAlertDialog(R.string.pin_dont_match);
            return false;
        }

        // Once the entries are equal, the pin2 check always gives the same answer as the pin1
        // check.
        if (!Tools.isValidPin(pin1) || !Tools.isValidPin(pin2)) {
            Tools.showAlertDialog(R.string.invalid_pin);
            return false;
        }

        return true;
    }

    public void savePin() {
        EditText editText = getActivity().findViewById(R.id.login_create_pin);
        String pin1 = editText.getText().toString();

        // Only the hash of the PIN is stored, never the digits. savePin does no checks of its own
        // and relies on verify having returned true.
        UserPreferences.savePin(getActivity(), Tools.sha1(pin1));
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        Button button = view.findViewById(R.id.login_create_pin_ok);
        EditText editText1 = view.findViewById(R.id.login_create_pin);
        EditText editText2 = view.findViewById(R.id.login_create_pin2);

        // Example: typing one digit into either field sets the button to OK and isEmpty to false.
        // Clearing both fields restores Skip, or Cancel in update mode, and sets isEmpty to true.
        if (editText1.length() == 0 && editText2.length() == 0) {
            if (update) {
                button.setText(getString(R.string.cancel));
            } else {
                button.setText(getString(R.string.skip));
            }

            isEmpty = true;
        } else {
            button.setText(getString(R.string.ok));
            isEmpty = false;
        }
    }

}
