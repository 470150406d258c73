package com.cymeza.monkeyufo.engine;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

public interface XMLSerializable
{
	// called when the first tag of an element has been opened
	void initialize(Attributes atts);
	// called when any subtag is opened
	void onXMLElementStarted(String localName, Attributes atts);
	// called when any subtag is closed
	void onXMLElementEnded(String localName);
	// called after parsing this element is finished, so that it may do any internal verifications
	void verifyContents();
	// returns name of this item (which serves as a unique id as well)
	String getName();
	// saves this object to XML file
	void serialize(XmlSerializer xs) throws Exception;
}
