// Stand-in for the IP*Works listener interface of this name: the events Htmlmailer fires.
package ipworks;

public interface HtmlmailerEventListener extends java.util.EventListener {
  void connectionStatus(HtmlmailerConnectionStatusEvent e);
  void endTransfer(HtmlmailerEndTransferEvent e);
  void error(HtmlmailerErrorEvent e);
  void PITrail(HtmlmailerPITrailEvent e);
  void startTransfer(HtmlmailerStartTransferEvent e);
  void transfer(HtmlmailerTransferEvent e);
}
