package hds.hitrack.dfmon;

/** A MIB column (or scalar) and the field of the record its value is stored in. */
class MibStore extends MibObj {
  private final int fieldId;
  /** Fourth constructor argument of the callers; kept, not used. */
  final int kind;

  MibStore(MibObj parent, int column, int fieldId) {
    this(parent, column, fieldId, 0);
  }

  MibStore(MibObj parent, int column, int fieldId, int kind) {
    super(parent, column);
    this.fieldId = fieldId;
    this.kind = kind;
  }

  int getFieldId() {
    return fieldId;
  }
}
