// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Xmlp.
package ipworks;

public class XmlpEvalEntityEvent extends java.util.EventObject {
  public XmlpEvalEntityEvent(Object source) { super(source); }
}
