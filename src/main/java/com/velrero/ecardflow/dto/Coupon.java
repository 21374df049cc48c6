/*
 * Carries one coupon from CouponManager to the screens; objectId is the received-coupon row id
 * that deleteCoupon removes, and graphic stays null when the coupon has no image.
 */
package com.velrero.ecardflow.dto;

import java.io.Serializable;

/**
 * A received coupon: its title and its image bytes.
 */
public class Coupon implements Serializable {

    private String objectId;
    private String title;
    private byte[] graphic;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public byte[] getGraphic() {
        return graphic;
    }

    public void setGraphic(byte[] graphic) {
        this.graphic = graphic;
    }
}
