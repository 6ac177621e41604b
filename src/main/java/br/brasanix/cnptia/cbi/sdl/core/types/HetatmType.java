/*
 * A single catch-all residue type for hetero atoms, reporting zero maximum accessibility, a null
 * name and 'X' as its one-letter code.
 */
package br.brasanix.cnptia.cbi.sdl.core.types;

public enum HetatmType implements ResidueType {
	
	HETATOM;
	
	@Override
	public double getMaxAccessibility() {
		return 0.0;
	}

	@Override
	public String getName() {
		return null; 
	}

	@Override
	public char getOneLetterName() {
		return 'X'; 
	}

}
