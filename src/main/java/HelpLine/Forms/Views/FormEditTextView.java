package HelpLine.Forms.Views;

import HelpLine.Forms.Enums.TextType;
import HelpLine.Forms.Events.FormTextViewFocusInViewRequestListener;
import HelpLine.Forms.Models.Layout.EditTextFormLayoutModel;
import HelpLine.Forms.Models.Validation.ScopeValidatorContainer;
import HelpLine.Forms.Utils.TextTypeUtils;
import HelpLine.Forms.Utils.TextUtils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;

/**
 * Form field for free text or numbers. Its value is reported through OnDataChanged only when the
 * field loses focus or the keyboard's Done/Search action clears focus, not on each keystroke.
 */
public class FormEditTextView extends FormView {

    /**
     * Defines the text type this edit textview represents
     */
    private TextType textType;

    /**
     * Defines the EditText in which data will be shown and entered
     */
    private EditText textView;

    /**
     * Defiens the view above the views content for displaying the background color
     */
    private View formEditTextBackGround;

    /**
     * Defines the listener to be informed in case ths edit text changes event occurres.
     */
    private FormTextViewFocusInViewRequestListener inViewRequestListener;

    //region view logic

    /**
     * Constructor
     */
    public FormEditTextView(Context context, LinearLayout viewParent) {
        super();

        CreateView(context, viewParent);
    }

    public void setInViewRequestListener(FormTextViewFocusInViewRequestListener inViewRequestListener) {
        this.inViewRequestListener = inViewRequestListener;
    }

    /**
     * Creates the view for this instance
     *
     * @param viewParent The layout were to add the view
     */
    private void CreateView(Context context, LinearLayout viewParent) {
        //  inflate the view from the layout resource
        LayoutInflater inflater = LayoutInflater.from(context);

        // attachToRoot is false, so the owner adds GetView() to a parent itself.
        View view = inflater.inflate(R.layout.form_edittextview, viewParent, false);

        SetView(view);

        // set header label
        SetHeaderLabel(view.findViewById(R.id.formHeaderLabel));

        // set error label
        SetWarningLabel(view.findViewById(R.id.formWarningLabel));

        textView = view.findViewById(R.id.formEditText);
        formEditTextBackGround = view.findViewById(R.id.formEditTextBackGround);
    }

    /**
     * Binds the given model to the view
     *
     * @param model The model to bind
     */
    public void BindData(EditTextFormLayoutModel model) {
        SetInitialView(model);

        SetTitle(model.Label);

        if (textView != null) {
            textView.setText(TextUtils.GetTextValue(model.Value));
        }

        // Reads IsReadOnly, so the state must already be set by SetInitialView.
        UpdateTextFieldInteraction();

        SetTextFieldProperties(model);

        SetListeners();
    }


    //endregion view logic

    /**
     * Updates the textview field based on some interaction.
     */
    private void UpdateTextFieldInteraction() {
        // Uses textView without a null check, so this must not run after Dispose.
        textView.setEnabled(!IsReadOnly());

        SetBackground(IsReadOnly());
    }

    /**
     * Sets the background color depending on the current readonly state.
     *
     * @param isReadOnly Whether we are in readonly or not.
     */
    private void SetBackground(boolean isReadOnly) {
        Global global = Global.getGlobalApplicationContext();

        // nothing to do here if we cant find the application context.
        if (global == null) return;

        textView.setTextColor(ColorHelper.getColor(global, R.color.action_grey));

        Drawable background = textView.getBackground();

        // SRC_ATOP tints only the drawn pixels of the field's own background, matching the colour
        // of the surrounding background view.
        background.setColorFilter(ColorHelper.getColor(global, isReadOnly ? R.color.supportive_light_blue : R.color.white), PorterDuff.Mode.SRC_ATOP);

        formEditTextBackGround.setBackgroundColor(ColorHelper.getColor(global, isReadOnly ? R.color.supportive_light_blue : R.color.white));
    }

    /**
     * Sets the text properties depending on the given model.
     *
     * @param model The model that defines the way the edit text view should behave
     */
    private void SetTextFieldProperties(EditTextFormLayoutModel model) {
        textType = GetTextTypeFromValidation(model.ValidationContainer, model.MultiLine);

        SetInput();
    }

    /**
     * Returns the text type for the given validation container and the specified line type.
     *
     * @param container The validation container to get the text type from,
     * @param multiLine Whether the value is MultiLine or not
     * @return The correct TextType to be used.
     */
    private static TextType GetTextTypeFromValidation(ScopeValidatorContainer container, boolean multiLine) {
        return TextTypeUtils.GetTextTypeFromValidation(container, multiLine);
    }

    //  region IDynamicFormView

    /**
     * Updates the view based on current rules, binds new rules
     *
     * @param state The updated state to work upon.
     */
    @Override
    public void UpdateRules(FormViewState state) {
        if (ViewStateChanged(state)) UpdateTextFieldInteraction();

        super.UpdateRules(state);

        ResetValueBasedOnRule(state);
    }

    //  endregion IDynamicFormView

    /**
     * Sets the input type based on the current text type.
     */
    private void SetInput() {
        // Text allows line breaks, and the other branches show a Done key. Any other text type
        // keeps the input type from the layout.
        if (textType == TextType.Text) {
            textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else if (textType == TextType.TextSingleLine) {
            textView.setImeOptions(EditorInfo.IME_ACTION_DONE);

            // setInputType with the multi-line flag keeps long text wrapping in the view.
            // setRawInputType then reports plain single-line text to the keyboard, so it offers
            // the Done action instead of a newline key.
            textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            textView.setRawInputType(InputType.TYPE_CLASS_TEXT);
        } else if (textType == TextType.Number) {
            textView.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // The decimal flag allows a separator. No signed flag is set here or for Integer, so
            // the keyboard is not asked to offer a minus sign.
            textView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if (textType == TextType.Integer) {
            textView.setImeOptions(EditorInfo.IME_ACTION_DONE);
            textView.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    /**
     * Sets the local listeners
     */
    private void SetListeners() {
        // fire keyboard done
        textView.setOnEditorActionListener((v, actionId, event) -> {
            // Clearing focus fires the focus listener, which reports the value. Returning false
            // leaves the editor's default handling in place.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                textView.clearFocus();
            }

            return false;
        });

        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // If is single line, remove new line characters
                if (textType == TextType.TextSingleLine) {
                    // Only the last newline found is deleted before returning. Editing the
                    // Editable calls afterTextChanged again, so pasted text with several newlines
                    // is stripped one per call.
                    for (int i = editable.length() - 1; i >= 0; i--) {
                        if (editable.charAt(i) == '\n') {
                            editable.delete(i, i + 1);
                            return;
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // Losing focus tells the listener focus has left and then reports the text. Gaining focus
        // asks the listener to bring the field into view.
        textView.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                UnFocusInViewRequested();
                FireFieldUpdate();
            } else {
                FocusInViewRequested();
            }
        });
    }

    /**
     * Updates the data within this view,
     *
     * @param data The data to set into this view.
     */
    @Override
    public void UpdateValue(Object data) {
        if (textView != null) {
            textView.setText(TextUtils.GetTextValue(data));
        }

        super.UpdateValue(data);
    }

    /**
     * Fires and update of this views field
     */
    private void FireFieldUpdate() {
        if (textView == null) return;

        // An empty field is reported as an empty string, not null.
        OnDataChanged(textView.getText().toString());
    }

    @Override
    public void Dispose() {
        // Detaches the editor and focus listeners, which capture this view; later focus changes no
        // longer report values.
        super.Dispose();

        inViewRequestListener = null;

        if (textView != null) {
            textView.setOnEditorActionListener(null);
            textView.setOnFocusChangeListener(null);
            textView = null;
        }
    }

    private void FocusInViewRequested() {
        if (inViewRequestListener != null) {
            // getY() is the field's top edge in pixels, relative to its parent layout.
            inViewRequestListener.onTextViewFocusInViewRequested(this, textView.getY());
        }
    }

    private void UnFocusInViewRequested() {
        if (inViewRequestListener != null) {
            inViewRequestListener.onTextViewUnFocusedRequested();
        }
    }
}
