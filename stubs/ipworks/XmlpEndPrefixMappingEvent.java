// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Xmlp.
package ipworks;

public class XmlpEndPrefixMappingEvent extends java.util.EventObject {
  public XmlpEndPrefixMappingEvent(Object source) { super(source); }
}
