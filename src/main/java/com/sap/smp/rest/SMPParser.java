package com.sap.smp.rest;

import android.util.Log;
import android.util.Xml;

import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the properties of a server answer (an Atom entry): each element that holds only text is
 * put in the map under its name as written, with its prefix (e.g. "d:ApplicationConnectionId").
 */
public class SMPParser {

	/**
	 * Puts the text of each element without child elements in target, under its prefixed name. An
	 * answer that is not well-formed is read up to the fault.
	 */
	public void parseXmlFile(String xml, HashMap<String, String> target) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			// Without namespace processing the names keep their prefix.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(xml));
			String name = null;
			StringBuilder text = new StringBuilder();
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					name = parser.getName();
					text.setLength(0);
				} else if (event == XmlPullParser.TEXT && name != null) {
					text.append(parser.getText());
				} else if (event == XmlPullParser.END_TAG) {
					if (name != null) {
						target.put(name, text.toString());
					}
					name = null;
				}
			}
		} catch (Exception e) {
			Log.e(PropertyID.SMP_REST_TAG, "Answer can't be parsed: " + e.getMessage());
		}
	}
}
