/*
 * A Pocket tied to the Structure it was found in, with an id made of the structure's PDB id and
 * the pocket number. Equality uses the structure and the pocket id, and the hash mixes the
 * structure into Pocket's hash. Ordering uses the structure, then ascending pocket id. Other
 * descriptor types are ordered by class name. toString writes one tab-separated row.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.pockets;

import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptor;

public
class ComplexPocket extends Pocket implements IComplexPocket {
	private static final long serialVersionUID = -4874630274045223209L;
	private Structure structure;

	public ComplexPocket() { }

	public
	ComplexPocket(Structure structure, int pocketId) {
		super(pocketId);
		this.structure = structure;
		this.id = structure.getPdbId()+"-"+pocketId;
	}

	@Override
	public
	Structure getStructure() { return this.structure; }

	@Override
	public
	void setStructure(Structure s) { structure = s; }

	@Override
	public
	int hashCode() {
		final int prime = 31;
		// The hash starts from Pocket's hash and adds the structure, so pockets in different
		// structures usually hash apart.
		int result = super.hashCode();
		result = prime * result + ((structure == null) ? 0 : structure.hashCode());
		return result;
	}

	@Override
	public
	boolean equals(Object obj) {
		if (this == obj)
	        return true;

	    if (obj == null)
	        return false;

	    if (!(obj instanceof ComplexPocket))
	        return false;

	    ComplexPocket other = (ComplexPocket)obj;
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
			ComplexPocket other = (ComplexPocket)o;
			// Both pockets need a structure here; when the structures compare equal, the smaller
			// pocket id sorts first.
			int c = this.structure.compareTo(other.structure);
			if (c == 0)
				return this.pocketId > other.pocketId ? 1 : (this.pocketId == other.pocketId ? 0 : -1);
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
		// The columns are PDB id, "COMPLEX", an empty column, pocket id, volume and area to three
		// decimals, and the hasMouth flag.
		return String.format("%s\t%s\t\t%d\t%.3f\t%.3f\t%s", getPdbId(), "COMPLEX", pocketId, volume, area, hasMouth);
	}
}
