/*
 * Holds the form's values in insertion order, so the JSON sent keeps the order in which fields
 * were set. It also says which tags must be filled. Every form requires email, login, PESEL and
 * gender; the public constructor adds four registration-only tags for eight in all, and subclasses
 * pass their own extras.
 */
package pl.talrirel.mkm.api;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The registration form's values, keyed by the tags of the form's views.
 */
public class RegistrationForm {

    public static final String EMAIL = "UserDetails.email";
    public static final String PASSWORD = "User.password";

    protected final Map<String, Object> values = new LinkedHashMap<>();
    private final Set<String> required;

    public RegistrationForm() {
        this("UserDetails.email_r", PASSWORD, "User.confirm_password", "User.consent");
    }

    protected RegistrationForm(String... alsoRequired) {
        required = new HashSet<>(Arrays.asList(EMAIL, "User.login", "UserDetails.pesel", "UserDetails.gender"));
        required.addAll(Arrays.asList(alsoRequired));
    }

    public Object getValue(String tag) {
        return values.get(tag);
    }

    public void setValue(String tag, Object value) {
        values.put(tag, value);
    }

    public boolean isRequired(String tag) {
        return required.contains(tag);
    }

    /**
     * Returns the live map, not a copy, so changes made through it reach the form.
     */
    public Map<String, Object> getValues() {
        return values;
    }
}
