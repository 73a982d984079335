// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Htmlmailer.
package ipworks;

public class HtmlmailerErrorEvent extends java.util.EventObject {
  public String description;
  public HtmlmailerErrorEvent(Object source) { super(source); }
}
