package mch.careware.android.ViewModels;

import mch.careware.android.Classes.ExternalTasks.ExternalTaskState;

/**
 * A class which holds an external task state in readable text.
 */
public class ExternalTaskStateViewModel {

    // region Properties

    private ExternalTaskState state;
    private String text;

    // endregion

    // region Constructors
    public ExternalTaskStateViewModel() {
    }

    public ExternalTaskStateViewModel(ExternalTaskState state, String text) {
        this.state = state;
        this.text = text;
    }

    // endregion

    @Override
    public String toString() {
        // Returns the readable text, which is what toString-based displays such as an ArrayAdapter
        // show; null after the empty constructor until setText is called.
        return text;
    }

    public ExternalTaskState getState() {
        return state;
    }

    public void setState(ExternalTaskState state) {
        this.state = state;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
