/*
 * Serves as the JVM's SAX parser factory in tests so that parsers report element local names as
 * Android's do. Every parser comes from one wrapped default JDK factory that is switched to
 * namespace-aware first, and features pass straight through to that same wrapped factory.
 */
package com.velrero.ecardflow;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * The host's part: Android's SAX parsers report element local names, which androidsvg reads; the
 * JVM's report them only when namespace-aware. Surefire names this factory in
 * javax.xml.parsers.SAXParserFactory.
 */
public class DeviceSAXParserFactory extends SAXParserFactory {

    private final SAXParserFactory jvm = SAXParserFactory.newDefaultInstance();

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        // Forced on every time, whatever the caller set, because only namespace-aware JVM parsers
        // fill in local names.
        jvm.setNamespaceAware(true);
        // Validation is the one setting copied from this factory's own state; no other inherited
        // setting is forwarded.
        jvm.setValidating(isValidating());
        return jvm.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        // Features land on the wrapped factory, so they apply to every parser built after the
        // call.
        jvm.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return jvm.getFeature(name);
    }
}
