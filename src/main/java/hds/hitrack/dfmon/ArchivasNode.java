package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Node Object 
* <p> NOTE: the IP address is used as the label
* 
* MIB tree: archivas.nodeTable(6).nodeEntry(1)<br>
* SNMP INDEX(node-number)
* 
*/
final class ArchivasNode extends FibreSubObject {

  private static final int LOG_BASE = 90000;

  /** FieldType array indexes. */
  static final int PARENT = 0, INDEX = 1, IPADDRESS = 2, USAGE = 3, AVAILABLE = 4, CAPACITY = 5,
      BOOTTIME = 6, STATUS = 7  ;
  static final int FIELD_COUNT = STATUS+1;
  /**
   * Status values index this array, and values 1 to 3 have no name for a node. statusOrder holds
   * one rank per slot, so both arrays must keep the same length.
   */
  static final String[] enumStatus = new String[] { "Unavailable", null, null, null, "Available" };
  private static final int[] statusOrder = new int[] { 3, 0, 0, 0, 1 };

  /** for XML reports */
  private static final int[] REPORT_FIELDS = new int[] {  INDEX, IPADDRESS, USAGE, AVAILABLE, 
      CAPACITY, BOOTTIME, STATUS  };
  private static final String ROOT_TAG = "Server";

  /** for SNMP fields  */
  static final MibObj table = new MibObj( ArchivasSys.archivas, 6 );
  /**
   * Rows are indexed by node number. Sequence maps no column to PARENT or INDEX, so SNMP never
   * changes them.
   */
  static final MibObj entry = new MibTree( table, 1 );  // INDEX( node-number )

  /** SNMP columns mapped to field indexes */
  static final MibObj[] sequence = new MibObj[] {
    new MibStore( entry, 2, IPADDRESS )  //  node IP address
    ,
    new MibStore( entry, 3, USAGE )
    ,
    new MibStore( entry, 4, AVAILABLE )
    ,
    new MibStore( entry, 5, CAPACITY )
    ,
    new MibStore( entry, 6, BOOTTIME )
    ,
    new MibStore( entry, 7, STATUS )
  };


  /** Constructs a new ArchivasNode from the specified System object.
  *
  * @param  node   node number
  * @param parent ArchivasSys (parent) object.
  *
  */
  ArchivasNode( int node, ArchivasSys parent ) {
    // This is the same type char as the file constructor; findSpace(type) below allocates by it.
    super( '\u00a1' );
    this.parent = parent;
    // Allocation, field setup and the first writeRecord share one lock, so no other DataStore.lock
    // holder can slip in between finding the space and writing it.
    synchronized ( DataStore.lock ) {   //-----------------------------
      startAddress = DataStore.findSpace( type );
      createFields();
      ((FieldLong) dBFields[ PARENT ]).set( parent.getStartAddress() );
      ((FieldInt) dBFields[ INDEX ]).set( node );
      DataStore.writeRecord( this );
    }
    // Runs after the fields exist because key and caption read INDEX and IPADDRESS.
    finishInit();
  }


  /** Constructor of an ArchivasSys subObject from DataStore string */
  ArchivasNode( RandomAccessFile raf ) throws IOException {
    super( '\u00a1' );
    // Parent stays null until hookUp resolves the stored PARENT address.
    parent = null;
    createFields();
    FieldType.readFields( dBFields, raf );  // set fields
    finishInit();
  }


  /** Set caption, key and subType. */
  private void finishInit() {
    key = new Integer( fieldNum( INDEX ) ) ;
    caption = toString();
    // hookUp registers with the parent under this subType; storage objects use 1.
    subType = 0;
  }


  /** Creates the DataStore fields. */
  private void createFields() {
    dBFields = new FieldType[ FIELD_COUNT ];
    dBFields[ PARENT ] = new FieldLong( "Parent DataStore Address" );
    dBFields[ INDEX ] = new FieldInt( "Number" );
    dBFields[ IPADDRESS ] = new FieldString( "Node IP Address", 18 );
    dBFields[ USAGE ] = new FieldLong( "Used Capacity" ); 
    dBFields[ AVAILABLE ] = new FieldLong( "Available Capacity" );
    dBFields[ CAPACITY ]  = new FieldLong( "Total Capacity" );
    dBFields[ BOOTTIME ] = new FieldString( "Node Boot Time", 25 );
    dBFields[ STATUS ] = new FieldEnum( "Status", enumStatus, statusOrder ); 
  }


  /** Resolve the PARENT reference and register with it */
  void hookUp() {
    // The PARENT address must hold an ArchivasSys record, or the cast throws ClassCastException.
    parent= (ArchivasSys) DataStore.getSpecific( dBFields[ PARENT ].toNumber() );
    parent.putSubObject( subType, this );
  }


  /** Produce an XML report String for this node. */
  String produceReport() {
    StringBuffer sb = new StringBuffer( 1000 );
    sb.append( "<"+ROOT_TAG+">\r\n" );
    for ( int i=0;  i< REPORT_FIELDS.length;  i++ ) {
      // PARENT is not in REPORT_FIELDS, so reports never carry a DataStore address.
      sb.append( Util.xmlField( dBFields[ REPORT_FIELDS[i] ] ));
    }
    sb.append( "</"+ROOT_TAG+">\r\n" );
    return sb.toString();
  }


  /** Temporal report not used by this FibreSubObject. */
  byte[] report() { return null; }


  /** Static help method that returns the HTML files describing this fields.
  * @param type 0: HTML table, & 1: XML.
  * @return HTML layout description.
  */
  static String showLayout( int type ) {
    ArchivasNode obj= null;
    try {
      // If the file constructor throws, obj stays null and the fallback message below is returned.
      obj = new ArchivasNode( null );
    } catch ( Exception ex ) {}
    if ( obj == null )
      return  "<p>No ArchivasNode object!</p>\n";
    switch ( type ) {
    case 0:
      return FieldType.layoutDataStore( obj.dBFields, obj.storeType(), "Archivas Node" );
    case 1:
      return FieldType.layoutXMLreport( obj.dBFields, REPORT_FIELDS, ROOT_TAG, "NodeList" );
    }
    return "<p>Bad Type: "+type+"</p>\n";
  }


  /**
  * Receive a new MIB-field value from the SNMP component.
  *
  * @param oid   Full object ID of the modified field.
  * @param value New value of the modified field.
  * @return True if the status field has been set.
  */
  boolean store( int[] oid, String value ) {

    // clear the last OID element before identifying the field
    oid[oid.length-1]= 0;
    // Zeroing the last element drops the row index, so any row matches its column template. It
    // also changes the caller's oid array.
    int idx = MibObj.identify( oid, sequence );
    if ( idx >= 0 ) {
      scanned = true;
      dBFields[ idx ].set( value );
      // Only a STATUS update returns true; other columns just set the value and mark the object
      // scanned.
      return( idx == STATUS );
    }
    else
      if ( Config.debug( 64 ) )
        LogEntry.add( 90612, "ArchivasNodee.store() ILLEGAL INDEX: "+idx );
    return false;   // illegal index was given
  }


  /** Overwrites java.lang.Object. */
  public String toString() {
    return  "Archivas Node [" + dBFields[ INDEX ] + "] "+  dBFields[ IPADDRESS ];
  }

}
