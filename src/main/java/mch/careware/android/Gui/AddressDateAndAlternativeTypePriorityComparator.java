package mch.careware.android.Gui;

import java.util.Comparator;
import java.util.Date;

import mch.careware.android.Classes.Address;
import mch.careware.android.Utils.Date.DateTime;

/**
 * This comparator sorts Address items,
 * that are not expired at the given date and
 * have the mnemonic "Alt" before others.
 */
public final class AddressDateAndAlternativeTypePriorityComparator implements Comparator<Address> {

    private DateTime date;

    /**
     * A null date means today.
     */
    public AddressDateAndAlternativeTypePriorityComparator(Date date){
        this.date = DateTime.ValueOf(date, DateTime.Today());
    }

    /**
     * Nulls sort first, and addresses equal by compareTo stay equal. Otherwise an address valid at
     * the date sorts before one that is not. When both are valid, the "Alt" type decides, then the
     * natural order.
     */
    @Override
    public int compare(Address left, Address right) {

        int result = 0;
        if(     left == null &&  right == null){
            //Both null -> "equal"
        }
        else if(left != null && right == null){
            result = 1;
        }
        else if(left == null && right != null){
            result = -1;
        }
        else if( (result = left.compareTo(right)) == 0){
            // They have the same settings -> "equal"
        }
        else {  // We do have differences...

            boolean leftApplicable  = IsBetween(date, left);
            boolean rightApplicable = IsBetween(date, right);

            if(leftApplicable && rightApplicable){
                result = CompareWithType(left.getTypeMnemonic(), right.getTypeMnemonic(), result);
            }
            else if(leftApplicable) {
                result = -1;
            }
            else if(rightApplicable) {
                result = 1;
            }
        }

        return result;
    }

    /**
     * A missing valid-from or valid-to bound falls back to today through ValueOf.
     */
    private boolean IsBetween(DateTime calculateDate, Address address) {

        return calculateDate.Between(DateTime.ValueOf(address.getValidFrom(), DateTime.Today()),
                                     DateTime.ValueOf(address.getValidTo(), DateTime.Today()));
    }

    /**
     * The previous result is replaced only when exactly one type is "Alt", case-insensitive; that one sorts first.
     * Example: "alt" against "Home" with previous 1 gives -1.
     */
    private int CompareWithType(String leftType, String rightType, int previousValue) {

        int result = previousValue;

        boolean leftIsAlt  = leftType.equalsIgnoreCase("Alt");
        boolean rightIsAlt = rightType.equalsIgnoreCase("Alt");

        if((leftIsAlt || rightIsAlt) &&
           (!leftIsAlt || !rightIsAlt)){
            if(leftIsAlt){
                result = -1;
            }
            else {
                result = 1;
            }
        }

        return result;
    }
}
