/*
 * Stores chain-level descriptor values of mixed types for one chain ID, keyed by
 * ChainDataDescriptorTypes. Values go in as Object and are read back either raw or cast through a
 * Class token, such as the constants at the bottom. Equality and hashing depend only on the chain
 * ID, so two instances for the same chain are equal whatever values they hold.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.prototypes;

import java.util.EnumMap;

public class ChainDataDescriptor {
    
    private final EnumMap<ChainDataDescriptorTypes,Object> descriptors;
    private final String  chainID;

    public ChainDataDescriptor(String chainID) {
        this.chainID = chainID;
        this.descriptors  = new EnumMap<ChainDataDescriptorTypes, Object>(ChainDataDescriptorTypes.class);
    }

    /**
     * Returns the live map, so changes made through it show up in this descriptor.
     */
    public EnumMap<ChainDataDescriptorTypes, Object> getDescriptors() {
        return descriptors;
    }

    public Object getDescriptor(ChainDataDescriptorTypes type) {
        return descriptors.get(type);
    }
    
    /**
     * Throws ClassCastException when the stored value is not of clazz; a type with nothing stored
     * returns null.
     */
    public <T> T getDescriptor(ChainDataDescriptorTypes type, Class<T> clazz) {
        return clazz.cast(descriptors.get(type));
    }

    /**
     * Replaces any value already stored for the type and returns the previous one, or null.
     */
    public Object addDescriptor(ChainDataDescriptorTypes type, Object value) {
        return descriptors.put(type, value);
    }

    public boolean hasDescriptorOfType(ChainDataDescriptorTypes type) {
        return descriptors.containsKey(type);
    }

    public String getChainID() {
        return chainID;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((chainID == null) ? 0 : chainID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ChainDataDescriptor other = (ChainDataDescriptor) obj;
        if (chainID == null) {
            if (other.chainID != null)
                return false;
        } else if (!chainID.equals(other.chainID))
            return false;
        return true;
    }

    public void addAllDescriptor(EnumMap<ChainDataDescriptorTypes, Object> chainDescriptors) {
        descriptors.putAll(chainDescriptors);
    }
    
    public static final Class<double[]> distanceClass       = double[].class;
    public static final Class<String> evolPressPhyloTreeClass   = String.class;
    public static final Class<Double> evolPressOthersClass   = Double.class;
    public static final Class<Integer>evolPressNumSeqsClass   = Integer.class;
}
