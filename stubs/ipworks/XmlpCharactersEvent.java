// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Xmlp.
package ipworks;

public class XmlpCharactersEvent extends java.util.EventObject {
  public String text;
  public XmlpCharactersEvent(Object source) { super(source); }
}
