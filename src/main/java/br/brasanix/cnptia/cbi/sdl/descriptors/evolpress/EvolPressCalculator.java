package br.brasanix.cnptia.cbi.sdl.descriptors.evolpress;

import br.brasanix.cnptia.cbi.sdl.core.Chain;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.calculators.DescriptorCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ChainDataDescriptor;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ChainDataDescriptorTypes;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.msa.MSA;
import br.brasanix.cnptia.cbi.sdl.msa.MSAHandler;
import br.brasanix.cnptia.cbi.sdl.msa.MSAType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.biojava.nbio.structure.io.mmcif.chem.PolymerType;
import org.biojava.nbio.structure.io.mmcif.model.ChemComp;

public class EvolPressCalculator implements DescriptorCalculator<EvolPress> {
	
	final static Logger logger = LogManager.getLogger(EvolPressCalculator.class.getName());
    
	/**
	 * Number of values calculated for each {@link EvolPress} record
	 */
	private static final int NUMBER_OF_VALUES = 7;
	
	/**
	 * Rate4Site configuration options
	 */
	private Rate4SiteOptions r4sOptions;
	
	/**
	 * Numbers of sequences used on Rate4Site calculation
	 */
	private final int numberOfSequences;
	
	/**
	 * Type of MSA to be used on EvolPress calculation
	 */
	private final MSAType evolutionaryPressureType;
	
	public EvolPressCalculator(Rate4SiteOptions r4sOptions, int numberOfSequences, MSAType evolutionaryPressureType) {
		this.r4sOptions = r4sOptions;
		this.numberOfSequences = numberOfSequences;
		this.evolutionaryPressureType = evolutionaryPressureType;
	}
	
	public EvolPressCalculator(int numberOfSequences, MSAType evolutionaryPressureType) {
		this(new Rate4SiteOptions(), numberOfSequences, evolutionaryPressureType);
	}

	@Override
	public Descriptors<EvolPress> calculate(Structure structure, DescriptorProvider provider) throws Exception {
		File createdTempDir = null;
		try {
			File pdbFile = new File(structure.getPdbFilename());
			// The directory name comes from System.nanoTime under the shared tmpDir. mkdirs
			// returns false if the path already exists, so a name collision fails the whole
			// structure instead of reusing the directory.
			File evolPressTempDir = new File(DescriptorCalculator.tmpDir + File.separator + System.nanoTime());
			
			// Create a fresh temporary working directory, failing if it can't be created
			if(!evolPressTempDir.mkdirs()) {
				throw new FileNotFoundException("Could not create temporary working directory: " + evolPressTempDir.getAbsolutePath());
			}
			createdTempDir = evolPressTempDir;
			
			// A file name without a '.' gives lastIndexOf -1, and substring then throws
			// StringIndexOutOfBoundsException. That is not an IOException, so it reaches the
			// caller unwrapped.
			String pdbCode = pdbFile.getName().substring(0, pdbFile.getName().lastIndexOf('.'));
			MSA msas[] = provider.loadMSA(structure, evolutionaryPressureType);

			// FileNotFoundException is an IOException, so the caller receives it wrapped in the
			// ExecutionException below.
			if(msas == null || msas.length == 0) {
				throw new FileNotFoundException("No alignment found for " + pdbCode + " " + evolutionaryPressureType.name());
			}
			
			Descriptors<EvolPress> descriptors = new DescriptorsSet<EvolPress>();
			MSAHandler msaHanlder = new MSAHandler();
			for (int i = 0; i < msas.length; ++i) {
				// One file per alignment, named pdbId + chain ID + ".aln". For example "1PPF" and
				// "E" give "1PPFE.aln". Two alignments for the same chain write to the same file.
				File msaFile = new File(evolPressTempDir + File.separator + msas[i].getPdbId() + msas[i].getTargetChainID() + ".aln");
				try {
					// Prepare an alignment file with the given MSA
					msaHanlder.writeMSA(msas[i], msaFile, numberOfSequences);
					
					// The configured options are copied for each alignment, so setting the
					// alignment file never changes the shared r4sOptions.
					Rate4SiteOptions options = new Rate4SiteOptions(r4sOptions);
					options.setAlignmentFile(msaFile.getAbsolutePath());
					
					// Calculate Rate4Site
					Rate4Site r4s = new Rate4Site(options);
					
					// Create the descriptors set using the new EvolPress
					descriptors.addAll(createDescriptors(structure.getChain(msas[i].getTargetChainID()), r4s));
				} catch (Exception e) {
					// Log the error but don't stop the rest of the process
					logger.error("Error calculationg evol-press for " + pdbCode + " using MSA from " + msaFile.getAbsolutePath(), e);
				}
			}
			return descriptors;
		} catch(IOException exception) {
			throw new ExecutionException("Can't calculte EvolPress for: " + structure.getPdbId(), exception);
		} finally {
			FileUtils.deleteQuietly(createdTempDir);
		}
	}

	/**
	 * Transform the evol-press values calculated by Rate4Site to the descriptors
	 * set format and assign them to the residues of the given chain
	 * 
	 * @param chain {@link Chain} containing calculated residues 
	 * @param r4s Rate4Site calculation
	 * @return evol-presss calculated
	 */
	private Descriptors<EvolPress> createDescriptors(Chain chain, Rate4Site r4s) {
		
		double[] normalizedRates = r4s.getNormalizedRates();
		
		// Make sure residues are sorted so the numbering does not get messed up
		List<IResidue> residues = new ArrayList<IResidue>(chain.getResidues());
		// Assumes the natural order of IResidue matches the column order of the rate arrays.
		Collections.sort(residues);
		
		// Create the Descriptors object that will result from the calculation
		Descriptors<EvolPress> descriptors = new DescriptorsSet<EvolPress>();
		
		// Add chain specific Descriptors
		ChainDataDescriptor chainDescriptor = new ChainDataDescriptor(chain.getChainId());
		chainDescriptor.addDescriptor(ChainDataDescriptorTypes.EVOLPRESS_PHYLOTREE, r4s.getTree()); 
		chainDescriptor.addDescriptor(ChainDataDescriptorTypes.EVOLPRESS_LIKELIHOOD, r4s.getLikelihood());
		chainDescriptor.addDescriptor(ChainDataDescriptorTypes.EVOLPRESS_ALPHA, r4s.getAlpha());
		chainDescriptor.addDescriptor(ChainDataDescriptorTypes.EVOLPRESS_NUMBER_OF_SEQUENCES, r4s.getNumberOfSeqs());
		descriptors.addChainDescriptor(chainDescriptor);
		
		// j walks the rate arrays and k walks the residues. j advances only for polymer residues,
		// so ligands and water do not use up a rate position. The loop stops when either side runs
		// out: leftover residues get no record and leftover rates are dropped.
		for (int j = 0, k = 0; j < normalizedRates.length && k < residues.size(); ++k) {
			
			IResidue residue = residues.get(k);
			// getChemComp must not return null here, or the type check throws.
			ChemComp cc = residue.getChemComp();
			
			// Only consider Aminoacids and Nucleotides, ignore everything else
			if(PolymerType.PROTEIN_ONLY.contains(cc.getPolymerType())
				|| PolymerType.POLYNUCLEOTIDE_ONLY.contains(cc.getPolymerType())) {
				
				EvolPress evol = new EvolPress(residue);
				evol.setEvolutionaryPressureType(evolutionaryPressureType);
				
				double[] values = new double[NUMBER_OF_VALUES];
				Arrays.fill(values, 0);
				
				values[0] = r4s.getNormalizedRates()[j];
				values[1] = r4s.getRates()[j];
				// Only the STD array is tested. When it is null, entries 2 to 4 keep the 0 from
				// the fill above.
				if (r4s.getBayesianSTD() != null) {
					values[2] = r4s.getBayesianSTD()[j];
					values[3] = r4s.getBayesianLowerBound()[j];
					values[4] = r4s.getBayesianUpperBound()[j];
				}
				values[5] = r4s.getNumberOfSequencesWithoutGaps()[j];
				// The cast forces floating-point division. For example, 45 gapless of 50 sequences
				// gives 0.9. A sequence count of 0 yields Infinity or NaN, not an exception.
				values[6] = (double)r4s.getNumberOfSequencesWithoutGaps()[j] / r4s.getNumberOfSeqs();
				
				evol.setValues(values);
				descriptors.add(evol);
				
				++j;
			}
		}
		
		return descriptors;
	}
	
}
