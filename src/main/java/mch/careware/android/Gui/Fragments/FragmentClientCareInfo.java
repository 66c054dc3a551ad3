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
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.CareInformationAdapter;
import mch.careware.android.Adapter.ContractorReadAdapter;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.CareInfoItem;
import mch.careware.android.Classes.CareInfoSubItem;
import mch.careware.android.Classes.Contractors.ContractorViewModel;
import mch.careware.android.Gui.frmClientAgenda;
import mch.careware.android.R;
import mch.careware.android.Utils.ApiHelper;
import mch.careware.android.Utils.ApiLevel;
import mch.careware.android.Utils.ECDHelper;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.LogUtils;

public class FragmentClientCareInfo extends Fragment implements View.OnClickListener {

    /////////////////////////////////////////////////////////////
    /////////////// VARIABLES ////////////////////////////

    private Date client_date; // Datum van de afspraak
    /**
     * Key for the appointment (type 1) or recorded item (type 6). Type 20 uses client_id instead.
     */
    private long internalItemID; // Het interne item id
    private boolean isAppointment; // Of het een afspraak is, of een client met datum

   private int client_id;
   private int appointmentID;
   private String clientNumber;

    // Wel/niet beide zaken geladen
    private boolean loadedCareInfo;
    private boolean loadedClientInfo;

    /**
     * LoadData handles only 1, 6 and 20. Any other value leaves items as it was.
     */
    private int typeID; // Soort informatie die geladen wordt

    // Lock object voor de broadcast receiver
    private final Object receiverObject = new Object();
    private boolean receiverRegistered;
    /**
     * Static, so every instance shares it. The first appointment fragment that resumes with a
     * known appointment consumes it and finishes its activity.
     */
    public static boolean finishOnReturn;


    // Lijst met CareInfo items
    private List<CareInfoItem> items = null;

    ////////////////////////////////////////////////////////////
    ///////////////// STANDART FUNCTIES //////////////////////

    public FragmentClientCareInfo() {

    }

    private Hashtable<Integer, ContractorViewModel> contractors;

    /**
     * Standaard Fragment create functie
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Wanneer de activities aangemaakt worden voor dit fragment
     * @param savedInstanceState De bundle met de savedinstancestate
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Null check: Als de view of activity null is, return
        if (getView() == null || getActivity() == null) {
            return;
        }

        // Hide de mainholder
        getView().findViewById(R.id.mainHolder).setVisibility(View.INVISIBLE);

        // Registreer de broadcast receiver
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("mch.careware.android.Gui.frmAppointmentInfo:LOADEDCAREINFORMATION"));
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("mch.careware.android.Gui.frmAppointmentInfo:LOADEDCLIENTINFO"));
        // This is set only after both registrations. Any early return above leaves it false, and
        // onDestroy then skips unregistering.
        receiverRegistered = true;

        // Ophalen van de TypeID
        typeID = 1;
        Bundle extras = getArguments();
        if (extras != null) {
            isAppointment = extras.getBoolean("isAppointment");
            client_id = extras.getInt("client_id");
            internalItemID = extras.getLong("internalitem_id");
            typeID = extras.getInt("type_id",1);

            // Without a client, an item or an appointment there is nothing to load. The main
            // holder stays invisible and the buttons get no listeners.
            if (client_id == 0 && internalItemID == 0 && !isAppointment)
            {
                return;}

            // Datum ophalen. Als het mislukt, stoppen
            if ((client_date = (Date)extras.getSerializable("client_date")) == null)
                return;
        }

        // GUI Tekenen
        DrawGUI();
        LoadClientCareInformation();
    }



    /**
     * Standaard onCreateView
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (container == null) {
            // Without a container no view is created, and onActivityCreated stops at its null
            // check.
            return null;
        }

        return inflater.inflate(R.layout.appointmentinfo_tab_careinfo, container, false);
    }

    /**
     * De GUI tekenen
     */
    public void DrawGUI() {
        if (getView() == null) {
            return;
        }

        // The agenda button works before loading finishes. appointmentID can then still be 0.
        getView().findViewById(R.id.buttonAgenda).setOnClickListener(this);
    }

    /**
     * ECD Laden als die bestaat
     */
    private void LoadECD() {
        if (getView() == null) {
            return;
        }


      // Als er een ECD bestaat: knop en titel instellen, anders verbergen
        if (ECDHelper.HasECD()) {
            Button buttonOpenECD = (Button) getView().findViewById(R.id.buttonECD);
            TextView labelOpenECD = (TextView) getView().findViewById(R.id.titleECD);


            // The ECD listener is set only after a load, so the ECD button does nothing until
            // then.
            buttonOpenECD.setOnClickListener(this);

            buttonOpenECD.setText(String.format(getString(R.string.ecd_open_link),ECDHelper.GetECDTitle()));
            labelOpenECD.setText(ECDHelper.GetECDTitle());


        } else {
            // Without an ECD the whole section is hidden, and clicks on buttonECD are never wired.
            getView().findViewById(R.id.OpenECDLayout).setVisibility(View.GONE);
        }
    }

    ////////////////////////////////////////////////////////
    /////////////////// BACKEND FUNCTIONS //////////////

    /***
     *  Laad de informatie opdracht
     */
    private void LoadClientCareInformation() {
        LoadCareInformationTask task = new LoadCareInformationTask(this);
        task.execute();
    }

    /***
     * Asyncroon laden van de informatie
     */
    private static class LoadCareInformationTask extends AsyncTask<Integer, Integer, Integer> {
        /**
         * A weak reference keeps a running load from holding the fragment in memory after it is
         * destroyed.
         */
        private WeakReference<FragmentClientCareInfo> fragmentReference ;

        LoadCareInformationTask(FragmentClientCareInfo context) {
            fragmentReference = new WeakReference<>(context);
        }

        /***
         * Voer alles op de background thread uit
         * @param params
         * @return
         */
        @Override
        protected Integer doInBackground(Integer... params) {

                // Haal de fragment veritabel op
                final FragmentClientCareInfo fragment = fragmentReference.get();

                // Als deze null is, is de view niet meer beschikbaar
                if (fragment == null || fragment.isRemoving()) {
                    return 0;
                }

                // Data laden
                fragment.LoadData(fragment.typeID);
                // Loading runs on the background thread and writes items, appointmentID and
                // contractors. onPostExecute then reads them on the UI thread.
                return 1;
        }

        /***
         * Na het laden
         * @param result
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

                // Ophalen veritable van de fragment
                final FragmentClientCareInfo fragment = fragmentReference.get();

                // Als deze null is, is de fragment niet meer beschikbaar
                if (fragment == null || fragment.isRemoving()) {

                    return;
                }

                // Informatie weergeven
                fragment.CreateWrapperView();

                // Eventueel het ECD laden
                fragment.LoadECD();

                // Weergeven als fragment nog bestaat
                if (fragment.getView() != null) {
                    // The holder hidden in onActivityCreated only becomes visible here, after the
                    // first load has drawn its items and the ECD section.
                    fragment.getView().findViewById(R.id.mainHolder).setVisibility(View.VISIBLE);
                }
        }

        /***
         * Referentie vrijgeven bij het opruimen
         * @throws Throwable
         */
        @Override
        protected void finalize() throws Throwable {
            fragmentReference = null;
            super.finalize();
        }
    }

    /***
     * Laad de CareInformatie in
     * @param type Type voor welke soort appointment
     */
    private void LoadData(int type) {
        if (getContext() == null) {
            return;
        }

        if (type == 1) {
            // For type 1 the appointment is also looked up, to get the id the agenda button passes
            // on. If no appointment is found, appointmentID keeps its previous value.
            items = CareInformationAdapter.GetAppointmentCareInfo(getContext(), client_date, internalItemID);
            Appointment appointment = AppointmentAdapter.getAppointment(getContext(), internalItemID);
            if(appointment != null)
            {
                appointmentID = appointment.getAppointment_id();
            }

        } else if (type == 6) {
            items = CareInformationAdapter.GetRecordedCareInfo(getContext(), client_date, internalItemID);
        } else if (type == 20) {
            items = CareInformationAdapter.GetCareInfoClient(getContext().getApplicationContext(), client_id, client_date);
        }
        LoadContractors();
    }

    private void LoadContractors() {

        // The map is replaced on every load, so contractors from an earlier load never carry over.
        contractors = new Hashtable<>();

        // Without this API level the map stays empty. createZopProductView checks the same level
        // before looking in it.
        if(!ApiHelper.HasApiLevel(ApiLevel.Contractors)) {
            return;
        }

        for(CareInfoItem item : items) {
            // Only type 2 items, the zop products, can have a contractor. The key is their zop
            // product id.
            if(item.getCareinfotype() != 2) {
                continue;
            }

            LoadContractor(item);
        }
    }

    private void LoadContractor(CareInfoItem item)
    {
        ContractorViewModel contractor = ContractorReadAdapter.GetContractorForServiceContract(getActivity(),item.getZopproductId());


            // When several items share a zop product id, the first contractor found is kept.
            if(contractor != null && !contractors.containsKey(item.getZopproductId())) {
                contractors.put(item.getZopproductId(), contractor);
            }
    }

    ///////////////////////////////////////////////////////
    ///////////////// GUI MAKEN /////////////////////

    /**
     * Wrapper view aanmaken
     */
    private void CreateWrapperView() {
        if (getView() == null) {
            return;
        }

        // Bestaande items verwijderen
        LinearLayout parent = (LinearLayout) getView().findViewById(R.id.careinfoParent);

        // A broadcast-triggered reload redraws into the same parent, so old item views are removed
        // first to avoid duplicates.
        parent.removeAllViews();

        for (CareInfoItem item : items) {
            // Care info types other than 0, 1 and 2 are not drawn.
            switch (item.getCareinfotype()) {
                // Client CareInfo
                case 0:
                    // The client number is taken from the type 0 item. The ECD button sends it, so
                    // it stays unset when no client item was loaded.
                    clientNumber = item.getClient_number();
                    parent.addView(createClientView(item));
                    break;

                // Zop CareInfo
                case 1:
                    parent.addView(createZopView(item));
                    break;

                // ZopProduct CareInfo
                case 2:
                    parent.addView(createZopProductView(item));
                    break;


            }
        }

    }

    /**
     * Client view maken
     * @param item Bron item
     * @return View
     */
    private View createClientView(CareInfoItem item) {

        // Ophalen view
        View view = View.inflate(getActivity(), R.layout.careinforitemclient, null);

        // Titel instellen
        TextView title = (TextView) view.findViewById(R.id.careInfoTitle);
        title.setText(item.getTitleClientText(getContext()));

        // Geldig tekst
        TextView valid = (TextView) view.findViewById(R.id.careInfoValid);
        valid.setText(item.getValidText(getContext()));

        // Indicationtekst
        TextView indication = (TextView) view.findViewById(R.id.careInfoIndication);
        indication.setText(item.getIndicationText(getContext()));

        // Voorkeursmedewerkers item
        TextView prefEmployees = (TextView) view.findViewById(R.id.careInfoPrefEmployees);
        if (item.getPreferredemployees() != null && item.getPreferredemployees().length() > 0) {
            prefEmployees.setText(item.getPreferredemployees());
        } else {
            prefEmployees.setVisibility(View.GONE);
            view.findViewById(R.id.careInfoPrefEmployeesTitle).setVisibility(View.GONE);
        }

        // Als de subitems niet beschikbaar zijn, verstop dit deel
        if (item.getCareInfoItems() == null || item.getCareInfoItems().size() == 0) {
            view.findViewById(R.id.careInfoOtherInfoTitle).setVisibility(View.GONE);
            view.findViewById(R.id.careInfoOtherInfo).setVisibility(View.GONE);
        }


        // De subviews aanmaken
        for (CareInfoSubItem subItem : item.getCareInfoItems()) {
            // createSubViews appends to the careInfoContent container of this view and returns the
            // same view.
            view = createSubViews(view, subItem);
        }

        // Teruggeven van de view
        return view;
    }

    /**
     * De Zopview maken
     * @param item Bron item
     * @return De view
     */
    private View createZopView(CareInfoItem item) {


        // Ophalen van de view
        View view = View.inflate(getActivity(), R.layout.careinforitemzop, null);

        // Titel instellen
        TextView title = (TextView) view.findViewById(R.id.careInfoTitle);
        title.setText(item.getTitleZopText(getContext()));

        // Geldig tekst
        TextView valid = (TextView) view.findViewById(R.id.careInfoValid);
        valid.setText(item.getValidText(getContext()));

        // Indication
        TextView indication = (TextView) view.findViewById(R.id.careInfoIndication);
        indication.setText(item.getIndicationText(getContext()));

        // Reasonoutofcare
        TextView reasonOutOfCare = (TextView) view.findViewById(R.id.careInfoReasonOutOfCare);
        if (item.getReasonoutofcare() != null && item.getReasonoutofcare().length() > 0) {
            reasonOutOfCare.setText(item.getReasonoutofcare());
        } else {
            reasonOutOfCare.setVisibility(View.GONE);
            view.findViewById(R.id.careInfoReasonOutOfCareTitle).setVisibility(View.GONE);
        }

        // Zopcategory
        TextView zopcategory = (TextView) view.findViewById(R.id.careInfoZopCategory);
        if (item.getZopcategory() != null && item.getZopcategory().length() > 0) {
            zopcategory.setText(item.getZopcategory());
        } else {
            zopcategory.setVisibility(View.GONE);
            view.findViewById(R.id.careInfoZopCategoryTitle).setVisibility(View.GONE);
        }

        // Urgency
        TextView urgency = (TextView) view.findViewById(R.id.careInfoUrgency);
        if (item.getUrgency() != null && item.getUrgency().length() > 0) {
            urgency.setText(item.getUrgency());
        } else {
            urgency.setVisibility(View.GONE);
            view.findViewById(R.id.careInfoUrgencyTitle).setVisibility(View.GONE);
        }

        // Team
        TextView team = (TextView) view.findViewById(R.id.careInfoTeam);
        if (item.getTeam() != null && item.getTeam().length() > 0) {
            team.setText(item.getTeam());
        } else {
            team.setVisibility(View.GONE);
            view.findViewById(R.id.careInfoTeamTitle).setVisibility(View.GONE);
        }

        // CWV
        TextView cwv = (TextView) view.findViewById(R.id.careInfoCWV);
        if (item.getCwvemployee() != null && item.getCwvemployee().length() > 0) {
            cwv.setText(item.getCwvemployee());
        } else {
            cwv.setVisibility(View.GONE);
            view.findViewById(R.id.careInfoCWVTitle).setVisibility(View.GONE);
        }

        // Voorkeursmedewerkers item
        TextView prefEmployees = (TextView) view.findViewById(R.id.careInfoPrefEmployees);
        if (item.getPreferredemployees() != null && item.getPreferredemployees().length() > 0) {
            prefEmployees.setText(item.getPreferredemployees());
        } else {
            prefEmployees.setVisibility(View.GONE);
            view.findViewById(R.id.careInfoPrefEmployeesTitle).setVisibility(View.GONE);
        }


        // Als de subitems niet beschikbaar zijn, verstop dit deel
        if (item.getCareInfoItems() == null || item.getCareInfoItems().size() == 0) {
            view.findViewById(R.id.careInfoOtherInfoTitle).setVisibility(View.GONE);
            view.findViewById(R.id.careInfoOtherInfo).setVisibility(View.GONE);
        }


        // De subviews aanmaken
        for (CareInfoSubItem subItem : item.getCareInfoItems()) {
            view = createSubViews(view, subItem);
        }

        // Teruggeven van de view
        return view;
    }

    /**
     * De zopproductview maken
     * @param item Bron item
     * @return De view
     */
    private View createZopProductView(CareInfoItem item) {


        // Ophalen van de view
        View view = View.inflate(getActivity(), R.layout.careinforitemzopproduct, null);

        // Titel instellen
        TextView title = (TextView) view.findViewById(R.id.careInfoTitle);
        title.setText(item.getTitleZopproductText(getContext()));

        // Geldig tekst instellen
        TextView valid = (TextView) view.findViewById(R.id.careInfoValid);
        valid.setText(item.getValidText(getContext()));

        // Indication
        TextView indication = (TextView) view.findViewById(R.id.careInfoIndication);
        indication.setText(item.getIndicationText(getContext()));

        // Activities
        TextView activities = (TextView) view.findViewById(R.id.careInfoActivities);
        if (item.getActivities().length() > 0) {
            activities.setText(item.getActivities());
        } else {
            activities.setVisibility(View.GONE);
            view.findViewById(R.id.careInfoActivitiesTitle).setVisibility(View.GONE);
        }

        // Competences
        TextView competences = (TextView) view.findViewById(R.id.careInfoCompetences);
        if (item.getCompetences() != null && item.getCompetences().length() > 0) {
            competences.setText(item.getCompetences());
        } else {
            competences.setVisibility(View.GONE);
            view.findViewById(R.id.careInfoCompetencesTitle).setVisibility(View.GONE);
        }

        // Voorkeursmedewerkers item
        TextView prefEmployees = (TextView) view.findViewById(R.id.careInfoPrefEmployees);
        if (item.getPreferredemployees() != null && item.getPreferredemployees().length() > 0) {
            prefEmployees.setText(item.getPreferredemployees());
        } else {
            prefEmployees.setVisibility(View.GONE);
            view.findViewById(R.id.careInfoPrefEmployeesTitle).setVisibility(View.GONE);
        }

        // Als de subitems niet beschikbaar zijn, verstop dit deel
        if (item.getCareInfoItems() == null || item.getCareInfoItems().size() == 0) {
            view.findViewById(R.id.careInfoOtherInfoTitle).setVisibility(View.GONE);
            view.findViewById(R.id.careInfoOtherInfo).setVisibility(View.GONE);
        }

        // Subviews aanmaken
        for (CareInfoSubItem subItem : item.getCareInfoItems()) {
            view = createSubViews(view, subItem);
        }

        if(ApiHelper.HasApiLevel(ApiLevel.Contractors)) {
            // Only products for which LoadContractor found a contractor get a contractor section.
            if(contractors.containsKey(item.getZopproductId())) {

                ContractorViewModel contractorViewModel = contractors.get(item.getZopproductId());

                if(contractorViewModel != null) {

                    LinearLayout contractorContent = contractorViewModel.CreateContractorView(getActivity(), 0);
                    if(contractorContent != null) {
                        // setPadding takes pixels, so these values do not scale with screen
                        // density.
                        contractorContent.setPadding(8, 5, 5, 5);


                        TextView title_contractor = new TextView(getActivity());
                        title_contractor.setText(R.string.contractor_title);
                        title_contractor.setTextAppearance(getContext(),R.style.defaultHeaderText);
                        // This comes after setTextAppearance, so 14sp overrides any text size the
                        // style sets.
                        title_contractor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        title_contractor.setPadding(8,10,5,5);

                        LinearLayout wrapper = (LinearLayout) view.findViewById(R.id.contractorContent);
                        // The wrapper is emptied so it holds exactly one title and one contractor
                        // view.
                        wrapper.removeAllViews();

                        wrapper.addView(title_contractor);
                        wrapper.addView(contractorContent);
                    }
                }
            }
        }

        return view;
    }

    /***
     * CreateSubViews
     * @param view De view
     * @param item Het bron item
     * @return
     */
    private View createSubViews(View view, CareInfoSubItem item) {
        // De subview
        View subView = View.inflate(getActivity(), R.layout.careinfosubitem, null);

        // Titel instellen
        ((TextView) subView.findViewById(R.id.Title)).setText(item.getTitle());

        // Contents
        ((TextView) subView.findViewById(R.id.Content)).setText(item.getContent());

        // Toevoegen aan de view
        ((LinearLayout) view.findViewById(R.id.careInfoContent)).addView(subView);
        return view;
    }


    /**
     * OnClickevents voor interaction
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            // Agenda openen
            case R.id.buttonAgenda:
                // De nieuwe intent
                Intent intent = new Intent(getActivity(), frmClientAgenda.class);

                // De data van de huidige client toevoegen
                intent.putExtra("clientID", client_id);

                if(isAppointment){
                    // The appointment id is sent only for appointments. For a client with a date,
                    // only client id and date are passed.
                    intent.putExtra("appointmentID", appointmentID);
                }

                intent.putExtra("date", client_date);

                // Opstarten
                startActivity(intent);
                break;

            // ECD Openen
            case R.id.buttonECD:
                ECDHelper.OpenECD(getActivity(), clientNumber);
                break;

        }

    }



    ////////////////////////////////////////////////////////
    /////////////////// BROADCASTS //////////////////////////

    /***
     * Broadcastreceiver voor het opnieuw laden van de informatie
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        /**
         * Alleen functie
         * @param context Broadcast context
         * @param intent Intent met de actie
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Vergrendel het lock object van de receiver
            synchronized (receiverObject) {

                // Als de actie null is, stoppen
                if (intent.getAction() == null) {
                    return;
                }

                // Als het op basis van de actie een CareInformation is
                if (intent.getAction().equals("mch.careware.android.Gui.frmAppointmentInfo:LOADEDCAREINFORMATION")) {
                    loadedCareInfo = true;

                // Als het een client information item is
                } else if (intent.getAction().equals("mch.careware.android.Gui.frmAppointmentInfo:LOADEDCLIENTINFO")) {
                    loadedClientInfo = true;

                // Onbekende actie, stoppen
                } else {
                    return;
                }

                // Als de beide actions aktief zijn, voer het script opnieuw uit
                if (loadedCareInfo && loadedClientInfo) {
                    LogUtils.LogDebug("CareInformation being refreshed");
                    LoadClientCareInformation();
                }
            }
        }
    };

    @Override
    public void onResume() {
        // Bij terugkeer naar een afspraak de activity sluiten als dat gevraagd is
        if (isAppointment && appointmentID > 0 && finishOnReturn) {
            finishOnReturn = false;
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
        super.onResume();
    }

    /**
     * Voor het vernietigen van het fragment
     */
    @Override
    public void onDestroy() {
        // The receiver stays registered until the fragment itself is destroyed, so a reload can
        // start when the view is already gone. CreateWrapperView and LoadECD return early when
        // there is no view.
        super.onDestroy();

        // Als de activity nog bestaat, verwijder de registraties van de receivers
        if (getActivity() != null && receiverRegistered) {
            // A single unregister removes the receiver for both filters registered in
            // onActivityCreated.
            getActivity().unregisterReceiver(broadcastReceiver);
            receiverRegistered = false;
        }
    }


    /////////////////////////////////////////////////////////
    //////////// Languages //////////////////////

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The app locale is applied again, because a configuration change can reset it to the
        // system language.
        LocaleUtils.updateLocale(getContext());
    }

    @Override
    public void onAttach(Context context) {
        // Attaching with the locale-updated context makes resources of this fragment use the app
        // language.
        super.onAttach(LocaleUtils.updateLocale(context));
    }
}
