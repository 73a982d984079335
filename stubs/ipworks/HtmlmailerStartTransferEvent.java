// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Htmlmailer.
package ipworks;

public class HtmlmailerStartTransferEvent extends java.util.EventObject {
  public HtmlmailerStartTransferEvent(Object source) { super(source); }
}
