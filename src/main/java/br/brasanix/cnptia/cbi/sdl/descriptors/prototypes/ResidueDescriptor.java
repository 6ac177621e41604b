/*
 * Base for descriptors attached to one residue. It stores the residue and an ID taken from it,
 * orders and hashes descriptors by residue, and derives the PDB ID by walking from residue to
 * chain to structure.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.prototypes;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;

public abstract class ResidueDescriptor implements IResidueDescriptor {

    private static final long serialVersionUID = -4866991669246858610L;
    
    protected IResidue residue;
    
    protected String id;
    
    /**
     * The residue must be non-null because its ID is read at once; the no-argument constructor
     * leaves both fields null.
     */
    public ResidueDescriptor(IResidue residue) {
        this.residue = residue;
        id = residue.getResidueId();
    }
    
    public ResidueDescriptor () {
    }
    
    @Override
    public IResidue getResidue() {
        return residue;
    }
    
    @Override
    public void setDescriptorID(String id) {
        this.id = id;
    }

    @Override
    public String getDescriptorID() {
        return id;
    }

    @Override
    public void setResidue(IResidue residue) {
        this.residue = residue;
    }

    @Override
    public int compareTo(Descriptor o) {
        if (this == o)
            return 0;
        if (this.getClass() == o.getClass()) {
            ResidueDescriptor other = (ResidueDescriptor) o;
            return residue.compareTo(other.residue);
        }
        // Descriptors of different classes order by class name, so a sorted collection keeps each
        // kind together, with each group in residue order.
        return getClass().getName().compareTo(o.getClass().getName());
    }

    @Override
    public abstract void setValues(double[] values) throws ArrayIndexOutOfBoundsException;

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((residue == null) ? 0 : residue.hashCode());
        return result;
    }

    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract String toString();
    
    @Override
    public String getPdbId() {
        // Throws NullPointerException if the residue, its chain or its structure is unset.
        return getResidue().getChain().getStructure().getPdbId();
    }

    @SuppressWarnings("unused")
    private void setPdbId(String pdbId) {
      // the PDB id is derived from the residue, so nothing is stored here
    }
}
