/*
 * Turns pending "Latency" records addressed to an email into "Activity" records for a known user,
 * reading the email and the user objectId from a Bundle. Each latency is copied into a new "send"
 * activity pointing at the user, saved, then deleted. Returns true when the pass finishes, even
 * when nothing is found, and false when a key is missing or Parse fails.
 */
package com.velrero.ecardflow.command;

import android.os.Bundle;

import com.soltevex.command.NetCommand;
import com.soltevex.logger.Log;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class CardLatencyRecoveryCommand extends NetCommand<Bundle, Boolean> {

    private static final String TAG = CardLatencyRecoveryCommand.class.getName();


    public CardLatencyRecoveryCommand(long time) {
        name = "ID_" + time;
    }

    @Override
    public Boolean isCancelable() {
        return false;
    }

    @Override
    public Boolean execute(Bundle bundle) {

        Boolean recovered = false;
        String email = bundle.getString("EMAIL");
        String currentUserObjectId = bundle.getString("USER");
        if (email != null && currentUserObjectId != null) {
            Log.d(TAG, "Finding latency for " + email + " with current user :" + currentUserObjectId);
            try {
                // A pointer built from the id alone, without fetching the user, is enough to set
                // as toUser.
                ParseObject userParse = ParseObject.createWithoutData("_User", currentUserObjectId);

                ParseQuery<ParseObject> query = new ParseQuery<>("Latency");
                query.whereEqualTo("toUser", email);
                List<ParseObject> latencies = query.find();
                if (latencies != null && latencies.size() > 0) {
                    Log.d(TAG, "Latency found for the user :" + email);
                    for (ParseObject latency : latencies) {
                        ParseObject activity = new ParseObject("Activity");
                        activity.put("content", latency.get("content"));
                        activity.put("fromUser", latency.get("fromUser"));
                        activity.put("status", "send");
                        activity.put("type", "send");
                        activity.put("toUser", userParse);
                        // Saving before deleting means a failed save keeps the latency for a later
                        // run. An exception here ends the loop, and the earlier latencies stay
                        // converted.
                        activity.save();
                        latency.delete();


                    }
                }
                recovered = true;
            } catch (ParseException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            Log.d(TAG, "EMAIL and USER key are required....");
        }


        return recovered;
    }
}
