/*
 * Shows one card's details. The constructor stores the card through the page base class and gets
 * the shared bitmap manager, then onCreateView inflates the layout, loads the card image
 * asynchronously and fills one text row per contact field. Rows with a null or empty value are
 * hidden, and tapping the address, phone, email or web row opens the matching action through
 * IntentUtils. A double tap anywhere on the root view is caught by a gesture detector and, after a
 * short delay, clears the fragments above the base screen through FragmentHelper.
 */
package com.velrero.ecardflow.views.impl;

import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltevex.logger.Log;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.FragmentHelper;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.system.BitmapManager;
import com.velrero.ecardflow.util.ImageCache;
import com.velrero.ecardflow.util.IntentUtils;
import com.velrero.ecardflow.views.AbstractPage;

public class CardDetailFragment extends AbstractPage<Card> {
    private static final String TAG = CardDetailFragment.class.getName();

    private BitmapManager bitmapManager;
    /**
     * Created when the fragment is constructed, so its runnables run on that thread's looper.
     */
    private Handler handler = new Handler();
    private GestureDetector gestureDetector;

    /**
     * With the no-argument form the page has no card, and onCreateView then returns the bare
     * layout.
     */
    public CardDetailFragment() {
        super();
        init();
    }

    public CardDetailFragment(Card card) {
        super(card);
        init();
    }


    /**
     * Both constructors run this, so the bitmap manager is ready before any view is built. It is
     * obtained with the application context, not an activity.
     */
    private void init() {
        bitmapManager = BitmapManager.getInstance(Application.getInstance());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        MyGestureListener myGestureListener = new MyGestureListener();
        // One listener serves both the single-tap and double-tap callbacks. Only onDoubleTap is
        // overridden, so other gestures keep the default no-op behavior.
        gestureDetector = new GestureDetector(getActivity(), myGestureListener);
        gestureDetector.setOnDoubleTapListener(myGestureListener);

        View view = inflater.inflate(R.layout.v2_card_detail, container, false);
        //doble click en la vista raiz
        view.findViewById(R.id.root_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        // Giving the root a click listener makes it clickable, so it claims the touch sequence
        // even when the detector returns false for the first down event. The later events needed
        // to recognize a double tap then still arrive at the touch listener.
        view.findViewById(R.id.root_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //dummy
            }
        });
        // Without a card nothing below can be filled, so the layout is returned with its default
        // contents.
        if (getViewData() == null) {
            return view;
        }
        // The image path is built from the card's id and name. The bitmap manager fills
        // coupon_image later, so the view is returned before the image is ready.
        String fullPath = ImageCache.getAbsolutePathCardImage(getViewData().getId(), getViewData().getName());
        ImageView imageView = (ImageView) view.findViewById(R.id.coupon_image);
        bitmapManager.asyncBitmapLoader(fullPath, imageView, this, true);

        //----------------------------------------  DATOS --------------------------------------
        //NOMBRE _COMPANY
        TextView textView = (TextView) view.findViewById(R.id.card_company);
        // Every row follows the same rule: it shows its text only when the value is non-null and
        // non-empty, and is otherwise set to GONE so it takes no space in the layout.
        if (getViewData().getCompany() != null && !getViewData().getCompany().isEmpty())
            textView.setText(getViewData().getCompany());
        else
            textView.setVisibility(View.GONE);

        //ROL
        textView = (TextView) view.findViewById(R.id.card_info);
        if (getViewData().getRole() != null && !getViewData().getRole().isEmpty())
            textView.setText(getViewData().getRole());
        else
            textView.setVisibility(View.GONE);

        //DIRECCION
        textView = (TextView) view.findViewById(R.id.card_address);
        if (getViewData().getAddress() != null && !getViewData().getAddress().isEmpty()) {
            textView.setText(getViewData().getAddress());
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The address is read again at tap time, so the click uses the card data held
                    // then rather than a value captured when the view was built.
                    IntentUtils.MapTo(getActivity(), getViewData().getAddress());
                }
            });
        } else
            textView.setVisibility(View.GONE);

        //TELEFONO
        textView = (TextView) view.findViewById(R.id.card_phone);
        if (getViewData().getPhone() != null && !getViewData().getPhone().isEmpty()) {
            textView.setText(getViewData().getPhone());
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentUtils.CallTo(getActivity(), getViewData().getPhone());
                }
            });
        } else
            textView.setVisibility(View.GONE);

        //EMAIL
        textView = (TextView) view.findViewById(R.id.card_email);
        if (getViewData().getEmail() != null && !getViewData().getEmail().isEmpty()) {
            textView.setText(getViewData().getEmail());
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentUtils.EmailTo(getActivity(), getViewData().getEmail());
                }
            });
        } else
            textView.setVisibility(View.GONE);

        //WWW
        textView = (TextView) view.findViewById(R.id.card_www);
        if (getViewData().getWebSite() != null && !getViewData().getWebSite().isEmpty()) {
            textView.setText(getViewData().getWebSite());
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentUtils.BrowseTo(getActivity(), getViewData().getWebSite());
                }
            });
        } else
            textView.setVisibility(View.GONE);

        //FACEBOOK
        textView = (TextView) view.findViewById(R.id.card_facebook);
        // The social rows only display their text and get no tap action.
        if (getViewData().getFacebook() != null && !getViewData().getFacebook().isEmpty()) {
            textView.setText(getViewData().getFacebook());
        } else
            textView.setVisibility(View.GONE);

        //TWITTER
        textView = (TextView) view.findViewById(R.id.card_twitter);
        if (getViewData().getTwitter() != null && !getViewData().getTwitter().isEmpty()) {
            textView.setText(getViewData().getTwitter());
        } else
            textView.setVisibility(View.GONE);
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d(TAG, "onDoubleTap:" + e.toString());
            // The clear runs 100 ms after the double tap, outside the touch callback that is still
            // dispatching the event. Returning true marks the double tap as consumed.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FragmentHelper.clearTop(getActivity());
                }
            }, 100);
            return true;
        }

    }
}
