/*
 * Checks that S3Manager answers null both when the request is signed with a key that does not
 * match and when the object asked for does not exist.
 */
package com.soltevex.s3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertNull;

/** S3Manager's refusals, against the S3 of stubs/s3. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class S3ManagerTest {

    /**
     * Every manager gets the same key id; only the key passed in differs between the two cases.
     */
    private static S3Manager manager(String key) {
        S3Manager manager = new S3Manager();
        manager.setKeyId("YOUR_AWS_ACCESS_KEY_ID");
        manager.setKey(key);
        return manager;
    }

    @Test
    public void aWrongKeyOrAMissingObjectGivesNull() {
        // The wrong key must make the listing fail as a whole rather than come back empty.
        assertNull(manager("another secret").listBucket("/ecardflow", "?prefix=background/default/card&delimiter=/"));
        assertNull(manager("YOUR_AWS_SECRET_ACCESS_KEY").getFile("/ecardflow", "background/default/card_missing.svg"));
    }
}
