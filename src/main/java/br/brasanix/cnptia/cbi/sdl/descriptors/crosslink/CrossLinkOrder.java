/*
 * Holds a residue's cross-link order values as a flat int array. CrossLinkOrderCalculator fills it
 * in groups of three per radius/segment pair, written as CA, LHA, CB. getValues and setValues
 * convert between this array and doubles. getValues(CentralAtomType) picks one atom's entries by
 * stepping through the array with a fixed stride. Equality uses the residue only.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.crosslink;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.CentralAtomDescriptor;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.NeighborDescriptorValues;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ResidueDescriptor;
import br.brasanix.cnptia.cbi.sdl.descriptors.types.CentralAtomType;

public class CrossLinkOrder extends ResidueDescriptor implements CentralAtomDescriptor<int[]>, NeighborDescriptorValues{

	private static final long serialVersionUID = 5433697196371522065L;

	/**
	 * Null until setValues or setCrossLinkOrders runs; toString and both getValues methods
	 * dereference it.
	 */
	private int[] clo;
	
	public CrossLinkOrder() {}
	
	public CrossLinkOrder(IResidue residue) {
		super(residue);
	}
	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder(String.format("%s\t%s", getDescriptorID(),getPdbId()));
		for(int i=0; i < clo.length; i++)
			str.append(String.format("\t%d",clo[i]));
		return str.toString();
	}
	
	@Override
	public double[] getValues() {
		double[] values = new double[this.clo.length];
		for (int i=0;i<this.clo.length; i++)
			values[i] = this.clo[i];
		return values;
	}

	@Override
	public void setValues(double[] allClo) {
		// Allocates a new array of the input's length; the cast truncates fractional parts.
		this.clo = new int[allClo.length];
		for (int i=0; i < allClo.length; i++)
			this.clo[i] = (int) allClo[i];	
	}

	public int[] getCrossLinkOrders() {
		return clo;
	}

	public void setCrossLinkOrders(int[] clo) {
		// Keeps the given array itself, so later changes by the caller show up here.
		this.clo = clo;
	}

	@Override
	public double[] getValuesForNeighborDescriptors() {
		return getValues();
	}
	
	@Override
	public int[] getValues(CentralAtomType centralAtomType){
		CentralAtomType[] centralAtms = CentralAtomType.values();
		// Entry i is clo[i * (number of CentralAtomType constants) + ordinal]. For example, with
		// one radius and one segment, clo = {ca, lha, cb}, size is 1 and the result is just
		// clo[ordinal].
		int size = this.clo.length / 3;
		int[] ret = new int[size];
		for (int i=0; i < ret.length; i++)
			ret[i] = this.clo[i*centralAtms.length + centralAtomType.ordinal()];
		return ret;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof CrossLinkOrder))
			return false;
		CrossLinkOrder other = (CrossLinkOrder) obj;
		if (residue == null) {
			if (other.getResidue() != null)
				return false;
		} else if (!residue.equals(other.getResidue()))
			return false;
		return true;
	}
}
