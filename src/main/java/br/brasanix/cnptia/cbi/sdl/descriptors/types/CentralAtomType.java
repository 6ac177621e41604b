/*
 * Enumerates three atom choices, each paired with the atom name returned by getAtomName.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.types;

public enum CentralAtomType {

	CA("CA"),
	LHA("LHA"),
	CB("CB");
	
	String atomName;
	
	private CentralAtomType(String name) {
		this.atomName = name;
	}
	
	public String getAtomName() {
		return atomName;
	}		
}
