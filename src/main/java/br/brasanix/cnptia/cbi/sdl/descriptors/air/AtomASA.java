/*
 * Stores the solvent-accessible surface area values computed for one atom. The values array is the
 * descriptor's payload: getValues and setValues pass straight through to it. Identity rests only
 * on the atom. Equality, hashing and ordering ignore the values entirely.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.air;

import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptor;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.IAtomDescriptor;

public class AtomASA implements IAtomDescriptor {
	private static final long serialVersionUID = 3207132044632395812L;
	private String descriptorID;
	private IAtom atom;
	private double[] asas;
	
	public AtomASA() {
	}
	
	public AtomASA(IAtom atom) {
		this.atom = atom;
		// The descriptor ID starts as the atom's ID. The no-arg constructor leaves the atom null,
		// so getPdbId and toString throw NullPointerException until setAtom is called.
		this.descriptorID = atom.getAtomId();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Descriptor o) {
		if(this == o) return 0;
		else if(getClass() != o.getClass()) return getClass().getSimpleName().compareTo(o.getClass().getSimpleName());
		return atom.compareTo(((AtomASA)o).getAtom());
	}
	
	@Override
	public String getDescriptorID() {
		return descriptorID;
	}
	
	@Override
	public void setDescriptorID(String id) {
		this.descriptorID = id;
	}
	
	/* (non-Javadoc)
	 * @see br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptor#getPdbId()
	 */
	@Override
	public String getPdbId() {
		return atom.getResidue().getChain().getStructure().getPdbId();
	}
	
	/* (non-Javadoc)
	 * @see br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptor#getValues()
	 */
	@Override
	public double[] getValues() {
		// Returns the stored array itself, so a caller's edits change this descriptor.
		return getAsas();
	}
	
	/* (non-Javadoc)
	 * @see br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptor#setValues(double[])
	 */
	@Override
	public void setValues(double[] values) {
		setAsas(values);
	}
	
	private void setPdbId(String pdbId) {
		
	}
	
	public void setAsas(double[] asas) {
		this.asas = asas;
	}
	
	public double[] getAsas() {
		return asas;
	}	
	
	/* (non-Javadoc)
	 * @see br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.IAtomDescriptor#getAtom()
	 */
	@Override
	public IAtom getAtom() {
		return atom;
	}
	
	@Override
	public void setAtom(IAtom atom) {
		this.atom = atom;
		
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(String.format("%s\t%s", atom.getAtomId(), getPdbId()));
		// The values must be set first, because a null array throws here. For two values the
		// output is "atomId\tpdbId\t1.2345\t0.5000".
		for(int i = 0; i < asas.length; i++) {
			sb.append(String.format("\t%.4f", asas[i]));
		}
		return sb.toString();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the atom is hashed, matching equals, so two descriptors for one atom with different
		// values collide and compare equal.
		result = prime * result + ((atom == null) ? 0 : atom.hashCode());
		return result;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// instanceof also accepts subclasses, whereas compareTo requires the exact class.
		if (!(obj instanceof AtomASA))
			return false;
		AtomASA other = (AtomASA) obj;
		if (atom == null) {
			if (other.atom != null)
				return false;
		} else
			if (!atom.equals(other.atom))
				return false;
		return true;
	}
}
