package br.brasanix.cnptia.cbi.sdl.descriptors.weightedcontactnumber;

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

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.biojava.nbio.structure.StructureException;

/**
 * Weighted Contact Number descriptor calculator class.<br>
 * <br>
 * <p>
 * <b>Important:</b> 
 * </p>
 * <p> 
 * Initialize the calculator with the array "numberOfNeighbors = {n1, n2, n3, ..., nx}" to obtain the profiles:<br> 
 * &nbsp;&nbsp;&nbsp;&nbsp;new {@link WeightedContactNumberCalculator}&#40;&#41; 				<i>//default: n1 = 2</i> <br> 
 * &nbsp;&nbsp;&nbsp;&nbsp;new {@link WeightedContactNumberCalculator}&#40;new int[] {2}&#41; <i>//profile: n1 = 2</i> <br> 
 * &nbsp;&nbsp;&nbsp;&nbsp;new {@link WeightedContactNumberCalculator}&#40;new int[] {1, 2, 3, 4, 5}&#41; <i>//profile: n1 = 1, n2 = 2, n3 = 3, n4 = 4, n5 = 5</i>
 * </p>
 */
public class WeightedContactNumberCalculator implements DescriptorCalculator<WeightedContactNumber> {

	/**
	 * Sorted in place on each calculate call, so a caller's array passed to the constructor is
	 * reordered too.
	 */
	static final Logger logger = LogManager.getLogger(WeightedContactNumber.class.getName());

	/**
	 * Default number of neighbors (profile of NN = {2})
	 */
	protected final static int[] DEFAULT_NUMBER_OF_NEIGHBORS = {2};
	
	/**
	 * Neighborhood sizes of the profiles to be calculated.
	 */
	private final int[] numberOfNeighbors;
	
	/**
	 * Default constructor. Initializes the calculator with the default array "numberOfNeighbors" (NN = {2}).
	 */
	public WeightedContactNumberCalculator() {
		this(DEFAULT_NUMBER_OF_NEIGHBORS);
	}
	
	/**
	 * Constructor. Initializes the calculator with custom options.
	 * @param numberOfNeighbors The desired array "numberOfNeighbors" (NN = {n1, n2, n3}). Default = {2}
	 */
	public WeightedContactNumberCalculator(int[] numberOfNeighbors) {
		this.numberOfNeighbors = numberOfNeighbors;
	}

	@Override
	public Descriptors<WeightedContactNumber> calculate(final Structure structure, DescriptorProvider provider) throws Exception {
		Descriptors<WeightedContactNumber> descriptors = new DescriptorsSet<WeightedContactNumber>();

		// Sorting puts the largest neighborhood size last; the nearest-neighbor query below relies
		// on that.
		Arrays.sort(numberOfNeighbors);
		
		for (Chain chain : structure.getChains()) {
			if (!chain.isDNA()) {
				/*
				 * Calculating mean and variance to standard score normalization of the Weighted Contact Numbers.
				 */
				double meanWCN = 0;
				double varWCN = 0;
				int n = 0;
				
				// Built per chain; its values are indices into this chain's residue list, and only
				// residues with a CA atom are added.
				KdTree<Integer> kdtree = new KdTree<Integer>(3);

				List<IResidue> residues = chain.getResidues(AminoAcid.class);
				double[] wcns = new double[residues.size()];
				
				for (int i = 0; i < residues.size(); i++) {
					double wcn = 0;
					IAtom ca_i = residues.get(i).getAtom("CA");
					
					if (ca_i != null) {
						kdtree.addPoint(ca_i.getCoords(), i);
						
						for (int j = 0; j < residues.size(); j++) {
							if (j == i) continue;
							
							IAtom ca_j = residues.get(j).getAtom("CA");
							if (ca_j != null) {
								// Sum of inverse squared CA distances: neighbors at 2 and 4 give
								// 1/4 + 1/16 = 0.3125. Coincident CA atoms give an infinite term.
								wcn += 1 / Utils.euclideanSquaredDistance(ca_i.getCoords(), ca_j.getCoords());
							} else {
								logger.warn(String.format("CA atom not found for: %s", residues.get(j).toString()));
							} 
						}
							
						/*
						 * Calculating mean and variance online using Welford's method.
						 */
						if (++n == 1) {
							meanWCN = wcn;
							varWCN = 0;
						} else {
							double oldMean = meanWCN;
							double oldVar = varWCN;
							
							meanWCN = oldMean + (wcn - oldMean) / n;
							varWCN = oldVar + (wcn - oldMean) * (wcn - meanWCN);
						}

						// Residues without a CA keep 0 here and are left out of n, the mean and
						// the variance.
						wcns[i] = wcn;
					} else {
						logger.warn(String.format("Cannot found CA atom of residue: %s", residues.get(i).toString()));
					}
				}
				
				/*
				 * Standard score normalization
				 */
				varWCN = n > 1 ? varWCN / (n - 1) : 0;
				double stdWCN = Math.sqrt(varWCN);
				
				if (stdWCN != 0) {
					// Runs over every residue, so entries left at 0 for residues without a CA are
					// rescaled as well.
					for (int i = 0; i < wcns.length; i++) {
						wcns[i] = (wcns[i] - meanWCN) / stdWCN;
					}
					
				} else {
					logger.error("Standard deviation is 0 (zero). Data is not normalized. Results may be incorrect: {}", structure.getPdbId() + chain.getChainId());
				}

				/*
				 * Averaging Weighted Contact Numbers (WCNs) and calculating Amino Acid Combination Score (AAS)
				 */
				double[] meanAAScore = new double[numberOfNeighbors.length];
				double[] varAAScore = new double[numberOfNeighbors.length];
				double[][] avgWCN = new double[residues.size()][numberOfNeighbors.length];
				double[][] aaScore = new double[residues.size()][numberOfNeighbors.length];
				n = 0;
				
				/*
				 * Per residue: averaged WCNs and AAS over its nearest neighbors
				 */
				for (int i = 0; i < residues.size(); i++) {
					for (int nbIndex = 0; nbIndex < numberOfNeighbors.length; nbIndex++) {
						avgWCN[i][nbIndex] = 0;
						aaScore[i][nbIndex] = 0;
					}
					
					IAtom ca = residues.get(i).getAtom("CA");
					
					if (ca == null) {
						logger.warn(String.format("CA atom not found for: %s", residues.get(i).toString()));
						continue;
					}
					
					// Asks for the largest size plus one, because the query point is itself in the
					// tree and comes back among the results.
					List<Integer> neighbors = kdtree.findNearestNeighbors(ca.getCoords(), numberOfNeighbors[numberOfNeighbors.length-1] + 1).getAll();
					
					/*
					 * "numOfNeighbors" is the size of neighbors minus itself
					 */
					int numOfNeighbors = neighbors.size() - 1;
					CatalyticResidueProfile profile = null;
					
					try {
						profile = CatalyticResidueProfile.getByAminoAcidType(((AminoAcid) residues.get(i)).getAminoAcidType());
					} catch (StructureException e) {
						logger.warn(String.format("No Catalytic Residue Profile found for: %s:%s %s", structure.getPdbId(), chain.getChainId(), residues.get(i).toString()), e);
					}
					
					for (int nbIndex = 0; nbIndex < numberOfNeighbors.length; nbIndex++) {
						/*
						 * Summing the Weighted Contact Numbers of the residue and up to NN neighbors
						 * and the "Amino Acid Combination" score of each neighbor
						 */
						for (int j = 0; j < numberOfNeighbors[nbIndex] + 1; j++) {
							// The list is read from its end: index numOfNeighbors is taken as the
							// residue itself, lower indices as farther neighbors.
							if (j > numOfNeighbors) break;
							
							avgWCN[i][nbIndex] += wcns[neighbors.get(numOfNeighbors - j)];
							
							/*
							 * Does not use aaScore for it self
							 */
							if (j <= 0) continue;
							
							// With no profile for this amino acid type the score stays 0.
							if (profile != null) {
								aaScore[i][nbIndex] += profile.getFrequency(((AminoAcid) residues.get(neighbors.get(numOfNeighbors - j))).getAminoAcidType());
							}
						}
						
						// Divides by the neighborhood size, not by the number summed: NN = 2 sums
						// the residue plus two neighbors, three values, over 2. A size of 0 yields
						// a non-finite result.
						avgWCN[i][nbIndex] /= numberOfNeighbors[nbIndex];
						
						/*
						 * Calculating mean and variance of AAS for standard score normalization
						 */
						if (n == 0) {
							meanAAScore[nbIndex] = aaScore[i][nbIndex];
							varAAScore[nbIndex] = 0;
						} else {
							double oldMean = meanAAScore[nbIndex];
							double oldVar = varAAScore[nbIndex];
							
							meanAAScore[nbIndex] = oldMean + (aaScore[i][nbIndex] - oldMean) / (n + 1);
							varAAScore[nbIndex] = oldVar + (aaScore[i][nbIndex] - oldMean) * (aaScore[i][nbIndex] - meanAAScore[nbIndex]);
						}
					}
					n++;
				}

				/*
				 * Standard score normalization
				 */
				for (int nbIndex = 0; nbIndex < numberOfNeighbors.length; nbIndex++) {
					varAAScore[nbIndex] = n > 1 ? varAAScore[nbIndex] / (n - 1) : 0;
					double stdAAScore = Math.sqrt(varAAScore[nbIndex]);
					
					// Rounding of averaged WCNs to three places also happens only in this branch;
					// when the deviation is 0 they stay unrounded.
					if (stdAAScore != 0) {
						/*
						 * Standard score normalization for aaScore
						 */
						for (int i = 0; i < aaScore.length; i++) {
							aaScore[i][nbIndex] = (aaScore[i][nbIndex] - meanAAScore[nbIndex]) / stdAAScore;
							aaScore[i][nbIndex] = Utils.round(aaScore[i][nbIndex], 3);
							avgWCN[i][nbIndex] = Utils.round(avgWCN[i][nbIndex], 3);
						}
						
					} else {
						logger.error("Standard deviation is 0 (zero). Data is not normalized. Results may be incorrect: {}", structure.getPdbId() + chain.getChainId());
					}
				}
				
				// One descriptor per amino acid residue, including those without a CA, whose
				// arrays stay at 0 apart from normalization.
				for (int i = 0; i < residues.size(); i++) {
					final WeightedContactNumber d = new WeightedContactNumber(residues.get(i));
					d.setWeightedContactNumber(Utils.round(wcns[i], 3));
					// Passes rows of the working matrices by reference rather than copies.
					d.setAverageWeightedContactNumbers(avgWCN[i]);
					d.setAminoAcidCombinationScores(aaScore[i]);
					descriptors.add(d);
				}
			}
		}
		
		return descriptors;
	}
}
