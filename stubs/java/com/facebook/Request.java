// Stand-in for the Facebook Android SDK 3.x (not served here): only the members this app calls,
// backed by a local sign-in service with no network. "me" answers the local identity (System
// properties "facebook.user.id" / "facebook.user.name", defaults "1000" / "Local Facebook User");
// a POST to "me/photos" keeps the photo in the folder of the System property
// "facebook.photos.dir" (default: <files dir or java.io.tmpdir>/facebook-photos).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A Graph API request, answered locally on the main thread.
 */
public class Request {

    /** Called on the main thread with the answer. */
    public interface Callback {
        void onCompleted(Response response);
    }

    /** Called on the main thread with the user of a "me" request, or null on error. */
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    /** Asks for the signed-in user. */
    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                // The callback is called with no null check, so a null callback throws here; the
                // SDK's newMeRequest skips a null callback.
                callback.onCompleted((GraphUser) response.graphObject, response);
            }
        });
    }

    /** Answers the request later on the main thread. */
    public void executeAsync() {
        // Returns nothing and runs the request on the main looper; the SDK's executeAsync returns
        // a RequestAsyncTask and sends the request from a background thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Response response = execute();
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private Response execute() {
        if (httpMethod == HttpMethod.GET && "me".equals(graphPath)) {
            return new Response(new GraphUser(System.getProperty("facebook.user.id", "1000"),
                    System.getProperty("facebook.user.name", "Local Facebook User")), null);
        }
        if (httpMethod == HttpMethod.POST && "me/photos".equals(graphPath)) {
            return postPhoto();
        }
        // Any other path or method fails here, where the SDK sends it to the Graph API.
        return new Response(null, new FacebookRequestError("Unsupported request: " + httpMethod + " " + graphPath, null));
    }

    /**
     * Keeps the first byte[] parameter as the file &lt;id&gt; and the "message" (or "caption")
     * text as &lt;id&gt;.txt.
     */
    private Response postPhoto() {
        byte[] photo = null;
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                Object value = parameters.get(key);
                if (value instanceof byte[]) {
                    photo = (byte[]) value;
                    break;
                }
            }
        }
        if (photo == null) {
            return new Response(null, new FacebookRequestError("(#324) Requires upload file", null));
        }
        String message = parameters.getString("message", parameters.getString("caption"));
        String id = UUID.randomUUID().toString();
        try {
            File dir = photosDir();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            write(new File(dir, id), photo);
            if (message != null) {
                write(new File(dir, id + ".txt"), message.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            return new Response(null, new FacebookRequestError(e.getMessage(), e));
        }
        return new Response("{id: " + id + "}", null);
    }

    private File photosDir() {
        String dir = System.getProperty("facebook.photos.dir");
        if (dir != null) {
            return new File(dir);
        }
        File base = session != null && session.getContext() != null
                ? session.getContext().getFilesDir()
                : new File(System.getProperty("java.io.tmpdir"));
        return new File(base, "facebook-photos");
    }

    private static void write(File file, byte[] bytes) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
