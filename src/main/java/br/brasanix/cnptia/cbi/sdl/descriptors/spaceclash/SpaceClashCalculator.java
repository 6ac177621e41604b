package br.brasanix.cnptia.cbi.sdl.descriptors.spaceclash;

import br.brasanix.cnptia.cbi.sdl.asa.AtomRadiiSpec;
import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.core.types.SpaceClashType;
import br.brasanix.cnptia.cbi.sdl.descriptors.calculators.DescriptorCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.biojava.nbio.structure.Element;

/**
 * <p>
 * Calculates the clashes between atoms that contains clashes. The descriptor
 * calculates the overlap distance between atoms considering the sum of Wan Der
 * Wall rays (using {@link AtomRadiiSpec} to provide atoms ray).
 * </p>
 * 
 * <p>
 * Differently from the other descriptor, the <em>SpaceClash</em> is composed by
 * several different features. The features are: clash, clash percentage,
 * vanderWall's sum, clash volume and clash volume percentage, all corresponding
 * to dimensions for each pair considered. Besides, the type of the pair
 * considered are also used as a pair - generating an additional dimension.
 * </p>
 * 
 * @see SpaceClashType
 * @see SpaceClash
 */
public class SpaceClashCalculator implements DescriptorCalculator<SpaceClash> {

	static final Logger logger = LogManager.getLogger(SpaceClashCalculator.class.getName());

	/**
	 * Atom names are joined as "first-second", and the whole string must match one alternative.
	 * ".G" and ".D" accept any single character before G or D.
	 */
	private static final String ATOM_AA_PAIR_REGEX = "N-N" + "|N-CA" + "|N-CB" + "|N-C" + "|CB-N" + "|CB-CA"
	        + "|CB-CB" + "|CB-C" + "|CA-CA" + "|CA-CB" + "|CA-C" + "|CA-O" + "|CA-.G" + "|O-CA"
	        + "|O-CB" + "|O-C" + "|O-O" + "|O-.G" + "|C-C" + "|C-O" + "|C-CB" + "|C-.G" + "|C-.D"
	        + "|.G-N" + "|.G-CA" + "|.D-N";

	/**
	 * "*" is escaped because it is literal in these atom names.
	 */
	private static final String ATOM_NUCL_PAIR_REGEX = //
	        // Adjacent with same sugar
	        "O3\\*-(P|O1P|O2P|O5\\*|C5\\*|C4\\*|O4\\*|C3\\*)|" + //
	                "C3\\*-(P|O1P|O2P|O5\\*|C5\\*|C4\\*)" + //
	                "|(C4\\*|C2\\*)-(P|O1P|O2P|O5\\*|C5\\*)" + //
	                "|(C5\\*|O4\\*|C1\\*|O2\\*)-(P|O1P|O2P|O5\\*)" + //
	                // Adjacent nucleotides from left side
	                "|(O5\\*|N1|N9)-P"; //

	private static final Pattern patternAdjacentAA = Pattern.compile(ATOM_AA_PAIR_REGEX);

	/*
	 * Pairs like CA(i)-N(i+2) or O(i)-N(i+2) and C(i)-N(i+2) are non clashable
	 * pairs
	 */
	private static final Pattern patternAdjacent2AA = Pattern.compile("CA-N" + "|O-N" + "|C-N" + "|C-CA");

	/**
	 * Adjacent pattern between nucleotides
	 */
	private static final Pattern patternAdjacentNucl = Pattern.compile(ATOM_NUCL_PAIR_REGEX);

	private static final double SPHERE_VOLUME_4_3_PI = 4d / 3.0 * Math.PI;

	/**
	 * This distance is in fact two times higher because we al already including
	 * atoms Vanderwall's ray.
	 */
	private static final float SSBOND_DISTANCE = (float) 2.05;

	/**
	 * An AtomRayProvider to scale VDWRadius to a lower ray
	 */
	private final AtomRadiiSpec atomRadiiSpec;

	/**
	 * The linked distance between HETATM and other atoms that we consider
	 * bonded: no longer than a disulfide bond, the longest covalent bond in proteins
	 */
	private double linkedDistance = SSBOND_DISTANCE;

	/**
	 * Default constructor
	 * 
	 * @param atomRadiiSpec
	 *            the atomRadiiSpec
	 */
	public SpaceClashCalculator(AtomRadiiSpec atomRadiiSpec) {
		this.atomRadiiSpec = atomRadiiSpec;
	}

	/**
	 * The default constructor
	 */
	public SpaceClashCalculator() {
		// With no spec, each element's van der Waals radius is used.
		this(null);
	}

	@Override
	public Descriptors<SpaceClash> calculate(Structure structure, DescriptorProvider provider)
	        throws Exception {

		// Retrieves all atoms including hetatms
		IAtom[] atoms = structure.getAtoms(true, true);

		// An empty structure gives null rather than an empty set, so callers must handle both.
		if (atoms.length == 0) {
			return null;
		}

		Descriptors<SpaceClash> descriptors = new DescriptorsSet<>();

		// For each atom, test pairwise distance if atoms are close enough to
		// hold ray values
		float ri, rj;
		double dist, min;
		for (int i = 0; i < atoms.length; i++) {
			ri = atomRadiiSpec == null ? atoms[i].getElement().getVDWRadius()
			        : (float) atomRadiiSpec.getRadius(atoms[i]);

			// Starting at i + 1 visits each unordered pair once, with ai always earlier in the
			// atom array.
			for (int j = i + 1; j < atoms.length; j++) {
				// Atoms of the same residue are never paired.
				if (!atoms[i].getResidue().equals(atoms[j].getResidue())) {
					// All calculations by squared because its easier and faster
					rj = atomRadiiSpec == null ? atoms[j].getElement().getVDWRadius()
					        : (float) atomRadiiSpec.getRadius(atoms[j]);
					dist = Utils.euclideanSquaredDistance(atoms[i].getCoords(), atoms[j].getCoords());
					// Squared values avoid a square root per pair. For radii 1.7 and 1.52 the
					// threshold is 3.22² = 10.3684, so a clash needs a distance below 3.22.
					min = (ri + rj) * (ri + rj);
					if (min > dist) {
						SpaceClash clash = newSpaceClash(structure, atoms[i], atoms[j], ri, rj, dist);
						if (clash != null) {
							descriptors.add(clash);
						}
					}
				}
			}
		}

		return descriptors;
	}

	/**
	 * Creates the space clash of a pair of atoms, or returns null when the pair
	 * is not considered a clash.
	 */
	private SpaceClash newSpaceClash(Structure structure, IAtom ai, IAtom aj, float ri, float rj,
	        double distij) {
		final SpaceClashType type = SpaceClashType.getType(ai.getResidue(), aj.getResidue());
		// Residue combinations without a type are not scored.
		if (type == null) {
			return null;
		}

		// Hetatms closer than the linked distance are considered bonded
		if (type == SpaceClashType.HETATM_DNA || type == SpaceClashType.HETATM_PROTEIN) {
			if (distij < linkedDistance * linkedDistance) {
				return null;
			}
		}

		if (ai.getResidue().getName().equals("CYS") && aj.getResidue().getName().equals("CYS")) {
			boolean hasSSBond = false;
			double ssbond = Float.MAX_VALUE;
			try {
				ssbond = Utils.euclideanSquaredDistance(ai.getResidue().getAtom("SG").getCoords(),
				        aj.getResidue().getAtom("SG").getCoords());
			} catch (Exception e) {
				// If either SG atom cannot be read, the CYS pair is dropped entirely.
				return null;
			}

			if (ssbond < SSBOND_DISTANCE * SSBOND_DISTANCE) {
				hasSSBond = true;
			} else {
				hasSSBond = false;
			}
			if (hasSSBond) {
				// We'se decide to not to consider S atoms of SSBond as
				// clashes....
				if (ai.getElement() == Element.S || aj.getElement() == Element.S) {
					return null;
				}
				// Within a disulfide, a CB is scored only against O. Other atoms fall through to
				// the chain checks below.
				if (ai.getName().equals("CB")) {
					if (aj.getName().equals("O")) {
						return calculateClash(ai, aj, distij, ri, rj, type);
					} else {
						return null;
					}
				}
			}
		}

		if (!ai.getResidue().getChainId().equals(aj.getResidue().getChainId())) {
			// Atoms on different chains skip every adjacency filter.
			return calculateClash(ai, aj, distij, ri, rj, type);
		}

		int diff = Math.abs(ai.getResidue().getNumber() - aj.getResidue().getNumber());
		if (diff == 1) {
			String namei = ai.getName().trim();
			String namej = aj.getName().trim();
			// Any clashes between PRO and this residues (CA,C, O)
			// are simply ignored
			if (aj.getResidue().getName().equals("PRO")) {
				if (namei.matches("CA|C|O")) {
					return null;
				} else if (namei.length() > 1 && namei.charAt(1) == 'D' && namej.equals("N")) {
					return null;
				} else if (namei.length() > 1 && namei.charAt(1) == 'D' && namej.matches("N|CD|CA")) {
					return null;
				} else if (namei.matches("CB|N")) {
					if (namej.equals("O")) {
						return calculateClash(ai, aj, distij, ri, rj, type);
					} else {
						return null;
					}
				}
			}

			// Names are kept in order, so "N-CA" and "CA-N" are different entries.
			String atomNamePair = namei + "-" + namej;
			if (patternAdjacentAA.matcher(atomNamePair).matches()) {
				return null;
			}
			if (patternAdjacent2AA.matcher(atomNamePair).matches()) {
				return null;
			}
			if (patternAdjacentNucl.matcher(atomNamePair).matches()) {
				return null;
			}

		} else {

			// Residues whose C and N atoms are bonded are not considered clashes
			if (type == SpaceClashType.PROTEIN_PROTEIN) {
				// Residues whose numbers are not consecutive still count as linked if C of the
				// first lies within 1.5 of N of the second (squared, 2.25). A missing C or N drops
				// the pair.
				double distCN = Float.POSITIVE_INFINITY;

				IAtom c = ai.getResidue().getAtom("C");
				IAtom n = aj.getResidue().getAtom("N");

				if (n == null || c == null) {
					return null;
				}
				distCN = Utils.euclideanSquaredDistance(c.getCoords(), n.getCoords());
				if (distCN < 1.5 * 1.5) {
					return null;
				}

			}

			String atomNamePair = ai.getName().trim() + "-" + aj.getName().trim();
			// Residues two apart drop only the backbone pairs listed in patternAdjacent2AA.
			if (diff == 2 && patternAdjacent2AA.matcher(atomNamePair).matches()) {
				return null;
			}

		}

		return calculateClash(ai, aj, distij, ri, rj, type);
	}

	/**
	 * Calculates the clash values of a pair of atoms.
	 * 
	 * @param ai
	 *            the first atom
	 * @param aj
	 *            the second atom
	 * @param distij
	 *            the squared distance between the atoms
	 * @param ri
	 *            the radius of the first atom
	 * @param rj
	 *            the radius of the second atom
	 * @param type
	 *            the type of space clash
	 * @return the space clash
	 */
	private SpaceClash calculateClash(IAtom ai, IAtom aj, double distij, float ri, float rj,
	        SpaceClashType type) {
		// We now calculate the clash distance between atoms (including
		// hetatms)
		double d = Math.sqrt(distij);
		// Overlap is the radius sum minus the distance. For example, 1.7 + 1.52 - 3.0 = 0.22,
		// which is 6.832 percent of 3.22.
		double clashLength = Utils.round(ri + rj - d, 3);
		// Clash length in percentage
		double perc = Utils.round(clashLength / (ri + rj) * 100, 3);

		// Now we calculates the volume of th intercept

		double totalVolume = SPHERE_VOLUME_4_3_PI * (ri * ri * ri + rj * rj * rj);
		double clashVolume;
		if (d > 0) {
			// This is the lens volume of two intersecting spheres. It divides by d, so the d == 0
			// branch uses the full reference volume instead.
			clashVolume =
			        (Math.PI * (ri + rj - d) * (ri + rj - d) * (d * d + 2 * d * rj - 3 * rj * rj
			                + 2 * d * ri + 6 * rj * ri - 3 * ri * ri))
			                / (12 * d);
		} else {
			clashVolume = totalVolume;
		}

		double percVolume = Utils.round(100 * clashVolume / totalVolume, 3);
		SpaceClash clash = new SpaceClash(ai, aj, type);
		clash.setClash(clashLength);
		clash.setPercentage(perc);
		clash.setVanDerWaalsSum(ri + rj);
		// Unlike the other values, the clash volume is stored unrounded.
		clash.setClashVolume(clashVolume);
		clash.setVolumePercentage(percVolume);
		return clash;
	}
}
