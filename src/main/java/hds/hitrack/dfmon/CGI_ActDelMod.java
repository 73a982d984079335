/*
 * Handles the device add, delete and modify form for users with device-management rights.
 * process() first reads and validates every request parameter. It then either builds a new device
 * chosen by the FORM value, or looks up an existing entry by REF in the DataStore and either
 * retires and deletes it or updates its fields and ports. The helper methods share the parsed
 * parameters and the current device through fields, so readParams must run before any of them. A
 * request that completes gets a success page linking to an edit page chosen from the device's
 * status bits.
 */
package hds.hitrack.dfmon;

/**
 * Handles processing for Add, Delete, or Modify a device in the device list.
 *
 * Modify involves editing some fields and adding a second port.<br>
 * Delete retires the device and removes its DataStore entry.<br>
 */

final class CGI_ActDelMod extends Cgi {
  private static final int LOG_BASE = 3000;
  private String reserved;
  private String name;
  private String location;
  private String serial;
  private String siteId;
  private String ip1;
  private String ip2;
  private String submit;
  private String enabled;
  private String securityId;
  private String nic1;
  private String nic2;
  private String form;
  private int count = 0;
  private long ref;
  private boolean parsed;
  /**
   * Set by applyStatus when it changes the status; the fibre and software add paths write the
   * device only when this is true.
   */
  private boolean shouldWrite;
  private String[] responseArgs;
  /**
   * Assigned by the add helpers or by the REF lookup; setNicPort, applyStatus and writeResponse
   * all read it, so it must be set before they run.
   */
  private Device device;
  private DevicePort port;

  CGI_ActDelMod(HTTPService parent) {
    super(parent);
  }

  /**
   * Builds the device, assigns NIC names to ports 1 and 2, applies the enabled flag and then
   * writes the record. Any exception other than a thread-termination request is logged and
   * answered with the addFailed form carrying the exception text, and the method returns false.
   */
  private boolean addDeviceDf() {
    shouldWrite = false;
    try {
      device = new DeviceDF(name, location, siteId, "", ip1, ip2);
      setNicPort(1, nic1);
      setNicPort(2, nic2);
      applyStatus();
      DataStore.writeRecord(device);
    } catch(MonitorThreadTerminateException mtt) {
      // Rethrown rather than logged, so a thread-termination request still reaches the caller.
      throw mtt;
    } catch(Exception e) {
      LogEntry.add(3601, "FAILED TO CREATE ENTRY - "+e);
      responseArgs = new String[2];
      responseArgs[1] = e.toString();
      parent.responseForm("addFailed", responseArgs);
      return false;
    }
    return true;
  }

  private boolean addDeviceFibre() {
    shouldWrite = false;
    device = new DeviceFibre(name, location, serial, siteId, ip1, ip2, securityId);
    setNicPort(1, nic1);
    setNicPort(2, nic2);
    applyStatus();
    if (shouldWrite) DataStore.writeRecord(device);
    return true;
  }

  private boolean addDeviceSoftware() {
    shouldWrite = false;
    // An empty DEVTYPE defaults to HiRSA; any value other than HiRSA or C2NAS is logged and makes
    // the add fail.
    String deviceType = getNotNullParam("DEVTYPE");
    if (deviceType.length() < 1) deviceType = "HiRSA";
    if (deviceType.equals("HiRSA")) {
      device = new DeviceSW_HiRsa(name, location, siteId, ip1);
    } else if (deviceType.equals("C2NAS")) {
      device = new DeviceSW_HiC2nas(name, location, siteId, ip1, ip2);
    } else {
      LogEntry.add(3606, "BAD DEVICE TYPE: "+deviceType);
      return false;
    }
    applyStatus();
    if (shouldWrite) DataStore.writeRecord(device);
    return true;
  }

  /**
   * paramsOK is reset to true before the reads and tested after them, so the formError page is
   * sent only if it was cleared during this call.
   */
  private boolean readParams() {
    paramsOK = true;
    submit = getNotNullParam("SUBMIT");      // check what type of Add/Delete/Modify
    name = getNotNullParam("NAME");
    location = getNotNullParam("LOCATION");
    siteId = getNotNullParam("SITE_ID");
    ip1 = getNotNullParam("IP1");
    ip2 = getNotNullParam("IP2");
    // Read with pget, so it may be null when the checkbox was not posted; applyStatus and process
    // both treat null as disabled.
    enabled = pget("ENABLED");
    serial= getNotNullParam("SERIAL");
    nic1 = getNotNullParam("NIC1");
    nic2 = getNotNullParam("NIC2");
    securityId = getNotNullParam("SECURITYID");
    form = getNotNullParam("FORM");
    if (!submit.equalsIgnoreCase("add")) {
      String refStrg = getNotNullParam("REF");  // get reference, convert and save as (long) ref
      try {
        ref = Long.parseLong(refStrg);
      } catch (NumberFormatException e) {
        LogEntry.add(3612, "INVALID DEVICE REFERENCE: "+refStrg);
        // An unparsable REF becomes 0, which the range check below then rejects with the formError
        // page.
        ref = 0;
      }
    }
    if (!paramsOK) {  // something wrong with request message!!
      parent.responseForm("formError");
      return false;
    }
    // Delete and modify need a reference of at least 12, e.g. REF=5 logs 3702 and returns false.
    if (!submit.equalsIgnoreCase("add") && ref < 12L) {
      LogEntry.add(3702,"BAD REFERENCE - "+pget("REF"));
      parent.responseForm("formError");
      return false;
    }
    return true;
  }

  protected String getCommand() {
    return "Device Management";
  }

  void process() {
    boolean deviceAdded = false;
    DataStoreEntry dse = null;

    // Rights are checked before any parameter is read, so an unauthorised request changes nothing.
    if (!checkUserRights(SecurityLogonUser.DEVICEMANAGEMENT)) return;

    if (!readParams()) return;

    if (submit.equalsIgnoreCase("add")) {
      if (form == null) form = "(null)";
      form = form.toUpperCase();
      if (form.equals("ADDDF")) {
        deviceAdded = addDeviceDf();
      } else if (form.equals("ADDFIBRE")) {
        deviceAdded = addDeviceFibre();
      } else if (form.equals("ADDSOFTWARE")) {
        deviceAdded = addDeviceSoftware();
      } else {
        LogEntry.add(3610,"BAD FORM NAME: "+form);
      }
      if (!deviceAdded) {
        parent.responseForm("addFailed");
        return;
      }
      LogEntry.add(3103,"Add Device Name("+name+") Location("+location+')');
    } else { // Test here to verify REFERENCE number to database
      dse = DataStore.getSpecific(ref);
      // Only entries whose class name starts with the Device package prefix pass, so a valid
      // reference to any other record type is refused before the cast.
      if (dse == null || !dse.getClass().getName().startsWith("hds.hitrack.dfmon.Device")) {
        LogEntry.add(3611, "BAD DEVICE REFERENCE: "+ref);
        parent.responseForm("FormError");
        return;
      }
      if (submit.equalsIgnoreCase("delete")) {
        device = (Device)dse;
        // The status is updated before delete() runs, and the log line reads field -2 while the
        // object is still intact.
        device.setStatus(15, 0);        // retire entry
        LogEntry.add(3104, "Delete Device: "+device.getField(-2));
        dse.delete();
      } else {
        device = (Device)dse;
        device.setField(0, name);
        device.setField(1, location);
        device.setField(3, siteId);
        // The top status nibble selects the device family: 4096 leads to DeviceDF, 8192 to
        // DeviceFibre and 12288 to DeviceSoftware, matching the casts below. Only 8192 entries
        // take SECURITYID, and they get status flag 524288 when the serial number changes.
        if ((device.getStatus() & 0xf000) == 8192) {
          device.setField(15, securityId);
          if (!device.getField(2).equals(serial)) {
            device.setStatus(524288, 0);      // if change to SerialNum mark for special DELREP
          }
        }
        // Written only after the comparison above, which needs the old serial.
        device.setField(2, serial);
        DevicePort port = device.getPort(1);
        // The NIC is updated only when IP1 is non-empty, but the port name is always replaced, so
        // an empty IP1 sets it to the empty string.
        if (ip1.length() > 0) port.setLocal(nic1);
        port.setName(ip1);
        if ((device.getStatus() & 0xf000) == 4096) {
          ((DeviceDF)device).addPort(ip2);
          DevicePort dport = device.getPort(2);
          if (dport != null) {
            dport.setLocal(nic2);
            DataStore.writeRecord(dport);
          }
        } else if ((device.getStatus() & 0xf000) == 8192) {
          ((DeviceFibre)device).addPort(ip2);
          DevicePort dport = device.getPort(2);
          if (dport != null) {
            dport.setLocal(nic2);
            DataStore.writeRecord(dport);
          }
        } else if ((device.getStatus() & 0xf000) == 12288) {
          ((DeviceSoftware)device).addPort(ip2);
          DevicePort dport = device.getPort(2);
          if (dport != null) {
            dport.setLocal(nic2);
            DataStore.writeRecord(dport);
          }
        }
        // A checked box revives a device whose low four status bits equal 3, calling setStatus(15,
        // 5) and noting Re-Enabled. An unchecked box calls setStatus(15, 3), the same retire call
        // applyStatus uses.
        if (enabled != null && enabled.equalsIgnoreCase("enabled")) {
          if ((device.getStatus() & 0xf) == 3) {
            device.setStatus(15, 5);      // mark re-enabled
            device.setField(4, "Re-Enabled");
          }
        } else device.setStatus(15, 3);  // retire entry
        device.setDate(10);
        DataStore.writeRecord(device);
        LogEntry.add(3105, "Modify Device: "+device.getField(-2));
      }
    }

    writeResponse();
  }

  /**
   * Writes only the port record, and only when the NIC name differs from the stored one; a missing
   * port is skipped. Returns true on every path.
   */
  private boolean setNicPort(int portNum, String newNic) {
    port = device.getPort(portNum);   // retrieve port to modify
    if (port == null) return true;
    if (!newNic.equals(port.getLocal())) { // if new string differs from old one, write the change to DataStore
      port.setLocal(newNic);
      DataStore.writeRecord(port);
      return true;
    }
    return true;
  }

  /**
   * Escapes the five HTML-special characters, e.g. a<b&"c" becomes a&lt;b&amp;&quot;c&quot;, so
   * the SUBMIT text can be echoed into the page.
   */
  static String htmlText(String s) {
    StringBuffer sb = new StringBuffer();
    for (int i=0; i<s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c); break;
      }
    }
    return sb.toString();
  }

  /**
   * Returns true and flags a write only when the device is retired; an enabled device is left
   * unchanged.
   */
  private boolean applyStatus() {
    if (enabled == null || !enabled.equalsIgnoreCase("enabled")) {
      device.setStatus(15, 3);  // retire device
      shouldWrite = true;
      return true;
    }
    return false;
  }

  private void writeResponse() {
    out("\n<html><head>\n<title>Hi-Track Monitor:"+"Response (Success)"+
        "</title>\n<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n</head><body>\n"); 
      
    out("<h2>"+htmlText(submit)+" Successful</h2><hr>\n");

    out("<P> The requested "+htmlText(submit)+" operation on the Device database was completed successfully.</p>");
    out("<p>Use the Menu Buttons to add another device, or select another function.");

    // A deleted device gets no link, because its entry has just been removed.
    if (!submit.equalsIgnoreCase("delete")) {      // now tell the user where to go to add a similar device.
      out("<br>Goto <A Href=\"");
      if ((device.getStatus() & 0xf000) == 4096) {
        out("ModDel");
      } else {
        // Bits 4 to 11 pick the page. For example, status 0x2010 masks to 16 and links to
        // ModDelFibre, 48 or 112 link to ModDelInrange, and anything else links to ModDelSerial.
        switch (device.getStatus() & 0xff0) {
          case 16:
          case 32:
          case 64:
          case 320:
          case 576:
            out("ModDelFibre");
            break;
          case 48:
          case 112:
            out("ModDelInrange");
            break;
          default:
            out("ModDelSerial");
            break;
        }
      }
      // Field -4 supplies the ref value placed in the link's query string.
      out(".jlml?ref="
      +device.getField(-4));
      out("\">add a similar device</A>\n");
    }

    out("</p><HR></BODY></HTML>\n");
  }
}
