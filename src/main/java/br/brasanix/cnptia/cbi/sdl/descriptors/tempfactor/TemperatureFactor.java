package br.brasanix.cnptia.cbi.sdl.descriptors.tempfactor;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ResidueDescriptor;

/**
 * Residue descriptor holding four temperature-factor values; two descriptors are equal when they
 * refer to the same residue, whatever their values.
 */
public class TemperatureFactor extends ResidueDescriptor {

	private static final long serialVersionUID = 7131084822195122374L;

	/*
	 * values[0] = AVG (Average temperature factor of all atoms in residue)
	 * values[1] = MAX (Maximum temperature factor)
	 * values[2] = CA  (Alpha-carbon temperature factor)
	 * values[3] = LHA (Lateral-chain Heavy Atom temperature factor)
	 */
	private double[] values;
	
	public TemperatureFactor() {
		//nothing to do
	}
	
	public TemperatureFactor(IResidue residue) {
		super(residue);
	}

	@Override
	public double[] getValues() {
		return this.values;
	}

	@Override
	public void setValues(double[] values) throws ArrayIndexOutOfBoundsException {
		// Stores the caller's array itself, not a copy, so later changes to that array show up
		// here.
		this.values = values;
	}
	
	@Override
	public String toString() {
			// The values must be set before this is called, or the loop below fails on a null
			// array.
			StringBuilder sb = new StringBuilder(String.format("%s\t%s", getDescriptorID(), getPdbId()));
			
			for (int i = 0; i < this.values.length; i++) {
				sb.append(String.format("\t%.3f", this.values[i]));
			}
			
			return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		}

		if (!(obj instanceof TemperatureFactor)) {
			return false;
		}

		TemperatureFactor other = (TemperatureFactor) obj;
		if (residue == null) {
			if (other.getResidue() != null) {
				return false;
			}
		} else if (!residue.equals(other.getResidue())) {
			return false;
		}

		return true;
	}
}
