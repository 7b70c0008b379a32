/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: one call of an action of a service: its input, output and failure.
 */
package org.teleal.cling.model.action;

import java.util.LinkedHashMap;
import java.util.Map;

import org.teleal.cling.model.meta.RemoteService;

public class ActionInvocation {

	private final RemoteService service;
	private final String actionName;
	private final Map<String, String> input = new LinkedHashMap<String, String>();
	private Map<String, String> output = new LinkedHashMap<String, String>();
	private ActionException failure;

	public ActionInvocation(RemoteService service, String actionName) {
		this.service = service;
		this.actionName = actionName;
	}

	public RemoteService getService() {
		return service;
	}

	public String getActionName() {
		return actionName;
	}

	/** Adds an input argument, in the order of the action's argument list. */
	public ActionInvocation setInput(String name, Object value) {
		// Any name is accepted and stored as text; Cling checks it against the action's arguments.
		input.put(name, String.valueOf(value));
		return this;
	}

	public Map<String, String> getInput() {
		return input;
	}

	/** The output arguments by name (empty until the action succeeded). */
	public Map<String, String> getOutput() {
		return output;
	}

	public void setOutput(Map<String, String> output) {
		this.output = output;
	}

	public ActionException getFailure() {
		return failure;
	}

	public void setFailure(ActionException failure) {
		this.failure = failure;
	}
}
