package br.brasanix.cnptia.cbi.sdl.descriptors.sidechainorientation;

import br.brasanix.cnptia.cbi.sdl.core.AminoAcid;
import br.brasanix.cnptia.cbi.sdl.core.Chain;
import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.calculators.DescriptorCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;
import br.brasanix.cnptia.cbi.sdl.utils.tree.KdTree;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Calculate a SideChainOrientation descriptor for each residue in a given structure.
 *
 * <p> This implemented version can calculate orientation angles for different (mass weighted)
 * sphere centers and radii, and the average values of those angles (to account for the shape of the
 * spaces defined by such spheres relative to the central amino acid side chain).
 */
public class SideChainOrientationCalculator implements DescriptorCalculator<SideChainOrientation> {
    static final Logger logger = LogManager.getLogger(SideChainOrientationCalculator.class.getName());

    /** Default paramaters for code default usage (but can be configured via the second contructor) */
    protected static final double[] DEFAULT_PROBE_SPHERE_RADIUS = {3, 4, 5, 6, 7};

    /** Radius of the probe sphere used to calculate the neighborhood (internal use) */
    private final double[] probeSphereRadius;

    /**
     * Constructor for code default usage
     *
     * <p> See main describe for further information about the default parameters used along this
     * calculation (they can also be set through the second "configurable" constructur
     * SideChainOrientationCalculator(double[])).
     */
    public SideChainOrientationCalculator() {
        this(DEFAULT_PROBE_SPHERE_RADIUS);
    }

    /**
     * Configurable constructor for SideChainOrientationCalculator
     *
     * @param probeSphereRadius vector of probe sphere radii for the calculation of average angles.
     */
    public SideChainOrientationCalculator(double[] probeSphereRadius) {
        // The array is kept as given, and calculate sorts it in place. This reorders the caller's
        // array, or the shared DEFAULT_PROBE_SPHERE_RADIUS. At least one radius is needed, because
        // the largest radius is read from the last index.
        this.probeSphereRadius = probeSphereRadius;
    }

    /**
     * Calculate a full descriptor of Residue Side Chain Orientation information for a structure.
     *
     * <p> Note! Only calculate this descriptor for amino acids.
     *
     * @throws Exception if could not calculate the descriptor for this structure
     */
    @Override
    public Descriptors<SideChainOrientation> calculate(Structure structure, DescriptorProvider provider)
            throws Exception {
        // Sort the radius
        Arrays.sort(this.probeSphereRadius);
        // The descriptor container
        Descriptors<SideChainOrientation> descriptors = new DescriptorsSet<SideChainOrientation>();

        // Process each chain separately
        for (Chain chain : structure.getChains()) {
            // DNA chains produce no descriptors at all.
            if (chain.isDNA()) {
                // non-DNA descriptors
                continue;
            }

            // Organize all atoms of structure within chain
            KdTree<IAtom> kdtree = new KdTree<IAtom>(3);
            // The tree is built per chain, so neighbors come only from the same chain. It holds
            // every atom of every amino-acid residue, including the residue being described.
            for (IResidue res : chain.getResidues()) {
                if (!Utils.isAminoAcid(res.getName())) {
                    // consider amino acids only
                    continue;
                }
                for (IAtom atm : res.getAtoms()) {
                    // add point based on coordinates
                    kdtree.addPoint(atm.getCoords(), atm);
                }
            }

            // calculate the orientation of the sidechain relative to the protein surface
            for (IResidue residue : chain.getResidues()) {
                // Non-amino-acid residues get no descriptor, not even a placeholder.
                if (!Utils.isAminoAcid(residue.getName())) {
                    // consider amino acids only
                    continue;
                }

                // it should be a CA atom or the residue does not contain an aa (and should be skipped)
                IAtom ca = residue.getAtom("CA");
                // A residue without a CA atom is skipped. The result can therefore hold fewer
                // descriptors than there are amino acids.
                if (ca == null) {
                    logger.warn(String.format("CA atom not found for: %s:%s %s", structure.getPdbId(), chain.getChainId(), residue.toString()));
                    continue;
                }

                // Note! Here we use the biggest radius to avoid re-querying records in the KdTree
                List<IAtom> neighbors =
                        kdtree
                                .findNearestNeighbors(ca.getCoords(), probeSphereRadius[probeSphereRadius.length - 1])
                                .getAll();

                // calculate the center of mass for neighborhood defined by each radius
                // using the average of the position of the protein atoms that surround the residue R
                // the mean of heavy atom neighbors position (using mass as weight) for p sphere
                // relative to the CA atom.
                double[][] neighborsCentroid = new double[this.probeSphereRadius.length][3];
                // Each index holds the sums for the sphere of probeSphereRadius at the same index.
                float[] totalMass = new float[this.probeSphereRadius.length]; // different mass for different neighbors

                for (int i = 0; i < neighbors.size(); i++) {
                    IAtom nb = neighbors.get(i);

                    // check if we are within a given neighborhood for each sphere radius
                    double dist = Utils.euclideanSquaredDistance(ca.getCoords(), nb.getCoords());
                    float mass = nb.getElement().getAtomicMass();

                    // Squared distances are compared, so no square root is needed. Radii are
                    // sorted ascending, so the spheres are nested. An atom at distance 4.5
                    // (squared 20.25) counts for radii 5, 6 and 7 but not 3 or 4. The test is
                    // strict, so an atom at exactly 5 is outside the radius-5 sphere.
                    for (int r = 0; r < this.probeSphereRadius.length; r++) {
                        // only consider atoms within the parameter configured of this method
                        if (dist < probeSphereRadius[r] * probeSphereRadius[r]) {
                            // This accumulates absolute coordinates weighted by atomic mass.
                            neighborsCentroid[r][0] += nb.getX() * mass;
                            neighborsCentroid[r][1] += nb.getY() * mass;
                            neighborsCentroid[r][2] += nb.getZ() * mass;
                            totalMass[r] += mass;
                        }
                    }
                }

                for (int i = 0; i < this.probeSphereRadius.length; i++) {
                    // An empty sphere skips the division, so its centroid stays at (0,0,0).
                    if (totalMass[i] > 0) {
                        neighborsCentroid[i][0] /= totalMass[i];
                        neighborsCentroid[i][1] /= totalMass[i];
                        neighborsCentroid[i][2] /= totalMass[i];
                    }
                }

                // calculate the angle between the probe spheres neighboring
                // atoms (NB) and the centroid of their surrounding neighborhood.
                double[] meanAngle = new double[this.probeSphereRadius.length];
                int[] nbCount = new int[this.probeSphereRadius.length];

                Arrays.fill(meanAngle, 0.0);
                Arrays.fill(nbCount, 0);

                // calculate the mean neighborhood side chain angles
                // relative to the average side chain angle of this neighborhood
                for (int i = 0; i < neighbors.size(); i++) { // iterate each neighbor
                    IAtom nb = neighbors.get(i);
                    // The cast relies on every atom in the tree belonging to an AminoAcid residue.
                    // Only residues that pass isAminoAcid were inserted.
                    IAtom lha = ((AminoAcid) nb.getResidue()).getLHA();
                    // Neighbors are atoms, not residues. A residue with several atoms inside a
                    // sphere adds its side-chain angle once per atom, so the mean is weighted by
                    // atom count.
                    IAtom nbCA = nb.getResidue().getAtom("CA");

                    // collect this neighbor side chain orientation
                    if ((lha == null) || (nbCA == null)) {
                        logger.warn(String.format("No CA/LHA atom found for : %s", nb.getResidue().toString()));
                        continue;
                    }

                    // neighbor side chain direction
                    double[] sideChainDirections = Utils.vectorSub(lha.getCoords(), nbCA.getCoords());

                    // calculate the mean neighborhood side chain angles
                    // relative to the average side chain angle of this neighborhood
                    for (int r = 0; r < this.probeSphereRadius.length; r++) {
                        // neighborhood of this sphere
                        double dist = Utils.euclideanSquaredDistance(ca.getCoords(), nb.getCoords());

                        // This is the same nested-sphere test as in the centroid pass. The
                        // distance does not depend on r.
                        if (dist < probeSphereRadius[r] * probeSphereRadius[r]) {
                            // calculate the angle between the neighbor side chain and the
                            // vector between the neighbor CA and the center of the neighborhood for each sphere
                            double[] centroidDirections = Utils.vectorSub(neighborsCentroid[r], nbCA.getCoords());

                            // for glycine, here the angle between the sidechain and its neighborhood must be
                            // zero
                            double angle;
                            // A glycine neighbor still increments nbCount with an angle of 0, so
                            // it pulls the mean down.
                            if (nbCA.getResidue().getName().equals("GLY")) {
                                angle = 0.0;
                            } else {
                                angle = Utils.angle(centroidDirections, sideChainDirections);
                            }

                            meanAngle[r] += angle;
                            nbCount[r]++;
                        }
                    }
                }

                // For each radius three values are built: this residue's own angle, the mean
                // neighbor angle, and (sum of neighbor angles minus own angle) / count. For
                // example, a sum of 300, an own angle of 60 and a count of 4 give (300 - 60) / 4 =
                // 60.
                double[] angles = new double[this.probeSphereRadius.length];
                double[] nbMeanAngle = new double[this.probeSphereRadius.length];

                Arrays.fill(angles, 0.0);
                Arrays.fill(nbMeanAngle, 0.0);

                // all computed params for all possible probe radiuses
                for (int r = 0; r < this.probeSphereRadius.length; r++) {
                    // side chain angle for this residue
                    try {
                        // A missing LHA leaves angles[r] at 0 with a warning, logged once per
                        // radius. Any exception, including a failed AminoAcid cast, also leaves 0
                        // and logs an error.
                        IAtom lha = ((AminoAcid) residue).getLHA();
                        if (lha == null) {
                            logger.warn(String.format("No CA/LHA atom found for : %s", residue.toString()));
                        } else {
                            // Both vectors start at the CA: towards the centroid and towards the LHA.
                            angles[r] = Utils.angle(Utils.vectorSub(neighborsCentroid[r], ca.getCoords()), Utils.vectorSub(lha.getCoords(), ca.getCoords()));
                        }
                    } catch (Exception ex) {
                        angles[r] = 0.0;
                        logger.error("Could not calculate side chain angle for: " + residue.toString(), ex);
                    }

                    // normalize to avoid any bias introduced by the size of the neighborhood

                    // now we calculate the average of the avg side chain orientation angle for
                    // neighboring
                    // residues (relative to this angle as a reference)
                    if (nbCount[r] > 0) {
                        // avoid empty neighborhood
                        nbMeanAngle[r] = Utils.round((meanAngle[r] - angles[r]) / nbCount[r], 3);
                    }

                    // also normalize the avg side chain orientation angle
                    if (nbCount[r] > 0) {
                        meanAngle[r] /= Utils.round(nbCount[r], 3);
                    }
                    // Rounding happens only after nbMeanAngle has used the unrounded own angle.
                    // meanAngle itself is not rounded.
                    angles[r] = Utils.round(angles[r], 3);
                }

                // now, create the descriptor for this residue
                SideChainOrientation descriptor = new SideChainOrientation(residue);
                // Each array has one entry per radius, so getValues yields 3 × radii values in
                // this order.
                descriptor.setAngles(angles);
                descriptor.setAverageAngles(meanAngle);
                descriptor.setNeighborsAverageAngles(nbMeanAngle);

                // append to the full descriptor set
                descriptors.add(descriptor);
            }
        }
        return descriptors;
    }
}
