/*
 * Computes a per-residue solvation descriptor for each chain of a structure that Utils.isDNA does
 * not flag. For each chain, per-atom surface areas come from a numerical surface, and atom
 * positions go into a k-d tree. Then each residue sums, over atoms near any of its own atoms
 * within each shell radius, the neighbour's hydration enthalpy times its surface area. Enthalpies
 * come from a static table looked up by residue and atom name, then atom name, then element name.
 * Each shell radius gives one value per residue, rounded to three decimals.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.solvation;

import br.brasanix.cnptia.cbi.sdl.asa.NumericalSurface;
import br.brasanix.cnptia.cbi.sdl.core.Chain;
import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.core.types.EnthalpyOfHydration;
import br.brasanix.cnptia.cbi.sdl.descriptors.calculators.DescriptorCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;
import br.brasanix.cnptia.cbi.sdl.utils.tree.KdTree;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SolvationCalculator implements DescriptorCalculator<Solvation> {
  static final Logger logger = LogManager.getLogger(SolvationCalculator.class.getName());

  /**
   * Default shell radii, in ascending order, used by the no-argument constructor.
   */
  private static final double[] sphereRadius = {3.0,4.0,5.0,6.0,7.0};
  private static final double DEFAULT_PROBE_SPHERE         = 1.4;
  private static final int DEFAULT_TESSELATION             = 4;
  /**
   * Shell radii. calculate sorts this array in place, so the array the caller passed, or the
   * shared default, is reordered. calcEnthalpySolv relies on the last entry being the largest.
   */
  private final double [] radius;
  private final double asaProbeSphereRadii;
  private final int asaTesselationLevel;

  /**
   * Filled once by the static initializer and only read afterwards.
   */
  private static final Map<String, EnthalpyOfHydration> enthalpyMap;

  static{
    enthalpyMap = buildEnthalpyMap();
  }

  public SolvationCalculator() {
    this( sphereRadius, DEFAULT_PROBE_SPHERE, DEFAULT_TESSELATION );
  }

  public SolvationCalculator(double[] radius) {
    this( radius, DEFAULT_PROBE_SPHERE, DEFAULT_TESSELATION );
  }

  /**
   * Keeps a reference to the caller's radii array, not a copy. The probe radius and tessellation
   * level go straight to NumericalSurface.
   */
  public SolvationCalculator(double[] radius, double asaProbeSphereRadii, int asaTesselationLevel) {
    this.radius              = radius;
    this.asaProbeSphereRadii = asaProbeSphereRadii;
    this.asaTesselationLevel = asaTesselationLevel;
  }

  @Override
  public Descriptors<Solvation> calculate(Structure structure, DescriptorProvider provider) throws Exception {
    Descriptors<Solvation> descriptors = new DescriptorsSet<>();

    // The directory name is the current nanoTime. If mkdirs returns false, for example because the
    // path already exists, an IOException is thrown before any chain is processed.
    final File temporaryDir = new File( tmpDir + File.separator + System.nanoTime());
    if (!temporaryDir.mkdirs()) {
      throw new IOException("Could not create temporary directory: "+temporaryDir.getAbsolutePath());
    }

    // Sorting is required because the neighbour search in calcEnthalpySolv uses the last radius as
    // its search distance.
    Arrays.sort(radius);

    for(Chain chain: structure.getChains()){
        if (!Utils.isDNA(chain)){
            // A failure inside one chain is logged and that chain adds nothing. addAll runs only
            // after the whole chain succeeds, so partial results are never added, and the
            // remaining chains still run.
            try {
                IAtom[] atoms = chain.getAtoms(false, true);
                NumericalSurface nsc = new NumericalSurface( atoms, asaProbeSphereRadii, 0.0, asaTesselationLevel, null);
                nsc.calculateSurface();

                // The areas are indexed like atoms, which is why the tree below stores each atom's
                // array index as its payload.
                double [] asas = nsc.getAllSurfaceAreas();

                KdTree<Integer> tree = new KdTree<>(3);
                for (int i=0; i< atoms.length; i++) {
                  IAtom atom = atoms[i];
                  double coords[] = {atom.getX(), atom.getY(), atom.getZ()};
                  tree.addPoint( coords , i);
                }

                descriptors.addAll( calcEnthalpySolv( atoms, tree, asas ) );

            }
            catch (Exception e){
                logger.error("Error calulate Solvation for: "+structure.getPdbId()+" chain: "+chain.getChainId(), e);
            }
        }
    }
    temporaryDir.delete();
    return descriptors;
  }

  /**
   * Walks the atoms in array order and emits one Solvation per run of consecutive atoms sharing a
   * residue. Each entry holds, per shell, the rounded sum of enthalpy times surface area over the
   * distinct neighbours found within that shell of any atom in the run.
   */
  private Descriptors<Solvation> calcEnthalpySolv( IAtom[] atoms, KdTree<Integer> tree, double [] asas) {
    Descriptors<Solvation> descriptors = new DescriptorsSet<>();

    IResidue last = null;
    double [] hsolv = null;
    // Neighbor and radius pairs already counted for the current residue, so each neighbor
    // contributes at most once per radius per residue.
    Set<Integer> neighbors = null;

    for (int atomIndex=0; atomIndex < atoms.length; atomIndex++ ){
      // A residue is closed only when the residue changes between adjacent atoms. A residue whose
      // atoms are not contiguous in the array therefore produces more than one descriptor.
      if (last == null || !atoms[atomIndex].getResidue().equals( last )) {
        if (hsolv != null) {
            for (int radiusIndex = 0; radiusIndex < radius.length; radiusIndex++) {
                hsolv[radiusIndex] = Utils.round(hsolv[radiusIndex], 3);
            }
            Solvation solv = new Solvation(last);
            solv.setSolvation(hsolv);
            descriptors.add(solv);
        }
        // Fresh sums and a fresh de-duplication set for each residue, so a neighbour can count
        // again for the next residue.
        hsolv = new double[radius.length];
        Arrays.fill( hsolv, 0.0 );
        neighbors = new HashSet<>();
      }

      // One query with the largest radius fetches every candidate. The loop below then checks each
      // shell separately.
      List<Integer> neighborList = tree.findNearestNeighbors( atoms[atomIndex].getCoords(), radius[radius.length-1]).getAll();

      for (Integer neighbor: neighborList){
          for (int radiusIndex = 0; radiusIndex < radius.length; radiusIndex++) {
            // Because add runs only when the distance test passes, a neighbour is marked only for
            // shells it lies in. The key neighbor*radius.length+radiusIndex is unique per pair:
            // with 5 radii, neighbour 12 at shell 2 gives 62. Radii are ascending, so an atom 3.5
            // apart from the query atom passes shells 4 through 7 but not 3.
            if (Utils.euclideanSquaredDistance(atoms[atomIndex].getCoords(), atoms[neighbor].getCoords()) <= radius[radiusIndex] * radius[radiusIndex]
                && neighbors.add( neighbor * radius.length + radiusIndex )) {
              try {
                EnthalpyOfHydration enthalpy = getAtomEnthalpy(atoms[neighbor]);
                hsolv[radiusIndex] += enthalpy.enthalpy() * asas[neighbor];
              } catch (Exception ed) {
                logger.warn("No enthalpy find for atom.",ed);
              }
            }
          }
      }
      last = atoms[atomIndex].getResidue();
    }

    // Flushes the final residue, which the change check never reaches. With no atoms, hsolv stays
    // null and an empty set is returned.
    if (hsolv != null) {
        for (int radiusIndex = 0; radiusIndex < radius.length; radiusIndex++) {
            hsolv[radiusIndex] = Utils.round(hsolv[radiusIndex], 3);
        }
        Solvation solv = new Solvation(last);
        solv.setSolvation( hsolv );
        descriptors.add( solv );
    }

    return descriptors;
  }

  /**
   * Tries the most specific key first. For residue LEU, atom CD1 matches LEU:CD1, which is
   * aliphatic. For PHE, CD1 has no residue key and falls back to CD1, which is aromatic. Names
   * with no key fall back to the element's enum name. When all three lookups miss, it throws, and
   * the caller logs a warning and skips that atom.
   */
  private EnthalpyOfHydration getAtomEnthalpy(IAtom atom) throws Exception {
    EnthalpyOfHydration enthalpy = enthalpyMap.get( atom.getResidue().getName() + ":" + atom.getName() );
    if (enthalpy == null){
      enthalpy = enthalpyMap.get( atom.getName() );
    }
    if (enthalpy == null){
      enthalpy = enthalpyMap.get( atom.getElement().name() );
    }
    if (enthalpy == null){
      throw new Exception("No hydration enthalpy exists for atom: " + atom.getResidue().getName() + ":" + atom.getName());
    }
    return enthalpy;
  }

  /**
   * Bare atom names give the general class. Keys of the form RES:NAME override them for particular
   * residues, as the lookup order in getAtomEnthalpy tries those first.
   */
  private static Map<String, EnthalpyOfHydration> buildEnthalpyMap() {
    Map<String, EnthalpyOfHydration> enthalpyMap = new HashMap<>();

    enthalpyMap.put( "H",     EnthalpyOfHydration.HSOLV_HYDROGEN);


    enthalpyMap.put( "CA",     EnthalpyOfHydration.HSOLV_ALIPHATIC);
    enthalpyMap.put( "CB",     EnthalpyOfHydration.HSOLV_ALIPHATIC);
    enthalpyMap.put( "CG",     EnthalpyOfHydration.HSOLV_ALIPHATIC);
    enthalpyMap.put( "CG1",     EnthalpyOfHydration.HSOLV_ALIPHATIC);
    enthalpyMap.put( "CG2",     EnthalpyOfHydration.HSOLV_ALIPHATIC);

    enthalpyMap.put( "CD",     EnthalpyOfHydration.HSOLV_ALIPHATIC);
    enthalpyMap.put( "CE",     EnthalpyOfHydration.HSOLV_ALIPHATIC);
    enthalpyMap.put( "LEU:CD1", EnthalpyOfHydration.HSOLV_ALIPHATIC);
    enthalpyMap.put( "ILE:CD1", EnthalpyOfHydration.HSOLV_ALIPHATIC);
    enthalpyMap.put( "LEU:CD2", EnthalpyOfHydration.HSOLV_ALIPHATIC);
    enthalpyMap.put( "CD1",     EnthalpyOfHydration.HSOLV_AROMATIC);
    enthalpyMap.put( "CD2",     EnthalpyOfHydration.HSOLV_AROMATIC);
    enthalpyMap.put( "CE1",     EnthalpyOfHydration.HSOLV_AROMATIC);
    enthalpyMap.put( "CE2",     EnthalpyOfHydration.HSOLV_AROMATIC);
    enthalpyMap.put( "CE3",     EnthalpyOfHydration.HSOLV_AROMATIC);
    enthalpyMap.put( "CZ",     EnthalpyOfHydration.HSOLV_AROMATIC);
    enthalpyMap.put( "CZ2",     EnthalpyOfHydration.HSOLV_AROMATIC);
    enthalpyMap.put( "CZ3",     EnthalpyOfHydration.HSOLV_AROMATIC);
    enthalpyMap.put( "CH2",     EnthalpyOfHydration.HSOLV_AROMATIC);
    // These residue-qualified CG keys make ring carbons aromatic, while the bare CG key stays
    // aliphatic.
    enthalpyMap.put( "HIS:CG",     EnthalpyOfHydration.HSOLV_AROMATIC);
    enthalpyMap.put( "PHE:CG",     EnthalpyOfHydration.HSOLV_AROMATIC);
    enthalpyMap.put( "TRP:CG",     EnthalpyOfHydration.HSOLV_AROMATIC);
    enthalpyMap.put( "TYR:CG",     EnthalpyOfHydration.HSOLV_AROMATIC);
    enthalpyMap.put( "C",     EnthalpyOfHydration.HSOLV_CARBOXYL_CARBONYL_C);
    // These override the bare aromatic CZ and the aliphatic CG and CD for carboxyl and carbonyl
    // carbons.
    enthalpyMap.put( "ARG:CZ",     EnthalpyOfHydration.HSOLV_CARBOXYL_CARBONYL_C);
    enthalpyMap.put( "ASP:CG",     EnthalpyOfHydration.HSOLV_CARBOXYL_CARBONYL_C);
    enthalpyMap.put( "ASN:CG",     EnthalpyOfHydration.HSOLV_CARBOXYL_CARBONYL_C);
    enthalpyMap.put( "GLU:CD",     EnthalpyOfHydration.HSOLV_CARBOXYL_CARBONYL_C);
    enthalpyMap.put( "GLN:CD",     EnthalpyOfHydration.HSOLV_CARBOXYL_CARBONYL_C);

    enthalpyMap.put( "N",     EnthalpyOfHydration.HSOLV_AMMONIUM);
    enthalpyMap.put( "ND2",     EnthalpyOfHydration.HSOLV_AMIDE_AMINE);
    enthalpyMap.put( "NE",     EnthalpyOfHydration.HSOLV_AMIDE_AMINE);
    enthalpyMap.put( "NE1",     EnthalpyOfHydration.HSOLV_AMIDE_AMINE);
    enthalpyMap.put( "NE2",     EnthalpyOfHydration.HSOLV_AMIDE_AMINE);
    enthalpyMap.put( "NH1",     EnthalpyOfHydration.HSOLV_AMIDE_AMINE);
    enthalpyMap.put( "NH2",     EnthalpyOfHydration.HSOLV_AMIDE_AMINE);
    // Overrides the bare NE2 amide class for histidine only, so GLN:NE2 stays amide.
    enthalpyMap.put( "HIS:NE2",     EnthalpyOfHydration.HSOLV_C_N_AROMATIC_HETCYCLES);
    enthalpyMap.put( "ND1",     EnthalpyOfHydration.HSOLV_C_N_AROMATIC_HETCYCLES);
    enthalpyMap.put( "NZ",     EnthalpyOfHydration.HSOLV_AMMONIUM);

    enthalpyMap.put( "O",     EnthalpyOfHydration.HSOLV_CARBOXILATE);
    // Amide oxygens of ASN and GLN override the bare OD1 and OE1 keys, which map to carboxylate.
    enthalpyMap.put( "ASN:OD1",     EnthalpyOfHydration.HSOLV_CARBOXYL_CARBONYL_O);
    enthalpyMap.put( "GLN:OE1",     EnthalpyOfHydration.HSOLV_CARBOXYL_CARBONYL_O);
    enthalpyMap.put( "OXT",     EnthalpyOfHydration.HSOLV_CARBOXILATE);
    enthalpyMap.put( "OD1",     EnthalpyOfHydration.HSOLV_CARBOXILATE);
    enthalpyMap.put( "OD2",     EnthalpyOfHydration.HSOLV_CARBOXILATE);
    enthalpyMap.put( "OE1",     EnthalpyOfHydration.HSOLV_CARBOXILATE);
    enthalpyMap.put( "OE2",     EnthalpyOfHydration.HSOLV_CARBOXILATE);
    enthalpyMap.put( "OG",     EnthalpyOfHydration.HSOLV_HYDROXYL);
    enthalpyMap.put( "OG1",     EnthalpyOfHydration.HSOLV_HYDROXYL);
    enthalpyMap.put( "OH",     EnthalpyOfHydration.HSOLV_HYDROXYL);

    enthalpyMap.put( "SD",     EnthalpyOfHydration.HSOLV_SULFUR_THIOL);
    enthalpyMap.put( "SG",     EnthalpyOfHydration.HSOLV_SULFUR_THIOL);

    return enthalpyMap;
  }

}
