package hds.hitrack.dfmon;

/** The page of a HiCommand C2NAS software device. */
final class CGI_DsC2nasDisplay extends CGI_DevSoftDetail {
  CGI_DsC2nasDisplay(HTTPService parent) {
    super(parent);
    headerText = "C2NAS Device Display";
  }

  CGI_DsC2nasDisplay(StringBuffer buffer, Device dev) {
    super(buffer, dev);
    headerText = "C2NAS Device Display";
  }
}
