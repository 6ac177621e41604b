package br.brasanix.cnptia.cbi.sdl.descriptors.rotamer;

import br.brasanix.cnptia.cbi.sdl.core.AminoAcid;
import br.brasanix.cnptia.cbi.sdl.core.Chain;
import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.core.types.AminoAcidType;
import br.brasanix.cnptia.cbi.sdl.descriptors.calculators.DescriptorCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.utils.RamachandranPlot;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.biojava.nbio.structure.StructureException;

public class RotamerCalculator implements DescriptorCalculator<Rotamer> {

  final static Logger logger = LogManager.getLogger(RotamerCalculator.class.getName());

  private final RotamerLibrary rotLib;

  public RotamerCalculator(RotamerLibrary rotLib) {
    this.rotLib = rotLib;
  }

  /**
   * Create a new {@link RotamerCalculator} from a rotamer file. Assumes a
   * "Lovell  Penultimate" rotamer library file.
   *
   * @param rotamerFile
   */
  public RotamerCalculator(String rotamerFile) {
    rotLib = new LovellPenultimateRotamerLibrary(new File(rotamerFile));
  }

  @Override
  public Descriptors<Rotamer> calculate(Structure structure, DescriptorProvider provider) throws Exception {

    Descriptors<Rotamer> descriptors = new DescriptorsSet<>();

    for (Chain chain : structure.getChains()) {
      // Skip DNA chains
      if (chain.isDNA()) {
        continue;
      }

      // Sort residues
      List<IResidue> residues = chain.getResidues(AminoAcid.class);
      // Sorting must come before the loop because phi and psi take the neighbours at i-1 and i+1
      // from this order.
      Collections.sort(residues);
      for (int i = 0; i < residues.size(); i++) {
        IResidue residue = residues.get(i);

        // Only consider standard aminoacids
        if (!Utils.isAminoAcid(residue.getName())) {
          continue;
        }

        // Create rotamer object
        Rotamer rot = new Rotamer(residue);

        // Both angles stay 0 for the first and last residue and whenever a neighbour is not
        // connected, so the region lookup then uses the point (0, 0).
        double phi = 0;
        double psi = 0;
        float[] chiVals = new float[4];

        // Phi
        if (i > 0) {
          try {
            phi = getPhi((AminoAcid) residues.get(i - 1), (AminoAcid) residue);
          } catch (Exception e) {
            logger.warn("Could not calculate Phi angle for: " + residue.toString(), e);
          }
        }

        // Psi
        if (i < (residues.size() - 1)) {
          try {
            psi = getPsi((AminoAcid) residue, (AminoAcid) residues.get(i + 1));
          } catch (Exception e) {
            logger.warn("Could not calculate Psi angle for: " + residue.toString(), e);
          }
        }

        rot.setPhi(phi);
        rot.setPsi(psi);

        // Cacutate CHI angles
        try {
          // Overwrites the float[4] above; the result has 1 to 4 entries depending on type, or is
          // null for GLY, ALA and unknown types.
          chiVals = calculteChiAngles(residue);
        } catch (Exception e) {
          logger.warn("Can't calcutate CHI torsion angles for residue " + residue.toString(), e);
          // Null here leaves the chi angles unset and is also what the library lookup receives.
          chiVals = null;
        }

        // Set CHI angles
        if (chiVals != null) {
          // Pads to four values: a SER result {chi1} becomes {chi1, 0, 0, 0}.
          double[] angles = new double[4];
          int l = 0;
          for (; l < chiVals.length; l++) {
            angles[l] = chiVals[l];
          }
          for (; l < angles.length; l++) {
            angles[l] = 0.0;
          }
          rot.setChiAngles(angles);
        }

        // Calculate region
        RamachandranPolygon region = getRamachandranRegion(phi, psi);
        rot.setRegion(region);

        // Get residue type and store into rotamer object
        RotamerLibrary.RotamerInfo info = null;

        try {
          AminoAcidType type = AminoAcidType.getByName(residue.getName());
          info = rotLib.getRotamer(type, chiVals);
        } catch (Exception e) {
          logger.warn("Can not get rotamer info for residue: " + residue.toString(), e);
        }

        if (info != null) {
          rot.setRotamer(info.rotamerId);
          rot.setRotamerName(info.rotamerName);
        } else {
          rot.setRotamer(-1);
          rot.setRotamerName("none");
        }

        // Append rotamer information
        descriptors.add(rot);
      } // for residues

    } // for chains

    return descriptors;
  }

  /**
   * Find CHI torsion angles for a residue Method is AminoAcid specific. Throws
   * Exception if some atom is missing (e.g. if calculating CHI1 using OG and
   * OG1 atoms is missing)
   *
   * @param residue
   * @return Chi torsion angles for this residue (or null if no CHI available)
   * @throws Exception
   *
   */
  private float[] calculteChiAngles(IResidue residue) throws Exception {

    // Get amino acid type
    AminoAcidType type = AminoAcidType.getByName(residue.getName());

    // The number of angles per type must match what the rotamer library expects for that type.
    switch (type) {
      case GLY:
      case ALA:
        return null;

      case CYS:
      case SER:
      case THR:
      case VAL:
        // 1 CHI
        float[] angles = new float[1];
        angles[0] = (float) getChi1(residue, type);
        return angles;

      case ASN:
      case ASP:
      case HIS:
      case ILE:
      case LEU:
      case PHE:
      case PRO:
      case TRP:
      case TYR:
        // 2 CHIs
        angles = new float[2];
        angles[0] = (float) getChi1(residue, type);
        angles[1] = (float) getChi2(residue, type);
        return angles;

      case GLN:
      case GLU:
      case MET:
        // 3 CHIs
        angles = new float[3];
        angles[0] = (float) getChi1(residue, type);
        angles[1] = (float) getChi2(residue, type);
        angles[2] = (float) getChi3(residue, type);
        return angles;

      case ARG:
      case LYS:
        // 4 CHIs
        angles = new float[4];
        angles[0] = (float) getChi1(residue, type);
        angles[1] = (float) getChi2(residue, type);
        angles[2] = (float) getChi3(residue, type);
        angles[3] = (float) getChi4(residue, type);
        return angles;

      default:
        return null;
    }
  }

  /**
   * Returns the first polygon in enum order that contains the point, so overlapping regions
   * resolve by declaration order; null if none match.
   */
  private RamachandranPolygon getRamachandranRegion(double phi, double psi) {
    for (RamachandranPolygon region : RamachandranPolygon.values()) {
      if (region.polygon().contains(phi, psi)) {
        return region;
      }
    }

    return null;
  }

  /**
   * Find CHI1 angle in an amino acid. This method depends on the type of
   * amino acid
   *
   * @param residue
   * @return CHI1 angle in this Amino Acid
   */
  public static double getChi1(IResidue residue, AminoAcidType type) throws Exception {
    try {
      IAtom atom;

      // The fourth atom is the residue's gamma position; VAL and ILE use CG1, and every type not
      // listed falls back to CG.
      switch (type) {
        case ALA:
        case GLY:
          return 0.0;

        case CYS:
          atom = residue.getAtom("SG");
          break;

        case SER:
          atom = residue.getAtom("OG");
          break;

        case THR:
          atom = residue.getAtom("OG1");
          break;

        case VAL:
        case ILE:
          atom = residue.getAtom("CG1");
          break;

        default:
          atom = residue.getAtom("CG");
          break;
      }

      IAtom n = residue.getAtom("N");
      IAtom ca = residue.getAtom("CA");
      IAtom cb = residue.getAtom("CB");

      return torsionAngle(n, ca, cb, atom);
    } catch (StructureException e) {
      throw e;
    }
  }

  /**
   * Find CHI2 angle in an amino acid. This method depends on the type of
   * amino acid
   *
   * @param residue
   * @return CHI2 angle in this Amino Acid
   */
  public static final double getChi2(IResidue residue, AminoAcidType type) throws Exception {
    IAtom atom;

    switch (type) {
      case ASN:
      case ASP:
        atom = residue.getAtom("OD1");
        break;

      case HIS:
        atom = residue.getAtom("ND1");
        break;

      case ILE:
      case LEU:
      case PHE:
      case TRP:
      case TYR:
        atom = residue.getAtom("CD1");
        break;

      case PRO:
      case GLN:
      case GLU:
      case ARG:
      case LYS:
        atom = residue.getAtom("CD");
        break;

      case MET:
        atom = residue.getAtom("SD");
        break;
      default:
        return 0.0;
    }

    IAtom ca = residue.getAtom("CA");
    IAtom cb = residue.getAtom("CB");
    IAtom cg;

    // ILE's gamma atom is CG1, so chi2 runs CA-CB-CG1-CD1 for it and CA-CB-CG-x for the rest.
    if (type == AminoAcidType.ILE) {
      cg = residue.getAtom("CG1");
    } else {
      cg = residue.getAtom("CG");
    }

    return torsionAngle(ca, cb, cg, atom);
  }

  /**
   * Find CHI3 angle in an amino acid. This method depends on the type of
   * amino acid
   *
   * @param residue
   * @return CHI3 angle in this Amino Acid
   */
  public static final double getChi3(IResidue residue, AminoAcidType type) throws Exception {
    IAtom atom;

    switch (type) {
      case GLN:
      case GLU:
        atom = residue.getAtom("OE1");
        break;

      case MET:
      case LYS:
        atom = residue.getAtom("CE");
        break;

      case ARG:
        atom = residue.getAtom("NE");
        break;

      default:
        return 0.0;
    }

    // MET's third side-chain atom is SD, not CD, so chi3 runs CB-CG-SD-CE for it.
    IAtom cd = (type == AminoAcidType.MET) ? residue.getAtom("SD") : residue.getAtom("CD");
    IAtom cb = residue.getAtom("CB");
    IAtom cg = residue.getAtom("CG");

    return torsionAngle(cb, cg, cd, atom);
  }

  /**
   * Find CHI4 angle in an amino acid. This method depends on the type of
   * amino acid
   *
   * @param residue
   * @return CHI4 angle in this Amino Acid
   */
  public static final double getChi4(IResidue residue, AminoAcidType type) throws Exception {
    IAtom atom1, atom2;

    switch (type) {
      case ARG:
        atom1 = residue.getAtom("NE");
        atom2 = residue.getAtom("CZ");
        break;

      case LYS:
        atom1 = residue.getAtom("CE");
        atom2 = residue.getAtom("NZ");
        break;
      default:
        return 0.0;
    }

    IAtom cg = residue.getAtom("CG");
    IAtom cd = residue.getAtom("CD");

    // Chi4 uses CG-CD-NE-CZ for ARG and CG-CD-CE-NZ for LYS.
    return torsionAngle(cg, cd, atom1, atom2);
  }

  /**
   * Return the torsion angle in 4 atoms
   *
   * @param a
   * @param b
   * @param c
   * @param d
   * @return Torsion angle
   * @throws Exception
   */
  public static final double torsionAngle(IAtom a, IAtom b, IAtom c, IAtom d) throws Exception {
    // A missing atom yields 0.0 instead of an error, so a torsion of 0.0 can mean either a true
    // eclipsed angle or an absent atom.
    if ((a == null) || (b == null) || (c == null) || (d == null)) {
      return 0.0;
    }

    double[] ab = Utils.vectorSub(a.getCoords(), b.getCoords());
    double[] cb = Utils.vectorSub(c.getCoords(), b.getCoords());

    double[] bc = Utils.vectorSub(b.getCoords(), c.getCoords());
    double[] dc = Utils.vectorSub(d.getCoords(), c.getCoords());

    double[] abc = Utils.crossProduct(ab, cb);
    double[] bcd = Utils.crossProduct(bc, dc);

    double angl = Utils.angle(abc, bcd);

    double[] vecprod = Utils.crossProduct(abc, bcd);
    double val = Utils.dotProduct(cb, vecprod);

    // Utils.angle gives only the unsigned angle between the two plane normals; the sign comes from
    // whether their cross product points along c-b, so mirror-image conformations get opposite
    // signs.
    if (val < 0.0) {
      angl = -angl;
    }

    return angl;
  }

  /**
   * Return the Phi angle between AminoAcid 'a' and 'b' a and b are connected by
   * a peptide bond Phi angle is: 'C', 'N', 'CA', 'C'
   *
   * @param a N-terminal amino acid
   * @param b Amino acid after a in sequence
   * @return Phi angle
   * @throws Exception
   */
  public static final double getPhi(AminoAcid a, AminoAcid b) throws Exception {
    // Throws when the residues are not linked; the caller catches this and keeps phi at 0.
    if (!isConnected(a, b)) {
      throw new StructureException("Can not calc Phi - AminoAcids are not connected: " + a.toString() + " " + b.toString());
    }

    // Phi spans C of the previous residue, then N, CA, C of this one.
    IAtom a_C = a.getAtom("C");
    IAtom b_N = b.getAtom("N");
    IAtom b_CA = b.getAtom("CA");
    IAtom b_C = b.getAtom("C");

    double phi = torsionAngle(a_C, b_N, b_CA, b_C);
    return phi;
  }

  /**
   * Return the Psi angle between AminoAcids 'a' and 'b' a and b are connected
   * by peptide bond Psi Angle is: N, CA, C, N
   *
   * @param a Amino acid before b in sequence
   * @param b Amino acid after a in sequence
   * @return Psi angle
   * @throws Exception
   */
  public static final double getPsi(AminoAcid a, AminoAcid b) throws Exception {
    if (!isConnected(a, b)) {
      throw new StructureException("Can not calc Psi - AminoAcids are not connected: " + a.toString() + " " + b.toString());
    }

    // Psi spans N, CA, C of this residue, then N of the next one.
    IAtom a_N = a.getAtom("N");
    IAtom a_CA = a.getAtom("CA");
    IAtom a_C = a.getAtom("C");
    IAtom b_N = b.getAtom("N");

    double psi = torsionAngle(a_N, a_CA, a_C, b_N);
    return psi;
  }

  /**
   * Return true if 'a' i connected to 'b' (i.e. if the euclidean distante
   * between 'a' i 'b' is smaller than 2.5 Amstrongs
   *
   * @param a
   * @param b
   * @return True if 'a' i connected to 'b'
   */
  public static final boolean isConnected(AminoAcid a, AminoAcid b) throws StructureException {
    IAtom C = a.getAtom("C");
    IAtom N = b.getAtom("N");

    double distance = Utils.euclideanSquaredDistance(C.getCoords(), N.getCoords());

    // 6.25 is 2.5 squared, so comparing against the squared distance avoids a square root: a C–N
    // gap of 2.4 gives 5.76 and counts as connected, 2.6 gives 6.76 and does not.
    if (distance < 6.25) {
      return true;
    }

    return false;
  }

  /**
   * Creates a Ramachandran plot for a set of phi/psi angles
   *
   * @param rotamers
   * @return Ramachandran plot
   */
  public static RamachandranPlot createRamachandranPlot(Descriptors<Rotamer> rotamers) {
    // Fixed plot size; Kleywegt mode is switched on for every plot made here.
    RamachandranPlot plot = new RamachandranPlot(1200, 800, rotamers);
    plot.setKleywegt(true);
    return plot;
  }

}
