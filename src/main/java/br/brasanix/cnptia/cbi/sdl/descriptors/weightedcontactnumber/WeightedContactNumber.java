/*
 * Holds one residue's weighted contact number plus two arrays of derived values, and converts them
 * to and from one flat array and a tab-separated line. getValues puts the single number first,
 * then the averages, then the scores. setValues reads that layout back by splitting the remainder
 * in half, so a round trip keeps the arrays intact only when both have the same length. Both
 * arrays must be set, through the protected setters or setValues, before getValues or toString
 * runs.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.weightedcontactnumber;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ResidueDescriptor;

import java.util.Arrays;

/**
 * Weighted Contact Number descriptor class.
 */
public class WeightedContactNumber extends ResidueDescriptor {

	private static final long serialVersionUID = 4257915649386468895L;

	private double weightedContactNumber;
	private double[] averageWeightedContactNumbers;
	private double[] aminoAcidCombinationScores;
	
	/**
	 * Empty constructor.
	 */
	protected WeightedContactNumber() {
		super();
	}

	/**
	 * Constructor for specific {@link IResidue}.
	 * @param residue	an {@link IResidue} object
	 */
	public WeightedContactNumber(IResidue residue) {
		super(residue);
	}
	
	@Override
	public double[] getValues() {
		int size = averageWeightedContactNumbers.length + aminoAcidCombinationScores.length + 1;
		double[] values = new double[size];

		values[0] = weightedContactNumber;
		System.arraycopy(averageWeightedContactNumbers, 0, values, 1, averageWeightedContactNumbers.length);
		// The scores start right after the averages. With two averages they begin at index 3,
		// giving [wcn, a0, a1, s0, s1].
		System.arraycopy(aminoAcidCombinationScores, 0, values, averageWeightedContactNumbers.length + 1, aminoAcidCombinationScores.length);
		
		return values;
	}

	@Override
	public void setValues(double[] values) throws ArrayIndexOutOfBoundsException {
		weightedContactNumber = values[0];
		
		// Assumes both arrays are equally long. With 5 values, length is 2: averages take indices
		// 1–2 and scores take 3–4. With 4 values, length is 1, so the scores get two entries.
		int length = (values.length - 1) / 2;
		averageWeightedContactNumbers = Arrays.copyOfRange(values, 1, length + 1);
		aminoAcidCombinationScores = Arrays.copyOfRange(values, length + 1, values.length);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof WeightedContactNumber))
			return false;
		WeightedContactNumber other = (WeightedContactNumber) obj;
		// Equality checks only the residue, so two descriptors with different numbers for the same
		// residue are equal.
		if (residue == null) {
			if (other.getResidue() != null)
				return false;
		} else if (!residue.equals(other.getResidue()))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		// Writes the descriptor ID, the PDB id and then every value with three decimals, in the
		// same order as getValues.
		StringBuilder sb = new StringBuilder(String.format("%s\t%s\t%.3f", getDescriptorID(), getPdbId(), weightedContactNumber));
		for (int i = 0; i < averageWeightedContactNumbers.length; i++) {
			sb.append(String.format("\t%.3f", averageWeightedContactNumbers[i]));
		}
		
		for (int i = 0; i < aminoAcidCombinationScores.length; i++) {
			sb.append(String.format("\t%.3f", aminoAcidCombinationScores[i]));
		}
		
		return sb.toString();
	}
	
	protected void setWeightedContactNumber(double wcn) {
		this.weightedContactNumber = wcn;
	}
	
	/**
	 * The array is kept as given, and the getters return the same reference, so changes made by
	 * callers show up here.
	 */
	protected void setAverageWeightedContactNumbers(double[] avgWcn) {
		this.averageWeightedContactNumbers = avgWcn;
	}
	protected void setAminoAcidCombinationScores(double[] score) {
		this.aminoAcidCombinationScores = score;
	}
	
	public double getWeightedContactNumber() {
		return weightedContactNumber;
	}
	
	public double[] getAverageWeightedContactNumbers() {
		return averageWeightedContactNumbers;
	}
	
	public double[] getAminoAcidCombinationScores() {
		return aminoAcidCombinationScores;
	}
}
