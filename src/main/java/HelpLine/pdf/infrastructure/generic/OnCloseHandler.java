/*
 * Callback that receives the ActivityBase being closed.
 */
package HelpLine.pdf.infrastructure.generic;

import HelpLine.pdf.infrastructure.ActivityBase;

public interface OnCloseHandler {

    void onClose(ActivityBase activity);
}
