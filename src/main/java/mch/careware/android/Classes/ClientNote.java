/*
 * Holds one note attached to a client, a zop or a zopproduct, with its validity window and author,
 * and turns it into a list row. getView inflates the row, shades odd rows and fills the text,
 * validity and author. It then picks a level label from whichever id is set: the zopproduct id
 * first, then the zop id, and otherwise the client title. valid_string builds the validity text
 * from valid_from and valid_to. clone gives a separate copy whose Date fields are cloned rather
 * than shared.
 */
package mch.careware.android.Classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Date;

import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.Date.DateTime;

public class ClientNote implements Serializable
{
    /**
     * Fixed so that serialized notes keep deserializing while the field layout stays compatible.
     */
    private static final long serialVersionUID = 5349009907288210540L;
    private int noteID;
    private String clientnote_content;
    /**
     * Starts as a placeholder rather than null, so an unset number still reads as "--".
     */
    private String client_number ="--";
    private String client_note;
    /**
     * Both validity dates start at DateTime.MinDate() rather than null; valid_string treats a
     * minimum valid_to as having no end, so a fresh note shows only its start.
     */
    private Date valid_from = DateTime.MinDate();
    private Date valid_to = DateTime.MinDate();
    /**
     * Defaults to "-", so a row for a note with no author shows "> -".
     */
    private String created_by = "-";
    private int client_id;
    private long internalitem_id;
    /**
     * Empty by default, so the client-level label is the resource string plus a space, never the
     * text "null".
     */
    private String client_title = "";
    /**
     * Any value above zero makes getView label the note at zop level unless zopproduct_id is also
     * above zero.
     */
    private int zop_id;
    private String zop_number;
    private int zopproduct_id;
    private String zopproduct_number;
    /**
     * Kept apart from the validity window; getView does not read it, but clone copies it.
     */
    private Date date;
    /**
     * Only stored and copied by clone; nothing in getView consults it.
     */
    private boolean isEditable;
    
    public void setNoteID(int noteID)
    {
        this.noteID = noteID;
    }

    public int getNoteID()
    {
        return noteID;
    }
    
    public void setClientnote_content(String clientnote_content)
    {
        this.clientnote_content = clientnote_content;
    }

    public String getClientnote_content()
    {
        return clientnote_content;
    }

    public void setClient_number(String client_number)
    {
        this.client_number = client_number;
    }

    public String getClient_number()
    {
        return client_number;
    }

    public void setZop_number(String zop_number)
    {
        this.zop_number = zop_number;
    }

    public String getZop_number()
    {
        return zop_number;
    }
    
    public void setZopproduct_number(String zopproduct_number)
    {
        this.zopproduct_number = zopproduct_number;
    }

    public String getZopproduct_number()
    {
        return zopproduct_number;
    }
    
     /**
      * Inflates a new row on every call. pos only drives shading: pos 3 gets the light blue
      * background, while pos 2 keeps the layout's own background.
      */
     public View getView(Context mContext, int pos)
    {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View item_tmp = inflater.inflate(R.layout.noteitem, null);

        // Odd positions are tinted so that neighbouring rows alternate in colour.
        if(pos % 2 == 1)
        {
            item_tmp.findViewById(R.id.itemBackground).setBackgroundColor(ColorHelper.getColor(mContext, R.color.supportive_light_blue));
        }

        if(clientnote_content !="")
        {
            ((TextView)item_tmp.findViewById(R.id.noteText)).setText(clientnote_content);
        }
        
        ((TextView)item_tmp.findViewById(R.id.noteValidity)).setText(valid_string());
        ((TextView)item_tmp.findViewById(R.id.noteAuthor)).setText("> "+created_by);
        TextView noteLevel = ((TextView)item_tmp.findViewById(R.id.noteLevel));
        
        // Ids of zero or less count as unset. For example, zopproduct_id 0 and zop_id 7 give the
        // zop label plus zop_number; both at 0 fall through to the client label plus client_title.
        if(zopproduct_id>0)
        {
            noteLevel.setText(mContext.getResources().getString(R.string.careinfo_title_zopproduct)+" "+zopproduct_number);
        }
        else if(zop_id>0)
        {
            noteLevel.setText(mContext.getResources().getString(R.string.careinfo_title_zop)+" "+zop_number);
        }
        else{
            noteLevel.setText(mContext.getResources().getString(R.string.careinfo_title_client)+" "+client_title);
        }

        return item_tmp;
    }
     
     /**
      * The start is always formatted. The end is appended only when valid_to is neither
      * null/minimum nor null/maximum, so a maximum end gives just the start, and a real end gives
      * "start - end".
      */
     private String valid_string()
     {
    	 String retval = DateTime.FormatDateTimeShort(valid_from);
         if (!DateTime.IsNullOrMin(valid_to) && !DateTime.IsNullOrMax(valid_to))
         {
             retval += " - " + DateTime.FormatDateTimeShort(valid_to);
         }

         return retval;
     }
     
    public void setClient_note(String client_note)
    {
        this.client_note = client_note;
    }

    public String getClient_note()
    {
        return client_note;
    }
    
    public void setValid_from(Date valid_from)
    {
        this.valid_from = valid_from;
    }
    
    public Date getValid_from()
    {
        return valid_from;
    }
    
    public void setValid_to(Date valid_to)
    {
        this.valid_to = valid_to;
    }
    
    public Date getValid_to()
    {
        return valid_to;
    }
    
    public void setCreated_by(String created_by)
    {
        this.created_by = created_by;
    }
    
    public String getCreated_by()
    {
        return created_by;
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

    public Date getDate()
    {
        return date;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    public boolean isEditable()
    {
        return isEditable;
    }

    public void setEditable(boolean isEditable)
    {
        this.isEditable = isEditable;
    }

    public void setInternalitem_id(long internalitem_id)
    {
        this.internalitem_id = internalitem_id;
    }

    public long getInternalitem_id()
    {
        return internalitem_id;
    }

    public void setClient_title(String client_title)
    {
        this.client_title = client_title;
    }

    public String getClient_title()
    {
        return client_title;
    }
    
    /**
     * Builds the copy through the constructor instead of super.clone(), so every field must be
     * listed here by hand. A field added to the class and not copied here keeps its default in the
     * copy.
     */
    @Override
    public ClientNote clone()
    {
    	ClientNote retval = new ClientNote();

        retval.clientnote_content = clientnote_content;
        retval.client_number = client_number;
        retval.client_id = client_id;
        retval.client_title = client_title;
        retval.zop_number = zop_number;
        retval.zop_id = zop_id;
        retval.zopproduct_number = zopproduct_number;
        retval.zopproduct_id = zopproduct_id;
        retval.noteID = noteID;
        retval.internalitem_id = internalitem_id;
        retval.client_note = client_note;
        // Each Date is cloned so that changing the copy's dates leaves the original untouched; a
        // null date stays null.
        retval.valid_from = (Date)(valid_from != null ? valid_from.clone() : null);
        retval.valid_to = (Date)(valid_to != null ? valid_to.clone() : null);
        retval.created_by = created_by;
        retval.date = (Date)(date != null ? date.clone() : null);
        retval.isEditable = isEditable;

        return retval;
    }
}
