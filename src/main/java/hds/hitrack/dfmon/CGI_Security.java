/*
 * Handles one of three submits, Add, Delete or Save, and stores SecurityList right after each
 * change. It then draws the selected item's form and, for every display type, its list with an Add
 * form. The item is looked up by the name parameter before the submit is handled, and Add replaces
 * both name and item with the new entry.
 */
package hds.hitrack.dfmon;

/**
 * The user-management page: the security items by type, each to edit (through
 * its processForm) or delete, and a new one to add; changes are stored at once.
 */
final class CGI_Security extends Cgi {
  /**
   * Each of these must match a second field whose name ends in 2, for example fld_Password and
   * fld_Password2.
   */
  private static final String[] PASSWORDS = {"Password", "StorePassword", "CertificatePassword",
      "AuthorisationPassword"};

  CGI_Security(HTTPService parent) {
    super(parent);
  }

  protected String getCommand() {
    return "User Management";
  }

  void process() {
    if (!checkUserRights(SecurityLogonUser.USERMANAGEMENT)) return;
    String submit = pget("submit"), name = pget("name");
    SecurityInterface sec = SecurityList.getInstance(name);
    if ("Add".equalsIgnoreCase(submit)) {
      name = getNotNullParam("newname").trim();
      // An empty trimmed name, or one already in use, gets the formError page and changes nothing.
      if (name.length() < 1 || SecurityList.getInstance(name) != null) {
        parent.responseForm("formError");
        return;
      }
      // The type comes from the hidden field of the form that was used; a non-numeric value makes
      // parseInt throw NumberFormatException.
      SecurityList.add(Integer.parseInt(getNotNullParam("type")), name);
      SecurityList.store();
      sec = SecurityList.getInstance(name);
    } else if ("Delete".equalsIgnoreCase(submit) && sec != null) {
      SecurityList.delete(name);
      SecurityList.store();
      // With sec cleared no edit form is drawn, only the lists.
      sec = null;
    } else if ("Save".equalsIgnoreCase(submit) && sec != null) {
      for (int i = 0; i < PASSWORDS.length; i++) {
        String p = pget("fld_" + PASSWORDS[i]);
        // A password absent from the post is not checked. One that is present must equal its
        // confirmation, otherwise PasswordsNotMatched is sent before any field is saved.
        if (p != null && !p.equals(pget("fld_" + PASSWORDS[i] + "2"))) {
          parent.responseForm("PasswordsNotMatched");
          return;
        }
      }
      // The store and log happen only when processForm returns true. An item of type 2 then gets
      // the passwordChangeOK page instead of this one.
      if (sec.processForm(parent)) {
        SecurityList.store();
        LogEntry.add(41103, "Security item changed: " + name);
        if (sec.type() == 2) {
          parent.responseForm("passwordChangeOK");
          return;
        }
      }
    }
    header(getCommand());
    if (sec != null) {
      out("<h3>" + HTTPService.encode(name) + "</h3>\n<form method=post action=\"/CGI-SECURITY\">\n"
          + "<input type=\"hidden\" name=\"name\" value=\"" + HTTPService.encode(name) + "\">\n" + sec.detailHTML()
          + "<input type=\"submit\" name=\"submit\" value=\"Save\"> "
          + "<input type=\"submit\" name=\"submit\" value=\"Delete\"></form>\n<hr>\n");
    }
    for (int t = 0; t < SecurityList.displayTypes.length; t++) {
      int type = SecurityList.displayTypes[t];
      out("<h3>" + SecurityList.displayDescriptions[t] + "</h3>\n" + SecurityList.description(type) + "<ul>\n");
      String[] names = SecurityList.getList(type);
      for (int i = 0; i < names.length; i++) {
        String n = HTTPService.encode(names[i]);
        // The name is URL-encoded in UTF-8 for the query string, while the link text is
        // HTML-encoded.
        out("<li><a href=\"/CGI-SECURITY?name=" + java.net.URLEncoder.encode(names[i], java.nio.charset.StandardCharsets.UTF_8)
            + "\">" + n + "</a></li>\n");
      }
      out("</ul>\n<form method=post action=\"/CGI-SECURITY\"><input type=\"hidden\" name=\"type\" value=\"" + type
          + "\"><input type=\"text\" name=\"newname\" size=\"40\"> <input type=\"submit\" name=\"submit\" "
          + "value=\"Add\"></form>\n");
    }
    out("<hr>\n</body></html>");
  }
}
