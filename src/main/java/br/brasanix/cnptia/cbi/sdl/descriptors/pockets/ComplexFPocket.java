/*
 * An FPocket tied to the Structure it was found in. Its id joins the structure's PDB id and the
 * pocket number. Equality uses the structure and the pocket id, and ordering uses the structure
 * first, then the pocket id. Other descriptor types are ordered by class name.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.pockets;

import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptor;

public
class ComplexFPocket extends FPocket implements IComplexPocket {
	private static final long serialVersionUID = 1951887605164863945L;
	private Structure structure;

	public
	ComplexFPocket() { }

	public
	ComplexFPocket(Structure structure, int pocketId) {
		super(pocketId);
		this.structure = structure;
		// For example, PDB id "1ABC" and pocket 3 give the id "1ABC-3".
		this.id = structure.getPdbId()+"-"+pocketId;
	}

	@Override
	public
	Structure getStructure() { return this.structure; }

	@Override
	public
	void setStructure(Structure structure) { this.structure = structure; }

	@Override
	public
	boolean equals(Object obj) {
		if (this == obj)
	        return true;

	    if (obj == null)
	        return false;

	    if (!(obj instanceof ComplexFPocket))
	        return false;

	    ComplexFPocket other = (ComplexFPocket)obj;
	    if (this.structure == null) {
	    	if (other.getStructure() != null)
	    	    return false;
	    } else if (!this.structure.equals(other.getStructure()))
	        return false;

	    if (this.pocketId != other.getPocketId())
	    	return false;

	    return true;
	}

	@Override
	public 
	int compareTo(Descriptor o) {
		if (this.getClass() == o.getClass()) {
			ComplexFPocket other = (ComplexFPocket)o;
			// Both pockets must have a structure set here, because the structure's compareTo is
			// called on this one directly.
			int c = this.structure.compareTo(other.structure);
			if (c == 0)
				return this.pocketId < other.pocketId ? -1 : (this.pocketId == other.pocketId ? 0 : 1);
			return c;
		}
		
		return this.getClass().getName().compareTo(o.getClass().getName());
	}

	@Override
	public
	String getPdbId() {
		return this.structure.getPdbId();
	}

	@Override
	public
	String toString() {
		// The row holds the PDB id, the tag "COMPLEX", an empty column and then FPocket's own
		// text.
		return String.format("%s\t%s\t\t%s", getPdbId(), "COMPLEX", super.toString());
	}
}
