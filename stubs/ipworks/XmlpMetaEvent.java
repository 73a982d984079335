// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Xmlp.
package ipworks;

public class XmlpMetaEvent extends java.util.EventObject {
  public XmlpMetaEvent(Object source) { super(source); }
}
