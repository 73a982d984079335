// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Xmlp.
package ipworks;

public class XmlpStartElementEvent extends java.util.EventObject {
  public String element;
  public XmlpStartElementEvent(Object source) { super(source); }
}
