/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: one SOAP action call (UDA 1.0 section 3.2),
 * run on a ControlPoint thread, ending in success() or failure().
 */
package org.teleal.cling.controlpoint;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.teleal.cling.model.action.ActionException;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.RemoteService;
import org.teleal.cling.transport.Http;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class ActionCallback implements Runnable {

	private static final Logger log = Logger.getLogger(ActionCallback.class.getName());

	protected final ActionInvocation actionInvocation;

	protected ActionCallback(ActionInvocation actionInvocation) {
		this.actionInvocation = actionInvocation;
	}

	/** The action returned; its output arguments are in invocation.getOutput(). */
	public abstract void success(ActionInvocation invocation);

	/**
	 * The action failed: invocation.getFailure() holds the UPnP error (a SOAP fault's errorCode, or
	 * 501 when the device did not say), operation the HTTP status (null when none came).
	 */
	public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);

	/** The HTTP status of the action's response; null until one came. */
	private UpnpResponse response;

	@Override
	public void run() {
		ActionException failure = null;
		try {
			invoke();
		} catch (ActionException e) {
			failure = e;
		} catch (Exception e) {
			failure = new ActionException(ActionException.ACTION_FAILED, e.toString());
		}
		if (failure == null) {
			success(actionInvocation);
			return;
		}
		actionInvocation.setFailure(failure);
		String msg = "Error: " + failure.getMessage() + " (UPnP error " + failure.getErrorCode() + ")";
		log.warning(actionInvocation.getActionName() + " failed: " + msg);
		failure(actionInvocation, response, msg);
	}

	/** Posts the SOAP request; fills the output or throws the fault as an ActionException. */
	private void invoke() throws Exception {
		RemoteService service = actionInvocation.getService();
		String name = actionInvocation.getActionName();
		if (service == null) {
			throw new ActionException(ActionException.ACTION_FAILED, "No service to invoke " + name + " on");
		}
		String type = service.getServiceType().toString();
		StringBuilder b = new StringBuilder();
		b.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		b.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"");
		b.append(" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>");
		b.append("<u:").append(name).append(" xmlns:u=\"").append(type).append("\">");
		for (Map.Entry<String, String> a : actionInvocation.getInput().entrySet()) {
			b.append('<').append(a.getKey()).append('>').append(Http.escape(a.getValue()));
			b.append("</").append(a.getKey()).append('>');
		}
		b.append("</u:").append(name).append("></s:Body></s:Envelope>");
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("CONTENT-TYPE", "text/xml; charset=\"utf-8\"");
		headers.put("SOAPACTION", "\"" + type + "#" + name + "\"");
		Http.Message m = Http.send("POST", service.getControlURI(), headers, b.toString());
		response = new UpnpResponse(m.status(), m.reason());
		Element body = null;
		if (m.body.trim().length() > 0) {
			NodeList l = Http.parseXml(m.body).getElementsByTagNameNS("*", "Body");
			body = l.getLength() > 0 ? (Element) l.item(0) : null;
		}
		if (m.status() == 200 && body != null) {
			Map<String, String> out = new LinkedHashMap<String, String>();
			Element r = firstChild(body);
			for (Element arg = r == null ? null : firstChild(r); arg != null; arg = next(arg)) {
				// Output values stay text, keyed by argument name; Cling converts each to the type
				// the service description declares.
				out.put(arg.getLocalName(), arg.getTextContent());
			}
			actionInvocation.setOutput(out);
			return;
		}
		String code = null;
		String description = null;
		if (body != null) {
			NodeList c = body.getElementsByTagNameNS("*", "errorCode");
			NodeList d = body.getElementsByTagNameNS("*", "errorDescription");
			code = c.getLength() > 0 ? c.item(0).getTextContent().trim() : null;
			description = d.getLength() > 0 ? d.item(0).getTextContent().trim() : null;
		}
		int errorCode = ActionException.ACTION_FAILED;
		try {
			errorCode = Integer.parseInt(code);
		} catch (NumberFormatException e) {
			// no UPnPError in the fault
		}
		throw new ActionException(errorCode, description != null ? description : "HTTP response " + response);
	}

	private static Element firstChild(Node n) {
		Node c = n.getFirstChild();
		while (c != null && c.getNodeType() != Node.ELEMENT_NODE) {
			c = c.getNextSibling();
		}
		return (Element) c;
	}

	private static Element next(Node n) {
		Node c = n.getNextSibling();
		while (c != null && c.getNodeType() != Node.ELEMENT_NODE) {
			c = c.getNextSibling();
		}
		return (Element) c;
	}
}
