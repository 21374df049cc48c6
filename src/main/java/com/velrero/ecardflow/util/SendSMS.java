/*
 * Opens the messaging app on an "sms:" URI for the stored number, with the subject and body
 * prefilled from string resources.
 */
package com.velrero.ecardflow.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.R;

public class SendSMS {

    // send Message SMS

    String phone;

    public SendSMS(String cellNumber) {

        phone = cellNumber;
    }

    public void goToSendSMS() {

        Context context = Application.getInstance();
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"
                + phone));

        // The new-task flag is required because startActivity is called on the application
        // context, not on an activity.
        sendIntent
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent
                .putExtra("subject", context.getResources().
                        getString(R.string.subjectsms));
        sendIntent.putExtra("sms_body", context.getResources().getString(R.string.bodysms));

        Application.getInstance().startActivity(sendIntent);

    }

}
