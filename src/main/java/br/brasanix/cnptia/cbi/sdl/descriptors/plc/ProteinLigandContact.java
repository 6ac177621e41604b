/*
 * Represents one atom-pair contact found by the calculator: two atoms, the distance between them
 * and a contact class. The constructor places an amino-acid atom first and builds a text ID from
 * the PDB id, both atom serials and the class ordinal. The numeric values are exposed as a
 * two-element array, and equality, hashing and ordering use the two atoms and the class but not
 * the distance.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.plc;

import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.types.ContactClass;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptor;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.IAtomPairDescriptor;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

public class ProteinLigandContact implements IAtomPairDescriptor {
	private static final long serialVersionUID = -3298649029899371519L;

	private String descriptorID;
	private IAtom atom1, atom2;
	private double distance;
	private ContactClass contactClass;

	protected ProteinLigandContact() { }

	public
	ProteinLigandContact(IAtom atom1, IAtom atom2, double distance, ContactClass contactClass) {
		this.atom1 = atom1;
		this.atom2 = atom2;
		this.distance = distance;
		this.contactClass = contactClass;

		// The atoms are swapped only when atom2 belongs to an amino acid and atom1 does not, so a
		// protein atom always ends up as atom1; when both or neither are amino acids, the given
		// order is kept.
		if (!Utils.isAminoAcid(atom1.getResidue().getName()) && Utils.isAminoAcid(atom2.getResidue().getName())) {
			this.atom1 = atom2;
			this.atom2 = atom1;
		}

		// For example, PDB id "1ABC", serials 10 and 205 and a class ordinal of 2 give
		// "1ABC-10-205-2". The setters below do not rebuild this ID.
		this.descriptorID = this.atom1.getResidue().getChain().getPdbId()+"-"+this.atom1.getAtomSerial()+"-"+this.atom2.getAtomSerial()+"-"+contactClass.ordinal();
	}

	@Override
	public
	String getDescriptorID() { return descriptorID; }

	@Override
	public
	void setDescriptorID(String descriptorID) { this.descriptorID = descriptorID; }

	@Override
	public
	IAtom getAtom1() { return atom1; }

	@Override
	public
	IAtom getAtom2() { return atom2; }

	@Override
	public
	void setAtom1(IAtom atom1) { this.atom1 = atom1; }

	@Override
	public
	void setAtom2(IAtom atom2) { this.atom2 = atom2; }

	public
	double getDistance() { return distance; }

	public
	void setDistance(double distance) { this.distance = distance; }

	public
	void setContactClass(ContactClass contactClass) { this.contactClass = contactClass; }

	public
	ContactClass getContactClass() { return contactClass; }

	@Override
	public
	String getPdbId() { return atom1.getResidue().getChain().getPdbId(); }

	private
	void setPdbId(String pdbId) { }

	@Override
	public
	double[] getValues() { return new double[] { distance, contactClass.ordinal() }; }

	@Override
	public
	void setValues(double[] values) { this.distance = values[0]; this.contactClass = ContactClass.values()[(int)values[1]]; }

	@Override
	public
	String toString() { return String.format("%s\t%s\t%s\t%s\t%s\t%.3f", descriptorID, atom1.getAtomId(), atom2.getAtomId(), contactClass.name(), getPdbId(), distance); }

	@Override
	public
	int compareTo(Descriptor o) {
		// Contacts are ordered by atom1, then atom2, then contact class, and distance never breaks
		// a tie. Other descriptor types are ordered by class name.
		if (this == o) return 0;

		if (o instanceof ProteinLigandContact) {
			ProteinLigandContact other = (ProteinLigandContact)o;

			int c = atom1.compareTo(other.atom1);
			if (c == 0) {
				c = atom2.compareTo(other.atom2);
				if (c == 0)
					return contactClass.compareTo(other.contactClass);
				return c;
			}
			return c;
		}

		return getClass().getName().compareTo(o.getClass().getName());
	}

	@Override
	public
	int hashCode() {
		final int prime = 31;
		int result = 1;
		// These are the same fields that equals checks, so two contacts that differ only in
		// distance are equal and hash alike.
		result = prime * result + ((atom1 == null) ? 0 : atom1.hashCode());
		result = prime * result + ((atom2 == null) ? 0 : atom2.hashCode());
		result = prime * result + ((contactClass == null) ? 0 : contactClass.hashCode());
		return result;
	}

	@Override
	public
	boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (!(obj instanceof ProteinLigandContact)) return false;

		ProteinLigandContact other = (ProteinLigandContact) obj;
		if (atom1 == null) {
			if (other.atom1 != null)
				return false;
		} else if (!atom1.equals(other.atom1))
			return false;

		if (atom2 == null) {
			if (other.atom2 != null)
				return false;
		} else if (!atom2.equals(other.atom2))
			return false;

		if (contactClass != other.contactClass)
			return false;
		return true;
	}
}
