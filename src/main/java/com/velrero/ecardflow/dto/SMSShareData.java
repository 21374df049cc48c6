/*
 * Pairs a card with the single phone number it goes to; the number is kept exactly as given, with
 * no format check.
 */
package com.velrero.ecardflow.dto;

/**
 * Input of CardShareBySMSCommand: the card to share and the phone number to share it with.
 */
public class SMSShareData {

    private Card card;
    private String phone;

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
