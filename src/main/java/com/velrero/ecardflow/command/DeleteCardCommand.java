/*
 * Soft-deletes a card by setting its status to "deleted" and saving it. Returns true when the card
 * was flagged or when no card has that id, and null for any other failure.
 */
package com.velrero.ecardflow.command;

import com.soltevex.command.NetCommand;
import com.soltevex.logger.Log;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

public class DeleteCardCommand extends NetCommand<String, Boolean> {

    private static final String TAG = DeleteCardCommand.class.getName();


    /**
     * Time 42 gives the name "ID_42".
     */
    public DeleteCardCommand(long time) {
        name = "ID_" + time;
    }


    @Override
    public Boolean isCancelable() {
        return false;
    }

    @Override
    public Boolean execute(String objectId) {

        Log.d(TAG, "Call -> execute()");


        Boolean result;
        try {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Card");
            query.whereEqualTo("objectId", objectId);
            ParseObject cardParse = query.getFirst();
            if (cardParse != null) {
                // soft delete: the card is only flagged as deleted
                cardParse.put("status", "deleted");
                cardParse.save();
            }
            // true is also reached if getFirst returns null instead of throwing.
            result = true;
        } catch (ParseException e) {
            // getFirst throws OBJECT_NOT_FOUND when no card matches.
            Log.e(TAG, e.getMessage(), e);
            result = e.getCode() == ParseException.OBJECT_NOT_FOUND ? Boolean.TRUE : null;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            result = null;
        }


        return result;
    }
}
