/*
 * Gives the sharing tests their common steps against the Parse server and Robolectric. serverCard
 * saves a Card row for the signed-in user and builds the matching Card by hand. openSharePage
 * shows ShareCardFragment in the drawer container, and tapFor presses a button and waits for a
 * sheet of a given type in application_content. rows queries server rows. requestedSync reads the
 * extras of the last sync the app asked for, and runRequestedSync replays that sync through
 * CardSyncAdapter. serverCard needs a signed-in user first, because ParseUser.getCurrentUser() is
 * dereferenced at the end. runRequestedSync only replays a sync the app has already requested.
 */
package com.velrero.ecardflow.share;

import android.accounts.Account;
import android.app.Activity;
import android.app.Fragment;
import android.content.SyncResult;
import android.os.Bundle;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.velrero.ecardflow.AppTestCase;
import com.velrero.ecardflow.FragmentHelper;
import com.velrero.ecardflow.Host;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.cloud.CardSyncAdapter;
import com.velrero.ecardflow.cloud.Schema;
import com.velrero.ecardflow.cloud.Util;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.views.impl.ShareCardFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

/**
 * Sharing tests: a card of the signed-in user on the Parse server and the share page that the
 * card lists open for it.
 */
public abstract class ShareTestCase extends AppTestCase {

    /** Saves a card of the signed-in user on the server, as the sync uploads it, and returns it as the app holds it. */
    protected static Card serverCard(String name, String company, String email, String phone) throws ParseException {
        ParseObject saved = new ParseObject("Card");
        saved.put("user", ParseUser.getCurrentUser());
        saved.put("name", name);
        saved.put("company", company);
        saved.put("email", email);
        saved.put("phone", phone);
        // Every card gets the same template, and the server row is marked "activate", but no
        // status is set on the returned Card.
        saved.put("template", "blue_template_01.svg");
        saved.put("status", "activate");
        // save() blocks until the server answers and fills in the objectId that is copied below;
        // without it the id would be null.
        saved.save();
        // The Card is built field by field rather than read back, so it holds only what was put on
        // the row above.
        Card card = new Card();
        card.setObjectId(saved.getObjectId());
        card.setOwner(ParseUser.getCurrentUser().getObjectId());
        card.setName(name);
        card.setCompany(company);
        card.setEmail(email);
        card.setPhone(phone);
        card.setTemplate("blue_template_01.svg");
        return card;
    }

    /** Opens the share page of the card as the Share button of a card list does, and waits for it. */
    protected static ShareCardFragment openSharePage(Activity activity, Card card) {
        Bundle args = new Bundle();
        args.putSerializable("CARD", card);
        ShareCardFragment page = new ShareCardFragment(card);
        page.setArguments(args);
        FragmentHelper.replace(activity, R.id.drawer_container_fragment, page, ShareCardFragment.class.getName());
        // Once the page is resumed its view exists, so callers can call getView().findViewById
        // without getting null.
        Host.waitFor(() -> page.isResumed());
        return page;
    }

    /** Taps a view of the page and waits for the sheet of this type to show. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T tapFor(Activity activity, Fragment page, int button, Class<T> sheet) {
        page.getView().findViewById(button).performClick();
        // The sheet must be both present and resumed; findSheet is called twice, and each call
        // first flushes pending transactions.
        Host.waitFor(() -> findSheet(activity, sheet) != null && findSheet(activity, sheet).isResumed());
        return (T) findSheet(activity, sheet);
    }

    private static Fragment findSheet(Activity activity, Class<? extends Fragment> sheet) {
        // A tap only queues the fragment commit, so pending transactions are run first, or
        // findFragmentById would still return the old top.
        activity.getFragmentManager().executePendingTransactions();
        Fragment top = activity.getFragmentManager().findFragmentById(R.id.application_content);
        // Another fragment type on top gives null, which keeps the waitFor above polling.
        return sheet.isInstance(top) ? top : null;
    }

    /** The server's rows of a class whose field points to or equals the value. */
    protected static List<ParseObject> rows(String className, String field, Object value) {
        try {
            return ParseQuery.getQuery(className).whereEqualTo(field, value).find();
        } catch (ParseException e) {
            // A ParseException becomes an AssertionError, so callers and waitFor lambdas need no
            // throws clause, and a server failure fails the test.
            throw new AssertionError(e);
        }
    }

    /** The extras of the last sync the app requested of the system. */
    protected static Bundle requestedSync() {
        Account account = Util.getAccount(RuntimeEnvironment.getApplication());
        return ShadowContentResolver.getStatus(account, Schema.Card.AUTHORITY).syncExtras;
    }

    /** The host's sync manager: runs the last requested sync with the app's sync adapter. */
    protected static void runRequestedSync() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // onPerformSync runs on the test thread, so the sync has finished when this returns; the
        // fresh SyncResult is never read.
        new CardSyncAdapter(app, true).onPerformSync(Util.getAccount(app), requestedSync(), Schema.Card.AUTHORITY,
                app.getContentResolver().acquireContentProviderClient(Schema.Card.AUTHORITY), new SyncResult());
    }
}
