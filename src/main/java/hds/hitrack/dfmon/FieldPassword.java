package hds.hitrack.dfmon;

/** A password: toString() gives it in clear; the form shows two masked inputs that must agree. */
final class FieldPassword extends FieldString {
  FieldPassword(String title, int maxLen) {
    super(title, maxLen);
  }

  String displayString() {
    String input = "<input type=\"password\" name=\"" + formName();
    return "<tr><td>" + HTTPService.encode(title) + "</td><td>" + input + "\" value=\"\"> " + input
        + "2\" value=\"\"></td></tr>\n";
  }

  boolean checkHTTPForm(HTTPService req) {
    String v = req.getParam(formName());
    String v2 = req.getParam(formName() + "2");
    if (v == null || v.length() < 1 || !v.equals(v2) || v.equals(value)) return false;
    set(v);
    return true;
  }
}
