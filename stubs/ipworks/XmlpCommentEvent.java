// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Xmlp.
package ipworks;

public class XmlpCommentEvent extends java.util.EventObject {
  public XmlpCommentEvent(Object source) { super(source); }
}
