/*
 * Displays a fibre device of type 112 by adding a node table and a storage table to the common
 * CGI_FibreDisplay layout, which calls deviceSpecificTables. Both constructors pass the same type
 * code and heading.
 */
package hds.hitrack.dfmon;

final class CGI_ArchivasDisplay extends CGI_FibreDisplay {
  private static final int LIMIT = 90000;
    
  CGI_ArchivasDisplay(HTTPService parent) {
    super(parent,112);
    headerText = "HCAP (Archivas) Display";
  }
  
  CGI_ArchivasDisplay(StringBuffer buffer,DeviceFibre p) {
    super(buffer,p,112);
    headerText = "HCAP (Archivas) Display";
  }
  
  protected void deviceSpecificTables() {
    nodeTable();
    storageTable();
  }

  private void nodeTable() {
    int[] fields = {ArchivasNode.INDEX,ArchivasNode.IPADDRESS,ArchivasNode.USAGE,ArchivasNode.AVAILABLE,
        ArchivasNode.CAPACITY,ArchivasNode.BOOTTIME,ArchivasNode.STATUS};
    int subType = 0;
    boolean header = true;
    // Sub-type 0 selects the node sub-objects, while storageTable uses sub-type 1; both pass
    // header as true.
    subObjectTable("Node Table",fields,subType,header);
  }
  
  private void storageTable() {
    int[] fields = {ArchivasStorage.INDEX,ArchivasStorage.NUMBER,ArchivasStorage.TYPE,ArchivasStorage.MODEL,
        ArchivasStorage.SERIAL,ArchivasStorage.FIRMWARE,ArchivasStorage.USAGE,ArchivasStorage.AVAILABLE,
        ArchivasStorage.CAPACITY,ArchivasStorage.CHANUNIT,ArchivasStorage.STATUS};
    int subType = 1;
    boolean header = true;
    subObjectTable("Storage Table",fields,subType,header);
  }

}
