package br.brasanix.cnptia.cbi.sdl.descriptors.prototypes;

import br.brasanix.cnptia.cbi.sdl.core.IAtom;

/**
 * Interface to represent a descriptor for a pair of atoms.
 * 
 */
public interface IAtomPairDescriptor extends Descriptor{
    /**
     * @return first atom associated with descriptor
     */
     public IAtom getAtom1();
     
     /**
      * Set first atom associated with descriptor.
      * 
      * @param atom
      */
     public void setAtom1(final IAtom atom);

    /**
     * @return second atom associated with descriptor
     */
    public IAtom getAtom2();
    
    /**
     * Set second atom associated with descriptor.
     * 
     * @param atom
     */
    public void setAtom2(final IAtom atom);
}
