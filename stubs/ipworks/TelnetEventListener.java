// Stand-in for the IP*Works listener interface of this name: the events Telnet fires.
package ipworks;

public interface TelnetEventListener extends java.util.EventListener {
  void command(TelnetCommandEvent e);
  void connected(TelnetConnectedEvent e);
  void connectionStatus(TelnetConnectionStatusEvent e);
  void dataIn(TelnetDataInEvent e);
  void disconnected(TelnetDisconnectedEvent e);
  void doDo(TelnetDoDoEvent e);
  void dont(TelnetDontEvent e);
  void error(TelnetErrorEvent e);
  void readyToSend(TelnetReadyToSendEvent e);
  void subOption(TelnetSubOptionEvent e);
  void will(TelnetWillEvent e);
  void wont(TelnetWontEvent e);
}
