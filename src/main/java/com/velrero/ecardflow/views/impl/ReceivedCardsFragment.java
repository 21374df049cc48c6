/*
 * Shows the signed-in user's received cards in a ListView fed by a CursorLoader over
 * Schema.Card.CONTENT_URI, filtered to either person cards or company cards by two linked toggle
 * buttons. Each row is bound by loadCardItemList, which loads the card bitmap on a background
 * thread and restores any overlay recorded in blurredViewId or optionsViewId, because list rows
 * are recycled. A tap waits 250 ms to tell a single tap from a double tap: a single tap toggles a
 * sliding call/email panel or dismisses the blur overlay, and a double tap opens the card detail.
 * A long press blurs the small card image and fades in an overlay with share and delete buttons. A
 * local broadcast about an updated card image reloads it in the bitmap manager and rebinds the row
 * if it is on screen.
 */
package com.velrero.ecardflow.views.impl;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.soltevex.logger.Log;
import com.soltevex.storage.IStorage;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.ECardFlow;
import com.velrero.ecardflow.FragmentHelper;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.cloud.Schema;
import com.velrero.ecardflow.cloud.Util;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.helper.AppEventHelper;
import com.velrero.ecardflow.helper.ModelHelper;
import com.velrero.ecardflow.helper.WaterMarkHelper;
import com.velrero.ecardflow.system.BitmapManager;
import com.velrero.ecardflow.system.SyncHelper;
import com.velrero.ecardflow.system.SyncMessage;
import com.velrero.ecardflow.system.TemplateCache;
import com.velrero.ecardflow.util.ImageCache;
import com.velrero.ecardflow.util.Images;
import com.velrero.ecardflow.views.AbstractPage;
import com.velrero.ecardflow.views.IReceivedCardsView;
import com.parse.ParseUser;

import java.io.File;

/**
 * Acts as its own loader callbacks and its own item click and long-click listener, so every list
 * event reaches this object and reads or changes the same overlay and click-tracking fields.
 */
public class ReceivedCardsFragment extends AbstractPage implements IReceivedCardsView, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    private final static String TAG = ReceivedCardsFragment.class.getName();

    /**
     * Column order matters: each column feeds the view at the same index in to, and the view
     * binder treats column index 4, "template", as the card column.
     */
    private final static String[] projection = new String[]{"_id", "name", "email", "phone", "template"};

    private BitmapManager bitmapManager;

    private TemplateCache templateCache;

    private ListView listView;

    private SimpleCursorAdapter simpleCursorAdapter;

    /**
     * Paired by index with projection, so card_container receives the template column, which the
     * view binder intercepts and renders through loadCardItemList.
     */
    private static final int[] to = new int[]{R.id.person_name, R.id.logo_image, R.id.person_image, R.id.person_profession, R.id.card_container};

    private ContentResolver contentResolver;

    /**
     * Blurred bitmap from the latest successful long press; loadCardItemList puts it back on the
     * blurred row when that row is rebound.
     */
    private Bitmap bitmapBlurred;

    private IStorage storage;

    /**
     * Overlay view of the row currently shown blurred, or null when no overlay is open; a single
     * tap fades it out instead of acting on the tapped row.
     */
    private View blurredView = null;

    /**
     * Duration in milliseconds of the overlay fade-in; the fade-out in handleSingleItemClick uses
     * a literal of the same value.
     */
    private final int ANIMATION_TIME = 350;

    /**
     * Fade-out of the overlay; while it runs, taps and long presses are ignored.
     */
    private ObjectAnimator objectAnimatorOut = null;

    /**
     * Fade-in of the overlay; while it runs, long presses are ignored.
     */
    private ObjectAnimator objectAnimatorIn = null;

    /**
     * Call/email panel currently shown, or null; its tag holds the Long card id, so a second tap
     * on the same card can be told apart from a tap on another card.
     */
    private View activeActionButtonContent = null;

    private Handler handler = new Handler();

    /**
     * Card id of the row with the blur overlay, or -1; loadCardItemList compares each bound row's
     * _id with it, so a recycled view shows the overlay only for that card.
     */
    private long blurredViewId = -1;

    /**
     * Card id of the row whose call/email panel is open, or -1; used the same way as blurredViewId
     * when rows are rebound.
     */
    private long optionsViewId = -1;

    //flag for know when the user is scrolling the list of cards
    private boolean isScrolling = false;

    /**
     * Shared by handleClick and SingleHandlerRunnable: the counter holds the taps in the current
     * sequence, and the time stamps the first tap, so a delayed runnable can tell whether it still
     * belongs to the latest tap.
     */
    private long clickCounter = 0, singleClickTime = 0;

    private static final String SYNC_TYPE = "SYNC_TYPE";

    private ToggleButton personFilter = null;

    private ToggleButton companyFilter = null;

    /**
     * Chooses the company clause in onCreateLoader: true selects cards whose company is null or
     * blank, false selects cards with a non-blank company.
     */
    private boolean showPerson = true;

    /**
     * The bitmap manager and local storage are taken from application-wide singletons at
     * construction, so both are ready before onCreateView reads storage.
     */
    public ReceivedCardsFragment() {
        super();
        this.bitmapManager = BitmapManager.getInstance(Application.getInstance());
        this.storage = Application.getInstance().getLocalStorage();
    }

    //BroadcastReceiver for receive events of updated card images
    private final BroadcastReceiver handlerCardImageUpdatedEvent = new BroadcastReceiver() {
        // Expects the extra bundle to carry NAME and ID; with no ID the default -1 is used, and
        // unless a row's item id is -1, getPositionById finds no row, so only the bitmap reload
        // happens.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "handlerCardImageUpdatedEvent:onReceive");
            // listView is null until onCreateView runs, while the receiver is registered in
            // onCreate, so events that arrive before the view exists are ignored.
            if (listView != null) {
                Bundle bundle = intent.getBundleExtra("EVENT_CARD_IMAGE_UPDATED_EXTRA");
                if (bundle != null) {
                    String name = bundle.getString("NAME", "");
                    int _id = bundle.getInt("ID", -1);
                    String fullPath = ImageCache.getAbsolutePathCardImage(_id, name);
                    Log.d(TAG, "Reloading card image:" + fullPath);
                    bitmapManager.reload(fullPath);

                    //refresh only if the item is visible in the ListView/GridView
                    int position = getPositionById(_id);
                    //beacause list items are recycles then we need to ensure we get the correct item obj
                    if (position >= 0 && (listView.getFirstVisiblePosition() <= position && listView.getLastVisiblePosition() >= position)) {
                        // Both checks are needed: the position range rules out off-screen rows,
                        // and findChildViewOnListView may still return null when header offsets
                        // move the child index out of range.
                        View objView = findChildViewOnListView(position);
                        if (objView != null) {
                            Cursor cursor = (Cursor) simpleCursorAdapter.getItem(position);
                            // Rebinding goes through loadCardItemList, which starts a fresh
                            // background load, so the row picks up the bitmap that was just
                            // reloaded.
                            loadCardItemList(objView, cursor);
                        }
                    }
                }
            }
        }
    };

    /**
     * Scans adapter rows in order and compares each item id, which is the cursor's _id column,
     * with the given id; it returns the first match, or -1 when no row matches or the adapter has
     * no cursor. Example: ids [3, 8, 5] and _id 5 give 2. Cost grows with the number of cards.
     */
    private int getPositionById(int _id) {
        int result = -1;
        for (int i = 0; i < simpleCursorAdapter.getCount(); i++) {
            if (simpleCursorAdapter.getItemId(i) == _id) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the child view of the ListView that shows the given adapter position.
     *
     * @param wantedPosition desired position in the ListView
     * @return the view or null if it's not being displayed on screen
     */
    private View findChildViewOnListView(int wantedPosition) {
        // Adapter position of child #0, adjusted for the header views
        int firstVisibleCardPosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
        // Index of the wanted item among the visible children
        int wantedChildPosition = wantedPosition - firstVisibleCardPosition;
        View childView;
        // Example: first visible position 10, no headers, wanted position 12 gives child index 2;
        // wanted position 9 gives -1, so null is returned.
        if (wantedChildPosition < 0 || wantedChildPosition >= listView.getChildCount()) {
            Log.w(TAG, "Unable to get view for desired position, because it's not being displayed on screen.");
            childView = null;
        } else {
            childView = listView.getChildAt(wantedChildPosition);
        }
        return childView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered here and unregistered in onDestroy, so it stays active across
        // view re-creation for the whole life of the fragment.
        this.templateCache = TemplateCache.getInstance(Application.getInstance());

        //register handler event
        LocalBroadcastManager.getInstance(Application.getInstance()).registerReceiver(handlerCardImageUpdatedEvent,
                new IntentFilter("EVENT_CARD_IMAGE_UPDATED"));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //unregister handler event
        LocalBroadcastManager.getInstance(Application.getInstance()).unregisterReceiver(handlerCardImageUpdatedEvent);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "Restarting Loader...");
        // restartLoader rather than initLoader, so the list is queried again each time the page
        // resumes and shows changes made while it was paused.
        getLoaderManager().restartLoader(0, null, this);
        WaterMarkHelper.showWaterMarkCardOptionsOnReceivedCards(getActivity());
        WaterMarkHelper.showWaterMarkCardActionOnReceivedCards(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        contentResolver = getActivity().getContentResolver();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Loads the full card bitmap off the main thread and posts it back through a Handler created
     * here, so the caller must be on the UI thread. The view's tag is set to the card id, and the
     * handler checks it when the result arrives, so a late bitmap never lands on a row that has
     * since been rebound to another card. With fadeIn, the new drawable animates alpha from 0.6 to
     * 1.
     */
    private void loadCardImage(final View view, String name, final int _id, final boolean fadeIn) {

        String fullPath = ImageCache.getAbsolutePathCardImage(_id, name);

        //set small image
        //this is for using with blurred and show the card while the user is scrolling the ListView or GridView
        String imageFullPathSmall = ImageCache.getAbsolutePathSmallCardImage(_id, name);

        view.setTag(new Integer(_id)); //assign the tag for the view
        File cardImage = new File(fullPath);

        final ImageView image = (ImageView) view.findViewById(R.id.coupon_image);
        // While scrolling, the old drawable is cleared so a recycled row does not show the
        // previous card's image until the new bitmap arrives; when the list is idle the current
        // drawable stays.
        if (isScrolling) {
            Log.d(TAG, "Is Scrolling, clean image drawable");
            image.setImageDrawable(null);
        } else {
            Log.d(TAG, "Not Scrolling, nothing to do with image drawable");
        }
        Log.d(TAG, "Loading card ->" + fullPath);

        //set small image
        //this is for using with blurred and show the card while the user is scrolling the ListView or GridView
        final ImageView blurredCard = (ImageView) view.findViewById(R.id.coupon_image_blurred);
        // This tag holds the small image path; onItemLongClick reads it back to decode the image
        // it blurs.
        blurredCard.setTag(imageFullPathSmall);

        // A Handler built with no Looper argument uses the calling thread's looper, so
        // handleMessage runs on the UI thread and can touch the views.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                // Results are dropped when the fragment is hidden, detached or the app is not
                // active, so no view is updated after the page is gone.
                if (isVisible() && !isDetached() && ECardFlow.isActive()) {
                    //lets get current card _id bound to the view
                    Integer itemViewId = (Integer) view.getTag();

                    Log.i(TAG, "tag in view:" + itemViewId);
                    Log.i(TAG, "current _id:" + _id);

                    // Example: a row bound to card 7 is recycled and rebound to card 12 before the
                    // thread finishes; the message for 7 arrives, the tag now reads 12, and the
                    // bitmap is discarded.
                    if (itemViewId.intValue() == _id) {
                        switch (inputMessage.what) {
                            // 51 is the message code that the loader thread below passes to
                            // obtainMessage.
                            case 51:
                                if (inputMessage.obj != null) {
                                    Bitmap img = (Bitmap) inputMessage.obj;
                                    BitmapDrawable drawable = new BitmapDrawable(getResources(), img);

                                    //set the new drawable for the item card
                                    image.setImageDrawable(drawable);
                                    if (fadeIn) {
                                        ObjectAnimator ox = ObjectAnimator.ofFloat(image, "alpha",
                                                new float[]{0.6F, 1.0F});  //fade in
                                        ox.setDuration(400L);
                                        ox.start();
                                    }
                                }
                                break;
                        }
                    }
                }
            }
        };
        // A new thread is started on every call, so fast scrolling starts one thread per bound
        // row.
        Thread thread = new Thread() {

            @Override
            public void run() {

                Bitmap img = bitmapManager.get(fullPath);

                //if image not found in cache then load the no card image
                if (img == null) {
                    // When the bitmap manager returns null, a placeholder drawable from the
                    // resources is posted instead, so the row still gets an image.
                    img = BitmapFactory.decodeResource(getResources(), R.drawable.loading_card);
                }

                Message msg = handler.obtainMessage(51, img);
                handler.sendMessage(msg);
            }
        };
        thread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.v2_received_cards, container, false);

        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        //set title page
        setTitle(getString(R.string.v2_receivedcard_title));


        this.personFilter = (ToggleButton)view.findViewById(R.id.button_person);
        this.companyFilter = (ToggleButton)view.findViewById(R.id.button_company);

        //on change events
        this.personFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps the two toggles exclusive. Example: person is checked and the user taps it
                // off; this branch checks company, company's listener unchecks person (already
                // off, so no callback), sets showPerson to false and restarts the loader once.
                if(isChecked) {
                    ReceivedCardsFragment.this.companyFilter.setChecked(false);
                    showPerson = true;
                    getLoaderManager().restartLoader(0, null, ReceivedCardsFragment.this);
                } else {
                    ReceivedCardsFragment.this.companyFilter.setChecked(true);
                }
            }
        });

        this.companyFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Mirror of the person listener: checking company clears person, and unchecking
                // company re-checks person, which sets showPerson to true and reloads.
                if(isChecked) {
                    ReceivedCardsFragment.this.personFilter.setChecked(false);
                    showPerson = false;
                    getLoaderManager().restartLoader(0, null, ReceivedCardsFragment.this);
                } else {
                    ReceivedCardsFragment.this.personFilter.setChecked(true);
                }
            }
        });

        this.listView = (ListView) view.findViewById(R.id.received_cards);

        listView.setOnItemClickListener(this);

        listView.setOnItemLongClickListener(this);

        //get current user
        String userKey = ParseUser.getCurrentUser().getObjectId();
        // A per-user flag in local storage picks which empty view is shown when the list has no
        // rows: emptyViewSync when the flag is true, otherwise emptyView.
        Boolean syncIni = storage.get("SYNC_INIT_" + userKey);


        if (syncIni != null && syncIni) {
            View emptyView = view.findViewById(R.id.emptyViewSync);
            emptyView.setVisibility(View.VISIBLE);
            listView.setEmptyView(emptyView);
        } else {
            View emptyView = view.findViewById(R.id.emptyView);
            emptyView.setVisibility(View.VISIBLE);
            listView.setEmptyView(emptyView);
        }

        //scroll in listview detection for to config the
        //flag scrolling
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any state other than idle, whether touch scrolling or fling, counts as
                // scrolling; loadCardImage and loadCardItemList read the flag at bind time.
                if (scrollState == SCROLL_STATE_IDLE) {
                    Log.i(TAG, "scrolling stopped...");
                    isScrolling = false;
                } else {
                    isScrolling = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // The adapter starts with no cursor; rows appear once onLoadFinished swaps in the loader's
        // cursor.
        simpleCursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.v2_receivedcard_view, null, projection, to, 0);

        simpleCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

                boolean result = false;

                // Column index 4 is "template" in projection; returning false for the other
                // columns leaves them to the adapter's default binding.
                if (columnIndex == 4) { //Card
                    loadCardItemList(view, cursor);
                    result = true;
                }

                return result;
            }
        });

        listView.setAdapter(simpleCursorAdapter);
        Log.d(TAG, "Initializing Loader...");
        // Creates or reconnects loader 0 when the view is built; onResume then restarts it for a
        // fresh query.
        getLoaderManager().initLoader(0, null, this);

        return view;
    }

    /**
     * Binds one row from the cursor's current position. The row is set up only when the full card
     * image file exists; otherwise only the tag changes and the views keep their previous state.
     * It also sets which overlay is visible from blurredViewId and optionsViewId and wires the
     * call and email buttons with this row's phone and email.
     */
    private void loadCardItemList(View view, Cursor cursor) {

        String name = cursor.getString(cursor.getColumnIndex("name"));
        final int _id = cursor.getInt(cursor.getColumnIndex("_id"));

        final String email = cursor.getString(cursor.getColumnIndex("email"));
        final String phone = cursor.getString(cursor.getColumnIndex("phone"));
        //load the card image
        String imageFullPath = ImageCache.getAbsolutePathCardImage(_id, name);
        String imageFullPathSmall = ImageCache.getAbsolutePathSmallCardImage(_id, name);

        // loadCardImage sets the same tag again; its handler compares against this value to reject
        // stale bitmaps.
        view.setTag(new Integer(_id)); //assign the tag for the view

        File cardImage = new File(imageFullPath);

        try {
            //cardImage exist? then load the bitmap
            if (cardImage.exists()) {
                //cardImage found into local storage
                //then create the card layout
                //set small image
                //this is for using with blurred and show the card while the user is scrolling the ListView or GridView
                ImageView blurredCard = (ImageView) view.findViewById(R.id.coupon_image_blurred);
                Log.d(TAG, "Setting small image ->" + imageFullPathSmall);
                blurredCard.setTag(imageFullPathSmall);
                // Rows bound during scrolling had their drawable cleared, so their bitmap fades
                // in; rows bound while idle get it without animation.
                if (isScrolling) {
                    loadCardImage(view, name, _id, true);
                } else {
                    loadCardImage(view, name, _id, false);
                }

                //set the background if this element is the same that the blurred item
                if (_id == blurredViewId) {
                    // The long-pressed card keeps its overlay after recycling: the stored blurred
                    // bitmap is re-applied and blurredView is re-pointed to this view's overlay,
                    // because the view now showing the card may not be the one that was pressed.
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmapBlurred);
                    blurredCard.setImageDrawable(drawable);
                    blurredView = view.findViewById(R.id.blurred_content);

                    blurredView.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.button_content).setVisibility(View.VISIBLE);

                } else if (optionsViewId == _id) {
                    // The card with the open call/email panel shows it again without the slide-in
                    // animation.
                    view.findViewById(R.id.action_button_content).setVisibility(View.VISIBLE);
                } else {
                    // Every other card has all overlays hidden, so a view recycled from the
                    // blurred or panel row does not carry that state to another card.
                    blurredCard.setImageDrawable(null); //clean drawable

                    view.findViewById(R.id.button_content).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.blurred_content).setVisibility(View.INVISIBLE);

                    view.findViewById(R.id.action_button_content).setVisibility(View.INVISIBLE);
                }

                //registering event for the phone (call) button
                view.findViewById(R.id.action_button_call).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        //prepare for call

                        if (phone != null && !phone.isEmpty()) {
                            try {
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse("tel:" + phone));
                                getActivity().startActivity(callIntent);
                            } catch (ActivityNotFoundException e) {
                                Log.e(TAG, e.getMessage(), e);
                            }

                        } else {
                            Toast.makeText(getActivity(), getString(R.string.v2_receivedcard_no_phone), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                //registering event for the email button
                view.findViewById(R.id.action_button_email).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //prepare for send email

                        Context context = Application.getInstance();

                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                        i.putExtra(Intent.EXTRA_SUBJECT, "Subject");

                        // The message/rfc822 type limits the chooser to apps that handle email.
                        i.setType("message/rfc822");

                        Intent chooser = Intent.createChooser(i, context.getResources().getString(R.string.cliente));
                        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(chooser);

                    }
                });
            }
        } catch (Exception e) {
            // Any binding failure is logged and the row keeps whatever it already showed.
            Log.e(TAG, e.getMessage(), e);
        }
    }


    /**
     * Tells a single tap from a double tap. First tap: counter 1, time recorded, runnable posted
     * for 250 ms. Second tap before it runs: counter 2, so the double tap is handled, counter
     * returns to 0, and the runnable later sees 0 and does nothing. With no second tap, the
     * runnable sees counter 1 and a matching time and handles the single tap.
     */
    private void handleClick(AdapterView<?> parent, View view, int position, long id) {

        ++clickCounter;
        Handler handler = new Handler();
        SingleHandlerRunnable singleHandler = new SingleHandlerRunnable(parent, view, position, id);
        if (clickCounter == 1) {
            singleClickTime = System.currentTimeMillis();
            // The stamp lets the runnable confirm it was posted for the latest first tap and not
            // an earlier sequence.
            singleHandler.clickTime = singleClickTime;
            handler.postDelayed(singleHandler, 250);
        } else if (clickCounter == 2) {
            handleDoubleItemClick(parent, view, position, id);
            clickCounter = 0;
        }
    }

    /**
     * Holds the arguments of a first tap so the single-tap action can run later on the main thread
     * through handleClick's Handler.
     */
    class SingleHandlerRunnable implements Runnable {
        AdapterView<?> parent;
        View view;
        int position;
        long id, clickTime;

        SingleHandlerRunnable(AdapterView<?> parent, View view, int position, long id) {
            this.parent = parent;
            this.view = view;
            this.position = position;
            this.id = id;
        }

        public void run() {
            // Both checks must hold: the counter rules out a double tap, and the time rules out a
            // runnable from an older sequence.
            if ((clickCounter == 1) && (clickTime == singleClickTime)) {
                singleClickTime = 0;
                clickCounter = 0;
                handleSingleItemClick(this.parent, this.view, this.position, this.id);
            }
        }

    }

    /**
     * Three cases. While the overlay fade-out runs, the tap is ignored. When a blur overlay is
     * open, the tap fades it out, hides its buttons when the fade ends and clears the overlay
     * state. Otherwise the call/email panel of the tapped row is toggled.
     */
    public void handleSingleItemClick(AdapterView<?> parent, View view, int position, long id) {

        Log.d(TAG, "handleSingleItemClick!");

        if (objectAnimatorOut != null && objectAnimatorOut.isRunning()) {
            //first validate if the objectAnimator is running, if so then do nothing
            Log.d(TAG, "ObjectAnimator running!!!");
        } else if (blurredView != null) {
            Log.d(TAG, "blurredCard != null");

            // Captured because blurredView is cleared right after the animation starts, while the
            // end listener still needs the view.
            final View oldBlurredView = blurredView;

            objectAnimatorOut = ObjectAnimator.ofFloat(blurredView, "alpha", new float[]{1.0F, 0F});  //fade out
            objectAnimatorOut.setDuration(350L);

            objectAnimatorOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    Log.d(TAG, "objectAnimatorOut Init->onAnimationStart");
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    Log.d(TAG, "OldBlurredView hidden");

                    if (oldBlurredView != null) {
                        View button_content = oldBlurredView.findViewById(R.id.button_content);
                        button_content.setVisibility(View.INVISIBLE);
                    } else {
                        Log.d(TAG, "oldBlurredView is null");
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    Log.d(TAG, "OldBlurredView animation canceled");
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    //do nothing here...
                }
            });
            objectAnimatorOut.start();

            // Cleared at once rather than at the end of the fade, so a rebind during the fade does
            // not show the overlay again.
            blurredView = null;
            blurredViewId = -1;
        } else {
            AppEventHelper.triggerWaterMarkShowReceivedCardOptions();
            displayActionButtonContent(view, id);
        }
    }

    /**
     * id is the adapter item id, the card's _id; the card is fetched asynchronously, and the
     * detail page is added with a fade over the drawer container when the callback delivers it.
     */
    public void handleDoubleItemClick(AdapterView<?> parent, View view, int position, long id) {

        Log.d(TAG, "handleDoubleItemClick!");

        ModelHelper.asyncCardRescue(id, new ModelHelper.OnFinishQueryCallback<Card>() {
            @Override
            public void call(Card card) {

                //we need to pass the card
                CardDetailFragment cardDetailFragment = new CardDetailFragment(card);
                FragmentHelper.add(FragmentHelper.AddingOpt.FADE, getActivity(), R.id.drawer_container_fragment, cardDetailFragment, CardDetailFragment.class.getName());
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        handleClick(parent, view, position, id);
    }

    /**
     * Toggles the call/email panel. With no panel open, this row's panel slides in. A tap on the
     * card whose id matches the open panel's tag slides it out and clears the state. A tap on
     * another card slides the old panel out while the new one slides in. Both show paths set
     * optionsViewId when the slide-in starts.
     */
    private void displayActionButtonContent(View view, long id) {

        Log.d(TAG, "Init -> displayActionButtonContent");
        final Animation animationIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
        final Animation animationOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);

        if (activeActionButtonContent == null) {
            //lets work with the first parameter
            activeActionButtonContent = view.findViewById(R.id.action_button_content);

            //lets assign the tag to know when a new option is selected by the user
            activeActionButtonContent.setTag(new Long(id));

            animationIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    activeActionButtonContent.setVisibility(android.view.View.VISIBLE);
                    optionsViewId = id;

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            activeActionButtonContent.startAnimation(animationIn);
        } else if (activeActionButtonContent.getTag().equals(new Long(id))) {
            //same view so lets hide it
            animationOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    activeActionButtonContent.setVisibility(android.view.View.INVISIBLE);
                    activeActionButtonContent = null;
                    optionsViewId = -1;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            activeActionButtonContent.startAnimation(animationOut);

        } else { //not same view so just change the view

            // Kept in a local because activeActionButtonContent is reassigned to the new panel
            // before the old panel's slide-out ends.
            final View refActiveActionButtonContent = activeActionButtonContent;

            animationOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    refActiveActionButtonContent.setVisibility(android.view.View.INVISIBLE);
                    optionsViewId = -1;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            refActiveActionButtonContent.startAnimation(animationOut);

            activeActionButtonContent = view.findViewById(R.id.action_button_content);
            //this tag is to know when a new option is selected by the user
            activeActionButtonContent.setTag(new Long(id));

            animationIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    activeActionButtonContent.setVisibility(android.view.View.VISIBLE);
                    optionsViewId = id;

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            activeActionButtonContent.startAnimation(animationIn);
        }
    }

    /**
     * Every path returns true, which consumes the long press so the framework does not also
     * deliver an item click for it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

        Log.d(TAG, "onItemLongClick....");
        // Ignored while either overlay animation runs, so a second overlay cannot start mid-fade.
        if ((objectAnimatorOut != null && objectAnimatorOut.isRunning()) || (objectAnimatorIn != null && objectAnimatorIn.isRunning())) {
            //first validate if the objectAnimator is running, if so then do nothing
            Log.d(TAG, "ObjectAnimator running!!!");
            return true;
        }

        final ImageView blurredCard = (ImageView) view.findViewById(R.id.coupon_image_blurred);
        final View myBlurredView = view.findViewById(R.id.blurred_content);

        //hide previous blurred card only if not null
        if (blurredView != null) {
            // The previous overlay is hidden at once, with no fade, before this row's overlay is
            // built.
            blurredView.findViewById(R.id.button_content).setVisibility(View.INVISIBLE);
            blurredView.setVisibility(View.INVISIBLE);
            blurredView = null;
            blurredViewId = -1;
        }


        Log.d(TAG, "Blurring image...");

        String imagePath = null;
        try {
            // The tag was set to the small image path when the row was bound; a tag that is not a
            // String ends the long press here.
            imagePath = (String) blurredCard.getTag();
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
            return true;
        }
        Log.d(TAG, "Loading card:" + imagePath);
        //get the image from the tag attribute
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

        // When decoding fails, no overlay is shown and blurredView stays null, because it was
        // already cleared above.
        if (bitmap == null) {
            Log.d(TAG, "Blurred image problem");
        } else {
            //blur!
            bitmapBlurred = Images.blur(bitmap, 45);//45 = blur radius
            bitmap.recycle();

            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmapBlurred);
            blurredCard.setImageDrawable(drawable);

            // Made visible before the fade, because the alpha animation does not change
            // visibility.
            myBlurredView.setVisibility(View.VISIBLE);

            AppEventHelper.triggerWaterMarkShowReceivedCardActions();

            objectAnimatorIn = ObjectAnimator.ofFloat(myBlurredView, "alpha", new float[]{0.0F, 1.0F});  //fade in completely from transparent
            objectAnimatorIn.setDuration(ANIMATION_TIME);

            objectAnimatorIn.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The buttons are shown and wired as the fade starts. The card is built from
                    // the _id at this position in the adapter's cursor, so share and delete act on
                    // that card.
                    View button_content = myBlurredView.findViewById(R.id.button_content);
                    button_content.setVisibility(View.VISIBLE);


                    //get the card id from the adapter's cursor
                    Cursor cursor = (Cursor) listView.getItemAtPosition(position);
                    int _id = cursor.getInt(cursor.getColumnIndex("_id"));


                    Card card = Util.buildCard(getActivity(), _id);

                    configureEvent(myBlurredView, card);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    Log.d(TAG, "Animation end!");
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    Log.d(TAG, "Animation onAnimationCancel!");
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    Log.d(TAG, "Animation onAnimationRepeat!");
                }
            });
            objectAnimatorIn.start();

            // Recorded so rebinding restores this overlay and the next single tap dismisses it.
            blurredView = myBlurredView;
            blurredViewId = id;
        }
        return true;
    }

    @Override
    protected void onFinishExitTransition() {
        // Leaving the page closes both the blur overlay and the call/email panel at once, with no
        // animation.
        super.onFinishExitTransition();

        //hidden blurred view
        if (blurredView != null) {
            blurredView.findViewById(R.id.button_content).setVisibility(View.INVISIBLE);
            blurredView.setVisibility(View.INVISIBLE);
            blurredView = null;
        }
        // No row is shown with an overlay or panel when the page is bound again.
        blurredViewId = -1;
        optionsViewId = -1;

        //hidden action button view
        if (activeActionButtonContent != null) {
            activeActionButtonContent.setVisibility(View.INVISIBLE);
            activeActionButtonContent = null;
        }
    }

    /**
     * Hides the overlay immediately, with no fade, and clears its state; used before opening the
     * share page.
     */
    private void hideBlurredView() {
        //hide previous blurred card only if not null
        if (blurredView != null) {
            blurredView.findViewById(R.id.button_content).setVisibility(View.INVISIBLE);
            blurredView.setVisibility(View.INVISIBLE);
            blurredView = null;
            blurredViewId = -1;
        }
    }

    /**
     * Wires share and delete for the card built at the time of the long press; each long press
     * sets new listeners on that overlay's buttons.
     */
    private void configureEvent(View view, final Card card) {
        //configure the Share button
        View shareButton = view.findViewById(R.id.share_button);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                //go to ShareCardFragment and pass the card

                hideBlurredView();

                Bundle bundle = new Bundle();
                // The card goes to the share page both through its constructor and as the "CARD"
                // argument.
                bundle.putSerializable("CARD", card);

                ShareCardFragment fragment = new ShareCardFragment(card);
                fragment.setArguments(bundle);

                // The share page replaces this page in the drawer container, while the double-tap
                // detail page is added on top.
                FragmentHelper.replace(getActivity(), R.id.drawer_container_fragment, fragment, ShareCardFragment.class.getName());
            }
        });

        //configure the Delete button
        View deleteButton = view.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //delete the card, then request a sync
                ModelHelper.deleteCard(card.getId(), new ModelHelper.OnFinishCallback() {
                    @Override
                    public void call() {

                        blurredView = null;
                        blurredViewId = -1;

                        //sync required
                        SyncMessage syncData = new SyncMessage(SyncMessage.SyncType.SYNCHRONIZE_DELETE_RECEIVED_CARD);
                        SyncHelper.triggerRequiredSync(syncData);
                    }
                });


            }
        });
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the previous cursor; the loader owns and closes the cursors it
        // delivers.
        simpleCursorAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference when the loader resets, so it holds no cursor that is
        // about to be closed.
        simpleCursorAdapter.swapCursor(null);
    }

    /**
     * Builds the query. Example with showPerson true: "phoneOwner=? AND cardOwner!=? AND ([status]
     * is null or [status] !=?) AND trim(coalesce(company, '')) = ''" with args [user, user,
     * "deleted"], which returns cards held by this user, owned by someone else, not deleted and
     * with no company; with false the last clause becomes "!= ''". Rows are sorted by name.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loader, Bundle bundle) {

        //get current user
        String userKey = ParseUser.getCurrentUser().getObjectId();

        assert (userKey != null);
        String selection =  "phoneOwner=? AND "
                            + "cardOwner!=? AND " +
                            "([status] is null or [status] !=?) " +
                            "AND trim(coalesce(company, '')) " + (showPerson ? "" : "!") + "= ''" ;


        String[] args = new String[]{userKey, userKey, "deleted"};

        return new CursorLoader(
                getActivity(),
                Schema.Card.CONTENT_URI,
                projection,
                selection,
                args,
                "name ASC" //order of the cursor
        );
    }

    @Override
    public String getPageName() {
        // The page is named by its fully qualified class name.
        return ReceivedCardsFragment.class.getName();
    }
}
