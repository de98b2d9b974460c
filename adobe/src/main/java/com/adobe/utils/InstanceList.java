/*
 * Maps each server-instance name in the instance XML to the text of one child tag: directory for
 * getInst, serviceName for getInstanceServiceMap. Both go through read, which parses the file with
 * the factory from XMLUtils, walks every server element, and keeps entries in document order.
 */
package com.adobe.utils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the server-instance XML:
 * &lt;servers&gt;&lt;server&gt;&lt;name&gt;cfusion&lt;/name&gt;&lt;directory&gt;/opt/cf/cfusion&lt;/directory&gt;&lt;serviceName&gt;...&lt;/serviceName&gt;&lt;/server&gt;...&lt;/servers&gt;
 */
public class InstanceList {

	/** Instance name to instance folder. */
	public static Map<String, String> getInst(String xmlFile) {
		return read(xmlFile, "directory");
	}

	/** Instance name to service name, for the instances that name one. */
	public static Map<String, String> getInstanceServiceMap(String xmlFile) {
		return read(xmlFile, "serviceName");
	}

	private static Map<String, String> read(String xmlFile, String tag) {
		Map<String, String> map = new LinkedHashMap<>();
		NodeList servers;
		try {
			servers = XMLUtils.createSecureDocumentBuilderFactory().newDocumentBuilder()
					.parse(new File(xmlFile)).getElementsByTagName("server");
		} catch (Exception e) {
			// Any parse or configuration failure, including a missing file, ends the call here, so
			// callers never get a partial map.
			throw new IllegalStateException("Cannot read server instance XML " + xmlFile, e);
		}
		for (int i = 0; i < servers.getLength(); i++) {
			Element server = (Element) servers.item(i);
			String name = text(server, "name");
			String value = text(server, tag);
			// A server is skipped if it has no name, if it lacks the tag, or if the tag's text is
			// blank after trimming. A repeated name keeps its first position in the LinkedHashMap
			// but takes the later value.
			if (name != null && value != null && !value.isEmpty())
				map.put(name, value);
		}
		return map;
	}

	private static String text(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		// Takes the first matching descendant and trims it, so "<name> cfusion </name>" gives
		// cfusion.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}
}
