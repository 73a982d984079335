// Stand-in for the IP*Works Xmlp component: buffers the input and, on flush, parses it with the
// JDK's SAX parser inside a synthetic root element (whose events are not passed on), so a run of
// top-level elements parses; attributes are readable (1-based) during startElement.
package ipworks;

import java.io.StringReader;
import java.util.TooManyListenersException;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Buffers input and parses only on flush, inside a synthetic root, firing just startElement,
 * endElement and characters; unlike IP*Works, which also reports comments, processing instructions
 * and prefix mappings, this stub never fires those events.
 */
public class Xmlp {
  private static final String ROOT = "xmlp-root";
  private XmlpEventListener listener;
  private StringBuilder buffer = new StringBuilder();
  private Attributes attrs;

  public void addXmlpEventListener(XmlpEventListener l) throws TooManyListenersException {
    if (listener != null) throw new TooManyListenersException();
    listener = l;
  }

  public void input(String text) throws IPWorksException {
    buffer.append(text);
  }

  public void flush() throws IPWorksException {
    String doc = "<" + ROOT + ">" + buffer + "</" + ROOT + ">";
    buffer.setLength(0);
    try {
      SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(doc)),
          new DefaultHandler() {
            int depth;
            public void startElement(String uri, String localName, String qName, Attributes a) {
              if (depth++ == 0 || listener == null) return;
              XmlpStartElementEvent e = new XmlpStartElementEvent(Xmlp.this);
              e.element = qName;
              attrs = a;
              listener.startElement(e);
              attrs = null;
            }
            public void endElement(String uri, String localName, String qName) {
              if (--depth == 0 || listener == null) return;
              XmlpEndElementEvent e = new XmlpEndElementEvent(Xmlp.this);
              e.element = qName;
              listener.endElement(e);
            }
            public void characters(char[] ch, int start, int length) {
              if (depth < 2 || listener == null) return;
              XmlpCharactersEvent e = new XmlpCharactersEvent(Xmlp.this);
              e.text = new String(ch, start, length);
              listener.characters(e);
            }
          });
    } catch (Exception e) {
      throw new IPWorksException(e.toString());
    }
  }

  public int getAttrCount() {
    return attrs == null ? 0 : attrs.getLength();
  }

  public String getAttrName(int i) throws IPWorksException {
    check(i);
    return attrs.getQName(i - 1);
  }

  public String getAttrValue(int i) throws IPWorksException {
    check(i);
    return attrs.getValue(i - 1);
  }

  private void check(int i) throws IPWorksException {
    if (i < 1 || i > getAttrCount()) throw new IPWorksException("Attribute index out of range: " + i);
  }
}
