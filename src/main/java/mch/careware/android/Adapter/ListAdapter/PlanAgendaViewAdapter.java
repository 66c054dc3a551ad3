/*
 * Shows planned agenda visits as list rows, inflating the planagendaitem layout for every row and
 * filling it from the visit at that position. Callers assign the public AgendaItems list directly;
 * there is no update method, so they must notify the adapter themselves. formatSignificant
 * supplies the short distance text used in each row.
 */
package mch.careware.android.Adapter.ListAdapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;

import mch.careware.android.Classes.AgendaPlanViewItem;
import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.StringUtils;

public class PlanAgendaViewAdapter extends BaseAdapter
{

    /**
     * Read on every getCount, getItem and getView call; a null value shows an empty list.
     */
    public List<AgendaPlanViewItem> AgendaItems;
    private Context mContext;

    @Override
    public long getItemId(final int position)
    {
        // Every row reports id 0, so row ids cannot tell visits apart.
        return 0;
    }

    @Override
    public int getCount()
    {
        return AgendaItems != null ?AgendaItems.size() : 0;
    }

    public PlanAgendaViewAdapter(Context context)
    {
        super();
        mContext = context;
    }


    @Override
    public Object getItem(final int position)
    {
        return AgendaItems.get(position);
    }


    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        View gridViewAndroid;
        // Only the upper bound is checked; a position at or past the end gives a null view.
        if (AgendaItems != null && AgendaItems.size() > position)
        {
            AgendaPlanViewItem plannedVisit = AgendaItems.get(position);

            // convertView is not reused, so each call inflates and fills a new row.
            gridViewAndroid = LayoutInflater.from(mContext).inflate(R.layout.planagendaitem, null);
            View BackColor = gridViewAndroid.findViewById(R.id.itemBackground);


            // Odd rows get the light blue background; even rows keep whatever the layout defines.
            if(position % 2 == 1) {
                BackColor.setBackgroundColor(ColorHelper.getColor(mContext, R.color.supportive_light_blue));
            }

            TextView txtViewTitle = (TextView) gridViewAndroid.findViewById(R.id.textLine);
            TextView txtViewTitle2 = (TextView) gridViewAndroid.findViewById(R.id.textLine2);
            TextView txtViewTitle3 = (TextView) gridViewAndroid.findViewById(R.id.textLine3);
            TextView textViewTimeFrom = (TextView) gridViewAndroid.findViewById(R.id.textTimeStart);
            TextView textViewTimeTo = (TextView) gridViewAndroid.findViewById(R.id.textTimeEnd);

            // Blank or null row texts leave the layout's own text in place.
            if(plannedVisit.getRow1() != null &&  !StringUtils.IsNullOrWhiteSpace(plannedVisit.getRow1())){
                txtViewTitle.setText(plannedVisit.getRow1());
            }
            if(plannedVisit.getRow2() != null &&  !StringUtils.IsNullOrWhiteSpace(plannedVisit.getRow2())){
                txtViewTitle2.setText(plannedVisit.getRow2());
            }

            if(plannedVisit.getRow3() != null &&  !StringUtils.IsNullOrWhiteSpace(plannedVisit.getRow3())){
                txtViewTitle3.setText(plannedVisit.getRow3());
            }

             textViewTimeFrom.setText(DateTime.FormatTime(plannedVisit.getStart()));
             textViewTimeTo.setText(DateTime.FormatTime(plannedVisit.getEnd()));


            TextView textViewDistance = (TextView) gridViewAndroid.findViewById(R.id.labelDistance);
            if(plannedVisit.getDistance() != null && !plannedVisit.getIsNew()){
                // Distances of 100 or more show the truncated whole number, so 150.9 gives "150
                // km". From 10 up they keep three significant digits and below 10 two, rounded up,
                // so 12.25 gives "12.3 km" and 3.0 gives "3 km". New visits get an empty label.
                textViewDistance.setText((plannedVisit.getDistance().floatValue() >= 100 ? Integer.toString(plannedVisit.getDistance().intValue()) : formatSignificant(plannedVisit.getDistance().floatValue(), plannedVisit.getDistance().floatValue() >= 10 ? 3 : 2)) + " km");
            }else{
                textViewDistance.setText("");
            }

            ImageView shiftedImage = (ImageView) gridViewAndroid.findViewById(R.id.imageShifted);
            // Move type 0 hides the shifted icon and 2 shows it turned 180 degrees; any other
            // value leaves the icon as the layout sets it.
            if(plannedVisit.getMoveType() == 0 ){
                shiftedImage.setVisibility(View.GONE);
            }else if(plannedVisit.getMoveType() == 2)
            {
                // The resource is decoded and copied into a rotated bitmap on every call for such
                // a row.
                Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.shifted);
                Matrix m = new Matrix();
                m.postRotate(180);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                shiftedImage.setImageBitmap(bitmap);
            }

            // A priority above zero is shown as P followed by the number, so 3 gives "P3".
            if(plannedVisit.getPriority() != null && plannedVisit.getPriority().intValue()>0){
                ((TextView)gridViewAndroid.findViewById(R.id.textPriority)).setText("P"+Integer.toString(plannedVisit.getPriority().intValue()));
            }

            // An alternative address value of 1 picks the alt_adress icon, and any higher value
            // picks alt_adress_new.
            if(plannedVisit.getHasAlternativeAddress() > 0){
                ((ImageView)gridViewAndroid.findViewById(R.id.textAltAdress)).setImageResource(plannedVisit.getHasAlternativeAddress() == 1? R.drawable.alt_adress : R.drawable.alt_adress_new);
            }

            // New visits are set in bold, with the distance label and the iconNewAppointment view
            // hidden.
            if (plannedVisit.getIsNew())
            {
                txtViewTitle.setTypeface(Typeface.DEFAULT_BOLD);
                txtViewTitle2.setTypeface(Typeface.DEFAULT_BOLD);
                txtViewTitle3.setTypeface(Typeface.DEFAULT_BOLD);
                textViewTimeFrom.setTypeface(Typeface.DEFAULT_BOLD);
                textViewTimeTo.setTypeface(Typeface.DEFAULT_BOLD);
                textViewDistance.setVisibility(View.GONE);
                gridViewAndroid.findViewById(R.id.iconNewAppointment).setVisibility(View.GONE);
            }


        }
        else
        {
            gridViewAndroid = null;
        }
        return gridViewAndroid;
    }



    /**
     * Rounds d away from zero to digitsPrecision significant digits, drops trailing zeros and
     * prints without an exponent. For example, 20.0 with 3 digits gives "20" and 1.234 with 2
     * gives "1.3".
     */
    public static String formatSignificant(double d, int digitsPrecision){
        MathContext mc = new MathContext(digitsPrecision, RoundingMode.UP);
        BigDecimal myNumber = new BigDecimal(d, mc);
        myNumber = myNumber.stripTrailingZeros();
        return myNumber.toPlainString();
    }






}
