/*
 * Plain JUnit checks of the Tools validators, each fed inputs just inside and just outside a rule.
 */
package pl.talrirel.mkm.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ToolsTest {

    @Test
    public void peselNeedsItsChecksumAndTheGenderDigit() {
        // A null gender skips the gender check. Weighting 44051401359 by 1,3,7,9,1,3,7,9,1,3 gives
        // 101, and 10 minus 1 is 9, the final digit; ending in 8 fails.
        assertTrue(Tools.isValidPesel("44051401359", null));
        // The tenth digit here is 5, which is odd and fits "M"; in 02070803628 it is 2, which is
        // even and fits "K".
        assertTrue(Tools.isValidPesel("44051401359", "M"));
        assertFalse(Tools.isValidPesel("44051401359", "K"));
        assertTrue(Tools.isValidPesel("02070803628", "K"));
        assertFalse(Tools.isValidPesel("44051401358", null));
        assertFalse(Tools.isValidPesel("4405140135", null));
        assertFalse(Tools.isValidPesel("4405140135x", null));
    }

    @Test
    public void emailPasswordPinAndPhoneRules() {
        assertTrue(Tools.isValidEmail("jan@example.com"));
        assertFalse(Tools.isValidEmail("jan@example"));
        assertFalse(Tools.isValidEmail("jan example.com"));
        assertFalse(Tools.isValidEmail(""));

        // Each false case below drops one requirement: the eighth character, a lower-case letter,
        // an upper-case letter, or a digit.
        assertTrue(Tools.isValidPassword("Haslo123"));
        assertFalse(Tools.isValidPassword("Haslo12"));
        assertFalse(Tools.isValidPassword("haslo123"));
        assertFalse(Tools.isValidPassword("HASLO123"));
        assertFalse(Tools.isValidPassword("HasloHaslo"));

        assertTrue(Tools.isValidPin("1234"));
        assertFalse(Tools.isValidPin("123"));
        assertFalse(Tools.isValidPin("12a4"));

        // Nine digits pass, with or without +48; eight digits fail.
        assertTrue(Tools.isValidPhone("600100200"));
        assertTrue(Tools.isValidPhone("+48600100200"));
        assertFalse(Tools.isValidPhone("60010020"));
    }
}
