/*
 * Defines eight numbered atom classes plus OTHER, each with a descriptive name and a Roman-numeral
 * code.
 */
package br.brasanix.cnptia.cbi.sdl.core.types;

public enum AtomClass {
  CLASS_I ("Hydropholic", "I"),
  CLASS_II ("Acceptor", "II"),
  CLASS_III ("Donor", "III"), 
  CLASS_IV ("Hydrophobic", "IV"),
  CLASS_V ("Aromatic", "V"),
  CLASS_VI ("Neutral", "VI"),
  CLASS_VII ("Neutral-donor", "VII"),
  CLASS_VIII ("Neutral-acceptor", "VIII"),
  OTHER ("No Class", "-");
  
  private String name;
  private String code;
  
  private AtomClass(String name, String code) {
    this.name = name;
    this.code = code;
  }
  
  public String getName() {
    return name;
  }
  
  public String getClassCode() {
    return code;
  }
  
  /**
   * The lookup uses the Roman-numeral code, not the descriptive name, so "Aromatic" returns OTHER
   * and "V" returns CLASS_V. Any unmatched string returns OTHER, and a null name throws
   * NullPointerException.
   */
  public static AtomClass getByName(String name) {
    if (name.equals("I"))
      return CLASS_I;
    else if (name.equals("II"))
      return CLASS_II;
    else if (name.equals("III"))
      return CLASS_III;
    else if (name.equals("IV"))
      return CLASS_IV;
    else if (name.equals("V"))
      return CLASS_V;
    else if (name.equals("VI"))
      return CLASS_VI;
    else if (name.equals("VII"))
      return CLASS_VII;
    else if (name.equals("VIII"))
      return CLASS_VIII;
    else
      return OTHER;
  }
}
