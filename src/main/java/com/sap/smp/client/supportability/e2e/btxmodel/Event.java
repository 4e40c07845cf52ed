/*
 * Holds an event's name, timestamp and URL as strings, settable through the constructor or
 * setters, and turns them into an indented XML fragment. serialize first rejects a missing field,
 * then wraps each field, escaped by escapeXml, in its own child element inside an Event element.
 */
package com.sap.smp.client.supportability.e2e.btxmodel;

import com.sap.smp.client.supportability.e2e.BTXSerializationException;

public class Event {

  protected String name;
  protected String eventTimestamp;
  protected String eventUrl;

  public Event(String name, String eventTimestamp, String eventUrl) {
    this.name = name;
    this.eventTimestamp = eventTimestamp;
    this.eventUrl = eventUrl;
  }

  public String getName() {
    return name;
  }

  public void setName(String value) {
    this.name = value;
  }

  public String getEventTimestamp() {
    return eventTimestamp;
  }

  public void setEventTimestamp(String value) {
    this.eventTimestamp = value;
  }

  public String getEventUrl() {
    return eventUrl;
  }

  public void setEventUrl(String value) {
    this.eventUrl = value;
  }

  /**
   * Checks run in the order name, eventTimestamp, eventUrl, so only the first missing field is
   * reported, and no XML is built until all three are present. Every line starts with indent, and
   * the result has no trailing newline.
   */
  public String serialize(String indent) throws BTXSerializationException {
    if (name == null) {
      throw new BTXSerializationException("Serialization failed for Event. Required field name is missing.", null);
    }
    if (eventTimestamp == null) {
      throw new BTXSerializationException("Serialization failed for Event. Required field eventTimestamp is missing.", null);
    }
    if (eventUrl == null) {
      throw new BTXSerializationException("Serialization failed for Event. Required field eventUrl is missing.", null);
    }

    // Children are nested one INDENT deeper than indent. With indent "" and name "a&b" the output
    // begins "<Event>\n   <name>a&amp;b</name>".
    String xml = indent + "<Event>" + "\n" +
                 indent + BusinessTransaction.INDENT + "<name>" + escapeXml(name) + "</name>" + "\n" +
                 indent + BusinessTransaction.INDENT + "<event-timestamp>" + escapeXml(eventTimestamp) + "</event-timestamp>" + "\n" +
                 indent + BusinessTransaction.INDENT + "<event-url>" + escapeXml(eventUrl) + "</event-url>" + "\n" +
                 indent + "</Event>";
    return xml;
  }

  /**
   * Called only after serialize has checked for null. Each of the five XML-special characters
   * becomes an entity, so "<a>" becomes "&lt;a&gt;", and an empty string stays empty.
   */
  private static String escapeXml(String text) {
    // The capacity is only a starting size, and the builder grows when entities lengthen the text.
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
