package br.brasanix.cnptia.cbi.sdl.descriptors.entropydensity;

import br.brasanix.cnptia.cbi.sdl.core.Chain;
import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.air.Air;
import br.brasanix.cnptia.cbi.sdl.descriptors.calculators.DescriptorCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.hssp.HSSP;
import br.brasanix.cnptia.cbi.sdl.descriptors.hssp.MyHSSP;
import br.brasanix.cnptia.cbi.sdl.descriptors.hssp.SequenceConservationDescriptor;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;
import br.brasanix.cnptia.cbi.sdl.utils.tree.KdTree;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds one EntropyDensity per amino-acid residue. It sums the relative entropies of HSSP and
 * MyHSSP neighbours within each radius, then divides each sum by that sphere's volume.
 */
public class EntropyDensityCalculator implements DescriptorCalculator<EntropyDensity>
{
	final static Logger logger = LogManager.getLogger(EntropyDensityCalculator.class.getName());
	
	/**
	 * Default neighborhood radius.
	 */
	private static final double[] sphereRadius = {3,4,5,6,7};

	/**
	 * Number of structural types. See {@link StructuralType}.
	 */
	private static final int NUMBER_OF_STRUCTURAL_TYPES = 2;
	/**
	 * Number of central atoms (e.g. CA and LHA)
	 */
	private static final int NUMBER_OF_CENTRAL_ATOMS = 2;
	
	private final double radius[];
	
	private final boolean useNaturalAAFrequency;

	/**
	 * Constructor using the default neighborhood radius.
	 * @param useNaturalAAFrequency If true, it will use the natural frequency of the amino acid 
	 * to calculate the entropy density. 
	 */
	public EntropyDensityCalculator(boolean useNaturalAAFrequency) 
	{
		this(sphereRadius,useNaturalAAFrequency);
	}
	
	/**
	 * Constructor defining a neighborhood radius.
	 * @param radius sphere radius.
	 * @param useNaturalAAFrequency If true, it will use the natural frequency of the amino acid 
	 * to calculate the entropy density. 
	 */
	public EntropyDensityCalculator(double[] radius, boolean useNaturalAAFrequency) 
	{
		this.radius = radius;
		// Sorts the given array in place, so the caller's array is reordered too. The largest
		// radius drives the tree query, and the smaller radii are then filtered by distance.
		Arrays.sort(this.radius); // sort so the last radius is the largest one.
			
		this.useNaturalAAFrequency = useNaturalAAFrequency;
	}


	@Override
	public Descriptors<EntropyDensity> calculate( Structure structure, DescriptorProvider provider) 
			throws Exception 
	{

		String pdbCode = structure.getPdbId();

		Descriptors<Air> airDescriptors = null;

		try {
			// Load failures become an IOException. A null or empty result is rejected separately,
			// because the IFR flags come from the Air descriptors.
			airDescriptors = provider.load(structure, Air.class);
		} catch (Exception e) {
			throw new IOException("Could not read air file for: " + structure.getPdbId(), e);
		}
		
		if (airDescriptors == null || airDescriptors.isEmpty()) {
			throw new Exception("No Air descriptors read for structure: " 
					+ structure.getPdbId() + ". Maybe the file is empty.");
		} 
		
		Descriptors<HSSP> hsspDescriptors = provider.load(structure, HSSP.class);
		Descriptors<MyHSSP> stingHsspDescriptors = provider.load(structure, MyHSSP.class);
		
		// map each residue to its Air descriptor
		Map<IResidue, Air> airMap = buildAirMap(airDescriptors);
		airDescriptors = null; // free memory
		
		KdTree<SequenceConservationDescriptor> tree = new KdTree<SequenceConservationDescriptor>(3);
		for (SequenceConservationDescriptor hssp : hsspDescriptors) {			
			addToTree(tree, hssp);
		}
		
		for (SequenceConservationDescriptor myhssp : stingHsspDescriptors) {			
			addToTree(tree, myhssp);
		}
		
		hsspDescriptors = null;
		stingHsspDescriptors = null;
		
		Descriptors<EntropyDensity> descriptors = new DescriptorsSet<>(airMap.size());
		for (Chain chain : structure.getChains()) {
			for (IResidue residue : chain.getResidues()) {
				if (Utils.isAminoAcid(residue.getName())) {
					EntropyDensity entd;
					// A failing residue is logged and left out, so the result may hold fewer
					// descriptors than there are amino acids.
					try {
						entd = calculate(residue, tree, airMap.get(residue));
						if ( entd != null )
							descriptors.add(entd);
					} catch (Exception e) {
				logger.error("Error calculating entropy density for residue " + pdbCode + " " + residue.toString(), e);
					}
				}
			}
		}
		
		return descriptors;
	}
	
	/**
	 * Each descriptor is indexed at both its CA and its LHA coordinates, so one tree serves
	 * queries centred on either atom. A residue lacking one of them can only be found through the
	 * other.
	 */
	private void addToTree(KdTree<SequenceConservationDescriptor> tree, SequenceConservationDescriptor hssp) {
		IAtom caAtom = hssp.getResidue().getAtom("CA");
		if (caAtom != null) 
			tree.addPoint(caAtom.getCoords(), hssp);
		else
			logger.warn("No CA atom find for " + hssp.toString());
		
		IAtom lhaAtom = Utils.getLHA(hssp.getResidue());
		if (lhaAtom != null)
			tree.addPoint(lhaAtom.getCoords(), hssp);
		else
			logger.warn("No LHA atom find for " + hssp.toString());
	}
	

	/**
	 * Lookups rely on IResidue equality between the Air residues and the structure's residues; a
	 * residue without a match is treated as non-IFR. A later Air for the same residue replaces an
	 * earlier one.
	 */
	private Map<IResidue, Air> buildAirMap(Descriptors<Air> airDescriptors) {
		Map<IResidue, Air> map = new HashMap<IResidue, Air>(airDescriptors.size());
		for (Air air : airDescriptors) {
			map.put(air.getResidue(), air);
		}
		return map;
	}


	private EntropyDensity calculate(IResidue residue, KdTree<SequenceConservationDescriptor> tree, Air air) throws Exception {
		// The first half of the output holds same-chain sums and the second half holds IFR sums.
		// Each half has a CA part then an LHA part, each split into HSSP entries then MyHSSP
		// entries, one per radius. With five radii, length is 20 and the array has 40 entries.
		int length = radius.length * NUMBER_OF_CENTRAL_ATOMS * NUMBER_OF_STRUCTURAL_TYPES;
		double[] relEntropies = new double[ length* NUMBER_OF_STRUCTURAL_TYPES];		
		Arrays.fill(relEntropies, 0);
		
		List<SequenceConservationDescriptor> caNeighbors = null;
		List<SequenceConservationDescriptor> lhaNeighbors = null;
		IAtom ca = null;
		IAtom lha = null;
		
		ca = residue.getAtom("CA");
		lha = Utils.getLHA(residue);
		// This residue is an IFR?
		boolean isIFR = false;
		if (air != null)
			isIFR = air.isIFR();
		
		// When CA or LHA is missing, its blocks stay zero and the residue is still returned.
		if (ca != null) {
			// find amino acids around the central atom (CA).
			caNeighbors = tree.findNearestNeighbors(ca.getCoords(), radius[radius.length-1]).getAll(); 
			double[] values = calculate(ca, caNeighbors, isIFR);
			System.arraycopy(values, 0, relEntropies, 0, radius.length * NUMBER_OF_STRUCTURAL_TYPES);
			System.arraycopy(values, (radius.length * NUMBER_OF_STRUCTURAL_TYPES),
					relEntropies, length, (radius.length * NUMBER_OF_STRUCTURAL_TYPES));
		} else 
			logger.warn("Cannot find atom CA of " + residue.toString());
		
		if (lha != null) {
			lhaNeighbors = tree.findNearestNeighbors(lha.getCoords(), radius[radius.length-1]).getAll(); 
			double[] values =  calculate(lha, lhaNeighbors, isIFR);
			System.arraycopy(values, 0, relEntropies, radius.length * NUMBER_OF_STRUCTURAL_TYPES, 
					radius.length * NUMBER_OF_STRUCTURAL_TYPES);
			System.arraycopy(values, radius.length * NUMBER_OF_STRUCTURAL_TYPES,
					relEntropies, length + (radius.length * NUMBER_OF_STRUCTURAL_TYPES),
					radius.length * NUMBER_OF_STRUCTURAL_TYPES);
		
		} else
			logger.warn("Cannot find atom LHA of " + residue.toString());	
		
		// divide each entropy by the volume of its sphere (4/3.PI.radius^3)
		for (int i = 0; i < radius.length; i++ ) // internal and surface
		{
			// With radius 3 the volume is about 113.097, so a summed entropy of 50 becomes 0.442.
			double sphereVolume = (4./3.) * Math.PI * radius[i] * radius[i] * radius[i];
			// the values are stored in blocks of radius.length entries, one entry per radius
			for (int j = i; j < relEntropies.length; j += radius.length) 
			{
				relEntropies[j] = Utils.round((relEntropies[j] / sphereVolume), 3);
			}
		}
		
		EntropyDensity ent = new EntropyDensity(residue);
		ent.setValues(relEntropies);
		ent.setIFR(isIFR);
		return ent;
	}


	private double[] calculate(IAtom atom, List<SequenceConservationDescriptor> hsspNeighbors, boolean isIFR) 
	{
		/*
		 * The array stores the entropy values according to the arrangement:
		 * [InternalEntropy per radius] [SurfaceEntropy per radius] (same chain)
		 * [InternalEntropy per radius] [SurfaceEntropy per radius] (IFR, any chain)
		 */
		// length of the same-chain part (internal and surface entropies for all radius).
		int length = radius.length * NUMBER_OF_CENTRAL_ATOMS; 
		// stores the total entropies (internal and surface ones) for all radius.
		double relEntropies[] = new double[NUMBER_OF_STRUCTURAL_TYPES * length];

		// Neighbour distances are measured between atoms of the same kind as the central atom: CA
		// to CA, otherwise LHA to LHA.
		boolean isCA = atom.getName().equals("CA");
		// Each descriptor is indexed twice in the tree, so it is counted only once here.
		Set<SequenceConservationDescriptor> seen = Collections.newSetFromMap(
				new IdentityHashMap<SequenceConservationDescriptor, Boolean>());
		for (SequenceConservationDescriptor seqCon : hsspNeighbors)  {
			if (!seen.add(seqCon))
				continue;
			// Entropies are integers, so the sums are whole numbers until the volume division.
			int relEnt = useNaturalAAFrequency ? seqCon.getBackgroundRelativeEntropy() : seqCon.getRelativeEntropy();

			IAtom nbAtom;
			if (isCA) 
				nbAtom = seqCon.getResidue().getAtom("CA");
			else 
				nbAtom = Utils.getLHA(seqCon.getResidue());

			if (nbAtom == null) {
				logger.warn("Skipped residues: " + atom.getResidue().toString());
				continue;
			}

			// Radii are sorted ascending, so a neighbour counted at one radius is also counted at
			// every larger one.
			for (int i = 0; i < radius.length; i++) {
				// if the squared distance is not greater than the square of the radius...
				if (Utils.euclideanSquaredDistance(nbAtom.getCoords(), atom.getCoords()) <= radius[i] * radius[i]) {

					// i.e. the residues are in the same chain and the atom can be any one.
					if (atom.getResidue().getChainId().equals(nbAtom.getResidue().getChainId())) {
						// Anything that is not an HSSP goes to the second run of radius.length
						// entries.
						if (seqCon instanceof HSSP) {
							relEntropies[i] += relEnt;
						} else { // MyHSSP
							relEntropies[radius.length+i] += relEnt;
						}
					}
					
					// if the central residue is an IFR, all neighboring residues (regardless of their chain) 
					// are counted.
					if (isIFR) 
					{
						// IFR sums start after the 2 * radius.length same-chain entries and ignore
						// chain identity. For a non-IFR residue they stay zero.
						int index = i + length;
						if (seqCon instanceof HSSP) {
							relEntropies[index] += relEnt;
						} else { // MyHSSP
							relEntropies[index + radius.length] += relEnt;
						}
					}
				}
			}
		}

		return relEntropies;
	}

}
