/*
 * Holds one atom pair and its distance as a descriptor whose value array is that single distance.
 * The constructor may reorder the atoms and then derives a text ID from both atom IDs. Equality,
 * hashing and ordering depend on the stored atom order, not on the distance or the ID.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.lpr_wcr;

import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptor;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.IAtomPairDescriptor;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

/**
 * Represents an 'atom-Atom' contact between a Protein and Non-Protein molecule.
 * <br>
 * The difference between the usual <code>Contact</code> and <code>LprWRC</code> contact
 * is that through this one we can have a contact of different residue types (e.g., Protein
 * and non-protein atoms). Atoms of the same molecule (if it is a protein or a ligand) are not considered.
 */
public class LprWcrContact implements IAtomPairDescriptor{
	private static final long serialVersionUID = -7007068796259933567L;
	/**
	 * Set once from the atom IDs in the constructor; the atom setters do not rebuild it.
	 */
	private String descriptorID;
	private IAtom atom1;
	private IAtom atom2;
	private double distance;

	@SuppressWarnings("unused")
	protected LprWcrContact(){}

	public LprWcrContact(IAtom atom1, IAtom atom2, double distance) {
		this.atom1 = atom1;
		this.atom2 = atom2;
		this.distance = distance;

		// Only atom2's residue name is checked. If it is an amino acid or nucleotide the atoms
		// swap, so a pair built as (ligand atom, protein atom) is stored as (protein atom, ligand
		// atom). The swap also happens when both residues qualify.
		if (Utils.isAminoAcid(atom2.getResidue().getName()) || 
				Utils.isNucleotide(atom2.getResidue().getName())) {
			this.atom1 = atom2;
			this.atom2 = atom1;
		}

		descriptorID = this.atom1.getAtomId() + "-" + this.atom2.getAtomId();

	}

	@Override
	public double[] getValues() {
		return new double[]{this.distance};
	}

	@Override
	public void setValues(double[] values) {
		this.distance = values[0];
	}

	@Override
	public String getPdbId() {
		// Resolved on each call through atom1's residue, chain and structure, so atom1 must be
		// attached to a structure.
		return this.atom1.getResidue().getChain().getStructure().getPdbId();
	}

	private void setPdbId(String pdbId) {
	}

	@Override
	public IAtom getAtom1() {
		return this.atom1;
	}

	@Override
	public IAtom getAtom2() {
		return this.atom2;
	}

	@Override
	public void setAtom1(IAtom atom1) {
		this.atom1 = atom1;  
	}

	@Override
	public void setAtom2(IAtom atom2) {
		this.atom2 = atom2;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;        
	}

	@Override
	public String toString() {
		return String.format("%s\t%s\t%s\t%s\t%6.2f", getDescriptorID(), atom1.getAtomId(), atom2.getAtomId(), getPdbId(), distance);
	}

	@Override
	public int compareTo(Descriptor o) {

		// Other descriptor types are ordered by simple class name. Among contacts, atom1 is
		// compared first, then atom2. When the atom1 values differ but this atom2 matches the
		// other's atom1, the order comes from this atom1 against the other's atom2.
		if (this == o) {
			return 0;
		} else if (! (o instanceof LprWcrContact)) {
			return this.getClass().getSimpleName().compareTo(o.getClass().getSimpleName()); //returns other classes first
		}

		int c1;
		int c2;
		LprWcrContact other = (LprWcrContact)o;
		if ((c1 = this.atom1.compareTo(other.atom1)) == 0) {
			return this.atom2.compareTo(other.atom2);
		} else if ((c2= this.atom2.compareTo(other.atom1)) == 0) {
			return this.atom1.compareTo(other.atom2);
		}
		return c1;

	}

	@Override
	public int hashCode() {
		// Combines both atoms in their stored order, matching equals, which also ignores distance
		// and descriptorID.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.atom1 == null) ? 0 : this.atom1.hashCode());
		result = prime * result + ((this.atom2 == null) ? 0 : this.atom2.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof LprWcrContact))
			return false;
		LprWcrContact other = (LprWcrContact) obj;
		if (this.atom1 == null) {
			if (other.atom1 != null)
				return false;
		} else if (!this.atom1.equals(other.atom1))
			return false;
		if (this.atom2 == null) {
			if (other.atom2 != null)
				return false;
		} else if (!this.atom2.equals(other.atom2))
			return false;
		return true;
	}

	@Override
	public String getDescriptorID() {
		return this.descriptorID;
	}

	@Override
	public void setDescriptorID(String id) {
		this.descriptorID = id;        
	}


}
