package br.brasanix.cnptia.cbi.sdl.descriptors.distances;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ResidueDescriptor;

/**
 * This class represents the Distances descriptor. Its values are produced by
 * the DistancesCalculator Class.
 *
 */
public class Distances extends ResidueDescriptor {

	/** Distances descriptors. */
	private double[] values;

	/** Atoms coordinates. */
	private double[] atomsCoordinates;

	/** UID for serialization */
	private static final long serialVersionUID = 7131084822195122374L;

	/**
	 * Constructor Method
	 *
	 * Default constructor.
	 */
	public Distances() {
	}

	/**
	 *
	 * Constructor method
	 *
	 * @param residue
	 */
	public Distances(IResidue residue) {
		super(residue);
	}

	/**
	 *
	 * Getter method.
	 *
	 * @return The array of distance values.
	 */
	@Override
	public double[] getValues() {
		return values;
	}

	/**
	 * Setter method.
	 *
	 */
	@Override
	public void setValues(double[] values) throws ArrayIndexOutOfBoundsException {
		this.values = values;
	}

	/**
	 * Setter Method.
	 *
	 * @param  atomsCoordinates The array of atom coordinates, organized in X, Y and Z order.
	 */
	public void setAtomsCoordinates(double[] atomsCoordinates) {
		// There are three entries per atom name, in the calculator's atom order; an atom that was
		// not found keeps its three slots at zero.
		this.atomsCoordinates = atomsCoordinates;
	}

	/**
	 * Getter Method.
	 *
	 * @return The array of atoms coordinates, organized in X, Y and Z order.
	 */
	public double[] getAtomsCoordinates() {
		return atomsCoordinates;
	}

	@Override
	public String toString() {
		// Output is tab-separated: descriptor ID, PDB id, then every value with three decimals.
		StringBuilder sb = new StringBuilder(String.format("%s\t%s",  getDescriptorID(), getPdbId()));
		for (int i = 0; i < values.length; i++)
			sb.append(String.format("\t%.3f", values[i]));
		return sb.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Distances))
			return false;
		Distances other = (Distances) obj;
		// Equality depends only on the residue, so two descriptors for the same residue are equal
		// even if their values or coordinates differ.
		if (residue == null) {
			if (other.getResidue() != null)
				return false;
		} else if (!residue.equals(other.getResidue()))
			return false;
		return true;
	}
}
