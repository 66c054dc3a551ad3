package mch.careware.android.Security;

import android.widget.EditText;

import mch.careware.android.Utils.StringUtils;

/**
 * Local checks of typed credentials before they are sent to the server. A password needs at least
 * MINIMUM_LENGTH characters and may not hold whitespace or control characters.
 */
public final class PasswordValidation {

    public static final int MINIMUM_LENGTH = 6;

    /**
     * Checks in this order: username present, password present, characters allowed, length.
     */
    public static void IsValid(char[] username, char[] password) throws MissingUsernameException, MissingPasswordException, InvalidPasswordException, ShortPasswordException {
        if (StringUtils.IsNullOrWhiteSpace(new String(username)))
            throw new MissingUsernameException();
        if (password.length == 0)
            throw new MissingPasswordException();
        if (!HasValidCharacters(password))
            throw new InvalidPasswordException();
        if (password.length < MINIMUM_LENGTH)
            throw new ShortPasswordException();
    }

    public static boolean IsMinLength(EditText field) {
        return field.getText().length() >= MINIMUM_LENGTH;
    }

    /**
     * False when the field holds a character that is not allowed.
     */
    public static boolean IsValidPassword(EditText field) throws ShortPasswordException {
        if (!IsMinLength(field))
            throw new ShortPasswordException();
        return HasValidCharacters(field.getText().toString().toCharArray());
    }

    private static boolean HasValidCharacters(char[] password) {
        for (char c : password) {
            if (Character.isWhitespace(c) || Character.isISOControl(c))
                return false;
        }
        return true;
    }
}
