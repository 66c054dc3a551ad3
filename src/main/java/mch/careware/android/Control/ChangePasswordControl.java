/*
 * Shows a form with old, new and confirm password fields, checks them locally, then sends a SHA1
 * hash of the new password through a background request and tells registered listeners the
 * outcome. The accept button runs CanChangePassword, which shows an alert for the first check that
 * fails. If all checks pass, ChangePasswordAsync shows a blocking progress dialog and sends the
 * hash off the UI thread. It then shows a result alert and posts the result code to
 * ChangePasswordHandler, which stores the hash and notifies listeners on success and clears the
 * fields. Closing that alert goes back through the handler, so code 4 reports a failure to
 * listeners. DrawGUI must have run before any field is touched, and left-hand mode swaps which
 * layout button acts as accept and which as cancel.
 */
package mch.careware.android.Control;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Security.PasswordValidation;
import mch.careware.android.Security.ShortPasswordException;
import mch.careware.android.Utils.AeSimpleSHA1;
import mch.careware.android.Utils.StringUtils;

public class ChangePasswordControl extends LinearLayout implements
		View.OnClickListener
{
	public interface IChangePasswordAction
	{
		void PasswordChanged(View control);

		void PasswordChangedFailed(View control, boolean isCancelled);
	}

	private ArrayList<IChangePasswordAction> listeners = new ArrayList<IChangePasswordAction>(
			1);
	private EditText oldPass;
	private EditText newPass;
	private EditText newPassConfirm;
	private boolean isLeftHandMode;
	private int cancelPasswordButtonID;
	private int acceptPasswordButtonID;
	private ChangePasswordHandler changePasswordHandler;
	private Integer cancelButtonText;
	private Integer acceptButtonText;

	/**
	 * Offline clears focusability; online calls setFocusableInTouchMode(true), which in Android
	 * also makes the view focusable again, so the two branches undo each other.
	 */
	public void SwitchOnlineOffline(boolean online)
	{
		if (!online)
		{
			oldPass.setFocusable(online);
			newPass.setFocusable(online);
			newPassConfirm.setFocusable(online);
		} else
		{
			oldPass.setFocusableInTouchMode(online);
			newPass.setFocusableInTouchMode(online);
			newPassConfirm.setFocusableInTouchMode(online);

		}
	}

	/**
	 * Uses the application-wide context, so the control can be built without an Activity at hand.
	 */
	public ChangePasswordControl()
	{
		this(Global.getGlobalApplicationContext());
	}

	public ChangePasswordControl(Context context)
	{
		this(context, null);
	}

	public ChangePasswordControl(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * Inflates the layout at once, so the field and button references are set as soon as
	 * construction returns.
	 */
	public ChangePasswordControl(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs);
		this.setOrientation(LinearLayout.VERTICAL);
		DrawGUI();
	}

	/**
	 * Static nested class with an explicit control reference; it is created on the UI thread in
	 * passOKButtonClicked, so its messages are handled there.
	 */
	private static class ChangePasswordHandler extends Handler implements
			android.content.DialogInterface.OnClickListener
	{
		private Global global;
		private ChangePasswordControl control;
		/**
		 * Last result code received; read later by onClick when the user closes the result alert.
		 */
		private int messageCode;

		public ChangePasswordHandler(ChangePasswordControl control,
				Global global)
		{
			this.global = global;
			this.control = control;
		}

		@Override
		public void handleMessage(Message msg)
		{
			if (msg != null)
			{
				messageCode = msg.what;
				// 0 is the success code, matching the accepted message chosen in
				// CreateResponseMessage.
				if (messageCode == 0)
				{
					Bundle messageData = msg.getData();
					// The bundle carries the SHA1 hash put in by onPostExecute, not the typed
					// text.
					String password = messageData.getString("messageData");
					// store hashed password
					global.getWCFUser().setHashedPassword(password);

					control.InformPasswordChanged();
				}
			}
			// Runs for every message, success or failure, so the fields are always cleared after a
			// request.
			control.ResetFields();
		}

		private boolean IsCodeAbortControl()
		{
			// 4 is the only code for which closing the alert reports a failure to listeners;
			// CreateResponseMessage has no case for it and shows the default message.
			return messageCode == 4;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			if (IsCodeAbortControl())
			{
				control.InformPasswordChangedFailed(true);
			} else
			{
				control.ResetFields();
			}
		}
	}

	/**
	 * Removes old views first so that a redraw after SetLeftHandMode doesn't stack a second copy
	 * of the layout; the new views start empty.
	 */
	public void DrawGUI()
	{
		this.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.changepasswordcontrol, this, true);

		// In left-hand mode the view with the AcceptPassword id acts as cancel and the
		// CancelPassword view acts as accept, so every later lookup uses these two fields rather
		// than the ids.
		cancelPasswordButtonID = isLeftHandMode ? R.id.AcceptPassword
				: R.id.CancelPassword;
		acceptPasswordButtonID = isLeftHandMode ? R.id.CancelPassword
				: R.id.AcceptPassword;

		// Buttons and their listeners
		this.findViewById(acceptPasswordButtonID).setOnClickListener(this);
		this.findViewById(cancelPasswordButtonID).setOnClickListener(this);
		// Buttons text
		SetCancelText();
		// Reapplies any stored custom labels to the buttons that are now in those roles after
		// re-inflation.
		SetAcceptText();
		// Rebinds to the freshly inflated fields; the earlier references point at views that were
		// removed.
		oldPass = ((EditText) this.findViewById(R.id.oldPassword));
		newPass = ((EditText) this.findViewById(R.id.newPassword));
		newPassConfirm = ((EditText) this.findViewById(R.id.confirmPassword));
	}

	/**
	 * Null is rejected with an exception and a listener already in the list is not added twice.
	 */
	public void AddListener(IChangePasswordAction listener)
			throws NullPointerException
	{

		if (listener == null)
		{
			throw new NullPointerException("Listener cannot be null");
		}

		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public void RemoveListener(IChangePasswordAction listener)
	{
		if (listeners.contains(listener))
		{
			listeners.remove(listener);
		}
	}

	private void InformPasswordChanged()
	{
		for (IChangePasswordAction listener : listeners)
		{
			listener.PasswordChanged(this);
		}
	}

	private void InformPasswordChangedFailed(boolean fatalError)
	{
		for (IChangePasswordAction listener : listeners)
		{
			listener.PasswordChangedFailed(this, fatalError);
		}
	}

	/**
	 * Compares against the swapped ids, so the action follows left-hand mode and not the layout
	 * id; cancel always reports a fatal (true) failure.
	 */
	@Override
	public void onClick(View v)
	{
		if (v.getId() == cancelPasswordButtonID)
		{
			InformPasswordChangedFailed(true);
		} else if (v.getId() == acceptPasswordButtonID)
		{
			passOKButtonClicked();
		}
	}

	private void SetCancelText()
	{
		// Null text keeps the layout's own label, and the button check covers calls made before
		// layout.
		if (cancelButtonText != null
				&& (Button) findViewById(cancelPasswordButtonID) != null)
		{
			((Button) findViewById(cancelPasswordButtonID))
					.setText(cancelButtonText);
		}
	}

	/**
	 * The Integer unboxes to Button.setText(int), so value is a string resource id; it is kept so
	 * DrawGUI can apply it again.
	 */
	public void SetCancelText(Integer value)
	{
		cancelButtonText = value;
		SetCancelText();
	}

	private void SetAcceptText()
	{
		if (acceptButtonText != null
				&& (Button) findViewById(acceptPasswordButtonID) != null)
		{
			((Button) findViewById(acceptPasswordButtonID))
					.setText(acceptButtonText);
		}
	}

	public void SetAcceptText(Integer value)
	{
		acceptButtonText = value;
		SetAcceptText();
	}

	private Global GetGlobalContext()
	{
		// Requires the application object to be a Global, or the cast throws.
		return (Global) getContext().getApplicationContext();
	}

	/** OK clicked event for password form **/
	private void passOKButtonClicked()
	{
		Global global = GetGlobalContext();
		// Cleared first so that a validation alert's OK button falls back to ResetFields instead
		// of a handler from an earlier request.
		changePasswordHandler = null;
		if (CanChangePassword())
		{
			// Start async password change
			changePasswordHandler = new ChangePasswordHandler(this, global);
			// The task ignores its params, so a null array is passed to execute.
			new ChangePasswordAsync(global, newPass.getText().toString(),
					changePasswordHandler).execute((Integer[]) null);
		}
	}

	public boolean IsLeftHandMode()
	{
		return isLeftHandMode;
	}

	public void SetLeftHandMode(boolean isLeftHandMode)
	{
		this.isLeftHandMode = isLeftHandMode;
		DrawGUI();
	}

	private void ShowAlertDialog(int titleMsgCode, int contentMsgCode)
	{
		ShowAlertDialog(getContext(), titleMsgCode, contentMsgCode);
	}

	/**
	 * The OK button hands off to the handler when a request was started, otherwise it just clears
	 * the fields, so any failed validation wipes all three fields.
	 */
	private void ShowAlertDialog(Context context, int titleMsgCode,
			int contentMsgCode)
	{
		AlertDialog.Builder okBuilder = new AlertDialog.Builder(context);
		okBuilder.setTitle(titleMsgCode);
		okBuilder.setMessage(contentMsgCode);

		okBuilder.setPositiveButton(R.string.exceptiondialog_ok,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (changePasswordHandler != null)
						{
							changePasswordHandler.onClick(dialog, which);
						} else
						{
							ResetFields();
						}
					}
				});
		okBuilder.show();
	}

	/**
	 * Checks run in a fixed order and the first failure shows its alert and returns false; short
	 * input must be caught before AllFieldsValid, which depends on that. Example: matching new and
	 * confirm fields equal to the old one pass every check until NewPasswordMatch, which shows the
	 * notequal message.
	 */
	private boolean CanChangePassword()
	{
		boolean canChange = false;
		if (!AllFieldsFilled())
		{
			ShowAlertDialog(R.string.password_title_emptyfields,
					R.string.password_content_emptyfields);
			return canChange;
		}

		if (AnyFieldsShort())
		{
			ShowAlertDialog(R.string.password_title_tooshort,
					R.string.password_content_tooshort);
			return canChange;
		}

		if (!AllFieldsValid())
		{
			ShowAlertDialog(R.string.password_title_incorrect,
					R.string.password_content_invalidinput);
			return canChange;
		}

		if (!ConfirmPasswordMatch())
		{
			ShowAlertDialog(R.string.password_title_incorrect,
					R.string.password_content_incorrectrepeat);
			return canChange;
		}

		if (NewPasswordMatch())
		{
			ShowAlertDialog(R.string.password_title_incorrect,
					R.string.password_content_notequal);
			return canChange;
		}

		canChange = true;
		return canChange;
	}

	private boolean AllFieldsFilled()
	{
		// Whitespace-only text counts as empty, and unbound fields count as not filled.
		return oldPass != null
				&& newPass != null
				&& newPassConfirm != null
				&& !StringUtils.IsNullOrWhiteSpace(oldPass.getText())
				&& !StringUtils.IsNullOrWhiteSpace(newPass.getText())
				&& !StringUtils.IsNullOrWhiteSpace(newPassConfirm.getText());
	}

	private boolean AnyFieldsShort()
	{
		// True if any one of the three fields is under the minimum length, old password included.
		boolean isShort = true;
		if (PasswordValidation.IsMinLength(oldPass)
				&& PasswordValidation.IsMinLength(newPass)
				&& PasswordValidation.IsMinLength(newPassConfirm))
		{
			isShort = false;
		}

		return isShort;
	}

	private boolean ConfirmPasswordMatch()
	{
		return newPass.getText().toString()
				.equals(newPassConfirm.getText().toString());
	}

	private boolean NewPasswordMatch()
	{
		return newPass.getText().toString()
				.equals(oldPass.getText().toString());
	}

	private boolean AllFieldsValid()
	{
		// The exception leaves isValid false, so that path also rejects the input.
		boolean isValid = false;
		try
		{
			isValid = PasswordValidation.IsValidPassword(oldPass)
					&& PasswordValidation.IsValidPassword(newPass)
					&& PasswordValidation.IsValidPassword(newPassConfirm);
		} catch (ShortPasswordException e)
		{
			// Not possible as short input is handled explicitly
		}
		return isValid;
	}

	/**
	 * Assumes DrawGUI has bound the fields.
	 */
	public void ResetFields()
	{
		oldPass.setText("");
		newPass.setText("");
		newPassConfirm.setText("");
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// Look the fields up again if the layout has not been bound yet
		if (oldPass == null)
		{
			oldPass = ((EditText) this.findViewById(R.id.oldPassword));
		}
		oldPass.setEnabled(enabled);
		if (newPass == null)
		{
			newPass = ((EditText) this.findViewById(R.id.newPassword));
		}
		newPass.setEnabled(enabled);
		if (newPassConfirm == null)
		{
			newPassConfirm = ((EditText) this.findViewById(R.id.confirmPassword));
		}
		newPassConfirm.setEnabled(enabled);
		// Uses the current role ids, which are set once DrawGUI has run.
		this.findViewById(acceptPasswordButtonID).setEnabled(enabled);
		this.findViewById(cancelPasswordButtonID).setEnabled(enabled);
	}

	/**
	 * Inner class, so it can reach getContext, getResources, newPass and ShowAlertDialog of the
	 * owning control.
	 */
	private class ChangePasswordAsync extends AsyncTask<Integer, Integer, Integer>
	{
		private Global global;
		private String hash;
		private Handler changePasswordHandler;
		private ProgressDialog progressDialog;

		public ChangePasswordAsync(Global global, String password,
				Handler changePasswordHandler)
		{
			this.global = global;
			// Hashes the text it was given; onPreExecute hashes again from the field itself, and
			// because execute follows construction directly the two inputs match.
			this.hash = AeSimpleSHA1.SHA1(password);
			this.changePasswordHandler = changePasswordHandler;

			progressDialog = new ProgressDialog(getContext());
			progressDialog.setTitle(R.string.process_moment);
			progressDialog.setMessage(getResources().getString(
					R.string.changepass_busy));
			progressDialog.setIndeterminate(true);
			// Not cancelable, so the user can't close it while the request is running.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onPreExecute()
		{
			this.hash = AeSimpleSHA1.SHA1(newPass.getText().toString());
		}

		@Override
		protected Integer doInBackground(Integer... params)
		{
			// Runs off the UI thread and returns an integer result code, which picks both the
			// alert text and the handler's action.
			return CommunicationFactory.getOnOffLineInstance(global)
					.changePassword(hash);
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			// The alert is shown before the message is posted; handleMessage runs after this
			// method returns, so messageCode is set before the user can press OK.
			ShowAlertDialog(
					getContext(),
					result == 0 ? R.string.changepass_title_accepted
							: R.string.password_title_changefailed,
					CreateResponseMessage(result));

			// obtainMessage(result) puts the result code in msg.what, which handleMessage reads.
			Message msg = changePasswordHandler
					.obtainMessage(result);
			Bundle bundle = new Bundle();
			bundle.putString("messageData", hash); // data will be hash password
			msg.setData(bundle);
			changePasswordHandler.sendMessage(msg);

			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
		}

		@Override
		protected void onCancelled()
		{
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
		}

		/**
		 * Maps result codes to string resource ids; any code without a case, such as 4, gets the
		 * IO exception message.
		 */
		private int CreateResponseMessage(int responseCode)
		{
			int message = 0;

			switch (responseCode)
			{
				case 0:
					message = R.string.changepass_accepted;
					break;
				case 1:
					message = R.string.wcf_clientprotocolexception;
					break;
				case 2:
					message = R.string.wcf_offlinenotpossible;
					break;
				case 3:
					message = R.string.wcf_forbidden;
					break;
				case 5:
					message = R.string.changepass_rejected;
					break;
				default:
					message = R.string.wcf_ioexception;
					break;
			}
			return message;
		}
	}
}
