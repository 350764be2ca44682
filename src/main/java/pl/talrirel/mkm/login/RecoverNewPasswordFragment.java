/*
 * Fragment where the user enters a new password twice during password recovery. verify first
 * requires the two entries to be equal and then that they pass Tools.isValidPassword. It shows an
 * alert and returns false at the first failing check. getPassword returns the first entry for the
 * host to send.
 */
package pl.talrirel.mkm.login;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import pl.talrirel.mkm.R;
import pl.talrirel.mkm.utils.Tools;

public class RecoverNewPasswordFragment extends Fragment {
    private View view;

    public static RecoverNewPasswordFragment newInstance() {
        RecoverNewPasswordFragment fragment = new RecoverNewPasswordFragment();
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
        view = inflater.inflate(R.layout.fragment_recover_new_password, container, false);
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

    public boolean verify() {
        // Reads through the view saved in onCreateView, so verify must not be called before the
        // view exists.
        EditText editText = view.findViewById(R.id.recover_new_password);
        String password1 = editText.getText().toString();

        editText = view.findViewById(R.id.recover_new_password2);
        String password2 = editText.getText().toString();

        // Equality is tested before strength, so two different weak passwords produce the mismatch
        // message, not the insecure-password one.
        if (!password1.equals(password2)) {
            Tools.showAlertDialog(R.string.password_dont_match);
            return false;
        }

        // After the equality check both strings are identical, so the second call always repeats
        // the first result.
        if (!Tools.isValidPassword(password1) || !Tools.isValidPassword(password2)) {
            Tools.showAlertDialog(R.string.unsecure_password);
            return false;
        }

        return true;
    }

    /**
     * Returns the first field's text unchanged and untrimmed; the host should call it only after
     * verify returned true.
     */
    public String getPassword() {
        return ((EditText) view.findViewById(R.id.recover_new_password)).getText().toString();
    }
}
