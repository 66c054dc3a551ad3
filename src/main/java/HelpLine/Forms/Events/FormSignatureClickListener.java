package HelpLine.Forms.Events;

/**
 * Interface for callback to form container / main activity where a signature is requested to be drawn
 */

public interface FormSignatureClickListener {

    /**
     * fieldId and metadata identify the field the signature is for.
     */
    void onSignRequested(String fieldId, String metadata);

}
