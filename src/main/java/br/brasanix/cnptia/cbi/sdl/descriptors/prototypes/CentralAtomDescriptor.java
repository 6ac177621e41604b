package br.brasanix.cnptia.cbi.sdl.descriptors.prototypes;

import br.brasanix.cnptia.cbi.sdl.descriptors.types.CentralAtomType;

/**
 * Interface to represent a descriptor for a central atom.
 */
public interface CentralAtomDescriptor<T> {
    /**
     * Retrieve values for central atom descriptor
     * 
     * @param type of descriptor to be retrieved
     * @return Values for specified central atom descriptor
     */
    public abstract T getValues(CentralAtomType type);
}
