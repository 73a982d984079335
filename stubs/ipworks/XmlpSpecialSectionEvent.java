// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Xmlp.
package ipworks;

public class XmlpSpecialSectionEvent extends java.util.EventObject {
  public XmlpSpecialSectionEvent(Object source) { super(source); }
}
