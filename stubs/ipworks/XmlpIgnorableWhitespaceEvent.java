// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Xmlp.
package ipworks;

public class XmlpIgnorableWhitespaceEvent extends java.util.EventObject {
  public XmlpIgnorableWhitespaceEvent(Object source) { super(source); }
}
