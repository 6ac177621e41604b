/*
 * Lists the twenty standard amino acids, each with its three-letter and one-letter codes, the
 * names of its side-chain heavy atoms, a maximum accessibility and a built-in natural frequency.
 * When the enum is first initialized, frequencies are fetched once from a remote page.
 * getNaturalFrequency prefers the fetched array and uses the built-in constant only when the fetch
 * returned null. Lookups by name or by one-letter code scan values() in declaration order and
 * return null when nothing matches.
 */
package br.brasanix.cnptia.cbi.sdl.core.types;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Enumeration of the amino acid residues and their associated properties.
 * 
 */
public enum AminoAcidType implements ResidueType {
  //                                  lastHeavyAtom    accessibility  naturalFrequency
  VAL ("VAL", 'V', new String[] { "CG2", "CG1", "CB" }, 286.3,        6.87F),
  LEU ("LEU", 'L', new String[] { "CD2", "CD1", "CG", "CB" }, 317.7,  9.66F),
  ILE ("ILE", 'I', new String[] { "CD1", "CG2", "CG1", "CB" }, 312.5, 5.96F),
  MET ("MET", 'M', new String[] { "CE", "CD", "CG", "CB" }, 335.1,    2.42F),
  PHE ("PHE", 'F', new String[] { "CZ", "CE2", "CE1", "CD2", "CD1", "CG", "CB" }, 359.2,   3.86F),
  TRP ("TRP", 'W', new String[] { "CH2", "CZ3" , "CZ2", "CE3", "CE2", "NE1", "CD2", "CD1", "CG", "CB", "CA" }, 414.4,    1.08F),
  TYR ("TYR", 'Y', new String[] { "OH", "CZ", "CE2", "CE1", "CD2", "CD1", "CG", "CB" }, 371.6,  2.92F),
  GLY ("GLY", 'G', new String[] { "CA"}, 209.6,                       7.07F),
  ALA ("ALA", 'A', new String[] { "CB"}, 239.0,                       8.25F),
  PRO ("PRO", 'P', new String[] { "CD", "CG", "CB" }, 269.1,          4.7F),
  SER ("SER", 'S', new String[] { "OG", "CB" }, 250.1,                6.56F),
  THR ("THR", 'T', new String[] { "CG2", "OG1", "CB" }, 274.9,        5.34F),
  CYS ("CYS", 'C', new String[] { "SG", "CB" }, 270.2,                1.23F),
  HIS ("HIS", 'H', new String[] { "NE2", "CE1", "CD2", "ND1", "CG", "CB" }, 333.5, 2.27F),
  ARG ("ARG", 'R', new String[] { "NH2", "NH1", "CZ", "NE", "CD", "CG", "CB" }, 384.1,   5.53F),
  LYS ("LYS", 'K', new String[] { "NZ", "CE", "CD", "CG", "CB" }, 358.2,   5.84F),
  GLN ("GLN", 'Q', new String[] { "NE2", "OE1", "CD", "CG", "CB" }, 320.2, 3.93F),
  GLU ("GLU", 'E', new String[] { "OE2", "OE1", "CD", "CG", "CB" }, 333.9, 6.75F),
  ASN ("ASN", 'N', new String[] { "ND2", "OD1", "CG", "CB" }, 293.2,       4.06F),
  ASP ("ASP", 'D', new String[] { "OD2", "OD1", "CG", "CB" }, 282.4,       5.45F);
	
	private static final String NEWLINE = System.getProperty("line.separator");
	private static final String PROTSCALE_URL = "http://web.expasy.org/protscale/pscale/A.A.Swiss-Prot.html";
	
	/**
	 * This is declared after the constants, so they already exist when the fetch calls getByName
	 * and ordinal().
	 */
	private static final float[] naturalFrequencies = fetchNaturalFrequencies();

	private String name;
	private char oneLetterName;
	private String[] lhas;
	private double maxAcc;
	private float frequency;

	private AminoAcidType(String name, char oneLetterName, 
	                      String[] lastHeavyAtom, double maxAccessibility, 
	                      float naturalFrequency) {
		this.name          = name;
		this.oneLetterName = oneLetterName;
		this.lhas          = lastHeavyAtom;
		this.maxAcc        = maxAccessibility;
    this.frequency     = naturalFrequency;
	}
	
	private static float[] fetchNaturalFrequencies() {
    URL url;
    try {
      url = new URL(PROTSCALE_URL);
    } catch (MalformedURLException e) {
      return null;
    }

    URLConnection conn;
    try {
      conn = url.openConnection();
    } catch (IOException e1) {
      return null;
    }
    // The fetch runs during class initialization, so these 10-second connect and read limits bound
    // how long first use of the enum can block.
    conn.setConnectTimeout(10 * 1000);
    conn.setReadTimeout(10 * 1000);

    try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
      float frequencies[] = new float[20];

      String line = reader.readLine();
      while (line != null) {
        // Lines are skipped until the header line; the lines after it are read as "name : value"
        // pairs.
        if (line.matches(".*Amino acid scale values.*")) {
          line = reader.readLine();
          int linesRead = 0;
          // At most 20 non-empty lines are consumed after the header. A line with an unknown name
          // or an unparsable value still counts toward the 20, but blank lines do not.
          while (linesRead < 20 && line != null) {
            if (line.isEmpty() || line.equals(NEWLINE)) {
              line = reader.readLine();
              continue;
            }
            linesRead++;
            // A line such as "Ala :  8.25" splits into "Ala" and "8.25", and the case-insensitive
            // getByName maps "Ala" to ALA.
            String fields[] = line.split("\\s*:\\s*");
            AminoAcidType aaType = getByName(fields[0]);
            if (aaType == null) {
              line = reader.readLine();
              continue;
            }
            Float f;
            try {
              f = Float.parseFloat(fields[1]);
            } catch (NumberFormatException e) {
              line = reader.readLine();
              continue;
            }
            // Values are stored by ordinal, so entries that no line filled stay 0.
            frequencies[aaType.ordinal()] = f.floatValue();
            line = reader.readLine();
          }
          // Once the header is found, the array is returned even if fewer than 20 values were
          // parsed.
          return frequencies;
        }
        line = reader.readLine();
      }

      // The result is null when no header is found or any error occurs, which makes
      // getNaturalFrequency use the built-in constants.
      return null;

    } catch (Exception e) {
      return null;
    }
	}
	
	public String getName() {
		return name;
	}

	public char getOneLetterName() {
		return oneLetterName;
	}

	/**
	 * This returns the constant's own array, so callers must not modify it.
	 */
	public String[] getLastHeavyAtoms() {
		return lhas;
	}

	public double getMaxAccessibility() {
		return maxAcc;
	}
	
	public float getNaturalFrequency() {
    if (naturalFrequencies != null)
      return naturalFrequencies[ordinal()];
    else
      return frequency;
	}

	public static AminoAcidType getByOneLetterCode(char oneLetterCode) {
		for (AminoAcidType aa : AminoAcidType.values()) {
			if (aa.getOneLetterName() == oneLetterCode) {
				return aa;
			}
		}
		return null;
	}
	
	/**
	 * The match ignores case, so "val" returns VAL; a null or unknown name returns null.
	 */
	public static AminoAcidType getByName(String name) {
		for (AminoAcidType aa : AminoAcidType.values()) {
			if (aa.getName().equalsIgnoreCase(name)) {
				return aa;
			}
		}
		return null;
	}
	
	/**
	 * The result follows declaration order, so index 0 is VAL and index 19 is ASP.
	 */
	public static float[] getAminoAcidsNaturalFrequencies() {
	  float[] freqs = new float[20];
	  for (int i = 0; i < 20; i++)
	    freqs[i] = AminoAcidType.values()[i].getNaturalFrequency();
	  return freqs;
	}
}
