/*
 * Writes a Card DTO to the Parse "Card" class. The marker objectId "NOT_SYNC" means create a new
 * object, and any other id means load and update the existing one. The DTO is returned with its id
 * filled in after a create, or null when the card isn't found or any exception occurs.
 */
package com.velrero.ecardflow.command;

import com.soltevex.command.NetCommand;
import com.soltevex.logger.Log;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.helper.ParseHelper;
import com.parse.ParseObject;
import com.parse.ParseQuery;

public class CardSaverCommand extends NetCommand<Card, Card> {


    private static final String TAG = CardSaverCommand.class.getName();

    public CardSaverCommand(long time) {
        name = "ID_" + time;
    }

    @Override
    public Boolean isCancelable() {
        return false;
    }

    @Override
    public Card execute(Card card) {

        Log.d(TAG, "Call -> execute()");


        // Assertions run only when enabled. Otherwise a null card or id throws inside the try
        // below, and the method returns null.
        assert card != null;
        assert card.getObjectId() != null;
        ParseObject cardParse;
        try {
            if (card.getObjectId().equals("NOT_SYNC")) {
                cardParse = new ParseObject("Card");
                ParseHelper.populate(cardParse, card);
                Log.d(TAG, "Saving new parse object (Card)");
                cardParse.save();
                // The server-assigned id replaces "NOT_SYNC", so later saves of this DTO take the
                // update branch.
                card.setObjectId(cardParse.getObjectId());
                Log.d(TAG, "New parse object id " + card.getObjectId() );
            } else {
                ParseQuery<ParseObject> query = new ParseQuery<>("Card");
                query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
                query.whereEqualTo("objectId", card.getObjectId());
                cardParse = query.getFirst();
                if (cardParse != null) {
                    ParseHelper.populate(cardParse, card);
                    Log.d(TAG, "Saving update parse object (Card)");
                    cardParse.save();

                } else {
                    Log.d(TAG, "Parse object card with code :" + card.getObjectId() + " not found in parse cloud..");
                    card = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            card = null;
        }


        return card;
    }
}
