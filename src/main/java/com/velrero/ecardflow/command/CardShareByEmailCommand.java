/*
 * Shares a card to a list of email addresses through ParseModelHelper.shareCardByEmail and returns
 * the list of strings it gives back, or null if it throws.
 */
package com.velrero.ecardflow.command;

import com.soltevex.command.NetCommand;
import com.soltevex.logger.Log;
import com.velrero.ecardflow.cloud.ParseModelHelper;
import com.velrero.ecardflow.dto.EmailShareData;

import java.util.List;

public class CardShareByEmailCommand extends NetCommand<EmailShareData, List<String>> {


    private static final String TAG = CardShareByEmailCommand.class.getName();

    public CardShareByEmailCommand(long time) {
        // Time 7 gives the name "CardShareByEmailCommand7".
        name = "CardShareByEmailCommand" + time;
    }


    @Override
    public Boolean isCancelable() {
        return false;
    }

    @Override
    public List<String> execute(EmailShareData shareData) {

        Log.d(TAG, "Call -> execute()");


        List<String> result;
        assert shareData.getCard() != null;
        assert shareData.getCard().getObjectId() != null;

        try {
            // Any exception thrown by the helper is logged and turned into a null result.
            result = ParseModelHelper.shareCardByEmail(shareData.getCard(), shareData.getEmails());

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            result = null;
        }


        return result;
    }
}
