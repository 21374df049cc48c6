/*
 * Overlay page that shares a card by email: it lists device contacts that have an email address,
 * lets the user check several and type more, and passes the collected list and the card to
 * CardShareByEmailCommand through CommandManager. Contacts reach a SimpleCursorAdapter through the
 * LoaderManager callbacks. onActivityCreated builds that adapter and attaches it to the list view
 * found in onCreateView, so the view must exist first. On entry, a background bitmap is read from
 * an app-private file and faded in, with retries if the file is not there yet. The command result
 * arrives in ShareCommandCallback, which dismisses progress and may send invitation emails.
 */
package com.velrero.ecardflow.views.impl;

import android.animation.ObjectAnimator;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.soltevex.command.Command;
import com.soltevex.command.CommandManager;
import com.soltevex.logger.Log;
import com.soltevex.views.EmailContactMultiAutoCompleteTextview;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.FragmentHelper;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.command.CardShareByEmailCommand;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.dto.EmailShareData;
import com.velrero.ecardflow.helper.AppEventHelper;
import com.velrero.ecardflow.util.SendEmail;
import com.velrero.ecardflow.views.AbstractPage;
import com.velrero.ecardflow.views.IShareView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ShareByEmailFragment extends AbstractPage<Card> implements IShareView, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    private static final String TAG = ShareByEmailFragment.class.getName();
    /**
     * Columns read from the Email data table; _ID is included because SimpleCursorAdapter requires
     * an _id column.
     */
    private static final String[] PROJECTION =
            {
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Email.DATA
            };
    /**
     * Pairs by index with TO_IDS: DISPLAY_NAME fills contact_name and the address fills
     * contact_email in each row of v2_contact_email.
     */
    private static final String[] FROM_COLUMNS = {
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Email.DATA
    };
    private static final int[] TO_IDS = {
            R.id.contact_name,
            R.id.contact_email
    };
    private Handler handler = new Handler();
    /**
     * Counts reads of the background file across retries. It is never reset, so the retry limit
     * covers this instance's whole life.
     */
    private int backgroundAttempts = 0;
    /**
     * Holds the decoded background; it is recycled before each new decode and in onDestroy.
     */
    private Bitmap background;
    private ListView contactList;
    private SimpleCursorAdapter mCursorAdapter;
    /**
     * Querying the Email data table rather than Contacts yields one row per address, so a contact
     * with two addresses appears twice.
     */
    private Uri dataUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
    private EmailContactMultiAutoCompleteTextview emailEntered;

    public ShareByEmailFragment() {
        init();
    }

    public ShareByEmailFragment(Card card) {
        super(card);
        init();
    }

    private void init() {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Drops rows whose address is an empty string and sorts by display name using the
        // localized collation.
        String idSelect =
                ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''";
        String sortOrder =
                ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

        return new CursorLoader(getActivity(), dataUri, PROJECTION, idSelect, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swaps rather than changes the cursor, so the loader keeps ownership of the old cursor
        // and closes it itself.
        mCursorAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mCursorAdapter.swapCursor(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts with no cursor and flag 0, so no content observer is registered; rows
        // appear once onLoadFinished supplies the cursor.
        mCursorAdapter =
                new SimpleCursorAdapter(
                        getActivity(),
                        R.layout.v2_contact_email,
                        null,
                        FROM_COLUMNS, TO_IDS,
                        0);

        contactList.setAdapter(mCursorAdapter);

        // Loader id 0, no arguments. initLoader reuses an existing loader with that id instead of
        // starting a new query.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        contactList.setItemChecked(position, contactList.isItemChecked(position));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the pixels of the last decoded background.
        if (background != null) background.recycle();
    }

    @Override
    protected void onStartExitTransition() {
        super.onStartExitTransition();

        // hide the background before going back
        ImageView imageView = (ImageView) getView().findViewById(R.id.share_background);
        imageView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onFinishEnterTransition() {
        super.onFinishEnterTransition();

        try {
            // Recycles any bitmap from an earlier attempt before decoding again. The counter is
            // raised before the read, so a missing file still counts as an attempt.
            if (background != null) background.recycle();

            backgroundAttempts++;

            // Retrieves the background from the file
            FileInputStream fis = getActivity().openFileInput("fragment_effect.tmp");
            // decodeStream returns null for data it cannot decode, which leaves the image view
            // empty but visible.
            background = BitmapFactory.decodeStream(fis);
            fis.close();

            // Shows the background image
            ImageView imageView = (ImageView) getView().findViewById(R.id.share_background);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), background);
            imageView.setImageDrawable(bitmapDrawable);
            imageView.setVisibility(View.VISIBLE);

            // Starts the animation
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(imageView, "alpha", 0f, 1f);
            objectAnimator.setDuration(300L);
            objectAnimator.start();

        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            // With backgroundAttempts incremented before each read, the file is read at most three
            // times, 150 ms apart: counts 1 and 2 reschedule, count 3 does not.
            if (backgroundAttempts < 3) {
                // The retry re-enters this method through the handler created with the fragment,
                // so it runs on that handler's thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onFinishEnterTransition();
                    }
                }, 150);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.v2_share_by_email, container, false);

        emailEntered = (EmailContactMultiAutoCompleteTextview) view.findViewById(R.id.email_entered);
        emailEntered.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done hides the keyboard and clicks the share button, so the keyboard action and
                // the button follow one path. Returning false leaves the event unconsumed, so the
                // widget's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) Application.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    getView().findViewById(R.id.share_card).performClick();
                }

                return false;
            }
        });

        // Registering a listener makes the root clickable, so taps on empty space are consumed
        // here instead of reaching views underneath.
        view.findViewById(R.id.root_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes this overlay by its class-name tag.
                FragmentHelper.remove(getActivity(), ShareByEmailFragment.class.getName());
            }
        });

        view.findViewById(R.id.share_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A command is built on every tap, with the current time as its argument, even
                // when the check below rejects the tap.
                CardShareByEmailCommand cardShareByEmailCommand = new CardShareByEmailCommand(System.currentTimeMillis());
                cardShareByEmailCommand.setCommandCallback(new ShareCommandCallback(getActivity()));

                // Proceeds when at least one contact is checked or any text has been typed;
                // otherwise a toast asks for an address.
                if (contactList.getCheckedItemCount() > 0 || !emailEntered.getText().toString().isEmpty()) {
                    // Progress is shown with event 1 here, and every ShareCommandCallback method
                    // dismisses it with event 0.
                    AppEventHelper.triggerProgressEvent(1);

                    EmailShareData emailShareData = new EmailShareData();
                    emailShareData.setCard(getViewData());
                    emailShareData.setEmails(getEmailsSelected());

                    // The command runs through CommandManager on the application context. The
                    // overlay is removed right away without waiting for the result, which is why
                    // the callback holds the activity only weakly.
                    CommandManager.getInstance(Application.getInstance()).run(cardShareByEmailCommand, emailShareData);

                    // Skips the removal while the activity is finishing.
                    if (!getActivity().isFinishing()) {
                        FragmentHelper.remove(getActivity(), ShareByEmailFragment.class.getName());
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.v2_select_email), Toast.LENGTH_LONG).show();
                }
            }
        });


        contactList = (ListView) view.findViewById(R.id.contact_list);
        contactList.setOnItemClickListener(this);

        return view;
    }

    private List<String> getEmailsSelected() {
        List<String> result = new ArrayList<String>();
        int cntChoice = contactList.getCount();
        // Checked state is looked up by position, and a position that was never checked reads as
        // false.
        SparseBooleanArray sparseBooleanArray = contactList.getCheckedItemPositions();
        for (int i = 0; i < cntChoice; i++) {
            if (sparseBooleanArray.get(i)) {
                // The adapter returns its cursor moved to this row, so the email column is read
                // from that contact's row.
                Cursor cursor = (Cursor) contactList.getItemAtPosition(i);
                String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                Log.i(TAG, "Email selected :" + email);
                result.add(email.trim().toLowerCase());
            }
        }

        if (!emailEntered.getText().toString().isEmpty()) {
            // The trimmed text is split on runs of spaces, so typed addresses must be separated by
            // at least one space.
            String[] emails = emailEntered.getText().toString().trim().split(" +");
            for (String e : emails) {
                Log.i(TAG, "Email added:" + e);
                result.add(e.trim().toLowerCase());
            }
        }

        return result;
    }

    @Override
    public String getPageName() {
        // A fixed name, unlike the class-name tag that FragmentHelper.remove uses for this
        // fragment.
        return "ShareByEmailFragment";
    }

    /**
     * Static, and it holds the context only weakly, so a pending command does not keep the
     * activity alive after the overlay is removed.
     */
    private static class ShareCommandCallback implements Command.CommandCallback<List<String>> {

        private WeakReference<Context> contextWeakReference;

        private ShareCommandCallback(Context context) {
            contextWeakReference = new WeakReference<Context>(context);
        }

        @Override
        public void onSuccess(List<String> forInvite) {
            Log.d(TAG, "ShareCommandCallback->onSuccess");

            // dismiss progress
            AppEventHelper.triggerProgressEvent(0);

            try {
                // A non-empty list sends invitation email to those addresses, a null list shows an
                // error toast, and an empty list does nothing more.
                if (forInvite != null && !forInvite.isEmpty()) {
                    SendEmail sendEmail = new SendEmail(null);
                    sendEmail.sendingMessageEmail(forInvite);
                } else if (forInvite == null) {
                    Toast.makeText(contextWeakReference.get(), contextWeakReference.get().getString(R.string.v2_share_card_problem), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        @Override
        public void onFailure() {
            // dismiss progress
            AppEventHelper.triggerProgressEvent(0);
        }

        @Override
        public void onCancel() {
            // dismiss progress
            AppEventHelper.triggerProgressEvent(0);
        }
    }
}
