/*
 * Holds structure-wide descriptor values of mixed types, keyed by StructureDataDescriptorTypes, as
 * the counterpart of the per-chain ChainDataDescriptor. Values are stored as Object with no typed
 * getter, so callers cast what they read. Adding a type again, directly or through
 * addAllDescriptors, overwrites the earlier value.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.prototypes;

import java.util.EnumMap;

public class StructureDataDescriptor {

    private final EnumMap<StructureDataDescriptorTypes,Object> descriptors;
    
    public StructureDataDescriptor() {
        this.descriptors  = new EnumMap<StructureDataDescriptorTypes, Object>(StructureDataDescriptorTypes.class);
    }
    
    public EnumMap<StructureDataDescriptorTypes, Object> getDescriptors() {
        return descriptors;
    }
    
    public Object getDescriptor(StructureDataDescriptorTypes type) {
        return descriptors.get(type);
    }
    
    public Object addDescriptor(StructureDataDescriptorTypes type, Object value) {
        return descriptors.put(type, value);
    }

    public boolean hasDescriptorOfType(StructureDataDescriptorTypes type) {
        return descriptors.containsKey(type);
    }

    public void addAllDescriptors(EnumMap<StructureDataDescriptorTypes, Object> strucDescriptors) {
        descriptors.putAll(strucDescriptors);
    }

}
