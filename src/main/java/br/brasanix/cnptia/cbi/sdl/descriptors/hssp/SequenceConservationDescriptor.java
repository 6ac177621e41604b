/*
 * Holds per-residue sequence conservation values as plain mutable fields with getters and setters,
 * and computes none of them itself. Callers or subclasses fill the fields. The frequencies array
 * is stored and returned as the same reference, so a change made through either side is seen by
 * both.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.hssp;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ResidueDescriptor;

public abstract class SequenceConservationDescriptor extends ResidueDescriptor 
{
	private static final long serialVersionUID = -5828072637298704459L;
		
	protected double[] residuesFrequencies; 	
	protected int numberOfOccurrence;
	protected int relativeEntropy, backgroundRelativeEntropy;
	protected double entropy;
	protected double reliability;	
	/**
	 * -1 marks a count that was never set, while every other field starts at the Java default of
	 * zero.
	 */
	protected int numberOfSequences = -1; 	
		
	public SequenceConservationDescriptor(){		
	}
	
	public SequenceConservationDescriptor(IResidue residue) 
	{
		super(residue);		
	}
	

	public int getRelativeEntropy() 
	{
		return relativeEntropy;
	}

	public void setRelativeEntropy(int relEnt) 
	{
		this.relativeEntropy = relEnt;	
	}
	
	public int getBackgroundRelativeEntropy() 
	{
		return backgroundRelativeEntropy;
	}

	public void setBackgroundRelativeEntropy(int backgroundRelativeEntropy) 
	{
		this.backgroundRelativeEntropy = backgroundRelativeEntropy;
	}

	public double getEntropy() 
	{
		return entropy;
	}
	
	public double[] getResiduesFrequencies() 
	{
		return residuesFrequencies;
	}

	public int getNumberOfOccurrence() 
	{
		return numberOfOccurrence;
	}

	public double getReliability() 
	{		
		return reliability;
	}

	public int getNumberOfSequences() 
	{		
		return numberOfSequences;
	}
	
	
	public void setResiduesFrequencies(double[] residuesFrequencies) 
	{
		this.residuesFrequencies = residuesFrequencies;
	}

	public void setNumberOfOccurrence(int numberOfOccurrence) 
	{
		this.numberOfOccurrence = numberOfOccurrence;
	}

	public void setEntropy(double entropy) 
	{
		this.entropy = entropy;
	}

	public void setReliability(double reliability) 
	{
		this.reliability = reliability;
	}	

	public void setNumberOfSequences(int numberOfSequences) 
	{		
		this.numberOfSequences = numberOfSequences;
	}			
}
