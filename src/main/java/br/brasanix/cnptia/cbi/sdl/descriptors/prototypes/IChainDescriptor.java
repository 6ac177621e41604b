package br.brasanix.cnptia.cbi.sdl.descriptors.prototypes;

import br.brasanix.cnptia.cbi.sdl.core.Chain;

/**
 * Interface to represent a descriptor for a chain of residues.
 * 
 */
public interface IChainDescriptor extends Descriptor{
    /**
     * @return Chain associated with descriptor
     */
     public Chain getChain();
     
     /**
      * Set chain associated with descriptor.
      * 
      * @param chain
      */
     public void setChain(final Chain chain);
}
