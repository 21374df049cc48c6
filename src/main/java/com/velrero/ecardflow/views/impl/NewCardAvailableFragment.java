/*
 * Shows a saved card's final page: the card's info and look are drawn over the cached template
 * image, with Facebook and Twitter buttons for sharing it. The card comes from the constructor or,
 * when present, from the CARD argument read in onCreate, which runs before onCreateView reads
 * getViewData. Sharing captures the card body view as a bitmap, halves its size, writes it as a
 * PNG to a private app file, and passes that file's path and the chosen network to a
 * SocialNetworkShareFragment added through FragmentHelper.
 */
package com.velrero.ecardflow.views.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.soltevex.logger.Log;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.FragmentHelper;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.dto.ShareInfo;
import com.velrero.ecardflow.helper.CardMakerHelper;
import com.velrero.ecardflow.system.TemplateCache;
import com.velrero.ecardflow.util.Images;
import com.velrero.ecardflow.views.AbstractPage;
import com.velrero.ecardflow.views.INewCardAvailable;

import java.io.FileOutputStream;

public class NewCardAvailableFragment extends AbstractPage<Card> implements INewCardAvailable {

	private Handler handler = new Handler();

	public NewCardAvailableFragment() {
		super();
		init();
	}

	public NewCardAvailableFragment(Card data) {
		super(data);
		init();
	}

	private void init() {
        // Both constructors call this, so templateCache is set before onCreateView asks it for the
        // template drawable.
        templateCache = TemplateCache.getInstance(Application.getInstance());
	}

	private TemplateCache templateCache;
    private static final String TAG = NewCardAvailableFragment.class.getName();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        // When present, the argument card replaces the constructor card, before onCreateView
        // uses it. It is the copy that survives re-creation of the fragment.
        if (arguments != null && arguments.getSerializable(CARD) != null) {
            setViewData((Card)arguments.getSerializable(CARD));
        }
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    /**
     * Bundle key under which step four's createNextStep stores the card and onCreate reads it
     * back.
     */
    public static final String CARD = "CARD";

	@Override
	protected void onFinishEnterTransition() {
		super.onFinishEnterTransition();
		Log.d(TAG, "Init->onFinishEnterTransition");
		// An id of -1 marks a card that has never been stored; step four uses the same test to
		// choose between a new save and an update. Entering this page with such a card throws, so
		// the page only runs with a stored card.
		if (getViewData().getId() == -1) {
			throw new RuntimeException("WTF!!!!!!!!");

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.v2_new_card_available,
				container, false);

		View facebook = rootView
				.findViewById(R.id.facebook_button);
		facebook.setOnClickListener((new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showShareView(ShareInfo.ShareType.FACEBOOK);
			}
		}));

        View twitter = rootView.findViewById(R.id.twitter_button);
        twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShareView(ShareInfo.ShareType.TWITTER);
            }
        });
        CardMakerHelper.setCardInfo(rootView, getViewData());
        CardMakerHelper.setCardLook(rootView, getViewData());

		Drawable drawable = templateCache.getTemplateDrawable(getViewData().getTemplate());
        ImageView card_background = (ImageView)rootView.findViewById(R.id.card_background);
        card_background.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // When the cache has no drawable for the template, the background keeps whatever the
        // layout gave it and only a debug line is logged.
        if (drawable != null){
            card_background.setImageDrawable(drawable);
        } else {
            Log.d(TAG, "Drawable is null");
        }

		return rootView;
	}

    /**
     * Name of a file in the app's private files directory; every share writes the same name, so
     * only the latest snapshot is kept.
     */
    private static final String CARD_IMAGE_SHARED = "ecardflow.tmp";


    @Override
    public void showShareView(ShareInfo.ShareType type) {
        final ShareInfo shareInfo = new ShareInfo();
        // Only the view_body_body frame is captured. getView must be non-null, so this works only
        // while the page's view exists.
        final FrameLayout view = (FrameLayout) getView().findViewById(R.id.view_body_body);
        final Bitmap bitmap = Images.viewToBitmap(view);
        FileOutputStream fos;
        try {
            fos = getActivity().openFileOutput(CARD_IMAGE_SHARED, Context.MODE_PRIVATE);
            // Both sides are halved with integer division, e.g. 1080x601 becomes 540x300, a
            // quarter of the pixels to encode. The full-size bitmap is recycled right after, so
            // only newB may be used from here on.
            Bitmap newB = Bitmap.createScaledBitmap(bitmap,
                    bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                    true);
            bitmap.recycle();
            // PNG is lossless, so the quality value of 100 does not change the output.
            newB.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            // The path is read only after the stream is closed, so the share page gets a complete
            // file.
            shareInfo.setFilePath(getActivity().getFileStreamPath(CARD_IMAGE_SHARED).getAbsolutePath());
            shareInfo.setType(type);
            SocialNetworkShareFragment shareFragment = new SocialNetworkShareFragment(shareInfo);
            FragmentHelper.add(getActivity(), shareFragment, SocialNetworkShareFragment.class.getName());
            newB.recycle();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

	@Override
	public String getPageName() {
		return NewCardAvailableFragment.class.getCanonicalName();
	}
}
