/*
 * Fragment holding the e-mail and password fields of the login form. Creating its view removes the
 * stored user account through MKMAccountManager, so showing the form signs out any previous
 * account. verify checks only the e-mail with Tools.isValidEmail and shows an alert on failure.
 * getLogin and getPassword return the raw field text for the host to submit.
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
import pl.talrirel.mkm.api.MKMAccountManager;
import pl.talrirel.mkm.utils.Tools;

public class EmailLoginFragment extends Fragment {
    private View view;

    public static EmailLoginFragment newInstance() {
        EmailLoginFragment fragment = new EmailLoginFragment();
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
        view = inflater.inflate(R.layout.fragment_email_login, container, false);
        // Runs on every view creation, including re-creation of the view, not only the first time
        // the form appears.
        MKMAccountManager.removeUserAccount(getContext());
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

    /**
     * The password field is not checked here; any text, including empty, passes verify.
     */
    public boolean verify() {
        CharSequence email = ((EditText) view.findViewById(R.id.login_email)).getText();

        if (!Tools.isValidEmail(email)) {
            Tools.showAlertDialog(R.string.invalid_email);
            return false;
        }

        return true;
    }

    /**
     * Both getters go through the stored view, so they work only after onCreateView has run. The
     * text is returned untrimmed.
     */
    public String getLogin() {
        return ((EditText) view.findViewById(R.id.login_email)).getText().toString();
    }

    public String getPassword() {
        return ((EditText) view.findViewById(R.id.login_password)).getText().toString();
    }
}
