/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: reads the Event document of a LastChange state variable.
 */
package org.teleal.cling.support.lastchange;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.teleal.cling.transport.Http;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * &lt;Event&gt;&lt;InstanceID val="0"&gt;&lt;TransportState val="PLAYING"/&gt;...&lt;/InstanceID&gt;&lt;/Event&gt;:
 * each InstanceID's variables, by the val attributes; variables the subclass does not know are skipped.
 */
public abstract class LastChangeParser {

	/** The evented value of variable name with text val, or null when name is not one of this service's. */
	protected abstract EventedValue<?> createValue(String name, String val);

	public Map<Integer, List<EventedValue<?>>> parse(String xml) throws Exception {
		Element event = Http.parseXml(xml).getDocumentElement();
		if (!"Event".equals(event.getLocalName())) {
			throw new IllegalArgumentException("LastChange without Event element: " + event.getLocalName());
		}
		Map<Integer, List<EventedValue<?>>> instances = new LinkedHashMap<Integer, List<EventedValue<?>>>();
		for (Element instance : Http.children(event, "InstanceID")) {
			List<EventedValue<?>> values = new ArrayList<EventedValue<?>>();
			NodeList nodes = instance.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
					Element var = (Element) nodes.item(i);
					EventedValue<?> v = createValue(var.getLocalName(), var.getAttribute("val"));
					if (v != null) {
						values.add(v);
					}
				}
			}
			instances.put(Integer.valueOf(instance.getAttribute("val").trim()), values);
		}
		return instances;
	}
}
