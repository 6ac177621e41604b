/*
 * Holds one PROSITE pattern hit for a single residue, as built by the scan calculator; the residue
 * comes from ResidueDescriptor and the pattern text is kept alongside it. Equality looks at the
 * residue alone, which matches the residue-based hash code inherited from the parent. toString
 * renders a tab-separated line of chain ID, residue number and pattern.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.prosite;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ResidueDescriptor;

/**
 * Class to represent PS_SCAN Prosite tool calculation.
 */
public class Prosite extends ResidueDescriptor {
    private static final long serialVersionUID = -3720720750050542769L;
    private String    prosite;

    public Prosite(IResidue residue, String prosite) {
        super(residue);
        this.prosite = prosite;
    }

    @Override
    public double[] getValues() {
        return null;
    }
    
    /**
     * Method not implemented for this descriptor
     */
    @Override
    public void setValues(double[] values) throws ArrayIndexOutOfBoundsException {}

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Prosite))
            return false;
        Prosite other = (Prosite) obj;
        if (residue == null) {
            if (other.getResidue() != null)
                return false;
        } else if (!residue.equals(other.getResidue()))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Needs a non-null residue; for example, pattern P on residue 42 of chain A prints
        // "A\t42\tP".
        return String.format("%s\t%d\t%s", residue.getChainId(), residue.getNumber(), prosite);
    }
    
    public String getProsite() {
        return prosite;
    }

    public void setProsite(String prosite) {
        this.prosite = prosite;
    }
}
