/*
 * Captures a card's object key plus MD5 fingerprints of its text fields, picture and logo, so two
 * snapshots of a card can be compared by value. The constructor reads the card once and stores
 * four strings. After that, equals and hashCode use only those four strings. Two states are equal
 * only when the key and all three hashes match.
 */
package com.velrero.ecardflow.dto;

import com.velrero.ecardflow.helper.HashingHelper;

import java.io.Serializable;

public class CardState implements Serializable {
    private static final String TAG = CardState.class.getName();

    private String objectKey;
    private String dataHash;
    private String pictureHash;
    private String logoHash;

    /**
     * The hashes are computed here once, so later edits to the same Card object do not change this
     * state.
     */
    public CardState(Card card) {
        this.objectKey = card.getObjectId();

        // Each field is trimmed before hashing, so values that differ only in leading or trailing
        // whitespace give the same data hash.
        String dataToHash = makeDataString(card).toString();
        this.dataHash = HashingHelper.md5(dataToHash);

        // A missing picture or logo is stored as an empty string rather than null, so in states
        // built here these hash fields are never null.
        this.pictureHash = card.getPicture() == null ? "" : HashingHelper.md5(card.getPicture()); // MD5
        this.logoHash = card.getLogo() == null ? "" : HashingHelper.md5(card.getLogo()); // MD5
    }

    /**
     * Compares the object key and the data, picture and logo hashes.
     *
     * @param o other object to compare with
     * @return true if the objects are equal
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CardState cardState = (CardState) o;

        // Each comparison treats two nulls as equal and null against non-null as different.
        if (dataHash != null ? !dataHash.equals(cardState.dataHash) : cardState.dataHash != null)
            return false;
        if (logoHash != null ? !logoHash.equals(cardState.logoHash) : cardState.logoHash != null)
            return false;
        if (objectKey != null ? !objectKey.equals(cardState.objectKey) : cardState.objectKey != null)
            return false;
        if (pictureHash != null ? !pictureHash.equals(cardState.pictureHash) : cardState.pictureHash != null)
            return false;

        return true;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public String getDataHash() {
        return dataHash;
    }

    public String getPictureHash() {
        return pictureHash;
    }

    public String getLogoHash() {
        return logoHash;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal states always produce equal hash codes.
        int result = objectKey != null ? objectKey.hashCode() : 0;
        result = 31 * result + (dataHash != null ? dataHash.hashCode() : 0);
        result = 31 * result + (pictureHash != null ? pictureHash.hashCode() : 0);
        result = 31 * result + (logoHash != null ? logoHash.hashCode() : 0);
        return result;
    }

    /**
     * The field order here is part of the hash input. Reordering or adding fields changes every
     * data hash, so earlier states would stop matching new ones.
     */
    private StringBuilder makeDataString(Card card) {
        StringBuilder result = new StringBuilder();
        result.append(card.getAddress() == null ? "" : card.getAddress().trim());
        result.append(card.getEmail() == null ? "" : card.getEmail().trim());
        result.append(card.getName() == null ? "" : card.getName().trim());
        result.append(card.getPhone() == null ? "" : card.getPhone().trim());
        result.append(card.getProfession() == null ? "" : card.getProfession().trim());
        result.append(card.getRole() == null ? "" : card.getRole().trim());
        result.append(card.getTemplate() == null ? "" : card.getTemplate().trim());
        result.append(card.getStatus() == null ? "" : card.getStatus().trim());
        result.append(card.getWebSite() == null ? "" : card.getWebSite().trim());
        result.append(card.getFacebook() == null ? "" : card.getFacebook().trim());
        result.append(card.getTwitter() == null ? "" : card.getTwitter().trim());

        return result;
    }
}
