package br.brasanix.cnptia.cbi.sdl.descriptors.rotamer;

import br.brasanix.cnptia.cbi.sdl.core.types.AminoAcidType;

public interface RotamerLibrary {

  /**
   * Result of a library lookup; rotamerId and rotamerName are what the calculator stores on each
   * residue.
   */
  public static class RotamerInfo {
    public final String rotamerName;
    public final double probability;
    public final int rotamerId;
    public final float[] chiValues;

    public RotamerInfo(String rotamerName, double probability, int rotamerId, float[] chiValues) {
      this.rotamerName = rotamerName;
      this.probability = probability;
      this.rotamerId = rotamerId;
      this.chiValues = chiValues;
    }
  }

  /**
   * Find a rotamer for this aminoAcid type
   *
   * @param aminoAcid
   * @param chiValues CHI1 angle (when amino acid is cys, ser, thr, val) CHI1 an CHI2
   * angles (when amino acid is: asn, asp, his, ile, leu, phe, pro, trp, tyr) CHI1, CHI2 an CHI3 angles (when
   * amino acid is: gln, glu, met) 4 (all) CHI angles (when amino acid is: arg, lys)
   * @return Rotamer information, or null if rotamer can not be determined
   * @throws Exception
   */
  public RotamerInfo getRotamer(AminoAcidType aminoAcid, float[] chiValues) throws Exception;

  public RotamerInfo getRotamer(AminoAcidType aminoAcid, int rotamerId);
}
