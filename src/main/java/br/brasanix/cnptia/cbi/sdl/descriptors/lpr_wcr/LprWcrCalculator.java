/*
 * Finds atom pairs closer than a distance cutoff. Every atom returned by structure.getAtoms(false,
 * true) is tested against every atom of every het group, and each pair within the cutoff becomes
 * an LprWcrContact added to a DescriptorsSet. The cutoff defaults to 4.0 and can be set per
 * instance. The provider argument is not read.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.lpr_wcr;

import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.calculators.DescriptorCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Calculates only LPR and WCR contacts (i.e. atom-atom contacts between a Protein 
 * and any other molecule). 
 */
public class LprWcrCalculator implements DescriptorCalculator<LprWcrContact>{

	static final Logger logger = LogManager.getLogger(LprWcrCalculator.class.getName());
	private final static double LW_MAX_DISTANCE = 4.0; //angstroms
	/**
	 * Cutoff in the same units as the atom coordinates, fixed at construction.
	 */
	private final double maxLWDistance;

	public LprWcrCalculator() {
		this(LW_MAX_DISTANCE);
	}
	
	public LprWcrCalculator(double maxLWDistance) {
		this.maxLWDistance = maxLWDistance;
	}

	@Override
	public Descriptors<LprWcrContact> calculate(Structure structure,
			DescriptorProvider provider) throws Exception {
		Descriptors<LprWcrContact> descriptors = new DescriptorsSet<LprWcrContact>();

		IAtom[] atoms = structure.getAtoms(false, true);
		for (int i = 0; i < atoms.length; i++) {
			for (IResidue het : structure.getHetGroups()) {
				for (IAtom hetAtm : het.getAtoms()) {
					LprWcrContact contact = hasContact(atoms[i], hetAtm);
					if (contact != null) {
						descriptors.add(contact);
					}
				}
			}
		}
		return descriptors;
	}

	/**
	 * Returns a contact for the pair, or null when they are farther apart than maxLWDistance; a
	 * pair exactly at the cutoff counts as a contact.
	 */
	private LprWcrContact hasContact(IAtom atom, IAtom hetAtm) {
		double coords[] = hetAtm.getCoords();
		double coords2[] = atom.getCoords();

		// A single coordinate difference above the cutoff already means the full distance is above
		// it, so the distance computation is skipped.
		if ((coords2[0] - coords[0]) > maxLWDistance ||
				(coords2[1] - coords[1]) > maxLWDistance ||
				(coords2[2] - coords[2]) > maxLWDistance) {
			return null;
		}
		// The squared distance is compared with the squared cutoff, so the square root is taken
		// only for accepted pairs. With the default 4.0 the bound is 16.0, so a squared distance
		// of 9.0 yields a contact with distance 3.0.
		double distance = Utils.euclideanSquaredDistance(coords2,coords);
		if (distance <= (maxLWDistance * maxLWDistance)) {
			LprWcrContact lprWcr = new LprWcrContact(atom, hetAtm, Math.sqrt(distance));
			return lprWcr;
		}
		return null;
	}

}
