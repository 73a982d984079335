// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Xmlp.
package ipworks;

public class XmlpStartPrefixMappingEvent extends java.util.EventObject {
  public XmlpStartPrefixMappingEvent(Object source) { super(source); }
}
