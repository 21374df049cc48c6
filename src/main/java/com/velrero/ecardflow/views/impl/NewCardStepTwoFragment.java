/*
 * Second page of a card-creation wizard: it shows the card's stored person picture and logo as
 * circular images and lets the user replace either one through a gallery pick followed by a crop.
 * Taps on the two images open the gallery, and onActivityResult turns each gallery result into a
 * crop request and each crop result into both the image view and the card held as view data. The
 * continue button only forwards to NewCardStepTwoPresenter. moveToNextStep, createNextStepPage,
 * getCard and saveCorporateCard are the INewCardStepTwoPageView methods that the presenter can
 * reach through the reference passed to it in init. Both constructors call init, so the presenter
 * and template cache exist however the fragment is built.
 */
package com.velrero.ecardflow.views.impl;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.soltevex.logger.Log;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.FragmentHelper;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.cloud.Schema;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.helper.AppEventHelper;
import com.velrero.ecardflow.helper.CardMakerHelper;
import com.velrero.ecardflow.helper.ModelHelper;
import com.velrero.ecardflow.helper.WaterMarkHelper;
import com.velrero.ecardflow.presenter.NewCardStepTwoPresenter;
import com.velrero.ecardflow.system.BitmapManager;
import com.velrero.ecardflow.system.TemplateCache;
import com.velrero.ecardflow.util.Gallery;
import com.velrero.ecardflow.util.ImageCache;
import com.velrero.ecardflow.util.Images;
import com.velrero.ecardflow.views.AbstractPage;
import com.velrero.ecardflow.views.INewCardStepTwoPageView;
import com.velrero.ecardflow.views.IPageView;

public class NewCardStepTwoFragment extends AbstractPage<Card> implements INewCardStepTwoPageView, View.OnClickListener {
    private static final String TAG = NewCardStepTwoFragment.class.getName();

    /**
     * Request codes are distinct powers of two, and each gallery code has a matching crop code (2
     * leads to 8, 4 leads to 16). onActivityResult switches on them to learn which image and which
     * step a result belongs to.
     */
    private static final int REQUEST_GALLERY_PERSON = 2;
    private static final int REQUEST_CROP_PERSON = 8;
    private static final int REQUEST_GALLERY_LOGO = 4;
    private static final int REQUEST_CROP_LOGO = 16;

    private NewCardStepTwoPresenter newCardStepTwoPresenter;
    private TemplateCache templateCache = null;

    public NewCardStepTwoFragment() {
        init();
    }

    public NewCardStepTwoFragment(Card card) {
        super(card);
        init();
    }

    /**
     * Builds the presenter with this fragment as its view and fetches the TemplateCache instance
     * for the application context. Both constructors call this, so the fields are set whether or
     * not a card is supplied.
     */
    private void init() {
        this.newCardStepTwoPresenter = new NewCardStepTwoPresenter(this);
        templateCache = TemplateCache.getInstance(Application.getInstance());
    }

    /**
     * Fills the two image views from the card's stored picture and logo bytes, decoding each one
     * and cropping it to a circle. With no card, or with a null byte array, that view keeps its
     * layout default.
     */
    private void loadViewWithCardData(View view) {
        if (getViewData() != null) {
            byte[] img = getViewData().getPicture();
            ImageView imageView = (ImageView) view.findViewById(R.id.person_image);
            if (img != null) {
                Drawable drawable = new BitmapDrawable(getResources(), Images.circularCrop(BitmapFactory.decodeByteArray(img, 0, img.length)));
                imageView.setImageDrawable(drawable);
            }

            img = getViewData().getLogo();
            ImageView logoImageView = (ImageView) view.findViewById(R.id.logo_image);
            if (img != null) {
                Drawable drawable = new BitmapDrawable(getResources(), Images.circularCrop(BitmapFactory.decodeByteArray(img, 0, img.length)));
                logoImageView.setImageDrawable(drawable);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.v2_new_card_wizard_02, container, false);

        // Both images share this fragment's onClick, which tells them apart by view id.
        v.findViewById(R.id.person_image).setOnClickListener(this);
        v.findViewById(R.id.logo_image).setOnClickListener(this);

        v.findViewById(R.id.create_new_card_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newCardStepTwoPresenter.onContinue();
            }
        });

        // Runs after the listeners are set, so images already on the card show as soon as the view
        // is built.
        loadViewWithCardData(v);

        return v;
    }

    @Override
    public void moveToNextStep(IPageView iPageView) {
        // The argument is cast to Fragment and its class name becomes the tag, so it must be a
        // Fragment as well as an IPageView. The assert only fires when assertions are enabled.
        assert iPageView != null;
        FragmentHelper.replace(getActivity(), R.id.drawer_container_fragment, (Fragment) iPageView, iPageView.getClass().getName());
    }

    @Override
    public Card getCard() {
        return getViewData();
    }

    @Override
    public void saveCorporateCard() {
        // Saves the card first; the graphic rebuild and the wizard clearing happen only when
        // ModelHelper invokes the finish callback.
        ModelHelper.saveUpdatedCard(getViewData(), new ModelHelper.OnFinishCallback() {
            @Override
            public void call() {
                // Graphic building and bitmap reload run off the main thread. onPostExecute runs
                // on the main thread after that work returns, so observers of the card content URI
                // are told of the change only once the reload has been done.
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        Log.i(TAG, "Updating card image!");
                        CardMakerHelper.asyncBuildGraphic(Application.getInstance(), getViewData());
                        BitmapManager bitmapManager = BitmapManager.getInstance(Application.getInstance());
                        // Reloads, through BitmapManager, the bitmap stored at the card's image
                        // path.
                        String image = ImageCache.getAbsolutePathCardImage(getViewData());
                        bitmapManager.reload(image);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        Application.getInstance().getContentResolver().notifyChange(Schema.Card.CONTENT_URI, null);
                    }
                }.execute();

                // Runs right after execute, without waiting for the task, and clears fragments by
                // the step-one tag. The background work uses the application context and does not
                // need this activity.
                FragmentHelper.clearAt(getActivity(), NewCardStepOneFragment.class.getName());
            }
        });
    }

    @Override
    public IPageView createNextStepPage() {
        // The next page receives the same Card instance, so the picture and logo set here carry
        // forward.
        return new NewCardStepThreeFragment(getViewData());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "Register handler ");
        // Both watermark helpers run on every resume, including the return from the gallery and
        // crop screens.
        WaterMarkHelper.showWaterMarkPictureImagesSelection(getActivity());
        WaterMarkHelper.showWaterMarkLogoImagesSelection(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.person_image:
                // The watermark event fires before the gallery opens, and the pick comes back to
                // onActivityResult under REQUEST_GALLERY_PERSON.
                AppEventHelper.triggerWaterMarkShowPictureSelection();
                Gallery.startGallery(this, REQUEST_GALLERY_PERSON);
                break;

            case R.id.logo_image:
                AppEventHelper.triggerWaterMarkShowLogoSelection();
                Gallery.startGallery(this, REQUEST_GALLERY_LOGO);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "Init -> onActivityResult()");

        String path;
        View v;
        // Cancelled or failed results are ignored. So is any result that arrives while there is no
        // view, and in that case a cropped image is not stored on the card either.
        if (resultCode == Activity.RESULT_OK) {
            if ((v = getView()) == null) return;

            switch (requestCode) {
                case REQUEST_GALLERY_PERSON:
                    Log.d(TAG, "REQUEST_GALLERY_PERSON");
                    // The picked URI is resolved to a file path and handed to the crop screen,
                    // whose result returns under the matching crop code.
                    path = Gallery.getImagePath(getActivity(), data.getData());
                    Gallery.startCrop(this, path, REQUEST_CROP_PERSON);
                    break;


                case REQUEST_GALLERY_LOGO:
                    Log.d(TAG, "REQUEST_GALLERY_LOGO");
                    path = Gallery.getImagePath(getActivity(), data.getData());
                    Gallery.startCrop(this, path, REQUEST_CROP_LOGO);
                    break;

                case REQUEST_CROP_PERSON:
                    Log.d(TAG, "REQUEST_CROP_PERSON");
                    // The crop result carries the image as a byte array in the "data" extra. The
                    // raw bytes go to the card, and only the displayed copy is cropped to a
                    // circle.
                    byte[] photoBytes = data.getByteArrayExtra("data");
                    Bitmap photo = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
                    ImageView imageView = (ImageView) v.findViewById(R.id.person_image);
                    BitmapDrawable bitmapDrawablePerson = new BitmapDrawable(getResources(), Images.circularCrop(photo));
                    imageView.setImageDrawable(bitmapDrawablePerson);
                    getViewData().setPicture(photoBytes);
                    break;

                case REQUEST_CROP_LOGO:
                    Log.d(TAG, "REQUEST_CROP_LOGO");
                    // Same handling as the person crop, but the bytes become the card's logo.
                    byte[] logoBytes = data.getByteArrayExtra("data");
                    Bitmap logo = BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.length);
                    imageView = (ImageView) v.findViewById(R.id.logo_image);
                    BitmapDrawable bitmapDrawableLogo = new BitmapDrawable(getResources(), Images.circularCrop(logo));
                    imageView.setImageDrawable(bitmapDrawableLogo);
                    getViewData().setLogo(logoBytes);
                    break;
            }
        }
    }

    @Override
    public String getPageName() {
        // For this top-level class the canonical name equals the class name used elsewhere as a
        // fragment tag.
        return NewCardStepTwoFragment.class.getCanonicalName();
    }
}
