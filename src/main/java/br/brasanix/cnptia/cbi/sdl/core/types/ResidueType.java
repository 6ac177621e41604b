/*
 * Common contract for residue kinds: maximum accessibility, name and one-letter code.
 */
package br.brasanix.cnptia.cbi.sdl.core.types;

public interface ResidueType {

	public double getMaxAccessibility();
	
	public String getName();
	
	public char getOneLetterName();
	
}
