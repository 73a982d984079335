package hds.hitrack.dfmon;

/** A MIB column (or scalar) and the field of the record its value is stored in. */
class MibStore extends MibObj {
  private final int fieldId;

  MibStore(MibObj parent, int column, int fieldId) {
    super(parent, column);
    this.fieldId = fieldId;
  }

  /** kind: EntityMib's fourth argument, not used here. */
  MibStore(MibObj parent, int column, int fieldId, int kind) {
    this(parent, column, fieldId);
  }

  int getFieldId() {
    return fieldId;
  }
}
