/*
 * Pairs a card with the list of addresses it goes to; both are stored as given, so the list is the
 * caller's own object.
 */
package com.velrero.ecardflow.dto;

import java.util.List;

/**
 * Input of CardShareByEmailCommand: the card to share and the addresses to share it with.
 */
public class EmailShareData {

    private Card card;
    private List<String> emails;

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public List<String> getEmails() {
        return emails;
    }

    public void setEmails(List<String> emails) {
        this.emails = emails;
    }
}
