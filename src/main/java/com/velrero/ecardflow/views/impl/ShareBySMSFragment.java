/*
 * Lets the user pick a phone number from the device contacts or type one in, then runs a
 * share-by-SMS command with the card and that number. When the command succeeds, its callback
 * opens SMS sending to the number the command returns. Contacts flow from a CursorLoader into a
 * SimpleCursorAdapter. The adapter is built in onActivityCreated, which relies on contactList
 * already being set by onCreateView. A checked list row takes priority over typed text, and each
 * input clears the other when used. The background image handling matches the QR share page: up to
 * three reads, 150 ms apart.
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
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.soltevex.command.Command;
import com.soltevex.command.CommandManager;
import com.soltevex.logger.Log;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.FragmentHelper;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.command.CardShareBySMSCommand;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.dto.SMSShareData;
import com.velrero.ecardflow.helper.AppEventHelper;
import com.velrero.ecardflow.util.SendSMS;
import com.velrero.ecardflow.views.AbstractPage;
import com.velrero.ecardflow.views.IShareView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

/**
 * Fragment to share card by SMS
 */
public class ShareBySMSFragment extends AbstractPage<Card> implements IShareView,
        LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {

    private static final String TAG = ShareBySMSFragment.class.getName();

    /**
     * Columns read from the phone table; the _ID column is required by cursor adapters.
     */
    private static final String[] PROJECTION = {BaseColumns._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};

    /**
     * Mapped in order onto TO_IDS. The first entry also serves as the sort order of the query.
     */
    private static final String[] FROM_COLUMNS = {ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};

    private static final int[] TO_IDS = {R.id.contact_name, R.id.contact_phone};

    private Bitmap background;

    // Define a ListView object
    private ListView contactList;

    private EditText phoneEntered;

    /**
     * Created with no cursor; the loader supplies one through onLoadFinished.
     */
    private SimpleCursorAdapter mCursorAdapter;

    private Handler handler = new Handler();
    private int backgroundAttempts = 0;

    // Uri of Phone table
    private Uri dataUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

    public ShareBySMSFragment() {
        init();
    }

    public ShareBySMSFragment(Card card) {
        super(card);
        init();
    }

    private void init() {


    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Queries every phone row with no selection, sorted by display name.
        return new CursorLoader(getActivity(), dataUri, PROJECTION, null, null, FROM_COLUMNS[0]);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor; the loader manages the cursor's lifetime.
        mCursorAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor reference when the loader's data becomes unavailable.
        mCursorAdapter.swapCursor(null);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mCursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.v2_contact_phone, // Layout for each row
                null, // cursor
                FROM_COLUMNS,
                TO_IDS, // View ids to fill
                0 // Flags
        );
        // Loader id 0 with this fragment as callbacks; initLoader reuses an existing loader with
        // that id.
        contactList.setAdapter(mCursorAdapter);
        /*
         * Initializes the loader
         */
        getLoaderManager().initLoader(0,   // Unique ID for this loader
                null, // Any arguments to pass to the loader
                this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "Is item checked:" + contactList.isItemChecked(position));
        // Re-applies the row's current check state, then clears the typed number so the checked
        // row is the one gePhoneSelected reads.
        contactList.setItemChecked(position, contactList.isItemChecked(position));
        phoneEntered.setText("");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the background pixels when the fragment is destroyed.
        if (background != null) {
            background.recycle();
        }
    }

    @Override
    protected void onStartExitTransition() {
        super.onStartExitTransition();
        ImageView imageViewBackground = (ImageView) getView().findViewById(R.id.share_background);
        imageViewBackground.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onFinishEnterTransition() {
        super.onFinishEnterTransition();
        try {
            if (background != null) {
                background.recycle();
            }
            backgroundAttempts++;
            FileInputStream fis = getActivity().openFileInput("fragment_effect.tmp");
            background = BitmapFactory.decodeStream(fis);
            fis.close();
            ImageView imageViewBackground = (ImageView) getView().findViewById(R.id.share_background);
            BitmapDrawable dCardBackground = new BitmapDrawable(getResources(), background);
            imageViewBackground.setImageDrawable(dCardBackground);
            imageViewBackground.setVisibility(View.VISIBLE);

            ObjectAnimator a = ObjectAnimator.ofFloat(imageViewBackground, "alpha", 0.0f, 1.0f);
            a.setDuration(300);
            a.start();

        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            // Same retry rule as the QR page: reads at counts 1 and 2 retry, and the third failure
            // stops.
            if (backgroundAttempts < 3) {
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
        View v = inflater.inflate(R.layout.v2_share_by_sms, container, false);

        phoneEntered = (EditText) v.findViewById(R.id.phone_entered);
        phoneEntered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the text field unchecks the selected row, so the typed number is used
                // instead. getCheckedItemPosition gives a real position only in single-choice
                // mode.
                if (contactList.getCheckedItemCount() > 0) {

                    int oldPosition = contactList.getCheckedItemPosition();
                    contactList.setItemChecked(oldPosition, false);
                }
            }
        });

        // An empty listener makes the root clickable so it consumes taps.
        v.findViewById(R.id.root_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        v.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentHelper.remove(getActivity(), ShareBySMSFragment.class.getName());
            }
        });

        v.findViewById(R.id.share_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CardShareBySMSCommand command = new CardShareBySMSCommand();
                command.setCommandCallback(new ShareCommandCallback(getActivity()));
                // Requires either a checked row or non-empty text. The progress event 1 raised
                // here is matched by event 0 in every callback outcome.
                if (contactList.getCheckedItemCount() > 0 || !phoneEntered.getText().toString().isEmpty()) {
                    AppEventHelper.triggerProgressEvent(1);
                    SMSShareData data = new SMSShareData();
                    data.setCard(getViewData());
                    data.setPhone(gePhoneSelected());
                    // The command runs through the application-wide manager, and the page is
                    // removed at once, so the callback must not depend on this fragment still
                    // existing.
                    CommandManager.getInstance(Application.getInstance()).run(command, data);
                    FragmentHelper.remove(getActivity(), ShareBySMSFragment.class.getName());
                } else {
                    Toast.makeText(getActivity(), getString(R.string.v2_select_phone), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Gets the ListView from the inflated layout

        contactList = (ListView) v.findViewById(R.id.contact_list);
        // Sets the item click listener for the list
        contactList.setOnItemClickListener(this);
        return v;
    }

    /**
     * Obtain phone selected
     */
    private String gePhoneSelected() {
        String phone;
        if (contactList.getCheckedItemCount() > 0) {
            Cursor c = (Cursor) contactList.getItemAtPosition(contactList.getCheckedItemPosition());
            phone = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        } else {
            phone = phoneEntered.getText().toString();
        }
        Log.i(TAG, "Phone selected :" + phone);
        return phone;
    }

    /**
     * A static class with a weak context reference, so a pending command does not keep the removed
     * page's activity alive.
     */
    private static class ShareCommandCallback implements Command.CommandCallback<String> {

        private WeakReference<Context> contextWeakReference;

        private ShareCommandCallback(Context context) {
            this.contextWeakReference = new WeakReference<>(context);
        }

        @Override
        public void onSuccess(String phone) {
            Log.d(TAG, "ShareCommandCallback->onSuccess");
            AppEventHelper.triggerProgressEvent(0);
            // Three cases: a non-empty number opens SMS sending; null shows a share-problem toast
            // if the context is still alive; an empty string only hides the progress indicator.
            if (phone != null && !phone.isEmpty()) {
                SendSMS sendSMS = new SendSMS(phone);
                sendSMS.goToSendSMS();
            } else if (phone == null && contextWeakReference.get() != null) {
                Toast.makeText(contextWeakReference.get(),
                        contextWeakReference.get().getString(R.string.v2_share_card_problem),
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure() {
            // A failure only hides the progress indicator; no message is shown.
            AppEventHelper.triggerProgressEvent(0);
        }

        @Override
        public void onCancel() {
            AppEventHelper.triggerProgressEvent(0);
        }
    }

    @Override
    public String getPageName() {
        return "ShareBySMSFragment";
    }

}
