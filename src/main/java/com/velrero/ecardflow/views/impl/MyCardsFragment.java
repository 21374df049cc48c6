/*
 * Shows the signed-in user's own cards in a list fed by a CursorLoader over the card content
 * provider, one row per card with its rendered image. Each row's image comes from BitmapManager on
 * a worker thread and is posted back to the UI thread, where a card-id tag on the row drops
 * results that arrive after the row was reused. A long press blurs the card's small image and
 * fades in an overlay with share, edit and delete buttons. A single tap fades that overlay out,
 * and a second tap within 250 ms opens the card detail instead. The one open overlay is tracked by
 * blurredView and blurredViewId, which binding, click handling and the buttons all read and reset.
 * Two local broadcast receivers live from onCreate to onDestroy: one refreshes a changed card
 * image and the other counts received cards.
 */
package com.velrero.ecardflow.views.impl;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.LoaderManager;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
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
import com.velrero.ecardflow.helper.CardHelper;
import com.velrero.ecardflow.helper.ModelHelper;
import com.velrero.ecardflow.helper.WaterMarkHelper;
import com.velrero.ecardflow.system.BitmapManager;
import com.velrero.ecardflow.system.SyncHelper;
import com.velrero.ecardflow.system.SyncMessage;
import com.velrero.ecardflow.system.TemplateCache;
import com.velrero.ecardflow.util.ImageCache;
import com.velrero.ecardflow.util.Images;
import com.velrero.ecardflow.views.AbstractPage;
import com.velrero.ecardflow.views.IMyCardView;
import com.parse.ParseUser;

import java.io.File;

public class MyCardsFragment extends AbstractPage implements IMyCardView, LoaderManager.LoaderCallbacks<Cursor>, ListView.OnItemClickListener, ListView.OnItemLongClickListener {
    private static final String TAG = MyCardsFragment.class.getName();
    /**
     * Columns the loader queries and the adapter binds, in the same order as the to array;
     * position 2 ("template") is the column the view binder intercepts to build the whole row.
     */
    private static final String[] projection = new String[]{"_id", "name", "template"};
    /**
     * Both _id and name target person_name and are bound in that order, so the name is the text
     * left showing; template maps to card_container, whose binding is done by buildViewValue.
     */
    private static final int[] to = new int[]{R.id.person_name, R.id.person_name, R.id.card_container};
    /**
     * Both come from the application singleton in the constructor, which runs before the fragment
     * has an activity.
     */
    private BitmapManager bitmapManager;
    private IStorage storage;

    private ListView listView;
    private SimpleCursorAdapter simpleCursorAdapter;


    /**
     * Blurred bitmap of the card last long-pressed; buildViewValue reuses it when that card's row
     * is bound again after scrolling.
     */
    private Bitmap bitmapBlurred;
    private ContentResolver contentResolver;
    private boolean deleteMode;
    private Handler myHandler = new Handler();
    private TemplateCache templateCache;
    private int selectionIndex = -1;

    private Animation currentAnim = null;
    /**
     * The row overlay currently open and the id of its card; -1 and null mean no overlay, and
     * every path that clears one clears the other.
     */
    private View blurredView = null;
    private long blurredViewId = -1;
    private View selectedView;

    /**
     * Duration in milliseconds of both the overlay fade-in and fade-out.
     */
    private final int ANIMATION_TIME = 350;
    /**
     * While either animator runs, long presses are ignored, and a running fade-out also blocks
     * single taps.
     */
    private ObjectAnimator objectAnimatorOut = null;
    private ObjectAnimator objectAnimatorIn = null;
    private Handler handler;
    /**
     * Set by the list's scroll listener; any state other than idle counts as scrolling and makes
     * row binding clear the old image and fade the new one in.
     */
    private boolean isScrolling;
    /**
     * Taps seen since the last resolved click, and the time of the first tap, which identifies the
     * pending single-click runnable.
     */
    private long clickCounter;
    private long singleClickTime;
    private ToggleButton personFilter;
    private ToggleButton companyFilter;
    /**
     * Current Parse user's object id, set in onCreateView before the loader is created, because
     * onCreateLoader uses it as both selection arguments.
     */
    private String userKey;
    private boolean showPerson;
    private static final String SYNC_TYPE = "SYNC_TYPE";
    /**
     * Local storage key holding the running count of received cards.
     */
    private static final String TAG_RECEIVED_CARDS = "TAG_RECEIVED_CARDS";

    public MyCardsFragment() {
        this.handler = new Handler();
        this.isScrolling = false;
        this.clickCounter = 0;
        this.singleClickTime = 0;
        this.personFilter = null;
        this.companyFilter = null;
        this.userKey = null;
        this.showPerson = true;

        bitmapManager = BitmapManager.getInstance(Application.getInstance());
        storage = Application.getInstance().getLocalStorage();
        Log.i(TAG, "MyCardsFragment Construct");
    }

    /**
     * Converts an adapter position into the child view that shows it, or null when that row is off
     * screen. ListView keeps children only for visible rows, so child index is position minus the
     * first visible position less the header count.
     */
    private View findChildViewOnListView(int wantedPosition) {
        View wantedView;

        final int firstPosition = this.listView.getFirstVisiblePosition() - this.listView.getHeaderViewsCount(); // This is the same as child #0
        final int wantedChild = wantedPosition - firstPosition;
        // Say, first visible position is 8, you want position 10, wantedChild will now be 2
        // So that means your view is child #2 in the ViewGroup:
        if (wantedChild < 0 || wantedChild >= this.listView.getChildCount()) {
            Log.w(TAG, "Unable to get view for desired position, because it's not being displayed on screen.");
            return null;
        }
        wantedView = this.listView.getChildAt(wantedChild);
        return wantedView;
    }

    /**
     * Linear scan of the adapter for the row whose id equals the card id; returns -1 when no row
     * matches, which callers treat as "not in the list".
     */
    private int getPositionById(int _id) {
        for (int i = 0; i < simpleCursorAdapter.getCount(); i++) {
            if (simpleCursorAdapter.getItemId(i) == _id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Loads the full card image for a row asynchronously and fades it in when fadeIn is true.
     * Called from row binding and from the image-updated receiver, both on the UI thread.
     */
    private void loadCardImage(View view, String name, int _id, boolean fadeIn) {

        final String fullPath = ImageCache.getAbsolutePathCardImage(_id, name);
        final String smallFullPath = ImageCache.getAbsolutePathSmallCardImage(_id, name);

        // A recycled row can be rebound to another card while a load is in flight; this tag
        // records which card the row shows now, and handleMessage checks it.
        view.setTag(new Integer(_id));

        final File f = new File(fullPath);
        final ImageView image = (ImageView) view.findViewById(R.id.coupon_image);

        // Clearing the drawable while scrolling keeps a reused row from showing the previous
        // card's picture until the new bitmap arrives.
        if (isScrolling) {
            Log.d(TAG, "Is Scrolling, clean image drawable");
            image.setImageDrawable(null);
        } else {
            Log.d(TAG, "Not Scrolling, nothing to do with image drawable");
        }

        Log.d(TAG, "Loading card ->" + fullPath);

        ImageView imageView = (ImageView) view.findViewById(R.id.coupon_image_blurred);
        // The small image path is stored on the blurred ImageView so onItemLongClick can read it
        // back and decode it for blurring.
        imageView.setTag(smallFullPath);

        // Created on the calling UI thread, so handleMessage runs there and may touch the views;
        // the worker thread only hands over the bitmap as msg.obj.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Skip when the fragment is no longer shown
                if (MyCardsFragment.this.isVisible() && !MyCardsFragment.this.isDetached() && ECardFlow.isActive()) {
                    Integer tag = (Integer) view.getTag();

                    Log.i(TAG, "tag in view:" + tag);
                    Log.i(TAG, "current _id:" + _id);

                    /* Ignore bitmaps loaded for a view that now shows another card */
                    if (((tag.intValue() == _id) && (msg.what == 52))) {
                        if (msg.obj != null) {
                            Bitmap bitmap = (Bitmap) msg.obj;
                            BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);

                            image.setImageDrawable(d);
                            // Example: a row bound mid-fling gets fadeIn true and its alpha
                            // animates from 0.6 to 1.0 over 400 ms.
                            if (fadeIn) {
                                ObjectAnimator colorFade = ObjectAnimator.ofFloat(image, "alpha", 0.6f, 1.0f);
                                colorFade.setDuration(400);
                                colorFade.start();
                            }
                        }
                    }
                }
            }
        };


        // One new thread per call with no cancellation, so stale results are filtered only by the
        // tag check in handleMessage.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Bitmap bitmap = bitmapManager.get(fullPath);
                if (bitmap == null) {
                    // Falls back to the loading_card drawable, so the row still receives a bitmap
                    // when the manager has none for this path.
                    bitmap = BitmapFactory.decodeResource(Application.getInstance().getResources(), R.drawable.loading_card);
                }

                Message msg = handler.obtainMessage(52, bitmap);
                handler.sendMessage(msg);

            }
        };
        thread.start();


    }


    /**
     * Registers both receivers through the application context; they stay registered until
     * onDestroy, so they can fire while the list view does not yet exist or is not shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        templateCache = TemplateCache.getInstance(Application.getInstance());
        LocalBroadcastManager.getInstance(Application.getInstance()).registerReceiver(
                handlerCardImageUpdatedEvent,
                new IntentFilter("EVENT_CARD_IMAGE_UPDATED"));
        LocalBroadcastManager.getInstance(Application.getInstance()).registerReceiver(
                handlerNewReceivedCardEvent,
                new IntentFilter("EVENT_NEW_RECEIVED_CARD"));

    }


    /**
     * Handles an image regenerated for one card. The extra bundle carries NAME and ID; the cached
     * bitmap is reloaded first, and only a row currently on screen is re-rendered, without fade.
     */
    private final BroadcastReceiver handlerCardImageUpdatedEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "handlerCardImageUpdatedEvent:onReceive");

            // The receiver is registered in onCreate, before onCreateView builds the list, so a
            // broadcast can arrive while listView is still null.
            if (MyCardsFragment.this.listView != null) {
                Bundle b = intent.getBundleExtra("EVENT_CARD_IMAGE_UPDATED_EXTRA");

                if (b != null) {
                    String name = b.getString("NAME", "");
                    int _id = b.getInt("ID", -1);

                    String fileName = ImageCache.getAbsolutePathCardImage(_id, name);
                    Log.d(TAG, "Reloading card image:" + fileName);
                    // The cache reload happens even when the row is off screen, so a later bind
                    // picks up the new bitmap.
                    bitmapManager.reload(fileName);

                    int position = getPositionById(_id);

                    Log.d(TAG, "Position to find in view :" + position);

                    // Position must be a real row between the first and last visible positions;
                    // findChildViewOnListView can still return null, which is checked below.
                    if (position >= 0
                            && MyCardsFragment.this.listView.getFirstVisiblePosition() <= position
                            && MyCardsFragment.this.listView.getLastVisiblePosition() >= position) {
                        Log.d(TAG, "Position is visible...");

                        View view = findChildViewOnListView(position);

                        if (view != null) {
                            Log.i(TAG, "Reload item on listView...");
                            loadCardImage(view, name, _id, false);
                        }

                    }
                }
            }

        }
    };

    /**
     * Increments the persisted received-card count, starting at 1 when none is stored, then shows
     * the notification button. This needs the fragment attached to an activity whose action bar
     * has a custom view containing that button.
     */
    private final BroadcastReceiver handlerNewReceivedCardEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "handlerNewReceivedCardEvent:onReceive");

            IStorage storage = Application.getInstance().getLocalStorage();
            Integer received = storage.get(TAG_RECEIVED_CARDS);
            if (received == null) {
                received = new Integer(1);
            } else {
                received = received + 1;
            }
            storage.save(TAG_RECEIVED_CARDS, received);
            //Show notification
            MyCardsFragment.this.getActivity()
                    .getActionBar()
                    .getCustomView()
                    .findViewById(R.id.action_bar_button_notification)
                    .setVisibility(View.VISIBLE);

        }
    };

    /**
     * Unregisters the two receivers registered in onCreate; the pairing keeps them from outliving
     * the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(Application.getInstance()).unregisterReceiver(handlerCardImageUpdatedEvent);
        LocalBroadcastManager.getInstance(Application.getInstance()).unregisterReceiver(handlerNewReceivedCardEvent);
    }

    /**
     * Restarting loader 0 drops the previous query and runs a fresh one, so edits or deletions
     * made on other screens show when the user returns.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "Restarting Loader...");
        getLoaderManager().restartLoader(0, null, this);
        WaterMarkHelper.showWaterMarkCardActionOnMyCards(getActivity());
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

        // Must run before the menu is built for onCreateOptionsMenu to be called.
        setHasOptionsMenu(true);
        contentResolver = getActivity().getContentResolver();
        Log.i(TAG, "onActivityCreated");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Requires a signed-in Parse user, since getCurrentUser is dereferenced directly. The user key
     * is read before initLoader so the first query already filters by it.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        this.userKey = ParseUser.getCurrentUser().getObjectId();

        View root = inflater.inflate(R.layout.v2_my_cards, container, false);
        root.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        setTitle(getString(R.string.v2_my_cards_title));

        listView = (ListView) root.findViewById(R.id.my_cards);

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        String userKey = ParseUser.getCurrentUser().getObjectId();
        // The SYNC_INIT_ flag for this user picks the empty view: true shows emptyViewSync, and
        // null or false shows emptyView.
        Boolean syncIni = storage.get("SYNC_INIT_" + userKey);

        if (syncIni != null && syncIni) {
            View emptyView = root.findViewById(R.id.emptyViewSync);
            emptyView.setVisibility(View.VISIBLE);
            this.listView.setEmptyView(emptyView);
        } else {
            View emptyView = root.findViewById(R.id.emptyView);
            emptyView.setVisibility(View.VISIBLE);
            this.listView.setEmptyView(emptyView);
        }

        // Keeps isScrolling current; buildViewValue and loadCardImage read it to decide on
        // clearing and fading.
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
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


        // Created with no cursor; onLoadFinished supplies it once the query completes.
        simpleCursorAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.v2_mycard_view, null,
                projection,
                to,
                0);

        simpleCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

                // Column 2 is template, the third projection column; returning false for the
                // others lets the adapter bind _id and name as plain text.
                if (columnIndex == 2) {
                    return buildViewValue(view, cursor, columnIndex);
                }
                return false;

            }
        });

        listView.setAdapter(simpleCursorAdapter);

        Log.d(TAG, "Initializing Loader...");
        // Loader id 0 is the same id onResume restarts.
        getLoaderManager().initLoader(0, null, this);

        return root;
    }

    /**
     * Binds a whole row from its template column: starts the image load, then either restores the
     * open overlay or hides it. Always returns true, so the adapter never writes the template name
     * into card_container itself.
     */
    private boolean buildViewValue(View view, Cursor cursor, int columnIndex) {

        String name = cursor.getString(cursor.getColumnIndex("name"));
        int _id = cursor.getInt(cursor.getColumnIndex("_id"));
        String templateName = cursor.getString(cursor.getColumnIndex("template"));

        final String fullPath = ImageCache.getAbsolutePathCardImage(_id, name);
        final String smallFullPath = ImageCache.getAbsolutePathSmallCardImage(_id, name);

        final File f = new File(fullPath);
        view.setTag(new Integer(_id));

        try {
            // With no full-size image file on disk, the row is cleared and no load or overlay is
            // attempted.
            if (f.exists()) {
                Log.d(TAG, "Loading card ->" + fullPath);

                ImageView imageView = (ImageView) view.findViewById(R.id.coupon_image_blurred);
                imageView.setTag(smallFullPath);

                // Rows bound during scrolling are ones just scrolled into view, so only they get
                // the fade.
                if (isScrolling) {
                    Log.d(TAG, "Load image with fade effect");
                    loadCardImage(view, name, _id, true);
                } else {
                    Log.d(TAG, "Load image with without fade effect");
                    loadCardImage(view, name, _id, false);
                }

                // Rows are recycled, so the overlay follows the card id rather than a view.
                // Example: long-press card 7, scroll it away and back; its new row gets the saved
                // blurred bitmap and becomes blurredView.
                if (_id == blurredViewId) {

                    BitmapDrawable bitmapBlurredDrawable = new BitmapDrawable(getResources(), bitmapBlurred);
                    imageView.setImageDrawable(bitmapBlurredDrawable);

                    blurredView = view.findViewById(R.id.blurred_content);
                    blurredView.setVisibility(View.VISIBLE);
                    // A row closed by a fade-out keeps alpha 0.
                    blurredView.setAlpha(1.0f);
                    view.findViewById(R.id.button_content).setVisibility(View.VISIBLE);
                    // The buttons act on this row's card, not on the card the row showed before.
                    configureEvent(blurredView, Util.buildCard(getActivity(), _id));

                    // The edit button appears only for templates CardHelper.canEdit accepts; it is
                    // reset either way because the row may have shown another template before.
                    if (!CardHelper.canEdit(templateName)) {
                        view.findViewById(R.id.edit_button).setVisibility(View.GONE);
                    } else {
                        view.findViewById(R.id.edit_button).setVisibility(View.VISIBLE);
                    }

                } else {
                    // Any other card's row loses the blurred drawable and overlay, which a reused
                    // view may still carry.
                    imageView.setImageDrawable(null);
                    view.findViewById(R.id.button_content).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.blurred_content).setVisibility(View.INVISIBLE);
                }

            } else {
                Log.i(TAG, "File not found :" + fullPath);
                // A recycled row shows neither the previous card's image nor its overlay.
                ((ImageView) view.findViewById(R.id.coupon_image)).setImageDrawable(null);
                view.findViewById(R.id.button_content).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.blurred_content).setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return true;
    }


    /**
     * Opens the overlay on the pressed row: the previous overlay is hidden at once without
     * animation, and the row's small image is decoded, blurred with radius 45 and faded in over
     * ANIMATION_TIME. Returning true consumes the long press, so no click follows it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, final long id) {
        Log.d(TAG, "onItemLongClick....");

        try {

            if ((objectAnimatorOut != null && objectAnimatorOut.isRunning())
                    ||
                    (objectAnimatorIn != null && objectAnimatorIn.isRunning())) {

                Log.d(TAG, "ObjectAnimator running!!!");
                return true;
            }

            final ImageView imageView = (ImageView) view.findViewById(R.id.coupon_image_blurred);
            final View blurredView = view.findViewById(R.id.blurred_content);

            if (this.blurredView != null) {
                this.blurredView.findViewById(R.id.button_content).setVisibility(View.INVISIBLE);
                this.blurredView.setVisibility(View.INVISIBLE);
                this.blurredView = null;
                this.blurredViewId = -1;
            }

            Log.d(TAG, "Blurring image...");

            // The tag set during binding is the small image path; a non-string tag stops the long
            // press without opening anything.
            String fullPath = null;
            try {
                fullPath = (String) imageView.getTag();
            } catch (Exception e) {
                Log.d(TAG, e.getMessage(), e);
                return true;
            }

            Log.d(TAG, "Loading card:" + fullPath);

            Bitmap bitmap = BitmapFactory.decodeFile(fullPath);
            if (bitmap != null) {
                bitmapBlurred = Images.blur(bitmap, 45);
                bitmap.recycle();

                BitmapDrawable d = new BitmapDrawable(getResources(), bitmapBlurred);
                imageView.setImageDrawable(d);
                blurredView.setVisibility(View.VISIBLE);
                AppEventHelper.triggerWaterMarkShowMyCardActions();

                objectAnimatorIn = ObjectAnimator.ofFloat(blurredView, "alpha", 0.0f, 1.0f);
                objectAnimatorIn.setDuration(ANIMATION_TIME);
                objectAnimatorIn.addListener(new ObjectAnimator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animator) {
                        blurredView.findViewById(R.id.button_content).setVisibility(View.VISIBLE);
                        // The card is built when the fade-in starts, from the cursor row at the
                        // pressed position, so the buttons act on that card.
                        Cursor cursor = (Cursor) MyCardsFragment.this.listView.getItemAtPosition(position);
                        int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                        Card card = Util.buildCard(getActivity(), _id);
                        configureEvent(blurredView, card);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        Log.d(TAG, "Animation end!");
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        Log.d(TAG, "Animation onAnimationCancel!");
                    }


                    @Override
                    public void onAnimationRepeat(Animator animator) {
                        Log.d(TAG, "Animation onAnimationRepeat!");
                    }

                });

                objectAnimatorIn.start();


                // Stored so that buildViewValue can restore this overlay when the row is recycled;
                // id is the row id, which comes from the _id column.
                this.blurredView = blurredView;
                this.blurredViewId = id;
            } else {
                Log.d(TAG, "Blurred image problem");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // Leaves no card id recorded when anything above throws.
            this.blurredViewId = -1l;
        }
        return true;
    }

    /**
     * Tells single from double taps. Example: tap at t sets the counter to 1 and posts a runnable
     * for t+250; a second tap at t+100 makes it 2, opens the detail and resets it to 0, so the
     * runnable finds 0 and does nothing.
     */
    private void handleClick(AdapterView<?> parent, View view, int position, long id) {
        clickCounter++;

        // Posts from the UI thread, so the runnable later runs on the same thread and races with
        // no other tap.
        Handler h = new Handler();
        SingleHandlerRunnable singleHandler = new SingleHandlerRunnable(parent, view, position, id);

        if ((clickCounter) == 1) {
            singleClickTime = System.currentTimeMillis();
            singleHandler.clickTime = singleClickTime;
            h.postDelayed(singleHandler, 250);
        } else if ((clickCounter) == 2) {
            handleDoubleItemClick(parent, view, position, id);
            this.clickCounter = 0;
        }
    }

    /**
     * Holds the arguments of a first tap plus the time it was posted, so a runnable from an
     * earlier tap sequence cannot act for a newer one.
     */
    class SingleHandlerRunnable implements Runnable {

        AdapterView<?> parent;
        View view;
        int position;
        long id;
        long clickTime;

        SingleHandlerRunnable(AdapterView<?> parent, View view,
                              int position, long id) {
            this.parent = parent;
            this.view = view;
            this.position = position;
            this.id = id;
        }

        @Override
        public void run() {
            // Counter 1 means no second tap came; the time match means this runnable belongs to
            // the current first tap and not to a finished sequence.
            if ((clickCounter == 1) && (clickTime == singleClickTime)) {
                singleClickTime = 0;
                clickCounter = 0;
                handleSingleItemClick(parent, view, position, id);
            }
        }
    }

    /**
     * Closes the open overlay with a fade-out over ANIMATION_TIME and hides its buttons when the
     * fade ends. Taps are ignored while a fade-out runs, and with no overlay open nothing happens.
     */
    public void handleSingleItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "handleSingleItemClick!");

        if (this.objectAnimatorOut != null && this.objectAnimatorOut.isRunning()) {
            Log.d(TAG, "ObjectAnimator running!!!");
            return;
        }

        if (blurredView != null) {
            Log.d(TAG, "blurredCard != null");

            // Captured because the blurredView field is cleared right after the animation starts,
            // long before onAnimationEnd runs.
            final View oldBlurredView = blurredView;

            objectAnimatorOut = ObjectAnimator.ofFloat(blurredView, "alpha", 1.0f, 0.0f);
            objectAnimatorOut.setDuration(ANIMATION_TIME);
            objectAnimatorOut.addListener(new ObjectAnimator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animator) {
                    Log.d(TAG, "objectAnimatorOut Init->onAnimationStart");
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    Log.d(TAG, "OldBlurredView hidden");
                    if (oldBlurredView != null) {
                        oldBlurredView.findViewById(R.id.button_content).setVisibility(View.INVISIBLE);
                    } else {
                        Log.d(TAG, "oldBlurredView is null");
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    Log.d(TAG, "OldBlurredView animation canceled");
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            objectAnimatorOut.start();

            // Cleared at once rather than at the end of the fade, so a bind during the fade will
            // not restore the overlay being closed.
            blurredView = null;
            blurredViewId = -1;
        }
    }


    /**
     * Loads the card with the row id asynchronously and, in the callback, adds its detail fragment
     * over the drawer container with a fade.
     */
    public void handleDoubleItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "handleDoubleItemClick!");

        ModelHelper.asyncCardRescue(id, new ModelHelper.OnFinishQueryCallback<Card>() {
            @Override
            public void call(Card result) {
                CardDetailFragment editUserCardFragment = new CardDetailFragment(result);
                FragmentHelper.add(FragmentHelper.AddingOpt.FADE, getActivity(), R.id.drawer_container_fragment,
                        editUserCardFragment, CardDetailFragment.class.getName());
            }

        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        handleClick(parent, view, position, id);
    }

    @Override
    protected void onFinishExitTransition() {
        super.onFinishExitTransition();
    }


    /**
     * Closes the overlay at once without animation, used before the share and edit buttons switch
     * screens.
     */
    private void hideBlurredView() {
        if (blurredView != null) {
            blurredView.findViewById(R.id.button_content).setVisibility(View.INVISIBLE);
            blurredView.setVisibility(View.INVISIBLE);
            blurredView = null;
            blurredViewId = -1;
        }
    }

    /**
     * Wires the overlay's share, edit and delete buttons to the given card. It is called again
     * each time an overlay is shown, because a reused row otherwise keeps listeners for a
     * different card.
     */
    private void configureEvent(View view, final Card card) {
        view.findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBlurredView();
                Bundle args = new Bundle();
                // The card is passed both to the constructor and as the "CARD" argument.
                args.putSerializable("CARD", card);
                ShareCardFragment shareCardFragment = new ShareCardFragment(card);
                shareCardFragment.setArguments(args);
                FragmentHelper.replace(getActivity(), R.id.drawer_container_fragment, shareCardFragment, ShareCardFragment.class.getName());
            }
        });

        view.findViewById(R.id.edit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBlurredView();
                NewCardStepOneFragment newCardStepOneFragment = new NewCardStepOneFragment(card);
                FragmentHelper.replace(getActivity(), R.id.drawer_container_fragment, newCardStepOneFragment, NewCardStepOneFragment.class.getName());
            }
        });

        view.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Deletes by id; when ModelHelper reports completion, the callback clears the
                // overlay state and requests an UPDATE_ALL_TO_CLOUD sync.
                ModelHelper.deleteCard(card.getId(), new ModelHelper.OnFinishCallback() {
                    @Override
                    public void call() {
                        // Clearing here stops the deleted card's id from restoring an overlay on
                        // any later bind.
                        blurredView = null;
                        blurredViewId = -1;
                        SyncMessage syncMessage = new SyncMessage(SyncMessage.SyncType.UPDATE_ALL_TO_CLOUD);
                        SyncHelper.triggerRequiredSync(syncMessage);
                    }
                });
            }
        });
    }


    /**
     * swapCursor hands back the old cursor without closing it; the loader owns its cursors and
     * closes them itself.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        simpleCursorAdapter.swapCursor(data);

    }


    /**
     * Drops the adapter's reference before the loader closes the cursor it supplied.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        simpleCursorAdapter.swapCursor(null);
    }


    /**
     * Queries cards whose phoneOwner and cardOwner both equal userKey, sorted by name. The status
     * test admits NULL explicitly because in SQL a NULL status never satisfies != 'deleted'; a
     * NULL row is kept and a "deleted" row dropped.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

        String selection = "phoneOwner=? AND cardOwner=? AND ([status] is null or [status] !=?) ";
        String[] args = new String[]{userKey, userKey, "deleted"};

        return new CursorLoader(this.getActivity(), Schema.Card.CONTENT_URI, projection, selection, args,
                "name ASC");
    }

	/**
	 * The page identifier is this class's canonical name.
	 */
	@Override
	public String getPageName() {
		return MyCardsFragment.class.getCanonicalName();
	}

}
