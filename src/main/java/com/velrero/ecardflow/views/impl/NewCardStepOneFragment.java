/*
 * First wizard step: a form for a card's name, profession, email, web site, phone, company, role
 * and address. Without a card the title reads as a new card; with one, the fields are filled from
 * it and the title reads as an update. The Next button, or Done on the phone field, asks the
 * presenter to continue after a short delay. The field getters, the NotValid callbacks,
 * displayErrorMessage, createNextStepPage and moveToNextStep are the page side of that presenter,
 * which init builds around this fragment.
 */
package com.velrero.ecardflow.views.impl;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.soltevex.logger.Log;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.ECardFlow;
import com.velrero.ecardflow.FragmentHelper;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.presenter.NewCardStepOnePresenter;
import com.velrero.ecardflow.views.AbstractPage;
import com.velrero.ecardflow.views.INewCardStepOnePageView;
import com.velrero.ecardflow.views.IPageView;

public class NewCardStepOneFragment extends AbstractPage<Card> implements
        INewCardStepOnePageView {

    private static final String TAG = NewCardStepOneFragment.class.getName();
    private NewCardStepOnePresenter newCardStepOnePresenter;

    public NewCardStepOneFragment() {
        super();
        init();
    }

    public NewCardStepOneFragment(Card card) {
        super(card);
        init();
    }

    private void init() {
        newCardStepOnePresenter = new NewCardStepOnePresenter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // A null card means this page was built with no card to edit.
        setTitle(getViewData() == null ? getString(R.string.v2_new_card)
                : getString(R.string.v2_update_card));
        final View view = inflater.inflate(R.layout.v2_new_card_wizard_01, container,
                false);
        // hide keyboard on screen touch
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) Application.getInstance().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // Returning false leaves the touch unconsumed, so the views under it still receive
                // it.
                return false;
            }
        });
        // Without a card the fields keep the values the layout gives them.
        if (getViewData() != null) {
            loadData(view);
        }

        View button = view.findViewById(R.id.create_new_card_next);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the 90 ms delay the fragment may be detached, so getActivity can be null;
                // continuing also requires ECardFlow.isActive.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null){
                            ECardFlow eCardFlow = (ECardFlow)getActivity();
                            if (ECardFlow.isActive()) {
                                newCardStepOnePresenter.onContinue();
                            }
                        }
                    }
                }, 90);

            }
        });

        final EditText editText = (EditText)view.findViewById(R.id.create_new_card_phone);
        // hide the keyboard when the phone field is done
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d(TAG, "create_new_card_phone onEditorAction");
                // Done on the phone field, the form's last, hides the keyboard and continues.
                // Returning false lets the default editor handling run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d(TAG, "create_new_card_phone EditorInfo.IME_ACTION_DONE");
                    InputMethodManager imm = (InputMethodManager)Application.getInstance().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    // performClick takes the same delayed path as a tap on Next.
                    view.findViewById(R.id.create_new_card_next).performClick();
                }
                return false;
            }
        });
        return view;
    }

    private void loadData(View view) {
        ((EditText) view.findViewById(R.id.create_new_card_name)).setText(getViewData().getName() != null
                    ? getViewData().getName()
                    : ""
        );

        ((EditText) view.findViewById(R.id.create_new_card_profession)).setText(getViewData().getProfession() != null
                    ? getViewData().getProfession()
                    : ""
        );

        ((EditText) view.findViewById(R.id.create_new_card_email)).setText(getViewData().getEmail() != null
                    ? getViewData().getEmail()
                    : ""
        );
        ((EditText) view.findViewById(R.id.create_new_card_site)).setText(getViewData().getWebSite() != null
                ? getViewData().getWebSite()
                : ""
        );
        ((EditText) view.findViewById(R.id.create_new_card_phone)).setText(getViewData().getPhone() != null
                ? getViewData().getPhone()
                : ""
        );

        ((EditText) view.findViewById(R.id.create_new_card_company)).setText(getViewData().getCompany() != null
                        ? getViewData().getCompany()
                        : ""
        );

        ((EditText) view.findViewById(R.id.create_new_card_rol)).setText(getViewData().getRole() != null
                        ? getViewData().getRole()
                        : ""
        );

        ((EditText) view.findViewById(R.id.create_new_card_address)).setText(getViewData().getAddress() != null
                        ? getViewData().getAddress()
                        : ""
        );
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void moveToNextStep(IPageView page) {
        assert page != null;

        // The next page is tagged with its own class name.
        FragmentHelper.replace(getActivity(), R.id.drawer_container_fragment, (Fragment) page, page.getClass().getName());
    }

    @Override
    public IPageView createNextStepPage(Card card) {
        // Step two is built around whatever card the presenter passes in.
        return new NewCardStepTwoFragment(card);
    }

    @Override
    public String getName() {
        // The getters read live text from getView, so they need the view to exist; an empty field
        // gives "", never null.
        return ((EditText) getView().findViewById(R.id.create_new_card_name))
                .getText().toString();
    }

    @Override
    public String getProfession() {
        return ((EditText) getView().findViewById(R.id.create_new_card_profession))
                .getText().toString();
    }


    @Override
    public String getEmail() {
        return ((EditText) getView().findViewById(R.id.create_new_card_email))
                .getText().toString();
    }

    @Override
    public String getWebSite() {
        return ((EditText) getView().findViewById(R.id.create_new_card_site))
                .getText().toString();
    }

    @Override
    public String getPhone() {
        return ((EditText) getView().findViewById(R.id.create_new_card_phone))
                .getText().toString();
    }

    @Override
    public String getCompany() {
        return ((EditText) getView().findViewById(R.id.create_new_card_company))
                .getText().toString();
    }

    @Override
    public String getRol() {
        return ((EditText) getView().findViewById(R.id.create_new_card_rol))
                .getText().toString();
    }

    @Override
    public String getAddress() {
        return ((EditText) getView().findViewById(R.id.create_new_card_address))
                .getText().toString();
    }

    @Override
    public void nameNotValid() {
        // The field shakes and the message is kept for displayErrorMessage. When both name and
        // email fail, the message set last is the one shown.
        final Animation shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        final View viewById = getView().findViewById(R.id.create_new_card_name);
        viewById.startAnimation(shakeAnimation);
        errorMessage = "Debes ingresar un nombre";
    }

    @Override
    public void professionNotValid() {

    }

    @Override
    public void emailNotValid() {
        final Animation shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        final View viewById = getView().findViewById(R.id.create_new_card_email);
        viewById.startAnimation(shakeAnimation);
        errorMessage = "Debes ingresar un e-mail válido";
    }

    @Override
    public void phoneNotValid() {

    }

    @Override
    public void companyNotValid() {

    }

    @Override
    public void rolNotValid() {

    }

    @Override
    public void addressNotValid() {

    }

    /**
     * Holds the text from the latest failed check until displayErrorMessage shows it; null until a
     * check fails.
     */
    private String errorMessage;

    @Override
    public void displayErrorMessage() {
        Toast toast = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public String getPageName() {
        return NewCardStepOneFragment.class.getCanonicalName();
    }

    @Override
    public Card getCard() {
        // Returns the page's view data as it is, which is null when the page was built without a
        // card.
        return getViewData();
    }
}
