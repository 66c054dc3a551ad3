package HelpLine.Forms.Events;

import HelpLine.Forms.Views.FormView;

/**
 * Interface which calls up the view which contains this control in the form to be focussed
 */

public interface FormTextViewFocusInViewRequestListener {

    /**
     * ypos is the vertical position to bring into view.
     */
    void onTextViewFocusInViewRequested(FormView formView, float ypos);
    void onTextViewUnFocusedRequested();

}
