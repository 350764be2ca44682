/*
 * newInstance stores the updateProfile flag in the arguments, and onCreateView builds the form on
 * the inherited updateProfile, view and formItems fields. A recursive walk of the field tree adds
 * every tagged view to formItems. It attaches this fragment as focus, click or checked-change
 * listener according to the view type. Untagged groups are only searched through, and a tagged
 * view ends the descent below it.
 */
package pl.talrirel.mkm.register;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatCheckBox;

import pl.talrirel.mkm.R;

/**
 * The one form page: inflates the form and registers its tagged views, with this fragment as their
 * listener. Editing the profile leaves out the password and consent fields.
 */
public class FormPageFragment extends FormFragment {

    public static FormPageFragment newInstance(boolean updateProfile) {
        Bundle arguments = new Bundle();
        // The argument is stored under the key "updateProfile".
        arguments.putBoolean("updateProfile", updateProfile);
        FormPageFragment fragment = new FormPageFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass runs first, and the inherited updateProfile is tested right after it.
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_form, container, false);
        if (updateProfile) {
            // The register-only subtree is detached before the walk, so none of its fields ever
            // enter formItems.
            View registerOnly = view.findViewById(R.id.form_register_only);
            ((ViewGroup) registerOnly.getParent()).removeView(registerOnly);
        }
        register(view.findViewById(R.id.form_fields));
        return view;
    }

    private void register(View v) {
        // An untagged leaf view is ignored, and an untagged group is searched through its
        // children.
        if (v.getTag() == null) {
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    register(((ViewGroup) v).getChildAt(i));
                }
            }
            return;
        }
        // A tagged view is registered whole and its children are not walked, so a tagged
        // RadioGroup counts as one item.
        formItems.add(v);
        if (v instanceof EditText) {
            v.setOnFocusChangeListener(this);
            // Any EditText whose tag contains "postal" gets the hyphen watcher.
            if (v.getTag().toString().contains("postal")) {
                ((EditText) v).addTextChangedListener(new PostalCodeWatcher());
            }
        } else if (v instanceof AppCompatCheckBox) {
            v.setOnClickListener(this);
        } else if (v instanceof RadioGroup) {
            ((RadioGroup) v).setOnCheckedChangeListener(this);
        }
    }

    /** Puts the hyphen back after the second digit: "12345" reads "12-345". */
    private static class PostalCodeWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Typing "123" becomes "12-3". The insert fires afterTextChanged again, but now index
            // 2 holds '-', which ends the repetition.
            if (s.length() > 2 && s.charAt(2) != '-') {
                s.insert(2, "-");
            }
        }
    }
}
