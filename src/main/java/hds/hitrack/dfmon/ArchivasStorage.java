package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Node Storage Object
*
* MIB tree: archivas.storageTable(7).storageEntry(1)<br>
*
*/
final class ArchivasStorage extends FibreSubObject {

  private static final int LOG_BASE = 90000;

  /** FieldType array indexes. */
  static final int PARENT = 0, INDEX = 1, NUMBER = 2, TYPE = 3, MODEL = 4,
      SERIAL = 5, FIRMWARE = 6, USAGE = 7, AVAILABLE = 8, CAPACITY = 9,
      CHANUNIT = 10, STATUS = 11  ;
  static final int FIELD_COUNT = STATUS+1;
  /**
   * TYPE value 0 has no name.
   */
  static final String[] enumType = new String[] { null, "IDE-ATA", "SCSI", "Loop" };
  static final String[] enumStatus = new String[] { "Unavailable", "Broken", "Suspended", "Initialized", "Available" };
  /**
   * One rank per enumStatus value, and Suspended and Initialized share rank 2. For example, Broken
   * (1) ranks 3 and Available (4) ranks 1. Keep the length equal to enumStatus.
   */
  private static final int[] statusOrder = new int[] { 4, 3, 2, 2, 1 } ;

  /** for XML reports */
  private static final int[] REPORT_FIELDS = new int[] {  INDEX, NUMBER, TYPE, MODEL, SERIAL,
      FIRMWARE, 
      USAGE, AVAILABLE, CAPACITY, 
      CHANUNIT, STATUS  };
  private static final String ROOT_TAG = "Storage";

  /** for SNMP fields  */
  static final MibObj table = new MibObj( ArchivasSys.archivas, 7 );
  /**
   * Sequence maps no column to PARENT or INDEX, so SNMP never sets them. NUMBER is a plain column
   * here.
   */
  static final MibObj entry = new MibTree( table, 1 );

  /** SNMP columns mapped to field indexes */
  static final MibObj[] sequence = new MibObj[] {
    new MibStore( entry, 2, NUMBER )
    ,
    new MibStore( entry, 3, TYPE )
    ,
    new MibStore( entry, 4, MODEL )
    ,
    new MibStore( entry, 5, SERIAL )
    ,
    new MibStore( entry, 6, FIRMWARE )
    ,
    new MibStore( entry, 7, USAGE )
    ,
    new MibStore( entry, 8, AVAILABLE )
    ,
    new MibStore( entry, 9, CAPACITY )
    ,
    new MibStore( entry, 10, CHANUNIT )
    ,
    new MibStore( entry, 11, STATUS )
  };


  /** Constructs a new ArchivasStorage from the specified System object.
  *
  * @param index  storage index
  * @param parent ArchivasSys hook
  */
  ArchivasStorage( int index, ArchivasSys parent ) {
    // This is the same type char as the file constructor; findSpace(type) below allocates by it.
    super( '\u00a2' );
    this.parent = parent;
    // Space lookup, field setup and writeRecord share one lock, so no other DataStore.lock holder
    // can run between allocating and writing this record.
    synchronized ( DataStore.lock ) {   //-----------------------------
      startAddress = DataStore.findSpace( type );
      createFields();
      ((FieldLong) dBFields[ PARENT ]).set( parent.getStartAddress() );
      ((FieldInt) dBFields[ INDEX ]).set( index );
      DataStore.writeRecord( this );
    }
    // Must follow createFields, since key and caption read INDEX and NUMBER.
    finishInit();
  }


  /** Constructor of an ArchivasStorage from DataStore string */
  ArchivasStorage( RandomAccessFile raf ) throws IOException {
    super( '\u00a2' );
    // Parent stays null until hookUp resolves the PARENT address read from the file.
    parent = null;
    createFields();
    FieldType.readFields( dBFields, raf );  // set fields
    finishInit();
  }


  /** Set caption, key and subType. */
  private void finishInit() {
    key = new Integer( fieldNum( INDEX ) ) ;
    caption = toString();
    // hookUp registers under this subType; nodes use 0.
    subType = 1;
  }


  /** Creates the DataStore fields. */
  private void createFields() {

    dBFields = new FieldType[ FIELD_COUNT ];
    dBFields[ PARENT ] = new FieldLong( "Parent DataStore Address" );
    dBFields[ INDEX ] = new FieldInt( "Index" );
    dBFields[ NUMBER ] = new FieldInt( "Node Number" );
    dBFields[ TYPE ] = new FieldEnum( "Storage Type", enumType );
    dBFields[ MODEL ] = new FieldString( "Model", 30 );
    dBFields[ SERIAL ] = new FieldString( "Serial Number", 30 ); 
    dBFields[ FIRMWARE ] = new FieldString( "Firmware", 30 ); 
    dBFields[ USAGE ]  = new FieldLong( "Usage" );  
    dBFields[ AVAILABLE ]  = new FieldLong( "Availability" );
    dBFields[ CAPACITY ] = new FieldLong( "Capacity"); 
    dBFields[ CHANUNIT ] = new FieldString( "Channel Unit", 30 );
    dBFields[ STATUS ] = new FieldEnum( "Status", enumStatus, statusOrder );
  }


  /** Resolve the PARENT reference and register with it */
  void hookUp() {
    // Needs an ArchivasSys record at the stored PARENT address; any other type fails the cast.
    parent= (ArchivasSys) DataStore.getSpecific( dBFields[ PARENT ].toNumber() );
    parent.putSubObject( subType, this );
  }


  /** Produce an XML report String for this storage. */
  String produceReport() {
    StringBuffer sb = new StringBuffer( 1000 );
    sb.append( "<"+ROOT_TAG+">\r\n" );
    for ( int i=0;  i< REPORT_FIELDS.length;  i++ )
      sb.append( Util.xmlField( dBFields[ REPORT_FIELDS[i] ] ));
    sb.append( "</"+ROOT_TAG+">\r\n" );
    return sb.toString();
  }


  /** Temporal report not used by this FibreSubObject. */
  byte[] report() { return null; }


  /** Static help method that returns the HTML files describing this fields.
  * @param type 0: HTML table, & 1: XML.
  */
  static String showLayout( int type ) {
    ArchivasStorage obj= null;
    try {
      // A failure in the file constructor leaves obj null, and the fallback message is returned.
      obj = new ArchivasStorage( null );
    } catch ( Exception ex ) {}
    if ( obj == null )
      return  "<p>No ArchivasStorage object!</p>\n";
    switch ( type ) {
    case 0:
      return FieldType.layoutDataStore( obj.dBFields, obj.storeType(), "Archivas Storage" );
    case 1:
      return FieldType.layoutXMLreport( obj.dBFields, REPORT_FIELDS, ROOT_TAG, "StorageList" );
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
    // Zeroing the last element above removes the row index so the OID matches the column template.
    // The caller's array is changed too.
    int idx = MibObj.identify( oid, sequence );
    if ( idx >= 0 ) {
      scanned = true;
      dBFields[ idx ].set( value );
      // True only when STATUS changed; other columns just store the value and set scanned.
      return( idx == STATUS );
    }
    else
      if ( Config.debug( 64 ) )
        LogEntry.add( 90612, "ArchivasStorage.store() ILLEGAL INDEX: "+idx );
    return false;   // illegal index was given
  }


  /** Overwrites java.lang.Object. */
  public String toString() {
    return  "Archivas Storage [" + dBFields[ INDEX ] + "] " + dBFields[ NUMBER ];
  }
}
