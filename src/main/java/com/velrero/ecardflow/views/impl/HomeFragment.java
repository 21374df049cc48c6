/*
 * Sets up the signed-in home screen and moves the user between its pages. onCreate records the
 * first-use time, asks for card sync, caches coupon categories in the background, and runs a
 * registration command with retries that ends in a one-time latency recovery per user. It also
 * wires the custom action bar buttons and puts the presenter's first page in the drawer container.
 * onCreateView fills in the user name and hooks up the drawer, whose item clicks go through
 * changePage(int) to the presenter and then to changePage(IPageView), which swaps the fragment.
 * The currentPage name is shared by every path and is checked before any switch. QR scan results
 * come back through onActivityResult and are saved as new or updated cards. Log out runs off the
 * main thread and ends on the login screen.
 */
package com.velrero.ecardflow.views.impl;

import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.prilarex.aprilbrothersdk.BeaconManager;
import com.soltevex.command.Command;
import com.soltevex.command.CommandManager;
import com.soltevex.logger.Log;
import com.soltevex.storage.IStorage;
import com.soltevex.system.SystemHelper;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.ECardFlow;
import com.velrero.ecardflow.FragmentHelper;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.card.QrController;
import com.velrero.ecardflow.command.CardLatencyRecoveryCommand;
import com.velrero.ecardflow.command.CategoriesGetterCommand;
import com.velrero.ecardflow.command.ECardFlowGCMRegisterCommand;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.dto.Category;
import com.velrero.ecardflow.helper.AppEventHelper;
import com.velrero.ecardflow.helper.ModelHelper;
import com.velrero.ecardflow.presenter.HomePresenter;
import com.velrero.ecardflow.state.SavedField;
import com.velrero.ecardflow.system.SyncHelper;
import com.velrero.ecardflow.system.SyncMessage;
import com.velrero.ecardflow.views.AbstractPage;
import com.velrero.ecardflow.views.IHomeView;
import com.velrero.ecardflow.views.IMainView;
import com.velrero.ecardflow.views.IPageView;
import com.parse.ParseUser;
import com.aldato.widget.Drawer;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as both home and main view. The presenter built in init gets this object, and each drawer
 * choice gets its IPageView back from that presenter. Each create*Page method returns a new
 * fragment instance on every call.
 */
public class HomeFragment extends AbstractPage<String> implements
        IHomeView, IMainView {
    private static final String TAG = HomeFragment.class.getName();
    /**
     * Storage key for the received-cards marker, which is deleted when the notification button is
     * tapped.
     */
    private static final String TAG_RECEIVED_CARDS = "TAG_RECEIVED_CARDS";
    /**
     * Prefix joined directly to the user key to form a per-user storage key; for user key "abc"
     * the key is "TAG_LATENCY_EXECUTIONabc".
     */
    private final static String TAG_LATENCY_EXECUTION = "TAG_LATENCY_EXECUTION";
    /**
     * Posts the delayed drawer toggle and the delayed resets of the animation flags.
     */
    private Handler handler = new Handler();
    /**
     * Counts reruns of the registration command; the success callback reruns it only while this is
     * below 3.
     */
    private int registerAttempts = 0;
    private QrController qrController = new QrController();
    /**
     * Name of the page now in the drawer container. Starting empty means the first comparison
     * against any non-empty page name differs, so the first selection always switches.
     */
    @SavedField
    private String currentPage = "";
    private BeaconManager beaconManager;
    private IStorage storage;
    private HomePresenter homePresenter;
    /**
     * Fragment now placed in the drawer container; logOut removes it before showing the login
     * screen.
     */
    private IPageView currentPageFragment;
    private Drawer drawer;
    private View configItemView;
    private View couponItemView;

    /**
     * Both constructors call init, so the presenter and storage exist before onCreate reads them.
     */
    public HomeFragment() {
        super();
        init();
    }

    /**
     * The data goes to the superclass; when getViewData is non-null in onCreateView it becomes the
     * user name text, and no server fetch is made.
     */
    public HomeFragment(String data) {
        super(data);
        init();
    }

    /**
     * storage is read in onCreate, runLatency and createInitPage, which is why every constructor
     * must run this.
     */
    private void init() {
        homePresenter = new HomePresenter(this);
        storage = Application.getInstance().getLocalStorage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A Java assert is only checked when assertions are enabled; otherwise a null action bar
        // shows up at the action bar calls further down.
        assert getActivity().getActionBar() != null;
        Log.d(TAG, "Init ->onCreate");
        // Needs a signed-in user. The key is final so the registration and latency callbacks can
        // use it.
        final String userKey = ParseUser.getCurrentUser().getObjectId();

        beaconManager = new BeaconManager(getActivity()
                .getApplicationContext());

        /**
         * Guarda la hora del primer uso
         */
        if (storage.get("SYS_FIRST_TIME") == null) {
            // Saved only when the key is absent, so later launches keep the first value.
            storage.save("SYS_FIRST_TIME", new Long(
                    ECardFlow.APP_UI_INIT_TIME));
        }


        /**
         * Comprueba si el reconocimiento de actividad sigue activo
         */
        if (SystemHelper.isGooglePlayServicesAvailable(getActivity())) {
            Log.d(TAG, "Google play services is OK!");

            // Defaults to 0 when nothing was stored, so the difference is the current time and
            // always exceeds the limit.
            Long l = storage.get("ACTIVITY_LAST_RECOGNITION", new Long(0));

            // 120000 ms is two minutes without a recorded recognition. This branch only logs; it
            // starts nothing.
            if ((System.currentTimeMillis() - l) > 120000L) {
                Log.i(TAG, "Activity recognition "
                        + " service is not running......");
            }
        }

        /**
         * Padre sincroniza las tarjetas con el server
         */
        Log.d(TAG, "synchronization sending card to cloud......");

        // Asks for every card to be sent to the cloud. The separate SYNCHRONIZE_CHECK request
        // below is made through Application instead.
        SyncMessage syncMessage = new SyncMessage(SyncMessage.SyncType.UPDATE_ALL_TO_CLOUD);
        SyncHelper.triggerRequiredSync(syncMessage);

        Application.getInstance().requestSync(SyncMessage.SyncType.SYNCHRONIZE_CHECK);

        CategoriesGetterCommand categoriesGetterCommand = new CategoriesGetterCommand();
        // Only a non-empty list replaces the cached categories. Failure and cancel leave the
        // existing cache as it is.
        categoriesGetterCommand.setCommandCallback(new Command.CommandCallback<List<Category>>() {

            @Override
            public void onSuccess(final List<Category> result) {
                final IStorage localStorage = Application.getInstance().getLocalStorage();
                Log.d(TAG, "Executed query coupon categories...");

                // A null or empty result skips the save, so a previously cached list survives a
                // bad response.
                if (result != null && result.size() > 0) {
                    // The write runs off the main thread. The result is copied into a new
                    // ArrayList before it is stored.
                    AsyncTask action = new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] params) {
                            Log.d(TAG, "Saving query result coupon categories...");
                            localStorage.save("lsQzgthJqA2A5sXdIoBIJwT2VcHi7EJ3Jd37hQIv", new ArrayList(result));
                            return null;
                        }
                    };
                    action.execute();
                } else {
                    Log.d(TAG, "Query coupon categories return null...");
                }

            }

            @Override
            public void onFailure() {

            }

            @Override
            public void onCancel() {

            }
        });
        Log.d(TAG, "Execute query coupon categories...");
        // Runs with null params; the command needs no arguments here.
        CommandManager.getInstance(Application.getInstance()).run(categoriesGetterCommand, null);

        /**
         * Registrando el GCM
         */
        final ECardFlowGCMRegisterCommand ec = new ECardFlowGCMRegisterCommand(
                Application.getInstance());
        // ec is final so this callback can rerun the same command object with the same user key.
        ec.setCommandCallback(new Command.CommandCallback<String>() {

            @Override
            public void onSuccess(String result) {

                // && binds tighter than ||. Latency recovery runs when the result is non-null and
                // has no "ERROR" in any case, or once registerAttempts reaches 3, even for a null
                // result. Otherwise the same command is rerun with the user key. Example: three
                // ERROR results rerun it at counts 0, 1 and 2, and the fourth callback at count 3
                // goes on to runLatency.
                if (result != null && !result.toUpperCase().contains("ERROR") || registerAttempts >= 3) {
                    Log.d(TAG, "Preparing for run latency...");
                    runLatency(userKey);
                } else {
                    CommandManager cm = CommandManager.getInstance(Application.getInstance());
                    // The counter goes up only after the rerun is scheduled. The rerun's own
                    // callback then sees the new count.
                    cm.run(ec, new String[]{userKey});
                    registerAttempts++;
                }
            }

            // A failure neither retries nor reaches runLatency; only onSuccess moves the flow on.
            @Override
            public void onFailure() {
            }

            @Override
            public void onCancel() {
            }
        });

        /**
         * Ejecutando el GCM
         */
        CommandManager.getInstance(Application.getInstance()).run(ec, new String[]{userKey});


        // The custom view must be set before the findViewById calls below, which all look inside
        // it.
        getActivity().getActionBar().setDisplayShowCustomEnabled(true);
        getActivity().getActionBar().setCustomView(
                R.layout.v2_actionbar);
        getActivity().getActionBar().getCustomView()
                .setVisibility(View.VISIBLE);

        getActivity()
                .getActionBar()
                .getCustomView()
                .findViewById(R.id.action_button_content)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Log.d(TAG, "Opening Drawer openMainMenu onClick ");

                        // drawer is set in onCreateView, which runs after onCreate, so a tap
                        // before the view exists is ignored.
                        if (drawer != null) {
                            Log.d(TAG, "Opening Drawer..");

                            // After 30 ms it toggles based on the drawer state at run time, not at
                            // tap time.
                            handler.postDelayed(
                                    new Runnable() {

                                        @Override
                                        public void run() {
                                            if (drawer.isDrawerOpened()) {
                                                drawer.closeDrawer();
                                            } else {
                                                drawer.openDrawer();
                                            }
                                        }

                                    }, 30);
                        }
                    }
                });

        // Devices without Bluetooth LE never get a listener, and their public-card button is
        // hidden in the else branch.
        if (getActivity().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            getActivity()
                    .getActionBar()
                    .getCustomView()
                    .findViewById(R.id.action_bar_button_public_card)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // With Bluetooth off it asks the system to enable it using request
                            // code 99. onActivityResult sends that code to its default branch, so
                            // the user taps again once Bluetooth is on.
                            if (!beaconManager.isBluetoothEnabled()) {

                                Intent enableBtIntent = new Intent(
                                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBtIntent,
                                        99);
                            } else {
                                // Opens the shared public card screen and disables the button so a
                                // second tap cannot open it again; onBackPressed enables it again.
                                SharedPublicCardFragment spc = new SharedPublicCardFragment();

                                FragmentHelper.add(getActivity(), spc,
                                        SharedPublicCardFragment.class.getName());
                                HomeFragment.this.getActivity()
                                        .getActionBar()
                                        .getCustomView()
                                        .findViewById(
                                                R.id.action_bar_button_public_card)
                                        .setEnabled(false);
                            }

                        }

                    });
        } else {
            getActivity().getActionBar().getCustomView()
                    .findViewById(R.id.action_bar_button_public_card)
                    .setVisibility(View.GONE);
        }

        getActivity()
                .getActionBar()
                .getCustomView()
                .findViewById(R.id.action_bar_button_notification)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "action_bar_button_notification clicked");
                        // Switches to the received-cards page only if its name differs from
                        // currentPage. The stored marker is deleted and the indicator hidden
                        // either way.
                        IPageView page = homePresenter.onReceivedCard();
                        if (!currentPage.equals(page.getPageName())) {
                            currentPage = page.getPageName();
                            Log.d(TAG, "page name :" + currentPage);
                            changePage(page);
                        }

                        Application.getInstance().getLocalStorage().delete(TAG_RECEIVED_CARDS);
                        // hide indicator
                        v.setVisibility(View.INVISIBLE);

                    }
                });


        // The first page comes from the presenter. currentPage takes its name so a drawer reselect
        // of the same page is skipped.
        IPageView v = homePresenter.getFirstPage();
        currentPageFragment = v;
        currentPage = v.getPageName();
        FragmentHelper.replace(getActivity(), R.id.drawer_container_fragment,
                (Fragment) v, null);
    }

    /**
     * Runs latency recovery at most once per user. The key stays absent until a run reports true,
     * and then a Boolean false is stored; any stored value, even false, blocks later runs. A false
     * result leaves the key absent, so the next call tries again. The command gets the current
     * time plus the user's email and key as extras.
     */
    private void runLatency(final String userKey) {

        // if the latency is executing
        Boolean isExecuted = storage.get(TAG_LATENCY_EXECUTION + userKey);

        if (isExecuted == null) {
            // is not executing
            String userEmail = ParseUser.getCurrentUser().getEmail();
            CardLatencyRecoveryCommand cardLatencyCommand = new CardLatencyRecoveryCommand(System.currentTimeMillis());

            cardLatencyCommand.setCommandCallback(new Command.CommandCallback<Boolean>() {

                @Override
                public void onSuccess(Boolean result) {

                    Log.d(TAG, "CardLatencyRecoveryCommand executed...");
                    if (result) {
                        storage.save(TAG_LATENCY_EXECUTION + userKey, new Boolean(false));
                    }
                }

                @Override
                public void onFailure() {
                }

                @Override
                public void onCancel() {
                }
            });

            Bundle extra = new Bundle();
            extra.putString("EMAIL", userEmail);
            extra.putString("USER", userKey);
            CommandManager.getInstance(Application.getInstance()).run(cardLatencyCommand, extra);
        }

    }

    /**
     * Inflates the home layout, fills the user name, and sets up the drawer that the action bar
     * button and onBackPressed use.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflater.inflate(R.layout.v2_home, container,
                false);

        if (getViewData() != null) {
            // init data
            ((TextView) rootView.findViewById(R.id.user_name))
                    .setText(getViewData());
        } else {
            // Fetches the current user off the main thread. If fetch throws, name stays null and
            // onPostExecute leaves the text as inflated. rootView is captured so the text can be
            // set after the fetch.
            new AsyncTask() {
                private String name;

                protected Object doInBackground(Object[] params) {
                    ParseUser user;
                    try {
                        user = ParseUser.getCurrentUser().fetch();
                        name = (String) user.get("name");

                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

                    return null;
                }

                protected void onPostExecute(Object result) {
                    super.onPostExecute(result);
                    if (name != null) {
                        ((TextView) rootView.findViewById(R.id.user_name))
                                .setText(name);
                    }
                }
            }.execute();
        }

        // Assigning drawer here enables the action bar toggle set up in onCreate.
        drawer = (com.aldato.widget.Drawer) rootView.findViewById(R.id.main_drawer);
        drawer.setDrawerOpenHandler(new Drawer.DrawerOpenHandler() {

            @Override
            public void onDrawerOpen() {
                // trigger event for water mark show up
                AppEventHelper.triggerWaterMarkShowDrawer();
            }
        });
        // Each drawer item click goes to changePage(int) with the clicked view's id.
        drawer.setItemClickHandler(new Drawer.ItemClickHandler() {

            @Override
            public void onItemClick(View view) {

                Log.d(TAG, "Before change the current view...");
                Log.d(TAG, "currentPage:" + currentPage);

                changePage(view.getId());

                Log.d(TAG, "Item clicked!!");
            }
        });

        // The config and coupon rows are looked up once, right after the drawer is inflated.
        configItemView = drawer.findViewById(R.id.item_07);
        couponItemView = drawer.findViewById(R.id.item_05);

        return rootView;
    }

    /**
     * For a page item the presenter builds the page first, even if it is then thrown away. The
     * switch happens when its name differs from currentPage or when something is pushed on the
     * back stack. For example, choosing item_02 while its page is current with one back-stack
     * entry still switches, returning to a clean page. item_04 starts a QR scan, item_06 logs out,
     * and any other id does nothing.
     */
    private void changePage(int id) {
        IPageView page = null;
        switch (id) {
            case R.id.item_01:
                Log.d(TAG, "Selected R.id.item_01");
                page = homePresenter.onCreateNewCard();
                // pressed on same item do nothing
                if (!currentPage.equals(page.getPageName()) || !isMainOptionMenu()) {
                    Log.d(TAG, "R.id.item_01 item selected on drawer");
                    currentPage = page.getPageName();
                    Log.d(TAG, "page name :" + currentPage);
                    changePage(page);
                }
                break;

            case R.id.item_02:
                Log.d(TAG, "Selected R.id.item_02");
                page = homePresenter.onMyCard();
                // pressed on same item do nothing
                if (!currentPage.equals(page.getPageName()) || !isMainOptionMenu()) {
                    Log.d(TAG, "R.id.item_02 item selected on drawer");
                    currentPage = page.getPageName();
                    Log.d(TAG, "page name :" + currentPage);
                    changePage(page);
                }
                break;
            case R.id.item_03:
                Log.d(TAG, "Selected R.id.item_03");
                page = homePresenter.onReceivedCard();
                // pressed on same item do nothing
                if (!currentPage.equals(page.getPageName()) || !isMainOptionMenu()) {
                    Log.d(TAG, "R.id.item_03 item selected on drawer");
                    currentPage = page.getPageName();
                    Log.d(TAG, "page name :" + currentPage);
                    changePage(page);
                }
                break;

            case R.id.item_05:
                Log.d(TAG, "Selected R.id.item_05");
                page = homePresenter.onDiscount();
                // pressed on same item do nothing
                if (!currentPage.equals(page.getPageName()) || !isMainOptionMenu()) {
                    Log.d(TAG, "R.id.item_05 item selected on drawer");
                    currentPage = page.getPageName();
                    Log.d(TAG, "page name :" + currentPage);
                    changePage(page);
                }
                break;

            case R.id.item_07:
                Log.d(TAG, "Selected R.id.item_07");
                page = homePresenter.onConfiguration();
                // pressed on same item do nothing
                if (!currentPage.equals(page.getPageName()) || !isMainOptionMenu()) {
                    Log.d(TAG, "R.id.item_07 item selected on drawer");
                    currentPage = page.getPageName();
                    Log.d(TAG, "page name :" + currentPage);
                    changePage(page);
                }
                break;
            case R.id.item_04:
                qrImport();
                break;
            case R.id.item_06:
                logOut();
                break;
        }
    }

    /**
     * Zero back-stack entries means only the drawer page is showing, with nothing pushed over it.
     */
    private boolean isMainOptionMenu() {
        FragmentManager fragmentManager = getFragmentManager();

        return (fragmentManager.getBackStackEntryCount() == 0);
    }

    /**
     * Turns off the inherited animation flags, clears through FragmentHelper, then replaces the
     * container. The flags come back after 500 ms, so any transition started in that window also
     * runs without animation.
     */
    private void changePage(IPageView page) {
        Log.d(TAG, "Init ->changePage");
        animateOnExit = false;
        animateOnEnter = false;
        FragmentHelper.clear(getActivity());
        currentPageFragment = page;
        FragmentHelper.replace(getActivity(), R.id.drawer_container_fragment,
                (Fragment) page, null);
        // reset animation set
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                animateOnExit = true;
                animateOnEnter = true;
            }
        }, 500);
    }

    /**
     * Turns the custom action bar view back on each time the fragment starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        getActivity().getActionBar().setDisplayShowCustomEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Re-enables the public-card button unless the activity is finishing. Returns false only when
     * it had to close an open drawer, and true otherwise.
     */
    @Override
    public boolean onBackPressed() {
        boolean result = true;
        if (!getActivity().isFinishing()) {
            getActivity()
                    .getActionBar()
                    .getCustomView()
                    .findViewById(R.id.action_bar_button_public_card)
                    .setEnabled(true);
        }

        if (drawer.isDrawerOpened()) {
            drawer.closeDrawer();
            result = false;
        }
        return result;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "Init->onActivityCreated");
    }

    /**
     * Passes this fragment to the scanner so the result comes back to onActivityResult with
     * QrController.REQUEST_CODE.
     */
    private void qrImport() {
        qrController.initScan(HomeFragment.this);
    }

    /**
     * resultCode is not checked here; the Intent goes to the parser as is, and a null card leads
     * to the error toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case QrController.REQUEST_CODE:
                processQrRequestCode(data);
                break;

            default:
                break;
        }

    }

    /**
     * A null card gets error02. A card whose object id ModelHelper reports as the user's own gets
     * error01. Otherwise the card is saved, and when the save finishes the callback shows a toast
     * and requests a scanned-card sync tagged with the card's object id and the user key.
     */
    private void processQrRequestCode(Intent data) {
        // Handle successful scan
        final Card card = qrController.parseQrReaderResult(data);

        final String userKey = ParseUser.getCurrentUser().getObjectId();
        if (card != null) {
            // no import card of the current user
            if (!ModelHelper.isMyCard(card.getObjectId())) {

                ModelHelper.OnFinishCallback callback = new ModelHelper.OnFinishCallback() {
                    @Override
                    public void call() {
                        Toast.makeText(getActivity(),
                                getString(R.string.v2_share_by_qr_msj),
                                Toast.LENGTH_LONG).show();

                        SyncMessage message = new SyncMessage(SyncMessage.SyncType.SYNCHRONIZE_SCANNED_CARD);
                        message.setCode(card.getObjectId());
                        message.setUserKey(userKey);
                        SyncHelper.triggerRequiredSync(message);

                    }
                };

                // A local id of 0 or more means the card already exists: for example, 5 becomes
                // the card's id and it is updated in place. A negative value such as -1 saves it
                // as a new card.
                int _id = ModelHelper.existCard(card.getObjectId());
                if (_id >= 0) {
                    card.setId(_id);
                    ModelHelper.saveUpdatedCard(card, callback);
                } else {
                    ModelHelper.saveNewCard(card, callback);
                }
            } else {
                Toast.makeText(getActivity(),
                        getString(R.string.v2_import_by_qr_msj_err01),
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(getActivity(),
                    getString(R.string.v2_import_by_qr_msj_err02),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Signs out on a background thread. onPostExecute then goes to the login screen whether or not
     * the sign-out threw.
     */
    private void logOut() {
        new AsyncTask() {
            private boolean logOutSuccess = true;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected Object doInBackground(Object[] params) {
                try {
                    ParseUser.logOut();
                    logOutSuccess = true;
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    logOutSuccess = false;
                }

                return null;
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);

                animateOnExit = false;
                animateOnEnter = false;
                try {

                    // Clears fragments and removes the current page before showing login. Any
                    // exception is caught and logged, so the animation reset below is still
                    // scheduled.
                    FragmentHelper.clear(getActivity());

                    if (currentPageFragment != null) {
                        FragmentHelper.remove(getActivity(),
                                (Fragment) currentPageFragment);
                    }

                    LoginFragment lf = new LoginFragment();
                    FragmentHelper.replace(getActivity(), lf);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        animateOnExit = true;
                        animateOnEnter = true;
                    }
                }, 500);
            }
        }.execute();
    }

    /**
     * An init_page extra that matches, ignoring case, the class name of the received-cards or
     * coupons fragment opens that page. Otherwise FirstTimeFragment is shown only when there are
     * no local cards and the user's SYNC_INIT flag is not true; in every other case the my-cards
     * page is shown.
     */
    @Override
    public IPageView createInitPage() {
        IPageView v = null;

        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            String page = extras.getString(
                    "init_page", null);
            if (page != null) {
                if (page.equalsIgnoreCase(ReceivedCardsFragment.class.getName())) {
                    return createReceivedCardPage();
                }
                if (page.equalsIgnoreCase(MyCouponsFragment.class.getName())) {
                    return createDiscountPage();
                }
            }

        }

        String userKey = ParseUser.getCurrentUser().getObjectId();
        // Worked cases: count 0 with a null or false flag gives FirstTimeFragment; count 0 with
        // flag true gives my cards; count 3 gives my cards whatever the flag.
        Boolean ecardflowSync = storage.get("SYNC_INIT_" + userKey);
        // is the first time

        v = ((ModelHelper.count() == 0) && (ecardflowSync == null || !ecardflowSync.booleanValue()))
                ? new FirstTimeFragment() : createMyCardPage();
        if ((ecardflowSync != null) && ecardflowSync.booleanValue()) {
        }
        return v;
    }

    /**
     * Each call returns a new fragment, so a page chosen again in the drawer starts from a fresh
     * instance.
     */
    @Override
    public IPageView createNewCardPage() {
        return new NewCardStepOneFragment();
    }

    @Override
    public IPageView createMyCardPage() {
        return new MyCardsFragment();
    }

    @Override
    public IPageView createReceivedCardPage() {
        return new ReceivedCardsFragment();
    }

    @Override
    public IPageView createDiscountPage() {
        return new MyCouponsFragment();
    }

    @Override
    public IPageView createConfigPage() {
        // The configuration entry opens the coupon settings screen.
        return new CouponSettingsFragment();
    }

    /**
     * On each broadcast it logs and reads the new-coupon int extra, with 0 as the default.
     */
    private final BroadcastReceiver changeCurrentPage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Init -> changeCurrentPage:handlerSplash");

            intent.getIntExtra("EVENT_NEW_COUPON_RECEIVED_EXTRA", 0);
        }
    };

}
