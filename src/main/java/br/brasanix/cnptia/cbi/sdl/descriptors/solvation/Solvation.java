package br.brasanix.cnptia.cbi.sdl.descriptors.solvation;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.NeighborDescriptorValues;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ResidueDescriptor;

public class Solvation extends ResidueDescriptor implements NeighborDescriptorValues {
    private static final long serialVersionUID = -4824584858074543139L;
    /**
     * This one array backs both getValues and getValuesForNeighborDescriptors, so the neighbor
     * values are the full values.
     */
    private double[] solvation;

    public Solvation() {
        super();
    }

    public Solvation(IResidue r) {
        super(r);
    }

    /**
     * Get the descriptor values which summary (average) can be calculated together with values from
     * neighbors.
     *
     * <p> Note! This is usually a sub-listing of the main calculated values (used for statistical
     * comparison with neighbors).
     *
     * @return a vector of descriptor values
     */
    @Override
    public double[] getValuesForNeighborDescriptors() {
        // This is the same internal array that getValues returns, with no copy.
        return solvation;
    }

    public void setSolvation(double[] solv) {
        this.solvation = solv;
    }

    @Override
    public void setValues(double[] values) throws ArrayIndexOutOfBoundsException {
        // Values are stored by reference, with no copy and no length check.
        this.setSolvation(values);
    }

    /**
     * Get a human-readable format of this descriptor.
     *
     * @return the descriptor information as a string.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.format("%s\t%s", this.getDescriptorID(), this.getPdbId()));

        // This fails with a NullPointerException if no values were set after the residue
        // constructor.
        for (double v : solvation) {
            sb.append(String.format("\t%.3f", v));
        }

        return sb.toString();
    }

    /**
     * Get a vector of full descriptor values.
     *
     * @return a vector of full descriptor values
     */
    @Override
    public double[] getValues() {
        return this.solvation;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality depends only on the residue, not on the solvation values.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Solvation)) {
            return false;
        }
        Solvation other = (Solvation) obj;
        if (residue == null) {
            if (other.getResidue() != null) {
                return false;
            }
        } else if (!residue.equals(other.getResidue())) {
            return false;
        }
        return true;
    }
}
