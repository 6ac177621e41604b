package br.brasanix.cnptia.cbi.sdl.descriptors.prototypes;

import br.brasanix.cnptia.cbi.sdl.core.IAtom;

/**
 * Interface to represent a descriptor for an atom.
 * 
 */
public interface IAtomDescriptor extends Descriptor {
   /**
    * @return Atom associated with descriptor
    */
    public IAtom getAtom();
    
    /**
     * Set atom associated with descriptor.
     * @param molecules
     */
    public void setAtom(final IAtom molecules);
}
