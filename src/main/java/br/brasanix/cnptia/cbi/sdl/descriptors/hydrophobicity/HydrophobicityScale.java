package br.brasanix.cnptia.cbi.sdl.descriptors.hydrophobicity;

import br.brasanix.cnptia.cbi.sdl.core.types.AminoAcidType;

/** 
 * Interface for hydrophobicity scales
 *
 */
public interface HydrophobicityScale {

	/**
	 * Gets the hydrophobicity value of a specific amino acid on this scale
	 * @param aaType
	 * @return the hydrophobicity value
	 */
	public float getHydrophobicity(AminoAcidType aaType);
	
	/**
	 * Gets the scale name
	 * @return the scale name
	 */
	public String getScaleName();
}
