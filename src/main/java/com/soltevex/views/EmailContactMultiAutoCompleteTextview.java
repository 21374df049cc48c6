/*
 * Turns the contacts provider into suggestions for a field holding several addresses. init builds
 * a cursor adapter whose filter queries the e-mail filter URI with the word under the cursor, and
 * SpaceTokenizer tells the widget where that word starts and ends. When a row is picked, the
 * adapter converts it to its address column and the tokenizer adds a space, so the next word is
 * filtered on its own. Both constructors call init, so the adapter and tokenizer are in place
 * however the view is created.
 */
package com.soltevex.views;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FilterQueryProvider;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SimpleCursorAdapter;

import com.soltevex.R;
import com.soltevex.logger.Log;

/**
 * Text field for several e-mail addresses, separated by spaces, that suggests the addresses of
 * the contacts whose name or address matches the word being typed. Needs READ_CONTACTS.
 */
public class EmailContactMultiAutoCompleteTextview extends MultiAutoCompleteTextView {
    private static final String TAG = EmailContactMultiAutoCompleteTextview.class.getName();

    /**
     * Column order matters: index 1 is the address that setStringConversionColumn uses, and _ID is
     * there because cursor adapters require an _id column.
     */
    private static final String[] PROJECTION = {Email._ID, Email.ADDRESS};

    public EmailContactMultiAutoCompleteTextview(Context context) {
        super(context);
        init();
    }

    public EmailContactMultiAutoCompleteTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        final ContentResolver resolver = getContext().getContentResolver();
        // The adapter starts with no cursor, because the filter supplies a new one for each query;
        // ADDRESS is bound into text1 of each row.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getContext(), R.layout.contact_selection_view,
                null, new String[]{Email.ADDRESS}, new int[]{android.R.id.text1}, 0);
        // A picked row is written into the text as its address.
        adapter.setStringConversionColumn(1);
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // An empty word gives a null cursor, which the adapter shows as no suggestions.
                if (TextUtils.isEmpty(constraint)) {
                    return null;
                }
                // The word is URI-encoded before it becomes the last path segment, so characters
                // such as '/' or '@' can't split the path; typing "ann" queries the filter URI
                // with "ann" appended.
                Uri uri = Uri.withAppendedPath(Email.CONTENT_FILTER_URI, Uri.encode(constraint.toString()));
                try {
                    return resolver.query(uri, PROJECTION, null, null, null);
                } catch (SecurityException ex) {
                    // Without the contacts permission the query throws; the error is logged and
                    // the field offers no suggestions instead of crashing.
                    Log.e(TAG, "Contacts not readable: " + ex.getMessage(), ex);
                    return null;
                }
            }
        });
        setAdapter(adapter);
        setTokenizer(new SpaceTokenizer());
    }

    /**
     * Words are separated by spaces, the form ShareByEmailFragment splits the text in; a picked
     * address is followed by a space.
     */
    private static class SpaceTokenizer implements Tokenizer {

        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int start = cursor;
            while (start > 0 && text.charAt(start - 1) != ' ') {
                start--;
            }
            return start;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            // Walks right to the next space or the end of the text, and returns an exclusive end
            // index.
            int end = cursor;
            while (end < text.length() && text.charAt(end) != ' ') {
                end++;
            }
            return end;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            // The widget replaces the word with this value, so a picked address is separated from
            // whatever is typed next.
            return text + " ";
        }
    }
}
