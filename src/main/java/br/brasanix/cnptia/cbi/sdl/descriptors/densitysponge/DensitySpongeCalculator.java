/*
 * Computes, for each amino-acid residue, densities and free-volume ratios inside probe spheres of
 * several radii centred on each named central atom. calculate(Structure) loads all amino-acid
 * atoms of every chain into one kd-tree and sorts the radii before walking chains and residues, so
 * both steps must come first. Isolation values count only atoms of the residue's own chain, while
 * IFR values count all chains. Atom volumes are clipped to the probe and reduced by pairwise
 * overlaps before summing.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.densitysponge;

import br.brasanix.cnptia.cbi.sdl.core.AminoAcid;
import br.brasanix.cnptia.cbi.sdl.core.Chain;
import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.calculators.DescriptorCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;
import br.brasanix.cnptia.cbi.sdl.utils.tree.KdTree;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DensitySpongeCalculator implements DescriptorCalculator<DensitySponge> {
	final static Logger logger = LogManager.getLogger(DensitySpongeCalculator.class.getName());
	
	public static final double[] RADIUS = {3.0, 4.0, 5.0, 6.0, 7.0};
	public static final String[] CENTRAL_ATOMS = {"CA", "LHA"};
	
	/**
	 * Extra reach for the neighbour query, since an atom counts once its centre lies within probe
	 * radius plus its van der Waals radius.
	 */
	private final static double RADIUS_OFFSET = 2.0;
	private final static int NUMBER_OF_STRUCTURAL_TYPES = 2;
	private final double[] radius;
	private final String[] centralAtoms;
	
	public DensitySpongeCalculator() throws FileNotFoundException, NullPointerException {
		this(RADIUS, CENTRAL_ATOMS);
	}
	
	public DensitySpongeCalculator(double[] radius) throws FileNotFoundException, NullPointerException {
		this(radius, CENTRAL_ATOMS);
	}
	
	public DensitySpongeCalculator(double[] radius, String[] centralAtoms) throws FileNotFoundException, NullPointerException {
		this.radius = radius;
		this.centralAtoms = centralAtoms;
	}
	
	@Override
	public Descriptors<DensitySponge> calculate(Structure structure, DescriptorProvider provider) throws Exception {
		// Atoms of every chain go in, so IFR values can see neighbours from other chains.
		KdTree<IAtom> tree = new KdTree<IAtom>(3);
		for(Chain chain : structure.getChains()) {
			for(IResidue residue : chain.getResidues()) {
				if (Utils.isAminoAcid(residue.getName())) {
					for(IAtom atom : residue.getAtoms()) {
						tree.addPoint(atom.getCoords(), atom);
					}
				}
			}
		}
		
		Descriptors<DensitySponge> descriptors = new DescriptorsSet<DensitySponge>();
		
		// Sorts the caller's array in place; calculateDensitySponge takes the last entry as the
		// largest radius.
		Arrays.sort(radius);
		
		for(Chain chain : structure.getChains()) {
			descriptors.addAll(calculate(chain, tree));
		}

		return descriptors;
	}
	
	private Descriptors<DensitySponge> calculate(Chain chain, KdTree<IAtom> tree) {
		Descriptors<DensitySponge> descriptors = new DescriptorsSet<DensitySponge>();
		
		for(IResidue residue : chain.getResidues()) {
			DensitySponge ds = calculate(residue, tree);
			if (ds != null) {
				descriptors.add(ds);
			}
		}
		
		return descriptors;
	}

	private DensitySponge calculate(IResidue residue, KdTree<IAtom> tree) {
		if (Utils.isAminoAcid(residue.getName())) {
			// With five radii and two central atoms, size is 20 and allValues holds 40: indices
			// 0-19 isolation, 20-39 IFR.
			int size = radius.length * centralAtoms.length * NUMBER_OF_STRUCTURAL_TYPES;
			double[] allValues = new double[size * 2];
			Arrays.fill(allValues, 0.0);

			for(int centralAtomIndex = 0; centralAtomIndex < centralAtoms.length; centralAtomIndex++) {
				IAtom atom = ((AminoAcid)residue).getAtom(centralAtoms[centralAtomIndex]);
				// A missing central atom leaves its slots at 0.0 instead of dropping the residue.
				if (atom == null) {
					logger.warn(String.format("Could not found %s atom of %s.", centralAtoms[centralAtomIndex], residue.toString()));
					continue;
				}

				// values comes as four runs of radius.length: isolation density, isolation free
				// ratio, IFR density, IFR free ratio. For the second central atom and five radii
				// they land at 5-9, 15-19, 25-29 and 35-39.
				double[] values = calculateDensitySponge(tree, residue, atom);

				//Same-chain density
				System.arraycopy(values, 0, allValues, radius.length * centralAtomIndex, radius.length);
				//All-chains (IFR) density
				System.arraycopy(values, 2 * radius.length, allValues, size + radius.length * centralAtomIndex, radius.length);
				//Same-chain free volume ratio
				System.arraycopy(values, radius.length, allValues, radius.length * (centralAtoms.length + centralAtomIndex), radius.length);
				//All-chains (IFR) free volume ratio
				System.arraycopy(values, 3 * radius.length, allValues, size + radius.length * (centralAtoms.length + centralAtomIndex), radius.length);
			}
			
			DensitySponge density_sponge = new DensitySponge(residue);
			density_sponge.setValues(allValues);
			
			return density_sponge;
		}

		return null;
	}

	private double[] calculateDensitySponge(KdTree<IAtom> tree, IResidue residue, IAtom centralAtom) {
		//Consider all atoms within the largest radius plus RADIUS_OFFSET
		List<IAtom> nearestAtoms = tree.findNearestNeighbors(centralAtom.getCoords(), radius[radius.length - 1] + RADIUS_OFFSET).getAll();
		double[] values = new double[radius.length * 2 * NUMBER_OF_STRUCTURAL_TYPES];
		Arrays.fill(values, 0.0);
		
		for(int radiusIndex = 0; radiusIndex < radius.length; radiusIndex++){
			// Rebuilt per radius, so overlap corrections only involve atoms already admitted at
			// this radius.
			Map<IAtom, Double> intersectAtomsVolumes = new HashMap<IAtom, Double>();
			//density is given by mass / volume
			double totalVolume = 0.0;
			double totalVolumeIFR = 0.0;
			double totalMass = 0.0;
			double totalMassIFR = 0.0;

			for(IAtom atom : nearestAtoms) {
				double dist = Utils.euclideanSquaredDistance(centralAtom.getCoords(), atom.getCoords()); 

				// dist is squared, so it is compared with the squared sum of probe and van der
				// Waals radii.
				if (dist < (radius[radiusIndex] + atom.getElement().getVDWRadius()) * (radius[radiusIndex] + atom.getElement().getVDWRadius())) {
					
					double vdwRadii = atom.getElement().getVDWRadius();
					double atomVolume = 4 * Math.PI / 3 * vdwRadii * vdwRadii * vdwRadii; 
					
					//Volume of the atom's VDW sphere that lies inside the probe sphere
					double volume = computeIntersectionVolume(atomVolume, radius[radiusIndex], vdwRadii, dist);
					
					// The atom enters the map before its overlaps are computed and is skipped
					// there by equality, so each pair is subtracted once, from the later atom.
					intersectAtomsVolumes.put(atom, volume);
					
					double[] finalVolumes = calculateAtomsIntersection(intersectAtomsVolumes, atom, volume, radius[radiusIndex], centralAtom.getCoords(), !residue.getChainId().equals(atom.getResidue().getChainId()));
				
					//Isolation: only atoms of the same chain contribute volume
					if (residue.getChainId().equals(atom.getResidue().getChainId())) {
						totalVolume += finalVolumes[0];
					}
					totalVolumeIFR += finalVolumes[1];

					// Mass is weighted by the fraction of the atom inside the probe, taken before
					// the overlap correction.
					double volumeRatio = volume / atomVolume;
					//Isolation: only atoms of the same chain
					if (residue.getChainId().equals(atom.getResidue().getChainId())) {
						totalMass += (atom.getElement().getAtomicMass() * volumeRatio);
					}
						
					//IFR: atoms of all chains
					totalMassIFR += atom.getElement().getAtomicMass() * volumeRatio;
				}
			}
			
			// For radius 3.0 this is about 113.10, so a counted mass of 56.55 gives density 0.5,
			// and an occupied volume of 56.55 gives free ratio 0.5.
			double sphereVolume = 4 * Math.PI / 3 * radius[radiusIndex] * radius[radiusIndex] * radius[radiusIndex];
			
			//Isolation density
			values[radiusIndex] = Utils.round(totalMass / sphereVolume, 3);
			//IFR density
			values[2 * radius.length + radiusIndex] = Utils.round(totalMassIFR / sphereVolume, 3);
			//Isolation free volume ratio
			values[radius.length + radiusIndex] = Utils.round((sphereVolume - totalVolume) / sphereVolume, 3);
			//IFR free volume ratio
			values[3 * radius.length + radiusIndex] = Utils.round((sphereVolume - totalVolumeIFR) / sphereVolume, 3);
		}

		return values;
	}
	
	/**
	 * Starts from the new atom's clipped volume and subtracts its lens with each earlier atom, for
	 * pairs where at least one sphere lies wholly inside the probe; an atom from another chain
	 * (isIFR) lowers only the IFR result.
	 */
	private double[] calculateAtomsIntersection(Map<IAtom, Double> atoms, IAtom lastAtom, double volume, double sphereRadius, double[] centerXYZ, boolean isIFR) {
		double finalVolume = volume;
		double finalVolumeIFR = volume;
		
		for(IAtom atom : atoms.keySet()) {
			if (!atom.equals(lastAtom) && (isWithinSphere(lastAtom, centerXYZ, sphereRadius) || isWithinSphere(atom, centerXYZ, sphereRadius))) {
				double dist = Utils.euclideanSquaredDistance(lastAtom.getCoords(), atom.getCoords()); 
				
				double atomVolume = atoms.get(atom);
				double intersectVolume;
				// The larger radius goes first, so when one sphere swallows the other, the
				// subtracted amount is the smaller atom's clipped volume.
				if (lastAtom.getElement().getVDWRadius() > atom.getElement().getVDWRadius()) {
					intersectVolume = computeIntersectionVolume(atomVolume, lastAtom.getElement().getVDWRadius(), atom.getElement().getVDWRadius(), dist);
				} else {
					intersectVolume = computeIntersectionVolume(volume, atom.getElement().getVDWRadius(), lastAtom.getElement().getVDWRadius(), dist);
				}

				if (intersectVolume > 0) {
					//Isolation
					if (!isIFR) {
						finalVolume -= intersectVolume;
					}
					
					//IFR
					finalVolumeIFR -= intersectVolume;
				}
			}
		}
		
		return new double[] {finalVolume, finalVolumeIFR};
	}
	
	private boolean isWithinSphere(IAtom atom, double[] centerXYZ, double sphereRadius) {
		// True only when the atom's whole sphere lies strictly inside the probe.
		return (Utils.euclideanSquaredDistance(centerXYZ, atom.getCoords())) < ((sphereRadius - atom.getElement().getVDWRadius())*(sphereRadius - atom.getElement().getVDWRadius()));
	}
	
	//R is the sphere radius, r is the atom radius, dd is the squared distance between centers
	private double computeIntersectionVolume(double totalVolume, double R, double r, double dd) {
		// Expects R at least r: disjoint spheres give 0, and a sphere fully inside gives
		// totalVolume. Otherwise it returns the lens volume, for example about 5.74 for R 3.0, r
		// 1.5, dd 9.0.
		if (dd > (R + r) * (R + r)) return 0;
		if (dd < (R - r) * (R - r)) return totalVolume;
		//Lens volume of two intersecting spheres
		double d = Math.sqrt(dd); 
		double volume = (Math.PI * (R + r - d) * (R + r - d) * (d * d + 2 * d * r - 3 * r * r + 2 * d * R + 6 * r * R - 3 * R * R)) / (12 * d);
		return volume; 
	}
}
