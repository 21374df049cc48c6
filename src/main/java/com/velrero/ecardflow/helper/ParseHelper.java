/*
 * Converts cards between the Parse cloud representation and the local Card object. buildCard reads
 * a fetched ParseObject and its picture and logo files into a new Card. populate copies a Card's
 * fields onto a ParseObject and attaches the current user.
 */
package com.velrero.ecardflow.helper;

import com.soltevex.logger.Log;
import com.velrero.ecardflow.dto.Card;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

public class ParseHelper {

    private static final String TAG = ParseHelper.class.getName();

    /**
     * Builds a Card from a cloud object. Image bytes are fetched with the blocking getData call.
     * If a download fails, the error is logged and that image stays null; the logo is read first,
     * so a failed picture keeps a logo already read. The object's "user" pointer must be set,
     * because its objectId becomes the card's owner.
     */
    public static Card buildCard(
            ParseObject object, ParseFile picture, ParseFile logo) {
        byte[] logoBytes = null;
        byte[] pictureBytes = null;
        try {
            if (logo != null) logoBytes = logo.getData();
            if (picture != null) pictureBytes = picture.getData();
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        ParseObject user = object.getParseObject("user");
        Card card = new Card();
        card.setObjectId(object.getObjectId());
        card.setAddress(object.getString("address"));
        card.setCompany(object.getString("company"));
        card.setEmail(object.getString("email"));
        card.setLogo(logoBytes);
        card.setName(object.getString("name"));
        card.setPhone(object.getString("phone"));
        card.setPicture(pictureBytes);
        card.setProfession(object.getString("profession"));
        card.setRole(object.getString("role"));
        card.setTemplate(object.getString("template"));
        // The cloud key is lowercase "website" while the Card property is webSite; populate writes
        // the same key.
        card.setWebSite(object.getString("website"));
        card.setCreatedAt(object.getCreatedAt());
        card.setUpdateAt(object.getUpdatedAt());
        card.setFacebook(object.getString("facebook"));
        card.setTwitter(object.getString("twitter"));
        try {
            card.setStatus(object.getString("status"));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        card.setOwner(user.getObjectId());
        Log.d(TAG, "Card owner is:" + card.getOwner());
        return card;
    }

    /**
     * Copies card onto parseCard and skips null text fields, so their existing values on parseCard
     * are left unchanged. template and updatedBy are always written, even when null. The current
     * Parse user is set as "user", so the object is tied to whoever is logged in, not to
     * card.getOwner().
     */
    public static void populate(final ParseObject parseCard, final Card card) {
        ParseUser user = ParseUser.getCurrentUser();
        // Add card data
        parseCard.put("template", card.getTemplate());
        if(card.getAddress() != null) parseCard.put("address", card.getAddress());
        if(card.getCompany() != null) parseCard.put("company", card.getCompany());
        if(card.getEmail() != null) parseCard.put("email", card.getEmail());
        if(card.getName() != null) parseCard.put("name", card.getName());
        if(card.getPhone() != null) parseCard.put("phone", card.getPhone());
        if(card.getStatus() != null) parseCard.put("status", card.getStatus());
        if(card.getProfession() != null) parseCard.put("profession", card.getProfession());
        if(card.getRole() != null) parseCard.put("role", card.getRole());
        if(card.getWebSite() != null) parseCard.put("website", card.getWebSite());
        if(card.getFacebook() != null) parseCard.put("facebook", card.getFacebook());
        if(card.getTwitter() != null) parseCard.put("twitter", card.getTwitter());
        if(card.getPicture() != null) {
            // Each image becomes a new ParseFile named "file". Its upload is started in the
            // background and is not awaited before the file is attached.
            ParseFile picture = new ParseFile("file",card.getPicture());
            picture.saveInBackground();
            parseCard.put("picture", picture);
        }
        if(card.getLogo() != null) {
            ParseFile logo = new ParseFile("file",card.getLogo());
            logo.saveInBackground();
            parseCard.put("logo", logo);
        }
        parseCard.put("user", user);
        parseCard.put("updatedBy", card.getUpdatedBy());
    }

}
