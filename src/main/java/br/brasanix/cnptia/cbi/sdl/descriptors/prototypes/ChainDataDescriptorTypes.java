package br.brasanix.cnptia.cbi.sdl.descriptors.prototypes;

/**
 * Keys for chain-level values in ChainDataDescriptor; each constant holds at most one value per
 * chain.
 */
public enum ChainDataDescriptorTypes {
    
    EVOLPRESS_PHYLOTREE,
    EVOLPRESS_LIKELIHOOD,
    EVOLPRESS_ALPHA,
    EVOLPRESS_NUMBER_OF_SEQUENCES,
    
    TOTAL_ASA,
    
    C_TERMINAL_XYZ,
    N_TERMINAL_XYZ,
    CG_TERMINAL_XYZ,
    
    HYDRO_PATCH_AREA,
    
    PROSITE_PATTERN
}
