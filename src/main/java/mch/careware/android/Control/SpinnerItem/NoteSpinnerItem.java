/*
 * Holds one spinner entry: a display title plus three integer ids carried with it, each set and
 * read through plain accessors.
 */
package mch.careware.android.Control.SpinnerItem;

public class NoteSpinnerItem {
    private String title;
    private int client_id;
    private int zop_id;
    private int zopproduct_id;

    public void setClient_id(int client_id) {
        this.client_id = client_id;
    }

    public int getClient_id() {
        return client_id;
    }

    public void setZop_id(int zop_id) {
        this.zop_id = zop_id;
    }

    public int getZop_id() {
        return zop_id;
    }

    public void setZopproduct_id(int zopproduct_id) {
        this.zopproduct_id = zopproduct_id;
    }

    public int getZopproduct_id() {
        return zopproduct_id;
    }

    @Override
    public String toString() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
