/*
 * Keeps one row of a sensor table as a six-field record in DataStore, with OID numbers under
 * BrocadeSys.system. The first constructor takes a row index and parent, then reserves space and
 * writes the record. The RandomAccessFile constructor reads a stored record and leaves parent null
 * until hookUp finds the parent by its stored address and registers with it. store() matches an
 * incoming OID against sequence and sets the matching field, and produceReport writes every field
 * except PARENT as XML.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
* Class for Brocade Sensors. Extends FibreSubObject.
**/

final class BrocadeSensor extends FibreSubObject {

   private static final int LOG_BASE = 40000;

   static final int PARENT = 0;
   static final int INDEX  = 1;
   static final int TYPE   = 2;
   static final int STATUS = 3;
   static final int VALUE  = 4;
   static final int INFO   = 5;

   static final int FIELD_COUNT = 6;

   /**
    * Entry 0 is null so that codes 1 to 3 index their names directly.
    */
   private static final String [] TYPE_NAMES =
   {
       null,
      "Temperature",
      "Fan",
      "Power Supply",
   };

   private static final String [] STATUS_NAMES =
   {
       null,
      "Unknown",      // BROCADE: 1
      "Faulty",       // BROCADE: 2
      "Below Min",    // BROCADE: 3
      "Nominal",      // BROCADE: 4
      "Above Max",    // BROCADE: 5
      "Absent",       // BROCADE: 6
   };

   // One kind per entry of STATUS_NAMES, by the same index.
   private static final int [] STATUS_KINDS =
   {
      2, 4, 3, 3, 1, 3, 4,
   };

   /**
    * PARENT is left out because it is a storage address, not sensor data.
    */
   private static final int [] XML_FIELDS = {INDEX, TYPE, STATUS, VALUE, INFO};

   private static final String LABEL      = "Sensor";

   /**
    * The table is node 22 under the system node, and each row sits under entry node 1 of that
    * table.
    */
   static final MibObj table    = new MibObj(BrocadeSys.system,  22);
   static final MibObj entry    = new MibTree(table,             1);

   /**
    * Columns 2 to 5 of a row map to TYPE through INFO, and the row index column is not stored.
    */
   static final MibObj [] sequence =
   {
      new MibStore(entry,              2,  TYPE),
      new MibStore(entry,              3,  STATUS),
      new MibStore(entry,              4,  VALUE),
      new MibStore(entry,              5,  INFO),
   };

   BrocadeSensor(int index, BrocadeSys parent)
   {
      super('1');

      this.parent = parent;

      // The lock spans findSpace, field setup and writeRecord, so the reserved space is filled
      // before another record can claim it.
      synchronized ( DataStore.lock )
      {
         startAddress = DataStore.findSpace(type);

         initFields();

         ((FieldLong) dBFields[PARENT]).set(parent.getStartAddress());
         ((FieldInt)  dBFields[INDEX]).set (index);

         DataStore.writeRecord(this);
      }

      initKeyAndCaption();
   }

   BrocadeSensor(RandomAccessFile raf) throws IOException
   {
      super('1');

      parent = null;

      initFields();
      FieldType.readFields( dBFields, raf );
      initKeyAndCaption();
   }

   private void initKeyAndCaption()
   {
      key = new Integer( fieldNum(INDEX) );
      caption = dBFields[INFO].toString();
      // With empty info and index 3, the caption becomes "Sensor [3]".
      if (caption == null || caption.length() < 1)
         caption = "Sensor [" + dBFields[INDEX] + ']';
   }

   private void initFields()
   {
      dBFields = new FieldType[FIELD_COUNT];

      dBFields[PARENT]  = new FieldLong("Parent DataStore Address");
      dBFields[INDEX]   = new FieldInt ("Index");
      dBFields[TYPE]    = new FieldEnum("Type",   TYPE_NAMES);
      dBFields[STATUS]  = new FieldEnum("Status", STATUS_NAMES, STATUS_KINDS);
      dBFields[VALUE]   = new FieldInt ("Value");
      dBFields[INFO]    = new FieldString("Info", 255);

      scanned = false;
   }

   /**
    * Must run after the RandomAccessFile constructor, since parent is null until then.
    */
   void hookUp()
   {
      parent = (BrocadeSys) DataStore.getSpecific(dBFields[PARENT].toNumber());
      parent.putSubObject(subType, this);
   }

   String produceReport()
   {
      final StringBuffer xml = new StringBuffer(1000);

      xml.append("<Sensor>\r\n");

      for (int i=0; i < BrocadeSensor.XML_FIELDS.length; i++)
        xml.append( Util.xmlField(dBFields[BrocadeSensor.XML_FIELDS[i]]) );

      xml.append("</Sensor>\r\n");
      return xml.toString();
   }
  
   byte [] report()
   {
      return null;
   }

   static String showLayout(int type)
   {
      BrocadeSensor obj = null;
      // Any exception here leaves obj null, so the message below is returned.
      try {            obj = new BrocadeSensor(null);            }
      catch (Exception e) {                                      }

      if (obj == null) return "<p>No BrocadeSensor object!</p>\n";

      switch (type)
      {
         case 0 :   // DataStore layout
            return FieldType.layoutDataStore(
                       obj.dBFields, obj.storeType(), 
                       "Brocade Sensor"); 

         case 1 :   // XML report layout
            return FieldType.layoutXMLreport(
                       obj.dBFields, XML_FIELDS, 
                       "Sensor", "SensorList"); 

         default :
            return "<p>Bad Type: " + type + "</p>\n";
      }
   }

   boolean store(int [] oid, String newValue)
   {
      // Zeroing the last component, the row number, lets a reply for any row match the column
      // patterns in sequence.
      oid[oid.length - 1] = 0;  

      final int field = MibObj.identify(oid, sequence);

      if (field >= 0)  
      {
         // Marks that at least one value has arrived for this record.
         scanned = true;

         // field indexes dBFields directly, so each MibStore in sequence must carry one of the
         // field constants above.
         dBFields[field].set(newValue);
         // True only for INFO, the field initKeyAndCaption uses for the caption.
         return field == INFO;
      }
      else  
         if ( Config.debug(64) )
            LogEntry.add(40612,
               "BrocadeSensor.store() ILLEGAL INDEX: " + field);

      return false;
   }

   public String toString() { return "Brocade Sensor " + dBFields[INDEX];}
}
