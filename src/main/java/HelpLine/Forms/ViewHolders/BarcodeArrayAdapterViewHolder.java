/*
 * Plain holder for one barcode row's views and its position in the list; it has no behaviour of
 * its own.
 */
package HelpLine.Forms.ViewHolders;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Array adapter view holder
 */
public class BarcodeArrayAdapterViewHolder
{
    public TextView valueText;
    public TextView matchLabel;
    public ImageButton valueButton;
    public Button scanButton;
    public int position;
    public View buttonContainer;
    public View formValueBackGround;
}
