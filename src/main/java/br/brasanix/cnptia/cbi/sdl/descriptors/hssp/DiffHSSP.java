package br.brasanix.cnptia.cbi.sdl.descriptors.hssp;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ResidueDescriptor;

/**
 * Residue descriptor holding the absolute differences between the HSSP and MyHSSP conservation
 * features of a residue. Two descriptors are equal when they refer to the same residue, whatever
 * their values.
 */
public class DiffHSSP extends ResidueDescriptor {

	private static final long serialVersionUID = 3519286427763025147L;

	/*
	 * values[0] = relative entropy
	 * values[1] = background relative entropy
	 * values[2] = entropy
	 * values[3] = reliability
	 */
	private double[] values;

	public DiffHSSP(IResidue residue) {
		super(residue);
	}

	@Override
	public double[] getValues() {
		return values;
	}

	@Override
	public void setValues(double[] values) throws ArrayIndexOutOfBoundsException {
		this.values = values;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof DiffHSSP))
			return false;
		DiffHSSP other = (DiffHSSP) obj;
		if (residue == null)
			return other.getResidue() == null;
		return residue.equals(other.getResidue());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(String.format("%s\t%s", getDescriptorID(), getPdbId()));
		if (values != null)
			for (double v : values)
				sb.append(String.format("\t%.3f", v));
		return sb.toString();
	}
}
