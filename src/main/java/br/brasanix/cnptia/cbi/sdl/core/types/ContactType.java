/*
 * Catalogues the kinds of contact between residues, and between protein and DNA, giving each a
 * readable label, an energy and a minimum and maximum distance. Enum constants are single shared
 * instances, so the setters change the value seen by every user in the running program, including
 * later calls to getEnergies. getByName looks constants up by their identifier, not by their
 * label. The two count constants describe blocks of the declaration order, and getEnergies keeps
 * that order.
 */
package br.brasanix.cnptia.cbi.sdl.core.types;

public enum ContactType {
	
	HYDROPHOBIC("Hydrophobic", 0.6, 2.0, 3.8),
	CHARGE_ATTR("Charge Attractive", 10.0, 2.0, 12.0),
	CHARGE_REPU("Charge Repulsive", 10.0, 2.0, 12.0),
	
	//H-bond between two residues in the protein
	HB_MM("Hydrogen Bond: Main Chain - Main Chain", 2.6, 2.0, 3.2),
	HB_MWM("Hydrogen Bond: Main Chain - Water - Main Chain", 2.6, 2.0, 3.2),
	HB_MWWM("Hydrogen Bond: Main Chain - Water - Water - Main Chain", 2.6, 2.0, 3.2),
	HB_MS("Hydrogen Bond: Main Chain - Side Chain", 2.6, 2.0, 3.2),
	HB_MWS("Hydrogen Bond: Main Chain - Water - Side Chain", 2.6, 2.0, 3.2),
	HB_MWWS("Hydrogen Bond: Main Chain - Water - Water - Side Chain", 2.6, 2.0, 3.2),
	HB_SS("Hydrogen Bond: Side Chain - Side Chain", 2.6, 2.0, 3.2),
	HB_SWS("Hydrogen Bond: Side Chain - Water - Side Chain", 2.6, 2.0, 3.2),
	HB_SWWS("Hydrogen Bond: Side Chain - Water - Water - Side Chain", 2.6, 2.0, 3.2),
	AROMATIC("Aromatic", 1.5, 0.0, 8.0),
	SS_BOND("Dissulfide Bond", 85.0, 1.5, 2.8),
	
	//H-bond between the protein and DNA 
	HB_MD("Hydrogen Bond: Main Chain - DNA chain", 2.6, 2.0, 3.2),
	HB_MWD("Hydrogen Bond: Main Chain - Water - DNA chain", 2.6, 2.0, 3.2),
	HB_MWWD("Hydrogen Bond: Main Chain - 2 x Water - DNA chain", 2.6, 2.0, 3.2),
	HB_SD("Hydrogen Bond: Side Chain - DNA chain", 2.6, 2.0, 3.2),
	HB_SWD("Hydrogen Bond: Side Chain - Water - DNA chain", 2.6, 2.0, 3.2),
	HB_SWWD("Hydrogen Bond: Side Chain - 2 x Waters - DNA chain", 2.6, 2.0, 3.2),
	HB_MP("Hydrogen Bond: Main Chain - Phosphate of DNA chain", 2.6, 2.0, 3.2),
	HB_MWP("Hydrogen Bond: Main Chain - Water - Phosphate of DNA chain", 2.6, 2.0, 3.2),
	HB_MWWP("Hydrogen Bond: Main Chain - 2x Waters - Phosphate of DNA chain", 2.6, 2.0, 3.2),
	HB_SP("Hydrogen Bond: Side Chain - Phosphate of DNA chain", 2.6, 2.0, 3.2),
	HB_SWP("Hydrogen Bond: Side Chain - Water - Phosphate of DNA chain", 2.6, 2.0, 3.2),
	HB_SWWP("Hydrogen Bond: Side Chain - 2x Waters Phosphate of DNA chain", 2.6, 2.0, 3.2);
	
	/**
	 * Counts the first fourteen declared constants, HYDROPHOBIC through SS_BOND, so indexes 0 to
	 * 13 of getEnergies are protein contacts; NUMBER_OF_DNA_CONTACTS_TYPE counts the twelve from
	 * HB_MD through HB_SWWP at indexes 14 to 25, and reordering or adding constants makes both
	 * counts wrong.
	 */
	public static final int NUMBER_OF_PROTEIN_CONTACTS_TYPE = 14;
	public static final int NUMBER_OF_DNA_CONTACTS_TYPE = 12;
	
	private String name;
	private double energy;
	private double minDistance;
	private double maxDistance;
	
	private ContactType(String name, double energy, double minD, double maxD) {
		this.name = name;
		this.energy = energy;
		this.minDistance = minD;
		this.maxDistance = maxD;
	}
	
	public double getEnergy() {
		return energy;
	}
	
	/**
	 * Overwrites the energy on the shared constant, so the new value holds for the rest of the
	 * run.
	 */
	public void setEnergy(double energy) {
		this.energy = energy;
	}
	
	public String getName() {
		return name;
	}
	
	
	public static double[] getEnergies() {
		double[] energies = new double[ContactType.values().length];
		int i = 0;
		for (ContactType c : ContactType.values()) { 
			energies[i++] = c.getEnergy();
		}
		return energies;
	}

	/**
	 * Compares against toString, which for this enum is the identifier such as "HB_MM", not the
	 * label; an unknown or null name ends in the Exception.
	 */
	public static ContactType getByName(final String contactTypeName) throws Exception {
		for (ContactType c : ContactType.values()) {
			if (c.toString().equals(contactTypeName)) {
				return c;
			}
		}
		throw new Exception("No contact type found with given name: " + contactTypeName);
	}

	public double getMinDistance() {
		return minDistance;
	}

	public void setMinDistance(double minDistance) {
		this.minDistance = minDistance;
	}

	public double getMaxDistance() {
		return maxDistance;
	}

	public void setMaxDistance(double maxDistance) {
		this.maxDistance = maxDistance;
	}
	
	
}
