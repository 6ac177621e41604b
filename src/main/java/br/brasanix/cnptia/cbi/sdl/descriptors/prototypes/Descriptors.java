package br.brasanix.cnptia.cbi.sdl.descriptors.prototypes;

import java.io.Serializable;
import java.util.List;
import java.util.RandomAccess;
import java.util.Set;

/**
 * This class is used to hold set of molecular descriptors. This class provides
 * methods to access all descriptors added.
 * 
 * The descriptors show be related to same structure.
 * 
 */
public interface Descriptors<E extends Descriptor> extends Set<E>, RandomAccess,
        Cloneable, Serializable {

    /**
     * Add new chain descriptor
     * 
     * @param chainDescriptor
     *            descriptor of chain
     */
    public void addChainDescriptor(ChainDataDescriptor chainDescriptor);

    /**
     * @return list of chain descriptor
     */
    public List<ChainDataDescriptor> getChainDescriptors();

    /**
     * @param chainId
     * @return chain descriptor associated with chain ID
     */
    public ChainDataDescriptor getChainDescriptor(String chainId);

    /**
     * Replace all chain descriptors.
     * 
     * @param chainDescriptors
     *            new chain descriptors
     */
    public void setChainDescriptors(List<ChainDataDescriptor> chainDescriptors);

    /**
     * @param structureDescriptor
     *            descriptor of structure
     */
    public void setStructureDescriptor(StructureDataDescriptor structureDescriptor);

    /**
     * @return the structureDescriptor
     */
    public StructureDataDescriptor getStructureDescriptor();

    /**
     * Method used to return element with maximum value of specific descriptor
     * 
     * @param name
     * @return one or more elements with maximum value for specific descriptor
     */
    public abstract List<? extends E> getMaximumDescriptors(String name);

    /**
     * Method used to return one or more elements with maximum value of multiple
     * descriptors.
     * 
     * 
     * @return one or more elements with maximum value for diverse descriptors
     */
    public abstract List<? extends E> getMaximumDescriptors();

    /**
     * Method used to return one or more elements with minimum value of multiple
     * descriptors. This method iterates over elements to find minimum values.
     * 
     * 
     * @return one or more elements with minimum value for diverse descriptors
     */
    public abstract List<? extends E> getMinimumDescriptors();

    /**
     * Method used to return maximum values of multiple descriptors. This method
     * iterates over elements to find maximum values.
     * 
     * 
     * @return values of descriptors wit maximum values
     */
    public abstract double[] getMaximums(String name);

    /**
     * Method used to return maximum values of multiple descriptors. This method
     * iterates over elements to find maximum values.
     * 
     * 
     * @return values of descriptors wit maximum values
     */
    public abstract double[] getMaximums();

    /**
     * Method used to return one or more elements with minimum value of multiple
     * descriptors. This method iterates over elements to find minimum values.
     * 
     * 
     * @return one or more elements with minimum value for diverse descriptors
     */
    public abstract List<? extends E> getMinimumDescriptors(String name);

    /**
     * Method used to return minimum values of multiple descriptors. This method
     * iterates over elements to find minimum values.
     * 
     * 
     * @return values of descriptors wit minimum values
     */
    public abstract double[] getMinimums(String name);

    /**
     * Method used to return minimum values of multiple descriptors. This method
     * iterates over elements to find minimum values.
     * 
     * 
     * @return values of descriptors wit minimum values
     */
    public abstract double[] getMinimums();

    /**
     * Returns the same element type E, so callers keep typed access to the descriptors.
     */
    public abstract Descriptors<E> unmodifiableDescriptors();

    public abstract E getElement();
}
