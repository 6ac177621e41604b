/*
 * Holds a residue's contact counts in two arrays, 14 internal slots and 26 interface slots, where
 * slot i belongs to the ContactType with ordinal i. Energies come from multiplying each count by
 * that type's energy. getValues flattens both arrays into one 40-entry vector with internal counts
 * first, and setValues reads counts back into the arrays. getValuesForNeighborDescriptors returns
 * the internal energies plus their total. Equality depends on the wrapped residue only, not on the
 * counts.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.contacts;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.types.ContactType;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.AbstractFlatFileDescriptorDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.NeighborDescriptorValues;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ResidueDescriptor;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.StructuralTypeDescriptor;
import br.brasanix.cnptia.cbi.sdl.descriptors.types.StructuralType;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import java.util.Arrays;

public class ResidueContacts extends ResidueDescriptor implements StructuralTypeDescriptor<int[]>, NeighborDescriptorValues{
	
	private static final long serialVersionUID = 4184192449748080230L;
	private int[] numOfIntContacts;
	private int[] numOfIfrContacts;
	
	protected ResidueContacts(){}
	
	public ResidueContacts(IResidue residue) {
		super(residue);
		// Arrays are sized here, so slots only exist for ordinals 0-13 (internal) and 0-25
		// (interface).
		this.numOfIntContacts = new int[14];
		this.numOfIfrContacts = new int[26];
		Arrays.fill(this.numOfIntContacts, 0);
		Arrays.fill(this.numOfIfrContacts, 0);
	}
	
	public double[] getInternalContactsEnergy(){
		double[] values = new double[this.numOfIntContacts.length];
		for (int i = 0; i < this.numOfIntContacts.length; i++)
			values[i] = Utils.round(this.numOfIntContacts[i] * ContactType.values()[i].getEnergy(), AbstractFlatFileDescriptorDataSource.decimalPrecision);
		return values;
	}
	
	private void setInternalContactsEnergy(double[] energies){
		
	}
	
	public double[] getInterfaceContactsEnergy(){
		double[] values = new double[this.numOfIfrContacts.length];
		for (int i = 0; i < this.numOfIfrContacts.length; i++)
			values[i] = Utils.round(this.numOfIfrContacts[i] * ContactType.values()[i].getEnergy(), AbstractFlatFileDescriptorDataSource.decimalPrecision);
		return values;
	}
	
	private void setInterfaceContactsEnergy(double[] energies){
		
	}
	
	public double getInternalContactEnergy(ContactType type){
		// An ordinal past the array end yields 0 instead of throwing. Unlike the array versions,
		// this result is not rounded.
		if (type.ordinal() < this.numOfIntContacts.length)
			return this.numOfIntContacts[type.ordinal()] * type.getEnergy();
		return 0;
	}

	public double getInterfaceContactEnergy(ContactType type){
		if (type.ordinal() < this.numOfIfrContacts.length)
			return this.numOfIfrContacts[type.ordinal()] * type.getEnergy();
		return 0;
	}
	
	/**
	 * Returns the live array, so a caller's changes alter this descriptor's counts and energies.
	 */
	public int[] getNumberOfInternalContacts() {
		return numOfIntContacts;
	}

	public int[] getNumberOfInterfaceContacts() {
		return numOfIfrContacts;
	}

	@Override
	public double[] getValues() {
		// Layout: indexes 0-13 hold internal counts and 14-39 hold interface counts, because i
		// keeps counting from 14 in the second loop.
		double[] values = new double[40];
		Arrays.fill(values, 0);
		int i=0;
		for (; i < this.numOfIntContacts.length; i++) 
			values[i] = this.numOfIntContacts[i];
		for(int j=0; j < this.numOfIfrContacts.length; j++, i++)
			values[i] = this.numOfIfrContacts[j];
		return values;
	}

	@Override
	public void setValues(double[] values) throws ArrayIndexOutOfBoundsException {
		// Because j is pre-incremented, reads run from values[1] to values[40], so the input needs
		// at least 41 entries. Fractional parts are truncated by the int cast.
		int j = 0;
		// values[0] is skipped; counts start at index 1
		for (int i = 0; i < 14; i++)
			this.numOfIntContacts[i] = (int) values[++j];
		for (int i = 0; i < 26; i++)
			this.numOfIfrContacts[i] = (int) values[++j];
	}
	
	@Override
	public double[] getValuesForNeighborDescriptors() {
		// copyOf pads one zero slot at the end, so summing the whole array still gives just the
		// internal total. The result has 15 entries, with the total in the last one.
		double[] energies = Arrays.copyOf(getInternalContactsEnergy(), this.numOfIntContacts.length+1);
		energies[energies.length-1] = Utils.sum(energies);
		return energies;
	}
	
	@Override
	public int[] getValues(StructuralType structuralType){
		// ISOLATION selects internal counts; every other value, null included, selects interface
		// counts.
		if (structuralType == StructuralType.ISOLATION)
			return this.numOfIntContacts;
		return this.numOfIfrContacts;
	}
	
	public int[] getNumOfIntContacts() {
		return numOfIntContacts;
	}
	
	protected void setNumOfIntContacts(int[] numOfIntContacts) {
		this.numOfIntContacts = numOfIntContacts;
	}

	public int[] getNumOfIfrContacts() {
		return numOfIfrContacts;
	}
	
	protected void setNumOfIfrContacts(int[] numOfIfrContacts) {
		this.numOfIfrContacts = numOfIfrContacts;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ResidueContacts))
			return false;
		ResidueContacts other = (ResidueContacts) obj;
		// Only the residue is compared, so two descriptors for the same residue are equal even if
		// their counts differ.
		if (residue == null) {
			if (other.getResidue() != null)
				return false;
		} else if (!residue.equals(other.getResidue()))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Row layout, tab-separated: descriptor id, PDB id, the 14 internal and 26 interface
		// counts, then the internal and interface energies with three decimals.
		sb.append(String.format("%s\t%s", getDescriptorID(), getPdbId()));
		for (int i=0; i < this.numOfIntContacts.length; i++)
			sb.append(String.format("\t%d", this.numOfIntContacts[i]));
		for (int i=0; i < this.numOfIfrContacts.length; i++)
			sb.append(String.format("\t%d", this.numOfIfrContacts[i]));
		
		double[] energies = getInternalContactsEnergy();
		for (int i=0; i < energies.length; i++)
			sb.append(String.format("\t%.3f", energies[i]));
		
		energies = getInterfaceContactsEnergy();
		for (int i=0; i < energies.length; i++)
			sb.append(String.format("\t%.3f", energies[i]));
		
		return sb.toString();
	}
}
