/*
 * Robolectric tests that run HttpInvoker against a local HttpServer whose handler echoes what it
 * receives. They check the status code, text, file bytes and headers of the Response for GET,
 * POST, PUT and download, on success and on 404 answers.
 */
package com.soltevex.http;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpInvokerTest {

    private HttpServer server;
    private String base;

    /**
     * Answers each request with "METHOD header body"; /missing answers 404, /gone 404 with no body,
     * /file a binary to the X-Key "k1" alone.
     */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            int status = 200;
            if (exchange.getRequestURI().getPath().equals("/file")) {
                // A zero byte and a 255 byte in the body show that the download keeps raw bytes
                // rather than text.
                body = new byte[]{1, 2, 3, 0, (byte) 255};
                exchange.getResponseHeaders().add("x-amz-meta-desc", "card");
                if (!"k1".equals(exchange.getRequestHeaders().getFirst("X-Key")))
                    status = 403;
            } else if (exchange.getRequestURI().getPath().equals("/gone")) {
                // A length of -1 tells HttpServer to send the status with no response body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            } else {
                // The echo shows which method, X-Key header and body the invoker sent; a request
                // with no body leaves the text ending in a space.
                String text = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Key") + " "
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (exchange.getRequestURI().getPath().equals("/missing")) {
                    status = 404;
                    text = "not here";
                }
                body = text.getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }

    private static HttpInvoker.IPropertiesDelegate delegate() {
        return new HttpInvoker.IPropertiesDelegate() {
            public Map<String, String> headerProperties() { return Map.of("X-Key", "k1"); }
            // The values hold a space and an ampersand to show how parameters are encoded: the
            // POST echo expects a=x+y&b=1%262.
            public List<NameValuePair> parameters() { return List.of(new BasicNameValuePair("a", "x y"), new BasicNameValuePair("b", "1&2")); }
            public String rawBody() { return null; }
        };
    }

    @Test
    public void getPostPutAndDownloadReachTheServer() {
        HttpInvoker invoker = new HttpInvoker();
        invoker.setPropertiesDelegate(delegate());

        HttpInvoker.Response get = invoker.invoke(base + "/cards", HttpInvoker.Method.GET);
        assertEquals(200, get.getResponseCode());
        // GET sends the header but no body, so the parameters do not appear in the echo.
        assertEquals("GET k1 ", get.getResponseText());
        assertEquals("POST k1 a=x+y&b=1%262", invoker.invoke(base + "/cards", HttpInvoker.Method.POST).toString());
        assertEquals("PUT k1 a=x+y&b=1%262", invoker.invoke(base + "/cards", HttpInvoker.Method.PUT).toString());

        HttpInvoker.Response file = invoker.download(base + "/file");
        assertArrayEquals(new byte[]{1, 2, 3, 0, (byte) 255}, file.getResponseFile());
        // The expected key has only its first letter in upper case, though the handler added the
        // name all in lower case.
        assertEquals(List.of("card"), file.getHeader().get("X-amz-meta-desc"));
    }

    @Test
    public void aNon2xxAnswerKeepsItsStatusAndErrorText() {
        HttpInvoker invoker = new HttpInvoker();
        HttpInvoker.Response get = invoker.invoke(base + "/missing", HttpInvoker.Method.GET);
        assertEquals(404, get.getResponseCode());
        assertEquals("not here", get.getResponseText());

        HttpInvoker.Response download = invoker.download(base + "/missing");
        assertEquals(404, download.getResponseCode());
        // A failed download gives no file bytes, only its status code.
        assertEquals(null, download.getResponseFile());
        // For a POST to the same 404 page the expected toString is empty, unlike getResponseText
        // for the GET.
        assertEquals("", invoker.invoke(base + "/missing", HttpInvoker.Method.POST).toString());

        assertEquals(404, invoker.invoke(base + "/gone", HttpInvoker.Method.GET).getResponseCode());
        // With no body at all, the text is expected to be empty rather than null.
        assertEquals("", invoker.download(base + "/gone").getResponseText());
    }
}
