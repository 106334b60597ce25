/*
 * Builds a list of IPCamera objects from SAX events on an XML configuration. A camera element's
 * start tag fills a new camera from its attributes, and its end tag appends it to the list.
 * startDocument creates that list, so it must run before the other callbacks.
 */
package net.calromex.ipcamera.core;

import com.calromex.ipcamera.IPCamera;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigContentHandler extends DefaultHandler{
	protected List camera_list = null;
	protected IPCamera curCamera;
	protected String tagName = null;
	
	/**
	 * Null until startDocument runs, and each new parse replaces the list.
	 */
	public List getCamera_list() {
		return camera_list;
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	throws SAXException {
		if(localName.equals("camera")) {
			camera_list.add(curCamera);
			curCamera = null;
		}
		tagName = null;
	}

	@Override
	public void startDocument() throws SAXException {
		camera_list = new ArrayList();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if(localName.equals("camera")) {
			curCamera = new IPCamera();
			curCamera.set_identity(attributes.getValue("id"));
			curCamera.set_name(attributes.getValue("name"));
			curCamera.set_host(attributes.getValue("host"));
			// A missing or non-numeric port, model, audio_play_time or host_type makes
			// Integer.valueOf throw NumberFormatException out of the parse.
			curCamera.set_port(Integer.valueOf(attributes.getValue("port")));
			curCamera.set_user(attributes.getValue("user"));
			curCamera.set_pwd(attributes.getValue("password"));
			curCamera.set_model(Integer.valueOf(attributes.getValue("model")));
			curCamera.set_audio_buf_time(Integer.valueOf(attributes.getValue("audio_play_time")));
			curCamera.host_type = Integer.valueOf(attributes.getValue("host_type"));
		}
		// Recorded for every element, not only camera, and cleared again by endElement.
		tagName = qName;
	}

}
