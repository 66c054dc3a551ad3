package mch.careware.android.Gui;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import mch.careware.android.Adapter.AppointmentException;
import mch.careware.android.Adapter.ChartStatusAdapter;
import mch.careware.android.Adapter.EndBeforeStartWorkTimeException;
import mch.careware.android.Adapter.ExpenseAdapter;
import mch.careware.android.Adapter.InvalidHistoricWorkTimeException;
import mch.careware.android.Adapter.NoOpenWorkTimeException;
import mch.careware.android.Adapter.WorkTimeAdapter;
import mch.careware.android.Classes.DayItem;
import mch.careware.android.Connection.ConnectionMonitor;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.Date.DateTime;

public final class frmDay extends ListActivity implements
		View.OnCreateContextMenuListener, Runnable {
	private static List<DayItem> dayitems;
	private ProgressDialog pd; // progress window
	private int data_result; // indicator for action result.
	private int result_message; // the result_message tells to show a message if
								// there is something wrong.
	private int result_code; // indicator for possible message
	private int action_result; // indicator for possible message
	private Date currentDate;
	private int currentview = 1;
	private int employeeContractID;
	private boolean autoKM;
	private boolean dayIsNotLocked;
	private boolean showKM;
	private List<Date> chartDates;
	private int settingC21; // to check if we can submit only AP or the entire
							// day
	private int submit;
	String message;
	private String alertMessage = "";
	/**
	 * Static nested class holding only a weak reference, so a queued message does not keep a
	 * closed screen alive. Messages that arrive after the activity is gone or finishing are
	 * dropped.
	 */
	private static class DataHandler extends Handler {

		private WeakReference<frmDay> mActivity;
		private ProgressDialog pd;

		public DataHandler(WeakReference<frmDay> mWeakActivity,
				ProgressDialog pd) {
			this.mActivity = mWeakActivity;
			this.pd = pd;
		}

		@Override
		public void handleMessage(Message msg) {
			frmDay activity = mActivity.get();
			if (activity != null && !activity.isFinishing()) {

				// Codes 1-4 report retrieval progress, 11-12 submitting and 13-14 unlocking. Any
				// other code counts as completion only when the activity's message field equals
				// "ACTION_DONE".
				if (msg.what == 1)
					pd.setMessage(mActivity.get().getString(
							R.string.process_connecting));
				else if (msg.what == 2)
					pd.setMessage(mActivity.get().getString(
							R.string.process_retrieve_period));
					else if (msg.what == 3)
						pd.setMessage(mActivity.get().getString(
								R.string.process_retrieve_week));
				else if (msg.what == 4)
					pd.setMessage(mActivity.get().getString(
							R.string.process_retrieve_correction));
				// submitting days
				else if (msg.what == 11)
					pd.setMessage(mActivity.get().getString(
							R.string.process_submit_day));
				else if (msg.what == 12)
					pd.setMessage(mActivity.get().getString(
							R.string.process_submit_days));
				// unlocking of days
				else if (msg.what == 13)
					pd.setMessage(mActivity.get().getString(
							R.string.process_retrieve_day));
				else if (msg.what == 14)
					pd.setMessage(mActivity.get().getString(
							R.string.process_retrieve_days));
				else if (mActivity.get().message.equals("ACTION_DONE")) {

					// Any exception from cancelling the dialog is ignored, so the result handling
					// below still runs.
					try {
						pd.cancel();
					} catch (Exception ex) {	}

					// Success needs both action_result and result_code to be 0. Even then, stored
					// statuses and the refresh happen only when data_result is 1.
					if (mActivity.get().action_result == 0
							&& mActivity.get().result_code == 0) {
						
						// informing the user about the update
						
						if (mActivity.get().data_result == 1) {
							// updating result after submitting days or
							// retrieving locked days
							
							ChartStatusAdapter.StoreDay(mActivity.get().currentDate,
									mActivity.get().employeeContractID, 1, mActivity
											.get().submit == 1 ? "I"
											: "NI",mActivity.get());
							
							// With setting C21 at 1 the whole day is submitted, so status type 2
							// is stored as well as type 1. Both get "I" after a submit and "NI"
							// after unlocking.
							if (mActivity.get().settingC21 == 1)
								ChartStatusAdapter.StoreDay(mActivity.get().currentDate,
										mActivity.get().employeeContractID,
										2, mActivity.get().submit == 1 ? "I" : "NI",mActivity.get());
							
							// Toasts must be shown on the UI thread. runOnUiThread runs the block
							// at once if already there.
							mActivity.get().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (mActivity.get().submit == 1) {
										// The plural text is used only when more than one chart
										// date was handled.
										if (mActivity.get().chartDates.size() > 1)
											Toast.makeText(
													mActivity.get(),
													mActivity
															.get()
															.getResources()
															.getString(
																	R.string.result_submit_days),
													Toast.LENGTH_LONG).show();
										else
											Toast.makeText(
													mActivity.get(),
													mActivity
															.get()
															.getResources()
															.getString(
																	R.string.result_submit_day),
													Toast.LENGTH_LONG).show();
									} else {
										if (mActivity.get().chartDates.size() > 1)
											Toast.makeText(
													mActivity.get(),
													mActivity
															.get()
															.getResources()
															.getString(
																	R.string.result_recover_days),
													Toast.LENGTH_LONG).show();
										else
											Toast.makeText(
													mActivity.get(),
													mActivity
															.get()
															.getResources()
															.getString(
																	R.string.result_recover_day),
													Toast.LENGTH_LONG).show();
									}
								}
							});
							mActivity.get().updateAppointments();
						}
					} else if (mActivity.get().result_code == 1) {
						// result_message holds a string resource id, not text.
						mActivity.get().showErrorMessage(
								mActivity.get().result_message);

					} else if (mActivity.get().result_code == -1) {
						// A failure (-1) shows the general error alert only while connected.
						// Offline, a toast names the lost connection instead.
						if (((Global) mActivity.get().getApplicationContext())
								.getConnectionMonitor().getState() == ConnectionMonitor.State.CONNECTED) {
							
							mActivity.get().alertMessage = mActivity.get().getResources().getString(R.string.result_error_general);
							mActivity
									.get()
									.showAlert(
											mActivity
													.get()
													.getString(
															R.string.menu_handin));
						} else
							Toast.makeText(mActivity.get(),
									mActivity.get().getString(R.string.result_error_offline) ,Toast.LENGTH_LONG).show();
					}
				}
			}
		}

		@Override
		protected void finalize() throws Throwable {
			mActivity = null;
			pd = null;
			super.finalize();
		}
	}

	/**
	 * Every row is inflated anew and convertView is never reused, so rows of different types
	 * cannot receive a recycled view of the wrong layout.
	 */
	public class EfficientAppAdapter extends BaseAdapter implements Filterable,
			android.view.View.OnClickListener {
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		volatile boolean isClickLocked = false;
		Object isClickLock = new Object();
		private LayoutInflater mInflater;

		public EfficientAppAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// dayitems is static and shared by all instances, so it must be set before the list
			// asks for its count.
			return dayitems.size();
		}

		public Object getItem(int position) {
			// Returns the position, not the DayItem.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A position past the end of the list gets a separator instead of throwing.
			if (position >= dayitems.size()) {
				convertView = createView(99);
				return convertView;
			}
			int type = dayitems.get(position).getDayitemType();

			final DayItem item = dayitems.get(position);

			convertView = createView(type);
			if (type == 4) {
				TextView start = ((TextView) convertView
						.findViewById(R.id.dayitemWorktimeStart));
				TextView end = ((TextView) convertView
						.findViewById(R.id.dayitemWorktimeEnd));
				TextView workTimeText = ((TextView) convertView
						.findViewById(R.id.dayitemWorktimeTitle));
				ImageButton action = ((ImageButton) convertView
						.findViewById(R.id.dayitemWorktimeAction));
				action.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View view) {

						// The action time is the current time of day moved onto the displayed
						// date. For example, with the screen one day away from today, 14:05 now
						// becomes 14:05 on that day.
						int dayDiff = DateTime.getDayDifference(
								DateTime.CurrentDate(), currentDate);
						DateTime currDate;
						if (dayDiff != 0)
							currDate = DateTime.AddDays(
									DateTime.CurrentDateTime(), dayDiff);
						else
							currDate = DateTime.CurrentDateTime();
							
						Boolean dayIsNotLocked = ChartStatusAdapter.dayIsNotLocked(currDate, employeeContractID, 1, frmDay.this);
						int empContractId = ((Global) getApplicationContext())
								.getEmployee().getCurrentContract().getID();
						// The button cycles through three states. With no start recorded it
						// starts; with a start but no end it stops; otherwise it opens the
						// registration. The first two need the day to be unlocked.
						if (DateTime.IsNullOrMin(item.getRecorded_start()) &&
								(dayIsNotLocked)) {
							WorkTimeAdapter.startWorkTime(frmDay.this,
									empContractId, currDate);
							// On start, kilometres are asked for only when none are recorded yet.
							// On stop they are asked for only when a current reading exists.
							if(autoKM && ExpenseAdapter.getCurrentKM(frmDay.this, empContractId) == null)
								showKM();
							
							updateAppointments();
						} else if (DateTime.IsNullOrMin(item.getRecorded_end()) &&
								(dayIsNotLocked)) {
							// A stop in the same minute as the start is pushed one minute later so
							// the end never equals the start.
							if (item.getRecorded_start().equals(currDate))
								currDate = DateTime.AddMinute(currDate);
							boolean stoppedOnSameDay = false;
							// only a stopped worktime may ask for the kilometers
							boolean checkKM = false;
							// checkKM is set only after a real stop or a same-day stop. A refused
							// stop never asks for kilometres.
							try {
								WorkTimeAdapter.stopWorkTime(frmDay.this,
										empContractId, currDate, item
												.getInternalItemID());
								Toast.makeText(frmDay.this,
										R.string.worktime_action_stopped,
										Toast.LENGTH_SHORT).show();
								checkKM = true;
							} catch (AppointmentException e) {
								Toast.makeText(frmDay.this,
										R.string.worktime_stop_open_appointment,
										Toast.LENGTH_SHORT).show();
							} catch (NoOpenWorkTimeException e) {
								Toast.makeText(frmDay.this,
										R.string.worktime_no_longer_open,
										Toast.LENGTH_SHORT).show();
							} catch (InvalidHistoricWorkTimeException e) {
								// we stop worktime on the same day
								stoppedOnSameDay = true;
								checkKM = true;
								Toast.makeText(frmDay.this,
										R.string.worktime_too_old,
										Toast.LENGTH_SHORT).show();
							} catch (EndBeforeStartWorkTimeException e) {
								Toast.makeText(frmDay.this,
										R.string.worktime_end_before_start,
										Toast.LENGTH_SHORT).show();
							} finally {
								// Runs after any of the caught cases. An exception of another type
								// still passes through here, so the list is refreshed before it
								// propagates.
								if(stoppedOnSameDay)
									WorkTimeAdapter.stopWorkTimeOnSameDay(frmDay.this, empContractId, currDate, item.getInternalItemID());
								if(checkKM && autoKM && ExpenseAdapter.getCurrentKM(frmDay.this, empContractId) != null)
									showKM();
								updateAppointments();
							}

						} else {

							Intent appInfo = new Intent(frmDay.this,
									frmAppointmentInfo.class);
							appInfo.putExtra("isAppointment", false);
							appInfo.putExtra("internalitem_id",
									item.getInternalItemID());
							appInfo.putExtra("type_id",
									item.getAppointmenttype_id());
							appInfo.putExtra("RegistrationAllowed",
									item.IsRegistrationAllowed());
							appInfo.putExtra("CurrentTab", "Registration");
							appInfo.putExtra("ClientName", item.getRow1());
							appInfo.putExtra("date", currentDate);
							// Request code 6 identifies this registration when its result comes
							// back.
							startActivityForResult(appInfo, 6);

						}
					}
				});

				// Odd internal positions get the light blue background to alternate row shading.
				if (item.getInternalPosition() % 2 == 1) {
					convertView.findViewById(R.id.lineItem)
							.setBackgroundColor(
									ColorHelper
											.getColor(
													getApplicationContext(),
													R.color.supportive_light_blue));
				}
				// An item marked undefined-not-started shows blank times even if a start is
				// recorded.
				if (DateTime.IsNullOrMin(item.getRecorded_start())
						|| item.IsUndefinedNotStarted()) {
					start.setText("");
					end.setText("");
				} else if (DateTime.IsNullOrMin(item.getRecorded_end())) {
					start.setText(DateTime.FormatTime(item.getRecorded_start()));
					workTimeText.setText(getResources().getString(
							R.string.dayitem_worktime_active));
					end.setText("");
					action.setImageResource(R.drawable.step_stop);
				} else {
					start.setText(DateTime.FormatTime(item.getRecorded_start()));
					// A finished worktime shows only its start here; the end appears in the type 5
					// footer row.
					end.setText("");
					action.setImageResource(R.drawable.clock);

				}
			} else if (type == 5) {
				if (item.getInternalPosition() % 2 == 1) {
					((LinearLayout) convertView.findViewById(R.id.lineItemStop))
							.setBackgroundColor(ColorHelper.getColor(
									getApplicationContext(),
									R.color.supportive_light_blue));
				}
				((TextView) convertView.findViewById(R.id.dayitemWorktimeFooterEnd)).setText(DateTime
						.FormatTime(dayitems.get(position).getRecorded_end()));
				ImageButton action = ((ImageButton) convertView
						.findViewById(R.id.dayitemWorktimeAction));
				action.setImageResource(R.drawable.clock);
				action.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View view) {
						Intent appInfo = new Intent(frmDay.this,
								frmAppointmentInfo.class);
						appInfo.putExtra("isAppointment", false);
						appInfo.putExtra("internalitem_id",
								item.getInternalItemID());
						appInfo.putExtra("type_id",
								item.getAppointmenttype_id());
						appInfo.putExtra("RegistrationAllowed",
								item.IsRegistrationAllowed());
						appInfo.putExtra("CurrentTab", "Registration");
						appInfo.putExtra("ClientName", item.getRow1());
						appInfo.putExtra("date", currentDate);

						startActivityForResult(appInfo, 6);
					}
				});

			} else if (type == 99) {
				// set text in seperator to identify between unplanned services
				// and unrecorded services
				TextView text = (TextView) convertView
						.findViewById(R.id.seperatorText);

				// Any currentview other than 1 or 2 keeps the layout's default separator text.
				if (currentview == 1) {
					text.setText(getResources().getString(
							R.string.dayitem_seperator_unplanned_recordings));
				} else if (currentview == 2) {
					text.setText(getResources()
							.getString(
									R.string.dayitem_seperator_unrecorded_appointments));
				}
			} else if (type == 12) {
				TextView start = ((TextView) convertView
						.findViewById(R.id.dayitemWorktimeStart));
				TextView end = ((TextView) convertView
						.findViewById(R.id.dayitemWorktimeEnd));
				start.setText(DateTime.FormatTime(item.getRecorded_start()));
				end.setText(DateTime.FormatTime(item.getRecorded_end()));

				convertView.findViewById(R.id.dayitemWorktimeAction)
						.setOnClickListener(
								new android.view.View.OnClickListener() {
									public void onClick(View view) {
										Intent appInfo = new Intent(frmDay.this,
												frmAppointmentInfo.class);
										appInfo.putExtra("isAppointment",
												false);
										appInfo.putExtra("internalitem_id",
												item.getInternalItemID());
										appInfo.putExtra("type_id",
												item.getAppointmenttype_id());
										appInfo.putExtra(
												"RegistrationAllowed",
												item.IsRegistrationAllowed());
										appInfo.putExtra("ClientName",
												item.getRow1());
										appInfo.putExtra("CurrentTab",
												"Registration");
										// Unlike types 4 and 5, this opens without a result or a
										// "date" extra.
										startActivity(appInfo);
									}
								});
				if (item.getInternalPosition() % 2 == 1) {
					convertView.findViewById(R.id.lineItem)
							.setBackgroundColor(
									ColorHelper
											.getColor(
													getApplicationContext(),
													R.color.supportive_light_blue));
				}
			} else {

				setAppointmentInformation(convertView, item, position);
			}

			// only appointments show their status when they are no longer
			// open or in progress.
			if (item.getDayitemType() == 1
					|| item.getDayitemType() == 6) {
				if (item.getAppointmentStatus().getMnemonic()
						.equals("OPN")
						|| item.getAppointmentStatus().getMnemonic()
								.equals("IN")) {
					convertView.findViewById(R.id.textAltAdress).setVisibility(
							View.VISIBLE);
					convertView.findViewById(R.id.textPriority).setVisibility(
							View.VISIBLE);
					TextView appStatus = ((TextView) convertView
							.findViewById(R.id.textStatus));
					// INVISIBLE rather than GONE keeps the row layout the same whichever fields
					// are shown.
					appStatus.setVisibility(View.INVISIBLE);
				} else {
					convertView.findViewById(R.id.textAltAdress).setVisibility(
							View.INVISIBLE);
					convertView.findViewById(R.id.textPriority).setVisibility(
							View.INVISIBLE);
					TextView appStatus = ((TextView) convertView
							.findViewById(R.id.textStatus));
					appStatus.setVisibility(View.VISIBLE);
					appStatus.setText(item.getAppointmentStatus().getMnemonic());
					appStatus.setTextColor(item.getAppointmentStatus()
							.getColor());
				}
			}
			return convertView;
		}

		/**
		 * Inflating with a null parent drops the root's layout parameters; the list supplies its
		 * own.
		 */
		@SuppressLint("InflateParams")
		private View createView(int type) {
			View result;
			if (type == 4) {
				result = mInflater.inflate(R.layout.dayitemworktime, null);
			} else if (type == 5) {
				result = mInflater.inflate(R.layout.dayitemworktimefooter, null);
			} else if (type == 12) {
				result = mInflater.inflate(R.layout.dayitemworktimeunplanned,
						null);
			} else if (type == 99) {
				result = mInflater.inflate(R.layout.dayitemseperator, null);
			} else if (type == 1
					|| type == 6) {
				result = mInflater.inflate(R.layout.appointmentitemroot, null);
			} else
				result = null;
			return result;

		}

		public android.widget.Filter getFilter() {
			return null;
		}

		@Override
		public void onClick(View v) {

		}
	}

}
