// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Xmlp.
package ipworks;

public class XmlpErrorEvent extends java.util.EventObject {
  public XmlpErrorEvent(Object source) { super(source); }
}
