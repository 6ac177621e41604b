package br.brasanix.cnptia.cbi.sdl.descriptors.prototypes;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;

/**
 * Interface to represent a descriptor for a residue.
 * 
 */
public interface IResidueDescriptor extends Descriptor{
    /**
     * @return residue associated with descriptor
     */
     public IResidue getResidue();
     
     /**
      * Set residue associated with residue descriptor.
      * 
      * @param residue
      */
     public void setResidue(final IResidue residue);
}
