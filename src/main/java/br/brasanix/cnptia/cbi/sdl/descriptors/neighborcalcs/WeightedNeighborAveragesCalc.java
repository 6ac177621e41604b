/*
 * Builds, for each residue descriptor, two neighborhood-weighted vectors. The first scales values
 * by relative solvent accessibility when it is above a threshold. The second divides each
 * neighbor's values by its CA-to-CA distance. Both are then divided by a local mass density
 * measured in a sphere around the residue's CA. The constructor builds a k-d tree of amino-acid
 * atoms once, and calculate queries it per residue with the CA as the centre and the configured
 * radius. Each output concatenates the surface vector and then the distance vector.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.neighborcalcs;

import br.brasanix.cnptia.cbi.sdl.core.AminoAcid;
import br.brasanix.cnptia.cbi.sdl.core.Chain;
import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.air.Air;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.AbstractFlatFileDescriptorDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.NeighborDescriptorValues;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;
import br.brasanix.cnptia.cbi.sdl.utils.tree.DistanceFunction;
import br.brasanix.cnptia.cbi.sdl.utils.tree.KdTree;
import br.brasanix.cnptia.cbi.sdl.utils.tree.MaxHeap;
import br.brasanix.cnptia.cbi.sdl.utils.tree.SquareEuclideanDistanceFunction;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WeightedNeighborAveragesCalc<T extends NeighborDescriptorValues> implements NeighborCalculator<T> {

	private static final long	serialVersionUID	= 693428503411265614L;

	static final Logger							logger				= LogManager.getLogger(WeightedNeighborAveragesCalc.class
			.getName());

	public static final String					FILE_EXTENSION		= ".wna";

	public final static double					DISTANCE_RADIUS		= 15;
	/**
	 * Values enter the surface sum only when the accessibility is strictly greater than this. An
	 * accessibility of exactly 0.05 therefore contributes nothing.
	 */
	public final static double					MINIMUM_RSA			= 0.05;
	public final static int						SURFV_RSA			= 0;
	public final static int						NACCESS_RSA			= 1;
	public final static int						ASACALCULATOR_RSA	= 2;

	private final static DistanceFunction	DISTANCE_FUNCTION	= new SquareEuclideanDistanceFunction();

	/**
	 * Filled once by buildKDTree from every chain; calculate later drops atoms whose chain differs
	 * from the centre residue.
	 */
	private KdTree<IAtom>					tree					= null;
	private final double							distance;
	private final Descriptors<Air>				accessibilities;
	private final int							rsaType;
	private final double						minimumRSA;

	public WeightedNeighborAveragesCalc(Structure structure, Descriptors<Air> accessibilities) throws IllegalArgumentException {
		this(structure, accessibilities, SURFV_RSA, DISTANCE_RADIUS, MINIMUM_RSA);
	}

	public WeightedNeighborAveragesCalc(Structure structure, Descriptors<Air> accessibilities, int rsaType)
			throws IllegalArgumentException {
		this(structure, accessibilities, rsaType, DISTANCE_RADIUS, MINIMUM_RSA);
	}

	public WeightedNeighborAveragesCalc(Structure structure, Descriptors<Air> accessibilities, double distance) throws IllegalArgumentException {
		this(structure, accessibilities, SURFV_RSA, distance, MINIMUM_RSA);
	}

	public WeightedNeighborAveragesCalc(Structure structure, Descriptors<Air> accessibilities, int rsaType, double distance,
			double minimumRSA) throws IllegalArgumentException {
		// rsaType picks a variant of getAccRelative() (see calculate), so only 0 to 2 are accepted.
		if (rsaType < SURFV_RSA || rsaType > ASACALCULATOR_RSA)
			throw new IllegalArgumentException("No rsa of type: " + rsaType);
		this.rsaType = rsaType;
		this.distance = distance;
		this.accessibilities = accessibilities;
		this.minimumRSA = minimumRSA;
		// The tree must exist before calculate is called, since calculate dereferences it without
		// a null check.
		buildKDTree(structure);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Descriptors<NeighborDescriptor> calculate(Descriptors<T> descriptors) throws IOException {
		// Null or empty input yields null rather than an empty set, so callers must handle null.
		if (descriptors == null || descriptors.isEmpty())
			return null;
		final Map<IResidue, Air> accMap = new HashMap<>(descriptors.size());
		final Map<IResidue, T> descriptorMap = new HashMap<>(descriptors.size());
		final Descriptors<NeighborDescriptor> neighborDescriptors = new DescriptorsSet<>(descriptors.size());
		// Both maps are keyed by residue, so if two entries share a residue, the later one wins.
		buildDescriptorMaps(descriptors, accessibilities, accMap, descriptorMap);

		for (final T d: descriptors) {
			if (d.getValuesForNeighborDescriptors() == null)
				continue;
			final IResidue residue = d.getResidue();
			if (residue == null)
				continue;

			final Air residueAcc = accMap.get(residue);
			double rsa;
			// A residue with no accessibility entry gets rsa 0, which with the default threshold
			// keeps its own values out of the surface sum.
			if (residueAcc == null || residueAcc.getAccRelative() == null)
				rsa = 0;
			else
				// Air holds only the variants that ran (three at most), in SURFV, NACCESS, NSC order,
				// so capping the index at the last one reads NSC as last and NACCESS alone as first.
				rsa = residueAcc.getAccRelative()[Math.min(rsaType, residueAcc.getAccRelative().length - 1)];
			final IAtom ca = residue.getAtom("CA");
			// A residue without a CA atom produces no output descriptor at all.
			if (ca == null) {
				logger.warn("Can't find CA atom of " + residue.toString());
				continue;
			}
			final MaxHeap<IAtom> neighbors = tree.findNearestNeighbors(ca.getCoords(), distance, DISTANCE_FUNCTION);
			double[] surfValues = new double[d.getValuesForNeighborDescriptors().length];
			double[] distValues = new double[d.getValuesForNeighborDescriptors().length];
			double[] values = d.getValuesForNeighborDescriptors();

			// The residue's own values seed both sums. For example, rsa 0.4 and value 2 give
			// surface 0.8 and distance 2, before any neighbors are added.
			for (int i=0; i < values.length; i++) {
				if (rsa > minimumRSA) // is minimally exposed ?
					surfValues[i] = rsa * values[i];
				else
					surfValues[i] = 0;
				distValues[i] = values[i];
			}
			// Find all atoms in neighborhood
			final Set<IResidue> nearestResidues = new HashSet<>();
			double totalMass = 0;
			// The centre residue's own atoms are counted here too. Each atom adds its atomic mass
			// times the fraction of its van der Waals sphere that lies inside the query sphere.
			for (final IAtom nb: neighbors.getAll()) {
				final IResidue nbResidue = nb.getResidue();
				if (!residue.getChainId().equals(nbResidue.getChainId()))
					continue; // Only atoms of the same chain
				if (!nearestResidues.contains(nbResidue)) {
					nearestResidues.add(nbResidue);
				}
				// compute intersection
				final double dist = Utils.euclideanDistance(ca.getCoords(), nb.getCoords());
				final double vdwRadii = nb.getElement().getVDWRadius();
				final double atomVolume = (4 / 3.0) * Math.PI * vdwRadii * vdwRadii * vdwRadii;
				// Here R is the query radius, r the atom's van der Waals radius and d the distance
				// from the CA to the atom.
				final double intersectVolume = computeIntersectionVolume(atomVolume, distance, vdwRadii, dist);
				final double perc = intersectVolume / atomVolume;
				totalMass += perc * nb.getElement().getAtomicMass();
			}
			// Sum neighbor values
			for (final IResidue nb: nearestResidues) {
				// Skipped because the residue's own values were already added when the sums were
				// seeded.
				if (nb.equals(residue))
					continue;
				final Air nbAcc = accMap.get(nb);
				double accR;
				if (nbAcc == null || nbAcc.getAccRelative() == null)
					accR = 0;
				else
					accR = nbAcc.getAccRelative()[Math.min(rsaType, nbAcc.getAccRelative().length - 1)];

				final IAtom nbCA = nb.getAtom("CA");
				if (nbCA == null) {
					logger.warn("Can't find CA atom for residue " + nb.toString());
					continue;
				}
				final double[] nbCoords = nbCA.getCoords();
				final T nbDescriptor = descriptorMap.get(nb);
				if (nbDescriptor != null) {
					values = nbDescriptor.getValuesForNeighborDescriptors();
					for (int i=0; i < values.length; i++) {
						if (accR > minimumRSA)
							surfValues[i] += accR * values[i];
						final double dist = Utils.euclideanDistance(ca.getCoords(), nbCoords);
						// For example, a neighbor value of 3 with its CA 6 units away adds 0.5.
						distValues[i] += values[i] / dist;
					}
				}
			}
			// Density is the partial mass in the sphere divided by the sphere's volume. With the
			// default radius 15, that volume is about 14137.2.
			final double density = totalMass / ((4 / 3.0) * Math.PI * distance * distance * distance );
			for (int i=0; i < distValues.length; i++) {
				distValues[i] = Utils.round(distValues[i] / density, AbstractFlatFileDescriptorDataSource.decimalPrecision);
				surfValues[i] = Utils.round(surfValues[i] / density, AbstractFlatFileDescriptorDataSource.decimalPrecision);
			}
			// The output is twice the input length, with surface-weighted values in the first half
			// and distance-weighted values in the second.
			final double[] wnaValues = new double[surfValues.length + distValues.length];
			System.arraycopy(surfValues, 0, wnaValues, 0, surfValues.length);
			System.arraycopy(distValues, 0, wnaValues, surfValues.length, distValues.length);
			final NeighborDescriptor nn = new NeighborDescriptor(d.getResidue());
			nn.setValues(wnaValues);
			neighborDescriptors.add(nn);
		}
		return neighborDescriptors;
	}

	/**
	 * Gives the volume of the lens shared by two spheres with radii R and r whose centres are d
	 * apart. It returns 0 when they are disjoint and the whole small sphere when it lies inside.
	 * For example, R=15, r=1.7 and d=15 give about 9.85 out of an atom volume of about 20.58,
	 * roughly half, as expected for an atom centred on the boundary.
	 */
	private double computeIntersectionVolume(double totalVolume, double R, double r, double d) {
		if (d > R + r)
			return 0;
		if (d < R - r)
			return totalVolume;
		final double volume = Math.PI * (R + r - d) * (R + r - d)
				* (d * d + 2 * d * r - 3 * r * r + 2 * d * R + 6 * r * R - 3 * R * R)
				/ (12 * d);
		return volume;
	}

	/**
	 * Every atom of each AminoAcid residue is inserted, with no hydrogen or alternate-location
	 * filtering, and keyed by its coordinates.
	 */
	private void buildKDTree(Structure structure) {
		tree = new KdTree<>(3); // x,y and z
		for (final Chain chain: structure.getChains()) {
			for (final IResidue residue: chain.getResidues()) {
				if (residue instanceof AminoAcid) {
					for (final IAtom atom: residue.getAtoms())
						tree.addPoint(atom.getCoords(), atom);
				}
			}
		}
	}

	@SuppressWarnings("unused")
	private void addToTree(IResidue residue) {
	}

	/**
	 * accMap is filled from all accessibilities, including residues that have no descriptor, and
	 * those are later looked up only for neighbors.
	 */
	private void buildDescriptorMaps(Descriptors<T> descriptors, Descriptors<Air> accessibilities, Map<IResidue, Air> accMap,
			Map<IResidue, T> descriptorMap) {
		for (final T d: descriptors)
			descriptorMap.put(d.getResidue(), d);
		for (final Air air: accessibilities)
			accMap.put(air.getResidue(), air);
	}

	@Override
	public String getFileExtension() {
		return FILE_EXTENSION;
	}

}
