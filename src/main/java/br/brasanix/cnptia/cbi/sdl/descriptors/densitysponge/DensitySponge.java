/*
 * Holds one residue's density-sponge descriptor as a flat array of doubles, which the calculator
 * fills through setValues. The array is read whole, as one block per StructuralType constant, or
 * as text. The isolation block is what neighbour descriptors read, and equality rests on the
 * residue alone.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.densitysponge;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.NeighborDescriptorValues;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ResidueDescriptor;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.StructuralTypeDescriptor;
import br.brasanix.cnptia.cbi.sdl.descriptors.types.StructuralType;

import java.util.Arrays;

public class DensitySponge extends ResidueDescriptor implements NeighborDescriptorValues, StructuralTypeDescriptor<double[]> {
	private static final long serialVersionUID = -9199650657370114227L;
	/**
	 * Set by setValues; getValues(type) and both toString methods need it set first.
	 */
	private double[] values;
	
	protected DensitySponge() {}

	public DensitySponge(IResidue residue) {
		super(residue);
	}
	
	@Override
	public double[] getValues(StructuralType structuralType) {
		// The array splits into equal blocks, one per constant, picked by ordinal; with 40 values
		// and two constants, size is 20 and ordinal 1 copies indices 20 to 39.
		int size = values.length / StructuralType.values().length;
		return Arrays.copyOfRange(values, structuralType.ordinal() * size, (structuralType.ordinal() + 1) * size);
	}
	
	@Override
	public void setValues(double[] values) {
		// Keeps the caller's array itself, so later writes to it show through getValues().
		this.values = values;
	}

	@Override
	public double[] getValues() {
		return values;
	}

	@Override
	public double[] getValuesForNeighborDescriptors() {
		return getValues(StructuralType.ISOLATION);
	}

	@Override
	public String toString() {
		// Tab-separated descriptor ID, PDB id, then every value to three decimals.
		StringBuilder sb = new StringBuilder(String.format("%s\t%s", getDescriptorID(), getPdbId()));
		for(int i = 0; i < values.length; i++) {
			sb.append(String.format("\t%.3f", values[i]));
		}
		return sb.toString();
	}
	
	public String toString(StructuralType type) {
		StringBuilder sb = new StringBuilder();
		
		double[] values = getValues(type);
		int i = 0;
		
		// First line prints the block's first half (densities) after d or D, the second line the
		// rest (free ratios) after s or S; with a 20-value block that is indices 0-9 and 10-19,
		// and a block under two values fails on the second index.
		sb.append(String.format("%c %5.2f", type == StructuralType.ISOLATION ? 'd' : 'D', values[i++]));
		for(; i < values.length / 2; i++) {
			sb.append(String.format(" %5.2f", values[i]));
		}
		sb.append(System.lineSeparator());
		sb.append(String.format("%c %5.2f", type == StructuralType.ISOLATION ? 's' : 'S', values[i++]));
		for(; i < values.length; i++) {
			sb.append(String.format(" %5.2f", values[i]));
		}
		sb.append(System.lineSeparator());
		
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof DensitySponge))
			return false;
		DensitySponge other = (DensitySponge) obj;
		// Only the residue is compared; the values play no part.
		if (residue == null) {
			if (other.getResidue() != null)
				return false;
		} else if (!residue.equals(other.getResidue()))
			return false;
		return true;
	}
}
