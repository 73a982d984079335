// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Htmlmailer.
package ipworks;

public class HtmlmailerTransferEvent extends java.util.EventObject {
  public HtmlmailerTransferEvent(Object source) { super(source); }
}
