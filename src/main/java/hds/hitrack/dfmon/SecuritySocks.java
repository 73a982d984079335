/*
 * Holds one proxy definition (name, user, password, host, proxy type and port) as six typed form
 * fields in an array indexed by the constants below. The convenience constructors create every
 * field and then fill in the name, host and optionally the port. The file constructor reads every
 * field from the record in index order, and store writes them back in the same order, so both
 * loops must stay in step. processForm pushes HTTP form values into the fields, while detailHTML,
 * field, fieldNames and fieldNum read them back by index.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Manage the SOCKS4, SOCKS5 or Tunnel proxy server data
 */
final class SecuritySocks implements SecurityInterface {
    // Form field indices
    static final int NAME = 0;
    static final int USER = 1;
    static final int PASSWORD = 2;
    static final int SOCKSHOST = 3;
    static final int SOCKSTYPE = 4;
    static final int PORT = 5;
    /**
     * Array size and loop bound for every per-field loop; a new field index must stay below it or
     * it is never read, stored or shown.
     */
    static final int FIELD_COUNT = 6;
    
    /**
     * Built only by initFields; slot i always holds the field for constant i.
     */
    private FieldType[] fields;
    
    SecuritySocks(String secName, String sockHost) {
        initFields();
        fields[NAME].set(secName);
        fields[SOCKSHOST].set(sockHost);
       }
    
    SecuritySocks(String secName, String sockHost, int portNum) {
        initFields();
        fields[NAME].set(secName);
        fields[SOCKSHOST].set(sockHost);
        ((FieldInt)fields[PORT]).set(portNum);
       }
    
    /**
     * The host gets a placeholder text here instead of staying empty, so a name-only entry still
     * shows a host value.
     */
    SecuritySocks(String secName) {
        initFields();
        fields[NAME].set(secName);
        fields[SOCKSHOST].set("NOT_SET");
    }    
    
    /**
     * Reads fields 0 to 5 in order from the current file position, so the record must have been
     * written by store with the same layout.
     */
    SecuritySocks(RandomAccessFile rec) throws IOException{
        initFields();
        for (int i = 0; i < FIELD_COUNT; i++)
            if (fields[i] != null)
                fields[i].read(rec);
    }
    
    private void initFields() {
        // The first entry is null, so the selectable types are the three names after it.
        String[] typeNames = {null, "Tunnel", "SOCKS4", "SOCKS5"};
        fields = new FieldType[FIELD_COUNT];
        fields[NAME]    = new FieldString("Security Name", 40);
        fields[USER]    = new FieldString("User Name", 40);
        fields[PASSWORD]= new FieldPassword("Password", 40);
        fields[SOCKSHOST] = new FieldString("Proxy Host", 40);
        fields[SOCKSTYPE] = new FieldEnum("Proxy Type", typeNames);
        // The port field starts at -1 and keeps that value unless a constructor or the form sets
        // it.
        fields[PORT]    = new FieldInt("Proxy Port", -1);
    }
    
    static String description() {
        return "<p>Proxy control.<br>Specify an example of this group in the Security ID. field when adding an FTP or HTTPs Data Transport Agent, if a proxy is required.<br>If FTPs transfer is required, then see SSL.</p>";
    }
    
    public String detailHTML() {
        StringBuffer retBuf = new StringBuffer();
        retBuf.append("<p>The <strong>Security Name</strong> is used to display this object in all");
        retBuf.append(" selection lists.");
        retBuf.append("<br>The remaining parameters control communication through the proxy.</p>");
        retBuf.append("<p><table border>");
        retBuf.append(fields[NAME].displayString());
        retBuf.append(fields[USER].displayString());
        retBuf.append(fields[PASSWORD].displayString());
        retBuf.append(fields[SOCKSHOST].displayString());
        retBuf.append(fields[SOCKSTYPE].displayString());
        retBuf.append(fields[PORT].displayString());
        retBuf.append("</table></p>\n");
        return retBuf.toString();
    }
    
    /**
     * An out-of-range index returns a message string instead of throwing, so callers always get
     * text back.
     */
    public String field(int fNum) {
        if (fNum < 0 || fNum >= FIELD_COUNT)
            return "Invalid Field Select: "+fNum;
        else
            return fields[fNum].toString();
    }
    
    public String[] fieldNames() {
        String[] fNames = new String[FIELD_COUNT];
        for (int i = 0; i < fNames.length; i++) {
            fNames[i] = fields[i].title();
            }
        return fNames;
    }
    
    /**
     * An out-of-range index returns -1, so -1 can mean either a bad index or a stored value of -1.
     */
    public long fieldNum(int fNum) {
        if (fNum < 0 || fNum >= FIELD_COUNT)
            return -1;
        else
            return fields[fNum].toNumber();
    }
    
    /**
     * Every field is checked even after one reports a change, because each checkHTTPForm call also
     * takes in that field's form value.
     */
    public boolean processForm(HTTPService http) {
        boolean change = false;
        for (int i = 0; i < FIELD_COUNT; i++) {
            if (fields[i] != null)
                if (fields[i].checkHTTPForm(http))
                    change = true;
            }
        return change;
    }
    
    /**
     * Writes in the same index order the file constructor reads.
     */
    public void store(RandomAccessFile rec) throws IOException {
        for (int i = 0; i < FIELD_COUNT; i++)
            if (fields[i] != null)
                fields[i].write(rec);
    }
    
    public String toString() {
        return "SecuritySocks: "+fields[NAME].toString();
    }
    
    public int type() { return 5; }
}
