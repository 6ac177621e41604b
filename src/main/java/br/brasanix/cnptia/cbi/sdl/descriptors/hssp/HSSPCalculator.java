package br.brasanix.cnptia.cbi.sdl.descriptors.hssp;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.core.types.AminoAcidType;
import br.brasanix.cnptia.cbi.sdl.descriptors.calculators.DescriptorCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles.HSSPFlatFileDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.msa.MSA;
import br.brasanix.cnptia.cbi.sdl.msa.MSAHandler;
import br.brasanix.cnptia.cbi.sdl.msa.MSAType;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.biojava.nbio.structure.StructureException;

/**
 * Calculator that reads the HSSP file of a structure, stores its MSA through
 * the {@link DescriptorProvider} and computes the descriptors based on this
 * alignment.<br>
 * The HSSP information is related to a whole structure, not to a single chain.
 *
 */
public class HSSPCalculator implements DescriptorCalculator<HSSP> {

	private static final String FILE_EXTENSION = ".hssp";

	static final Logger logger = LogManager.getLogger( HSSPCalculator.class.getName() );

	private String hsspDirectory;

	private float[] aminoAcidsNaturalFrequencies;

	/**
	 * Instantiates an HSSP calculator.
	 */
	public HSSPCalculator( String hsspDirectory ) {
		this( hsspDirectory, AminoAcidType.getAminoAcidsNaturalFrequencies() );
	}

	/**
	 * Instantiates an HSSP calculator.
	 */
	public HSSPCalculator( String hsspDirectory, float[] aminoAcidsNaturalFrequencies ) {
		this.hsspDirectory = hsspDirectory;
		this.aminoAcidsNaturalFrequencies = aminoAcidsNaturalFrequencies;
	}

	@Override
	public Descriptors<HSSP> calculate( Structure structure, DescriptorProvider provider ) throws Exception {
		String pdbCode = structure.getPdbId().toLowerCase();

		// Path is the directory, a separator, the lowercased PDB ID and ".hssp".
		File hsspFile = new File( hsspDirectory + File.separator + pdbCode + FILE_EXTENSION );

		MSA[] msas = MSAHandler.readMSAFromHSSP( structure, hsspFile );	

		// The MSAs are saved before the descriptors are read, so they are stored even when this
		// method returns null.
		provider.saveMSA( msas, MSAType.HSSP_MSA );
		
		return calculateHSSP( structure, HSSPFlatFileDataSource.readHSSPProfiles( structure, hsspFile.exists() ? hsspFile : new File( hsspFile + ".bz2" ) ), msas );
	}

	/**
	 * Computes the background relative entropy, reliability and number of sequences of the
	 * profiles read from an HSSP file, given the file's alignments, and copies the profiles to
	 * the identical chains. {@link HSSPFlatFileDataSource} uses it too.
	 */
	public Descriptors<HSSP> calculateHSSP( Structure structure, Descriptors<HSSP> descriptors, MSA[] msas ) {
		String pdbCode = structure.getPdbId().toLowerCase();

		if (descriptors == null || descriptors.isEmpty() )
			return null;
		
		// Iterates over a copy because copies for identical chains are added to descriptors inside
		// the loop.
		List<HSSP> list = new ArrayList<HSSP>( descriptors );

		Collections.sort(list);
		Arrays.sort(msas);
		
		int chainIndex = 0;

		// This is needed to keep track of chains that in the protein share
		// the same sequence. Their residues receive a copy of the HSSP values.
		int[][] identicalChains = new int[msas.length][];

		// Lists, for each MSA, the other MSAs with an equal target sequence. With three MSAs where
		// 0 and 2 match, this gives [[2], [], [0]].
		for ( int i = 0; i < msas.length; i++ ) {
			identicalChains[i] = new int[0];

			for ( int j = 0; j < msas.length; j++ ) {
				if ( j != i && ( msas[i].getTargetSequence().getSequence().equals( msas[j].getTargetSequence().getSequence() ) ) ) {
					identicalChains[i] = Arrays.copyOf( identicalChains[i], identicalChains[i].length + 1 );
					identicalChains[i][identicalChains[i].length - 1] = j;
				}
			}
		}

		// Log of the summed natural frequencies, used to scale background relative entropy.
		double logNaturalProbs = 0;
		for ( AminoAcidType aaType : AminoAcidType.values() ) {
			logNaturalProbs += aaType.getNaturalFrequency();
		}
		logNaturalProbs = Math.log(logNaturalProbs);

		for ( HSSP hssp : list ) {
			double backgroundRelEnt = 0.0;

			double[] freq = hssp.getResidueFrequencies();
			// p * Log(p / Pi) = p * (logp - log(Pi))
			for ( int i = 0; i < freq.length; i++ ) {
				if ( freq[i] > 0 ) {
					// Natural frequencies are percentages, hence the division by 100. Zero
					// frequencies are skipped because p·log p tends to 0.
					backgroundRelEnt += freq[i] * Math.log( freq[i] / ( aminoAcidsNaturalFrequencies[i] / 100.0 ) );
				}
			}
			// The MSA of the profile's own chain.
			chainIndex = 0;
			while ( !msas[chainIndex].getTargetChainID().equals( hssp.getResidue().getChainId() ) )
				chainIndex++;

			MSA msa = msas[chainIndex];
			/*
			 * Reliability is 0.0 when there are fewer than six occurrences at the position,
			 * so a non-zero reliability is at least 6/N, with N being the number of sequences.
			 */
			// For example, 12 occurrences in 40 sequences give 0.3, and 5 or fewer occurrences
			// give 0.
			double reliability = Utils.round( ( (hssp.getNumberOfOccurrence() > 5) ? (double) hssp.getNumberOfOccurrence() / (double) msa.getNumberOfSequences() : 0 ), 3 );

			backgroundRelEnt = Utils.round( (backgroundRelEnt * 100) / logNaturalProbs, 3);

			// The rounded value is truncated to an int.
			hssp.setBackgroundRelativeEntropy( (int) backgroundRelEnt );
			hssp.setReliability( reliability );
			hssp.setNumberOfSequences( msa.getNumberOfSequences() );

			for ( int i = 0; i < identicalChains[chainIndex].length; i++ ) {
				MSA otherMSA = msas[identicalChains[chainIndex][i]];

				IResidue otherR = null;
				try {
					otherR = structure.getChain( otherMSA.getTargetChainID() ).getResidue( hssp.getResidue().getNumber(), hssp.getResidue().getInsCode() );
				} catch ( StructureException e ) {
					logger.warn( String.format( "Can't find residue number %d%c of %s%s.", hssp.getResidue().getNumber(), hssp.getResidue().getInsCode(), pdbCode, otherMSA.getTargetChainID() ), e );
					continue;
				}

				HSSP otherHssp = new HSSP( otherR, hssp );

				descriptors.add( otherHssp );
			}
		}

		return descriptors;
	}

	
}
