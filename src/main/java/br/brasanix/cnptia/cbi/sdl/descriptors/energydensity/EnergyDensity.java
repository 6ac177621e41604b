/*
 * Holds one residue's energy density values as a single flat array split into equal consecutive
 * blocks, one block per StructuralType constant in ordinal order. Reads for a given type copy out
 * that type's block. The neighbor-descriptor hook exposes the ISOLATION block, and equality
 * depends on the residue alone.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.energydensity;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.NeighborDescriptorValues;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ResidueDescriptor;
import br.brasanix.cnptia.cbi.sdl.descriptors.types.StructuralType;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import java.util.Arrays;

/**
 * Energy Density descriptors are used to calculate the distribution of energy
 * along the molecular surface
 *
 *
 */
public class EnergyDensity extends ResidueDescriptor implements NeighborDescriptorValues {

	private static final long serialVersionUID = 1892277886546399929L;
	private double[] values;

	protected EnergyDensity() {

	}

	public EnergyDensity(IResidue residue) {
		super(residue);
	}

	public String toString(StructuralType type) {
		double[] values = getValues(type);

		StringBuilder sb = new StringBuilder();

		// The residue number is zero-padded to four digits and followed directly by the insertion
		// code, so residue 7 prints as 0007.
		sb.append(String.format(Utils.getLocale(), "%s %04d%s %s", residue.getChainId(), residue.getNumber(),
				residue.getInsCode(), residue.getName()));

		for (double v : values)
			sb.append(String.format(Utils.getLocale(), " %-6.2f", v));

		return sb.toString();
	}

	@Override
	public double[] getValuesForNeighborDescriptors() {
		return getValues(StructuralType.ISOLATION);
	}

	private double[] getValues(StructuralType structuralType) {
		// Block length is the whole array length divided by the number of StructuralType
		// constants; with 20 values and two constants, ordinal 1 yields a copy of indices 10 to
		// 19. Each call allocates a fresh array.
		int size = values.length / StructuralType.values().length;
		return Arrays.copyOfRange(values, structuralType.ordinal() * size, (structuralType.ordinal() + 1) * size);
	}

	@Override
	public double[] getValues() {
		return values;
	}

	@Override
	public void setValues(double[] values) {
		this.values = values;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof EnergyDensity))
			return false;
		EnergyDensity other = (EnergyDensity) obj;
		// Only the residue decides equality, so two instances with different values but the same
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
		StringBuilder sb = new StringBuilder(String.format("%s\t%s", getDescriptorID(), getPdbId()));
		for (int i = 0; i < values.length; i++)
			sb.append(String.format("\t%.3f", values[i]));
		return sb.toString();
	}

}
