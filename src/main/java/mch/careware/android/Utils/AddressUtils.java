/*
 * Provides emptiness checks, equality tests and de-duplicating merges for two address types,
 * Address and RecordedExpenseAddress, which expose the same five fields. The merge methods call
 * ContainsSame…, which calls FindIndexOfSame…, which calls IsSameAddress with treatNullsAsEqual
 * false. Equality compares street, house number, city and postal code after trimming and ignoring
 * case, and is lenient on the house number postfix. Mixed-type overloads funnel into the (Address,
 * RecordedExpenseAddress, boolean) version, so the comparison rules are the same across types.
 */
package mch.careware.android.Utils;

import java.util.Collection;

import mch.careware.android.Classes.Address;
import mch.careware.android.Classes.RecordedExpenseAddress;

public class AddressUtils {

    /**
     * Returns true for null, or when all five fields are null or whitespace; for example, a city
     * of "  " with every other field null counts as empty. A single non-blank field makes it
     * false.
     */
    public static boolean IsNullOrEmptyAddress(RecordedExpenseAddress address){
        if (address == null){
            return true;
        }
        return StringUtils.IsNullOrWhiteSpace(address.getStreet())
            && StringUtils.IsNullOrWhiteSpace(address.getHousenumber())
            && StringUtils.IsNullOrWhiteSpace(address.getCity())
            && StringUtils.IsNullOrWhiteSpace(address.getPostalCode())
            && StringUtils.IsNullOrWhiteSpace(address.getHouseNumberPostfix())
            ;
    }

    public static boolean IsNullOrEmptyAddress(Address address){
        return address == null ||
                StringUtils.IsNullOrWhiteSpace(address.getStreet())
                && StringUtils.IsNullOrWhiteSpace(address.getHousenumber())
                && StringUtils.IsNullOrWhiteSpace(address.getCity())
                && StringUtils.IsNullOrWhiteSpace(address.getPostalCode())
                && StringUtils.IsNullOrWhiteSpace(address.getHouseNumberPostfix());
    }

    /**
     * Differs from IsNullOrEmptyAddress only for null input, which here gives false. It therefore
     * means "an address object exists but has nothing filled in".
     */
    public static boolean IsEmptyAddress(Address address){
        return address != null
                && StringUtils.IsNullOrWhiteSpace(address.getStreet())
                && StringUtils.IsNullOrWhiteSpace(address.getHousenumber())
                && StringUtils.IsNullOrWhiteSpace(address.getCity())
                && StringUtils.IsNullOrWhiteSpace(address.getPostalCode())
                && StringUtils.IsNullOrWhiteSpace(address.getHouseNumberPostfix());
    }

    public static boolean IsEmptyAddress(RecordedExpenseAddress address){
        return address != null
                && StringUtils.IsNullOrWhiteSpace(address.getStreet())
                && StringUtils.IsNullOrWhiteSpace(address.getHousenumber())
                && StringUtils.IsNullOrWhiteSpace(address.getCity())
                && StringUtils.IsNullOrWhiteSpace(address.getPostalCode())
                && StringUtils.IsNullOrWhiteSpace(address.getHouseNumberPostfix());
    }

    /**
     * Each source item is checked against destination as it grows, so duplicates inside source
     * also collapse and the first occurrence is kept. For example, source [A, a'] where a' matches
     * A adds only A. The loop runs only when CollectionUtils.IsNullOrEmpty reports source as
     * non-empty.
     */
    public static void AddUniqueRecordedExpenseAddressesInto(Collection<RecordedExpenseAddress> source, Collection<RecordedExpenseAddress> destination) {
        if (!CollectionUtils.IsNullOrEmpty(source)) {
            for (RecordedExpenseAddress sourceItem : source) {
                if (!AddressUtils.ContainsSameRecordedExpenseAddress(destination, sourceItem)) {
                    destination.add(sourceItem);
                }
            }
        }
    }

    public static void AddUniqueAddressesInto(Collection<Address> source, Collection<Address> destination) {
        if (!CollectionUtils.IsNullOrEmpty(source)) {
            for (Address sourceItem : source) {
                if (!AddressUtils.ContainsSameAddress(destination, sourceItem)) {
                    destination.add(sourceItem);
                }
            }
        }
    }

    public static boolean ContainsSameAddress(Collection<Address> collection, Address item) {
        return FindIndexOfSameAddress(collection, item) >= 0;
    }

    public static boolean ContainsSameRecordedExpenseAddress(Collection<RecordedExpenseAddress> collection, RecordedExpenseAddress item) {
        return FindIndexOfSameRecordedExpenseAddress(collection, item) >= 0;
    }

    public static int FindIndexOfSameAddress(Collection<Address> collection, Address item) {
        return FindIndexOfSameAddress(collection, item, false);
    }

    public static int FindIndexOfSameRecordedExpenseAddress(Collection<RecordedExpenseAddress> collection, RecordedExpenseAddress item) {
        return FindIndexOfSameRecordedExpenseAddress(collection, item, false);
    }

    /**
     * The counter is incremented before each test, so the first element is index 0 and a match on
     * the third element returns 2. The index follows the collection's iteration order, and -1
     * means no match. With treatNullsAsEqual false, a null item never matches anything, not even
     * null elements.
     */
    public static int FindIndexOfSameAddress(Collection<Address> collection, Address item, boolean treatNullsAsEqual) {
        int result = -1;
        if (!CollectionUtils.IsNullOrEmpty(collection)) {
            for (Address current : collection) {
                result++;
                if (IsSameAddress(current, item, treatNullsAsEqual)) {
                    return result;
                }
            }
        }
        return -1;
    }

    public static int FindIndexOfSameRecordedExpenseAddress(Collection<RecordedExpenseAddress> collection, RecordedExpenseAddress item, boolean treatNullsAsEqual) {
        int result = -1;
        if (!CollectionUtils.IsNullOrEmpty(collection)) {
            for (RecordedExpenseAddress current : collection) {
                result++;
                if (IsSameAddress(current, item, treatNullsAsEqual)) {
                    return result;
                }
            }
        }
        return -1;
    }

    public static boolean IsSameAddress(Address first, Address second) {
        return IsSameAddress(first, second, false);
    }

    /**
     * Null handling comes first. Exactly one null gives false, and two nulls give the value of
     * treatNullsAsEqual. Only past these checks are both sides known to be non-null.
     */
    public static boolean IsSameAddress(Address first, Address second, boolean treatNullsAsEqual) {
        if (((!treatNullsAsEqual) && (first==null) && (second==null)) ||
                ((first==null) && (second!=null)) ||
                ((first!=null) && (second==null))) {
            return false;
        }

        if (treatNullsAsEqual && (first==null) && (second==null)) {
            return true;
        }

        String currentHouseNumberPostfix = first.getHouseNumberPostfix();
        String itemHouseNumberPostfix = second.getHouseNumberPostfix();

        // The four main fields are compared with String.trim and equalsIgnoreCase, so " Main St"
        // equals "main st". A null value in any of these fields on either side throws
        // NullPointerException; only the postfix may be null.
        if (!first.getStreet().trim().equalsIgnoreCase(second.getStreet().trim())) {
            return false;
        }
        if (!first.getHousenumber().trim().equalsIgnoreCase(second.getHousenumber().trim())) {
            return false;
        }
        if (!first.getCity().trim().equalsIgnoreCase(second.getCity().trim())) {
            return false;
        }
        if (!first.getPostalCode().trim().equalsIgnoreCase(second.getPostalCode().trim())) {
            return false;
        }
        // The postfix is lenient: if either side is null it matches anything, so "A" vs null
        // counts as the same address. When both are present they must match after
        // StringUtils.Trim, ignoring case, so "A" vs "B" does not.
        if (!((currentHouseNumberPostfix == null) || (itemHouseNumberPostfix == null) ||
                (StringUtils.Trim(currentHouseNumberPostfix).equalsIgnoreCase(StringUtils.Trim(itemHouseNumberPostfix)))
        )) {
            return false;
        }

        return true;
    }

    public static boolean IsSameAddress(RecordedExpenseAddress first, RecordedExpenseAddress second) {
        return IsSameAddress(first, second, false);
    }

    /**
     * Applies exactly the same null, field and postfix rules as the Address overload, field for
     * field.
     */
    public static boolean IsSameAddress(RecordedExpenseAddress first, RecordedExpenseAddress second, boolean treatNullsAsEqual) {
        if (((!treatNullsAsEqual) && (first==null) && (second==null)) ||
                ((first==null) && (second!=null)) ||
                ((first!=null) && (second==null))) {
            return false;
        }

        if (treatNullsAsEqual && (first==null) && (second==null)) {
            return true;
        }

        String currentHouseNumberPostfix = first.getHouseNumberPostfix();
        String itemHouseNumberPostfix = second.getHouseNumberPostfix();

        if (!first.getStreet().trim().equalsIgnoreCase(second.getStreet().trim())) {
            return false;
        }
        if (!first.getHousenumber().trim().equalsIgnoreCase(second.getHousenumber().trim())) {
            return false;
        }
        if (!first.getCity().trim().equalsIgnoreCase(second.getCity().trim())) {
            return false;
        }
        if (!first.getPostalCode().trim().equalsIgnoreCase(second.getPostalCode().trim())) {
            return false;
        }
        if (!((currentHouseNumberPostfix == null) || (itemHouseNumberPostfix == null) ||
                (StringUtils.Trim(currentHouseNumberPostfix).equalsIgnoreCase(StringUtils.Trim(itemHouseNumberPostfix)))
        )) {
            return false;
        }

        return true;
    }

    /**
     * Reorders the arguments so the Address comes first, then uses the mixed comparison with nulls
     * not treated as equal.
     */
    public static boolean IsSameAddress(RecordedExpenseAddress recordedAdress, Address employeeAddress) {
        return AddressUtils.IsSameAddress(employeeAddress, recordedAdress, false);
    }

    public static boolean IsSameAddress(RecordedExpenseAddress recordedAdress, Address employeeAddress, boolean treatNullsAsEqual) {
        return AddressUtils.IsSameAddress(employeeAddress, recordedAdress, false);
    }

    public static boolean IsSameAddress(Address employeeAddress, RecordedExpenseAddress recordedAdress) {
        return AddressUtils.IsSameAddress(employeeAddress, recordedAdress, false);
    }

    /**
     * Uses the same rules as the single-type overloads, reading each field from its own object.
     * This lets an employee's stored address be matched against a recorded expense address.
     */
    public static boolean IsSameAddress(Address employeeAddress, RecordedExpenseAddress recordedAdress, boolean treatNullsAsEqual) {
        if (((!treatNullsAsEqual) && (employeeAddress==null) && (recordedAdress==null)) ||
                ((employeeAddress==null) && (recordedAdress!=null)) ||
                ((employeeAddress!=null) && (recordedAdress==null))) {
            return false;
        }

        if (treatNullsAsEqual && (employeeAddress==null) && (recordedAdress==null)) {
            return true;
        }

        String currentHouseNumberPostfix = employeeAddress.getHouseNumberPostfix();
        String itemHouseNumberPostfix = recordedAdress.getHouseNumberPostfix();

        if (!employeeAddress.getStreet().trim().equalsIgnoreCase(recordedAdress.getStreet().trim())) {
            return false;
        }
        if (!employeeAddress.getHousenumber().trim().equalsIgnoreCase(recordedAdress.getHousenumber().trim())) {
            return false;
        }
        if (!employeeAddress.getCity().trim().equalsIgnoreCase(recordedAdress.getCity().trim())) {
            return false;
        }
        if (!employeeAddress.getPostalCode().trim().equalsIgnoreCase(recordedAdress.getPostalCode().trim())) {
            return false;
        }
        if (!((currentHouseNumberPostfix == null) || (itemHouseNumberPostfix == null) ||
                (StringUtils.Trim(currentHouseNumberPostfix).equalsIgnoreCase(StringUtils.Trim(itemHouseNumberPostfix)))
        )) {
            return false;
        }

        return true;
    }
}
