package br.brasanix.cnptia.cbi.sdl.descriptors.hssp;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.types.SecondaryStructure;

import java.util.Arrays;

/**
 * HSSP-based sequence conservation descriptor of a residue.
 * 
 */
public class HSSP extends SequenceConservationDescriptor {

	private static final long serialVersionUID = 9096952256253579587L;

	/**
	 * Secondary structure of the residue.
	 */
	private SecondaryStructure dssp = null;

	private int numberOfDeletions;

	/** The number of insertions at this position. */
	private int numberOfInsertions;

	/**
	 * Weight associated with this position.
	 */
	private double weight;

	/**
	 * Default constructor. Creates an empty HSSP object.
	 */
	public HSSP() {
		super();
		// One frequency slot per amino acid type, 20 in all, matching the 20 trailing positions of
		// getValues.
		residuesFrequencies = new double[20];
	}

	/**
	 * Constructor that receives an residue instance.
	 * 
	 * @param residue base residue
	 */
	public HSSP( IResidue residue ) {
		super( residue );
		residuesFrequencies = new double[20];
	}

	/**
	 * Constructor that receives both the residue and the HSSP information.
	 * 
	 * @param residue base residue
	 * @param hssp valued HSSP information
	 */
	public HSSP( IResidue residue, HSSP hssp ) {
		super( residue );
		numberOfOccurrence = hssp.getNumberOfOccurrence();
		// The frequencies are copied, so copies made for other chains do not share this array with
		// the source.
		residuesFrequencies = Arrays.copyOf( hssp.getResidueFrequencies(), hssp.getResidueFrequencies().length );
		numberOfSequences = hssp.numberOfSequences;
		numberOfDeletions = hssp.numberOfDeletions;
		numberOfInsertions = hssp.numberOfInsertions;
		backgroundRelativeEntropy = hssp.getBackgroundRelativeEntropy();
		relativeEntropy = hssp.getRelativeEntropy();
		entropy = hssp.getEntropy();
		weight = hssp.getWeight();
		reliability = hssp.getReliability();
		this.dssp = hssp.getDssp();
	}

	/**
	 * @return the numberOfSequences
	 */
	@Override
	public int getNumberOfSequences() {
		return numberOfSequences;
	}

	/**
	 * @param numberOfSequences the numberOfSequences to set
	 */
	@Override
	public void setNumberOfSequences( int numberOfSequences ) {
		this.numberOfSequences = numberOfSequences;
	}

	/**
	 * @return the numberOfDeletions
	 */
	public int getNumberOfDeletions() {
		return numberOfDeletions;
	}

	/**
	 * @param numberOfDeletions the numberOfDeletions to set
	 */
	public void setNumberOfDeletions( int numberOfDeletions ) {
		this.numberOfDeletions = numberOfDeletions;
	}

	/**
	 * @return the numberOfInsertions
	 */
	public int getNumberOfInsertions() {
		return numberOfInsertions;
	}

	/**
	 * @param numberOfInsertions the numberOfInsertions to set
	 */
	public void setNumberOfInsertions( int numberOfInsertions ) {
		this.numberOfInsertions = numberOfInsertions;
	}

	/**
	 * @return the numberOfOccurrence
	 */
	@Override
	public int getNumberOfOccurrence() {
		return numberOfOccurrence;
	}

	/**
	 * @param numberOfOccurrence the numberOfOccurrence to set
	 */
	@Override
	public void setNumberOfOccurrence( int numberOfOccurrence ) {
		this.numberOfOccurrence = numberOfOccurrence;
	}

	@Override
	public void setResiduesFrequencies( double[] freqs ) {
		// Stores the given array reference, not a copy.
		residuesFrequencies = freqs;
	}

	@Override
	public double[] getResiduesFrequencies() {
		return residuesFrequencies;
	}

	/**
	 * index must be within 0 to length-1 of the current frequency array.
	 */
	public void setResidueFrequency( int index, double freq ) {
		residuesFrequencies[index] = freq;
	}

	public double[] getResidueFrequencies() {
		return residuesFrequencies;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder( String.format( "%s\t%s", getDescriptorID(), getPdbId() ) );
		// Columns are the descriptor ID and PDB ID, nine numeric fields, the secondary structure
		// name (empty when null), then every frequency.
		sb.append( String.format( "\t%d\t%d\t%.3f\t%.3f\t%d\t%d\t%d\t%d\t%.3f", relativeEntropy, backgroundRelativeEntropy, entropy, reliability, numberOfOccurrence, numberOfSequences, numberOfDeletions, numberOfInsertions, weight ) );

		if ( dssp != null ) {
			sb.append( String.format( "\t%s", dssp.name() ) );
		} else
			sb.append( "\t" );

		for ( double f : residuesFrequencies )
			sb.append( String.format( "\t%.3f", f ) );

		return sb.toString();
	}

	@Override
	public double[] getValues() {
		// Layout is 10 scalars followed by the 20 residue frequencies, 30 values in all; the order
		// here must match setValues.
		double[] values = new double[30];
		int i = 0;

		values[i++] = relativeEntropy;
		values[i++] = backgroundRelativeEntropy;
		values[i++] = entropy;
		values[i++] = reliability;
		values[i++] = numberOfOccurrence;
		values[i++] = numberOfSequences;
		values[i++] = numberOfDeletions;
		values[i++] = numberOfInsertions;
		values[i++] = weight;
		// A missing secondary structure is written as -1.0; otherwise the constant's ordinal is
		// written.
		values[i++] = ( dssp == null ) ? -1.0 : new Double( dssp.ordinal() );

		int j = 0;

		while ( i < values.length )
			values[i++] = residuesFrequencies[j++];

		return values;
	}

	@Override
	public void setValues( double[] values ) throws ArrayIndexOutOfBoundsException {
		int i = 0;
		// Relative entropies and all counts are truncated to int when read back.
		relativeEntropy = (int) values[i++];
		backgroundRelativeEntropy = (int) values[i++];
		entropy = values[i++];
		reliability = values[i++];
		numberOfOccurrence = (int) values[i++];
		numberOfSequences = (int) values[i++];
		numberOfDeletions = (int) values[i++];
		numberOfInsertions = (int) values[i++];
		weight = values[i++];
		int index = (int) values[i++];

		// Indices 0 to length-1 map to their own constant; negative and out-of-range values, as
		// written for a missing secondary structure, give null.
		if ( index >= 0 && index < SecondaryStructure.values().length )
			dssp = SecondaryStructure.values()[index];
		else
			dssp = null;

		int j = 0;

		// Frequencies start at index 10. Input longer than 30 values overruns the 20-slot array
		// and throws ArrayIndexOutOfBoundsException; shorter input leaves the remaining
		// frequencies unchanged.
		while ( i < values.length )
			residuesFrequencies[j++] = values[i++];
	}

	/**
	 * @return the weight
	 */
	public Double getWeight() {
		// weight is a primitive double, so setWeight(null) throws NullPointerException on
		// unboxing.
		return weight;
	}

	/**
	 * @param weight the weight to set
	 */
	public void setWeight( Double weight ) {
		this.weight = weight;
	}

	/**
	 * @return the dssp
	 */
	public SecondaryStructure getDssp() {
		return dssp;
	}

	/**
	 * @param dssp the dssp to set
	 */
	public void setDssp( SecondaryStructure dssp ) {
		this.dssp = dssp;
	}

	@Override
	public boolean equals( Object obj ) {
		if ( this == obj )
			return true;
		if ( obj == null )
			return false;
		if ( !( obj instanceof HSSP ) )
			return false;
		HSSP other = (HSSP) obj;
		if ( residue == null ) {
			if ( other.getResidue() != null )
				return false;
		} else if ( !residue.equals( other.getResidue() ) )
			return false;
		return true;
	}

}
