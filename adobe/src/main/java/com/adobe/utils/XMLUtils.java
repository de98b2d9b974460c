/*
 * Returns a new DocumentBuilderFactory on every call, with DOCTYPE declarations, external
 * entities, XInclude and entity expansion switched off. A parser that does not support one of
 * these features makes setFeature throw ParserConfigurationException.
 */
package com.adobe.utils;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * XML parsing helpers.
 */
public class XMLUtils {

	/**
	 * A DocumentBuilderFactory that refuses DTDs and external entities.
	 */
	public static DocumentBuilderFactory createSecureDocumentBuilderFactory() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		// With this feature on, any file containing a DOCTYPE fails to parse, which
		// InstanceList.read reports as IllegalStateException.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		return factory;
	}
}
