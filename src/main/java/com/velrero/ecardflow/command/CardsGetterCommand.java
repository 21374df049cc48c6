/*
 * Gathers the cards shown to the current user. First come the cards they own from the "Card"
 * class, tagged type 0, then the cards sent to them through "Activity" records, tagged type 1.
 * Each query has its own try, so a Parse failure in one still returns the other's cards. The
 * result is never null, only possibly empty.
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
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class CardsGetterCommand extends NetCommand<String, List<Card>> {


    private static final String TAG = CardsGetterCommand.class.getName();


    public CardsGetterCommand(long time) {
        name = "ID_" + time;
    }

    @Override
    public List<Card> execute(String input) {
        // Own cards come first in the list and received ones after, each in query order.
        List<Card> allMyCards = new ArrayList<>();
        List<ParseObject> cardsRemote;
        // The same current user filters both queries.
        ParseUser user = ParseUser.getCurrentUser();
        Log.d(TAG, "Find my card!");
        ParseQuery<ParseObject> query = new ParseQuery<>("Card");
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.whereEqualTo("user", user);
        try {
            cardsRemote = query.find();
            for (ParseObject object : cardsRemote) {

                ParseFile picture = (ParseFile) object.get("picture");
                ParseFile logo = (ParseFile) object.get("logo");
                // Built the same way as the received cards below, so only the type value tells the
                // two groups apart.
                Card card = ParseHelper.buildCard(object, picture, logo);
                card.setType(0);
                allMyCards.add(card);
            }

        } catch (ParseException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        List<ParseObject> activities;
        Log.d(TAG, "Find my received card!");
        ParseQuery<ParseObject> queryCardReceived = new ParseQuery<>("Activity");
        queryCardReceived.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        queryCardReceived.whereEqualTo("toUser", user);
        // include("content") fetches each referenced card in the same request, so its fields can
        // be read without a further fetch.
        queryCardReceived.include("content");
        try {

            activities = queryCardReceived.find();
            Log.d(TAG, "activities :" + activities.size());
            for (ParseObject activity : activities) {

                ParseObject cardParse = activity.getParseObject("content");
                ParseFile picture = null;
                ParseFile logo = null;
                // Picture and logo stay null when the card has none.
                if (cardParse.get("picture") != null) {
                    picture = (ParseFile) cardParse.get("picture");
                }
                if (cardParse.get("logo") != null) {
                    logo = (ParseFile) cardParse.get("logo");
                }
                Card card = ParseHelper.buildCard(cardParse, picture, logo);
                card.setType(1);
                allMyCards.add(card);
            }
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        Log.d(TAG, "My Card :" + allMyCards.size());
        return allMyCards;
    }
}
