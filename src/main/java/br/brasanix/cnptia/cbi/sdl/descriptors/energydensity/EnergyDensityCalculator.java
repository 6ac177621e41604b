/*
 * Builds energy density descriptors for every amino-acid residue of a structure from two
 * descriptor sets loaded through the provider: contacts and per-residue interface (Air) flags.
 * Contacts are indexed in a 3-D k-d tree by endpoint atom, and each tree point carries the set of
 * contacts touching that atom. For each central atom of a residue, the tree is queried with the
 * largest radius, and the collected contacts become distance-weighted energy sums per radius,
 * divided by sphere volume. Each result holds all intrachain densities first and all interface
 * densities second.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.energydensity;

import br.brasanix.cnptia.cbi.sdl.core.Chain;
import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.air.Air;
import br.brasanix.cnptia.cbi.sdl.descriptors.calculators.DescriptorCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.contacts.Contact;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;
import br.brasanix.cnptia.cbi.sdl.utils.tree.KdTree;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Calculate the Energy Density descriptor for Residues
 * 
 *
 */
public class EnergyDensityCalculator implements DescriptorCalculator<EnergyDensity> {

	static final Logger logger = LogManager.getFormatterLogger(EnergyDensityCalculator.class.getName());

	private static final double[] RADIUS = new double[] { 3.0, 4.0, 5.0, 6.0, 7.0 };
	private static final int NUMBER_OF_STRUCTURAL_TYPES = 2;
	private final double[] radius;
	private final String[] centralAtoms;

	public EnergyDensityCalculator() throws NullPointerException {
		this(RADIUS, new String[] { "CA", "LHA" });
	}

	public EnergyDensityCalculator(double[] radius, String[] centralAtoms) throws NullPointerException {
		// Both arrays must be non-empty, since calculate reads the last radius as the search
		// bound.
		if (radius == null || radius.length == 0)
			throw new NullPointerException("Radius array cannot be null or empty!");

		if (centralAtoms == null || centralAtoms.length == 0)
			throw new NullPointerException("Central atoms array cannot be null or empty!");

		// The arrays are kept by reference, and calculate sorts radius in place, so the caller's
		// array, or the shared default, is reordered.
		this.radius = radius;
		this.centralAtoms = centralAtoms;
	}

	@Override
	public Descriptors<EnergyDensity> calculate(Structure structure, DescriptorProvider provider) throws Exception {
		Descriptors<Contact> contacts = null;
		Descriptors<Air> airDescriptors = null;
		Descriptors<EnergyDensity> descriptors = null;

		try {
			contacts = provider.load(structure, Contact.class);
		} catch (IOException e) {
			// A load failure is rethrown as an IOException that names the PDB id and keeps the
			// original exception as its cause.
			throw new IOException(
					"Can't read contacts file when calculating Energy Density for: " + structure.getPdbId(), e);
		}

		try {
			airDescriptors = provider.load(structure, Air.class);
		} catch (IOException e) {
			throw new IOException("Can't read air file when calculating Energy Density for: " + structure.getPdbId(),
					e);
		}

		// preparing fast access maps for residues and contacts
		Map<IResidue, Air> airMap = new HashMap<IResidue, Air>();
		for (Air airDescriptor : airDescriptors)
			airMap.put(airDescriptor.getResidue(), airDescriptor);

		descriptors = new DescriptorsSet<EnergyDensity>();

		// Ascending order makes the last element the largest radius, which bounds the tree search,
		// and makes each smaller radius's sum a subset of the larger ones.
		Arrays.sort(this.radius);
		KdTree<Set<Contact>> tree = new KdTree<Set<Contact>>(3);
		Map<IAtom, Set<Contact>> contactMap = new HashMap<IAtom, Set<Contact>>();

		// adding points into KdTree
		for (Contact contact : contacts) {
			Set<Contact> set = contactMap.get(contact.getAtom1());
			// Each distinct atom is inserted into the tree once. Its set is filled in place
			// afterwards, so contacts added later are still reached through that tree point.
			if (set == null) {
				set = new HashSet<Contact>();
				contactMap.put(contact.getAtom1(), set);
				tree.addPoint(contact.getAtom1().getCoords(), set);
			}
			set.add(contact);

			set = contactMap.get(contact.getAtom2());
			if (set == null) {
				set = new HashSet<Contact>();
				contactMap.put(contact.getAtom2(), set);
				tree.addPoint(contact.getAtom2().getCoords(), set);
			}
			set.add(contact);
		}
		contactMap = null;

		for (Chain chain : structure.getChains()) {
			for (IResidue residue : chain.getResidues()) {
				if (!Utils.isAminoAcid(residue.getName()))
					continue;

				Air air = airMap.get(residue);
				// With the defaults, 5 radii times 2 central atoms times 2 types gives 20 slots:
				// 10 intrachain followed by 10 interface.
				int size = (radius.length * centralAtoms.length) * NUMBER_OF_STRUCTURAL_TYPES;
				double[] allValues = new double[size];
				Arrays.fill(allValues, 0.0); // initialize the array with 0

				for (int i = 0; i < centralAtoms.length; ++i) {
					IAtom atom = residue.getAtom(centralAtoms[i]);

					// A missing central atom leaves its slots at zero instead of dropping the
					// residue.
					if (atom == null) {
						logger.warn(
								String.format("Can't find atom %s of residue: %s", centralAtoms[i], residue.toString()));
						continue;
					}

					// A residue without an Air entry is treated as non-interface.
					boolean isIfr = air == null ? false : air.isIFR();
				      /* Select the contacts of the surrounding protein environment
					   * within the highest value of the radius array
					   **/
					List<Set<Contact>> nearestContacts = tree.findNearestNeighbors(atom.getCoords(),
							radius[radius.length - 1]).getAll();
					// Merging into one set removes a contact that was found through both of its
					// atoms.
					Set<Contact> allContacts = new HashSet<Contact>();
					for (Set<Contact> set : nearestContacts) {
						allContacts.addAll(set);
					}

					double[] ced = calculateEnergyDensityForAtom(atom, allContacts, isIfr);

					/* copy this atom's intrachain densities into the first half of the descriptor array
					 * and its interface densities into the second half
					 * ex: atom1_radius1, atom1_radius2, ..., atom_N_radius1, atom_N_radius2, ... (first half)
					 *     atom1_radius1, atom1_radius2, ..., atom_N_radius1, atom_N_radius2, ... (second half)
					 * **/
					System.arraycopy(ced, 0, allValues, (radius.length * i), radius.length);
					// Interface values start at half the array size plus this atom's block. For
					// example, atom index 1 with 5 radii writes indices 15 to 19 of 20.
					System.arraycopy(ced, radius.length, allValues, (size / NUMBER_OF_STRUCTURAL_TYPES) + (radius.length * i),
							radius.length);
				}
				EnergyDensity descriptor = new EnergyDensity(residue);
				descriptor.setValues(allValues);
				descriptors.add(descriptor);
			}
		}

		return descriptors;
	}

	/**
	 * Returns radius.length intrachain densities followed by radius.length interface densities for
	 * one atom.
	 */
	private double[] calculateEnergyDensityForAtom(IAtom centralAtom, Set<Contact> nearestContacts, boolean ifr) {
		double[] energy = new double[radius.length];
		double[] ifrEnergy = new double[radius.length];

		for (Contact contact : nearestContacts) {
			double dist1 = Utils.euclideanDistance(centralAtom.getCoords(), contact.getAtom1().getCoords());
			double dist2 = Utils.euclideanDistance(centralAtom.getCoords(), contact.getAtom2().getCoords());

			// Interface contacts count only when the residue itself is interface, while
			// non-interface contacts always count.
			if (contact.isIFR() && ifr) {
				for (int i = 0; i < radius.length; ++i) {
					// A contact counts for a radius when either endpoint lies within it. Its
					// energy is weighted by contact length: full up to 4.0, half up to 6.0, 0.2 up
					// to 9.0 and 0.01 beyond. For example, energy 2.0 at length 5.0 adds 1.0.
					if (dist1 <= radius[i] || dist2 <= radius[i]) {
						if (contact.getDistance() <= 4.0)
							ifrEnergy[i] += contact.getContactType().getEnergy();
						else if (contact.getDistance() <= 6.0)
							ifrEnergy[i] += contact.getContactType().getEnergy() * 0.5;
						else if (contact.getDistance() <= 9.0)
							ifrEnergy[i] += contact.getContactType().getEnergy() * 0.2;
						else
							ifrEnergy[i] += contact.getContactType().getEnergy() * 0.01;
					}
				}
			} else if (!contact.isIFR()) {
				for (int i = 0; i < radius.length; ++i) {
					if (dist1 <= radius[i] || dist2 <= radius[i]) {
						if (contact.getDistance() <= 4.0)
							energy[i] += contact.getContactType().getEnergy();
						else if (contact.getDistance() <= 6.0)
							energy[i] += contact.getContactType().getEnergy() * 0.5;
						else if (contact.getDistance() <= 9.0)
							energy[i] += contact.getContactType().getEnergy() * 0.2;
						else
							energy[i] += contact.getContactType().getEnergy() * 0.01;
					}
				}
			}
		}

		double[] ced = new double[radius.length * NUMBER_OF_STRUCTURAL_TYPES];
		Arrays.fill(ced, 0.0);
		// Density divides the summed energy by the sphere volume 4/3·π·r³. For r = 3 the volume is
		// about 113.1, so energy 10 gives 0.088 after rounding to three decimals.
		double volume = 4.0 / 3.0 * Math.PI;
		for (int i = 0; i < radius.length; ++i) {
			ced[i] = Utils.round(
					energy[i] / (volume * radius[i] * radius[i] * radius[i]), 3);
			// For a non-interface residue the interface half stays zero.
			if (ifr)
				ced[i + radius.length] = Utils
						.round(ifrEnergy[i] / (volume * radius[i] * radius[i] * radius[i]), 3);
		}

		return ced;
	}
}
