package hds.hitrack.dfmon;

/** A field's title and its value as text, for display. */
final class FieldView {
  String title;
  String value;

  FieldView(String title, String value) {
    this.title = title;
    this.value = value;
  }
}
