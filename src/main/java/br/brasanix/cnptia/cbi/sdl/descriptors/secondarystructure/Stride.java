/*
 * Holds one residue's Stride result: structure class, a flag character, phi, psi and
 * accessibility. getValues and setValues exchange a four-number vector in the order phi, psi,
 * accessibility, enum ordinal. toString writes a tab-separated row, and equality depends only on
 * the residue.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.secondarystructure;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.types.SecondaryStructure;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ResidueDescriptor;

public class Stride extends ResidueDescriptor{
	private static final long serialVersionUID = -2974656387637034942L;
	protected SecondaryStructure secondaryStructure;
	protected char flag;
	protected double phi;
	protected double psi;
	protected double accessibility;

	public Stride(){}

	public Stride(IResidue residue){
		super(residue);
	}

	public void setSecondaryStructure(SecondaryStructure ss) throws Exception{
		
		this.secondaryStructure = ss;
		
	}

	public SecondaryStructure getSecondaryStructure(){
		return this.secondaryStructure;
	}

	public double getAccessibility() {
		return accessibility;
	}

	public void setAccessibility(double accessibility) {
		this.accessibility = accessibility;
	}

	public double getPhi() {
		return phi;
	}

	public double getPsi() {
		return psi;
	}

	/**
	 * Boxes the stored char. setFlag unboxes its argument, so passing null to it throws
	 * NullPointerException.
	 */
	public Character getFlag() {
		return flag;
	}

	public void setPhi(double phi) {
		this.phi = phi;
	}

	public void setPsi(double psi) {
		this.psi = psi;
	}

	public void setFlag(Character flag) {
		this.flag = flag;
	}

	@Override
	public String toString() {
		return String.format("%s\t%s\t%s\t%c\t%.3f\t%.3f\t%.3f",
				getDescriptorID(),
				getPdbId(),
				secondaryStructure.name(),
				flag,
				phi,
				psi,
				accessibility);
	}

	@Override
	public double[] getValues() {
		// secondaryStructure must be set first or the ordinal call fails. Unlike DSSP,
		// accessibility stays a double here and is not truncated.
		return new double[]{phi, psi, accessibility, secondaryStructure.ordinal()};
	}

	@Override
	public void setValues(double[] values) throws ArrayIndexOutOfBoundsException{
		// Expects at least four values. The fourth is truncated to an enum ordinal, so 3.0 selects
		// values()[3]. A shorter array or an out-of-range ordinal throws
		// ArrayIndexOutOfBoundsException after the earlier fields are already written.
		int i = 0;
		this.phi = values[i++];
		this.psi = values[i++];
		this.accessibility = values[i++];
		this.secondaryStructure = SecondaryStructure.values()[(int)values[i]];
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (! (obj instanceof Stride) ) return false;

		Stride other = (Stride) obj;
		// Only residues are compared, so two records with different angles for the same residue
		// are equal.
		if (residue == null) {
			if (other.getResidue() != null) return false;
		} else if (! residue.equals(other.getResidue()) ) return false;

		return true;
	}

}
