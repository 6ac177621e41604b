/*
 * Holds one residue's entropy-density values as a flat array, filled by a calculator through
 * setValues, together with an IFR flag. The array is read as equal blocks, one per StructuralType
 * in ordinal order. getValuesForNeighborDescriptors and the per-type toString copy out one block,
 * while getValues and toString() expose the whole array. Equality depends only on the residue.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.entropydensity;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.NeighborDescriptorValues;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ResidueDescriptor;
import br.brasanix.cnptia.cbi.sdl.descriptors.types.StructuralType;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import java.util.Arrays;

public class EntropyDensity extends ResidueDescriptor implements NeighborDescriptorValues {

	/**
	 * Descriptors of type EntropyDensity uses {@link EntropyDensityCalculator} to be created. 
	 */
	private static final long serialVersionUID = -1051833573214336699L;
	/**
	 * setValues and getValues store and return this array by reference, so later changes to the
	 * caller's array show up here.
	 */
	private double[] values;
	/**
	 * Only setIFR writes this flag and only isIFR reads it; it has no effect on the values or
	 * their layout.
	 */
	private boolean IFR;
	

	public EntropyDensity() {
		
	}
	/**
	 * 
	 * @param residue
	 */
	public EntropyDensity(IResidue residue) {		
		super(residue);
	}
	
	@Override
	public void setValues(double[] values) {
		this.values = values;
	}
	
	@Override
	public double[] getValues() {
		return values;
	}
	/**
	 * Returns the values of the isolation structural type (see {@link StructuralType#ISOLATION}).
	 */
	@Override
	public double[] getValuesForNeighborDescriptors() {
		return getValues(StructuralType.ISOLATION);
	}
	
	private double[] getValues(StructuralType structuralType) {
		// Uses integer division: with 40 values and two types, size is 20, and ordinal 1 yields
		// indices 20 to 39. If the length does not divide evenly by the type count, the leftover
		// trailing entries are never returned.
		int size = values.length / StructuralType.values().length;
		return Arrays.copyOfRange(values, structuralType.ordinal()*size, (structuralType.ordinal()+1)*size);
	}

	public String toString(StructuralType type) {
		double[] values = this.getValues(type);
		String str = "";
		for(double v : values)
			str += String.format(Utils.getLocale(), " %-6.2f", v);
		// Puts the chain id, the residue number zero-padded to four digits (7 prints as 0007), the
		// insertion code and the name in front of the value columns, using the locale from Utils.
		str = String.format(Utils.getLocale(), "%s %04d%s %s", residue.getChainId(), 
				residue.getNumber(),
				residue.getInsCode(),
				residue.getName()) + str;
		return str;
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(String.format("%s\t%s",getDescriptorID(),getPdbId()));
		for (int i = 0; i < values.length; i++) {
			sb.append(String.format("\t%.3f",values[i]));
		}
		return sb.toString();
	}
	
	
	/**
	 *  equals
	 *  Two objects of this class are equals if they have the same residue.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof EntropyDensity))
			return false;
		EntropyDensity other = (EntropyDensity) obj;
		if (this.residue == null) {
			if (other.getResidue() != null)
				return false;
		} else if (!this.residue.equals(other.getResidue()))
			return false;
		return true;
	}
	public boolean isIFR() {
		return IFR;
	}
	public void setIFR(boolean iFR) {
		IFR = iFR;
	}
	
}
