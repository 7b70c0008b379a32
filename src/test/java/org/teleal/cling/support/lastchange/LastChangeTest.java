/*
 * Checks that LastChange with the AV transport parser returns the evented TransportState for each
 * InstanceID and skips other variables; the helper parses the XML anew on each call and unwraps
 * the value, passing null through.
 */
package org.teleal.cling.support.lastchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.teleal.cling.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.teleal.cling.support.avtransport.lastchange.AVTransportVariable;
import org.teleal.cling.support.model.TransportState;

public class LastChangeTest {

	private static TransportState state(String xml, int instance) throws Exception {
		AVTransportVariable.TransportState v = new LastChange(new AVTransportLastChangeParser(), xml)
				.getEventedValue(instance, AVTransportVariable.TransportState.class);
		return v == null ? null : v.getValue();
	}

	@Test
	public void transportStateIsReadPerInstanceAndOtherVariablesAreSkipped() throws Exception {
		String xml = "<?xml version=\"1.0\"?>\n<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\">"
				+ "<InstanceID val=\"0\"><CurrentTrackDuration val=\"0:00:03\"/><TransportState val=\"PLAYING\"/>"
				+ "</InstanceID><InstanceID val=\"1\"><TransportState val=\"BUFFERING\"/></InstanceID>"
				+ "<InstanceID val=\"2\"><AVTransportURI val=\"http://x/a.wav\"/></InstanceID></Event>";
		assertEquals(TransportState.PLAYING, state(xml, 0));
		// A value with no matching named state is expected to come back as CUSTOM.
		assertEquals(TransportState.CUSTOM, state(xml, 1));
		// Instance 2 carries only AVTransportURI and instance 3 is absent; both give null.
		assertNull(state(xml, 2));
		assertNull(state(xml, 3));
	}

	@Test(expected = Exception.class)
	public void aDocumentThatIsNoEventThrows() throws Exception {
		// A propertyset root, not an Event, is expected to throw.
		state("<propertyset><TransportState val=\"PLAYING\"/></propertyset>", 0);
	}
}
