package com.cymeza.monkeyufo;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Host bridge for the tests: Android's default SAX reader fills localName, which every parser
 * of the game reads; the JDK's default one leaves it empty unless it is namespace-aware.
 * Named by surefire's javax.xml.parsers.SAXParserFactory system property.
 */
public class DeviceSAXParserFactory extends SAXParserFactory {

	private final SAXParserFactory jdkFactory = SAXParserFactory.newDefaultInstance();

	public DeviceSAXParserFactory() {
		setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		jdkFactory.setNamespaceAware(true);
		jdkFactory.setValidating(isValidating());
		return jdkFactory.newSAXParser();
	}

	@Override
	public void setFeature(String sName, boolean bValue) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		jdkFactory.setFeature(sName, bValue);
	}

	@Override
	public boolean getFeature(String sName) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return jdkFactory.getFeature(sName);
	}
}
