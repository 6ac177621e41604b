/*
 * Records one pair of amino acid type and contact type, together with the largest contact count
 * seen for it and where that count came from. The location is kept as structure ID, chain, residue
 * number and insertion code. Equality, hashing and ordering use only the two types. Two records
 * for the same pair are therefore equal whatever their counts or residues, which lets them serve
 * as one entry per pair. UnusedContactsCalculator fills these through the residue-taking
 * setNumberOfContacts when an observed count exceeds the stored maximum.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.unusedcontacts;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.types.AminoAcidType;
import br.brasanix.cnptia.cbi.sdl.core.types.ContactType;

import java.io.Serializable;

public class MaximumContact implements Serializable, Comparable<MaximumContact> {

	private AminoAcidType aminoAcidType;
	private ContactType contactType;
	
	private String pdbId;
	private String chainId;
	private int residueNumber;
	private char residueInsCode;
	private int numberOfContacts;
	
	private static final long serialVersionUID = 3583712976703196928L;

	public MaximumContact() {
		//nothing to do
	}
	
	public MaximumContact(AminoAcidType aaType, ContactType ctype) {
		this.aminoAcidType = aaType;
		this.contactType = ctype;
	}
	
	public AminoAcidType getAminoAcidType() {
		return aminoAcidType;
	}
	public void setAminoAcidType(AminoAcidType aminoAcidType) {
		this.aminoAcidType = aminoAcidType;
	}
	public ContactType getContactType() {
		return contactType;
	}
	public void setContactType(ContactType contactType) {
		this.contactType = contactType;
	}
	public String getPdbId() {
		return pdbId;
	}
	public void setPdbId(String pdbId) {
		this.pdbId = pdbId;
	}
	public String getChainId() {
		return chainId;
	}
	public void setChainId(String chainId) {
		this.chainId = chainId;
	}
	public int getResidueNumber() {
		return residueNumber;
	}
	public void setResidueNumber(int residueNumber) {
		this.residueNumber = residueNumber;
	}
	public char getResidueInsCode() {
		return residueInsCode;
	}
	public void setResidueInsCode(char residueInsCode) {
		this.residueInsCode = residueInsCode;
	}
	public int getNumberOfContacts() {
		return numberOfContacts;
	}
	public void setNumberOfContacts(int numberOfContacts) {
		this.numberOfContacts = numberOfContacts;
	}
	
	/**
	 * Sets the count and the residue location in one call, so they always describe the same
	 * residue. The structure ID is reached through the residue's chain.
	 */
	public void setNumberOfContacts(IResidue residue, int newValue) {
		this.numberOfContacts = newValue;
		this.pdbId = residue.getChain().getStructure().getPdbId();
		this.chainId = residue.getChainId();
		this.residueNumber = residue.getNumber();
		this.residueInsCode = residue.getInsCode();
	}

	@Override
	public int compareTo(MaximumContact o) {
		if (this == o) {
			return 0;
		} 

		// Orders by the amino acid type's name text first, then by the contact type's enum
		// declaration order. This keeps compareTo consistent with equals, which also looks only at
		// these two fields.
		int c = this.aminoAcidType.getName().compareTo(o.aminoAcidType.getName());

		if (c == 0) {
			return this.contactType.compareTo(o.contactType);
		} else {
			return c;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((aminoAcidType == null) ? 0 : aminoAcidType.hashCode());
		result = prime * result + ((contactType == null) ? 0 : contactType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		MaximumContact other = (MaximumContact) obj;

		// Reference comparison is enough because both fields are enum constants. It matches
		// hashCode, which hashes the same two fields.
		if (this.aminoAcidType != other.aminoAcidType) {
			return false;
		}

		if (this.contactType != other.contactType) {
			return false;
		}

		return true;
	}

	@Override
	public String toString() {
		// Fields never set print as null, 0 or the zero character. The type fields must be
		// non-null here, because name() is called on them.
		return String.format("%s\t%s\t%s\t%s\t%d\t%c\t%d", aminoAcidType.name(), contactType.name(), pdbId, chainId, residueNumber, residueInsCode, numberOfContacts);
	}
}
