/*
 * Signature states with explicit integer codes 0, 1 and 2. fromInteger turns a code back into a
 * state and maps any other value to None instead of failing.
 */
package mch.careware.android.Classes.Attachments;

public enum SignatureMode {
    None(0),
    Signed(1),
    Rejected(2);

    private int mode;
    SignatureMode(int mode){
        this.mode = mode;
    }
    public int GetMode(){
        return this.mode;
    }
    public static SignatureMode fromInteger(int val){
        switch(val){
            case 1:
                return Signed;
            case 2:
                return Rejected;
            default:
                return None;
        }
    }
}
