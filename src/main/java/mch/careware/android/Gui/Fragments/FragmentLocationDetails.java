/*
 * Shows extra information rows for one location, chosen by the "locationID" argument. When the
 * activity exists it registers a broadcast receiver for a location-info-loaded action, reads the
 * id, finishes the host activity if the id is 0, and otherwise starts a load. Each load, the first
 * one and one per broadcast, fetches the list through LocationAdapter off the UI thread into a
 * shared field, then rebuilds the holder layout on the UI thread. onDestroy unregisters the
 * receiver when the registration flag is set.
 */
package mch.careware.android.Gui.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.List;

import mch.careware.android.Adapter.LocationAdapter;
import mch.careware.android.Classes.LocationExtraInfoItem;
import mch.careware.android.R;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.LogUtils;

public class FragmentLocationDetails extends Fragment
{
	/**
	 * 0 means no location; Bundle.getInt returns 0 when the key is absent.
	 */
	private int locationID = 0;
	
	private List<LocationExtraInfoItem> locationExtraInfo;
	/**
	 * Set only after registration, so onDestroy unregisters only a receiver that was registered,
	 * and only once.
	 */
	private boolean receiverRegistered;

	/**
	 * Every matching broadcast starts a fresh load task.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
			LogUtils.LogDebug("LocationInformation being refreshed");
			RetrieveDetailInformation();
        }
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
        
        if (getActivity() == null)
            return;
        
		// Registration comes before the id check, so a 0 id still leaves the receiver registered
		// until onDestroy removes it.
		getActivity().registerReceiver(broadcastReceiver, new IntentFilter("mch.careware.android.Gui.frmAppointmentInfo:LOADEDLOCATIONINFO"));
		receiverRegistered = true;
		
		ReadStartBundle();

        if (locationID == 0)
        {
            getActivity().finish();
            return;
        }

        RetrieveDetailInformation();
	}

	private void RetrieveDetailInformation()
	{
		LoadLocationDetailInfoTask loadLocationDetailInfoTask = new LoadLocationDetailInfoTask(this);
		loadLocationDetailInfoTask.execute();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (container == null)
		// Currently in a layout without a container, so no reason to create our view.
			return null;
			
		return inflater.inflate(R.layout.tablocationdetails, container, false);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (getActivity() != null && receiverRegistered)
		{
			getActivity().unregisterReceiver(broadcastReceiver);
			receiverRegistered = false; 
		}
	}

	private void ReadStartBundle()
	{
		Bundle bundle = getArguments();
		if (bundle != null)
			locationID = bundle.getInt("locationID");
	}

	private static class LoadLocationDetailInfoTask extends AsyncTask<Integer, Integer, Integer>
	{
		/**
		 * The weak reference lets a finished fragment be collected while a task is still pending;
		 * both task steps check it for null and for removal.
		 */
		private WeakReference<FragmentLocationDetails> fragmentReference;
		
		LoadLocationDetailInfoTask(FragmentLocationDetails context) {
			fragmentReference = new WeakReference<>(context);
		}
		
		@Override
		protected Integer doInBackground(Integer... params)
		{
			FragmentLocationDetails fragment = fragmentReference.get();
			// The returned value is never read; onPostExecute repeats the checks itself.
			if (fragment == null || fragment.isRemoving())
				return 0;
			
			fragment.LoadData();
			return 1;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			FragmentLocationDetails fragment = fragmentReference.get();
			if (fragment == null || fragment.isRemoving())
				return;
			
			fragment.CreateGUI();
		}

		@Override
		protected void finalize() throws Throwable {
			fragmentReference = null;
			super.finalize();
		}
	}

	private void LoadData()
	{
		// Runs on the task's background thread; the list it stores is read by CreateExtraInfoGui
		// on the UI thread.
		locationExtraInfo = LocationAdapter.getLocationExtraInfo(locationID, getContext());
	}

	private void CreateGUI()
	{
		CreateExtraInfoGui();
	}

	private void CreateExtraInfoGui()
	{
		// An empty list or a missing view returns before clearing, so rows from an earlier load
		// stay on screen.
		if (locationExtraInfo.size() == 0 || getView() == null)
			return;

		LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.extraInformationHolder);
		// Clearing first makes a refresh replace the rows instead of appending to them.
		linearLayout.removeAllViews();
		LayoutInflater layoutInflater = LayoutInflater.from(this.getActivity());
		
		if (locationExtraInfo != null)
		{
			for (LocationExtraInfoItem item : locationExtraInfo)
				linearLayout.addView(item.getView(layoutInflater));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocaleUtils.updateLocale(getContext());
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(LocaleUtils.updateLocale(context));
	}
}
