/*
 * Maps single-character secondary structure codes onto eight categories, each with a name and a
 * description. A constant may own several codes, and getCode reports the first of them. The
 * character lookup searches every code of every constant. Both lookups throw an Exception when
 * nothing matches.
 */
package br.brasanix.cnptia.cbi.sdl.core.types;

public enum SecondaryStructure {
	
	ALPHA_HELIX(new char[]{'H'}, "Alpha_Helix", "4-turn helix. Min. length 4 residues."),
	HELIX_3_10(new char[]{'G'}, "310_Helix", "3-turn helix. Min. length 3 residues."),
	PI_HELIX(new char[]{'I'}, "Pi_Helix", "5-turn helix. Min. length 5 residues."),
	EXTENDED_CONFORMATION(new char[]{'E', 'D'}, "Strand", "Extended strand in parallel and/or anti-parallel B-sheet conformation. Min. length 2 residues."),
	ISOLATED_BRIDGE(new char[]{'B','b'}, "Isolated_Bridge", "Residue in isolated B-bridge (single pair B-sheet hydrogen bond formation)."),
	TURN(new char[]{'T'}, "Turn", "Hydrogen bonded turn (3, 4 or 5 turn)"),
	/**
	 * A blank space counts as coil, so a position with no assignment still resolves to a category.
	 */
	COIL(new char[]{'C', ' '}, "Coil", "Residues which are not in any oth the others conformations."),
	BEND(new char[]{'S'}, "Bend", "Bend (the only non-hydrogen-bond based assignment).");

	
	private char[] codes;
	private String name;
	private String description;
		
	private SecondaryStructure(char[] codes, String name, String description) {
		this.codes = codes;
		this.name = name;
		this.description = description;
	}
	
	/**
	 * All the codes are distinct, so at most one constant matches; for example, 'b' returns
	 * ISOLATED_BRIDGE, whose getCode gives 'B'.
	 */
	public static SecondaryStructure getSecondaryStructure(final char code) throws Exception {
		for (SecondaryStructure ss : SecondaryStructure.values()) {
			for (char ssCode : ss.codes) {
				if (code == ssCode) {
					return ss;
				}	
			}
		}
		throw new Exception("There is no secondary structure with code: " + code);
	}

	/**
	 * Matches the constant identifier such as "ALPHA_HELIX", not the name "Alpha_Helix"; a null
	 * name throws NullPointerException from equals.
	 */
	public static SecondaryStructure getSecondaryStructure(String name) throws Exception {
		for (SecondaryStructure ss : SecondaryStructure.values()) {
			if (name.equals(ss.toString())) {
				return ss;
			}
		}
		throw new Exception("There is no secondary structure with name: " + name);
	}

	public char getCode() {
		return codes[0];
	}
	
	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the constant's own array, so writing into it alters lookups for every caller.
	 */
	public char[] getCodes() {
		return codes;
	}
}
