/*
 * Holds, for one residue, 14 unused-contact counts indexed by ContactType ordinal, and derives
 * energies by multiplying each count by its type's energy. getValues returns those energies
 * rounded to the flat-file decimal precision. The neighbor variant adds a fifteenth slot with
 * their total. toString writes the counts followed by the energies, tab-separated after the
 * descriptor ID and structure ID. setValues rebuilds the counts from doubles, and equality depends
 * only on the residue.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.unusedcontacts;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.types.ContactType;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.AbstractFlatFileDescriptorDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.NeighborDescriptorValues;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ResidueDescriptor;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import java.util.Arrays;

public class UnusedContacts extends ResidueDescriptor implements NeighborDescriptorValues {
	
	private static final long serialVersionUID = -3881833538404608933L;

	private int[] numberOfUnusedContacts;
	
	public UnusedContacts() {
		//nothing to do
	}
	
	public UnusedContacts(IResidue residue) {
		super(residue);
	}

	public void setUnusedContacts(int[] values) {
		this.numberOfUnusedContacts = values;
	}

	@Override
	public double[] getValuesForNeighborDescriptors() {
		// the extra last position holds the sum of all contact energies
		double[] energies = Arrays.copyOf(getContactsEnergy(), 15);
		// Arrays.copyOf already pads the extra slot with 0.0, so the sum covers only the 14
		// energies. For example, energies of 1.0 and 2.5 with the rest zero give a total of 3.5.
		energies[energies.length-1] = 0.0d;
		energies[energies.length-1] = Utils.sum(energies);
	
		return energies;
	}

	public double[] getContactsEnergy() {
		ContactType[] cTypes = ContactType.values();
		double[] energies = new double[14];
		
		// values() returns constants in ordinal order, so each energy lands at index i.
		// ContactType needs at least 14 constants, and the counts array must be set and hold 14
		// entries.
		for (int i = 0; i < 14; i++) {
			energies[cTypes[i].ordinal()] = Utils.round(numberOfUnusedContacts[cTypes[i].ordinal()] * cTypes[i].getEnergy(), AbstractFlatFileDescriptorDataSource.decimalPrecision);
		}
		
		return energies;
	}

	private void setContactsEnergy(Double[] energies) {
	}
	
	/**
	 * Unlike getContactsEnergy, this result is not rounded.
	 */
	public Double getContactEnergy(ContactType type) {
		return getNumberOfUnusedContactsByType(type) * type.getEnergy();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(String.format("%s\t%s", getDescriptorID(), getPdbId()));
			
		int[] uncon = getNumberOfUnusedContacts();
		for (int i = 0; i < uncon.length; i++) {
			sb.append(String.format("\t%d", uncon[i]));
		}
			
		double[] energies = getContactsEnergy();
		for (int i = 0; i < energies.length; i++) {
			sb.append(String.format("\t%.3f", energies[i]));
		}

		return sb.toString();		
	}

	@Override
	public double[] getValues() {
		return getContactsEnergy();
	}

	public int[] getNumberOfUnusedContacts() {
		return numberOfUnusedContacts;
	}
	
	public int getNumberOfUnusedContactsByType(ContactType cType) {
		// Throws NullPointerException if no counts have been set yet.
		return this.numberOfUnusedContacts[cType.ordinal()];
	}

	protected void setNumberOfUnusedContacts(int[] numberOfUnusedContacts) {
		this.numberOfUnusedContacts = numberOfUnusedContacts;
	}

	@Override
	public void setValues(double[] values) throws ArrayIndexOutOfBoundsException {
		// An existing array is overwritten in place, including one passed earlier to
		// setUnusedContacts. Values are truncated, e.g. 2.9 becomes 2. Input shorter than 14
		// entries throws ArrayIndexOutOfBoundsException.
		if (this.numberOfUnusedContacts == null) {
			this.numberOfUnusedContacts = new int[14];
		}
		
		for (int i = 0; i < 14; i++) {
			this.numberOfUnusedContacts[i] = (int) values[i];
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		}

		if (!(obj instanceof UnusedContacts)) {
			return false;
		}

		UnusedContacts other = (UnusedContacts) obj;
		
		if (this.residue == null) {
			if (other.getResidue() != null) {
				return false;
			}
		} else if (!residue.equals(other.getResidue())) {
			return false;
		}

		return true;
	}
}
