package com.velrero.ecardflow;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The host's part for Twitter: starts the stand-in of stubs/twitter/ (twitter4j reaches it through
 * src/test/resources/twitter4j.properties) and plays the browser on its sign-in page.
 */
class TwitterStandIn {

    /** Where the stand-in keeps each posted photo, with a JSON file of its status beside it. */
    static final File PHOTOS = new File("stubs/twitter/run/photos");

    /** Starts the stand-in unless it is already up. */
    static void start() throws Exception {
        // inheritIO shows the script's output in the test output; a non-zero exit code fails the
        // start.
        Process start = new ProcessBuilder("bash", "stubs/twitter/start.sh").inheritIO().start();
        if (start.waitFor() != 0)
            throw new IllegalStateException("The Twitter stand-in did not start");
    }

    /**
     * Opens the sign-in page, signs in with the screen name and answers the address the page sends
     * the browser to.
     */
    static String signIn(String pageUrl, String screenName) throws IOException {
        HttpURLConnection page = (HttpURLConnection) new URL(pageUrl).openConnection();
        // Reading the response code sends the GET; any answer but 200 stops the sign-in.
        if (page.getResponseCode() != 200)
            throw new IOException("Sign-in page answered " + page.getResponseCode());
        // Takes everything after oauth_token= to the end of the address, so the token must be the
        // page address's last parameter.
        String token = pageUrl.substring(pageUrl.indexOf("oauth_token=") + "oauth_token=".length());
        // Resolved against the page address, so the form goes to the same host and port.
        HttpURLConnection form = (HttpURLConnection) new URL(new URL(pageUrl), "/oauth/authenticate").openConnection();
        // Redirects are not followed, so the 302 and its Location can be read instead.
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            // Sends a form body; the screen name is URL-encoded and the token is passed as it
            // came.
            out.write(("oauth_token=" + token + "&screen_name=" + URLEncoder.encode(screenName, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        if (form.getResponseCode() != 302)
            throw new IOException("Sign-in answered " + form.getResponseCode());
        // The callback address the browser would be sent to; the test hands it to the web view
        // client.
        return form.getHeaderField("Location");
    }

    /** The status the stand-in kept with this text ({id, screen_name, text, media}), or null. */
    static JsonObject status(String text) throws IOException {
        File[] kept = PHOTOS.listFiles((dir, name) -> name.endsWith(".json"));
        // listFiles returns null when the directory is missing, which is treated as no statuses.
        for (File file : kept != null ? kept : new File[0]) {
            JsonObject status = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
            // Returns the first file whose text matches; listFiles gives no order, so texts must
            // be unique.
            if (text.equals(status.get("text").getAsString()))
                return status;
        }
        return null;
    }
}
