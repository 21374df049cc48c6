/*
 * Calls a fixed public geolocation web service with a GET request and maps its JSON reply into a
 * LocatedIP with Jackson; the input is ignored. Any exception, whether from the network or from
 * JSON that can't be mapped, is logged and gives null.
 */
package com.velrero.ecardflow.command;

import com.soltevex.command.NetCommand;
import com.soltevex.http.HttpInvoker;
import com.soltevex.logger.Log;
import com.velrero.ecardflow.dto.LocatedIP;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringWriter;

public class CountryLocatorCommand extends NetCommand<Void, LocatedIP> {

    private static final String TAG = CountryLocatorCommand.class.getName();
    private static final String URL = "http://freegeoip.net/json/";

    public CountryLocatorCommand() {
        name = "ID_" + CountryLocatorCommand.class.getCanonicalName();
    }

    @Override
    public LocatedIP execute(Void input) {
        LocatedIP locatedIP = null;
        Log.d(TAG, "Find Card with objectId:" + input);
        HttpInvoker httpInvoker = new HttpInvoker();
        try {
            HttpInvoker.Response response = httpInvoker.invoke(URL, HttpInvoker.Method.GET);
            ObjectMapper objectMapper = new ObjectMapper();
            StringWriter stringWriter = new StringWriter();
            // The response text is parsed here. A failed request or an unparseable body throws
            // before the assignment, leaving locatedIP null.
            locatedIP = objectMapper.readValue(response.getResponseText(), LocatedIP.class);
            String output = stringWriter.toString();
            Log.d(TAG, "Body JSON request->" + output);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return locatedIP;
    }
}
