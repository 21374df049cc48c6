/*
 * Turns the shown card into a vCard, encodes it as a QR code, saves it as a JPEG at the card's
 * cached QR path and shows that image. A background image is also read from an app-private file
 * and faded in. onCreateView drives the QR path in order: makeQrCode calls serializeCard, draws
 * the bit matrix into a bitmap and writes the file, which is then decoded back into the view. The
 * background bitmap is shared by the transition callbacks and onDestroy, which recycle it before
 * replacing or dropping it.
 */
package com.velrero.ecardflow.views.impl;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.soltevex.logger.Log;
import com.soltevex.vcard.VCardHelper;
import com.velrero.ecardflow.FragmentHelper;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.util.ImageCache;
import com.velrero.ecardflow.views.AbstractPage;
import com.velrero.ecardflow.views.IShareView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

public class ShareByQRFragment extends AbstractPage<Card> implements IShareView {

    private static final String TAG = ShareByQRFragment.class.getName();

    /**
     * Decoded from "fragment_effect.tmp" after each enter transition; recycled before the next
     * decode and in onDestroy.
     */
    private Bitmap background;

    private Handler handler = new Handler();
    /**
     * Counts background reads over the fragment's life and is never reset, so a retry is scheduled
     * only while fewer than three reads have been made.
     */
    private int backgroundAttempts = 0;

    public ShareByQRFragment() {
        init();
    }

    public ShareByQRFragment(Card card) {
        super(card);
        init();
    }

    private void init() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (background != null) {
            background.recycle();
        }
    }
    @Override
    protected void onStartExitTransition() {
        super.onStartExitTransition();
        // Hides the background as soon as the exit transition starts, so it is not visible while
        // the page leaves.
        ImageView imageViewBackground = (ImageView) getView().findViewById(R.id.share_background);
        imageViewBackground.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onFinishEnterTransition() {
        super.onFinishEnterTransition();
        try {
            // Each retry or repeated enter transition decodes a new bitmap, so the previous one is
            // recycled first to free its pixel memory.
            if (background != null) {
                background.recycle();
            }
            backgroundAttempts++;
            // If the file is not there yet, the FileNotFoundException below schedules another try
            // instead of giving up.
            FileInputStream fis = getActivity().openFileInput("fragment_effect.tmp");
            background = BitmapFactory.decodeStream(fis);
            fis.close();
            ImageView imageViewBackground = (ImageView) getView().findViewById(R.id.share_background);
            BitmapDrawable dCardBackground = new BitmapDrawable(getResources(), background);
            imageViewBackground.setImageDrawable(dCardBackground);
            imageViewBackground.setVisibility(View.VISIBLE);

            // Fades the background in from fully transparent to opaque over 300 ms.
            ObjectAnimator a = ObjectAnimator.ofFloat(imageViewBackground, "alpha", 0.0f, 1.0f);
            a.setDuration(300);
            a.start();

        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            // Trace: the first failed read leaves the count at 1 and retries, the second at 2 and
            // retries, and the third at 3 stops, so there are at most three reads 150 ms apart.
            if (backgroundAttempts < 3) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onFinishEnterTransition();
                    }
                }, 150);
            }
        } catch (Exception e) {
            // Errors other than a missing file, such as a failed decode, are logged with no retry.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.v2_share_by_qr, container, false);
        // The path depends on the card's id and name; the QR image is rebuilt each time the view
        // is created.
        String qrFileName = ImageCache.getAbsolutePathQRImage(getViewData().getId(), getViewData().getName());
        File qrFile = new File(qrFileName);
        // Must run before the decodeFile below, because the displayed image is read back from this
        // file.
        makeQrCode(getViewData(), qrFile);
        // An empty listener still makes the root clickable, so taps on it are consumed and do not
        // reach views behind the page.
        v.findViewById(R.id.root_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        v.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentHelper.remove(getActivity(), ShareByQRFragment.class.getName());
            }
        });

        if (getViewData() != null) {
            //Prepare image to show
            try {
                // If writing the QR file failed, decoding yields no image; any exception while
                // setting it is only logged.
                Bitmap qr = BitmapFactory.decodeFile(qrFileName);
                BitmapDrawable dCardQR = new BitmapDrawable(getResources(), qr);
                ImageView imageViewQR = (ImageView) v.findViewById(R.id.qr_image);
                imageViewQR.setImageDrawable(dCardQR);

            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }

        }

        return v;
    }

    /**
     * Encodes the card's vCard text as a QR matrix, paints dark and light modules with the theme
     * colors and writes the result to qrFile. Any failure is logged and leaves no new file.
     */
    private void makeQrCode(Card card, File qrFile) {
        QRCodeWriter writer = new QRCodeWriter();
        String vcard = null;
        BitMatrix bitMatrix = null;
        int width;
        int height;
        try {
            // Decoding the bytes as ISO-8859-1 maps each byte to one char. If serializeCard
            // returned null, the String constructor throws and the generic catch ends the method.
            vcard = new String(serializeCard(card), "ISO-8859-1");
            Hashtable<EncodeHintType, String> hints = new Hashtable<>(2);
            // The writer scales to at least 180x180 and may return a larger matrix when the code
            // needs more modules, so the bitmap size is read back from the matrix.
            bitMatrix = writer.encode(vcard, BarcodeFormat.QR_CODE, 180, 180, hints);
            width = bitMatrix.getWidth();
            height = bitMatrix.getHeight();
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            int bgColor = getResources().getColor(R.color.qr_background_color);
            int fgColor = getResources().getColor(R.color.qr_foreground_color);

            // A pixel error stops drawing; the partial image is still saved
            pixels:
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    try {
                        bmp.setPixel(x, y, bitMatrix.get(x, y) ? fgColor : bgColor);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        break pixels;
                    }
                }
            }

            if (qrFile.exists()) {
                qrFile.delete();
            }
            FileOutputStream fOut = new FileOutputStream(qrFile);
            // Saved as JPEG at quality 80. The bitmap is recycled right after, because later code
            // only reads the file.
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
            fOut.close();
            bmp.recycle();



        } catch (WriterException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Fills a vCard from the card's fields and returns its ISO-8859-1 bytes, or null if
     * marshalling or encoding fails.
     */
    private byte[] serializeCard(Card card) {
        byte[] buffer = null;
        try {

            VCardHelper.VCard vCard = new VCardHelper.VCard();
            // The UID combines the card's object id and template.
            vCard.setUid("ECARD-" + card.getObjectId() + "-" + card.getTemplate());
            // The revision is the current time in milliseconds, so every serialization differs.
            vCard.setRevision("" + Calendar.getInstance().getTimeInMillis());
            vCard.setName(card.getName());
            vCard.setCompany(card.getCompany());
            vCard.setRole(card.getRole());
            vCard.setTitle(card.getProfession());
            List<String> address = new ArrayList<String>();
            address.add(card.getAddress());
            vCard.setAddress(address);
            vCard.setEmail(card.getEmail());
            vCard.setTelephone(card.getPhone());
            vCard.setUrl(card.getWebSite());

            String vcardSerialized = VCardHelper.marshal(vCard);
            // The encoder's encode(CharBuffer) reports unmappable characters as
            // CharacterCodingException, so text outside Latin-1 leaves buffer null and no QR file
            // is made.
            Charset charset = Charset.forName("ISO-8859-1");
            CharsetEncoder encoder = charset.newEncoder();
            try {
                // Convert a string to iso-8859-1 bytes in a ByteBuffer
                // The new ByteBuffer is ready to be read.
                ByteBuffer bbuf = encoder.encode(CharBuffer.wrap(vcardSerialized));
                buffer = bbuf.array();

            } catch (CharacterCodingException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            Log.d(TAG, "VCARD GENERATED " + vcardSerialized);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return buffer;

    }


    @Override
    public String getPageName() {
        return "ShareByQRFragment";
    }
}
