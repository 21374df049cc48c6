/*
 * Looks up one Card by its Parse objectId, fetching the linked user in the same query, and turns
 * it into a Card DTO through ParseHelper.buildCard. Any Parse error, including no match, is logged
 * and yields null.
 */
package com.velrero.ecardflow.command;

import com.soltevex.command.NetCommand;
import com.soltevex.logger.Log;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.helper.ParseHelper;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

public class CardGetterCommand extends NetCommand<String, Card> {

    private static final String TAG = CardGetterCommand.class.getName();


    /**
     * The name is "ID_" plus the given time, so time 42 gives "ID_42".
     */
    public CardGetterCommand(long time) {
        name = "ID_" + time;
    }


    @Override
    public Card execute(final String objectId) {
        Card card = null;
        Log.d(TAG, "Find Card with objectId:" + objectId);
        ParseQuery<ParseObject> query = new ParseQuery<>("Card");
        // The network is tried first, and the cached result is used only if the network request
        // fails.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.whereEqualTo("objectId", objectId);
        query.include("user");
        try {
            ParseObject cardParse = query.getFirst();
            if (cardParse != null) {
                ParseFile picture = (ParseFile) cardParse.get("picture");
                Log.d(TAG, "Picture is:" + (picture == null ? null : picture.getUrl()));
                ParseFile logo = (ParseFile) cardParse.get("logo");
                Log.d(TAG, "Logo is:" + (logo == null ? null : logo.getUrl()));
                // Picture and logo may each be null; they are passed on exactly as read from the
                // object.
                card = ParseHelper.buildCard(cardParse, picture, logo);


            }

        } catch (ParseException e) {
            Log.d(TAG, e.getMessage(), e);
        }

        return card;
    }
}
