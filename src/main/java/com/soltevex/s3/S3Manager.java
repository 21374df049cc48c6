/*
 * A caller sets the key id and secret, then calls listBucket or getFile. Both build a path and
 * hand it to get, which signs the request, sends it and checks the status; they then read the open
 * connection themselves and disconnect it on every path. Every failure, from signing to a non-2xx
 * status or unreadable XML, ends in a logged null, never an exception.
 */
package com.soltevex.s3;

import android.util.Base64;
import android.util.Xml;

import com.soltevex.logger.Log;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Minimal S3 client: lists a bucket and downloads objects with path-style GET requests signed
 * with AWS signature version 2, the request time in x-amz-date. The endpoint is the System
 * property "s3.endpoint", by default http://127.0.0.1:4568.
 */
public class S3Manager {
    private static final String TAG = S3Manager.class.getName();

    /**
     * Read once, when the instance is created; setting the property later affects only new
     * instances.
     */
    private final String endpoint = System.getProperty("s3.endpoint", "http://127.0.0.1:4568");

    /**
     * Both must be set before a request; with key null, signing throws and the calling method
     * returns null.
     */
    private String keyId;
    private String key;

    public S3Manager() {
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Lists the bucket's objects (the Contents entries; common prefixes are not listed).
     *
     * @param bucketPath the bucket as a path, e.g. "/ecardflow"
     * @param query      the query string with its "?", e.g. "?prefix=a/b&delimiter=/"
     * @return the objects, or null on any error
     */
    public List<Content> listBucket(String bucketPath, String query) {
        HttpURLConnection connection = null;
        try {
            connection = get(bucketPath, query);
            if (connection == null) {
                return null;
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(connection.getInputStream(), "UTF-8");
            List<Content> contents = new ArrayList<Content>();
            // Tracks whether the parser is between a Contents start tag and its end tag, so Key
            // elements elsewhere in the response are not listed.
            boolean inContents = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "Contents".equals(parser.getName())) {
                    inContents = true;
                } else if (event == XmlPullParser.END_TAG && "Contents".equals(parser.getName())) {
                    inContents = false;
                } else if (event == XmlPullParser.START_TAG && inContents && "Key".equals(parser.getName())) {
                    // nextText reads the key's text and leaves the parser on its end tag.
                    contents.add(new Content(parser.nextText()));
                }
            }
            // A bucket with no objects gives an empty list, which differs from the null of a
            // failure.
            return contents;
        } catch (Exception ex) {
            Log.e(TAG, "listBucket " + bucketPath + " failed: " + ex.getMessage(), ex);
            return null;
        } finally {
            // Runs on every path, including success; the returned objects do not depend on an open
            // connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Downloads one object.
     *
     * @param bucketPath the bucket as a path, e.g. "/ecardflow"
     * @param key        the object's key
     * @return the object with its x-amz-meta-* headers, or null on any error
     */
    public S3File getFile(String bucketPath, String key) {
        HttpURLConnection connection = null;
        try {
            // The signed and requested path uses the encoded key: bucket "/b" and key "a b/c" give
            // "/b/a%20b/c".
            String path = bucketPath + "/" + encodeKey(key);
            connection = get(path, "");
            if (connection == null) {
                return null;
            }
            Map<String, String> extra = new HashMap<String, String>();
            // The status line appears under a null header name, hence the null check.
            for (String name : connection.getHeaderFields().keySet()) {
                if (name != null && name.toLowerCase(Locale.US).startsWith("x-amz-meta-")) {
                    // Stored under lower-case names, so callers look up x-amz-meta-... in lower
                    // case whatever case the server sent.
                    extra.put(name.toLowerCase(Locale.US), connection.getHeaderField(name));
                }
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Reads to the end of the stream into memory, so the whole object must fit on the
            // heap.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            // The returned URL is the request URL, which has no query.
            return new S3File(endpoint + path, extra, out.toByteArray());
        } catch (Exception ex) {
            Log.e(TAG, "getFile " + key + " failed: " + ex.getMessage(), ex);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends a signed GET for the resource path; the query is not signed.
     *
     * @return the connection once it answered 2xx, or null (the error is logged)
     */
    private HttpURLConnection get(String resource, String query) throws Exception {
        // A new formatter per call, in GMT and the US locale, gives the English day and month
        // names the header needs and shares no SimpleDateFormat between threads.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());

        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        // The string to sign is the method, then empty Content-MD5, Content-Type and Date lines
        // (the time goes in x-amz-date instead), the x-amz-date header, then the resource path.
        byte[] signature = mac.doFinal(("GET\n\n\n\nx-amz-date:" + date + "\n" + resource).getBytes("UTF-8"));

        Log.d(TAG, "GET " + endpoint + resource + query);
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + resource + query).openConnection();
        connection.setRequestMethod("GET");
        connection.setUseCaches(false);
        // Allows up to 15 s to connect and 30 s between reads.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("x-amz-date", date);
        connection.setRequestProperty("Authorization",
                "AWS " + keyId + ":" + Base64.encodeToString(signature, Base64.NO_WRAP));

        // getResponseCode sends the request and waits for the status.
        int status = connection.getResponseCode();
        // Integer division keeps only the 2xx family: 200 and 206 pass, while 304 and 403 do not.
        if (status / 100 != 2) {
            InputStream errorStream = connection.getErrorStream();
            String error = "";
            if (errorStream != null) {
                // The \A delimiter makes the whole error body a single token.
                Scanner scanner = new Scanner(errorStream, "UTF-8").useDelimiter("\\A");
                error = scanner.hasNext() ? scanner.next() : "";
            }
            Log.d(TAG, "Status " + status + " " + error);
            // Disconnected here because the caller only receives null and cannot close the
            // connection.
            connection.disconnect();
            return null;
        }
        return connection;
    }

    /**
     * Percent-encodes each segment of the key, keeping its '/' separators.
     */
    private static String encodeKey(String key) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        // A limit of -1 keeps empty segments, so "a//b/" keeps both slashes and the trailing one.
        String[] segments = key.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                sb.append('/');
            }
            // URLEncoder does form encoding, which writes a space as '+'; replacing that with %20
            // suits a URL path.
            sb.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
        }
        return sb.toString();
    }

    /**
     * One entry of a bucket listing.
     */
    public static class Content {
        private final String key;

        Content(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * A downloaded object: its URL, bytes, and x-amz-meta-* headers under lower-case names.
     */
    public static class S3File {
        private final String url;
        private final Map<String, String> extra;
        private final byte[] bytes;

        S3File(String url, Map<String, String> extra, byte[] bytes) {
            this.url = url;
            this.extra = extra;
            this.bytes = bytes;
        }

        public String getUrl() {
            return url;
        }

        public Map<String, String> getExtra() {
            return extra;
        }

        public byte[] getBytes() {
            return bytes;
        }

        @Override
        public String toString() {
            // Prints the byte count, not the contents.
            return "S3File{url=" + url + ", bytes=" + bytes.length + ", extra=" + extra + "}";
        }
    }
}
