package br.brasanix.cnptia.cbi.sdl.descriptors.prototypes;

import br.brasanix.cnptia.cbi.sdl.descriptors.types.StructuralType;

/**
 * Values are returned per structural type, and each implementation chooses T.
 */
public interface StructuralTypeDescriptor<T> {
    /**
     * @param type structural type of values to be retrieved
     * @return values for specified structural type
     */
    public abstract  T getValues(StructuralType type);
}
