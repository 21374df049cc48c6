package com.velrero.ecardflow.views;

import com.velrero.ecardflow.dto.Card;

/**
 * This interface define the methods available to NewCardStepOneView
 *
 */
public interface INewCardStepOnePageView extends IPageView{

	/**
	 * Each getter except getWebSite has a matching NotValid callback to flag that field.
	 */
	String getName();

	String getRol();

	String getCompany();

	String getPhone();

	String getAddress();

	String getWebSite();

	String getEmail();
	
	String getProfession();

	void nameNotValid();

	void rolNotValid();

	void companyNotValid();

	void phoneNotValid();

	void addressNotValid();

	void emailNotValid();
	
	void professionNotValid();

	/**
	 * Receives the card built from these fields and returns the next page for moveToNextStep.
	 */
	IPageView createNextStepPage(Card card);
	
	/**
     * Move to the next step
     * @param newCard the page of the next step
     */
    void moveToNextStep(IPageView newCard);

	void displayErrorMessage();
	
    Card getCard();

}
