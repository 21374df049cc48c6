/*
 * Lists the active coupons from CouponManager and lets a long press reveal a blurred overlay with
 * a delete button on one row. The adapter is rebuilt in onResume and again after a delete, and
 * newCouponReceived swaps fresh data into the existing adapter when a broadcast arrives. Three
 * fields, blurredView, blurredViewId and bitmapBlurred, track the single revealed row. Because
 * list rows are recycled, getView reapplies the overlay to whichever position matches
 * blurredViewId. Taps are split into single and double clicks with a 250 ms delay, and a single
 * tap fades the overlay out again.
 */
package com.velrero.ecardflow.views.impl;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soltevex.logger.Log;
import com.soltevex.storage.IStorage;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.CouponManager;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.dto.Coupon;
import com.velrero.ecardflow.util.Images;
import com.velrero.ecardflow.views.AbstractPage;
import com.velrero.ecardflow.views.IMyCouponsView;
import com.parse.ParseUser;

import java.util.List;

public class MyCouponsFragment extends AbstractPage implements IMyCouponsView, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private final static String TAG = MyCouponsFragment.class.getName();
    private ListView listView;
    private CouponsAdapter couponsAdapter;
    private Handler handler = new Handler();
    /**
     * Number of taps in the current click window; it resets to 0 when a single or double click is
     * resolved.
     */
    private long clickCounter = 0L;
    /**
     * Time of the first tap in a window; it identifies which posted SingleHandlerRunnable is still
     * current.
     */
    private long singleClickTime = 0L;
    /**
     * Object id of the current Parse user, read in onCreateView.
     */
    private String userKey = null;
    /**
     * The overlay view of the revealed row, or null when nothing is revealed.
     */
    private View blurredView = null;
    private Bitmap bitmapBlurred;
    /**
     * List position of the revealed row, or -1 when none; getView compares each position against
     * it.
     */
    private long blurredViewId = -1;
    /**
     * The fade-out and fade-in animators are checked so that taps and long presses are ignored
     * while either one is running.
     */
    private ObjectAnimator objectAnimatorOut = null;
    private ObjectAnimator objectAnimatorIn = null;
    private final int ANIMATION_TIME = 350;
    /**
     * Replaces the list that the current adapter's getView reads and asks it to redraw; it does
     * nothing before onResume has created an adapter.
     */
    private final BroadcastReceiver newCouponReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Init -> newCouponReceived:handlerSplash");
            if (couponsAdapter != null) {
                CouponManager couponManager = CouponManager.getInstance();
                couponsAdapter.setData(couponManager.getActiveCoupons());
                couponsAdapter.notifyDataSetChanged();
            }
        }
    };

    private IStorage storage;

    public MyCouponsFragment() {
        super();
        this.storage = Application.getInstance().getLocalStorage();
        Log.i(TAG, "MyCouponsFragment Construct");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
        Log.i(TAG, "onActivityCreated");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        // Requires a logged-in Parse user, because getCurrentUser() is dereferenced directly.
        userKey = ParseUser.getCurrentUser().getObjectId();
        View root = inflater.inflate(R.layout.v2_my_coupons, container, false);
        root.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        setTitle(getString(R.string.v2_my_coupons_title));
        listView = (ListView) root.findViewById(R.id.my_coupons);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        View emptyView = root.findViewById(R.id.emptyView);
        emptyView.setVisibility(View.VISIBLE);
        // The list shows emptyView whenever its adapter has no items.
        listView.setEmptyView(emptyView);


        CouponManager couponManager = CouponManager.getInstance();

        // Here the coupons are only counted for the log; the adapter itself is built in onResume.
        List<Coupon> coupons = couponManager.getActiveCoupons();
        Log.i(TAG, "Number of coupons:" + coupons.size());

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        CouponManager couponManager = CouponManager.getInstance();

        // A fresh adapter on every resume means changes CouponManager made while the page was away
        // show up when it returns.
        this.couponsAdapter = new CouponsAdapter(Application.getInstance(),
                R.layout.v2_mycoupon_view,
                couponManager.getActiveCoupons());
        listView.setAdapter(couponsAdapter);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
        Log.d(TAG, "onItemLongClick....");
        try {

            if (objectAnimatorOut != null && objectAnimatorOut.isRunning() || objectAnimatorIn != null && objectAnimatorIn.isRunning()) {
                Log.d(TAG, "ObjectAnimator running!!!");
            } else {
                ImageView imgCouponBlurred = (ImageView) view.findViewById(R.id.coupon_image_blurred);


                final View myBlurredView = view.findViewById(R.id.blurred_content);
                if (blurredView != null) {
                    blurredView.findViewById(R.id.button_content).setVisibility(View.INVISIBLE);
                    blurredView.setVisibility(View.INVISIBLE);
                    blurredView = null;
                    blurredViewId = -1;
                }

                Log.d(TAG, "Blurring image...");


                final Coupon coupon = couponsAdapter.getItem(position);
                // If getGraphic returns null, reading its length throws, and the catch below logs
                // it and clears blurredViewId.
                byte[] imageBytes = coupon.getGraphic();
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                if (bitmap == null) {
                    Log.d(TAG, "Blurred image problem");
                } else {

                    bitmapBlurred = Images.blur(bitmap, 45);
                    bitmap.recycle();

                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmapBlurred);

                    imgCouponBlurred.setImageDrawable(bitmapDrawable);
                    myBlurredView.setVisibility(View.VISIBLE);

                    objectAnimatorIn = ObjectAnimator.ofFloat(myBlurredView, "alpha", 0f, 1f);
                    objectAnimatorIn.setDuration(ANIMATION_TIME);
                    objectAnimatorIn.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            // The delete button is shown and wired when the fade starts, so it can
                            // be used during the 350 ms animation.
                            myBlurredView.findViewById(R.id.button_content).setVisibility(View.VISIBLE);
                            configureEvent(myBlurredView, coupon);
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

                    blurredView = myBlurredView;
                    // Recording the position lets getView redraw the overlay when this row is
                    // rebound.
                    blurredViewId = position;

                }

            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            blurredViewId = -1;

        }
        return true;
    }

    /**
     * Example: a first tap sets clickCounter to 1 and posts a runnable stamped with time T for 250
     * ms later. If a second tap comes within that window, clickCounter reaches 2, the double-click
     * handler runs and the counter resets to 0, so the runnable later finds 0 and does nothing.
     * With no second tap, the runnable finds 1 and time T and handles a single click. The local
     * Handler hides the field of the same name.
     */
    private void handleClick(AdapterView<?> parent, View view, int position, long id) {
        clickCounter++;
        Handler handler = new Handler();
        final SingleHandlerRunnable singleHandler = new SingleHandlerRunnable(parent, view, position, id);

        if (clickCounter == 1) {
            singleClickTime = System.currentTimeMillis();
            singleHandler.clickTime = singleClickTime;
            // Wait for a possible second click before handling a single click
            handler.postDelayed(singleHandler, 250);

        } else if (clickCounter == 2) {
            handleDoubleItemClick(parent, view, position, id);
            clickCounter = 0;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        handleClick(parent, view, position, id);
    }

    private static class CouponHolder {
        ImageView graphic;
        TextView txtTitle;

    }

    class SingleHandlerRunnable implements Runnable {

        AdapterView<?> parent;
        View view;
        int position;
        long id;
        long clickTime;

        SingleHandlerRunnable(AdapterView<?> parent, View view, int position, long id) {
            this.parent = parent;
            this.view = view;
            this.position = position;
            this.id = id;

        }

        @Override
        public void run() {
            // Both checks must match, so a runnable from an earlier window cannot fire after a
            // newer first tap has restarted the sequence.
            if (clickCounter == 1 && clickTime == singleClickTime) {
                singleClickTime = 0;
                clickCounter = 0;
                handleSingleItemClick(parent, view, position, id);
            }
        }

    }

    /**
     * Fades the revealed overlay out unless a fade-out is already running. The alpha goes to 0
     * while the view stays VISIBLE, and its buttons are hidden when the fade ends.
     */
    public void handleSingleItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        Log.d(TAG, "handleSingleItemClick!");
        if (objectAnimatorOut != null && objectAnimatorOut.isRunning()) {
            Log.d(TAG, "ObjectAnimator running!!!");
        } else {

            if (blurredView != null) {

                Log.d(TAG, "blurredCard != null");

                //oculta el view que estaba borroneado
                final View oldBlurredView = blurredView;
                objectAnimatorOut = ObjectAnimator.ofFloat(blurredView, "alpha", 1f, 0f);
                objectAnimatorOut.setDuration(ANIMATION_TIME);
                objectAnimatorOut.addListener(new Animator.AnimatorListener() {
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
                // State is cleared at once rather than at the end of the fade, so getView stops
                // drawing the overlay for this position straight away.
                blurredView = null;
                blurredViewId = -1;
            }
        }
    }

    /**
     * A double tap is only logged.
     */
    public void handleDoubleItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        Log.d(TAG, "handleDoubleItemClick!");
    }



    /**
     * Wires the overlay's delete button to this coupon. A tap deletes it through CouponManager,
     * clears the overlay state, recycles the blurred bitmap, and installs a new adapter over the
     * remaining active coupons.
     */
    private void configureEvent(final View view, final Coupon coupon) {


        View buttonDelete = view.findViewById(R.id.delete_button);

        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CouponManager couponManager = CouponManager.getInstance();

                couponManager.deleteCoupon(coupon);
                List<Coupon> coupons = couponManager.getActiveCoupons();
                blurredView = null;
                blurredViewId = -1;

                if (bitmapBlurred != null) {
                    // blurredViewId is already -1 at this point, so the new adapter never draws
                    // the recycled bitmap.
                    bitmapBlurred.recycle();
                }

                couponsAdapter = new CouponsAdapter(Application.getInstance(),
                        R.layout.v2_mycoupon_view,
                        coupons);
                listView.setAdapter(couponsAdapter);


            }
        });


    }

    @Override
    protected void onFinishExitTransition() {
        super.onFinishExitTransition();
    }

    @Override
    public String getPageName() {
        // The page name is the fragment's canonical class name.
        return MyCouponsFragment.class.getCanonicalName();
    }


    /**
     * Row views are recycled through a CouponHolder stored in each row's tag; the overlay state
     * lives in the outer fragment's fields.
     */
    private class CouponsAdapter extends ArrayAdapter<Coupon> {


        private int layoutResourceId;
        private Context context;
        /**
         * The list getView reads from; setData replaces it without touching the list passed to the
         * ArrayAdapter constructor.
         */
        List<Coupon> data = null;


        public CouponsAdapter(Context context, int resource, List<Coupon> data) {
            super(context, resource, data);
            this.layoutResourceId = resource;
            this.context = context;
            this.data = data;
        }

        public void setData(List<Coupon> data) {
            this.data = data;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            CouponHolder holder = null;

            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(layoutResourceId, parent, false);

                holder = new CouponHolder();

                holder.graphic = (ImageView) row.findViewById(R.id.coupon_image);
                holder.txtTitle = (TextView) row.findViewById(R.id.coupon_title);
                row.setTag(holder);

            } else {
                holder = (CouponHolder) row.getTag();
            }

            final Coupon coupon = data.get(position);

            // coupon Title
            holder.txtTitle.setText(coupon.getTitle());



            // An int position is compared against the long blurredViewId, so -1 never matches a
            // real row. The overlay, visible buttons and delete handler are reapplied, and
            // blurredView is pointed at this row's view.
            if (position == blurredViewId) {

                BitmapDrawable bitmapBlurredDrawable = new BitmapDrawable(getResources(), bitmapBlurred);

                ImageView imgCouponBlurred = (ImageView) row.findViewById(R.id.coupon_image_blurred);
                imgCouponBlurred.setImageDrawable(bitmapBlurredDrawable);
                blurredView = row.findViewById(R.id.blurred_content);
                blurredView.setVisibility(View.VISIBLE);
                row.findViewById(R.id.button_content).setVisibility(View.VISIBLE);
                // The delete button acts on this row's coupon, not on the one it showed before.
                configureEvent(blurredView, coupon);

            } else {
                // The old drawable is cleared first so that a recycled row whose coupon has no
                // graphic does not keep showing the previous coupon's image.
                holder.graphic.setImageDrawable(null);

                //oculta el view que estaba borroneado
                row.findViewById(R.id.button_content).setVisibility(View.INVISIBLE);
                // The overlay is hidden on rows other than the revealed one, since a recycled row
                // may have shown the overlay before.
                row.findViewById(R.id.blurred_content).setVisibility(View.INVISIBLE);


                // coupon image
                if (coupon.getGraphic() != null) {
                    byte[] imageBytes = coupon.getGraphic();
                    // The graphic is decoded again on every bind; no decoded bitmap is cached.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);

                    holder.graphic.setImageDrawable(bitmapDrawable);
                }

            }

            return row;
        }
    }


}
