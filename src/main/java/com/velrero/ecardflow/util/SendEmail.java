/*
 * Opens the system chooser for apps that send email, with a send intent addressed to the given
 * list and with its subject, body and chooser title read from string resources. The application
 * context is captured once in the constructor and is used both for reading those resources and for
 * starting the chooser.
 */
package com.velrero.ecardflow.util;

import android.content.Context;
import android.content.Intent;

import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.R;

import java.util.List;

public class SendEmail {

    // send email

    String eMail;

    Context context;

    public SendEmail(String mail) {
        eMail = mail;

        context = Application.getInstance();

    }

    public void sendingMessageEmail(List<String> emails)

    {
        // Passing an array of exactly emails.size() lets toArray fill it in place.
        String[] TO = new String[emails.size()];
        TO = emails.toArray(TO);

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                context.getResources().getString(R.string.subjectmail));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                context.getResources().getString(R.string.bodymail));

        // need this to prompts email client only
        emailIntent.setType("message/rfc822");

        Intent emailForChooser = Intent.createChooser(emailIntent,
                context.getResources().getString(R.string.cliente));
        // muy przticamente muy importante esta linea si se la sacas no funciona
        emailForChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // This starts from the application context rather than an activity, which is why the
        // chooser intent needs FLAG_ACTIVITY_NEW_TASK; Android throws if an activity is started
        // from a non-activity context without it.
        Application.getInstance().startActivity(emailForChooser);

    }
}
