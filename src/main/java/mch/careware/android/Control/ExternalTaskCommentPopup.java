package mch.careware.android.Control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StringUtils;

/**
 * Popup for typing a comment on an external task. Save returns the text under the extra
 * "comment" with RESULT_OK; Cancel or Back returns RESULT_CANCELED.
 */
public class ExternalTaskCommentPopup extends Activity implements View.OnClickListener {

	private EditText commentText;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState)) return;
		AppSwitchProtectionUtils.Protect(this);

		setContentView(R.layout.externaltaskcommentpopup);
		// Taps outside do not close the popup, so a typed comment is not lost by accident.
		setFinishOnTouchOutside(false);

		commentText = (EditText) findViewById(R.id.commentText);
		((Button) findViewById(R.id.buttonSave)).setOnClickListener(this);
		((Button) findViewById(R.id.buttonCancel)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.buttonSave)
			TrySaveComment();
		else if (v.getId() == R.id.buttonCancel)
			Cancel();
	}

	/**
	 * A blank comment is refused and the popup stays open.
	 */
	private void TrySaveComment()
	{
		String comment = commentText.getText().toString();
		if (StringUtils.IsNullOrWhiteSpace(comment))
		{
			Toast.makeText(this, R.string.externaltask_comment_required, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent();
		intent.putExtra("comment", comment.trim());
		setResult(RESULT_OK, intent);
		finish();
	}

	private void Cancel()
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		Cancel();
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
		super.attachBaseContext(LocaleUtils.updateLocale(newBase));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		LocaleUtils.updateLocale(this);
	}
}
