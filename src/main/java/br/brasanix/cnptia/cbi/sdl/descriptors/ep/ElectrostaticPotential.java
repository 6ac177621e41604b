/*
 * Carries one residue's electrostatic potential values: named fields for the CA atom, the LHA
 * atom, the surface, the average and an absolute value, plus a map of per-atom values by name.
 * setEP sends each value to a field or to the map, and setValues and getValues move the five
 * fields as a fixed-order array. Equality depends only on the residue.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.ep;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.NeighborDescriptorValues;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ResidueDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.biojava.nbio.structure.StructureException;

public class ElectrostaticPotential extends ResidueDescriptor implements NeighborDescriptorValues
{

	private static final long serialVersionUID = -140951446395129310L;
	/**
	 * Only the residue constructor creates this map. After the no-argument constructor it stays
	 * null until setEpAtoms is called, so setEP and getEP need that call first.
	 */
	private Map<String,Double> epAtoms;
	private double epAtCA;
	private double epAtLHA;
	private double epAtSurface;
	private double epAverage;
	private double epAbsolute;
	
	
	public ElectrostaticPotential(){
		
	}
		
	public ElectrostaticPotential(IResidue residue){
		super(residue);
		
		this.epAtoms = new HashMap<String,Double>();
	}
	
	
	public double getEpAtCA() {
		return epAtCA;
	}

	public double getEpAtLHA() {
		return epAtLHA;
	}

	public double getEpAtSurface() {
		return epAtSurface;
	}

	public double getEpAverage() {
		return epAverage;
	}

	public double getEpAbsolute() {
		return epAbsolute;
	}

	public Map<String, Double> getEpAtoms() {
		return epAtoms;
	}
	

	protected void setEpAtoms(Map<String, Double> epAtoms) {
		this.epAtoms = epAtoms;
	}
	
	
	/**
	 * Set the ep at the CA atom.
	 * @param epAtCA
	 */
	protected void setEpAtCA(double epAtCA) {
		this.epAtCA = epAtCA;
	}

	protected void setEpAtLHA(double epAtLHA) {
		this.epAtLHA = epAtLHA;
	}

	protected void setEpAtSurface(double epAtSurface) {
		this.epAtSurface = epAtSurface;
	}

	protected void setEpAverage(double epAverage) {
		this.epAverage = epAverage;
	}

	protected void setEpAbsolute(double epAbsolute) {
		this.epAbsolute = epAbsolute;
	}

	/**
	 * Set ep for the atom with given atomName.
	 * @param atomName
	 * @param ep
	 * @throws StructureException
	 */
	public void setEP(String atomName, double ep) throws StructureException {
		// Only "CA" is written both to its field and to the map. "LHA", "Absolute", "Average" and
		// "Surface" go to fields only, so getEP returns 0 for those names unless the map already
		// holds them. Any other name, including a repeated one, replaces its map entry.
		switch (atomName) {
		case "CA":
			this.epAtCA = ep;
			this.epAtoms.put(atomName, ep);
			break;
		case "LHA":
			this.epAtLHA = ep;
			break;
		case "Absolute":
			this.epAbsolute = ep;
			break;
		case "Average":
			this.epAverage = ep;
			break;
		case "Surface":
			this.epAtSurface = ep;
			break;
		default:
			this.epAtoms.put(atomName, ep);
			break;
		}		
	}

	/**
	 * Get ep for the atom with given atomName.
	 * @param atomName
	 * @return the ep of the atom, or 0 if it is not known
	 */
	public double getEP(String atomName) {
		Double ep = epAtoms.get(atomName);
		return ep == null ? 0 : ep.doubleValue();
	}
	
	@Override
	public double[] getValuesForNeighborDescriptors() {
		// Uses the same order as getValues but leaves out the absolute value, so it has four
		// entries.
		return new double[] {getEpAtCA(), getEpAtLHA(), getEpAtSurface(), getEpAverage()};
	}

	@Override
	public double[] getValues() {
		return new double[] {getEpAtCA(), getEpAtLHA(), getEpAtSurface(), getEpAverage(), getEpAbsolute()};
	}

	@Override
	public void setValues(double[] values) throws ArrayIndexOutOfBoundsException 
	{
		// Reads in the order CA, LHA, surface, average, absolute and needs at least five entries;
		// extra entries are ignored. A shorter array throws after the earlier fields are already
		// overwritten. The map is not updated, so getEP("CA") can then differ from getEpAtCA.
		int i = 0;
		this.epAtCA = values[i++];
		this.epAtLHA = values[i++];
		this.epAtSurface = values[i++];
		this.epAverage = values[i++];
		this.epAbsolute = values[i];
	}
	
	/**
	 *  equals
	 *  Two objects of this class are equals if they have the same residue.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ElectrostaticPotential))
			return false;
		ElectrostaticPotential other = (ElectrostaticPotential) obj;
		if (this.residue == null) {
			if (other.getResidue() != null)
				return false;
		} else if (!this.residue.equals(other.getResidue()))
			return false;
		return true;
	}
	
	
	@Override
	public String toString() {
		// Builds one tab-separated line of PDB id, chain id, residue number, insertion code and
		// the five values with three decimals, in the default locale.
		return String.format("%s\t%s\t%d\t%c\t%.3f\t%.3f\t%.3f\t%.3f\t%.3f",this.getPdbId(),
				this.residue.getChainId(), 
				this.residue.getNumber(), 
				this.residue.getInsCode(), 
				this.epAtCA,
				this.epAtLHA,
				this.epAtSurface,
				this.epAverage,
				this.epAbsolute);
	}
	

}
