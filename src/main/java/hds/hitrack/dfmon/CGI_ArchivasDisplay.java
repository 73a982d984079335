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
    int[] fields = {0x0001,0x0002,0x0003,0x0004,0x0005,0x0006,0x0007};
    int tableName = 0;
    boolean header = true;
    subObjectTable("Node Table",fields,tableName,header);
  }
  
  private void storageTable() {
    int[] fields = {0x0001,0x0002,0x0003,0x0004,0x0005,0x0006,0x0007,0x0008,0x0009,0x000a,0x000b};
    int tableName = 1;
    boolean header = true;
    subObjectTable("Storage Table",fields,tableName,header);
  }

}
