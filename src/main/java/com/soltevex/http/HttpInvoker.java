/*
 * Issues HTTP requests through HttpURLConnection: a GET returning text, a GET download returning
 * bytes and headers, and POST and PUT returning the body text. The type of the marker argument
 * (Get, Post or Put, also held in Method) picks the invoke overload; the marker carries no data.
 * An optional IPropertiesDelegate supplies headers for every request and, for POST and PUT, form
 * parameters and a raw body. Errors are logged and not rethrown. GET and download return null on
 * an exception and a Response with the status and error body for non-2xx replies. POST and PUT
 * return whatever text was read, which may be empty.
 */
package com.soltevex.http;

import com.soltevex.logger.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.http.NameValuePair;

public class HttpInvoker {
    private static final String TAG = HttpInvoker.class.getName();

    /**
     * Optional; when it is null, requests carry no added headers and POST or PUT send an empty
     * body.
     */
    private IPropertiesDelegate propertiesDelegate;

    /**
     * Metodo de inicio para colocar la implementacion para la implementacion de los headers
     * parameters y otros.
     *
     * @param propertiesDelegate
     */
    public void setPropertiesDelegate(IPropertiesDelegate propertiesDelegate) {
        this.propertiesDelegate = propertiesDelegate;
    }

    /**
     * Metodo para inicar el llamdo a una URL
     *
     * @param resource
     */
    public Response invoke(String resource, Get get) {
        // Returns null when the URL is malformed or any exception occurs; otherwise it returns a
        // Response with the status code and the body text, for success and error alike. No
        // timeouts are set here, so the connection's defaults apply.
        URL url;
        HttpURLConnection urlConnection = null;
        Response response = null;
        Log.d(TAG, "resource requested->" + resource);

        try {
            url = new URL(resource);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.setDefaultUseCaches(false);

            if (this.propertiesDelegate != null) {
                Map<String, String> headerMap = this.propertiesDelegate.headerProperties();
                if (headerMap != null) {

                    Log.d(TAG, "Setting headers:");
                    for (String key : headerMap.keySet()) {
                        Log.d(TAG, "Setting header:" + key);
                        String value = headerMap.get(key);
                        // addRequestProperty adds rather than replaces, so a header already
                        // present on the connection gains a second value.
                        urlConnection.addRequestProperty(key, value);
                    }
                }
            }

            // getResponseCode sends the request, so every header must be added before this call.
            int statusCode = urlConnection.getResponseCode();
            Log.d(TAG, "Status->" + statusCode);

            // Integer division gives the status class: 204/100 is 2 and takes the success branch,
            // while 404/100 is 4 and takes the error branch.
            if (statusCode / 100 != 2) {
                InputStream errorStream = urlConnection.getErrorStream();
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // stream as one token; an empty body, or none (no stream), gives "".
                Scanner scanner = new Scanner(errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0])).useDelimiter("\\A");
                String errorMessage = scanner.hasNext() ? scanner.next() : "";

                Log.d(TAG, errorMessage);
                response = new Response(statusCode, errorMessage);
            } else {
                InputStream inputStream = urlConnection.getInputStream();
                // Scanner(InputStream) decodes with the platform default charset, and an empty
                // body gives "".
                Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
                String responseText = scanner.hasNext() ? scanner.next() : "";

                response = new Response(statusCode, responseText);
            }


        } catch (MalformedURLException ex) {
            Log.e(TAG, "Problemas->" + ex.getMessage(), ex);
        } catch (IOException ex) {
            Log.e(TAG, "Problemas->" + ex.getMessage(), ex);
        } catch (Exception ex) {
            Log.e(TAG, "Problemas->" + ex.getMessage(), ex);
        } finally {
            // Runs on success and failure alike and releases the connection after the body has
            // been read.
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return response;
    }

    /**
     * Binary GET with a 15 s connect timeout and a 10 s read timeout. On 2xx it returns the bytes
     * and response headers with the text left as ""; on other statuses it returns the status and
     * error text with no bytes; on any exception it returns null.
     */
    public Response download(String resource) {
        HttpURLConnection urlConnection = null;
        Response response = null;
        try {
            URL url;

            url = new URL(resource);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setUseCaches(false);
            urlConnection.setDefaultUseCaches(false);


            if (this.propertiesDelegate != null) {
                Map<String, String> headerMap = this.propertiesDelegate.headerProperties();
                if (headerMap != null) {

                    for (String key : headerMap.keySet()) {
                        Log.d(TAG, "Setting header:" + key);
                        String value = headerMap.get(key);
                        urlConnection.addRequestProperty(key, value);
                    }
                }
            }

            int statusCode = urlConnection.getResponseCode();
            Log.d(TAG, "Status->" + statusCode);


            if (statusCode / 100 == 2) {
                Map<String, List<String>> header = null;
                // Captured before the body is read, so the map of header names to values travels
                // with the bytes in the Response.
                header = urlConnection.getHeaderFields();

                if (header == null)
                    Log.d(TAG, "header is null");
                else
                    Log.d(TAG, "header not null");

                InputStream input = new BufferedInputStream(urlConnection.getInputStream());
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte data[] = new byte[1024];

                long total = 0;
                int count;
                // Copies up to 1024 bytes per read until read returns -1, holding the whole body
                // in memory; for example, a 3000-byte file is read as 1024, 1024 and 952 bytes.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                byte[] responseBuffer = output.toByteArray();

                response = new Response(statusCode, responseBuffer);
                response.setHeader(header);
            } else {
                InputStream errorStream = urlConnection.getErrorStream();
                // No error body gives no stream, read as "".
                Scanner scanner = new Scanner(errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0])).useDelimiter("\\A");
                String errorMessage = scanner.hasNext() ? scanner.next() : "";
                Log.d(TAG, errorMessage);
                response = new Response(statusCode, errorMessage);
            }


        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return response;
    }

    /**
     * Metodo para inicar el llamdo a una URL
     *
     * @param resource
     */
    public StringBuilder invoke(String resource, Post post) {
        // Returns the response body with line breaks removed. The result is never null and is
        // empty when the request fails or the server answers with an error status, since the error
        // is only logged.
        URL url;
        HttpURLConnection urlConnection = null;
        StringBuilder stringBuilder = new StringBuilder();
        Log.d(TAG, "resource requested->" + resource);

        try {
            url = new URL(resource);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("POST");

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);


            List<NameValuePair> postParametes = null;
            String rawBody = "";


            if (this.propertiesDelegate != null) {

                Map<String, String> headerMap = this.propertiesDelegate.headerProperties();
                if (headerMap != null) {

                    for (String key : headerMap.keySet()) {
                        Log.d(TAG, "Setting header:" + key);
                        String value = headerMap.get(key);
                        urlConnection.addRequestProperty(key, value);
                    }

                }

                // Both values are read only when a delegate is set; rawBody starts as "", so a
                // request without a delegate sends an empty body.
                postParametes = this.propertiesDelegate.parameters();
                rawBody = this.propertiesDelegate.rawBody();
            }


            // getOutputStream connects the request, so headers and other request properties must
            // be set before this point.
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));

            // Form parameters and raw body are written back to back with no separator: parameters
            // a=1 with raw body "x" send "a=1x".
            if (postParametes != null) {
                Log.d(TAG, "Enviado parámetros post");
                writer.write(getQuery(postParametes));
            }

            if (rawBody != null) {
                Log.d(TAG, "Enviado body post:" + rawBody);
                writer.write(rawBody);
            }

            writer.flush();
            writer.close();
            os.close();

            // The connection is already open from getOutputStream, so this call is ignored.
            urlConnection.connect();

            String line;
            // Reads with the default charset, and readLine drops line terminators, so "a\nb" comes
            // back as "ab". An error status makes getInputStream throw, which ends in the
            // IOException handler.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }

            // Logged only after a successful read; the status is not returned to the caller.
            Log.d(TAG, "Status->" + urlConnection.getResponseCode());


        } catch (MalformedURLException ex) {
            Log.e(TAG, "Problemas->" + ex.getMessage(), ex);
        } catch (IOException ex) {
            Log.e(TAG, "Problemas->" + ex.getMessage(), ex);
        } catch (Exception ex) {
            Log.e(TAG, "Problemas->" + ex.getMessage(), ex);
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return stringBuilder;
    }

    /**
     * Builds an application/x-www-form-urlencoded string: [("q","a b"),("n","1")] gives
     * "q=a+b&n=1", and a null or empty list gives "". A null name or value makes URLEncoder throw,
     * and the calling invoke logs the exception.
     */
    private static String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        if (params == null) return "";

        for (NameValuePair pair : params) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Overload markers: only the type matters, so any instance, including those held in Method,
     * selects the same invoke.
     */
    private static class Put {
        public static Put PUT = new Put();
    }

    private static class Post {
        public static Post POST = new Post();
    }

    public static class Get {
        public static Get GET = new Get();

        private Get() {
        }
    }

    /**
     * Holds one marker of each kind. These are separate instances from the markers declared in
     * each class, which makes no difference to overload selection.
     */
    public static class Method {
        public static Post POST = new Post();
        public static Get GET = new Get();
        public static Put PUT = new Put();
    }

    /**
     * Invoca el metodo PUT
     *
     * @param resource
     * @param put
     * @return
     */
    public StringBuilder invoke(String resource, Put put) {
        // Same flow as the POST invoke, except that the method is PUT, redirects are requested to
        // be followed, and the body text is also logged.
        URL url;
        HttpURLConnection urlConnection = null;
        StringBuilder stringBuilder = new StringBuilder();
        Log.d(TAG, "resource requested->" + resource);

        try {
            url = new URL(resource);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("PUT");
            urlConnection.setInstanceFollowRedirects(true);

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);


            List<NameValuePair> postParametes = null;
            String rawBody = "";


            if (this.propertiesDelegate != null) {

                Map<String, String> headerMap = this.propertiesDelegate.headerProperties();
                if (headerMap != null) {

                    for (String key : headerMap.keySet()) {
                        Log.d(TAG, "Setting header:" + key);
                        String value = headerMap.get(key);
                        urlConnection.addRequestProperty(key, value);
                    }

                }

                postParametes = this.propertiesDelegate.parameters();
                rawBody = this.propertiesDelegate.rawBody();
            }


            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));

            if (postParametes != null) {
                Log.d(TAG, "Enviado parámetros post");
                writer.write(getQuery(postParametes));
            }

            if (rawBody != null) {
                Log.d(TAG, "Enviado body post:" + rawBody);
                writer.write(rawBody);
            }

            writer.flush();
            writer.close();
            os.close();

            urlConnection.connect();

            String line;
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }

            Log.d(TAG, "Status->" + urlConnection.getResponseCode());
            Log.d(TAG, "Request response->" + stringBuilder.toString());


        } catch (MalformedURLException ex) {
            Log.e(TAG, "Problemas->" + ex.getMessage(), ex);
        } catch (IOException ex) {
            Log.e(TAG, "Problemas->" + ex.getMessage(), ex);
        } catch (Exception ex) {
            Log.e(TAG, "Problemas->" + ex.getMessage(), ex);
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return stringBuilder;
    }

    /**
     * Called anew on every request; a null return from any of the three skips the headers, the
     * parameters or the raw body respectively. GET and download use only headerProperties.
     */
    public static interface IPropertiesDelegate {
        public Map<String, String> headerProperties();

        public List<NameValuePair> parameters();

        String rawBody();
    }

    /**
     * Carries a status code plus either text or bytes: text defaults to "" and bytes to null, so a
     * download success has empty text and an error reply has null bytes. A code of 0 means nothing
     * was set after the no-argument constructor.
     */
    public static class Response {
        private int responseCode = 0;
        private String responseText = "";
        private byte[] responseFile = null;
        private Map<String, List<String>> header;

        public Response() {
        }

        public Response(int responseCode, String responseJson) {
            this.responseCode = responseCode;
            this.responseText = responseJson;
        }

        public Response(int responseCode, byte[] responseFile) {
            this.responseCode = responseCode;
            this.responseFile = responseFile;
        }

        public Map<String, List<String>> getHeader() {
            return header;
        }

        public void setHeader(Map<String, List<String>> header) {
            this.header = header;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public void setResponseCode(int responseCode) {
            this.responseCode = responseCode;
        }

        public String getResponseText() {
            return responseText;
        }

        public void setResponseText(String responseText) {
            this.responseText = responseText;
        }

        @Override
        public String toString() {
            // Shows only the code and the text, e.g. {responseCode:404,responseText:'Not Found'};
            // bytes and headers are left out.
            return String.format("{responseCode:%d,responseText:'%s'}", this.responseCode, this.responseText);
        }

        public byte[] getResponseFile() {
            return responseFile;
        }

        public void setResponseFile(byte[] responseFile) {
            this.responseFile = responseFile;
        }
    }
}
