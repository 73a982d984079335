// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Xmlp.
package ipworks;

public class XmlpPIEvent extends java.util.EventObject {
  public XmlpPIEvent(Object source) { super(source); }
}
