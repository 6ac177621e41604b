/*
 * Keys for structure-wide values in StructureDataDescriptor; TOTAL_ASA is the only one.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.prototypes;

public enum StructureDataDescriptorTypes {

    TOTAL_ASA;

}
