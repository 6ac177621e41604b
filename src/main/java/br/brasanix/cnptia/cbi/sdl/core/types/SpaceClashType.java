/*
 * Names the kinds of residue pair a spatial clash can fall into and classifies a pair of residues
 * into one of them. getType sorts each residue into amino acid, nucleotide, water or other, treats
 * other as hetero atoms, and gives the same answer whichever order the two residues come in.
 * findByName instead matches labels such as "protein-DNA" without regard to case.
 */
package br.brasanix.cnptia.cbi.sdl.core.types;

import br.brasanix.cnptia.cbi.sdl.core.AminoAcid;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Nucleotide;

public enum SpaceClashType {
	
	PROTEIN_PROTEIN("protein-protein"), 
	PROTEIN_DNA("protein-DNA"),
	DNA_DNA("DNA-DNA"),
	HOH_HOH("HOH-HOH"),
	PROTEIN_HOH("protein-HOH"),
	DNA_HOH("DNA-HOH"),
	HETATM_PROTEIN("HETATM-protein"),
	HETATM_DNA("HETATM-DNA"),
	HETATM_HOH("HETATM-HOH");

	private String name;
	
	private SpaceClashType(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	public static SpaceClashType findByName(final String name) throws Exception {
		for (SpaceClashType sc : SpaceClashType.values()) {
			if (sc.getName().equalsIgnoreCase(name)) {
				return sc;
			}
		}
		throw new Exception("No space clash type found with given name: " + name);
	}

	/**
	 * Checks the concrete class before isWater, so the water test decides only when a residue is
	 * neither an AminoAcid nor a Nucleotide.
	 */
	public static SpaceClashType getType(IResidue ri, IResidue rj) {
		if (ri instanceof AminoAcid) { 
			if (rj instanceof AminoAcid) return PROTEIN_PROTEIN;
			if (rj instanceof Nucleotide) return PROTEIN_DNA;
			if (rj.isWater()) return PROTEIN_HOH;
			return HETATM_PROTEIN;
		}
		if (ri instanceof Nucleotide) { 
			if (rj instanceof AminoAcid) return PROTEIN_DNA;
			if (rj instanceof Nucleotide) return DNA_DNA;
			if (rj.isWater()) return DNA_HOH;
			return HETATM_DNA;
		} 
		boolean isWater = ri.isWater();
		if (rj instanceof AminoAcid) return isWater ? PROTEIN_HOH : HETATM_PROTEIN;  
		if (rj instanceof Nucleotide) return isWater ? DNA_HOH : HETATM_DNA;
		if (rj.isWater()) return isWater ? HOH_HOH : HETATM_HOH;		
		// Two non-water hetero residues have no matching constant, so this case returns null.
		return isWater ? HETATM_HOH : null;
	}
}
