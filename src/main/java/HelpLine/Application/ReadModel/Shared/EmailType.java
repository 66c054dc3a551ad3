/*
 * Email kinds paired with integer codes; fromInteger maps 0 to Private, 1 to Work, and every other
 * value, negatives included, to Other.
 */
package HelpLine.Application.ReadModel.Shared;

public enum EmailType {
    Private(0),
    Work(1),
    Other(2);

    private EmailType(int mode) {
        this.mode = mode;
    }

    private int mode;

    public int GetMode() {
        return mode;
    }

    public static EmailType fromInteger(int iEmailType) {
        switch(iEmailType){
            case 0:
                return Private;
            case 1:
                return Work;
            default:
                return Other;
        }
    }
}
