/*
 * Names an image file by path and the network to post it to. It is Serializable, so it can travel
 * in a bundle or an intent, and ShareType limits the target to one of two networks.
 */
package com.velrero.ecardflow.dto;

import java.io.Serializable;

/**
 * What to post on a social network: the path of the image file and the network.
 */
public class ShareInfo implements Serializable {

    public enum ShareType {
        FACEBOOK, TWITTER
    }

    private String filePath;
    private ShareType type;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public ShareType getType() {
        return type;
    }

    public void setType(ShareType type) {
        this.type = type;
    }
}
