/*
 * Builds the HTML status page for one disk-array model family by writing one table after another
 * through out(). process runs processCommon first, then fills the page only when the device's date
 * 8 is non-zero. Each table method sets the inherited component and metrics fields before it
 * draws, so these fields are shared state and are overwritten from one table to the next. The
 * model byte pc33.getData()[3] picks the header text, the unit-label offset, and whether the host
 * port and SA subsystem tables appear.
 */
package hds.hitrack.dfmon;

final class CGI_DF800display
  extends CGI_DevDetail
{
  CGI_DF800display(HTTPService hs) {
    super(hs);
  }

   CGI_DF800display(StringBuffer sb,Device dev) {
    super(sb,dev);
  }

   private void batteryStatusTable () {
    String[] col = { null, "Charge Circuit", "Interface", "Initial Charging",
                                              "Assist Charging", "Mounted", "Voltage" };
    String[] row = { null, "Battery #0", "Battery #1", "Battery #2",
                           "Battery #3", "Ext. Battery #0", "Ext. Battery #1" };
    String[] order = { "Not Charging", "Charging" };
    // component and metrics are assigned before standardTable is called, the same order used by
    // the other table methods.
    component = 2;
    metrics = pc33.getComponentMetrics(component);
    standardTable("Battery Status", row, col, order);
  }

  protected void bkTable() {
    String[] col = { null, "Status" };
    String[] row = { null, "BK 0", "BK 1", "BK-Less" };
    component = 11;
    metrics = pc33.getComponentMetrics(component);
    standardTable("BK", row, col);
  }

   private void deviceTypeHeader() {
    out("\n\r<!-- DeviceType = ");
    // The model byte goes inside an HTML comment, so it is not shown on the page. Unknown values
    // are written as two hex digits.
    switch (pc33.getData()[3]) {
    case 0x00:
      out("DF800M");
      break;
    case 0x01:
      out("DF800H");
      break;
    case 0x02:
      out("DF800S");
      break;
    case 0x04:
      out("DF800SA");
      break;
    case 0x10:  
      out("DF800HX");
      break;
    default:
      out("Unknown (0x" + Util.fmtHexValue(pc33.getData()[3],2) + ')');
    }
    out("  -->\n\r");
  }

   private void frameUnitStatusTable () {
    int cols = 15;
    int[] comp = { 4, 5, 8 }; // Power, Fan, Enclosure components, in column order
    ByteRecord br = pc33.getPageCodePointer(48);
    byte[] cfg = br == null ? null : br.getData();
    Metrics m7 = pc33.getComponentMetrics(7);
    // With more than 15 HDU columns, each unit's HDUs wrap onto a second table row. This adds
    // header row 3 and makes the other cells span two rows.
    boolean expand = (m7.col > 15);
    Metrics m4 = pc33.getComponentMetrics(4);
    Metrics m5 = pc33.getComponentMetrics(5);
    Metrics m8 = pc33.getComponentMetrics(8);
    // fanICRC needs the expanded layout, and fanPaddle excludes it, so at most one of them is
    // true.
    boolean fanICRC  = (m7.col > 15) && (m5.col > 2);
    boolean fanPaddle = (m5.col > 2) && !expand;
    if( fanPaddle ) {
      // Fan columns 3 and 4 are only shown if either of them has bit 0x20 set.
      int st = pc33.getComponent(5,1,3);
      if( (st & 0x20) == 0 ) {
  	st = pc33.getComponent(5,1,4);
  	if( (st & 0x20) == 0 ) fanPaddle = false;
      }
    }
    // Calculate rows of table
    int rowCount = 0;
    // rowCount is the largest row count among the four components, so every unit gets a table row
    // even when some component reports fewer.
    if( m7.row > rowCount ) rowCount = m7.row;
    if( m4.row > rowCount ) rowCount = m4.row;
    if( m5.row > rowCount ) rowCount = m5.row;
    if( m8.row > rowCount ) rowCount = m8.row;

    // Start table
    out("<p><table border><caption><strong>Frame Unit Status</strong></caption>\r\n");
    String title[] = {"Power", "Fan", "Enclosure" };
    // Header Row 1
    out("<tr><td rowspan=" + (expand?3:2) + " colspan=1></td>");
    out("<th colspan=" + cols + ">HDU</th>");
    for( int i = 0; i <title.length; i++ ) {
      if( title[i].equals("Fan") && fanPaddle )
        out("<th colspan=4>");
      else
        out("<th colspan=2>");
      out(title[i] + "</th>");
    }
    out("</tr>\r\n");
    // Header Row 2
    out("<tr>");
    for( int i = 0; i <cols; i++ )
      out("<th>" + i + "</th>");
    for( int i = 0; i < title.length; i++ ) {
      int colCount = 2;
      if( title[i].equals("Fan") && fanPaddle )
        colCount = 4;
      for( int j = 0; j < colCount; j ++ ) {
        // Under fanICRC, fan cells take one header row because row 3 adds fan columns 2 and 3. All
        // other cells span both rows when the table is expanded.
        if( (title[i].equals("Fan") && fanICRC) || !expand )
          out("<th>");
        else
          out("<th rowspan=2>");
        out("" + j + "</th>");
      }
    }
    out("</tr>\r\n");
    if( expand ) {
      // Header Row 3
      out("<tr>");
      for( int i = 0; i <cols; i++ )
        out("<th>" + (i+cols) + "</th>");
      if( fanICRC ) {
        out("<th>2</th>");
        out("<th>3</th>");
      }
      out("</tr>\r\n");
    }
    // Data Rows.	
    int offset = 0;
    // The offset shifts unit labels. With rowCount 3 and offset 1, rows read Unit 1, Unit 0,
    // Ctl-Unit. With offset 0 they read Unit 2, Unit 1, Unit 0.
    switch(pc33.getData()[3]) {
      case 0x01:  // DF800H
      case 0x10:  // DF800HX
        offset = 1;
	break;
      default:
        break;
    }
    // Units are written from the highest-numbered one down.
    for( int j = rowCount; j > 0; j-- ) {
      int hdu = 1;  // HDU numbering restarts for each unit and continues into the second row
      // row is not declared locally, so this loop reuses an inherited field. The second pass runs
      // only when expanded, and hdu carries on from 16 to 30.
      for( row = 0; row < (expand?2:1); row++ ) {
        if( row == 0 ) {
          String label = "Ctl-Unit";
          if( (j-offset) > 0 ) label = "Unit " + (j-offset-1); 
          out("<tr>" + (expand?"<td rowSpan=2>":"<th>") + label + "</th>");
        }
        for( int i = 0; i <cols; i++ ) {
	  int status = 0x221;
	  if( (j-offset) >= 0 ) 
            status = pc33.getComponent(7,j-offset,hdu,cfg);
          hdu++; // just increment HDU to do next column, no matter what HDU was before
          String img;
          switch (status) {
          case 0x12:
            img = "<IMG SRC=\"disk_red.gif\">";
            break;
          case 0x21:
            img = "<IMG SRC=\"disk_green_frame.gif\">";
            break;
          case 0x61:
            img = "<IMG SRC=\"disk_green.gif\">";
            break;
          case 0x261:
          case 0x262:
            img = "<IMG SRC=\"disk_red_frame.gif\">";
            break;
          case 0x461:
            img = "<IMG SRC=\"disk_yellow_frame.gif\">";
            break;
   	  default:
            img = "<br>";
  	  }
          out("<td>" + img + "</td>");
        }
      	// On the second pass without fanICRC, colCount skips all three components because their
      	// cells already span two rows. With fanICRC, the inner loop start still skips non-fan
      	// components.
      	int colCount = 0;
      	if( row > 0 && !fanICRC )
          colCount = title.length;
        for( int i = colCount; i < title.length; i++ ) {
  	  boolean isFan = (comp[i] == 5); // Fan component
	  int nCols = 3;
	  if( fanPaddle && isFan ) nCols = 5;
	  // x runs from 1 to nCols-1, which is two items, or four for paddle fans. On row 1 the index
	  // x+row*2 makes a fan read items 3 and 4.
	  for( int x = (row > 0 && !isFan) ? nCols : 1; x < nCols; x++ ) {
	    int status = pc33.getComponent(comp[i],j,x+row*2);
	    if( expand && !(fanICRC && isFan) ) 
	      out("<td rowSpan=2>");
	    else
	      out("<td>");
            switch (status) {
            case 0x21:
              out("<img src=\"tick.gif\">");
              break;
            case 0x22:
            case 0x222:
              out("<img src=\"cross.gif\">");
              break;
            default:
              out("<br>");
            }
            out("</td>");
          }
        }
        out("</tr>\r\n");
      }
    }
   out("</table></p>\n\r\n");

  }
   
  /** ******************************************
   * Interface board table display.
   */
   private void interfaceBoardTable() {
    String[] rowLabels = { null, "CTL-0", "CTL-1" };
    component = 18;
    metrics = pc33.getComponentMetrics(component);
    // Index 0 holds the null corner label, so with metrics.col of 4 the labels are I/F 0 through
    // I/F 3.
    String[] colLabels = new String[metrics.col+1];
    colLabels[0] = null;
    for( int x = 0; x < metrics.col; x++ ) {
      colLabels[x+1] = "I/F " + x;
    }
    standardTable("Interface Board", rowLabels, colLabels);
  }
  /** *********************************************
   * implements abstract Cgi.process().
   * Includes header and footer, table for obtaining device status.
   */
  void process () {
    super.processCommon() ;
    // When date 8 is zero, the page gets only the closing rule and tags after the common part.
    if( device.getDate(8).getTime() != 0 ) {
    	errorTable();
	deviceTypeHeader();
    	frameUnitStatusTable();
   	out("<table><tr><td class=outTable>");
    	cacheDF600HTable();
    	// The host port table is left out for model byte 0x04.
    	if( pc33.getData()[3] != 0x04 ) { // Not DF800SA
  	  out("</td><td class=outTable>");
  	  hostPortTable();
  	}
	out("</td><td class=outTable>");
  	trueCopyTable();
	out("</td><td class=outTable>");
	interfaceBoardTable();
  	out("</td></table></p>\n");
   	out("<table><tr><td class=outTable>");
   	batteryStatusTable();
   	out("</td><td class=outTable>");
  	bkTable();
  	out("</td><td class=outTable>");
  	upsTable();
  	out("</td></table></p>\n");
  	saSubSystemTable();
  	out("<table><tr><td class=outTable>");
   	tcp700MicrocodeTable();
	out("</td><td class=outTable>");
   	controllerMode(4);
 	out("</td><td class=outTable>");
  	out("</td></table></p>\n");
	driveKeyTable();
      // The log fetch table is added only when parent is set.
      if( parent != null ) {
        out(device.showLogFetchTable());
      }
    }
    out("<hr>\n");
    out("</body></html>"); 
  }

 /** ***********************************************
   * SA SubSystem table, shown only for the SA model.
   */
   private void saSubSystemTable() {
    	// Every model except byte 0x04 returns here without output.
    	if( pc33.getData()[3] != 0x04 ) return; // Not DF800SA
	component = 0x11;
	metrics = pc33.getComponentMetrics(component);
 	out("<p><table border><caption><strong>SA SubSystem</strong></caption>\r\n");
        out("<tr><th colSpan=2>Replacement Request</th><th colSpan=2>HDU Insertion Request</th></tr>\r\n");
        out("<tr><th>Unit-1</th><th>Unit-0</th><th>Second Repair</th><th>First Repair</th></tr>\r\n");
	out("<tr>");
	// All items are written row by row into a single HTML row. Each item shows a cross when bit 2
	// of its status is set, otherwise a blank cell.
	for( int i = 1 ;i <= metrics.row; i++ ){
        	for( int j = 1 ;j <= metrics.col; j++ ){
			int st = pc33.getComponent(component,i,j);
			if( (st & 2) != 0) 
				out("<td><img src=\"cross.gif\"></td>");
			else		
				out("<td><br></td>");
		}
	}
	out("</tr></table></p>\n\r\n");
}


}
