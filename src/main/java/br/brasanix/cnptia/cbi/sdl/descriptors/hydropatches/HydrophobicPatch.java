/*
 * Records one atom's membership in a numbered hydrophobic patch, along with the surface area that
 * atom contributes. The patch calculator creates one instance for each atom in each patch.
 * getValues and setValues expose that area as a one-element array. compareTo orders instances by
 * chain id, then patch number, then atom, so atoms of the same chain and patch sort together.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.hydropatches;

import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptor;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.IAtomDescriptor;

import java.io.Serializable;

/**
 * A class representing hydrophobic patches over a atom structure.
 *
 */
public class HydrophobicPatch implements IAtomDescriptor, Serializable
{
	private static final long serialVersionUID = -5006336396771650384L;

	private IAtom atom;

	private int patchID;

	private double area;
	
	protected String id;

	protected HydrophobicPatch()
	{
	}

	public HydrophobicPatch(IAtom atom, int patchID, double area)
	{
		this.atom = atom;
		this.area = area;
		this.patchID = patchID;
		// The id is fixed here as patch number, dash, atom id, so patch 3 on an atom whose id is X
		// gives "3-X". A later setPatchID or setAtom does not rebuild it.
		this.id = patchID +"-"+ atom.getAtomId();
	}

	public HydrophobicPatch(IAtom atom, int patchID)
	{
		this(atom, patchID, 0);
	}

	public void setDescriptorID(String id)
	{
		this.id = id;
	}

	public String getDescriptorID()
	{
		return id;
	}

	public int getPatchID()
	{
		return patchID;
	}

	protected void setPatchID(int patchID)
	{
		this.patchID = patchID;
	}

	public Double getArea()
	{
		return area;
	}

	protected void setArea(double area)
	{
		this.area = area;
	}

	public IAtom getAtom()
	{
		return atom;
	}

	public void setAtom(IAtom atom)
	{
		this.atom = atom;
	}

	public String getPdbId()
	{
		// Walks from atom to residue to chain to structure, so it needs the atom to be attached to
		// a full structure.
		return atom.getResidue().getChain().getStructure().getPdbId();
	}

	private void setPdbId(String pdbId)
	{
	}

	public String toString()
	{
		return String.format("%s\t%s\t%d\t%s\t%.3f",
				getDescriptorID(), atom.getAtomId(), patchID, getPdbId(), area);
	}

	public double[] getValues()
	{
		return new double[]{area};
	}

	public void setValues(double[] values)
	{
		// Only the first element is read, and an empty array throws
		// ArrayIndexOutOfBoundsException.
		area = values[0];
	}

	public int compareTo(Descriptor o)
	{
		if (this == o) return 0;

		if (this.getClass() == o.getClass())
		{
			HydrophobicPatch other = (HydrophobicPatch) o;

			String chainId = getAtom().getResidue().getChainId();
			String otherChainId = other.getAtom().getResidue().getChainId();

			int c = chainId.compareTo(otherChainId);

			if (c == 0)
			{
				// Three-way comparison of patch numbers. For example, patch 2 against patch 5
				// gives -1.
				c = (patchID > other.patchID) ? 1 : ((patchID == other.patchID) ? 0 : -1);
				if (c == 0)
				{
					c = getAtom().compareTo(other.getAtom());
				}
			}

			return c;
		}
		else
		{
			// Descriptors of other classes are ordered by class name, which keeps each class
			// grouped together in a sorted set.
			return getClass().getName().compareTo(o.getClass().getName());
		}
	}
}
