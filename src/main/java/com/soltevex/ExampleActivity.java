/*
 * Shows the main layout, then lists objects under one prefix in the "/ecardflow" bucket and
 * downloads each listed key, logging every step. The network calls run inside doInBackground,
 * which keeps them off the main thread.
 */
package com.soltevex;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.soltevex.logger.Log;
import com.soltevex.s3.S3Manager;

import java.util.List;

public class ExampleActivity extends Activity {

    private static final String TAG = ExampleActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Returns null and touches no UI, so results appear only in the log.
        AsyncTask task = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {

                Log.d(TAG, "Executin listbucket task!!");
                S3Manager s3Manager = new S3Manager();
                s3Manager.setKeyId("YOUR_AWS_ACCESS_KEY_ID");
                s3Manager.setKey("YOUR_AWS_SECRET_ACCESS_KEY");

                // S3 treats "/" as the delimiter, so keys at deeper levels are grouped rather than
                // listed.
                String query = "?prefix=background/default/card&delimiter=/";

                List<S3Manager.Content> resultList = s3Manager.listBucket("/ecardflow", query);

                // A null list means no downloads are attempted.
                if (resultList != null) {
                    for (S3Manager.Content content : resultList) {

                        Log.i(TAG, content.getKey());

                        Log.i(TAG, "Download " + content.getKey());

                        S3Manager.S3File s3File = s3Manager.getFile("/ecardflow", content.getKey());

                        Log.i(TAG, "Downloaded " + s3File);
                    }
                } else {
                    Log.d(TAG, "Result was null");
                }

                return null;
            }
        };

        task.execute();
    }
}
