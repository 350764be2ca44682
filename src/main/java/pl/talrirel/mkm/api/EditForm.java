package pl.talrirel.mkm.api;

import java.util.Map;

/**
 * The profile form: the registration fields without password and consent, filled from the
 * server's profile.
 */
public class EditForm extends RegistrationForm {

    public EditForm(Map<String, Object> profile) {
        super("UserDetails.email_r");
        values.putAll(profile);
        values.put("UserDetails.email_r", profile.get(EMAIL));
    }
}
