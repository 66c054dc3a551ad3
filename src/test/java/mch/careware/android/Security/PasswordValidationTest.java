/*
 * Checks PasswordValidation.IsValid by the exception each bad input throws, which also fixes the
 * order of its rules: a blank user name, an empty password, whitespace, then length; a password of
 * exactly the minimum length throws nothing.
 */
package mch.careware.android.Security;

import org.junit.Test;

public class PasswordValidationTest {
    private static void check(String username, String password) throws Exception {
        PasswordValidation.IsValid(username.toCharArray(), password.toCharArray());
    }

    @Test(expected = MissingUsernameException.class)
    public void blankUsernameIsMissing() throws Exception {
        check("  ", "secret1");
    }

    @Test(expected = MissingPasswordException.class)
    public void emptyPasswordIsMissing() throws Exception {
        check("jan", "");
    }

    @Test(expected = InvalidPasswordException.class)
    public void whitespaceIsNotAllowedEvenInAShortPassword() throws Exception {
        // Three characters are also too short, so whitespace must be rejected before the length
        // rule runs.
        check("jan", "a b");
    }

    @Test(expected = ShortPasswordException.class)
    public void passwordBelowMinimumLengthIsShort() throws Exception {
        check("jan", "abcde");
    }

    @Test
    public void passwordOfMinimumLengthIsValid() throws Exception {
        // Five characters fail and these six pass, so the minimum is six chars, with the euro sign
        // counted as one.
        check("jan", "abc\u20ac12");
    }
}
