// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Htmlmailer.
package ipworks;

public class HtmlmailerPITrailEvent extends java.util.EventObject {
  public int direction; public String message;
  public HtmlmailerPITrailEvent(Object source) { super(source); }
}
