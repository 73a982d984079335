// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Htmlmailer.
package ipworks;

public class HtmlmailerConnectionStatusEvent extends java.util.EventObject {
  public String connectionEvent; public String description; public int statusCode;
  public HtmlmailerConnectionStatusEvent(Object source) { super(source); }
}
