package br.brasanix.cnptia.cbi.sdl.descriptors.prototypes;

import br.brasanix.cnptia.cbi.sdl.core.Structure;

/**
 * Interface to represent a descriptor for a structure.
 * 
 */
public interface IStructureDescriptor extends Descriptor {
    /**
     * @return structure associated with descriptor
     */
    public Structure getStructure();

    /**
     * Set structure associated with structure descriptor.
     * 
     * @param structure
     */
    public void setStructure(final Structure structure);
}
