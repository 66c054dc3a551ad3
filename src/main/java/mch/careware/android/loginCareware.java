/*
 * Drives the app's sign-in screen. It makes sure an organisation reference exists and is still
 * valid, then checks for an app update. It may then activate the device or check two-factor
 * authorization, and finally signs in by username and password, by a web claim or by pin code. The
 * network work runs on a background thread whose run() dispatches on currentStep and posts
 * progress and outcome messages to LoginHandler on the UI thread. Between those phases the UI
 * thread walks a wizard of dialogs (language, forced password change, contract, team); each dialog
 * either restarts the thread at the next phase or falls back to the start state. Fields such as
 * currentStep, loadingWizardStep, currentSelection, claim and alertDialog are shared by all these
 * steps and saved across recreation, so the order of calls matters; the last phase opens gridMenu
 * and finishes this activity.
 */
package mch.careware.android;

import HelpLine.Application.Utils.LoggingUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.scottyab.rootbeer.RootBeer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import mch.careware.android.Adapter.CleanUpAdapter;
import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Adapter.LanguageAdapter;
import mch.careware.android.Adapter.MessageAdapter;
import mch.careware.android.Adapter.TeamAdapter;
import mch.careware.android.Adapter.UserAdapter;
import mch.careware.android.Adapter.UserRightAdapter;
import mch.careware.android.Classes.Claims.HelpLineClaim;
import mch.careware.android.Classes.Employee;
import mch.careware.android.Classes.EmployeeContract;
import mch.careware.android.Classes.EnvironmentResult;
import mch.careware.android.Classes.IValidAt;
import mch.careware.android.Classes.LanguageOption;
import mch.careware.android.Classes.ReferenceValidityResult;
import mch.careware.android.Classes.Team;
import mch.careware.android.Classes.TwoFactor.AuthorizationStatus;
import mch.careware.android.Classes.TwoFactor.PincodeStep;
import mch.careware.android.Classes.User;
import mch.careware.android.Connection.ConnectionMonitor;
import mch.careware.android.Control.ChangePasswordActivity;
import mch.careware.android.Control.OnOfflineBar;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Data.OnOfflineManager;
import mch.careware.android.Data.UpdateManager;
import mch.careware.android.Entities.Comparator.EmployeeContractComparator;
import mch.careware.android.Entities.Comparator.TeamComparator;
import mch.careware.android.Gui.Handlers.DetachableClickListener;
import mch.careware.android.Gui.frmPincode;
import mch.careware.android.Gui.frmRooted;
import mch.careware.android.Gui.frmScanEnvironment;
import mch.careware.android.Gui.frmSignature;
import mch.careware.android.Gui.frmUpdate;
import mch.careware.android.Gui.frmWebAuthentication;
import mch.careware.android.Security.InvalidPasswordException;
import mch.careware.android.Security.MissingPasswordException;
import mch.careware.android.Security.MissingUsernameException;
import mch.careware.android.Security.PasswordValidation;
import mch.careware.android.Security.ShortPasswordException;
import mch.careware.android.Security.Utils.SecureStorageUtils;
import mch.careware.android.Services.MessageService;
import mch.careware.android.Services.SyncAttachmentUploadService;
import mch.careware.android.Services.SyncService;
import mch.careware.android.Update.UpdateStatus;
import mch.careware.android.Utils.ActivationUtils;
import mch.careware.android.Utils.AppCenterUtils;
import mch.careware.android.Utils.AppSwitchProtectionSettingHelper;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.Utils.AuthorizationStatusHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.Date.PeriodUtils;
import mch.careware.android.Utils.DeviceUtils;
import mch.careware.android.Utils.DistributionOptionUtils;
import mch.careware.android.Utils.EmployeePreferenceUtils;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.PreferenceUtils;
import mch.careware.android.Utils.ReferenceUtils;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.Utils.VersioningUtils;
import mch.careware.android.WCF.AMethodFactory;
import mch.careware.android.WCF.ActiveTokenProvider;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.NoRightException;
import mch.careware.android.WCF.OAuth2TokenProvider;
import mch.careware.android.WCF.ServiceAuthorizationException;
import mch.careware.android.WCF.ServiceClientProtocolException;
import mch.careware.android.WCF.ServiceCommunicationException;
import mch.careware.android.WCF.TokenProvider;
import mch.careware.android.WCF.WCFCommunicationException;
import mch.careware.android.WCF.wcfUser;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Serves as the Runnable of the sign-in thread and as the View click listener for the environment
 * and signature buttons.
 */
public class loginCareware extends Activity implements Runnable, DialogInterface.OnClickListener, View.OnClickListener {

	/**
	 * Phases of the background sign-in thread, picked by currentStep in run(): user, configuration
	 * and reference data first, scopes after a contract is chosen, and the agenda after a team is
	 * chosen. Each phase ends by sending MESSAGELOGONSUCCES with the phase number in arg1.
	 */
	private final static int LOADSTEPDATA = 0;
	private final static int LOADSTEPSCOPES = 1;
	private final static int LOADSTEPAGENDA = 2;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; each must
	 * differ from the other request codes used in this activity.
	 */
	private static final int ACTIVITY_CHANGEPASS = 0;
	private static final int ACTIVITY_WEBAUT = 1;
	private static final int ACTIVITY_PINCODE = 2457542;

	private static final int SETORGANIZATION=278136;
	private static final int SETCONNECTCODE=278137;

	private String country = "nl";

	/**
	 * Set when the back key is pressed; onDestroy then kills the whole process instead of only
	 * closing this activity.
	 */
	private boolean KillApp = false;
	/**
	 * Index picked in whichever list dialog is open (language, contract or team). -1 means nothing
	 * is picked; the value is saved in onSaveInstanceState so a recreated dialog keeps the choice.
	 */
	private int currentSelection = -1; // selection in the popups
	/**
	 * Furthest wizard step reached, one of the LOADINGSTEP values. The Loading and Run methods
	 * compare it with <= so a step already passed is skipped when the thread is restarted, and
	 * onResume uses the range languages..teams to decide whether alertDialog is shown again.
	 */
	private int loadingWizardStep=0;
	private boolean fullyStarted;

	private AlertDialog alertDialog;
	/**
	 * Codes sent from the sign-in thread to LoginHandler. MESSAGELOGONSUCCES has no case of its
	 * own and lands in the default branch, which reads the finished phase from arg1.
	 */
	private final static int MESSAGELOGONSUCCES = 0;
	private final static int MESSAGELOGONNOUSER = 1;
	private final static int MESSAGELOGONNOPASS = 2;
	private final static int MESSAGELOGONINVALID = 3;
	private final static int MESSAGELOGONCANCELLED = 4;
	private final static int MESSAGELOADUSER = 5;
	private final static int MESSAGECONFIGANDSERVERTIME = 6;
	private final static int MESSAGEREFERENCEDATA = 7;
	private final static int MESSAGELOADAGENDA = 8;
	private final static int MESSAGELOADSCOPES = 9;
	private final static int MESSAGELOGONSHORTPASS = 10;
	private final static int MESSAGELOGONINVALIDCHARACTERS = 11;

	/**
	 * Progress dialog of the sign-in thread, handed to LoginHandler through setProgressDialog; the
	 * handler ignores every message while it holds no dialog.
	 */
	private ProgressDialog pd;
	private Thread logOnThread;
	private HttpRequestBase loginRequest;
	/**
	 * Holds only a weak reference to this activity, so a message arriving after the activity is
	 * gone is dropped instead of touching it.
	 */
	private LoginHandler handler = new LoginHandler(new WeakReference<loginCareware>(this));
	private ConnectionHandler connectionHandler=new ConnectionHandler();
	/**
	 * Copied from the loaded user in the finally block of RunLogin; while false, the language
	 * picker is always shown.
	 */
	private boolean isOfflineAvailable;
	/**
	 * Name of the wizard form currently shown ("language", "password", "contract", "teams" or
	 * empty); saved and restored with the instance state.
	 */
	private String currentForm;
	/**
	 * Ordered wizard steps; their numeric order matters because progress is compared with <= and
	 * >=.
	 */
	private final static int LOADINGSTEPUSER = 1;
	private final static int LOADINGSTEPCONFIGANDSERVERTIME = 2;
	private final static int LOADINGSTEPREFERENCEDATA = 3;
	private final static int LOADINGSTEPLANGUAGES = 4;
	private final static int LOADINGSTEPPASSWORDCHANGE = 5;
	private final static int LOADINGSTEPCONTRACTS = 6;
	private final static int LOADINGSTEPTEAMS = 7;
	private final static int LOADINGSTEPSCOPES = 8;
	private final static int LOADINGSTEPAGENDA = 9;
	/**
	 * Built once from LanguageAdapter for the signed-in employee and reused when the picker opens
	 * again; languages holds the labels in the same order, so a dialog index maps back to an
	 * option.
	 */
	private List<LanguageOption> languageOptions;
	private String[] languages = null;
	/**
	 * Phase that run() executes next; saved and restored so a recreated activity can resume the
	 * thread at the same phase.
	 */
	private int currentStep=0;
	/**
	 * Set to true in onResume right after registering, so ConnectionHandler ignores the first
	 * event; the current state at that moment is handled by CheckConnection.
	 */
	private boolean firstConnectionEvent;
	/**
	 * Non-empty only after web authentication returned its cookies; RunLogin then signs in with
	 * this claim instead of the typed username and password. Every manual sign-in clears it first.
	 */
	private String claim;
	/**
	 * Set when the web authentication screen returns, so the ShowHideLoginPage run from the next
	 * onResume does not reopen it at once; that method clears it again.
	 */
	private boolean receivedCookie=false;
	/**
	 * Stops frmWebAuthentication from being started a second time while it is already open;
	 * cleared when its result arrives.
	 */
	private boolean webLoginOpen=false;
	private boolean loggedOnBefore;
	/**
	 * True when no language is stored yet for the user (stored value "xx"), which forces the
	 * language picker.
	 */
	private boolean showLanguages;
	/**
	 * Guards shouldCheckEnvironment between ValidateEnvironmentCheck.onPostExecute and
	 * ShowHideLoginPage.
	 */
	private Object checkLockObject = new Object();
	/**
	 * True while a validity check of the stored organisation reference is due or still running;
	 * ShowHideLoginPage does nothing until it is cleared.
	 */
	private boolean shouldCheckEnvironment=false;
	/**
	 * Taken from the LogOff extra and forwarded to the pin code form.
	 */
	private boolean isLogOff;

	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Read first, so isLogOff is known before anything below can open the pin code form.
		ReadBundle();

		AppSwitchProtectionUtils.Protect(this);
		AppSwitchProtectionSettingHelper.InitializeSetting(this);
		LoggingUtils.initialize();
		LogUtils.LogSyncDebug("[loginCareware] Starting App with version: 500500204");
		AppCenterUtils.Initialize(this.getApplication());
		// When the launcher starts a new instance while the app's task already has activities,
		// this instance finishes instead of stacking a second sign-in screen. super.onCreate is
		// still called on that path because Android requires it before the method returns.
		if (!isTaskRoot()) {
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null
					&& intentAction.equals(Intent.ACTION_MAIN)) {
				Log.w("Careware", "Main Activity is not the root.  Finishing Main Activity instead of launching.");
				super.onCreate(savedInstanceState);
				finish();
				return;
			}
		}
		// Decides from the app version whether the stored organisation reference must be
		// revalidated; while this is true, ShowHideLoginPage holds back until
		// ValidateEnvironmentCheck has finished.
		shouldCheckEnvironment = ReferenceUtils.ShouldCheckForValidity(VersioningUtils.GetVersion(this));
		// Sign-in always starts from a clean state: background services are stopped, the global
		// WCF user and signed-in flag are reset, and communication instances are cleared so
		// nothing from a previous session is reused.
		StopServices();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		((Global) getApplicationContext()).setWCFUser(null);
		((Global) getApplicationContext()).InitializeUncaughtException();
		((Global) getApplicationContext()).hasSignedIn = false;

		CommunicationFactory.ClearInstances();

		super.onCreate(savedInstanceState);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification the app still shows from the previous session.
		nm.cancelAll();

		AttachmentUtils.CheckAttachmentDirectories();
		AttachmentUtils.CleanUpFiles(getApplicationContext(), 15);

		// May start an installer or end the process, and it clears the global employee before the
		// screen is drawn.
		ReadSuppliedBundle();

		// Applies the stored device-wide language before DrawGUI inflates the layout, so the views
		// are created with the right strings.
		SetInitialLanguage();
		FirstInitialization(savedInstanceState);

		DrawGUI();
		StatusBarUtils.EnsureStatusBarColor(this);

		// determine if user has ever logged on before
		if (!this.loggedOnBefore) {
			ReferenceUtils.HasReference(this);
		}
		this.fullyStarted = true;

		// Reference passed in on startup?
		if (!ReferenceUtils.HasReference(this)) {
			SecureStorageUtils.Reset();
			Intent environmentIntent = new Intent(this, frmScanEnvironment.class);
			startActivityForResult(environmentIntent, SETORGANIZATION);
		} else {
			if (shouldCheckEnvironment) {
				new ValidateEnvironmentCheck().execute();
			}
		}

		DateTime.UpdateLocal();

		// Also the normal start state: it clears the WCF user and, depending on the reference, may
		// open the web login or the pin code form straight away.
		ShowAfterLoginFailed();
	}

	private void ReadBundle() {
		// Without extras isLogOff keeps its default false.
		Bundle extras = getIntent().getExtras();
		if (extras == null)
			return;
		if (extras.containsKey("LogOff"))
			isLogOff = extras.getBoolean("LogOff");
	}

	@Override
	protected void onDestroy() {
		// The back key set KillApp, so closing this screen also ends the process.
		if (KillApp) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		// ensure all components are set to null
		pd = null;
		alertDialog = null;
		handler = null;
		connectionHandler = null;
		logOnThread = null;
		super.onDestroy();
	}

	private void CopyDatabase() {
		Context applicationContext = Global.getGlobalApplicationContext();
		File oldFile = applicationContext.getDatabasePath("data.db");
		String oldPath = oldFile.getPath();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String date = format.format(DateTime.Now());
		String newPath = AttachmentUtils.GetAttachmentDir() + "/database_" + date + ".db";
		File newFile = new File(newPath);
		if (AttachmentUtils.CopyFile(new File(oldPath), newFile)) {
			Toast.makeText(this, "Info: database copied succesfully to: " + newPath, Toast.LENGTH_LONG).show();
			EmailFile(newFile, date);
		} else {
			Toast.makeText(this, "Error: Could NOT copy datbase to: " + newPath, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sends the file via e-mail
	 * 
	 * @param file
	 *            The file to be sended
	 * @param date
	 *            The date stamp of the backup
	 */
	private void EmailFile(File file, String date) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Database backup of: " + date);

		String environment = ReferenceUtils.GetEnvironmentString();
		if (environment == null)
			environment = "Unknown";

		EditText userField = (EditText) findViewById(R.id.entry);
		String userName = "Unknown user";
		if (userField != null) {
			userName = userField.getText().toString();
			String[] split = userName.split("@");
			if (split.length > 1) {
				String user = split[0];
				String obfuscate = ""; // May never be empty
				if (user.length() > 5)
					obfuscate = user.substring(0, 4) + "********";
				else
					obfuscate = "*****";
				userName = obfuscate + "@" + split[split.length - 1];
			}
		}
		sendIntent.putExtra(Intent.EXTRA_TEXT, "Database backup of customer: " + environment
				+ ". With last signed in user: " + userName);
		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, "Choose an e-mail client"));
	}

	/**
	 * A supplied bundle can come from the update-solution or a close-button. This method processes
	 * the data, so the normal workflow can continue
	 */
	private void ReadSuppliedBundle() {
		// Look for any supplied data
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Started by the update screen: the supplied file Uri and MIME type from UpdateFile
			// and UpdateType are handed to an ACTION_VIEW intent, letting the system installer
			// take over while this screen stays below.
			if (extras.getBoolean("SourceUpdate")) {
				// When the activity is started by the update screen, it must
				// have a reason, so go
				Intent promptInstall = new Intent(android.content.Intent.ACTION_VIEW);

				// Depending on the update-types recognize that update
				Uri uri = extras.getParcelable("UpdateFile");
				String type = extras.getString("UpdateType");
				promptInstall.setDataAndType(uri, type);
				startActivity(promptInstall);
			}

			// ExitApp ends the process at once, so the extras after it are never read.
			if (extras.getBoolean("ExitApp", false)) {
				System.exit(0);
			}

			if (extras.getBoolean("loggedout")) {
				LogUtils.LogDebug("logged out made visible");
			}

			// find out if user ever logged on
			boolean loggedOff = extras.getBoolean("LogOff");
			// loggedOnBefore mirrors the LogOff extra, false when it is absent; the global
			// employee is dropped whenever any extras were supplied.
			loggedOnBefore = loggedOff;
			Global.getGlobalApplicationContext().setEmployee(null);

		}
	}

	/**
	 * Stops the message, attachment upload and sync services; stopping a service that is not
	 * running has no effect.
	 */
	private void StopServices() {
		// finish off any running services
		Intent service = new Intent(this, MessageService.class);
		Intent serviceSync = new Intent(this, SyncService.class);
		Intent attachmentSyncService = new Intent(this, SyncAttachmentUploadService.class);

		stopService(service);
		stopService(attachmentSyncService);
		stopService(serviceSync);
	}

	private void SetInitialLanguage() {
		// The language stored under key "0" is shared by all users; an empty value leaves the
		// system locale as it is.
		String currentLanguageCode = ConfigAdapter.getLocalConfig("0", "LOCALE");
		if (StringUtils.IsNullOrWhiteSpace(currentLanguageCode))
			return;

		final String fullyResolvedCode;

		// "xx" means follow the device: on a device set to "de" the resolved code becomes "de".
		if (currentLanguageCode.equals("xx"))
			fullyResolvedCode = getResources().getConfiguration().locale.getLanguage();
		else
			fullyResolvedCode = currentLanguageCode;

		Configuration conf = getResources().getConfiguration();
		Locale newLocale = new Locale(fullyResolvedCode);
		// Resources are updated only when the language really differs, but the global locale is
		// always set so later code reads the same value.
		if (!newLocale.getLanguage().equals(conf.locale.getLanguage())) {
			Locale.setDefault(newLocale);
			conf.locale = newLocale;
			getBaseContext().getResources()
					.updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
		}

		Global.getGlobalApplicationContext().setLocale(newLocale);

	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with the locale from LocaleUtils, so resources resolve in the
		// stored language from the very first lookup.
		super.attachBaseContext(LocaleUtils.updateLocale(newBase));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A configuration change such as a rotation may reset the locale and the organisation
		// button, so both are applied again.
		super.onConfigurationChanged(newConfig);
		ShowHideOrganisation();
		LocaleUtils.updateLocale(this);
	}

	private void FirstInitialization(Bundle savedInstanceState) {
		// Only when not restored from a saved state
		if (savedInstanceState == null) {
			country = ConfigAdapter.getLocalConfig("0", "LOCALE");
			// Because the resolved device code is then written under "0" by updateLanguage, a
			// stored "xx" is replaced by a real code after the first fresh start.
			if (country.equals("xx"))
				country = LanguageAdapter.getDeviceLanguageCode(this);
			updateLanguage(country, "0");
		}

	}

	private void DrawGUI() {
		// Inflates the whole layout again; it is also called after a language choice, so every
		// label is reloaded in the new locale and every listener below is set again.
		setContentView(R.layout.frmlogon);
		ShowHideOrganisation();

		ConfigAdapter cad = new ConfigAdapter(getApplicationContext());
		// set the logon for the last known user
		String lastUser = cad.getConfigurationValue("LOGONUSER");
		if (!StringUtils.IsNullOrWhiteSpace(lastUser)) {
			EditText et = (EditText) findViewById(R.id.entry);
			et.setText(lastUser);

			CheckBox cb = (CheckBox) findViewById(R.id.CheckedBoxRemember);
			cb.setChecked(cad.getConfigurationValueBoolean("LOGONREMEMBER"));

		}

		final EditText pass = (EditText) findViewById(R.id.passtext);
		// The default typeface plus a password transformation keeps the field masked while
		// matching the other fields' font.
		pass.setTypeface(Typeface.DEFAULT);

		pass.setTransformationMethod(new PasswordTransformationMethod());
		// The keyboard's Go action behaves like the sign-in button: claim is cleared so the
		// password path is used, then the update check runs with sign-on.
		pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO) {
					claim = null;
					new LogonUpdateCheck(true).execute();
				}
				return false;
			}
		});

		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = packageInfo.versionName;
			TextView versionTxtView = (TextView) findViewById(R.id.textVersion);
			versionTxtView.setText(String.format(getString(R.string.login_version), version));
		} catch (Exception e) {
			e.printStackTrace();
		}

		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppCenterUtils.InformEvent("Login.Clicked");
				HideKeyboard();
				// Disabled so a second tap cannot start another sign-in; failure paths such as the
				// LoginHandler messages and ShowAfterLoginFailed enable it again.
				findViewById(R.id.ok).setEnabled(false);

				claim = null;
				new LogonUpdateCheck(true).execute();
			}
		});

		Button copyButton = (Button) findViewById(R.id.buttonCopy);
		if (copyButton != null) {
			copyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
				}
			});
		}

		// Toggles the on/offline bar; going online hands the bar a weak reference to this
		// activity.
		findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				OnOfflineBar bar = (OnOfflineBar) findViewById(R.id.onOfflineBar);
				if (bar.IsOffline()) {
					bar.SetToOnline(new WeakReference<>(loginCareware.this));
				} else {
					bar.SetToOffline();
				}
			}
		});
	}

	private void TestKeys() {
		Intent pkey = new Intent(this, frmPincode.class);
		startActivity(pkey);
	}

	private void ShowHideOrganisation() {
		Button organisation = (Button) findViewById(R.id.buttonEnvironment);
		Button ok = (Button) findViewById(R.id.ok);
		EditText entry = (EditText) findViewById(R.id.entry);
		// With an active identity provider the entry field uses the e-mail keyboard, otherwise
		// plain text; the hint is the same in both cases.
		if (ReferenceUtils.HasActiveIdentityProvider()) {
			entry.setHint(R.string.login_username);
			entry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		} else {
			entry.setHint(R.string.login_username);
			entry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
		}

		// The environment button is hidden when the reference is built in, or when an identity
		// server is used without an active provider (the web login path); sign-in is then allowed.
		// Otherwise the button shows the stored environment name, and sign-in stays disabled until
		// a local reference exists.
		if (ApplicationConfig.HasHardcodedReference(this)
				|| (ReferenceUtils.UseIdentityServer(this) && !ReferenceUtils.HasActiveIdentityProvider())) {
			organisation.setVisibility(View.GONE);
			ok.setEnabled(true);
		} else {
			if (ReferenceUtils.HasLocalReference()) {
				organisation.setVisibility(View.VISIBLE);

				String organisationName = ReferenceUtils.GetEnvironmentString();
				organisation.setText(organisationName);
				ok.setEnabled(true);
			} else {
				ok.setEnabled(false);
			}
			organisation.setOnClickListener(this);
		}

	}

	private void ShowHideLoginPage() {
		// Returns while the environment check is pending; ValidateEnvironmentCheck calls this
		// method again once it has cleared the flag.
		synchronized (checkLockObject) {
			if (shouldCheckEnvironment) {
				// Cannot continue because check is running and has not been finished yet
				return;
			}
		}

		// For an identity server without an active provider the credential form is hidden and the
		// web login opens, except once right after returning from it, when receivedCookie is
		// consumed instead.
		if (ReferenceUtils.UseIdentityServer(this) && !ReferenceUtils.HasActiveIdentityProvider()) {
			findViewById(R.id.SigninCareware).setVisibility(View.GONE);
			if (!receivedCookie) {
				ShowIdentiyLoginPage();
			}
			receivedCookie = false;
		} else {
			findViewById(R.id.SigninCareware).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts from scratch, resetting both the phase and the wizard progress; the one-argument form
	 * continues at the current phase and keeps the wizard progress.
	 */
	private void StartLogon() {
		StartLogon(true, true);
	}

	private void StartLogon(boolean withProgressDialog) {
		StartLogon(withProgressDialog, false);
	}

	private void StartLogon(boolean withProgressDialog, boolean fromStart) {
		if (fromStart) {
			currentStep = LOADSTEPDATA;
			loadingWizardStep = LOADINGSTEPUSER;
		}

		if (withProgressDialog)
			ShowProgressLogin();
		// Each call creates a new thread; run() then picks the work from currentStep.
		logOnThread = new Thread(this, "SIGNIN");
		logOnThread.start();
	}

	@Override
	public void run() {
		if (currentStep == LOADSTEPDATA) {
			RunLogin();
		} else if (currentStep == LOADSTEPSCOPES) {
			RunLoadScopes();
		} else if (currentStep == LOADSTEPAGENDA) {
			RunLoadAgenda();
		}
	}

	/**
	 * Shows the scopes status, loads scopes unless that step was already passed, then reports the
	 * phase as done whatever LoadScopes returned; LoginHandler then opens the team choice.
	 */
	private void RunLoadScopes() {
		handler.sendEmptyMessage(MESSAGELOADSCOPES);
		if (loadingWizardStep <= LOADINGSTEPSCOPES) {
			loadingWizardStep = LOADINGSTEPSCOPES;
			LoadScopes();
		}
		handler.sendMessage(handler.obtainMessage(MESSAGELOGONSUCCES, LOADSTEPSCOPES, 0));
	}

	/**
	 * Same pattern for the agenda; its completion makes LoginHandler open gridMenu.
	 */
	private void RunLoadAgenda() {
		handler.sendEmptyMessage(MESSAGELOADAGENDA);
		if (loadingWizardStep <= LOADINGSTEPAGENDA) {
			loadingWizardStep = LOADINGSTEPAGENDA;
			LoadDayView();
		}
		handler.sendMessage(handler.obtainMessage(MESSAGELOGONSUCCES, LOADSTEPAGENDA, 0));
	}

	private void RunLogin() {
		// Runs on the sign-in thread. Any failure becomes a message to LoginHandler; success sends
		// MESSAGELOGONSUCCES with phase LOADSTEPDATA, which leads to the language step.
		Global ModellGlobal = (Global) getApplicationContext();

		try {
			// An empty claim means a typed sign-in; a claim set by the web login result replaces
			// username and password entirely.
			if (StringUtils.IsNullOrWhiteSpace(claim)) {

				EditText username = findViewById(R.id.entry);
				String usernameString = username.getText().toString();

				EditText password = findViewById(R.id.passtext);
				char[] passwordChars = password.getText().toString().toCharArray();

				// When pin sign-in is possible, the typed values are neither validated nor stored.
				// Otherwise the stored refresh token is dropped, the input is validated (its
				// exceptions map to the catch blocks below) and a new WCF user is set.
				if (!SecureStorageUtils.CanSignInWithPin()) {
					SecureStorageUtils.SetRefreshToken(null);
					PasswordValidation.IsValid(usernameString.toCharArray(), passwordChars);
					wcfUser user = new wcfUser(usernameString, passwordChars);
					ModellGlobal.setWCFUser(user);
				}

				// The user's stored language is applied before any data is loaded, so the
				// following status texts and dialogs use it.
				CheckIfLanguageAlreadyKnownForUser(usernameString);

				// With an active identity provider the token providers receive the credentials
				// (unless pin is used) and the user is found through the claim in the token.
				// Otherwise the user is loaded directly with username and password, and the
				// password is stored through UserAdapter.
				if (ReferenceUtils.HasActiveIdentityProvider()) {
					if (!SecureStorageUtils.CanSignInWithPin()) {
						SecureStorageUtils.SetRefreshToken(null);
						OAuth2TokenProvider.SetCredentials(usernameString, passwordChars);
						ActiveTokenProvider.SetCredentials(usernameString, passwordChars);
					}
					GetClaimIdFromToken(ModellGlobal);
				} else {
					LoadingStepUser(ModellGlobal, usernameString, passwordChars);
					UserAdapter.SetPass(ModellGlobal, usernameString, passwordChars);
				}

				// Remembers the typed username together with the state of the remember checkbox.
				ConfigAdapter.SetLogonConfiguration(usernameString,
						((CheckBox) findViewById(R.id.CheckedBoxRemember)).isChecked());

			} else {
				ModellGlobal.setWCFUser(new wcfUser(claim));
				GetClaimIdFromToken(ModellGlobal);
			}

			// Both paths then load configuration, server time and reference data, in this order.
			LoadingConfigAndServerTime(ModellGlobal);
			LoadingReferenceData(ModellGlobal);

			Message m = handler.obtainMessage(MESSAGELOGONSUCCES, LOADSTEPDATA, 0);
			handler.sendMessage(m);

		} catch (AbortLoginException e) {
			Message m = handler.obtainMessage(MESSAGELOGONINVALID);
			Bundle b = new Bundle();
			b.putString("Reason", getResources().getString(e.GetCode()));
			m.setData(b);
			handler.sendMessage(m);
		} catch (MissingUsernameException e) {
			handler.sendEmptyMessage(MESSAGELOGONNOUSER);
		} catch (MissingPasswordException e) {
			handler.sendEmptyMessage(MESSAGELOGONNOPASS);
		} catch (InvalidPasswordException e) {
			handler.sendEmptyMessage(MESSAGELOGONINVALIDCHARACTERS);
		} catch (ShortPasswordException e) {
			handler.sendEmptyMessage(MESSAGELOGONSHORTPASS);
		} finally {
			// Runs after failures too, so isOfflineAvailable follows whatever user is current at
			// that moment.
			if (ModellGlobal.getCurrentUser() != null)
				isOfflineAvailable = ModellGlobal.getCurrentUser().IsOfflineAvailable();
		}
	}

	private void CheckIfLanguageAlreadyKnownForUser(String username) {
		ConfigAdapter cad = new ConfigAdapter(getApplicationContext());
		// "xx" means no language is known for this user yet, so the picker must be shown; any
		// other code is applied at once and, through updateLanguage, also becomes the device
		// default.
		String lang = cad.getLocalConfigValue(username, "LOCALE");
		if (lang.equals("xx")) {
			showLanguages = true;
		} else {
			updateLanguage(lang, username);
			showLanguages = false;
		}
	}

	private void GetClaimIdFromToken(Global ModellGlobal) throws AbortLoginException {
		HelpLineClaim claim = null;
		try {
			// Instances are cleared so the call uses the credentials just set. Offline and
			// authorization failures both leave the claim null and are reported below as no right.
			CommunicationFactory.ClearInstances();
			claim = CommunicationFactory.getOnOffLineInstance((Global) getApplicationContext())
					.GetEmployeeFromIdentity();
		} catch (CommunicationOfflineException e) {
			// Handled below as missing claim
		} catch (ServiceAuthorizationException e) {
			// Handled below as missing claim
		}

		// The name identifier from the claim serves as the login key for both the language lookup
		// and the user request; the claim's given name and identity provider location are stored
		// as well.
		if (claim != null) {
			SecureStorageUtils.SetClaimName(claim.getGivenName());
			CheckIfLanguageAlreadyKnownForUser(claim.getNameIdentifier());
			String loginFromClaim = claim.getNameIdentifier();
			ReferenceUtils.StoreIdentityProviderLocation(claim.getIdentityProviderURI());
			LoadingStepUser(ModellGlobal, loginFromClaim);
		} else {
			throw new AbortLoginException(new WCFCommunicationException(0), R.string.login_noright);
		}
	}

	private void LoadingStepUser(Global ModellGlobal, String username) throws AbortLoginException {
		// handler is null after onDestroy, so the status text is skipped but the step still runs;
		// the same holds for the other Loading methods.
		if (handler != null)
			handler.sendEmptyMessage(MESSAGELOADUSER);
		if (loadingWizardStep <= LOADINGSTEPUSER) {
			loadingWizardStep = LOADINGSTEPUSER;
			LoadUser(ModellGlobal, username);
		}
	}

	private void LoadingStepUser(Global ModellGlobal, String username, char[] password) throws AbortLoginException {
		if (handler != null)
			handler.sendEmptyMessage(MESSAGELOADUSER);
		if (loadingWizardStep <= LOADINGSTEPUSER) {
			loadingWizardStep = LOADINGSTEPUSER;
			LoadUser(ModellGlobal, username, password);
		}
	}

	private void LoadingConfigAndServerTime(Global ModellGlobal) throws AbortLoginException {
		if (handler != null)
			handler.sendEmptyMessage(MESSAGECONFIGANDSERVERTIME);
		if (loadingWizardStep <= LOADINGSTEPCONFIGANDSERVERTIME) {
			loadingWizardStep = LOADINGSTEPCONFIGANDSERVERTIME;
			loadConfigAndServerTime(ModellGlobal);
		}
	}

	private void LoadingReferenceData(Global ModellGlobal) throws AbortLoginException {
		if (handler != null)
			handler.sendEmptyMessage(MESSAGEREFERENCEDATA);
		if (loadingWizardStep <= LOADINGSTEPREFERENCEDATA) {
			loadingWizardStep = LOADINGSTEPREFERENCEDATA;
			LoadReferenceData(ModellGlobal);
		}
	}

	private void LoadUser(Global ModellGlobal, String login, char[] password) throws AbortLoginException {
		try {
			// Instances are cleared before the request so it is built with the WCF user just set,
			// and again afterwards so the next phase gets fresh ones.
			CommunicationFactory.ClearInstances();
			ModellGlobal.setUser(CommunicationFactory.getOnOffLineInstance(ModellGlobal).RetrieveUser(
					AMethodFactory.GetFactory(AMethodFactory.MethodFactoryType.JsonMethod).CreateRetrieveUser(
							ModellGlobal.getWCFUser().getUsernamePasswordCredentials().getUserName(),
							User.CreateUserHash(ModellGlobal.getCurrentUser())), login, password, null, false));
			CommunicationFactory.ClearInstances();
		} catch (NoRightException e) {
			throw new AbortLoginException(e, R.string.login_noright);
		} catch (ServiceAuthorizationException e1) {
			throw new AbortLoginException(e1, R.string.login_rejected);
		} catch (WCFCommunicationException e) {
			throw new AbortLoginException(e);
		}
	}

	/**
	 * Claim variant: unlike the password variant, authorization failures also map to
	 * login_noright.
	 */
	private void LoadUser(Global ModellGlobal, String claim) throws AbortLoginException {
		try {
			ModellGlobal.setUser(CommunicationFactory.getOnOffLineInstance(ModellGlobal).RetrieveUser(
					AMethodFactory.GetFactory(AMethodFactory.MethodFactoryType.JsonMethod).CreateRetrieveUserClaim(claim,
							User.CreateUserHash(ModellGlobal.getCurrentUser())), null, null, claim, false));
		} catch (NoRightException e) {
			throw new AbortLoginException(e, R.string.login_noright);
		} catch (ServiceAuthorizationException e1) {
			throw new AbortLoginException(e1, R.string.login_noright);
		} catch (WCFCommunicationException e) {
			throw new AbortLoginException(e);
		}
	}

	/**
	 * Dit is een methode welke de configuraties en de server tijd inlaad.
	 */
	private void loadConfigAndServerTime(Global ModellGlobal) throws AbortLoginException {
		// Authorization failures map to login_rejected; other communication failures keep their
		// own code.
		OnOfflineManager omm = CommunicationFactory.getOnOffLineInstance(ModellGlobal);
		try {
			omm.RetrieveServerTime();
			omm.RetrieveConfig();
		} catch (ServiceAuthorizationException e) {
			throw new AbortLoginException(e, R.string.login_rejected);
		} catch (WCFCommunicationException e) {
			throw new AbortLoginException(e);
		}
	}

	/**
	 * Dit is een methode welke de referentie gegevens inlaad
	 */
	private void LoadReferenceData(Global modellGlobal) throws AbortLoginException {
		OnOfflineManager omm = CommunicationFactory.getOnOffLineInstance(modellGlobal);
		try {
			omm.RetrieveAndCheckReferenceData();
		} catch (ServiceAuthorizationException e) {
			throw new AbortLoginException(e, R.string.login_rejected);
		} catch (WCFCommunicationException e) {
			throw new AbortLoginException(e);
		}
	}

	/**
	 * Load the scopes from the server
	 */
	private boolean LoadScopes() {
		Global ModellGlobal = (Global) getApplicationContext();
		// Uses the current instance without clearing it. The employee's name is stored first, then
		// the scopes for the user are requested; any listed communication failure returns false,
		// and RunLoadScopes ignores the result, so sign-in continues without scopes.
		OnOfflineManager omm = CommunicationFactory.getOnOffLineInstance();

		try {
			User u = ModellGlobal.getCurrentUser();
			StoreUserFirstName(u);
			return omm.RetrieveEmployeeContractScopes(u, true);
		} catch (CommunicationOfflineException e) {
			e.printStackTrace();
		} catch (ServiceClientProtocolException e) {
			e.printStackTrace();
		} catch (ServiceAuthorizationException e) {
			e.printStackTrace();
		} catch (ServiceCommunicationException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Stores the name of the employee as claim name when none is known yet
	 */
	private void StoreUserFirstName(User u) {
		// Only fills the name when none is stored yet, for example after a password sign-in where
		// no claim was read. Without a first name, initials "J" and title "K" give "J. K".
		if (StringUtils.IsNullOrWhiteSpace(SecureStorageUtils.GetClaimName()) && u != null && u.getEmployeeInformation() != null) {
			Employee e = u.getEmployeeInformation();
			String givenName = e.getFirstName();
			if (StringUtils.IsNullOrWhiteSpace(givenName)) {
				givenName = e.getInitials() + ". " + e.getTitle();
			}
			SecureStorageUtils.SetClaimName(givenName);
		}
	}

	/**
	 * Loads the agenda view of today for the current contract.
	 */
	private void LoadDayView() {
		Global modellGlobal = (Global) getApplicationContext();

		// Requests today's agenda for the chosen contract; failures are swallowed so sign-in still
		// completes without it.
		OnOfflineManager omm = CommunicationFactory.getOnOffLineInstance(modellGlobal, true);
		try {
			omm.RetrieveServerAgendaView(modellGlobal.getEmployee().getCurrentContract().getID(), new Date(), false);
		} catch (WCFCommunicationException e1) {
			// Suppress exception, no day view this time
		}
	}

	/**
	 * Resume the monitoring of the connection
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The root check runs first; on a rooted device the activity is already finishing and
		// nothing else is set up.
		if (RootDetected()) {
			return;
		}
		Global ModellGlobal = (Global) getApplicationContext();
		if (connectionHandler == null) {
			connectionHandler = new ConnectionHandler();
		}
		// A progress dialog left from before the pause is closed only when no sign-in thread is
		// still running. The activity forgets it either way, while LoginHandler keeps its own
		// reference for a running thread.
		if (pd != null && pd.isShowing() && (logOnThread == null || !logOnThread.isAlive())) {
			pd.dismiss();
		}
		pd = null;

		// A wizard dialog between the language and team steps that is still held is shown again
		// after returning.
		if (alertDialog != null && loadingWizardStep >= LOADINGSTEPLANGUAGES
				&& loadingWizardStep <= LOADINGSTEPTEAMS)
			alertDialog.show();

		// The flag makes ConnectionHandler skip the first event after registering.
		firstConnectionEvent = true;
		ModellGlobal.getConnectionMonitor().registerHandler(connectionHandler, 791445);
		ModellGlobal.getConnectionMonitor().startListening(this);

		// Visibility is recomputed because the reference, identity provider or pin state may have
		// changed while another screen was open.
		ShowHideOrganisation();
		ShowHideLoginPage();
		ShowHideLoginWithPinCode();

		CheckConnection();
	}

	private boolean RootDetected() {
		// On a rooted device the activity finishes, activation configuration is reset, preferences
		// are cleared with an empty prefix and frmRooted is opened on top.
		RootBeer rootBeer = new RootBeer(this);
		if (rootBeer.isRooted()) {
			finish();

			ActivationUtils.ResetConfiguration();
			PreferenceUtils.clearValuesForPrefix("");

			Intent intent = new Intent(this, frmRooted.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		Global ModellGlobal = (Global) getApplicationContext();
		// connectionHandler is null after onDestroy, so unregistering is skipped then.
		if (ModellGlobal.getConnectionMonitor() != null && connectionHandler != null) {
			ModellGlobal.getConnectionMonitor().unregisterHandler(connectionHandler);
			ModellGlobal.getConnectionMonitor().stopListening();
		}
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		// Restores the typed username, current form, selection and language saved in
		// onSaveInstanceState.
		EditText username = (EditText) findViewById(R.id.entry);
		username.setText(icicle.getString("username"));

		currentForm = icicle.getString("currentForm");
		currentSelection = icicle.getInt("currentSelection");

		String tcountry = icicle.getString("country");
		if (tcountry != null) {
			updateLanguage(tcountry, "0");
		}

		boolean loading = icicle.getBoolean("Loading");
		// If a sign-in was running when the state was saved, the thread restarts at the saved
		// phase without resetting progress. Example: saved during scopes gives currentStep
		// LOADSTEPSCOPES and loadingWizardStep LOADINGSTEPSCOPES; since 8 <= 8, RunLoadScopes
		// loads the scopes again.
		if (loading && (logOnThread == null || logOnThread.isAlive())) {
			currentStep = icicle.getInt("currentStep");
			loadingWizardStep = icicle.getInt("LoadingWizardStep");

			StartLogon(true, false);
		}

		super.onRestoreInstanceState(icicle);
	}

	/**
	 * Called to retrieve per-instance state from an activity before being killed so that the state
	 * can be restored in onCreate(Bundle) or onRestoreInstanceState(Bundle) (the Bundle populated
	 * by this method will be passed to both).
	 * 
	 * @param outState
	 *            Bundle in which to place your saved state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		EditText username = (EditText) findViewById(R.id.entry);
		outState.putString("username", username.getText().toString());

		outState.putString("currentForm", currentForm);

		outState.putInt("currentSelection", currentSelection);

		outState.putString("country", country);

		// Loading is true only while the progress dialog is showing, which marks a sign-in thread
		// in progress.
		outState.putBoolean("Loading", pd != null ? pd.isShowing() : false);

		outState.putInt("currentStep", currentStep);
		outState.putInt("LoadingWizardStep", loadingWizardStep);

		super.onSaveInstanceState(outState);
	}

	private void createLanguageOptions() {
		// Options are fetched once per activity instance for the current employee's number, and
		// the labels keep their order so indexes match.
		if (languageOptions == null)
			languageOptions = LanguageAdapter.getOptions(this,
					((Global) getApplicationContext()).getEmployee().getNumber());

		languages = new String[languageOptions.size()];
		for (int i = 0; i < languageOptions.size(); i++) {
			languages[i] = languageOptions.get(i).toString();
		}
	}

	private void showLanguages(Boolean next) {
		// The step is set before the check, so onResume can reshow the dialog and a later <= test
		// sees the wizard as past data loading.
		loadingWizardStep = LOADINGSTEPLANGUAGES;

		// The picker appears when the user is not available offline or has no stored language;
		// otherwise the wizard goes straight on to the password check when next is true.
		if (!isOfflineAvailable || showLanguages) {

			if (languages == null)
				createLanguageOptions();

			// Reopening keeps the earlier choice; a first opening starts at the first option.
			if (currentSelection < 0)
				currentSelection = 0;
			currentForm = "language";
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.login_chooselanguage);
			builder.setCancelable(false);

			builder.setSingleChoiceItems(languages, currentSelection, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					currentSelection = item;
				}
			});

			final DetachableClickListener theListenerPositive = DetachableClickListener
					.wrap("showLanguages.positive", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// The language is stored under the credential username for a password
							// sign-in without identity provider, otherwise under the user's claim
							// identifier. Failures are ignored so the wizard still continues;
							// DrawGUI then redraws in the new language before the password step.
							if (currentSelection >= 0) {
								wcfUser u = ((Global) getApplicationContext()).getWCFUser();
								try {
									if (u.getUsernamePasswordCredentials() != null
											&& !ReferenceUtils.HasActiveIdentityProvider()) {
										updateLanguage(languageOptions.get(currentSelection).getCode(),
												u.getUsernamePasswordCredentials().getUserName());
									} else {
										updateLanguage(languageOptions.get(currentSelection).getCode(),
												Global.getGlobalApplicationContext().getCurrentUser().getClaimIdentifier());
									}
								} catch (Exception e) {/* do nothing */}

								DrawGUI();
								currentSelection = -1;
								showChangePassword(true);
							} else {
								Toast.makeText(loginCareware.this, R.string.login_chooselanguage, Toast.LENGTH_SHORT)
										.show();
								showLanguages(true);
							}
						}
					});
			final DetachableClickListener theListenerNegative = DetachableClickListener
					.wrap("showLanguages.negative", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// Back returns to the start state. alertDialog is nulled so onResume
							// does not show this dialog again.
							currentForm = "";
							currentSelection = -1;
							findViewById(R.id.ok).setEnabled(true);
							if (alertDialog != null)
								alertDialog.dismiss();
							alertDialog = null;
							ShowAfterLoginFailed();
						}
					});

			builder.setPositiveButton(R.string.nav_continue, theListenerPositive);
			builder.setNegativeButton(R.string.nav_back, theListenerNegative);
			alertDialog = builder.create();
			alertDialog.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			alertDialog.getListView().setItemChecked(0, true);

			alertDialog.show();

			theListenerPositive.clearOnDetach(alertDialog);
			theListenerNegative.clearOnDetach(alertDialog);
		} else if (next) {
			showChangePassword(true);
		}
	}

	private void showChangePassword(Boolean next) {
		loadingWizardStep = LOADINGSTEPPASSWORDCHANGE;
		User loggedInUser = ((Global) getApplicationContext()).getCurrentUser();

		// A password change is forced only for password accounts (no claim identifier) whose
		// password has expired; its result returns as ACTIVITY_CHANGEPASS. Otherwise next leads on
		// to contracts and back leads to the language picker.
		if (StringUtils.IsNullOrWhiteSpace(loggedInUser.getClaimIdentifier()) && loggedInUser.HasExpired()) {

			// Forces user to change the password, try to show the change-password-dialog
			currentForm = "password";
			Intent intent = new Intent(this, ChangePasswordActivity.class);
			startActivityForResult(intent, ACTIVITY_CHANGEPASS);
		} else {
			if (next) {
				showContracts(true);
			} else {
				showLanguages(false);
			}
		}
	}

	private void updateLanguage(String lang, String user) {
		// The default locale is always replaced; resources are reconfigured only when the language
		// differs.
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = getBaseContext().getResources().getConfiguration();
		if (!config.locale.getLanguage().equals(locale.getLanguage())) {
			config.locale = locale;
			Resources res = getBaseContext().getResources();
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
		Global.getGlobalApplicationContext().setLocale(locale);

		// Stored both for the user and under "0", so the next start shows the last chosen language
		// even before anyone signs in.
		ConfigAdapter.setLocalConfig(user, "LOCALE", lang);
		ConfigAdapter.setLocalConfig("0", "LOCALE", lang);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// The default-password flag is cleared whatever the result; OK continues to contracts,
		// while cancel returns to the language picker.
		if (requestCode == ACTIVITY_CHANGEPASS) {
			((Global) getApplicationContext()).getCurrentUser().setIsDefaultPassword(false);

			if (resultCode == RESULT_OK)
				showContracts(true);
			else
				showLanguages(false);

		} else if (requestCode == SETORGANIZATION) {

			if (resultCode == RESULT_OK) {
				// A new organisation was chosen: the fields are wiped and the current version is
				// recorded as checked, the same call ValidateEnvironmentCheck makes after a good
				// check.
				fullyStarted = false;
				ReferenceUtils.MarkAsChecked(VersioningUtils.GetVersion(this));
				EditText username = (EditText) findViewById(R.id.entry);
				username.setText("");
				EditText password = (EditText) findViewById(R.id.passtext);
				password.setText("");

				ShowHideOrganisation();

				// An account name left by AuthorizationStatusHelper is filled in trimmed and then
				// cleared, and focus moves to the password. The update check that follows runs
				// without sign-on and ends in ShowAfterLoginFailed.
				if (!StringUtils.IsNullOrWhiteSpace(AuthorizationStatusHelper.CurrentUserAccount)) {
					EditText userName = (EditText) findViewById(R.id.entry);
					userName.setText(AuthorizationStatusHelper.CurrentUserAccount.trim());
					AuthorizationStatusHelper.CurrentUserAccount = null;

					EditText passWord = (EditText) findViewById(R.id.passtext);
					passWord.requestFocus();
				}

				new LogonUpdateCheck(false).execute();
			} else {
				// The scan was cancelled and there is still no reference, so nothing can be signed
				// in and the process exits.
				if (!ReferenceUtils.HasReference(this)) {
					System.exit(0);
				}
			}
		} else if (requestCode == SETCONNECTCODE) {
			// Returned from ReauthorizeDevice; after a successful authorization the update check
			// and sign-on run again.
			if (resultCode == RESULT_OK) {
				// Authorisation done: go on with logon
				new LogonUpdateCheck(true).execute();
			} else {
				ShowAfterLoginFailed();
			}
		} else if (requestCode == ACTIVITY_WEBAUT) {
			// Any result marks the cookie as received and the web login as closed. FedAuth and an
			// optional FedAuth1 are joined with ";", so "a" and "b" give "a;b" and an empty
			// FedAuth1 gives "a". Cancel finishes the activity, and OK without extras does nothing
			// further.
			receivedCookie = true;
			webLoginOpen = false;
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					StringBuilder builder = new StringBuilder();
					builder.append(bundle.getString("FedAuth"));
					if (!StringUtils.IsNullOrWhiteSpace(bundle.getString("FedAuth1"))) {
						builder.append(";");
						builder.append(bundle.getString("FedAuth1"));
					}
					claim = builder.toString();
					new LogonUpdateCheck(true).execute();
				}
			} else {
				finish();
			}
		} else if (requestCode == ACTIVITY_PINCODE) {
			HandlePinCodeResult(resultCode, data);
		}
	}

	private void HandlePinCodeResult(int resultCode, Intent data) {
		// A result without a step counts as cancelled.
		if (resultCode == RESULT_OK && data != null && data.getExtras() != null
				&& data.getExtras().containsKey("step")) {
			int valueStep = data.getExtras().getInt("step");
			PincodeStep step = PincodeStep.fromInteger(valueStep);
			// After first pin setup sign-in starts from scratch after a 200 ms delay on the UI
			// thread; a pin sign-in goes through the update check first.
			if (step == PincodeStep.InitialSetup) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						StartLogon();
					}
				}, 200);
			} else if (step == PincodeStep.SignIn) {
				new LogonUpdateCheck(true).execute();
			}
		} else {
			// Wipe input since pin code dialog was closed with cancel
			EditText username = (EditText) findViewById(R.id.entry);
			username.setText("");
			EditText password = (EditText) findViewById(R.id.passtext);
			password.setText("");
		}
	}

	private void showContracts(Boolean next) {
		loadingWizardStep = LOADINGSTEPCONTRACTS;
		Global ModellGlobal = (Global) getApplicationContext();

		Employee e = ModellGlobal.getCurrentUser().getEmployeeInformation();
		currentForm = "contract";

		String valueString = ConfigAdapter.getLocalConfig(ModellGlobal.getCurrentUser().getLogin(),
				"PREVIOUSEMPLOYEECONTRACT");

		// Only contracts valid today are kept, sorted by EmployeeContractComparator; the TreeSet
		// drops contracts the comparator treats as equal.
		TreeSet<EmployeeContract> contracts = new TreeSet<EmployeeContract>(
				new EmployeeContractComparator(null));
		contracts.addAll(RemoveInvalidItems(e.getContracts()));

		// Reached with next false from a cancelled team choice: with fewer than two contracts
		// there is no choice to return to, so the wizard goes back to the start.
		if (!next && contracts.size() < 2) {
			currentForm = "";
			SetLogonButtonEnable(true);
			ShowAfterLoginFailed();
		} else if (contracts.size() > 1) {
			if (!StringUtils.IsNullOrWhiteSpace(valueString))
				Integer.parseInt(valueString);

			// Labels read employee number "/" contract number, so 12 and 3 give "12/3"; they
			// follow the TreeSet order, the same order toArray returns, so the index maps to the
			// contract.
			CharSequence[] items = new CharSequence[contracts.size()];
			int i = 0;
			for (EmployeeContract contract : contracts) {
				items[i] = e.getNumber() + "/" + contract.getNumber();
				i++;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.login_choosecontract);
			builder.setCancelable(false);

			currentSelection = 0;
			builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					currentSelection = item;
				}
			});

			final DetachableClickListener theListenerPositive = DetachableClickListener
					.wrap("showContracts.positive", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							if (currentSelection >= 0) {

								// Build the array of the information
								EmployeeContract[] con = new EmployeeContract[contracts.size()];
								con = contracts.toArray(con);

								Global ModellGlobal = (Global) getApplicationContext();
								Employee e = ModellGlobal.getCurrentUser().getEmployeeInformation();

								// Store the selected value
								e.setCurrentContract(con[currentSelection]);
								// The user id follows the chosen contract. Later right checks and
								// team lookups use getCurrentUser().getID().
								ModellGlobal.getCurrentUser().setID(e.getCurrentContract().getUserID());
								ConfigAdapter.setLocalConfig(ModellGlobal.getCurrentUser().getLogin(),
										"PREVIOUSEMPLOYEECONTRACT", Integer.toString(e.getCurrentContract().getID()));

								// The scopes phase continues with a progress dialog but keeps the
								// wizard progress.
								currentStep = LOADSTEPSCOPES;

								StartLogon(true);
							} else {
								Toast.makeText(loginCareware.this, R.string.login_choosecontract, Toast.LENGTH_LONG)
										.show();
								showContracts(true);
							}
						}
					});

			final DetachableClickListener theListenerNegative = DetachableClickListener
					.wrap("showContracts.negative", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// Cancel resets the selection and returns to the start state.
							currentSelection = -1;

							SetLogonButtonEnable(true);
							currentForm = "";
							if (alertDialog != null)
								alertDialog.dismiss();
							alertDialog = null;
							ShowAfterLoginFailed();
						}
					});

			builder.setPositiveButton(R.string.nav_continue, theListenerPositive);
			builder.setNegativeButton(R.string.nav_cancel, theListenerNegative);
			alertDialog = builder.create();

			alertDialog.show();

			theListenerPositive.clearOnDetach(alertDialog);
			theListenerNegative.clearOnDetach(alertDialog);

		} else {
			// With no valid contract, null is checked and fails. With exactly one, it is made
			// current and the value returned by setCurrentContract is checked for validity before
			// the scopes phase; on failure an info dialog is shown.
			if (IsValidContractItem(contracts.isEmpty() ? null : e.setCurrentContract(contracts.first()))) {

				ModellGlobal.getCurrentUser().setID(e.getCurrentContract().getUserID());
				ConfigAdapter.setLocalConfig(ModellGlobal.getCurrentUser().getLogin(), "PREVIOUSEMPLOYEECONTRACT",
						Integer.toString(e.getCurrentContract().getID()));
				currentStep = LOADSTEPSCOPES;
				StartLogon(true);
			} else {
				ShowNoContracts();
				SetLogonButtonEnable(true);
			}
		}

	}

	private boolean IsValidContractItem(IValidAt item) {
		// Validity is checked at today using two offsets read from configuration keys A5 and A6,
		// both 0 by default; a null item is never valid.
		ConfigAdapter cad = new ConfigAdapter(this);
		int monthOffset = cad.getConfigurationValueInt("A5", 0);
		int dayOffset = cad.getConfigurationValueInt("A6", 0);
		DateTime date = DateTime.Today();
		return item != null && item.IsValidAt(date, monthOffset, dayOffset);
	}

	private <T extends IValidAt> Collection<T> RemoveInvalidItems(Collection<T> items) {
		// Null or empty input gives a new empty list; otherwise valid items keep their order.
		if (items == null || items.size() == 0)
			return new ArrayList<T>();

		Collection<T> validItems = new ArrayList<T>();
		ConfigAdapter cad = new ConfigAdapter(this);
		int monthOffset = cad.getConfigurationValueInt("A5", 0);
		int dayOffset = cad.getConfigurationValueInt("A6", 0);
		DateTime date = DateTime.Today();
		for (T item : items) {
			if (item.IsValidAt(date, monthOffset, dayOffset)) {
				validItems.add(item);
			}
		}
		return validItems;
	}

	private void showTeams(Boolean next) {
		loadingWizardStep = LOADINGSTEPTEAMS;
		currentForm = "teams";
		Global ModellGlobal = (Global) getApplicationContext();

		EmployeeContract ec = ModellGlobal.getCurrentUser().getEmployeeInformation().getCurrentContract();

		// The last chosen team is stored per contract ID; without one, the contract's current team
		// ID is used and handed to TeamComparator.
		final String valueString = ConfigAdapter.getLocalConfig(Integer.toString(ec.getID()),
				"PREVIOUSEMPLOYEECONTRACTTEAM", true);
		Integer careTeamId;
		if (StringUtils.IsNullOrWhiteSpace(valueString))
			careTeamId = Integer.valueOf(ec.getCurrentTeamID());
		else
			careTeamId = Integer.valueOf(Integer.parseInt(valueString));

		TreeSet<Team> teams = new TreeSet<Team>(new TeamComparator(careTeamId));

		// The team list is loaded only when the current user, whose ID was just taken from the
		// contract, holds right "2T.1"; otherwise the set stays empty.
		if (UserRightAdapter.hasUserRight(getApplicationContext(), ModellGlobal.getCurrentUser().getID(), "2T.1"))
			teams.addAll(RemoveInvalidItems(TeamAdapter.GetTeams(this, ModellGlobal.getCurrentUser().getID(), "2T", null)));

		// Several valid teams require a choice; otherwise the contract's own team is used below.
		if (teams.size() > 1) {
			CharSequence[] items = new CharSequence[teams.size()];
			int i = 0;
			for (Team it : teams) {
				items[i] = it.toString();
				i++;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.login_chooseteam);
			builder.setCancelable(false);

			currentSelection = 0;
			builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					currentSelection = item;
				}
			});

			final DetachableClickListener theListenerPositive = DetachableClickListener
					.wrap("showTeams.positive", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							if (currentSelection >= 0) {
								Team[] teamsArray = new Team[teams.size()];
								teamsArray = teams.toArray(teamsArray);

								// The chosen team is stored per contract ID, then the agenda phase
								// starts.
								ec.setCurrentTeam(teamsArray[currentSelection]);
								ConfigAdapter.setLocalConfig(Integer.toString(ec.getID()),
										"PREVIOUSEMPLOYEECONTRACTTEAM", Integer.toString(ec.getCurrentTeamID()), true);
								currentStep = LOADSTEPAGENDA;
								StartLogon(true);
							} else {
								Toast.makeText(loginCareware.this, R.string.login_chooseteam, Toast.LENGTH_LONG)
										.show();
								showTeams(true);
							}
						}
					});

			final DetachableClickListener theListenerNegative = DetachableClickListener
					.wrap("showTeams.negative", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// Cancel goes back to the contract choice with next false, which with
							// a single contract returns to the start state.
							currentSelection = -1;
							SetLogonButtonEnable(true);

							alertDialog.dismiss();
							alertDialog = null;
							showContracts(false);
						}
					});

			builder.setPositiveButton(R.string.nav_continue, theListenerPositive);
			builder.setNegativeButton(R.string.nav_cancel, theListenerNegative);
			alertDialog = builder.create();

			alertDialog.show();

			theListenerPositive.clearOnDetach(alertDialog);
			theListenerNegative.clearOnDetach(alertDialog);

		} else {
			// With at most one listed team, the contract's current team is looked up again through
			// TeamAdapter rather than taken from the set; when it is valid today the agenda phase
			// starts, otherwise an info dialog is shown.
			ec.setCurrentTeam(TeamAdapter.getTeam(ec.getCurrentTeamID(), getApplicationContext()));
			if (ec.getCurrentTeam().IsValidAt(DateTime.Today())) {
				ConfigAdapter.setLocalConfig(Integer.toString(ec.getID()), "PREVIOUSEMPLOYEECONTRACTTEAM",
						Integer.toString(ec.getCurrentTeamID()), true);
				currentStep = LOADSTEPAGENDA;
				StartLogon(true);
			} else {
				ShowNoTeams();
				SetLogonButtonEnable(true);
			}
		}
	}

	private void SetLogonButtonEnable(boolean enable) {
		Button button = (Button) findViewById(R.id.ok);
		button.setEnabled(enable);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only marks the process for killing; the back key itself is still handled by the base
		// class.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			KillApp = true;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows a progress dialog that is dynamic
	 */
	private void ShowProgressLogin() {
		// Any older dialog is closed first, and the handler gets the new one, because LoginHandler
		// ignores every message while it has no dialog.
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		pd = new ProgressDialog(this);
		pd.setTitle(getResources().getString(R.string.process_moment));
		pd.setMessage(getResources().getString(R.string.process_connecting));
		pd.setProgress(1);
		pd.setMax(100);
		pd.setCancelable(false);
		handler.setProgressDialog(pd);

		pd.show();
	}

	/**
	 * Show an info popup for when there are no teams or the team is not valid
	 */
	private void ShowNoTeams() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.novalid_title_team);
		builder.setMessage(R.string.novalid_team);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, null);

		builder.show();
	}

	/**
	 * Show an info popup when there are no contracts
	 */
	private void ShowNoContracts() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.novalid_title_contract);
		builder.setMessage(R.string.novalid_contract);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, null);

		builder.show();
	}

	/**
	 * When user enters the login screen, the connection is checked
	 */
	private void CheckConnection() {
		ConnectionMonitor cm = Global.getGlobalApplicationContext().getConnectionMonitor();
		// Only the offline state is shown here; going online is left to ConnectionHandler events.
		if (cm.getState() != ConnectionMonitor.State.CONNECTED) {
			ShowConnectionOffline();
		}
	}

	private void ShowConnectingOnline() {
		OnOfflineBar offlineBar = (OnOfflineBar) findViewById(R.id.onOfflineBar);
		if (offlineBar != null) {
			offlineBar.SetToOnlineQuick();
		}
	}

	private void ShowConnectionOffline() {
		OnOfflineBar offlineBar = (OnOfflineBar) findViewById(R.id.onOfflineBar);
		if (offlineBar != null) {
			offlineBar.SetToOffline();
		}
	}

	/**
	 * Handles the stuff with the progress bar (UI-Thread)
	 */
	private static class LoginHandler extends Handler {
		/**
		 * Static, with a weak reference and its own dialog field, so a pending message never keeps
		 * the activity alive.
		 */
		private ProgressDialog pd;

		// use a weak reference for the activity to ensure it can be removed by the garbage
		// collector
		private WeakReference<loginCareware> mActivity;

		public LoginHandler(WeakReference<loginCareware> activity) {
			mActivity = activity;
		}

		public void setProgressDialog(ProgressDialog d) {
			pd = d;
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages arriving without a dialog or without a live activity are dropped.
			if (msg == null || pd == null)
				return;
			if (mActivity == null)
				return;
			final loginCareware activity = mActivity.get();
			if (activity == null)
				return;

			switch (msg.what) {
			case MESSAGELOGONNOUSER:
				Toast.makeText(activity, R.string.login_fieldsempty, Toast.LENGTH_LONG).show();
				activity.findViewById(R.id.ok).setEnabled(true);
				pd.cancel();
				FocusAndShowKeyboard(activity.findViewById(R.id.entry), Global.getGlobalApplicationContext());
				break;
			case MESSAGELOGONNOPASS:
				Toast.makeText(activity, R.string.login_fieldsempty, Toast.LENGTH_LONG).show();
				activity.findViewById(R.id.ok).setEnabled(true);
				pd.cancel();
				FocusAndShowKeyboard(activity.findViewById(R.id.passtext), Global.getGlobalApplicationContext());
				break;
			case MESSAGELOGONINVALID:
				String reason = null;

				// The reason shown follows a priority: offline text first, then rejected when an
				// identity provider is active but no token was received, and only then the text
				// the sign-in thread supplied.
				boolean rejected = ReferenceUtils.HasActiveIdentityProvider() && !TokenProvider.TokenReceived;
				boolean isOffline = false;
				Global global = Global.getGlobalApplicationContext();
				if (global != null) {
					ConnectionMonitor cm = global.getConnectionMonitor();
					if (cm != null && cm.getState() != ConnectionMonitor.State.CONNECTED) {
						isOffline = true;
					}
				}
				if (isOffline) {
					reason = activity.getString(R.string.result_error_offline);
				} else if (rejected) {
					reason = activity.getString(R.string.login_rejected);
				} else {
					reason = msg.getData().getString("Reason");
				}
				Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
				activity.findViewById(R.id.ok).setEnabled(true);
				activity.ShowAfterLoginFailed();
				pd.cancel();
				FocusAndShowKeyboard(activity.findViewById(R.id.passtext), Global.getGlobalApplicationContext());
				break;
			case MESSAGELOGONCANCELLED:
				Toast.makeText(activity, msg.getData().getString("Reason"), Toast.LENGTH_LONG).show();
				activity.findViewById(R.id.ok).setEnabled(true);
				pd.cancel();
				break;
			case MESSAGELOADAGENDA:
				pd.setMessage(activity.getString(R.string.load_agenda));
				break;
			case MESSAGELOADSCOPES:
				pd.setMessage(activity.getString(R.string.load_scopes));
				break;
			case MESSAGELOADUSER:
				if (activity != null)
					pd.setMessage(activity.getResources().getString(R.string.load_connectserver));
				break;
			case MESSAGECONFIGANDSERVERTIME:
				pd.setMessage(activity.getString(R.string.load_configuration));
				break;
			case MESSAGEREFERENCEDATA:
				pd.setMessage(activity.getString(R.string.load_referencedata));
				break;
			case MESSAGELOGONSHORTPASS:
				Toast.makeText(activity, R.string.login_rejected, Toast.LENGTH_LONG).show();
				activity.findViewById(R.id.ok).setEnabled(true);
				pd.cancel();
				break;
			case MESSAGELOGONINVALIDCHARACTERS:
				Toast.makeText(activity, R.string.password_content_invalidinput, Toast.LENGTH_LONG).show();
				activity.findViewById(R.id.ok).setEnabled(true);
				pd.cancel();
				break;
			// MESSAGELOGONSUCCES and any other unlisted code land here with the finished phase in
			// arg1.
			default:
				HandleDefaultMessage(msg.arg1);
				break;
			}
		}

		/**
		 * The dialog is closed and forgotten, so later messages are ignored until
		 * ShowProgressLogin supplies a new one.
		 */
		private void HandleDefaultMessage(int step) {
			pd.cancel();
			pd = null;
			if (mActivity == null)
				return;
			final loginCareware activity = mActivity.get();
			if (activity == null)
				return;

			if (step == LOADSTEPDATA) {
				try {
					// Date utilities are initialized once data is loaded; a failure is only logged
					// so the wizard still opens.
					PeriodUtils.DateUtils.Initialize(Global.getGlobalApplicationContext());
				} catch (Exception ex) {
					LogUtils.LogWtf(ex);
				}
				activity.showLanguages(true);

			} else if (step == LOADSTEPSCOPES) {
				activity.showTeams(true);
			} else if (step == LOADSTEPAGENDA) {
				// Once we get to this stage, we consider the login finished
				MessageAdapter.DeleteServiceMessages(Global.getGlobalApplicationContext());

				// The main menu opens and this activity finishes; the cleared references stop the
				// handler from acting on anything later.
				Intent intent = new Intent(activity, gridMenu.class);
				activity.startActivity(intent);
				activity.finish();
				activity.pd = null;
				activity.alertDialog = null;
				mActivity = null;
			}
		}

		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			mActivity = null;
			pd = null;
		}
	}

	/**
	 * Handling of the connection, so that the OnOffBar is correctly updated
	 */
	private class ConnectionHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// The code matches the what value given to registerHandler in onResume. The first
			// event after registering is skipped, and later ones switch the bar between online and
			// offline.
			switch (msg.what) {

			case 791445:
				if (Global.getGlobalApplicationContext().getConnectionMonitor().getState() == ConnectionMonitor.State.CONNECTED) {
					if (!firstConnectionEvent) {
						ShowConnectingOnline();
					}
				} else {
					if (!firstConnectionEvent) {
						ShowConnectionOffline();
					}
				}

				firstConnectionEvent = false;
				break;
			}
		}
	}

	/**
	 * Checks for an available update before signing on
	 */
	private class LogonUpdateCheck extends AsyncTask<Integer, Integer, Boolean> {

		private ProgressDialog dialog;
		private boolean isSignOn;
		private boolean skipUpdate;

		/**
		 * Whether updates are enabled is read from the distribution options when the task is
		 * created; if not, no dialog is shown and no update request is made.
		 */
		public LogonUpdateCheck(boolean isSignOn) {
			this.isSignOn = isSignOn;
			boolean isEnabledInDistributionInfo = DistributionOptionUtils.IsUpdateEnabled(loginCareware.this);
			// When update is disabled, skip update functionality
			skipUpdate = !isEnabledInDistributionInfo;
		}

		@Override
		protected void onPreExecute() {
			if (skipUpdate) {
				return;
			}
			dialog = new ProgressDialog(loginCareware.this);
			dialog.setTitle(R.string.process_moment);
			dialog.setMessage(getResources().getString(R.string.update_check));
			dialog.setCancelable(false);
			dialog.show();

		}

		@Override
		protected Boolean doInBackground(Integer... arg0) {
			// Database cleanup runs on every check, even when updates are skipped.
			CleanUpAdapter.CleanUpDatabase();

			if (skipUpdate) {
				return false;
			}

			// Without a reference, or on any error, the result is false, so a failed update check
			// never blocks sign-in.
			if (!ReferenceUtils.HasReference(getApplicationContext())) {
				return false;
			}

			UpdateManager um = CommunicationFactory.getUpdateInstance(Global.getGlobalApplicationContext());
			try {
				// Is there any update available at the server?
				return um.IsUpdateAvailable(CreateLocalInfo().toString());
			} catch (Throwable t) {
				return false;
			}
		}

		private UpdateStatus CreateLocalInfo() {
			return new UpdateStatus(VersioningUtils.GetVersion(Global.getGlobalApplicationContext()));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			fullyStarted = true;
			if (dialog != null) {
				try {
					dialog.dismiss();
				} catch (Exception ex) {
				}
			}
			dialog = null;

			// True opens the update screen. False with sign-on continues with device activation
			// when a request code is pending, with the authorization check for an identity
			// provider, or with a plain sign-in; without sign-on the screen returns to its start
			// state.
			if (result != null) {
				if (result) {
					Intent intent = new Intent(loginCareware.this, frmUpdate.class);
					loginCareware.this.startActivityForResult(intent, 19860806);
				} else {
					if (isSignOn) {
						if (!StringUtils.IsNullOrWhiteSpace(AuthorizationStatusHelper.CurrentRequestCode)) {
							StartActivateDevice();
						} else {
							if (ReferenceUtils.HasActiveIdentityProvider()) {
								StartCheckAuthorizationStatus();
							} else {
								StartLogon();
							}
						}
					} else {
						ShowAfterLoginFailed();
					}
				}
			}

		}
	}

	private class ValidateEnvironmentCheck extends AsyncTask<Integer, Integer, ReferenceValidityResult> {
		private ReferenceValidityResult validationResult;
		private ProgressDialog dialog;

		public ValidateEnvironmentCheck() {
		}

		@Override
		protected void onPreExecute() {
			this.dialog = new ProgressDialog(loginCareware.this);
			this.dialog.setTitle(R.string.process_moment);
			this.dialog.setMessage(getString(R.string.environment_checking));
			this.dialog.setCancelable(false);
			this.dialog.show();
		}

		@Override
		protected ReferenceValidityResult doInBackground(Integer... params) {

			// Validates the stored environment ID; when the server forwards to another
			// environment, that one is activated with the stored code and this device's ID before
			// returning.
			long id = ReferenceUtils.GetStoredEnvironmentID();

			try {

				validationResult = CommunicationFactory
						.getActivationInstance((Global) getApplicationContext()).ValidateEnvironment(id);

				if (validationResult != null && validationResult.getForwardResult() != null) {
					String deviceId = DeviceUtils.GetDeviceId();
					String code = ReferenceUtils.GetStoredEnvironmentCodeUsed();

					CommunicationFactory.getActivationInstance((Global) getApplicationContext()).ActivateEnvironment(
							validationResult.getForwardResult().getEnvironmentID(), code, deviceId);
				}

			} catch (CommunicationOfflineException e) {
				// Assume still there without connection!!
				validationResult = new ReferenceValidityResult();
				// Offline counts as still valid, so the app keeps working without a connection.
				validationResult.setValid(1);
			}

			return validationResult;
		}

		@Override
		protected void onPostExecute(ReferenceValidityResult result) {
			// The flag is cleared under the lock, so ShowHideLoginPage sees the finished check.
			synchronized (checkLockObject) {
				fullyStarted = true;
				shouldCheckEnvironment = false;

				if (result != null) {
					// The environment no longer exists: it is cleared, local data is reset and the
					// scan screen opens at step 1. The return skips marking the version as checked
					// and ShowHideLoginPage, because the SETORGANIZATION result continues from
					// there.
					if (result.getValid() == 0 && result.getForwardResult() == null) {
						ReferenceUtils.ClearEnvironment();
						ShowHideOrganisation();
						// Invalid reference -> full reset
						CleanUpLocalInfo();
						DismissDialog();

						Toast.makeText(getApplicationContext(), getString(R.string.environment_no_longer_valid),
								Toast.LENGTH_LONG).show();

						Intent intent = new Intent(loginCareware.this, frmScanEnvironment.class);
						intent.putExtra("step", 1);
						loginCareware.this.startActivityForResult(intent, SETORGANIZATION);
						return;
					} else if (result.getForwardResult() != null) {
						// A forward stores the new environment with the code used before, then
						// resets local data because that environment has its own database.
						String currentCode = ReferenceUtils.GetStoredEnvironmentCodeUsed();
						// New reference returned
						ReferenceUtils.StoreNewEnvironment(result.getForwardResult().getEnvironmentID(), result
								.getForwardResult().getCustomerName(), currentCode,
								result.getForwardResult().getLocationUri(), result.getForwardResult().getLocationName(),
								result.getForwardResult().getUseIdentity(),
								result.getForwardResult().getIdentityUrl(),
								result.getForwardResult().getIdentityHomeRealm(),
								result.getForwardResult().getIdentityRealm(),
								result.getForwardResult().getIdentityApplicationKey(),
								result.getForwardResult().getIdentityClientId(),
								result.getForwardResult().getIdentityClientSecret(),
								result.getForwardResult().getIdentityVersion());
						ShowHideOrganisation();
						Toast.makeText(getApplicationContext(), getString(R.string.environment_forwarded),
								Toast.LENGTH_LONG).show();
						// New reference -> full reset needed since new
						// database etc...
						CleanUpLocalInfo();
					}

					// Good to go, always store current check version
					ReferenceUtils.MarkAsChecked(VersioningUtils.GetVersion(getApplicationContext()));
					DismissDialog();
				}
			}
			// Runs even when the result is null, now that the check no longer blocks the login
			// page.
			ShowHideLoginPage();

		}

		private ReferenceValidityResult MockResult() {
			ReferenceValidityResult result = new ReferenceValidityResult();
			result.setValid(1);
			EnvironmentResult forward = new EnvironmentResult();
			forward.setCustomerName("Forward Test");
			forward.setEnvironmentID(50171L);
			forward.setIdentityApplicationKey("Mobile");
			forward.setIdentityHomeRealm("hIP");
			forward.setIdentityRealm("https://beta.example/Mobile");
			forward.setIdentityUrl("https://beta.example/Identity.ACS.v5");
			forward.setLocationName("Forward 2");
			forward.setLocationUri("https://beta.example/nextgen72/services.mobile/");
			forward.setUseIdentity(true);
			result.setForwardResult(forward);
			return result;
		}

		private void DismissDialog() {
			// Dismiss errors are ignored, for example when the window is already gone.
			if (this.dialog != null) {
				try {
					this.dialog.dismiss();
				} catch (Exception e) {
				}
			}
			this.dialog = null;
		}

		private void CleanUpLocalInfo() {
			// Full reset for a new or removed environment: the database is recreated,
			// communication is reloaded, attachment files are cleaned with argument 0 and employee
			// preferences are cleared.
			DatabaseHelper.getInstance().ReCreateDatabase();
			CommunicationFactory.Reload();
			AttachmentUtils.CleanUpFiles(loginCareware.this.getApplicationContext(), 0);
			EmployeePreferenceUtils.ClearStore();
		}
	}

	/**
	 * Thrown when the sign in has to be aborted; carries the resource id of the message to show
	 */
	private class AbortLoginException extends Exception {
		private static final long serialVersionUID = 1L;
		private int code;

		/**
		 * The code must be a string resource id, because RunLogin resolves it with getString; this
		 * form takes it from the wrapped exception.
		 */
		public AbortLoginException(WCFCommunicationException e) {
			super(e);
			code = e.GetCode();
		}

		/**
		 * Uses an explicit resource id instead of the wrapped exception's code.
		 */
		public AbortLoginException(WCFCommunicationException e, int code) {
			super(e);
			this.code = code;
		}

		public int GetCode() {
			return code;
		}
	}

	@Override
	public void onClick(View view) {
		// The environment buttons reopen the scan at step 1, returning as SETORGANIZATION; other
		// views do nothing here.
		switch (view.getId()) {
		case R.id.buttonSig:
			Intent pkey = new Intent(this, frmSignature.class);
			startActivity(pkey);
			break;
		case R.id.buttonEnvironment:
		case R.id.buttonEnvironment2:
			Intent env = new Intent(this, frmScanEnvironment.class);
			env.putExtra("step", 1);
			startActivityForResult(env, SETORGANIZATION);
			break;

		default:
			break;
		}
	}

	private void ShowIdentiyLoginPage() {
		// The web login is not opened while a wizard dialog is pending, nor while one is open.
		if (alertDialog == null && !webLoginOpen) {
			webLoginOpen = true;
			Intent idLogin = new Intent(this, frmWebAuthentication.class);
			// The login URL is the service location followed by "index.aspx", opened as a FedAuth
			// type; the result returns as ACTIVITY_WEBAUT.
			String urlLogon = ReferenceUtils.GetServiceLocation() + "index.aspx";
			idLogin.putExtra(frmWebAuthentication.KEY_URL, urlLogon);
			idLogin.putExtra(frmWebAuthentication.KEY_TYPE, frmWebAuthentication.TYPE_FEDAUTH);
			startActivityForResult(idLogin, ACTIVITY_WEBAUT);
		}
	}

	/**
	 * This method contains the asynchronous code needed for sending a message to the server to
	 * ask for activating the current device
	 */
	private class ActivateDeviceTask extends AsyncTask<String, Integer, AuthorizationStatus> {
		private String requestCode;
		private String message;
		ProgressDialog dialog;

		ActivateDeviceTask(String requestCode) {
			this.requestCode = requestCode;
		}

		@Override
		protected void onPreExecute() {
			this.dialog = ProgressDialog.show(loginCareware.this, getString(R.string.process_moment),
					getString(R.string.tf_signing_in));
		}

		@Override
		protected AuthorizationStatus doInBackground(String... Strings) {
			// A token is retrieved first; only then is progress set to 50 with a message naming
			// the environment code and name, and the installation activated with the request code.
			// Without a token the helper's current status is returned, and any exception gives
			// Unknown.
			try {
				if (AuthorizationStatusHelper.TryRetrieveToken()) {
					UpdateProgress(
							50,
							String.format(getString(R.string.tf_activating_device_message),
									ReferenceUtils.GetStoredEnvironmentCodeUsed(),
									ReferenceUtils.GetStoredEnvironmentName()));
					return AuthorizationStatusHelper.TryActivateInstallation(requestCode);
				} else {
					return AuthorizationStatusHelper.Status;
				}
			} catch (Exception e) {
				LogUtils.LogDebug(e.toString());
			}
			return AuthorizationStatus.Unknown;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The message comes from the field that UpdateProgress set just before publishing.
			dialog.setMessage(message);
			dialog.setProgress(values[0]);
		}

		private void UpdateProgress(int state, String message) {
			this.message = message;
			this.publishProgress(state);
		}

		@Override
		protected void onPostExecute(AuthorizationStatus status) {
			dialog.dismiss();

			// On success the request code is cleared, so the repeated update check goes on to
			// authorization or sign-in instead of activating again.
			if (status == AuthorizationStatus.TwoFactorActivationSuccess) {
				AuthorizationStatusHelper.CurrentRequestCode = null;
				new LogonUpdateCheck(true).execute();
			} else {
				ErrorMessageOk(ActivationUtils.GetMessageForStatus(loginCareware.this, status));

			}
		}

	}

	private class CheckAuthorizationStatusTask extends AsyncTask<String, Integer, AuthorizationStatus> {
		ProgressDialog dialog;
		private WeakReference<loginCareware> loginCarewareWeakReference;

		/**
		 * Keeps only a weak reference; the dialog and the result handling run only while the
		 * activity exists and is not destroyed.
		 */
		CheckAuthorizationStatusTask(loginCareware loginCareware) {
			loginCarewareWeakReference = new WeakReference<loginCareware>(loginCareware);
		}

		@Override
		protected void onPreExecute() {
			if (loginCarewareWeakReference == null) {
				return;
			}
			final loginCareware activity = loginCarewareWeakReference.get();
			if (activity != null && !activity.isDestroyed()) {
				this.dialog = ProgressDialog.show(activity, getString(R.string.process_moment),
						getString(R.string.tf_signing_in));
			}
		}

		@Override
		protected AuthorizationStatus doInBackground(String... Strings) {
			try {
				return AuthorizationStatusHelper.TryRetrieveAuthorizationStatus();
			} catch (Exception e) {
				LogUtils.LogDebug(e.toString());
				return AuthorizationStatus.Unknown;
			}
		}

		@Override
		protected void onPostExecute(AuthorizationStatus status) {
			if (loginCarewareWeakReference == null) {
				return;
			}
			final loginCareware activity = loginCarewareWeakReference.get();
			if (activity != null && !activity.isDestroyed()) {
				dialog.dismiss();
				this.dialog = null;

				String enteredUsername = ((EditText) findViewById(R.id.entry)).getText().toString();
				// Authorized: secure storage is reset when another user signs in, then sign-in
				// starts if a pin exists; otherwise the first pin setup opens.
				if (status == AuthorizationStatus.Authorized) {
					ClearPincodeWhenNeeded(enteredUsername);
					if (SecureStorageUtils.HasPinCode()) {
						StartLogon();
					} else {
						ShowPinCodeForm(PincodeStep.InitialSetup);
					}
				} else {
					// Two-factor is required, so the device goes through the authorization screen,
					// whose result returns as SETCONNECTCODE.
					if (status == AuthorizationStatus.TwoFactorRequired) {
						ReauthorizeDevice();
					} else {
						boolean isConnected = ActivationUtils.isConnectedToInternet();
						// Revoked access or an expired refresh token is handled only while online:
						// revoked resets activation and offers to authorize again, while expired
						// resets secure storage and returns to the start after OK. Every other
						// case shows the status message, which also depends on being connected.
						if (status == AuthorizationStatus.TwoFactorRevoked && isConnected) {
							// Notify user
							ActivationUtils.ResetConfiguration();
							ShowRevokedAccessReAuthorize(getString(R.string.tf_revoked_access_with_reauthorize));
						} else if (status == AuthorizationStatus.RefreshTokenExpired && isConnected) {
							SecureStorageUtils.Reset();

							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							final DetachableClickListener theListenerOkButton = DetachableClickListener.wrap(
									"revokedaccess.positive", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int item) {
											ShowAfterLoginFailed();
										}
									});
							builder.setMessage(getString(R.string.tf_pincode_session_expired))
									.setTitle(R.string.attention).setCancelable(false)
									.setPositiveButton(getString(R.string.ok), theListenerOkButton);
							AlertDialog alert = builder.create();
							alert.show();
							theListenerOkButton.clearOnDetach(alert);
						} else {
							ErrorMessageOk(ActivationUtils.GetMessageForStatus(activity, status, isConnected));
						}
					}
				}
			}
		}

		@Override
		protected void finalize() throws Throwable {
			loginCarewareWeakReference = null;
			super.finalize();
		}

		private void ClearPincodeWhenNeeded(String enteredUsername) {
			// Outside the IdentityServer3 protocol, a stored LOGONUSER that differs from the typed
			// name, ignoring case, resets secure storage; "UserA" and "usera" count as the same
			// user.
			if (!ReferenceUtils.HasIdentityServer3Protocol()) {
				ConfigAdapter configAdapter = new ConfigAdapter();
				String currentUser = configAdapter.getConfigurationValue("LOGONUSER");
				if (currentUser != null && !currentUser.equalsIgnoreCase(enteredUsername)) {
					SecureStorageUtils.Reset();
				}
			}
		}

		private void ShowRevokedAccessReAuthorize(String message) {

			// Build the dialog
			final DetachableClickListener theListenerOk = DetachableClickListener.wrap(
					"revokedaccess.authorize.positive", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// Reauthorize device
							ReauthorizeDevice();
						}
					});
			final DetachableClickListener theListenerCancel = DetachableClickListener.wrap(
					"revokedaccess.authorize.negative", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// Reset to beginning
							ShowAfterLoginFailed();
						}
					});

			// OK authorizes the device again; cancel returns to the start state.
			AlertDialog.Builder builder = new AlertDialog.Builder(loginCareware.this);
			builder.setMessage(message).setTitle(R.string.error).setCancelable(false)
					.setPositiveButton(getString(R.string.ok), theListenerOk)
					.setNegativeButton(getString(R.string.cancel), theListenerCancel);
			AlertDialog alert = builder.create();
			alert.show();
			theListenerOk.clearOnDetach(alert);
			theListenerCancel.clearOnDetach(alert);
		}
	}

	private void StartActivateDevice() {
		// Activation starts only after the input has been accepted.
		if (ValidateUserInput()) {
			new ActivateDeviceTask(AuthorizationStatusHelper.CurrentRequestCode).execute();
		}
	}

	private boolean ValidateUserInput() {
		// When pin sign-in is possible, the fields are skipped: a wcfUser built from the fixed
		// string "pin" is set and the OAuth2 settings are reset.
		if (SecureStorageUtils.CanSignInWithPin()) {
			wcfUser user = new wcfUser("pin", "pin".toCharArray());
			((Global) getApplicationContext()).setWCFUser(user);
			OAuth2TokenProvider.ResetSettings();
			return true;
		}

		// Same validation and credential setup as RunLogin, but on the UI thread, so the errors
		// are shown here directly; each one re-enables sign-in and returns false.
		try {
			Global ModellGlobal = (Global) getApplicationContext();
			EditText username = (EditText) findViewById(R.id.entry);
			String usernameString = username.getText().toString();

			EditText password = (EditText) findViewById(R.id.passtext);
			char[] passwordChars = password.getText().toString().toCharArray();

			PasswordValidation.IsValid(usernameString.toCharArray(), passwordChars);

			wcfUser user = new wcfUser(usernameString, passwordChars);
			ModellGlobal.setWCFUser(user);

			if (ReferenceUtils.HasActiveIdentityProvider()) {
				OAuth2TokenProvider.SetCredentials(usernameString, passwordChars);
				ActiveTokenProvider.SetCredentials(usernameString, passwordChars);
			} else {
				UserAdapter.SetPass(ModellGlobal, usernameString, passwordChars);
			}

			return true;
		} catch (MissingUsernameException e) {
			Toast.makeText(this, R.string.login_fieldsempty, Toast.LENGTH_LONG).show();
			findViewById(R.id.ok).setEnabled(true);
			FocusAndShowKeyboard(findViewById(R.id.entry), Global.getGlobalApplicationContext());
		} catch (MissingPasswordException e) {
			Toast.makeText(this, R.string.login_fieldsempty, Toast.LENGTH_LONG).show();
			findViewById(R.id.ok).setEnabled(true);
			FocusAndShowKeyboard(findViewById(R.id.passtext), Global.getGlobalApplicationContext());
		} catch (InvalidPasswordException e) {
			Toast.makeText(this, R.string.password_content_invalidinput, Toast.LENGTH_LONG).show();
			findViewById(R.id.ok).setEnabled(true);
		} catch (ShortPasswordException e) {
			Toast.makeText(this, R.string.login_rejected, Toast.LENGTH_LONG).show();
			findViewById(R.id.ok).setEnabled(true);
			FocusAndShowKeyboard(findViewById(R.id.passtext), Global.getGlobalApplicationContext());
		}
		return false;
	}

	private void ErrorMessageOk(String message) {

		// Build the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final DetachableClickListener theListenerOk = DetachableClickListener.wrap(
				"loginCareware.ErrorMessageOk", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Go back
						ShowAfterLoginFailed();
					}
				});

		// Not cancelable, so OK is the only way back, and it returns to the start state.
		builder.setMessage(message).setTitle(R.string.error).setCancelable(false)
				.setPositiveButton(getString(R.string.ok), theListenerOk);
		AlertDialog alert = builder.create();
		alert.show();
		theListenerOk.clearOnDetach(alert);
	}

	private void StartCheckAuthorizationStatus() {
		if (ValidateUserInput()) {
			new CheckAuthorizationStatusTask(this).execute();
		}
	}

	private void ShowPinCodeForm(PincodeStep step) {
		Intent sc = new Intent(this, frmPincode.class);
		// The step goes as an integer value, and the log-off flag is added only when this start
		// came from a log-off.
		sc.putExtra("step", step.getValue());
		if (isLogOff)
			sc.putExtra("logOff", true);
		startActivityForResult(sc, ACTIVITY_PINCODE);
	}

	private void ShowAfterLoginFailed() {
		((Global) getApplicationContext()).setWCFUser(null);
		findViewById(R.id.ok).setEnabled(true);
		if (ReferenceUtils.UseIdentityServer(getApplicationContext())
				&& !ReferenceUtils.HasActiveIdentityProvider()) {
			ShowIdentiyLoginPage();
		} else if (SecureStorageUtils.CanSignInWithPin()) {
			// Sign in continuation with pin code
			ShowPinCodeForm(PincodeStep.SignIn);
		} else {
			// Plain sign-in: the refresh token is dropped so the next attempt uses the password.
			SecureStorageUtils.SetRefreshToken(null);
		}
		ShowHideLoginWithPinCode();
	}

	private void ShowHideLoginWithPinCode() {
		View signinCarewareView = findViewById(R.id.SigninCareware);
		View signinCarewareButtonEnv = findViewById(R.id.buttonEnvironment);

		// With pin sign-in both the credential form and the environment button are hidden.
		// Otherwise the form is shown unless an identity server is used without an active
		// provider, and the button unless the reference is built in.
		if (!SecureStorageUtils.CanSignInWithPin()) {
			if (!ReferenceUtils.UseIdentityServer(this) || ReferenceUtils.HasActiveIdentityProvider()) {
				signinCarewareView.setVisibility(View.VISIBLE);

				if (!ReferenceUtils.HasHardcodedReference(getApplicationContext())) {
					signinCarewareButtonEnv.setVisibility(View.VISIBLE);
				}
			}
		} else {
			signinCarewareView.setVisibility(View.GONE);
			signinCarewareButtonEnv.setVisibility(View.GONE);
		}
	}

	private void ReauthorizeDevice() {
		// Opens the scan screen at step 2; the result returns as SETCONNECTCODE.
		Intent environmentIntent = new Intent(this, frmScanEnvironment.class);
		environmentIntent.putExtra("step", 2);
		startActivityForResult(environmentIntent, SETCONNECTCODE);
	}

	private static void FocusAndShowKeyboard(View view, Context context) {
		// Static so LoginHandler can call it as well; null or non-focusable views are left alone.
		if (view != null && view.isFocusable()) {
			view.requestFocus();
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	private void HideKeyboard() {
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
