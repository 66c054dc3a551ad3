package HelpLine.pdf.fields;

import java.util.Date;

public abstract class PdfFieldDate extends PdfField<Date>{

    @Override
    public boolean Validate(){
        // A required date fails only when no date is set.
        if(isRequired()){ //d.h. das Feld muss ausgefüllt sein
            if(getValue() == null){
                return false;
            }
        }
        return true;
    }

    /**
     * Resets the date of this field
     */
    public abstract void resetDate();
}
