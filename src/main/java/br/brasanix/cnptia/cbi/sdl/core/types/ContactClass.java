/*
 * Defines contact types, each with a string code, and a fixed 8x8 table that maps a pair of
 * numeric atom-class indices to a contact type.
 */
package br.brasanix.cnptia.cbi.sdl.core.types;

public enum ContactClass {
  HYDROGEN_BOUNDS ("HYDROGEN_BOUNDS"),
  HYDROPHOBIC ("HYDROPHOBIC"),
  AROMATIC ("AROMATIC"),
  HYDROPHILIC ("HYDROPHILIC"),
  ACCEPTOR_ACCEPTOR ("ACCEPTOR_ACCEPTOR"),
  DONOR_DORNOR ("DONOR_DORNOR"),
  OTHER ("-");
  
  private String name;
  
  private ContactClass(String name) {
    this.name = name;
  }
  
  public String getContactCode() {
    return name;
  }
  
  /**
   * Rows and columns are indexed 0 to 7, and the table is symmetric. For example, (1,1) gives
   * ACCEPTOR_ACCEPTOR, (3,4) gives HYDROPHOBIC and (0,5) gives OTHER.
   */
  private static final ContactClass[][] contactsMatrix = new ContactClass[][] {
    { HYDROGEN_BOUNDS, HYDROGEN_BOUNDS, HYDROGEN_BOUNDS, HYDROPHILIC, OTHER, OTHER, OTHER, OTHER },
    { HYDROGEN_BOUNDS, ACCEPTOR_ACCEPTOR, HYDROGEN_BOUNDS, HYDROPHILIC, OTHER, OTHER, OTHER, OTHER },
    { HYDROGEN_BOUNDS, HYDROGEN_BOUNDS, DONOR_DORNOR, HYDROPHILIC, OTHER, OTHER, OTHER, OTHER },
    { HYDROPHILIC, HYDROPHILIC, HYDROPHILIC, HYDROPHOBIC, HYDROPHOBIC, HYDROPHOBIC, HYDROPHOBIC, HYDROPHOBIC },
    { OTHER, OTHER, OTHER, HYDROPHOBIC, AROMATIC, OTHER, OTHER, OTHER },
    { OTHER, OTHER, OTHER, HYDROPHOBIC, OTHER, OTHER, OTHER, OTHER },
    { OTHER, OTHER, OTHER, HYDROPHOBIC, OTHER, OTHER, OTHER, OTHER },
    { OTHER, OTHER, OTHER, HYDROPHOBIC, OTHER, OTHER, OTHER, OTHER },
  };
  
  /**
   * An index outside 0 to 7, such as 8 or -1, gives OTHER through the caught exception.
   */
  public static ContactClass getContactClass(int atomClass1, int atomClass2) {
    try {
      return contactsMatrix[atomClass1][atomClass2];
    } catch (ArrayIndexOutOfBoundsException e) {
      return OTHER;
    }
  }
  
  /**
   * "-" maps to OTHER, and any other string must exactly match a constant's name. Null or unknown
   * names return null.
   */
  public static ContactClass getByName(String name) {
    if (name != null) {
      if (name.equals("-"))
        return OTHER;
      try {
        return ContactClass.valueOf(name);
      } catch (Exception e) {
        return null;
      }
    }
    return null;
  }
}
