package br.brasanix.cnptia.cbi.sdl.descriptors.prototypes;

import java.io.Serializable;

/**
 * 
 * This representation the abstraction of molecular descriptor.
 * 
 * The molecular descriptor is calculated from molecular structure.
 * 
 * These descriptors are defined from structure data.
 * 
 * Although Descriptor class does not enforce this, descriptor values should be
 * numerical values.
 * 
 * Molecular structure can be molecule or set of molecules. Molecules can be
 * atoms, amino acids and nucleotides.
 * 
 * All descriptors must have unique names for their kind of descriptors.
 * 
 * Each descriptor kind should have hash code based on their properties and
 * unique names. If they have hash codes ones on creation it easies use the
 * hash-based collections and hash tables. This definition of descriptor applies
 * the requirement for hash code.
 * 
 * Most descriptors are spatially extended entities. So that spatial information
 * is needed. Spatial information is part of descriptor type. This should give
 * related molecular information and used to group similar descriptors.
 * 
 * All descriptors must implement toString() and equals() methods. The
 * comparison, equality and hash code must based on the instance attributes that
 * represents instance values of descriptor.
 * 
 */
public interface Descriptor extends Comparable<Descriptor>, Serializable{
    
    /**
     * Text written for a missing value: a backslash followed by N.
     */
    String NULL = "\\N";
    
    public abstract String toString();

    public abstract String getDescriptorID();
    
    public abstract void setDescriptorID(String id);
    
    /**
     * This is the PDB id of the structure the descriptor belongs to.
     */
    public abstract String getPdbId();
    
    /**
     * @return values of descriptor.
     */
    public abstract double[] getValues();
    
    /**
     * Set the value(s) of the descriptor
     * @param values of descriptor
     */
    public abstract void setValues(double[] values);
    
    /**
     * The argument may be a descriptor of any class, so implementations must also order across
     * descriptor kinds.
     */
    @Override
    public abstract int compareTo(Descriptor o);
    
    /**
     * Generate unique hash code based on instance properties. 
     * @return hash code of descriptor
     */
    public abstract int hashCode();
    
    /**
     * Implementations compare the same properties that hashCode uses, so equal descriptors hash
     * alike.
     */
    public abstract boolean equals(Object obj);
}
