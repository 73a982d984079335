// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Xmlp.
package ipworks;

public class XmlpEndElementEvent extends java.util.EventObject {
  public String element;
  public XmlpEndElementEvent(Object source) { super(source); }
}
