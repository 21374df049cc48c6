/*
 * Covers sharing by QR code from both sides. The owner's QR sheet shows a bitmap that ZXing
 * decodes into a vCard naming the card. Another user imports it through the drawer's scanner,
 * which receives an image path as an extra. The import is saved locally and reaches the server as
 * a scanned Activity row once a sync runs. The second test feeds the scanner the user's own card,
 * a plain URL and a vCard from elsewhere; each is refused with a toast and leaves only the one
 * local card.
 */
package com.velrero.ecardflow.share;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.soltevex.vcard.VCardHelper;
import com.velrero.ecardflow.ECardFlow;
import com.velrero.ecardflow.HomeScreens;
import com.velrero.ecardflow.Host;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.card.qr.QrReaderActivity;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.helper.ModelHelper;
import com.velrero.ecardflow.util.ImageCache;
import com.velrero.ecardflow.views.impl.HomeFragment;
import com.velrero.ecardflow.views.impl.ShareByQRFragment;
import com.velrero.ecardflow.views.impl.ShareCardFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareByQRTest extends ShareTestCase {

    @Test
    public void theQrShownHoldsTheCardAndAnotherUserScanningItGetsTheCard() throws Exception {
        signUp("Olga Owner");
        Card card = serverCard("Olga Owner", "Owners Inc", "olga@example.com", "555 0102");
        card.setAddress("1 Main Street");
        ECardFlow owner = start(HomeFragment.class);
        ShareCardFragment page = openSharePage(owner, card);
        ShareByQRFragment sheet = tapFor(owner, page, R.id.qr_button, ShareByQRFragment.class);
        // The shown drawable is a BitmapDrawable, whose pixels are decoded back to the text the QR
        // holds.
        Bitmap shown = ((BitmapDrawable) ((ImageView) sheet.getView().findViewById(R.id.qr_image)).getDrawable()).getBitmap();
        VCardHelper.VCard vCard = VCardHelper.unmarshal(decode(shown));
        // The UID joins ECARD-, the card's objectId and its template file name; the second test
        // shows that a vCard whose UID lacks this form is refused.
        assertEquals("ECARD-" + card.getObjectId() + "-blue_template_01.svg", vCard.getUid());
        assertEquals("Owners Inc", vCard.getCompany());
        // The address set on the card before the page opened is carried into the vCard.
        assertEquals("1 Main Street", vCard.getAddress().get(0));

        // Signing up a second user makes them current, so the next home screen scans as someone
        // other than the owner.
        ParseUser scanner = signUp("Sam Scanner");
        ECardFlow home = start(HomeFragment.class);
        // The scanner reads the card's QR image from ImageCache's path for this card, which
        // showing the owner's sheet left there.
        scan(home, ImageCache.getAbsolutePathQRImage(card.getId(), card.getName()));
        Host.waitFor(() -> home.getString(R.string.v2_share_by_qr_msj).equals(ShadowToast.getTextOfLatestToast()));
        // existCard gives a non-negative result once the imported card is stored locally.
        assertTrue(ModelHelper.existCard(card.getObjectId()) >= 0);
        // The import asks for a sync with SYNC_TYPE 4 before anything reaches the server.
        assertEquals(4, requestedSync().getInt("SYNC_TYPE"));
        runRequestedSync();
        // The scanned Activity row appears on the server only after the sync runs, so it is polled
        // for.
        Host.waitFor(() -> !scanned(scanner).isEmpty());
        assertEquals(card.getObjectId(), scanned(scanner).get(0).getParseObject("content").getObjectId());
    }

    @Test
    public void aQrOfTheUsersOwnCardOrOfNoCardOrOfAnotherAppsCardImportsNothing() throws Exception {
        signUp("Olga Owner");
        Card card = serverCard("Olga Owner", "Owners Inc", "olga@example.com", "555 0102");
        ECardFlow home = start(HomeFragment.class);
        // Storing the card locally makes it the single card that ModelHelper.count finds at the
        // end.
        saveAndWaitForImage(card);
        ShareCardFragment page = openSharePage(home, card);
        // Opening and closing the QR sheet leaves the card's QR image at the path scanned below
        // and returns to the home screen before scanning.
        tapFor(home, page, R.id.qr_button, ShareByQRFragment.class).getView().findViewById(R.id.close_button).performClick();
        Host.waitFor(() -> page(home) instanceof HomeFragment);

        // Scanning the user's own card is refused with err01.
        scan(home, ImageCache.getAbsolutePathQRImage(card.getId(), card.getName()));
        assertEquals(home.getString(R.string.v2_import_by_qr_msj_err01), ShadowToast.getTextOfLatestToast());
        // A QR holding no vCard and a vCard whose UID lacks the card form are both refused with
        // err02.
        scan(home, qrImage("https://example.com/not-a-card"));
        assertEquals(home.getString(R.string.v2_import_by_qr_msj_err02), ShadowToast.getTextOfLatestToast());
        // Resetting the toasts keeps the earlier err02 from satisfying the next assertion on its
        // own.
        ShadowToast.reset();
        scan(home, qrImage("BEGIN:VCARD\r\nVERSION:3.0\r\nUID:ann-other\r\nFN:Ann Other\r\nEND:VCARD\r\n"));
        assertEquals(home.getString(R.string.v2_import_by_qr_msj_err02), ShadowToast.getTextOfLatestToast());
        // None of the three scans added a card; the only local card is the user's own.
        assertEquals(1, ModelHelper.count());
    }

    /** An image file of a QR code that holds this text. */
    private static String qrImage(String text) throws Exception {
        // Encodes the text as a 180 by 180 pixel matrix.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 180, 180);
        Bitmap code = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        // Each true bit becomes a black pixel and each false bit a white one.
        for (int x = 0; x < matrix.getWidth(); x++)
            for (int y = 0; y < matrix.getHeight(); y++)
                code.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        File image = File.createTempFile("code", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // PNG is lossless, so the quality argument of 100 does not blur the modules.
            code.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return image.getPath();
    }

    /** Taps Import by QR in the drawer, points the scanner's camera at the image and returns its result to the app. */
    private static void scan(ECardFlow activity, String image) {
        HomeScreens.openFromDrawer(activity, R.id.item_04);
        // The drawar item must start QrReaderActivity for a result; that is checked before the
        // reader is built.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QrReaderActivity.class.getName(), started.intent.getComponent().getClassName());
        // The SCAN_IMAGE extra points the scanner at an image file instead of the camera, and
        // setup runs it far enough to finish with a result.
        QrReaderActivity reader = Robolectric.buildActivity(QrReaderActivity.class,
                started.intent.putExtra("SCAN_IMAGE", image)).setup().get();
        // The reader must have finished on its own, which means its result code and result intent
        // are already set.
        assertTrue(reader.isFinishing());
        // Hands the reader's result back to the home activity, as onActivityResult would receive
        // it.
        shadowOf(activity).receiveResult(started.intent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
    }

    private static List<ParseObject> scanned(ParseUser user) {
        try {
            // Only rows of type scanned to the user count, so other share rows sent to them are
            // ignored.
            return ParseQuery.getQuery("Activity").whereEqualTo("toUser", user).whereEqualTo("type", "scanned").find();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String decode(Bitmap bitmap) throws Exception {
        // getPixels copies the ARGB values row by row, using the bitmap's width as the stride,
        // which is the layout RGBLuminanceSource expects.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // HybridBinarizer turns the luminance into black and white before MultiFormatReader looks
        // for any supported barcode.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }
}
