/*
 * Shares a card to one phone number through ParseModelHelper.shareCardBySMS and returns the string
 * it gives back, or null if anything inside the try throws.
 */
package com.velrero.ecardflow.command;

import com.soltevex.command.NetCommand;
import com.soltevex.logger.Log;
import com.velrero.ecardflow.cloud.ParseModelHelper;
import com.velrero.ecardflow.dto.SMSShareData;

public class CardShareBySMSCommand extends NetCommand<SMSShareData, String> {


    private static final String TAG = CardShareByEmailCommand.class.getName();

    public CardShareBySMSCommand() {
        // The name has no time suffix, so every instance of this command gets the same name.
        name = "CardShareBySMSCommand";
    }


    @Override
    public Boolean isCancelable() {
        return false;
    }

    @Override
    public String execute(SMSShareData shareData) {

        Log.d(TAG, "Call -> execute()");


        String result;
        assert shareData.getCard() != null;
        assert shareData.getCard().getObjectId() != null;

        try {
            result = ParseModelHelper.shareCardBySMS(shareData.getCard(), shareData.getPhone());

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            result = null;
        }


        return result;
    }
}
