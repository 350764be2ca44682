/*
 * Base fragment for one page of a registration or profile-edit form. It keeps a list of input
 * views, each tagged with a field key, and syncs them with a RegistrationForm or EditForm owned by
 * the hosting RegisterActivity. The updateProfile argument read in onCreate picks which form is
 * used. onResume fetches that form and copies its values into the views, while the listener
 * callbacks write the user's changes back by tag. verify() walks the same views, applies
 * required-field and format checks, highlights the failing fields and shows one alert.
 * onCreateView only creates an empty formItems list and returns the view field as it stands, so
 * whatever sets view and adds to formItems has to run before onResume or verify use them.
 */
package pl.talrirel.mkm.register;

import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Map;

import pl.talrirel.mkm.R;
import pl.talrirel.mkm.api.EditForm;
import pl.talrirel.mkm.api.RegistrationForm;
import pl.talrirel.mkm.utils.Tools;

public class FormFragment extends Fragment implements View.OnFocusChangeListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

    /**
     * Root layout; focus() looks up the scroll view in it, and verify() finds the repeat-email and
     * confirm-password fields through it.
     */
    protected View view;
    /**
     * Registration data, fetched in onResume only when updateProfile is false; it stays null in
     * edit mode.
     */
    protected RegistrationForm form;
    /**
     * Profile-edit data, fetched in onResume only when updateProfile is true.
     */
    protected EditForm editForm;
    /**
     * Input views whose tag is the form key. The list is recreated empty on each onCreateView, so
     * views must be added after that call.
     */
    protected ArrayList<View> formItems;
    /**
     * Use to separate data used only in register process
     */
    protected Boolean updateProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here; a missing key yields false, which selects
        // registration mode.
        updateProfile = getArguments().getBoolean("updateProfile");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        formItems = new ArrayList<>();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The form is fetched again on every resume, so the views reflect the activity's current
        // copy after returning from another screen.
        if (updateProfile)
            editForm = ((RegisterActivity) getActivity()).getEditForm();
        else
            form = ((RegisterActivity) getActivity()).getForm();

        for (View v : formItems) {
            if (!updateProfile) {
                if (v instanceof AppCompatEditText) {
                    Object obj = form.getValue((String) v.getTag());
                    AppCompatEditText editText = (AppCompatEditText) v;
                    // Cleared first so that a null value leaves the field empty instead of showing
                    // stale text.
                    editText.setText("");
                    if (obj != null) {
                        // Postal fields drop every hyphen and append the remaining characters one
                        // at a time, so a stored "12-345" is shown as "12345".
                        if (((String) v.getTag()).contains("postal")){
                            for (int i = 0; i < obj.toString().length(); i++){
                                CharSequence character = obj.toString().subSequence(i, i+1);
                                if (!character.equals("-")){
                                    editText.append(character);
                                }
                            }
                        } else {
                            editText.setText(obj.toString());
                        }
                    }
                }
                else if (v instanceof AppCompatCheckBox) {
                    Boolean val = (Boolean) form.getValue((String) v.getTag());
                    if (val != null) {
                        AppCompatCheckBox checkBox = (AppCompatCheckBox) v;
                        checkBox.setChecked(val);
                    }

                }
                else if (v instanceof AppCompatSpinner) {
                    AppCompatSpinner spinner = (AppCompatSpinner) v;
                    // Selects the first entry whose Map.Entry key equals the stored value; if the
                    // value is null or no key matches, the spinner keeps its current selection.
                    for (int i = 0; i < spinner.getCount(); i++) {
                        String val = (String) form.getValue((String) v.getTag());
                        if (val == null) {
                            continue;
                        }
                        String item = ((Map.Entry<String, String>) spinner.getItemAtPosition(i)).getKey();
                        if (item.equals(val)) {
                            spinner.setSelection(i);
                            break;
                        }
                    }
                }
                else if (v instanceof RadioGroup) {
                    Object snippet = form.getValue((String) v.getTag());
                    RadioGroup radioGroup = (RadioGroup) v;
                    // The button is looked up by a tag equal to the stored value, so button tags
                    // must match the stored strings; no match leaves the group as it is.
                    RadioButton radioButton = radioGroup.findViewWithTag(snippet);
                    if (radioButton != null) {
                        radioButton.setChecked(true);
                    }
                }
            } else {
                //for profile edition
                if (v instanceof AppCompatEditText) {
                    Object obj = editForm.getValue((String) v.getTag());
                    AppCompatEditText editText = (AppCompatEditText) v;
                    editText.setText("");
                    if (obj != null) {
                        if (((String) v.getTag()).contains("postal")){
                            for (int i = 0; i < obj.toString().length(); i++){
                                CharSequence character = obj.toString().subSequence(i, i+1);
                                if (!character.equals("-")){
                                    editText.append(character);
                                }
                            }
                        } else {
                            editText.setText(obj.toString());
                        }
                    }
                }
                else if (v instanceof AppCompatCheckBox) {
                    Boolean val = (Boolean) editForm.getValue((String) v.getTag());
                    if (val != null) {
                        AppCompatCheckBox checkBox = (AppCompatCheckBox) v;
                        checkBox.setChecked(val);
                    }

                }
                else if (v instanceof AppCompatSpinner) {
                    AppCompatSpinner spinner = (AppCompatSpinner) v;
                    for (int i = 0; i < spinner.getCount(); i++) {
                        String val = (String) editForm.getValue((String) v.getTag());
                        if (val == null) {
                            continue;
                        }
                        String item = ((Map.Entry<String, String>) spinner.getItemAtPosition(i)).getKey();
                        if (item.equals(val)) {
                            spinner.setSelection(i);
                            break;
                        }
                    }
                }
                else if (v instanceof RadioGroup) {
                    Object snippet = editForm.getValue((String) v.getTag());
                    RadioGroup radioGroup = (RadioGroup) v;
                    RadioButton radioButton = radioGroup.findViewWithTag(snippet);
                    if (radioButton != null) {
                        radioButton.setChecked(true);
                    }
                }
            }
        }

    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Text is written back only when a field loses focus, so text in a still-focused field is
        // not in the form yet when another method reads it.
        if (!hasFocus) {
            String tag = (String) view.getTag();
            if (view instanceof AppCompatEditText) {
                // The target form is chosen by which one the activity returns non-null, not by
                // updateProfile; the registration form wins when both exist.
                if(((RegisterActivity) getActivity()).getForm() != null) ((RegisterActivity) getActivity()).getForm().setValue(tag, ((AppCompatEditText) view).getText().toString());
                else if (((RegisterActivity) getActivity()).getEditForm() != null) ((RegisterActivity) getActivity()).getEditForm().setValue(tag, ((AppCompatEditText) view).getText().toString());
            }
        }
    }

    @Override
    public void onClick(View view) {
        String tag = (String) view.getTag();
        if (view instanceof AppCompatCheckBox) {
            // Each click stores the checkbox state as a Boolean, which matches the cast onResume
            // uses when it reads the value back.
            if(!updateProfile) ((RegisterActivity) getActivity()).getForm().setValue(tag, ((AppCompatCheckBox) view).isChecked());
            else ((RegisterActivity) getActivity()).getEditForm().setValue(tag, ((AppCompatCheckBox) view).isChecked());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        //nothing to implement
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        String tag = (String) radioGroup.getTag();
        // i is the checked button's view id; the button's tag, as a string, is stored, which is
        // the same value onResume uses to find the button again.
        if (radioGroup instanceof RadioGroup) {
            RadioButton radioButton = radioGroup.findViewById(i);
            if(!updateProfile) ((RegisterActivity) getActivity()).getForm().setValue(tag, radioButton.getTag().toString());
            else ((RegisterActivity) getActivity()).getEditForm().setValue(tag, radioButton.getTag().toString());
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        String tag = (String) adapterView.getTag();
        if (adapterView instanceof AppCompatSpinner) {
            // Stores the selected entry's key, not its displayed value; onResume matches spinner
            // entries on that same key.
            adapterView.setSelection(i);
            Map.Entry<String, String> selected
                    = (Map.Entry<String, String>) ((AppCompatSpinner) adapterView).getSelectedItem();
            if(!updateProfile) ((RegisterActivity) getActivity()).getForm().setValue(tag, selected.getKey());
            else ((RegisterActivity) getActivity()).getEditForm().setValue(tag, selected.getKey());
        }
    }

    /**
     * Returns true only when every check passes; otherwise it shows a single alert. The alert's
     * message comes from the first format check that fails, or is fill_all_data when an empty
     * required field is met first. An empty required field calls focus() each time it is found, so
     * focus can end up on a later field, while format failures take focus only if nothing has
     * failed before them. Failing views get the highlight drawable, and passing required views get
     * their normal background back.
     */
    public boolean verify() {
        boolean ok = true;
        int faultMsg = R.string.fill_all_data;
        int postalLength, formItemTextLength;
        for (View v : formItems) {
            //EditText
            if (v instanceof AppCompatEditText) {
                String tag = v.getTag().toString();
                AppCompatEditText editText = (AppCompatEditText) v;
                String value = editText.getText().toString();
                //register
                if(!updateProfile) {
                    if (form.isRequired(tag) && value.length() == 0) {
                        ok = false;
                        focus(v);
                        setHighLight(v);
                    } else if (form.isRequired(tag) && !tag.equals("UserDetails.email") && !tag.equals("UserDetails.email_r") && !tag.equals("User.password") && !tag.equals("User.confirm_password") && !tag.contains("pesel") && !tag.contains("login")) {
                        setHighLightForEditTextWidget(v);
                    }
                } else { //update profile
                    if (editForm.isRequired(tag) && value.length() == 0) {
                        ok = false;
                        focus(v);
                        setHighLight(v);
                    } else if (editForm.isRequired(tag) && !tag.equals("UserDetails.email") && !tag.equals("UserDetails.email_r") && !tag.equals("User.password") && !tag.equals("User.confirm_password") && !tag.contains("pesel") && !tag.contains("login")) {
                        setHighLightForEditTextWidget(v);
                    }
                }
                // The email must be valid and must equal the email_r field; if the repeat field is
                // absent from the layout, the email counts as mismatched.
                if (tag.equals("UserDetails.email")) {
                    EditText editText2 = view.findViewWithTag("UserDetails.email_r");
                    if (!Tools.isValidEmail(value)) {
                        // The message and focus go only to the first failure; later failures are
                        // still highlighted.
                        if (ok) {
                            faultMsg = R.string.email_invalid_format;
                            focus(v);
                        }
                        setHighLight(v);
                        ok = false;
                    } else if (editText2 == null || !(value.equals(editText2.getText().toString()))) {
                        if (ok) {
                            faultMsg = R.string.email_dont_match;
                            focus(v);
                        }
                        setHighLight(v);
                        if (editText2 != null) {
                            setHighLight(editText2);
                        }
                        ok = false;
                    } else {
                        setHighLightForEditTextWidget(v);
                        // editText2 cannot be null on this branch, because the mismatch check
                        // above already treats null as a failure.
                        setHighLightForEditTextWidget(editText2);
                    }
                } else if (tag.equals("User.password")) {
                    // The password must pass Tools.isValidPassword and equal the confirm_password
                    // field; the branches follow the same pattern as the email check.
                    EditText editText2 = view.findViewWithTag("User.confirm_password");
                    if (!Tools.isValidPassword(value)) {
                        if (ok) {
                            faultMsg = R.string.unsecure_password;
                            focus(v);
                        }
                        setHighLight(v);
                        ok = false;
                    } else if (editText2 == null || !(value.equals(editText2.getText().toString()))) {
                        if (ok) {
                            faultMsg = R.string.password_dont_match;
                            focus(v);
                        }
                        setHighLight(v);
                        if (editText2 != null) {
                            setHighLight(editText2);
                        }
                        ok = false;
                    } else {
                        setHighLightForEditTextWidget(v);
                        setHighLightForEditTextWidget(editText2);
                    }
                } else if (tag.contains("pesel")) {
                    String gender = null;
                    // The gender comes from the parity of the checked button id of the last
                    // RadioGroup in formItems: an odd id gives "K" and an even id gives "M". For
                    // example, id 7 gives 7 % 2 = 1, so "K". With no button checked, -1 % 2 is -1,
                    // which keeps the earlier value, and with no group at all the gender stays
                    // null.
                    for (View rg : formItems) {
                        if (rg instanceof RadioGroup) {
                            int id = ((RadioGroup) rg).getCheckedRadioButtonId() % 2;
                            if (id == 1) {
                                gender = "K";
                            } else if (id == 0) {
                                gender = "M";
                            }
                        }
                    }
                    if (Tools.isValidPesel(value, gender)) {
                        setHighLightForEditTextWidget(v);
                    } else {
                        if (ok) {
                            faultMsg = R.string.invalid_pesel;
                            focus(v);
                        }
                        setHighLight(v);
                        ok = false;
                    }
                } else if (tag.contains("login")) {
                    // Login fields are validated as phone numbers.
                    if (Tools.isValidPhone(value)) {
                        setHighLightForEditTextWidget(v);
                    } else {
                        if (ok) {
                            faultMsg = R.string.invalid_phone;
                            focus(v);
                        }
                        setHighLight(v);
                        ok = false;
                    }
                //postal code must be either empty or exactly 6 characters long
                } else if (tag.contains("postal")) {
                    formItemTextLength = editText.getText().length();
                    postalLength = 6;
                    if (formItemTextLength == postalLength || formItemTextLength == 0) {
                        setHighLightForEditTextWidget(v);
                    } else {
                        if (ok) {
                            focus(v);
                            // This is the same message as the default, so a postal failure reports
                            // the generic fill-all-data text.
                            faultMsg = R.string.fill_all_data;
                        }
                    setHighLight(v);
                    ok = false;
                    }
                }

            //CheckBox
            } else if (v instanceof AppCompatCheckBox) {
                String tag = v.getTag().toString();
                AppCompatCheckBox checkBox;
                if(!updateProfile) {
                    // In registration mode checkboxes are marked by button tint rather than
                    // background. The assignment inside the condition runs only when the field is
                    // required, and the else branch therefore casts v again.
                    if (form.isRequired(tag) && !(checkBox = (AppCompatCheckBox) v).isChecked()) {
                        ok = false;
                        changeCheckboxValidationState(false, checkBox);
                        focus(v);
                    } else if (form.isRequired(tag)) {
                        changeCheckboxValidationState(true, (AppCompatCheckBox) v);
                    }
                } else {
                    // In edit mode checkboxes use the background highlight instead of the tint.
                    if (editForm.isRequired(tag) && !(((AppCompatCheckBox) v).isChecked())) {
                        ok = false;
                        setHighLight(v);
                        focus(v);
                    } else if (editForm.isRequired(tag)) {
                        setHighLightForEditTextWidget(v);
                    }
                }
            }
            //Spinner
            else if (v instanceof AppCompatSpinner) {
                String tag = v.getTag().toString();
                if(!updateProfile) {
                    // A required spinner fails only when it has no selected item at all, such as
                    // when its adapter is empty.
                    if (form.isRequired(tag) && ((AppCompatSpinner) v).getSelectedItem() == null) {
                        ok = false;
                        setHighLight(v);
                        focus(v);
                    } else if (form.isRequired(tag)) {
                        setHighLightForEditTextWidget(v);
                    }
                } else {
                    if (editForm.isRequired(tag) && ((AppCompatSpinner) v).getSelectedItem() == null) {
                        ok = false;
                        setHighLight(v);
                        focus(v);
                    } else if (editForm.isRequired(tag)) {
                        setHighLightForEditTextWidget(v);
                    }
                }
            }
            //RadioGroup
            else if (v instanceof RadioGroup) {
                String tag = v.getTag().toString();
                if(!updateProfile) {
                    // A group with nothing checked returns -1; unlike other fields, radio groups
                    // are highlighted but never focused.
                    if (form.isRequired(tag) && ((RadioGroup) v).getCheckedRadioButtonId() == -1) {
                        ok = false;
                        setHighLight(v);
                    } else if (form.isRequired(tag)) {
                        setHighLightForEditTextWidget(v);
                    }
                } else {
                    if (editForm.isRequired(tag) && ((RadioGroup) v).getCheckedRadioButtonId() == -1) {
                        ok = false;
                        setHighLight(v);
                    } else if (editForm.isRequired(tag)) {
                        setHighLightForEditTextWidget(v);
                    }
                }
            }
        }

        // One dialog per call, no matter how many fields failed.
        if (!ok) {
            Tools.showAlertDialog(faultMsg);
        }


        return ok;
    }

    private void changeCheckboxValidationState(boolean isValid,AppCompatCheckBox checkBox) {
        if (isValid) {
            setIsValidFieldState(checkBox);
        } else {
            setIsInvalidFieldState(checkBox);
        }
    }

    /**
     * Restores the primary-light tint; API 21 and above use the platform setter, older versions
     * use CompoundButtonCompat.
     */
    private void setIsValidFieldState(AppCompatCheckBox checkBox) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            checkBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimaryLight)));
        } else {
            CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(getResources().getColor(R.color.colorPrimaryLight)));
        }
    }

    /**
     * Applies the highlight colour as the button tint, with the same API-level split as the valid
     * state.
     */
    private void setIsInvalidFieldState(AppCompatCheckBox checkBox) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            checkBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.highlight)));
        } else {
            CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(getResources().getColor(R.color.highlight)));
        }
    }

    private void setHighLight(View v) {
        v.setBackgroundResource(R.drawable.highlight);
    }

    /**
     * The scroll offset is the field's getBottom(), measured in its parent's coordinates; view
     * must contain form_scrollview, or this throws.
     */
    private void focus(View v) {
        v.requestFocus();
        view.findViewById(R.id.form_scrollview).scrollTo(0, v.getBottom());
    }
    /**
     * Resets a passing field: views with the form_edit_text id get the standard material edit-text
     * background back, while any other view has its background removed.
     */
    private void setHighLightForEditTextWidget(View v){
        if (v.getId() == R.id.form_edit_text){
            v.setBackgroundResource(R.drawable.abc_edit_text_material);
        }  else {
            v.setBackground(null);
        }
    }
}
