package br.brasanix.cnptia.cbi.sdl.descriptors.distances;

import br.brasanix.cnptia.cbi.sdl.core.Chain;
import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.calculators.DescriptorCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * This class represents an Distances calculator. Distances are calculated from
 * an array of points to some specified atoms of each residue. When no points
 * are given, the distances from each atom to the chain's N-terminal,
 * C-terminal and center of gravity are calculated.
 * </p>
 * <p>
 * Usage example: Let's say P is the matrix of points and N the atom name. The distances will
 * be calculated from N to points contained in P and will be organized as:
 * <ul>
 * <li>d(p[0],N<sub>1</sub>), d(p<sub>1</sub>,N<sub>1</sub>), ...,
 * d(p<sub>n</sub>, N<sub>1</sub>), d(p<sub>0</sub>, N<sub>2) ...
 * d(p<sub>n</sub>, N<sub>n</sub>)
 * </ul>
 * </p>
 *
 */
public class DistancesCalculator implements DescriptorCalculator<Distances> {

    /** Logger class to output useful information during the processing. */
    final static Logger logger = LogManager.getFormatterLogger(DistancesCalculator.class.getName());

    /** The coordinates of the points from where the distances will be calculated. */
    private final double[][] xyzPoints;

    /** The atoms names wherein the distances will be calculated */
    private final String[] atomsName;

    /**
     * The constructor method
     *
     * @param xyzPoints All points from where the distances will be calculated
     * @param atomsNames Array of atoms names.
     */
    public DistancesCalculator(double[][] xyzPoints, String[] atomsNames) {
        this.xyzPoints = xyzPoints;
        this.atomsName = atomsNames;
    }

    /**
     * The constructor method
     *
     * @param atomsNames Array of atoms names.
     */
    public DistancesCalculator(String[] atomsNames) {
        // A null point matrix makes the calculator build reference points separately for each
        // chain.
        this(null, atomsNames);
    }

    /**
     * The constructor method
     *
     */
    public DistancesCalculator() {
        // With no arguments, only the "CA" atom is measured and the reference points come from
        // each chain.
        this(null, new String[] { "CA" });
    }

    @Override
    public Descriptors<Distances> calculate(Structure structure, DescriptorProvider provider) throws Exception {
        Descriptors<Distances> descriptors = new DescriptorsSet<Distances>();
        for (Chain chain: structure.getChains())
            descriptors.addAll( calculate(chain, provider) );
        return descriptors;
    }

    private Descriptors<Distances> calculate(Chain chain, DescriptorProvider provider) {
        Descriptors<Distances> descriptors = new DescriptorsSet<Distances>();

        // DNA chains produce no descriptors at all.
        if (!chain.isDNA()) {
            double[][] points;

            // Without explicit points, each chain gets three references in a fixed order:
            // N-terminal atom, C-terminal atom and center of gravity.
            if (xyzPoints == null) {
                double[] cg = chain.getCenterOfGravity();
                IAtom cTerm = chain.getCTerminal();
                IAtom nTerm = chain.getNTerminal();

                points = new double[3][3];
                points[0] = nTerm.getCoords();
                points[1] = cTerm.getCoords();
                points[2] = cg;
            } else {
                // This copies only the outer array, so each point's coordinate array is still
                // shared with the constructor argument.
                points = Arrays.copyOf(xyzPoints, xyzPoints.length);
            }

            for (IResidue residue: chain.getResidues()) {
                Distances d = calculate(residue, points);
                if (d != null) descriptors.add(d);
            }
        }

        return descriptors;
    }

    private Distances calculate(IResidue residue, double[][] points) {
        if (Utils.isAminoAcid(residue.getName())) {
            // Layout is atom-major: the distance from atom i to point j is at index points.length
            // * i + j. For example, 2 atoms and 3 points give 6 values, and atom 1 to point 0 is
            // at index 3.
            double[] distances = new double[atomsName.length * points.length];
            double[] atomsCoords = new double[atomsName.length * 3];
            Arrays.fill(distances, 0d);

            for (int i = 0; i < atomsName.length; ++i) {
                IAtom atom = residue.getAtom(atomsName[i]);

                // A missing atom leaves its distances and coordinates at zero instead of dropping
                // the residue, so every descriptor keeps the same length.
                if (atom == null) {
                    logger.warn(String.format("Can't find atom %s of residue: %s.", atomsName[i], residue.toString()));
                    continue;
                }

                for (int j = 0; j < points.length; ++j)
                    distances[points.length * i + j] = Utils.round(Utils.euclideanDistance(atom.getCoords(), points[j]),
                            3);
                System.arraycopy(atom.getCoords(), 0, atomsCoords, i * 3, 3);
            }
            Distances distance = new Distances(residue);
            distance.setValues(distances);
            distance.setAtomsCoordinates(atomsCoords);
            return distance;
        }
        // Residues that are not amino acids give null, which the chain loop skips.
        return null;
    }
}
