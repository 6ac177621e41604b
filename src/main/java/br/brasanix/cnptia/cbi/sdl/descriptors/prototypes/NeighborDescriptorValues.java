package br.brasanix.cnptia.cbi.sdl.descriptors.prototypes;

/**
 * Extends IResidueDescriptor, so every implementation is tied to one residue.
 */
public interface NeighborDescriptorValues extends IResidueDescriptor {
    
    /**
     * Get descriptor values for neighborhood the one this descriptor is applied.
     * @return all necessary values to plot neighborhood descriptor values in descriptors.
     */
    double[] getValuesForNeighborDescriptors();

}
