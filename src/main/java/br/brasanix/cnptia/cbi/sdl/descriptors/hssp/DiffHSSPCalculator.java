package br.brasanix.cnptia.cbi.sdl.descriptors.hssp;

import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.calculators.DescriptorCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Calculates the difference between each conservation feature (both at MyHSSP
 * and HSSP) for each residue. MyHSSP and HSSP descriptors will be loaded
 * directly from the {@link DescriptorProvider}.
 *
 */
public class DiffHSSPCalculator implements DescriptorCalculator<DiffHSSP> {
	static final Logger logger = LogManager.getLogger(DiffHSSPCalculator.class.getName());

	@Override
	public Descriptors<DiffHSSP> calculate( Structure structure, DescriptorProvider provider ) {
		String pdbCode = structure.getPdbId().toLowerCase();

		List<HSSP> hssp;
		List<MyHSSP> myhssp;

		try {
			hssp = new ArrayList<>( provider.load( structure, HSSP.class ) );
			myhssp = new ArrayList<>( provider.load( structure, MyHSSP.class ) );
		} catch ( Exception e ) {
			logger.error( "Could not load HSSP/MyHSSP descriptors for: " + pdbCode, e );
			// A failed load of either descriptor type gives null, not an empty set.
			return null;
		}

		Collections.sort( hssp );
		Collections.sort( myhssp );

		Descriptors<DiffHSSP> descriptors = new DescriptorsSet<>();

		// Merge walk over both lists in residue order (chain, number, insertion code): the same
		// residue produces one diff and advances both sides, otherwise the side with the smaller
		// residue advances. Residues present on only one side are dropped.
		for ( int i = 0, j = 0; i < hssp.size() && j < myhssp.size(); ) {
			if ( hssp.get( i ).getResidue().compareTo( myhssp.get( j ).getResidue() ) == 0 ) {
				double[] values = new double[4];

				// Each value is an absolute difference, so operand order does not matter; for
				// example, 40 and 55 both give 15.
				values[0] = Math.abs( hssp.get( i ).getRelativeEntropy() - myhssp.get( j ).getRelativeEntropy() );
				values[1] = Math.abs( hssp.get( i ).getBackgroundRelativeEntropy() - myhssp.get( j ).getBackgroundRelativeEntropy() );
				values[2] = Math.abs( hssp.get( i ).getEntropy() - myhssp.get( j ).getEntropy() );
				values[3] = Math.abs( hssp.get( i ).getReliability() - myhssp.get( j ).getReliability() );

				// The diff is attached to the HSSP residue.
				DiffHSSP diff = new DiffHSSP( hssp.get( i ).getResidue() );
				diff.setValues( values );
				descriptors.add( diff );

				i++;
				j++;
			} else {
				if ( hssp.get( i ).getResidue().compareTo( myhssp.get( j ).getResidue() ) > 0 ) {
					j++;
				} else {
					i++;
				}
			}
		}

		return descriptors;
	}

}
