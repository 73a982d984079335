package hds.hitrack.dfmon;

/**
 * The page of a software device (HiRSA and others), on the web or as a mail body.
 */
class CGI_DevSoftDetail extends Cgi {
  String headerText = "Software Device Display";
  Device device;

  CGI_DevSoftDetail(HTTPService parent) {
    super(parent);
  }

  CGI_DevSoftDetail(StringBuffer buffer, Device dev) {
    super(buffer);
    device = dev;
  }

  protected String getCommand() {
    return "Device Display";
  }

  void process() {
    if (parent != null) device = parent.device();
    header(headerText);
    out("<p>Type: " + HTTPService.encode(device.getField(-11)) + ", Model: "
        + HTTPService.encode(device.getField(-10)) + ", Last Report: "
        + Util.date2String(device.getDate(11), Util.displayTimestamp) + "</p>\n");
    identity(device);
    out("<hr>\n</body></html>");
  }
}
