/*
 * Holds an inquirer's first name, name and phone number, each set one by one, and derives from
 * them a display name and a check for whether a phone number is present.
 */
package mch.careware.android.ViewModels;

import mch.careware.android.Utils.StringUtils;

/**
 * The person who asked for an external task.
 */
public class ExternalTaskInquirerViewModel {

    private String firstName;
    private String name;
    private String phoneNumber;

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String GetInquirerName() {
        StringBuilder sb = new StringBuilder();
        if (!StringUtils.IsNullOrEmpty(firstName)) {
            sb.append(firstName);
        }
        if (!StringUtils.IsNullOrEmpty(name)) {
            // The space goes in only when a first name was already appended: a name alone gives
            // "Y", both give "X Y", and neither gives an empty string.
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(name);
        }
        return sb.toString();
    }

    /**
     * A blank number counts as none.
     */
    public boolean HasPhoneNumber() {
        return !StringUtils.IsNullOrWhiteSpace(phoneNumber);
    }
}
