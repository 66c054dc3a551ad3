/*
 * Caches barcode settings in static fields: the recorded barcode tags from BarcodeAdapter, plus
 * flags derived from them for general and POCT scanning. InitializeSettings loads the tags first
 * because the enabled flag is computed from the cached list. Each getter fills a missing value on
 * first use. The class also maps tag codes to localized titles and decides whether an appointment
 * still needs a barcode scan in its flow.
 */
package mch.careware.android.Utils;

import android.content.Context;

import java.util.List;

import mch.careware.android.Adapter.BarcodeAdapter;
import mch.careware.android.Classes.BarcodeTag;
import mch.careware.android.Classes.BarcodeType;
import mch.careware.android.Global;
import mch.careware.android.R;

public class BarcodeHelper {
    private static List<BarcodeTag> _barcodeTags;
    private static Boolean _barcodePoctEnabled;
    private static Boolean _barcodeEnabled;
    private static Boolean _barcodeMultipleEnable;

    public static void InitializeSettings(Context context){
        RetrieveBarcodeTags(context);
        RetrieveBarcodeIsEnabled();
        RetrieveBarcodePoctIsEnabled();
        // Called only for its side effect of setting the multiple-scan flag.
        BarcodeScanMultipleEnabled();
    }

    /**
     * Always reports true, whatever the configuration.
     */
    public static boolean BarcodeScanMultipleEnabled(){
        _barcodeMultipleEnable = true;
        return _barcodeMultipleEnable;
    }

    /**
     * When the flag is not cached, it is computed from the cached tags without loading them, so
     * calling this before any tag retrieval yields false.
     */
    public static boolean BarcodeScanningEnabled(){
        if(_barcodeEnabled==null){
            return RetrieveBarcodeIsEnabled();
        }else{
            return _barcodeEnabled;
        }
    }

    public static boolean BarcodeScanningPoctEnabled(){
        if(_barcodePoctEnabled==null){
            return RetrieveBarcodePoctIsEnabled();
        } else {
            return _barcodePoctEnabled;
        }
    }

    public static List<BarcodeTag> BarcodeTags(){
        if(_barcodeTags==null){
            //Should already be initialized
            return RetrieveBarcodeTags(Global.getGlobalApplicationContext());
        }else{
            return _barcodeTags;
        }
    }

    private static List<BarcodeTag> RetrieveBarcodeTags(Context context){
        _barcodeTags = BarcodeAdapter.GetValidRecordedBarcodeTags(context);
        return _barcodeTags;
    }

    /**
     * Goes through BarcodeTags(), which loads the tags if needed, and becomes true as soon as one
     * tag has type Poct.
     */
    private static boolean RetrieveBarcodePoctIsEnabled(){
        _barcodePoctEnabled= false;

        for(BarcodeTag tag : BarcodeTags()){
            if(tag.getBarcodeType()==BarcodeType.Poct){
                _barcodePoctEnabled = true;
                break;
            }
        }

        return _barcodePoctEnabled;
    }

    private static boolean RetrieveBarcodeIsEnabled(){
        _barcodeEnabled = _barcodeTags!=null && _barcodeTags.size() > 0;
        return _barcodeEnabled;
    }

    /**
     * The code is upper-cased and trimmed first, so " in " matches IN. Unknown codes fall back to
     * the tag's own name.
     */
    public static String GetTitleForBarcodeTag(Context context, BarcodeTag tag){
        String code = tag.getBarcodeTagCode().toUpperCase().trim();

        switch(code){
            case "IN":
                return context.getString(R.string.BarcodeIN);
            case "OUT":
                return context.getString(R.string.BarcodeOUT);
            case "ID":
                return context.getString(R.string.BarcodeSubject);
            case "POCT":
                return context.getString(R.string.BarcodeINR);
            default:
                return tag.getBarcodeTagName();
        }
    }

    /**
     * Recomputes the enabled flag from the cached tags on each call. It is true only if the
     * appointment's product has a barcode in its flow and the appointment does not have one yet.
     */
    public static boolean AppointmentShouldShowInFlowAsync(Context context, long appointmentId){
        if(!RetrieveBarcodeIsEnabled())
            return false;

        return BarcodeAdapter.AppointmentProductHasBarcodeInFlow(context, appointmentId) &&
                !BarcodeAdapter.AppointmentHasBarcode(context, appointmentId);
    }
}
