package br.brasanix.cnptia.cbi.sdl.descriptors.spaceclash;

import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.types.SpaceClashType;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptor;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.IAtomPairDescriptor;

public class SpaceClash implements IAtomPairDescriptor {

	private static final long serialVersionUID = -8968198038960837966L;
	
	private String descriptorID;

	private IAtom atom1;

	private IAtom atom2;

	private SpaceClashType type;

	private double clash;

	private double vanDerWaalsSum;

	private double percentage;

	private double clashVolume;

	private double volumePercentage;

	/**
	 * Default constructor
	 */
	public SpaceClash() {

	}

	/**
	 * New SpaceClash object.
	 * 
	 * @param atom1
	 *            the first atom
	 * @param atom2
	 *            the second atom
	 * @param type
	 *            the type of space clash
	 */
	public SpaceClash(IAtom atom1, IAtom atom2, SpaceClashType type) {
		this.atom1 = atom1;
		this.atom2 = atom2;
		this.type = type;
		// The ID is the PDB id of atom1's structure, then atom1's serial, atom2's serial and the
		// type ordinal, joined with "-" except between the id and the first serial. atom1 and type
		// must be assigned before this line.
		this.descriptorID = this.getPdbId() + atom1.getAtomSerial() + "-"
		        + atom2.getAtomSerial() + "-" + type.ordinal();
	}

	@Override
	public String getDescriptorID() {
		return this.descriptorID;
	}

	@Override
	public void setDescriptorID(String id) {
		// The atom and type setters never rebuild this ID, so it keeps the values given to the
		// constructor or set here.
		this.descriptorID = id;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.IAtomPairDescriptor#getPdbId()
	 */
	@Override
	public String getPdbId() {
		// atom1 must already belong to a residue, chain and structure. Objects made with the
		// default constructor fail here until setAtom1 is called.
		return atom1.getResidue().getChain().getStructure().getPdbId();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.IAtomPairDescriptor#getAtom1()
	 */
	@Override
	public IAtom getAtom1() {
		return atom1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.IAtomPairDescriptor#setAtom1(br.brasanix
	 * .cnptia.cbi.sdl.core.IAtom)
	 */
	@Override
	public void setAtom1(IAtom atom1) {
		this.atom1 = atom1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.IAtomPairDescriptor#getAtom2()
	 */
	@Override
	public IAtom getAtom2() {
		return atom2;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.IAtomPairDescriptor#setAtom2(br.brasanix
	 * .cnptia.cbi.sdl.core.IAtom)
	 */
	@Override
	public void setAtom2(IAtom atom2) {
		this.atom2 = atom2;
	}

	/**
	 * Get the type of space clash
	 * 
	 * @return the type
	 */
	public SpaceClashType getType() {
		return type;
	}

	/**
	 * Set the type of space clash
	 * 
	 * @param type
	 *            the type to set
	 */
	public void setType(SpaceClashType type) {
		this.type = type;
	}

	/**
	 * Get the space clash distance between atoms
	 * 
	 * @return the clash
	 */
	public double getClash() {
		return clash;
	}

	/**
	 * Set the clash value
	 * 
	 * @param clash
	 *            the clash to set
	 */
	public void setClash(double clash) {
		this.clash = clash;
	}

	/**
	 * Get the sum of Van der Walls Radii of atoms
	 * 
	 * @return the vanDerWaalsSum
	 */
	public double getVanDerWaalsSum() {
		return vanDerWaalsSum;
	}

	/**
	 * @param vanDerWaalsSum
	 *            the vanDerWaalsSum to set
	 */
	public void setVanDerWaalsSum(double vanDerWaalsSum) {
		this.vanDerWaalsSum = vanDerWaalsSum;
	}

	/**
	 * Get the space clash percentage according to the Vanderwaals sum.
	 * 
	 * @return the percentage
	 */
	public double getPercentage() {
		return percentage;
	}

	/**
	 * Set the clash percentage in relation the the Van der Walls sum
	 * 
	 * @param percentage
	 *            the percentage to set
	 */
	public void setPercentage(double percentage) {
		this.percentage = percentage;
	}

	/**
	 * Get the clash volume.
	 * 
	 * @return the clashVolume
	 */
	public double getClashVolume() {
		return clashVolume;
	}

	/**
	 * Set the clash volume.
	 * 
	 * @param clashVolume
	 *            the clashVolume to set
	 */
	public void setClashVolume(double clashVolume) {
		this.clashVolume = clashVolume;
	}

	/**
	 * Get the clash volume in relation of the volume occupied by Van der Walls
	 * sum.
	 * 
	 * @return the volumePercentage
	 */
	public double getVolumePercentage() {
		return volumePercentage;
	}

	/**
	 * @param volumePercentage
	 *            the volumePercentage to set
	 */
	public void setVolumePercentage(double volumePercentage) {
		this.volumePercentage = volumePercentage;
	}

	@Override
	public double[] getValues() {
		// The order here is the storage layout: clash, sum, percentage, clash volume, volume
		// percentage, then the type ordinal. setValues reads back the same order.
		return new double[] { clash, vanDerWaalsSum, percentage, clashVolume,
		        volumePercentage, type.ordinal() };
	}

	@Override
	public void setValues(double[] values) {
		int i = 0;
		clash = values[i++];
		vanDerWaalsSum = values[i++];
		percentage = values[i++];
		clashVolume = values[i++];
		volumePercentage = values[i++];
		// The array needs at least six entries. The last entry is an enum ordinal, so reordering
		// SpaceClashType changes how stored values are read back.
		type = SpaceClashType.values()[(int) values[i++]];
	}

	@Override
	public int compareTo(Descriptor o) {
		if (this == o) {
			return 0;
		}

		// Descriptors of different classes are ordered by simple class name.
		if (!this.getClass().equals(o.getClass())) {
			return this.getClass().getSimpleName()
			        .compareTo(o.getClass().getSimpleName());
		}

		SpaceClash other = (SpaceClash) o;
		// Pairs are ordered by type first, then by their smaller atom, then by their larger atom.
		// Swapping atom1 and atom2 therefore never changes the result.
		int c = type.compareTo(other.type);
		if (c == 0) {
			IAtom sm1, gr1, sm2, gr2;
			c = atom1.compareTo(atom2);
			if (c < 0) {
				sm1 = atom1;
				gr1 = atom2;
			} else {
				sm1 = atom2;
				gr1 = atom1;
			}
			c = other.atom1.compareTo(other.atom2);
			if (c < 0) {
				sm2 = other.atom1;
				gr2 = other.atom2;
			} else {
				sm2 = other.atom2;
				gr2 = other.atom1;
			}

			c = sm1.compareTo(sm2);
			if (c == 0) {
				c = gr1.compareTo(gr2);
				return c;
			} else {
				return c;
			}
		} else {
			return c;
		}
	}

	@Override
	public String toString() {
		// "%3.0f" has precision zero, so clash, sum, percentage and clash volume print as whole
		// numbers. Only volumePercentage keeps three decimals.
		return String.format("%s\t%s\t%s\t%s\t%s\t%3.0f\t%3.0f\t%3.0f\t%3.0f\t%.3f",
		        getDescriptorID(), atom1.getAtomId(), atom2.getAtomId(),
		        type.name(), getPdbId(), clash, vanDerWaalsSum, percentage,
		        clashVolume, volumePercentage);
	}
	
	private void setPdbId(String pdbId) {
	}

}
