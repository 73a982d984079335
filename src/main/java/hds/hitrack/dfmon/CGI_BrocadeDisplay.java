/*
 * Displays a fibre device of type 16 by adding a sensor table and a port table to the
 * CGI_FibreDisplay layout through deviceSpecificTables.
 */
package hds.hitrack.dfmon;

/**<p> Display Brocade device details.</p>
 */
final class CGI_BrocadeDisplay extends CGI_FibreDisplay {
  private static final int LIMIT = 90000;
    
  CGI_BrocadeDisplay(HTTPService parent) {
    super(parent,16);
    headerText = "Brocade Device Display";
  }
  
  CGI_BrocadeDisplay(StringBuffer buffer,DeviceFibre p) {
    super(buffer,p,16);
    headerText = "Brocade Device Display";
  }
  
  protected void deviceSpecificTables() {
    sensorTable();
    portTable();
  }

  private void sensorTable() {
    int[] fields = {BrocadeSensor.INDEX,BrocadeSensor.TYPE,BrocadeSensor.STATUS,BrocadeSensor.VALUE,
        BrocadeSensor.INFO};
    int subType = 0;
    boolean header = true;
    subObjectTable("Sensor Table",fields,subType,header);
  }
  
  private void portTable() {
    // The port table lists raw field codes instead of named constants; sub-type 1 selects the port
    // sub-objects and header is true.
    int[] fields = {0x0009,0x0003,0x0004,0x0005,0x0006,0x0007,0x0008}; 
    int subType = 1;
    boolean header = true;
    subObjectTable("Port Table",fields,subType,header);
  }

}
