/*
 * Validates the contact details entered on the first new-card step and, when they pass, copies
 * them trimmed into a Card that the view carries into the next step page. The name is checked
 * first, then the e-mail. Each failure marks that field on the view and shows the error message,
 * and no Card is built.
 */
package com.velrero.ecardflow.presenter;

import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.util.validators.EmailValidator;
import com.velrero.ecardflow.views.INewCardStepOnePageView;
import com.velrero.ecardflow.views.IPageView;

public class NewCardStepOnePresenter {

    private INewCardStepOnePageView newCardStepOnePageView;

    public NewCardStepOnePresenter(INewCardStepOnePageView newCardStepOnePageView) {
        this.newCardStepOnePageView = newCardStepOnePageView;
    }

    public void onContinue() {
        // A name made only of spaces, such as "  ", trims to empty and is rejected just as null
        // is.
        if (this.newCardStepOnePageView.getName() != null
                && !this.newCardStepOnePageView.getName().trim().isEmpty()) {
            // The emptiness check runs on the raw text, but the validator sees the trimmed text,
            // and the value stored below is trimmed as well.
            if (this.newCardStepOnePageView.getEmail() == null
                    || this.newCardStepOnePageView.getEmail().isEmpty()
                    || !new EmailValidator()
                    .validate(this.newCardStepOnePageView.getEmail().trim())) {
                this.newCardStepOnePageView.emailNotValid();
                this.newCardStepOnePageView.displayErrorMessage();
            } else {

                Card card;

                // Reusing the view's existing Card keeps fields this step does not set, such as
                // its id and template. Only the fields below are overwritten.
                if (this.newCardStepOnePageView.getCard() == null) {
                    card = new Card();
                } else {
                    card=this.newCardStepOnePageView.getCard();
                }
                card.setName(this.newCardStepOnePageView.getName().trim());
                card.setEmail(this.newCardStepOnePageView.getEmail().trim());
                // Each optional field stays null when the view returns null and is trimmed
                // otherwise, so an all-space value is stored as an empty string.
                card.setProfession(this.newCardStepOnePageView.getProfession() != null ?
                        this.newCardStepOnePageView.getProfession().trim() : null);
                card.setPhone(this.newCardStepOnePageView.getPhone() != null ?
                        this.newCardStepOnePageView.getPhone().trim() : null);
                card.setCompany(this.newCardStepOnePageView.getCompany() != null ?
                        this.newCardStepOnePageView.getCompany().trim() : null);
                card.setRole(this.newCardStepOnePageView.getRol() != null ?
                        this.newCardStepOnePageView.getRol().trim() : null);
                card.setAddress(this.newCardStepOnePageView.getAddress() != null ?
                        this.newCardStepOnePageView.getAddress().trim() : null);
                card.setWebSite(this.newCardStepOnePageView.getWebSite() != null ?
                        this.newCardStepOnePageView.getWebSite().trim() : null);

                IPageView nextStepView = this.newCardStepOnePageView.createNextStepPage(card);

                this.newCardStepOnePageView.moveToNextStep(nextStepView);
            }
        } else {
            this.newCardStepOnePageView.nameNotValid();
            this.newCardStepOnePageView.displayErrorMessage();
        }
    }
}
