/*
 * Holds what a listing of a nearby published card shows, the owner's name and company, together
 * with cardRef, the objectId that identifies the card itself.
 */
package com.velrero.ecardflow.dto;

/**
 * A card published nearby through a beacon: the owner's name and company, and the objectId of
 * the published card.
 */
public class PublishedItem {

    private String name;
    private String company;
    private String cardRef;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getCardRef() {
        return cardRef;
    }

    public void setCardRef(String cardRef) {
        this.cardRef = cardRef;
    }
}
