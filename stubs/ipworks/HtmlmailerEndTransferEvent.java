// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Htmlmailer.
package ipworks;

public class HtmlmailerEndTransferEvent extends java.util.EventObject {
  public HtmlmailerEndTransferEvent(Object source) { super(source); }
}
