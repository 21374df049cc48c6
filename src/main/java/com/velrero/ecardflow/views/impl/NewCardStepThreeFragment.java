/*
 * Shows the third card-wizard step, where the user picks a visual template for the card being
 * built and sees the card's text and images laid over it. Templates are read from the shared
 * template cache when the fragment is created, the selected index is restored from the card's
 * stored template name, and each new selection is written back into the card. At rest a static
 * image shows the selected template. During arrow-button or drag slides, three side-by-side image
 * views holding the previous, current and next templates are shown, slid horizontally, and reset
 * when the slide finishes. Leaving the step rebuilds the card image in the background, and
 * continuing hands the same card to step four.
 */
package com.velrero.ecardflow.views.impl;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltevex.logger.Log;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.FragmentHelper;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.dto.Template;
import com.velrero.ecardflow.helper.CardMakerHelper;
import com.velrero.ecardflow.presenter.NewCardStepThreePresenter;
import com.velrero.ecardflow.system.BitmapManager;
import com.velrero.ecardflow.system.FontManager;
import com.velrero.ecardflow.system.TemplateCache;
import com.velrero.ecardflow.util.ImageCache;
import com.velrero.ecardflow.util.Images;
import com.velrero.ecardflow.views.AbstractPage;
import com.velrero.ecardflow.views.INewCardStepThreePageView;
import com.velrero.ecardflow.views.IPageView;

import java.util.List;

/**
 * The page's view data is the Card being edited. Several steps below call getViewData() without a
 * null check, so the card given to the one-argument constructor is needed for the view to work.
 */
public class NewCardStepThreeFragment extends AbstractPage<Card> implements INewCardStepThreePageView {

    private static final String TAG = NewCardStepThreeFragment.class.getName();
    /**
     * Measured width of one template image and of the gap view beside it. Both stay 0 until the
     * delayed layout pass runs, and one carousel step is their sum.
     */
    private float runtimeCardWidth = 0;
    private float runtimeCardSpaceWidth = 0;
    private FrameLayout cardTemplateViewContent;
    /**
     * The three sliding views hold the previous, selected and next templates in that order. They
     * are visible only while a drag or slide is in progress; cardTemplateView is shown instead at
     * rest.
     */
    private ImageView cardTemplateAnimationView00;
    private ImageView cardTemplateAnimationView01;
    private ImageView cardTemplateAnimationView02;
    private ImageView cardTemplateView;
    /**
     * Created with no arguments, so it posts to the looper of the thread that constructs the
     * fragment. It defers slides, the text fade and the layout measurements to a later turn of
     * that loop.
     */
    private Handler handler = new Handler();
    /**
     * Index into cardTemplates of the template shown at rest; the arrow buttons only change it
     * when a neighbour exists.
     */
    private int cardTemplateSelectedIndex = 0;
    /**
     * Size of the list minus one. It is 0 for a single template, which is why a lone template
     * takes the last-template branch when the view is built.
     */
    private int cardTemplateMaxIndex = 0;
    private NewCardStepThreePresenter newCardStepThreePresenter;
    private TemplateCache templateCache;
    /**
     * Set during a drag when the finger pulls right on the first template or left on the last one.
     * On release either flag makes the views spring back instead of sliding to a neighbour.
     */
    private boolean onLeftFeedback = false;
    private boolean onRightFeedback = false;
    /**
     * Rest translations of the three sliding views inside the wide content frame. They are
     * computed once the layout is measured and reapplied after every slide.
     */
    private float initialPositionCardOne = 0;
    private float initialPositionCardTwo = 0;
    private float initialPositionCardThree = 0;
    private List<Template> cardTemplates;

    public NewCardStepThreeFragment() {
    }

    public NewCardStepThreeFragment(Card card) {
        super(card);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    private void init() {
        newCardStepThreePresenter = new NewCardStepThreePresenter(this);
        templateCache = TemplateCache.getInstance(Application.getInstance());
        cardTemplates = templateCache.get();
        cardTemplateMaxIndex = cardTemplates.size() - 1;
        // The index is looked up only after templateCache is assigned, since findTemplateIndex
        // reads it.
        cardTemplateSelectedIndex = findTemplateIndex();
    }

    /**
     * Fills the preview with the card's own data and returns without change when there is no card.
     * A missing photo or logo hides its image view but keeps its space. A null or empty profession
     * or role collapses its line with GONE. A null name or email leaves the layout's default text.
     */
    private void loadViewWithCardData(View root) {
        if (getViewData() == null)
            return;
        byte[] img = getViewData().getPicture();
        Drawable drawable;
        ImageView imageView = (ImageView) root.findViewById(R.id.person_image);
        if (img != null) {
            // The stored bytes are decoded into a bitmap and cut to a circle before being wrapped
            // for the ImageView.
            drawable = new BitmapDrawable(getResources(), Images.circularCrop(BitmapFactory.decodeByteArray(img, 0, img.length)));
            imageView.setImageDrawable(drawable);
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }

        img = getViewData().getLogo();
        imageView = (ImageView) root.findViewById(R.id.logo_image);
        if (img != null) {
            drawable = new BitmapDrawable(getResources(), Images.circularCrop(BitmapFactory.decodeByteArray(img, 0, img.length)));
            imageView.setImageDrawable(drawable);
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }
        TextView textView = (TextView) root.findViewById(R.id.person_name);
        if (getViewData().getName() != null) {
            textView.setText(getViewData().getName());
        }
        TextView professionView = (TextView) root.findViewById(R.id.person_profession);
        if (getViewData().getProfession() != null && !getViewData().getProfession().isEmpty()) {
            professionView.setVisibility(View.VISIBLE);
            professionView.setText(getViewData().getProfession());
        } else {
            professionView.setVisibility(View.GONE);
        }
        TextView roleView = (TextView) root.findViewById(R.id.person_role);
        if (getViewData().getRole() != null && !getViewData().getRole().isEmpty()) {
            roleView.setVisibility(View.VISIBLE);
            roleView.setText(getViewData().getRole());
        } else {
            roleView.setVisibility(View.GONE);
        }
        TextView emailView = (TextView) root.findViewById(R.id.person_email);
        if (getViewData().getEmail() != null) {
            emailView.setText(getViewData().getEmail());
        }
    }
    @Override
    protected void onFinishExitTransition() {
        super.onFinishExitTransition();
        // Runs once the exit transition completes. For a card whose id is not -1, the card graphic
        // is rebuilt off the main thread from the card's current data, including the template name
        // written by updateViewAfterSelection.
        if (getViewData().getId() != -1) {
            // create new image
            new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] params) {
                    Log.i(TAG, "Creating card image!");
                    CardMakerHelper.asyncBuildGraphic(Application.getInstance(), getViewData());
                    BitmapManager bitmapManager = BitmapManager.getInstance(Application.getInstance());
                    String image = ImageCache.getAbsolutePathCardImage(getViewData());
                    // The graphic is built before the bitmap cache is reloaded from the card's
                    // image path, so the reload picks up the freshly built image at that path.
                    bitmapManager.reload(image);
                    return null;
                }
            }.execute();
        }

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.v2_new_card_wizard_03, container, false);

        cardTemplateView = (ImageView) view.findViewById(R.id.card_background);
        cardTemplateViewContent = (FrameLayout) view.findViewById(R.id.box_content);
        cardTemplateAnimationView00 = (ImageView) view.findViewById(R.id.box_00);
        cardTemplateAnimationView01 = (ImageView) view.findViewById(R.id.box_01);
        cardTemplateAnimationView02 = (ImageView) view.findViewById(R.id.box_02);

        View moveToLeftButton = view.findViewById(R.id.button_move_to_left);
        moveToLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Left means going back one template, so the tap is ignored on the first one. The
                // button stays disabled until the slide's end callback, which blocks overlapping
                // slides.
                if (cardTemplateSelectedIndex > 0) {
                    v.setEnabled(false);
                    initializeTemplateMoving();
                    // The slide is posted so it starts on a later turn of the message loop, after
                    // the visibility changes just made.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A full step of card width plus gap, moved right so the previous
                            // template slides into the centre. At the end the index drops by one,
                            // and the label, font and card data are refreshed.
                            moveTemplatesTo(runtimeCardWidth + runtimeCardSpaceWidth, runtimeCardWidth + runtimeCardSpaceWidth, true, new OnTranslateTemplateListener() {
                                @Override
                                public void onTranslateEnd() {
                                    selectFromLeft();
                                    updateViewAfterSelection(getView());
                                    v.setEnabled(true);
                                }
                            });
                        }
                    });
                }
            }
        });
        View moveToRightButton = view.findViewById(R.id.button_move_to_right);
        moveToRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (cardTemplateSelectedIndex < cardTemplateMaxIndex) {
                    v.setEnabled(false);
                    initializeTemplateMoving();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Mirror of the left button: a full step to the left, after which the
                            // next template becomes selected.
                            moveTemplatesTo(runtimeCardWidth + runtimeCardSpaceWidth, runtimeCardWidth + runtimeCardSpaceWidth, false, new OnTranslateTemplateListener() {
                                @Override
                                public void onTranslateEnd() {
                                    selectFromRight();
                                    updateViewAfterSelection(getView());
                                    v.setEnabled(true);
                                }
                            });
                        }
                    });
                }
            }
        });

        final View finalView = view;

        //We have to wait some time until component in layout get size for extrapolation
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        // Fires on the first global layout. The measurements run 400 ms later, and the listener
        // removes itself, so this setup happens once per created view.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FrameLayout.LayoutParams layoutParams;

                        int templateWidth = cardTemplateView.getWidth();
                        runtimeCardWidth = templateWidth;
                        runtimeCardSpaceWidth = finalView.findViewById(R.id.template_view_spacer).getWidth();
                        initialPositionCardOne = runtimeCardWidth;
                        // Rest positions are one card-plus-gap step apart. With a 300 px card and
                        // a 20 px gap, the three views rest at 300, 620 and 940.
                        initialPositionCardTwo = runtimeCardWidth * 2 + runtimeCardSpaceWidth;
                        initialPositionCardThree = runtimeCardWidth * 3 + runtimeCardSpaceWidth * 2;

                        layoutParams = (FrameLayout.LayoutParams) cardTemplateViewContent.getLayoutParams();
                        // The content frame is five cards and four gaps wide and shifted left by
                        // two cards and one gap, so the middle view's rest position lines up with
                        // the frame's unshifted left edge. In the example the frame is 1580 px
                        // wide with a -620 margin.
                        layoutParams.width = (int) (runtimeCardWidth * 5 + runtimeCardSpaceWidth * 4);
                        layoutParams.leftMargin = (int) (-1 * (runtimeCardWidth * 2 + runtimeCardSpaceWidth));
                        cardTemplateViewContent.setLayoutParams(layoutParams);

                        layoutParams = (FrameLayout.LayoutParams) cardTemplateAnimationView00.getLayoutParams();
                        // Each sliding view gets the measured template width so it matches the
                        // static template image.
                        layoutParams.width = templateWidth;
                        cardTemplateAnimationView00.setLayoutParams(layoutParams);
                        cardTemplateAnimationView00.setTranslationX(initialPositionCardOne);

                        layoutParams = (FrameLayout.LayoutParams) cardTemplateAnimationView01.getLayoutParams();
                        layoutParams.width = templateWidth;
                        cardTemplateAnimationView01.setLayoutParams(layoutParams);
                        cardTemplateAnimationView01.setTranslationX(initialPositionCardTwo);

                        layoutParams = (FrameLayout.LayoutParams) cardTemplateAnimationView02.getLayoutParams();
                        layoutParams.width = templateWidth;
                        cardTemplateAnimationView02.setLayoutParams(layoutParams);
                        cardTemplateAnimationView02.setTranslationX(initialPositionCardThree);
                        Log.d(TAG, "runtimeCardWidth = " + runtimeCardWidth);
                        Log.d(TAG, "runtimeCardSpaceWidth = " + runtimeCardSpaceWidth);
                    }
                }, 400);
                // removeGlobalOnLayoutListener is the method name below API 16. Both calls detach
                // this listener, so later layouts do not rerun the setup.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    finalView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    finalView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        view.findViewById(R.id.create_new_card_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newCardStepThreePresenter.onContinue();
            }
        });

        // Drag handler over the template area. It always returns true, so it receives the whole
        // touch sequence. Its fields hold per-gesture state: the start point and time, the
        // previous x for incremental moves, and whether a drag is open.
        view.findViewById(R.id.event_catcher).setOnTouchListener(new View.OnTouchListener() {

            private float lastRawX = 0f;
            private float initRawX = 0f;
            private float initRawY = 0f;
            private long initTime = 0;
            private long endTime = 0;

            private boolean movingTemplates = false;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                float rawX = event.getRawX();
                float rawY = event.getRawY();
                int index = event.getActionIndex();
                event.getActionMasked();
                event.getPointerId(index);
                // getAction() is compared unmasked, so pointer actions of extra fingers match no
                // case and only update lastRawX.
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "event_catcher->MotionEvent.ACTION_DOWN" + rawX);
                        // A second down while a drag is still open is ignored, which keeps the
                        // original start point and time.
                        if (!movingTemplates) {
                            initializeTemplateMoving();
                            movingTemplates = true;
                            initRawX = rawX;
                            initRawY = rawY;
                            initTime = System.currentTimeMillis();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (movingTemplates) {
                            // Movement since the previous event, because lastRawX is updated after
                            // every event, including the down.
                            float translation = rawX - lastRawX;
                            Log.d(TAG, "event_catcher->MotionEvent.ACTION_MOVE" + rawX);
                            // Dragging right on the first template, or left on the last one, has
                            // no neighbour to show. The views are only nudged from rest by this
                            // event's movement, capped at the gap width, and the flag tells the
                            // release to spring back.
                            if (rawX - initRawX > 0 && cardTemplateSelectedIndex == 0) {
                                onLeftFeedback = true;
                                feedbackOnEdge((translation > runtimeCardSpaceWidth) ? runtimeCardSpaceWidth : translation);
                            } else if (rawX - initRawX < 0 && cardTemplateSelectedIndex == cardTemplateMaxIndex) {
                                onRightFeedback = true;
                                feedbackOnEdge((translation > runtimeCardSpaceWidth) ? runtimeCardSpaceWidth : translation);
                            } else {
                                onLeftFeedback = false;
                                onRightFeedback = false;
                                Log.d(TAG, "Translating view :" + translation);
                                // Otherwise all three views follow the finger by the same amount,
                                // which keeps their spacing.
                                cardTemplateAnimationView00.setTranslationX(cardTemplateAnimationView00.getTranslationX() + translation);
                                cardTemplateAnimationView01.setTranslationX(cardTemplateAnimationView01.getTranslationX() + translation);
                                cardTemplateAnimationView02.setTranslationX(cardTemplateAnimationView02.getTranslationX() + translation);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.d(TAG, "event_catcher->MotionEvent.ACTION_UP" + rawX);
                        if (movingTemplates) {
                            movingTemplates = false;
                            // A drag that ended in edge feedback just resets the views to rest
                            // with no selection change.
                            if (onLeftFeedback || onRightFeedback) {
                                restoreCardTemplateViewStatus();
                            } else {
                                onLeftFeedback = false;
                                float delta = Math.abs(rawX - initRawX);
                                endTime = System.currentTimeMillis();
                                double distance = Math.sqrt((rawX - initRawX) * (rawX - initRawX) + (rawY - initRawY) * (rawY - initRawY));
                                // Speed is in pixels per millisecond over the straight-line
                                // distance, so vertical movement counts too. A release in the same
                                // millisecond as the down, with any movement, divides by zero and
                                // gives infinite speed, which counts as a fling.
                                double speed = distance / (endTime - initTime);
                                Log.d(TAG, "Speed:" + speed);
                                // The slide completes if the finger moved at least 40% of a card
                                // horizontally or the gesture reached 3 px per ms. With a 300 px
                                // card the distance threshold is 120 px, so a slow 150 px drag
                                // passes.
                                if (delta >= runtimeCardWidth * 0.4 || speed >= 3) { //Takes 40% of card to change
                                    if ((rawX - initRawX) >= 0) {
                                        // The views already travelled delta, so only the rest of
                                        // the step is animated. With card 300, gap 20 and delta
                                        // 150, they move 170 px more to the right in 212 ms, and
                                        // then the previous template becomes selected.
                                        moveTemplatesTo(runtimeCardWidth + runtimeCardSpaceWidth, runtimeCardWidth + runtimeCardSpaceWidth - delta, true, new OnTranslateTemplateListener() {
                                            @Override
                                            public void onTranslateEnd() {
                                                selectFromLeft();
                                                updateViewAfterSelection(getView());
                                            }
                                        });
                                    } else {
                                        // A leftward drag completes the same way, moving the rest
                                        // of the step left so that the next template becomes
                                        // selected.
                                        moveTemplatesTo(runtimeCardWidth + runtimeCardSpaceWidth, runtimeCardWidth + runtimeCardSpaceWidth - delta, false, new OnTranslateTemplateListener() {
                                            @Override
                                            public void onTranslateEnd() {
                                                selectFromRight();
                                                updateViewAfterSelection(getView());
                                            }
                                        });
                                    }
                                } else {
                                    // Too short and too slow: the views move back by the distance
                                    // dragged, opposite to the drag, with no selection change. A
                                    // plain tap gives delta 0 and a zero-length animation that
                                    // still resets the views when it ends.
                                    if ((rawX - initRawX) >= 0) {
                                        moveTemplatesTo(runtimeCardWidth + runtimeCardSpaceWidth, delta, false, null);
                                    } else {
                                        moveTemplatesTo(runtimeCardWidth + runtimeCardSpaceWidth, delta, true, null);
                                    }
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // Cancel ends the drag without a slide; the views go back to rest.
                        movingTemplates = false;
                        restoreCardTemplateViewStatus();
                        break;
                    default:
                }
                // Stored after every event so the next move is measured from here.
                lastRawX = rawX;
                return true;
            }
        });

        Log.d(TAG, "cardTemplateSelectedIndex:" + cardTemplateSelectedIndex);
        Template cardTemplate;
        Drawable bg;
        // Three cases by position. A middle index fills the previous, selected and next slots. The
        // last index fills the selected slot and, if one exists, the previous slot. Any other
        // index is shown as the first template, using indices 0 and 1 and leaving the left slot
        // empty.
        if (cardTemplateSelectedIndex > 0 && cardTemplateSelectedIndex < cardTemplateMaxIndex) {
            cardTemplate = cardTemplates.get(cardTemplateSelectedIndex);
            bg = templateCache.getTemplateDrawable(cardTemplate.getTemplateName());
            Log.d(TAG, "Loading bg for cardTemplateView");
            cardTemplateView.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
            cardTemplateView.setImageDrawable(bg);
            Log.d(TAG, "Loading bg for cardTemplateAnimationView01");
            cardTemplateAnimationView01.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
            cardTemplateAnimationView01.setImageDrawable(bg);

            Template previousCardTemplate = cardTemplates.get(cardTemplateSelectedIndex - 1);
            bg = templateCache.getTemplateDrawable(previousCardTemplate.getTemplateName());
            Log.d(TAG, "Loading bg for cardTemplateAnimationView00");
            cardTemplateAnimationView00.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
            cardTemplateAnimationView00.setImageDrawable(bg);

            Template nextCardTemplate = cardTemplates.get(cardTemplateSelectedIndex + 1);
            bg = templateCache.getTemplateDrawable(nextCardTemplate.getTemplateName());
            Log.d(TAG, "Loading bg for cardTemplateAnimationView02");
            cardTemplateAnimationView02.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
            cardTemplateAnimationView02.setImageDrawable(bg);
        } else if (cardTemplateSelectedIndex == cardTemplateMaxIndex) {
            cardTemplate = cardTemplates.get(cardTemplateMaxIndex);
            bg = templateCache.getTemplateDrawable(cardTemplate.getTemplateName());
            Log.d(TAG, "Loading bg for cardTemplateView");
            cardTemplateView.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
            cardTemplateView.setImageDrawable(bg);
            Log.d(TAG, "Loading bg for cardTemplateAnimationView01");
            cardTemplateAnimationView01.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
            cardTemplateAnimationView01.setImageDrawable(bg);
            // A single template is both the first and the last, with no previous one.
            if (cardTemplateSelectedIndex > 0) {
                Template previousCardTemplate = cardTemplates.get(cardTemplateSelectedIndex - 1);
                bg = templateCache.getTemplateDrawable(previousCardTemplate.getTemplateName());
                Log.d(TAG, "Loading bg for cardTemplateAnimationView00");
                cardTemplateAnimationView00.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
                cardTemplateAnimationView00.setImageDrawable(bg);
            }
        } else {
            Log.d(TAG, "Loading svg images!!");

            cardTemplate = cardTemplates.get(0);
            bg = templateCache.getTemplateDrawable(cardTemplate.getTemplateName());
            Log.d(TAG, "Loading bg for cardTemplateView");
            cardTemplateView.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
            cardTemplateView.setImageDrawable(bg);
            Log.d(TAG, "Loading bg for cardTemplateAnimationView01");
            cardTemplateAnimationView01.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
            cardTemplateAnimationView01.setImageDrawable(bg);

            Template nextCardTemplate = cardTemplates.get(1);
            bg = templateCache.getTemplateDrawable(nextCardTemplate.getTemplateName());
            Log.d(TAG, "Loading bg for cardTemplateAnimationView02");
            cardTemplateAnimationView02.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
            cardTemplateAnimationView02.setImageDrawable(bg);
        }

        // Applies the selected template's name, font and colour, and records its template name on
        // the card, before the card text is filled.
        updateViewAfterSelection(view);

        loadViewWithCardData(view);

        return view;
    }

    /**
     * Swaps the static template for the three sliding views. It is called before any drag or
     * button slide and undone by restoreCardTemplateViewStatus.
     */
    private void initializeTemplateMoving() {
        cardTemplateAnimationView00.setVisibility(View.VISIBLE);
        cardTemplateAnimationView01.setVisibility(View.VISIBLE);
        cardTemplateAnimationView02.setVisibility(View.VISIBLE);
        cardTemplateView.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets absolute positions rather than adding to the current ones, so repeated edge moves never
     * pile up: each event places the views at rest plus that event's offset.
     */
    private void feedbackOnEdge(float delta) {
        cardTemplateAnimationView00.setTranslationX(initialPositionCardOne + delta);
        cardTemplateAnimationView01.setTranslationX(initialPositionCardTwo + delta);
        cardTemplateAnimationView02.setTranslationX(initialPositionCardThree + delta);
    }

    /**
     * Applies the template at the current index. It shows the template's display name, records its
     * template name on the card, and sets its cached font and parsed colour on the four text
     * views. The colour string must be a form Color.parseColor accepts, or that call throws
     * IllegalArgumentException.
     */
    private void updateViewAfterSelection(View view) {
        Template cardTemplate = cardTemplates.get(cardTemplateSelectedIndex);
        TextView textView = (TextView) view.findViewById(R.id.card_template_name);
        textView.setText(cardTemplate.getName());

        getViewData().setTemplate(cardTemplate.getTemplateName());

        final LinearLayout content = (LinearLayout) view.findViewById(R.id.card_text_content);
        // The text block is made transparent here and faded back in over 180 ms, so the style
        // change is not shown abruptly.
        content.setAlpha(0);
        TextView nameTextView;
        TextView professionView;
        TextView roleView;
        TextView emailView;

        Typeface typeface = FontManager.getCachedTypeface(cardTemplate.getFont());

        Log.d(TAG, "Card template font color:" + cardTemplate.getFontColor());
        Log.d(TAG, "Font name :" + cardTemplate.getFont());
        String color = cardTemplate.getFontColor();
        nameTextView = (TextView) view.findViewById(R.id.person_name);
        nameTextView.setTypeface(typeface);
        nameTextView.setTextColor(Color.parseColor(color));
        professionView = (TextView) view.findViewById(R.id.person_profession);
        professionView.setTypeface(typeface);
        professionView.setTextColor(Color.parseColor(color));
        roleView = (TextView) view.findViewById(R.id.person_role);
        roleView.setTypeface(typeface);
        roleView.setTextColor(Color.parseColor(color));
        emailView = (TextView) view.findViewById(R.id.person_email);
        emailView.setTypeface(typeface);
        emailView.setTextColor(Color.parseColor(color));
        // The fade is posted so it starts on a later loop turn, after the alpha reset and the
        // style changes above.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(content, "alpha", 0f, 1f);
                objectAnimator.setDuration(180);
                objectAnimator.start();
            }
        });
    }

    /**
     * Returns 0 when there is no card or its stored template name is null or empty. Otherwise it
     * returns the cache's index for that name.
     */
    private int findTemplateIndex() {
        int index = 0;
        Log.d(TAG, "Init -> findTemplateIndex");
        if (getViewData() != null && getViewData().getTemplate() != null && !getViewData().getTemplate().isEmpty()) {
            Log.d(TAG, "Index for:" + getViewData().getTemplate());
            templateCache.getTemplate(getViewData().getTemplate());
            index = templateCache.getTemplateIndex(getViewData().getTemplate());
        }
        return index;
    }

    /**
     * Moves the selection one to the right after a leftward slide. The previously shown drawable
     * shifts to the left slot, and the new template fills the static view and the centre slot. The
     * right slot gets the following template, or is cleared at the end of the list. The index is
     * raised before the try, so it stays raised even when loading fails and the error is only
     * logged.
     */
    private void selectFromRight() {
        cardTemplateSelectedIndex++;
        Log.d(TAG, "selectFromRight");
        try {
            Template selectedCardTemplate = cardTemplates.get(cardTemplateSelectedIndex);
            Drawable bg = templateCache.getTemplateDrawable(selectedCardTemplate.getTemplateName());
            Drawable old = cardTemplateView.getDrawable();
            Log.d(TAG, "Loading bg for cardTemplateAnimationView00");
            cardTemplateAnimationView00.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
            cardTemplateAnimationView00.setImageDrawable(old);
            Log.d(TAG, "Loading bg for cardTemplateView");
            cardTemplateView.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
            cardTemplateView.setImageDrawable(bg);
            Log.d(TAG, "Loading bg for cardTemplateAnimationView01");
            cardTemplateAnimationView01.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
            cardTemplateAnimationView01.setImageDrawable(bg);

            if (cardTemplateSelectedIndex < cardTemplateMaxIndex) {
                Template nextCardTemplate = cardTemplates.get(cardTemplateSelectedIndex + 1);
                bg = templateCache.getTemplateDrawable(nextCardTemplate.getTemplateName());
                Log.d(TAG, "Loading bg for cardTemplateAnimationView02");
                cardTemplateAnimationView02.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
                cardTemplateAnimationView02.setImageDrawable(bg);
            } else {
                cardTemplateAnimationView02.setImageDrawable(null);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Mirror of selectFromRight for a rightward slide. The old drawable moves to the right slot,
     * and the left slot gets the template before the new one, or is cleared at index 0. The index
     * is lowered before the try.
     */
    private void selectFromLeft() {
        cardTemplateSelectedIndex--;
        Log.d(TAG, "selectFromRight");
        try {
            Template selectedCardTemplate = cardTemplates.get(cardTemplateSelectedIndex);
            Drawable bg = templateCache.getTemplateDrawable(selectedCardTemplate.getTemplateName());
            Drawable old = cardTemplateView.getDrawable();
            Log.d(TAG, "Loading bg for cardTemplateAnimationView00");
            cardTemplateAnimationView02.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
            cardTemplateAnimationView02.setImageDrawable(old);
            Log.d(TAG, "Loading bg for cardTemplateView");
            cardTemplateView.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
            cardTemplateView.setImageDrawable(bg);
            Log.d(TAG, "Loading bg for cardTemplateAnimationView01");
            cardTemplateAnimationView01.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
            cardTemplateAnimationView01.setImageDrawable(bg);

            if (cardTemplateSelectedIndex > 0) {
                Template previousCardTemplate = cardTemplates.get(cardTemplateSelectedIndex - 1);
                bg = templateCache.getTemplateDrawable(previousCardTemplate.getTemplateName());
                Log.d(TAG, "Loading bg for cardTemplateAnimationView02");
                cardTemplateAnimationView00.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
                cardTemplateAnimationView00.setImageDrawable(bg);
            } else {
                cardTemplateAnimationView00.setImageDrawable(null);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Slides the three views by deltaWidth in the given direction. The duration is scaled by
     * deltaWidth relative to width, so a full step takes 400 ms. When the animation ends it calls
     * the listener, if one is given, and resets the views to rest.
     */
    private void moveTemplatesTo(float width, final float deltaWidth, boolean toRight, final OnTranslateTemplateListener onTranslateTemplateListener) {
        final Animation moveAnimation;
        final int factor = (toRight) ? 1 : -1;

        moveAnimation = new Animation() {
            // Keeps the distance already applied, so each frame adds only the new part, and the
            // total comes to exactly deltaWidth once interpolatedTime reaches 1. Because the
            // amount is added to the current translation, it builds on any offset the drag left on
            // the views.
            private float lastValue = 0;
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                float value = deltaWidth*interpolatedTime;
                float delta = (value - lastValue)*factor;
                cardTemplateAnimationView00.setTranslationX(cardTemplateAnimationView00.getTranslationX() + delta);
                cardTemplateAnimationView01.setTranslationX(cardTemplateAnimationView01.getTranslationX() + delta);
                cardTemplateAnimationView02.setTranslationX(cardTemplateAnimationView02.getTranslationX() + delta);
                lastValue = value;
            }
        };

        moveAnimation.setInterpolator(getActivity(), android.R.anim.decelerate_interpolator);
        // The duration is 400 ms times deltaWidth over width, so 170 px of a 320 px step gives 212
        // ms. A negative deltaWidth, from a drag that went beyond one full step, is clamped to 0
        // below.
        long time = (long)(400 * ((deltaWidth * 100)/width) / 100);
        Log.d(TAG, "time:" + time);
        if (time < 0) {
            time = 0;
        }
        moveAnimation.setDuration(time);

        moveAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The listener runs before the reset, so the new drawables are already in place
                // when the static view becomes visible again.
                if (onTranslateTemplateListener != null) {
                    onTranslateTemplateListener.onTranslateEnd();
                }
                restoreCardTemplateViewStatus();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The Transformation is never changed, so the root view running this animation does not
        // move. The animation only drives the per-frame updates of the three sliding views.
        getView().startAnimation(moveAnimation);

    }

    /**
     * Returns to rest: the static template is visible, and the sliding views are hidden and put
     * back at their initial positions.
     */
    private void restoreCardTemplateViewStatus() {
        cardTemplateView.setVisibility(View.VISIBLE);
        cardTemplateAnimationView00.setVisibility(View.INVISIBLE);
        cardTemplateAnimationView01.setVisibility(View.INVISIBLE);
        cardTemplateAnimationView02.setVisibility(View.INVISIBLE);
        cardTemplateAnimationView00.setTranslationX(initialPositionCardOne);
        cardTemplateAnimationView01.setTranslationX(initialPositionCardTwo);
        cardTemplateAnimationView02.setTranslationX(initialPositionCardThree);
    }

    @Override
    public IPageView createNextStep() {
        // The next step receives the same Card object, carrying the template chosen here.
        return new NewCardStepFourFragment(getViewData());
    }

    @Override
    public void moveToNextStep(IPageView next) {
        assert next != null;
        // The next step replaces this one in the drawer's fragment container, tagged with its
        // class name.
        FragmentHelper.replace(getActivity(), R.id.drawer_container_fragment, (Fragment) next, next.getClass().getName());
    }

    @Override
    public String getPageName() {
        return NewCardStepThreeFragment.class.getCanonicalName();
    }

    /**
     * Callback run when a slide animation ends, before the views are reset to rest.
     */
    private interface OnTranslateTemplateListener {
        void onTranslateEnd();
    }
}
