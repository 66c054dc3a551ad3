package mch.careware.android.Gui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Classes.OfficeTask;

/**
 * Radio list for picking one office task. Each option's view id is the task's index in
 * listOfOfficeTask.
 */
public class AddGenerateKMChooseOfficeTaskControl extends LinearLayout implements ICanValidate
{
	/***
	 * Radio buttons
	 */
	private RadioGroup radioGroup;
	
	/***
	 * List of options
	 */
	private List<OfficeTask> listOfOfficeTask;
	
	public AddGenerateKMChooseOfficeTaskControl(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		listOfOfficeTask = new ArrayList<OfficeTask>();
		CreateLayoutControls();
	}
	public AddGenerateKMChooseOfficeTaskControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		listOfOfficeTask = new ArrayList<OfficeTask>();
		CreateLayoutControls();
	}
	public AddGenerateKMChooseOfficeTaskControl(Context context)
	{
		super(context);
		listOfOfficeTask = new ArrayList<OfficeTask>();
		CreateLayoutControls();
	}
	
	/***
	 * Cretae layout controls
	 */
	private void CreateLayoutControls()
	{
		radioGroup = new RadioGroup(getContext());
		addView(radioGroup);
	}
	
	/***
	 * Reload control
	 */
	public void ReloadControl()
	{
		// Posting defers FillLayout to the view's message queue, so the list is read when the
		// runnable runs, not at call time.
		this.post(new Runnable() { @Override public void run() { FillLayout(); } });
	}
	
	/***
	 * Fill the radio group with one option per office task; the option id is the list index
	 */
	private void FillLayout()
	{
		// Clears first so repeated reloads do not add duplicate options.
		radioGroup.removeAllViews();
		String displayText;
		RadioButton button;
		OfficeTask officeTask;
		for (int i = 0; i < listOfOfficeTask.size(); i++)
		{
			officeTask = listOfOfficeTask.get(i);
			displayText = officeTask.getMnemonic() + " | " + officeTask.getName();
			// The id is the list index, starting at 0. GetSelection uses it to index the list. A
			// negative checked id means nothing is selected.
			button = CreateRadioButtonOption(displayText, i);
			radioGroup.addView(button);
		}
	}
	
	/***
	 * Create radio button for the radio group
	 * @param text
	 * @param id
	 * @return
	 */
	private RadioButton CreateRadioButtonOption(String text, int id)
	{
		RadioButton radioButton = new RadioButton(getContext());
		radioButton.setId(id);
		radioButton.setText(text);
		radioButton.setTextColor(Color.BLACK);
		return radioButton;
	}
	
	// ICanValidate implementation ---------------------------------------------------
	@Override
	public void Validate() throws Exception
	{
		if (radioGroup.getCheckedRadioButtonId() < 0)
			throw new NothingSelectedException(false);
	}
	
	/***
	 * Get the selection of option
	 * @return
	 */
	public OfficeTask GetSelection()
	{
		int id = this.radioGroup.getCheckedRadioButtonId();
		if (id >= 0)
			return listOfOfficeTask.get(id);
		return null;
	}
	
	/***
	 * Set the office task options
	 * @param collectionOfOfficeTask
	 */
	public void SetOfficeTaskOptions(Iterable<OfficeTask> collectionOfOfficeTask)
	{
		// A null argument still clears the list, leaving no options.
		listOfOfficeTask.clear();
		if (collectionOfOfficeTask != null)
		{
			for (OfficeTask officeTask : collectionOfOfficeTask)
				listOfOfficeTask.add(new OfficeTask(officeTask));
		}
	}
	
	/***
	 * Set the office task options
	 * @param collectionOfOfficeTask
	 * @param reload
	 */
	public void SetOfficeTaskOptions(Iterable<OfficeTask> collectionOfOfficeTask, boolean reload)
	{
		SetOfficeTaskOptions(collectionOfOfficeTask);
		// Without reload, the radio buttons keep showing the previous options until ReloadControl
		// is called.
		if (reload)
			ReloadControl();
	}
}
