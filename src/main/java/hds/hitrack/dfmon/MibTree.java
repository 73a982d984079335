package hds.hitrack.dfmon;

/** An inner MIB node: a group or a table entry whose columns are MibStore objects. */
class MibTree extends MibObj {

  MibTree(MibObj parent, int subId) {
    super(parent, subId);
  }
}
