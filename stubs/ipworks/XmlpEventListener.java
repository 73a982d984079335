// Stand-in for the IP*Works listener interface of this name: the events Xmlp fires.
package ipworks;

public interface XmlpEventListener extends java.util.EventListener {
  void characters(XmlpCharactersEvent e);
  void comment(XmlpCommentEvent e);
  void endElement(XmlpEndElementEvent e);
  void endPrefixMapping(XmlpEndPrefixMappingEvent e);
  void error(XmlpErrorEvent e);
  void evalEntity(XmlpEvalEntityEvent e);
  void ignorableWhitespace(XmlpIgnorableWhitespaceEvent e);
  void meta(XmlpMetaEvent e);
  void PI(XmlpPIEvent e);
  void specialSection(XmlpSpecialSectionEvent e);
  void startElement(XmlpStartElementEvent e);
  void startPrefixMapping(XmlpStartPrefixMappingEvent e);
}
