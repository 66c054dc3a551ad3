/*
 * Phone kinds with integer codes 0 to 4. fromInteger maps 0 to 3 to their kinds and every other
 * value, including 4 and negatives, to Other, so an unknown code never throws.
 */
package HelpLine.Application.ReadModel.Shared;

public enum PhoneNumberType {
    Home(0),
    Mobile(1),
    Work(2),
    Fax(3),
    Other(4);

    private PhoneNumberType(int mode) {
        this.mode = mode;
    }

    private int mode;

    public int GetMode() {
        return mode;
    }

    public static PhoneNumberType fromInteger(int iPhoneNumberType) {
        switch(iPhoneNumberType){
            case 0:
                return Home;
            case 1:
                return Mobile;
            case 2:
                return Work;
            case 3:
                return Fax;
            default:
                return Other;
        }
    }
}
