package br.brasanix.cnptia.cbi.sdl.descriptors.sidechainorientation;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ResidueDescriptor;

import java.util.Arrays;

/** @see SideChainOrientationCalculator */
public class SideChainOrientation extends ResidueDescriptor {
    private static final long serialVersionUID = -4586283145577139380L;

    private double[] angles;
    private double[] averageAngles;
    private double[] neighborsAverageAngles;

    protected SideChainOrientation() {
        super();
    }

    /**
     * Constructor using the residue object to retrieve residue ID and respective atoms.
     *
     * <p> Note! Fields will not be set after this construction (must be provided through setters!)
     *
     * @param r the Residue containing the relevant information.
     */
    public SideChainOrientation(IResidue r) {
        super(r);
    }

    /**
     * Get a vector of full descriptor values
     *
     * <p> This consists of 3 vectors, one after the other:
     *
     * <p>- different side chain angles + neighbors
     *
     * <p>- different side chain average angles + neighbors
     *
     * <p>- different side chain average neighbors angles + neighbors
     *
     * @return a vector of full descriptor values
     */
    @Override
    public double[] getValues() {
        // All three arrays must be set before this call, because the residue constructor leaves
        // them null. The result has one block per array, for example 15 values for 5 radii.
        int length = angles.length + averageAngles.length + neighborsAverageAngles.length;
        double[] values = new double[length];

        // The block order is angles, then average angles, then neighbor average angles. setValues
        // splits on this same order, so both methods must change together.
        System.arraycopy(angles, 0, values, 0, angles.length);
        System.arraycopy(averageAngles, 0, values, angles.length, averageAngles.length);
        System.arraycopy(
                neighborsAverageAngles,
                0,
                values,
                angles.length + averageAngles.length,
                neighborsAverageAngles.length);

        return values;
    }

    /**
     * Set a vector of full descriptor values
     *
     * <p> This vector must contain 3 vectors, one after the other:
     *
     * <p>- different side chain angles + neighbors
     *
     * <p>- different side chain average angles + neighbors
     *
     * <p>- different side chain average neighbors angles + neighbors
     *
     * @param values the descriptor values
     * @throws ArrayIndexOutOfBoundsException if the vector of values could not be assigned to
     *     descriptor fields.
     */
    @Override
    public void setValues(double[] values) throws ArrayIndexOutOfBoundsException {
        // The input is split into three equal blocks. 15 values give the ranges [0,5), [5,10) and
        // [10,15). If the length is not a multiple of 3, the remainder is dropped: 16 values give
        // three blocks of 5, and the last value is ignored.
        int length = values.length / 3;

        angles = Arrays.copyOfRange(values, 0, length);
        averageAngles = Arrays.copyOfRange(values, length, 2 * length);
        neighborsAverageAngles = Arrays.copyOfRange(values, 2 * length, 3 * length);
    }

    /**
     * Two descriptors are equal if their respective residues are also equal
     *
     * @param obj the other object
     * @return true, if obj is a SideChainOrientation and its residue is equal to the other
     */
    @Override
    public boolean equals(Object obj) {
        // Equality depends only on the residue. Two descriptors with different angle values are
        // equal if their residues are equal.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof SideChainOrientation)) {
            return false;
        }
        SideChainOrientation other = (SideChainOrientation) obj;
        if (residue == null) {
            if (other.getResidue() != null) {
                return false;
            }
        } else if (!residue.equals(other.getResidue())) {
            return false;
        }
        return true;
    }

    /**
     * Get a human readable format of this descriptor
     *
     * @return a human readable description of this descriptor.
     */
    @Override
    public String toString() {
        // Columns are tab separated, with three decimals per value, in the same order as
        // getValues.
        StringBuilder sb = new StringBuilder(String.format("%s\t%s", getDescriptorID(), getPdbId()));

        for (int i = 0; i < angles.length; i++) {
            sb.append(String.format("\t%.3f", angles[i]));
        }
        for (int i = 0; i < averageAngles.length; i++) {
            sb.append(String.format("\t%.3f", averageAngles[i]));
        }
        for (int i = 0; i < neighborsAverageAngles.length; i++) {
            sb.append(String.format("\t%.3f", neighborsAverageAngles[i]));
        }

        return sb.toString();
    }

    /**
     * Set the side chain orientations for this residue
     *
     * @param sideChainAngles the vector of side chain angles for this residue
     */
    protected void setAngles(double[] sideChainAngles) {
        // The array reference is stored without a copy, so later changes to the caller's array
        // show up here. The getters also return the internal arrays.
        this.angles = sideChainAngles;
    }

    /**
     * Set the avg side chain orientations for this residue
     *
     * @param averageAngles the vector of the avg side chain angles for this residue
     */
    protected void setAverageAngles(double[] averageAngles) {
        this.averageAngles = averageAngles;
    }

    /**
     * Set the avg side chain orientations for the neighbors of this residue
     *
     * @param nbAverageAngles the vector of the avg side chain angles for the neighbors of
     *     this residue
     */
    protected void setNeighborsAverageAngles(double[] nbAverageAngles) {
        this.neighborsAverageAngles = nbAverageAngles;
    }

    protected double[] getAngles() {
        return angles;
    }

    protected double[] getNeighborsAverageAngles() {
        return neighborsAverageAngles;
    }

    public double[] getAverageAngles() {
        return averageAngles;
    }
}
