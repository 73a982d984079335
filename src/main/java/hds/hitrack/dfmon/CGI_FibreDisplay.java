/*
 * process resolves the device, checks its type bits against typeCode and writes the type and model
 * line from the data record and the identity. It then calls deviceSpecificTables, which subclasses
 * override to call subObjectTable. With no data record the type reads "not yet known" and no
 * device tables are drawn.
 */
package hds.hitrack.dfmon;

import java.util.List;

/**
 * The page of a fibre-channel device: its common fields, then the tables of its
 * type (deviceSpecificTables). A type code of 0 takes any fibre device.
 */
class CGI_FibreDisplay extends Cgi {
  String headerText = "Fibre Channel Device Display";
  DeviceFibre device;
  /**
   * The status bits 0xff0 must equal this value. The exceptions are 0, which accepts any type, and
   * 48, which also accepts 272.
   */
  private int typeCode;

  CGI_FibreDisplay(HTTPService parent, int typeCode) {
    super(parent);
    this.typeCode = typeCode;
  }

  CGI_FibreDisplay(StringBuffer buffer, DeviceFibre dev, int typeCode) {
    super(buffer);
    device = dev;
    this.typeCode = typeCode;
  }

  protected String getCommand() {
    return "Device Display";
  }

  protected void deviceSpecificTables() {}

  void process() {
    if (parent != null) device = (DeviceFibre) parent.device();
    // Only bits 4 to 11 of the status count as the type: status 0x035 gives 0x030, which is 48.
    int type = device.getStatus() & 0xff0;
    if (typeCode != 0 && type != typeCode && !(typeCode == 48 && type == 272))
      throw new IllegalArgumentException("Device type " + type + " is not " + typeCode);
    header(headerText);
    FibreSystemData data = device.getDataRecord();
    out("<p>Type: " + HTTPService.encode(data == null ? "not yet known" : data.field(-1)) + ", Model: "
        + HTTPService.encode(data == null ? "" : data.field(-2)) + ", SNMP access: "
        + HTTPService.encode(device.getField(15)) + "</p>\n");
    identity(device);
    if (data != null) deviceSpecificTables();
    out("<hr>\n</body></html>");
  }

  /** One row per sub-object of subType, one column per index into its dBFields. */
  void subObjectTable(String caption, int[] fieldIds, int subType, boolean showHeader) {
    // Needs a data record; process calls the device tables only after checking that one exists.
    List list = device.getDataRecord().getSubObjects(subType);
    out("<p><table border><caption><strong>" + caption + "</strong></caption>\n");
    // The header uses the first sub-object's field titles. An empty list gets no header row, only
    // the caption and the empty table.
    if (showHeader && !list.isEmpty()) {
      out("<tr>");
      for (int i = 0; i < fieldIds.length; i++)
        out("<th>" + HTTPService.encode(((FibreSubObject) list.get(0)).dBFields[fieldIds[i]].title()) + "</th>");
      out("</tr>\n");
    }
    for (Object o : list) {
      out("<tr>");
      for (int i = 0; i < fieldIds.length; i++)
        out("<td>" + HTTPService.encode(((FibreSubObject) o).field(fieldIds[i])) + "</td>");
      out("</tr>\n");
    }
    out("</table></p>\n");
  }
}
