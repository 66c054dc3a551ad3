package HelpLine.Application.Events;

/**
 * Told by a signature control whenever the drawn path changes.
 */
public interface SignatureTouchListener {

    /**
     * isEmpty is true once nothing is drawn, e.g. after clear.
     */
    void onSignaturePathUpdated(boolean isEmpty);
}
