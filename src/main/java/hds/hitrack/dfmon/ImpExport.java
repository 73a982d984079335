/*
 * Writes every Device in the data store to a 13-column CSV file and reads such files back,
 * rebuilding DF, fibre and software devices with their ports and security entries. Export turns
 * the device status bits into a model text through the parallel code and name arrays. Import
 * classifies each line by its field count and that model text, using the same arrays. quoteField
 * and the import parser use the same quoting rule, so exported names that hold commas or quotes
 * come back unchanged. Import first empties the data store and turns caching off while it loads.
 */
package hds.hitrack.dfmon;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * provide record EXPORT/IMPORT feature
 */
final class ImpExport {
    private static final int LOG_BASE = 46000;

    /**
     * Parallel to modelNames by index. Several names share a code: 0x40 is McData and mcd, and
     * 0x50 is NetApp, na and netapps. Export stops at the first match, so code 0x50 is written as
     * NetApp, and a code of 0 is written as fc.
     */
    private final short[] modelCodes = { 0x10,0x20,0x30,0x40,0x50,0,0,0,0x40,0x50,0x50,0x140,0x110,0x60,0x240,0x70,0x80 };
    private final String[] modelNames = { "Brocade", "Cisco", "Inrange", "McData", "NetApp", "fc", "gf", "MaXXan", "mcd", "na", "netapps", "mcdeos", "BrocadeGeneric", "adic", "mcdnishan", "archivas", "titan" };
    /**
     * Parallel to swNames; hirsa and software share 0x10, so export always writes hirsa for that
     * code.
     */
    private final short[] swCodes = { 0x10,0x10,0x20 };
    private final String[] swNames = { "hirsa","software","hic2nas" };

    /**
     * Constructor - creates instance of the ImpExport Class
     */
    public ImpExport() {
    }

    /**
     * Writes all Device records to a CSV file from the datastores records
     * @param sFile String - CSV format filename for data output
     */
    public void exportDevices(String sFile) {
        BufferedWriter writer = null;
        String sData = "";
        String sModel = "";
        String sSecurityId = "";
        DevicePort port = null;
        DevicePort portG = null;

        LogEntry.add(101, "exporting to: "+sFile);
        try {
            writer = new BufferedWriter(new FileWriter(sFile));
            Device dev = Device.getFirst();
            while ( dev != null ) {
                sModel = "";
                sSecurityId = "";
                // A low nibble of 3 marks the device NM; importDevices strips this prefix again
                // and restores the flag.
                if ( (dev.getStatus() & 0xf) == 3 ) {
                    sModel = "NM";
                }
                // Port 1 supplies the local column; port 2 is fetched only for DF and fibre
                // devices below.
                port = dev.getPort( 1 );
                portG = null;

                int statusF = dev.getStatus();
                // high nibble holds the device class
                switch ( statusF & 0xf000 ) {
                    case 0x1000:
                        // For a DF device the model text comes from the device itself, and its
                        // second port is exported.
                        sModel += ((DeviceDF)dev).getModelText();
                        portG = dev.getPort( 2 );
                        break;
                    case 0x2000:
                        // Bits 0xff0 hold the fibre model code. For example, status 0x2053 gives
                        // 0x050, the name NetApp, and with low nibble 3 the text NMNetApp. An
                        // unmatched code falls back to fc.
                        int fibreModel = statusF & 0xff0;
                        int j;
                        boolean bGot = false;
                        sSecurityId = dev.getField( 15 );
                        for (j=0; !bGot && j<modelCodes.length; j++) {
                            if ( fibreModel == modelCodes[j] ) {
                                sModel += modelNames[j];
                                bGot = true;
                            }
                        }
                        if ( !bGot ) {
                            sModel += "fc";
                        }
                        portG = dev.getPort( 2 );
                        break;
                    case 0x3000:
                        // Software devices have no second port, and an unmatched code is written
                        // as hirsa.
                        int swModel = statusF & 0xff0;
                        boolean bFound = false;
                        for (j=0; !bFound &&  j<swCodes.length; j++) {
                            if ( swModel == swCodes[j] ) {
                                sModel += swNames[j];
                                bFound = true;
                            }
                        }
                        if ( !bFound ) {
                            sModel += swNames[0];
                        }
                        break;
                }

                // Each row has 13 columns, the count importDevices reads. They are name, location,
                // serial, site id, port 1 name, port 2 name, empty community, model, port 1 local,
                // port 2 local, two empty SNMPv3 columns and security id.
                sData = quoteField( dev.getField(0) );
                writer.write( sData );
                writer.write( ',' );
                sData = quoteField( dev.getField(1) );
                writer.write( sData );
                writer.write( ',' );
                sData = quoteField( dev.getField(2) );
                writer.write( sData );
                writer.write( ',' );
                sData = quoteField( dev.getField(3) );
                writer.write( sData );
                writer.write( ',' );
                sData = quoteField( dev.getPort( 1 ).getName() );
                writer.write( sData );
                writer.write( ',' );
                // Without a second port the port 2 name column is left empty, but its separator is
                // still written.
                if ( portG != null ) {
                    sData = quoteField( portG.getName() );
                    writer.write( sData );
                }
                writer.write( ',' );
                // The community is never exported. On import this empty column makes sComm empty,
                // so a fibre device then gets its security from the security id column.
                writer.write( ',' ); // skip community field
                sData = quoteField( sModel );
                writer.write( sData );
                writer.write( ',' );
                sData = quoteField( port.getLocal() );
                writer.write( sData );
                writer.write( ',' );
                if ( portG != null ) {
                    sData = quoteField( portG.getLocal() );
                    writer.write( sData );
                }
                // These separators end the port 2 local column and the two empty SNMPv3 columns,
                // leaving the security id as the 13th field.
                writer.write( ',' );
                writer.write( ',' );
                writer.write( ',' );
                writer.write( quoteField( sSecurityId ) );
                writer.newLine();

                // getNextAny walks every device class, so DF, fibre and software records all go
                // into the same file.
                dev = dev.getNextAny();
            }
            LogEntry.writeOut();
            writer.close();
        }
        catch (RuntimeException runtimeEx) {
            // Runtime exceptions go to RecordStackAndExit. Other failures are only logged, and the
            // rows written so far stay in the file.
            new RecordStackAndExit(runtimeEx);
        }
        catch (Exception ex) {
            LogEntry.add(602, "EXPORT FAILED! - "+ex);
        }
        finally {
            // Closes the writer when an exception skipped the close in the try block.
            try { if (writer != null) writer.close(); } catch (Exception ignored) {}
        }
    }


    /**
     * imports device records from a comma delimited
     *    (comma separated values - CSV) file into the datastore
     * @param sFile String - CSV format filename for data input
     */
    public void importDevices(String sFile) {
        BufferedReader reader = null;
        String sData = "";
        int i = 0;
        int iGot = 0;
        // Fields after the 13th on a line are dropped.
        final int MAX_COUNT = 13;
        final String[] sValues = new String[MAX_COUNT];
        // Holds five DF type names, each followed by its configured display name in lower case. A
        // model equal to either one marks the line as a DF device.
        final String[] sModels = new String[10];
        StringBuffer buf = new StringBuffer(50);
        String sEmpty = "";
        Device dev = null;
        boolean bQuote = false;
        boolean bNM = false;
        boolean bWrite = false;

        sModels[0] = "df500";
        sModels[1] = Config.getPString("DF500name","9200").toLowerCase();
        sModels[2] = "df600";
        sModels[3] = Config.getPString("DF600name","9500").toLowerCase();
        sModels[4] = "df600h";
        sModels[5] = Config.getPString("DF600hname","9580").toLowerCase();
        sModels[6] = "df700";
        sModels[7] = Config.getPString("DF700name","AMS").toLowerCase();
        sModels[8] = "df800";
        sModels[9] = Config.getPString("DF800name","SMS").toLowerCase();
        
        try {

            reader = new BufferedReader( new FileReader( sFile ) );
            // The store is emptied once the file opens, so an import replaces every record rather than merging.
            DataStore.empty();
            DataStore.cacheEnable( false );
            while ( (sData = reader.readLine()) != null ) {
                if ( Config.debug(16) ) {LogEntry.add(406, "line: "+sData);}
                // Clears all 13 slots, so fields missing from a short line read as empty strings
                // instead of the previous line's values.
                for (i=0; i<sValues.length; i++) sValues[i] = sEmpty;
                iGot = 0;
                // Quote characters toggle quoting and are dropped, and commas inside quotes stay
                // in the field; inside quotes a doubled quote stands for one. For example,
                // a,"b,c",d gives a | b,c | d.
                for (i=0; i<sData.length() && iGot<sValues.length; i++) {
                    char c = sData.charAt(i);
                    if ( c == '"' ) {
                        if ( bQuote && sData.startsWith("\"", i+1) ) buf.append(sData.charAt(++i));
                        else bQuote = !bQuote;
                        continue;
                    }
                    if ( !bQuote ) {
                        if ( c == ',' ) {
                            if ( iGot < sValues.length ) {
                                sValues[iGot++] = buf.toString();
                                buf.setLength(0);
                            }
                            continue;
                        }
                    }
                    buf.append(c);
                }
                // Keeps the text after the last comma as a field, so a,b, gives three fields with
                // the last one empty.
                if ( iGot < sValues.length ) {
                    sValues[iGot++] = buf.toString();
                }
                buf.setLength(0);
                // Lines with fewer than five fields are skipped without a log entry.
                if ( iGot < 5 ) continue; //skip lines we don't recognize

                String sName = sValues[0];  
                String sLocation = sValues[1];    
                String sSerial = sValues[2];
                String sSiteId = sValues[3];
                String sGarlDev = sValues[4]; 
                String sGarlConn = sValues[5];  

                // Lines too short to have a community column keep public, which sends them to the
                // fibre branch below when no model matches.
                String sComm = "public";
                String sModel = sEmpty;
                String sLocal = sEmpty;
                String sLocal2 = sEmpty;
                String sUserName = sEmpty;
                String sAuthPass = sEmpty;
                String sSecurityId = sEmpty;
                bWrite = false;
                // The cases fall through, so 13 fields take the security id, then the SNMPv3 pair, then
                // both locals, then community and model. Seven fields is the DF layout, with the
                // model in column 6. Lines of 5, 6, 9 or 11 fields keep an empty model and
                // community "public".
                switch (iGot) {
                    case 7:   // DeviceDF
                        sModel = sValues[6];
                        break;

                    case MAX_COUNT:   // security id
                        sSecurityId = sValues[MAX_COUNT-1];
                        
                    case 12:   // SNMPv3
                        sUserName = sValues[10];
                        sAuthPass = sValues[11];

                    case 10:   // Garland
                        sLocal = sValues[8];
                        sLocal2 = sValues[9];

                    case 8:
                        sComm = sValues[6];
                        sModel = sValues[7];
                        break;

                }

                // For example, NMNetApp becomes nmnetapp, sets bNM and leaves netapp, which
                // matches NetApp at index 4 and gives 0x2050.
                sModel = sModel.trim().toLowerCase();
                bNM = sModel.startsWith("nm");
                if (bNM) sModel = sModel.substring( 2 );

                int iDeviceSW = 0;

                for (i=0; iDeviceSW==0 && i<modelNames.length; i++) {
                    if ( sModel.equalsIgnoreCase(modelNames[i]) ) {
                        iDeviceSW = 0x2000 | modelCodes[i];
                    }
                }
                // Plain equals is enough here because both sides are already lower case.
                for (i=0; iDeviceSW==0 && i<sModels.length; i++) {
                    if ( sModel.equals(sModels[i]) ) {
                        iDeviceSW = 0x1000;
                    }
                }
                // When no model name matches, a second port name, a second local or the model
                // unknown means a DF device. Otherwise any community or SNMPv3 value means a fibre
                // device with model code 0. Only lines with an empty community column, as in
                // exported rows, can reach the software names.
                if ( iDeviceSW == 0 ) {
                    // "unknown" is what exportDevices writes for a DF whose model is not known yet
                    if ( sGarlConn.length() >0 || sLocal2.length() > 0 || sModel.equals("unknown") ) {
                        iDeviceSW = 0x1000;
                    }
                    else if ( sComm.length() > 0 || sUserName.length() > 0 || 
                                    sAuthPass.length() > 0 || sSecurityId.length() > 0 ) {  
                        iDeviceSW = 0x2000;
                    }
                    else {
                        for (i=0; iDeviceSW==0 && i<swNames.length; i++) {
                            if ( sModel.equalsIgnoreCase(swNames[i]) ) {
                                iDeviceSW = 0x3000 | swCodes[i];
                            }
                        }
                        if ( iDeviceSW == 0 ) {
                            LogEntry.add(107, "Ignoring: "+sData);
                            continue;
                        }
                    }
                }

                // When bWrite is true, dev is written at the end of the loop.
                if ( (iDeviceSW&0xf000) == 0x1000 ) {
                    // The DeviceDF constructor takes no serial, so it is set afterwards as field
                    // 2.
                    dev = new DeviceDF( sName, sLocation, sSiteId, sModel, sGarlDev, sGarlConn );
                    dev.setField( 2, sSerial );
                    bWrite = true;
                    // The second port's local is written straight away; the device itself is
                    // written at the end of the loop.
                    if ( sLocal2.length() > 0 ) {
                        DevicePort portG = dev.getPort( 2 );
                        if ( portG != null ) {
                            bWrite = true;
                            portG.setLocal( sLocal2 );
                            DataStore.writeRecord( portG );
                        }
                    }
                }
                else if ( (iDeviceSW&0xf000) == 0x3000 ) {
                    // swCodes holds only 0x10 and 0x20, so these two cases cover every code the
                    // software lookup can set.
                    switch ( iDeviceSW ) {
                        case 0x3010:
                            dev = new DeviceSW_HiRsa( sName, sLocation, sSiteId, sGarlDev );
                            break;
                        case 0x3020:
                            dev = new DeviceSW_HiC2nas( sName, sLocation, sSiteId, sGarlDev, sGarlConn );
                            break;
                        default:
                            LogEntry.add(107, "Ignoring!: "+sData);
                            break;
                    }
                }
                else  {
                    // use snmpv3 security first
                    if (sSecurityId.length() < 1) sSecurityId = snmpV3Security( sUserName, sAuthPass );
                    if (sSecurityId.length() < 1) sSecurityId = communitySecurity( sComm );

                    // sSecurityId holds the column 12 value if given, otherwise an SNMPv3 or community
                    // security name. It stays empty when all of these are empty.
                    dev = new DeviceFibre( sName, sLocation, sSerial, sSiteId, sGarlDev, sGarlConn, sSecurityId );
                    // Copies the model code into bits 0xff0 of the status, where exportDevices
                    // reads it back; 0x2050 stores 0x050.
                    dev.setStatus( 0xff0, iDeviceSW&0xff0 );
                    bWrite = true;
                }

                // The port 1 local is written for every device class that has a port 1.
                if ( sLocal.length() > 0 ) {
                    DevicePort port = dev.getPort( 1 );
                    if ( port != null ) {
                        bWrite = true;
                        port.setLocal( sLocal );
                        DataStore.writeRecord( port );
                    }
                }

                if (bNM) {
                    // Sets the low nibble to 3, the value exportDevices checks to add the NM
                    // prefix.
                    dev.setStatus( 15, 3 );
                    bWrite = true;
                }
                // A software device with no local and no NM flag is not written here.
                if (bWrite) DataStore.writeRecord( dev );

                LogEntry.writeOut();
            }
            // Caching is turned back on only after the last line has been read.
            DataStore.cacheEnable( true );
            reader.close();
        }
        catch (RuntimeException runtimeEx) {
            // Logs the line being parsed so the failing record can be found before the process
            // stops.
            LogEntry.add(604, "RunTime Exception: "+sData);
            new RecordStackAndExit(runtimeEx);
        }
        catch (Exception ex) {
            LogEntry.add(605, "Exception: "+sData);
            System.out.println("EXCEPTION! "+ex);
        }
        finally {
            try { if (reader != null) reader.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Returns the name of the first type-1 security entry whose community id matches. If none
     * matches, it adds a new entry named after the community and returns that name. An empty
     * community gives an empty string and adds nothing.
     */
    private String communitySecurity( String community ) {
        if (community.length() < 1) return( "" );

        String[] sList = SecurityList.getList( 1 );
        String sName = "";
        for (int i=0; i<sList.length; i++) {
            SecurityCommunity sec = (SecurityCommunity) SecurityList.getInstance( sList[i] );
            if ( sec.field(SecurityCommunity.COMMUNITYID).equals(community) ) {
                return( sec.field(SecurityCommunity.NAME) );
            }
        }
        sName = community;
        SecurityList.add( new SecurityCommunity(sName) );
        return( sName );
    }

    /**
     * Matches a type-4 security entry on both user and password and returns its name. If none
     * matches, it adds a new entry named after the user with that password. An empty user or
     * password gives an empty string.
     */
    private String snmpV3Security( String sUser, String sPass ) {
        if (sUser.length()<1 || sPass.length()<1) return( "" );

        String[] sList = SecurityList.getList( 4 );
        String sName = "";
        for (int i=0; i<sList.length; i++) {
            SecuritySnmpV3 sec = (SecuritySnmpV3) SecurityList.getInstance( sList[i] );
            if ( sec.field(SecuritySnmpV3.AUTHUSER).equals(sUser) ) {
                if ( sec.field(SecuritySnmpV3.AUTHPASS).equals(sPass) ) {
                    return( sec.field(SecuritySnmpV3.NAME) );
                }
            }
        }
        sName = sUser;
        SecuritySnmpV3 sec = new SecuritySnmpV3( sName );
        sec.setField(SecuritySnmpV3.AUTHPASS, sPass);
        SecurityList.add( sec );
        return( sName );
    }

    /**
     * The value is wrapped in quotes only when it holds a comma or a quote, which is doubled,
     * so a,b becomes "a,b". importDevices drops the quotes again.
     */
    private String quoteField( String sData ) {
        String sNew = "";

        if ( sData.indexOf(',') < 0 && sData.indexOf('"') < 0 ) {
            sNew = sData;
        }
        else {
            StringBuffer buf = new StringBuffer(sData.length() + 2);
            buf.append('"');
            // Each quote is doubled before wrapping, so a "b" becomes "a ""b""", which the import
            // parser turns back into a "b".
            buf.append(sData.replace("\"", "\"\""));
            buf.append('"');
            sNew = buf.toString();
        }

        return( sNew );
    }
}
