/*
 * Reads and removes the signed-in user's received coupons through blocking Parse calls, so both
 * methods wait on the network. getActiveCoupons queries CouponReceived rows with each linked
 * coupon included, keeps those that pass the deleted and date checks, and builds Coupon objects
 * keyed by the received row's id. deleteCoupon uses that same id to delete the row. The shared
 * instance is created lazily under the class lock.
 */
package com.velrero.ecardflow;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.soltevex.logger.Log;
import com.velrero.ecardflow.cloud.ParseSchema;
import com.velrero.ecardflow.dto.Coupon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The coupons handed to the signed-in user (CouponReceived rows) that are in their dates and not
 * deleted.
 */
public class CouponManager {

    private static final String TAG = CouponManager.class.getName();
    private static CouponManager instance;

    public static synchronized CouponManager getInstance() {
        if (instance == null)
            instance = new CouponManager();
        return instance;
    }

    public List<Coupon> getActiveCoupons() {
        List<Coupon> coupons = new ArrayList<Coupon>();
        // Any Parse failure is logged and ends the loop, and the method returns the coupons
        // collected so far, possibly none.
        try {
            ParseQuery<ParseObject> query = ParseQuery.getQuery(ParseSchema.CouponReceived.CLASS_NAME);
            query.whereEqualTo(ParseSchema.CouponReceived.USER, ParseUser.getCurrentUser());
            // Including the pointer fetches each coupon together with its row, so the getters
            // below need no extra request.
            query.include(ParseSchema.CouponReceived.COUPON);
            Date now = new Date();
            for (ParseObject received : query.find()) {
                ParseObject parseCoupon = received.getParseObject(ParseSchema.CouponReceived.COUPON);
                Date start = parseCoupon.getDate(ParseSchema.Coupons.DATE_START);
                Date end = parseCoupon.getDate(ParseSchema.Coupons.DATE_END);
                // A missing start or end leaves that side of the window open. With start yesterday
                // and end null the coupon is kept; with end yesterday it is skipped.
                if (parseCoupon.getBoolean(ParseSchema.Coupons.DELETED_STATE)
                        || (start != null && start.after(now)) || (end != null && end.before(now)))
                    continue;
                Coupon coupon = new Coupon();
                // This is the received row's id, not the coupon's id, which is what deleteCoupon
                // needs.
                coupon.setObjectId(received.getObjectId());
                coupon.setTitle(parseCoupon.getString(ParseSchema.Coupons.TITLE));
                ParseFile graphic = parseCoupon.getParseFile(ParseSchema.Coupons.TEMPLATE);
                // getData downloads the image synchronously; a coupon without a template keeps a
                // null graphic.
                if (graphic != null)
                    coupon.setGraphic(graphic.getData());
                coupons.add(coupon);
            }
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return coupons;
    }

    /**
     * Removes the coupon from the user's received coupons.
     */
    public boolean deleteCoupon(Coupon coupon) {
        try {
            // Builds a pointer from the id alone and deletes it without fetching the row first; a
            // false return means the delete failed and was logged.
            ParseObject.createWithoutData(ParseSchema.CouponReceived.CLASS_NAME, coupon.getObjectId()).delete();
            return true;
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }
}
