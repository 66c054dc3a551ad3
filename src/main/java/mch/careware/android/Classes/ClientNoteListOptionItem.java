/*
 * Describes one selectable entry for choosing the level at which client notes are listed: a
 * client, a zop or a zopproduct, told apart by type and carrying the matching ids. toString
 * returns the title, so anything that renders items through toString shows the title.
 */
package mch.careware.android.Classes;

public class ClientNoteListOptionItem
{
    private String title;
    private int client_id;
    private int zop_id;
    private int zopproduct_id;
    private int type;

    /**
     * Values for type; an item whose type was never set holds 0, which matches none of them.
     */
    public static final int TYPE_CLIENT=1;
    public static final int TYPE_ZOP=2;
    public static final int TYPE_ZOPPRODUCT=3;

    @Override  
    public String toString() 
    {
        return title;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }
    
    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }
    
    public void setClient_id(int client_id)
    {
        this.client_id = client_id;
    }

    public int getClient_id()
    {
        return client_id;
    }
    
    public void setZop_id(int zop_id)
    {
        this.zop_id = zop_id;
    }

    public int getZop_id()
    {
        return zop_id;
    }
    
    public void setZopproduct_id(int zopproduct_id)
    {
        this.zopproduct_id = zopproduct_id;
    }

    public int getZopproduct_id()
    {
        return zopproduct_id;
    }
}
