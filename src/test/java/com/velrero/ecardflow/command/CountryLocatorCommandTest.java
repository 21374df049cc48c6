/*
 * Checks the country look-up command by sending its plain HTTP request through a local proxy on
 * port 8089 that answers for the geo-IP service. The asserted IP and country are whatever that
 * local answer holds.
 */
package com.velrero.ecardflow.command;

import com.velrero.ecardflow.AppTestCase;
import com.velrero.ecardflow.Commands;
import com.velrero.ecardflow.dto.LocatedIP;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The geo-IP look-up, answered by the freegeoip stand-in of stubs/geoip: the JVM's proxy settings
 * send the command's request for http://freegeoip.net/json/ there.
 */
public class CountryLocatorCommandTest extends AppTestCase {

    @Before
    public void proxy() {
        // HttpURLConnection reads these JVM-wide properties when it connects, so they must be set
        // before the command runs for its request to reach the local proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8089");
    }

    @After
    public void noProxy() {
        // Cleared after each test so that later tests' HTTP requests, which share the JVM, go out
        // directly again.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void locatesTheCallersAddress() {
        LocatedIP located = Commands.run(new CountryLocatorCommand(), null);
        assertEquals("127.0.0.1", located.getIp());
        assertEquals("ES", located.getCountryCode());
        assertEquals("Spain", located.getCountryName());
    }
}
