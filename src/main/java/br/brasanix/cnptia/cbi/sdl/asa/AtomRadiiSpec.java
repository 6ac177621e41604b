package br.brasanix.cnptia.cbi.sdl.asa;

import br.brasanix.cnptia.cbi.sdl.core.IAtom;

/**
 * Specification for getting Atom radii, to be used on applications that
 * require them (such as ASA calculation).
 *
 */
public interface AtomRadiiSpec {
	
	/**
	 * Get the radius for the atom.
	 * @param atom the atom.
	 * @return the radius for the atom.
	 */
	double getRadius(IAtom atom);
}
