package br.brasanix.cnptia.cbi.sdl.core;

import br.brasanix.cnptia.cbi.sdl.core.types.AminoAcidType;
import br.brasanix.cnptia.cbi.sdl.core.types.HetatmType;
import br.brasanix.cnptia.cbi.sdl.core.types.NucleotideType;
import br.brasanix.cnptia.cbi.sdl.core.types.SecondaryStructure;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.biojava.nbio.structure.ExperimentalTechnique;
import org.biojava.nbio.structure.Group;
import org.biojava.nbio.structure.StructureException;
import org.biojava.nbio.structure.StructureTools;

public class StructureAdapter {
  
  /** Logger. */
  static final Logger logger = LogManager.getLogger(StructureAdapter.class.getName());  
  
  /** Atom names tried in order when looking for the reference (C-alpha) atom of an amino acid. */
  private static final String[] aaName = new String[] { "CA", "CB", "C", "N", "O" };
  
  /**
   * Convert the Biojava {@code org.biojava.nbio.structure.Structure} representation of a protein particular
   * structure to {@code br.brasanix.cnptia.cbi.sdl.core.Structure} representation.
   * 
   * @param structure the biojava representation of the structure.
   * @param pdbId the PDB id used in log messages.
   * @return the equivalent To {@code br.brasanix.cnptia.cbi.sdl.core.Structure}
   */
  public static Structure convert(org.biojava.nbio.structure.Structure structure, String pdbId) {
    return convert(structure, pdbId, 0);
  }
  
  /**
   * Convert the Biojava {@code org.biojava.nbio.structure.Structure} representation of a protein particular
   * structure to {@code br.brasanix.cnptia.cbi.sdl.core.Structure} representation.
   * 
   * @param structure the biojava representation of the structure.
   * @param pdbId the PDB id used in log messages.
   * @param modelnr The model number to be parsed when is a NMR entry.
   * @return the equivalent To {@code br.brasanix.cnptia.cbi.sdl.core.Structure}
   */
  public static Structure convert(org.biojava.nbio.structure.Structure structure, String pdbId, int modelnr) {
    // Model numbers apply only to NMR entries; any other structure always reads model 0, whatever
    // was passed.
    if (!structure.isNmr())
      modelnr = 0;
    
    Structure newStructure = new Structure();
    newStructure.setAuthors(structure.getPDBHeader().getAuthors());
    newStructure.setClassification(structure.getPDBHeader().getClassification());
    newStructure.setDepDate(structure.getPDBHeader().getDepDate());
    newStructure.setModDate(structure.getPDBHeader().getModDate());
    newStructure.setNmr(structure.isNmr());
    // The PDB id and chains are set before residue conversion because atom ids are built from
    // r.getChain().getStructure().getPdbId().
    newStructure.setPdbId(structure.getPDBCode());
    newStructure.setResolution(structure.getPDBHeader().getResolution());
    // Technique names are joined with no separator, and a null list leaves the string empty.
    String technique = "";
    if (structure.getPDBHeader().getExperimentalTechniques() != null)
      for (final ExperimentalTechnique exp : structure.getPDBHeader().getExperimentalTechniques())
        technique += exp.getName();
    newStructure.setTechnique(technique);
    newStructure.setTitle(structure.getPDBHeader().getTitle());

    // The residue index runs across all chains, so residue ids are unique in the whole structure.
    // For example, chain A with 100 residues uses indices 0..99 and chain B starts at 100.
    int index = 0;
    for (final org.biojava.nbio.structure.Chain chain : structure.getChains(modelnr)) {
      Chain newChain = new Chain();
      newStructure.addChain(newChain);
      index = convert(newChain, chain, index);
    }
    
    // Het groups are collected only after every chain is converted. They are all residues that
    // matched neither the amino acid nor the nucleotide test.
    for (Chain chain : newStructure.getChains()) {
      for (IResidue residue : chain.getResidues()) {
        if (residue instanceof Hetatm)
          newStructure.addHetGroup(residue);
      }
    }
    
    for (final org.biojava.nbio.structure.DBRef dbref : structure.getDBRefs())
      newStructure.addDBRef(convert(dbref));
    
    // Bonds are added only after every chain exists, because each endpoint is looked up by chain
    // id and residue number and may lie in another chain.
    addBounds(newStructure, structure);
    
    for (final org.biojava.nbio.structure.SSBond ssbond : structure.getSSBonds()) {
      try {
        SSBond newBond = new SSBond();
        newBond.structure = newStructure;
        newBond.serNum = ssbond.getSerNum();
        newBond.chainID1 = ssbond.getChainID1().trim();
        newBond.chainID2 = ssbond.getChainID2().trim();
        // An empty insertion code is stored as a space, the same convention used for residues;
        // BioJava's assembly builder leaves the insertion codes of the bonds it copies null.
        newBond.insCode1 = (ssbond.getInsCode1() == null || ssbond.getInsCode1().isEmpty() ? ' ' : ssbond.getInsCode1().charAt(0));
        newBond.insCode2 = (ssbond.getInsCode2() == null || ssbond.getInsCode2().isEmpty() ? ' ' : ssbond.getInsCode2().charAt(0));
        // A non-numeric residue number drops only this bond; the error is logged and the remaining
        // bonds are still converted.
        newBond.resnum1  = Integer.parseInt(ssbond.getResnum1().trim());
        newBond.resnum2  = Integer.parseInt(ssbond.getResnum2().trim());
        newStructure.addSSBond(newBond);
      } catch (NumberFormatException e) {
        logger.error(String.format("[%s] - Could not parse SSBond residues number: %s", pdbId, ssbond.toString()), e);
      }
    }
    
    return newStructure;
  }
  
  /**
   * Add bounds to a new structure.
   * 
   * @param newStructure the new structure to were the bounds will be added.
   * @param s the biojava structure representation to copy the bounds.
   */
  private static void addBounds(Structure newStructure, org.biojava.nbio.structure.Structure s) {
    // Each bond is rebuilt by looking up both endpoint atoms in the new structure by chain id,
    // residue number, insertion code and atom serial.
    org.biojava.nbio.structure.Atom[] atoms = StructureTools.getAllAtomArray(s);
    for (org.biojava.nbio.structure.Atom a : atoms) {
      for (org.biojava.nbio.structure.Bond bond : a.getBonds()) {
        // BioJava lists each bond on both of its atoms; it is converted once, from atom A.
        if (bond.getAtomA() != a) continue;
        try {
          Group groupA =  bond.getAtomA().getGroup();
          Group groupB =  bond.getAtomB().getGroup();
          
          Character iCode = groupA.getResidueNumber().getInsCode() == null ? ' ' : groupA.getResidueNumber().getInsCode();
          // A missing chain, residue or atom makes this throw. The catch below logs it and skips
          // the bond, so one unresolved bond never stops the others.
          IResidue rA = newStructure.getChain(groupA.getChainId()).getResidue(groupA.getResidueNumber().getSeqNum(), iCode);
          IAtom atmA = rA.getAtomBySerial(bond.getAtomA().getPDBserial());
          
          iCode = groupB.getResidueNumber().getInsCode() == null ? ' ' : groupB.getResidueNumber().getInsCode();
          IResidue rB = newStructure.getChain(groupB.getChainId()).getResidue(groupB.getResidueNumber().getSeqNum(), iCode);
          IAtom atmB = rB.getAtomBySerial(bond.getAtomB().getPDBserial());
          
          // The bond is attached to its atoms through the selfAdd flag, so the returned object is
          // not kept.
          convert(atmA, atmB, bond, true);
        } catch (Exception e) {
          logger.warn(String.format("[%s] - Can't create bond: %s", newStructure.getPdbId(), bond.toString()), e);
        }
      }
    }
  }
  
  /**
   * Converts a biojava representation of a Chain to Chain
   * @param newChain the destination chain
   * @param chain the biojava chain
   * @param index the residue index to begin
   * @return the next residue index
   */
  private static int convert(Chain newChain, org.biojava.nbio.structure.Chain chain, int index) {
    newChain.setChainId(chain.getChainID());
    newChain.setSwissprotId(chain.getSwissprotId());
    
    // Residue ids take the form "<pdb id>-<index>", for example "<pdb id>-42".
    String pdbCode = chain.getParent().getPdbId();

    for (final org.biojava.nbio.structure.Group g : chain.getAtomGroups()) {
      try {
        IResidue res;
        // Classification uses the trimmed PDB name and checks in this order: amino acid,
        // nucleotide, anything else as Hetatm.
        if (Utils.isAminoAcid(g.getPDBName().trim())) {
          res = new AminoAcid();
          ((AminoAcid) res).setResidueType(AminoAcidType.getByName(g.getPDBName().trim()));
        } else if (Utils.isNucleotide(g.getPDBName().trim())) {
          res = new Nucleotide();
          ((Nucleotide) res).setResidueType(NucleotideType.getByName(g.getPDBName().trim()));
        } else {
          res = new Hetatm();
          ((Hetatm) res).setResidueType(HetatmType.HETATOM);
        }
        res.setResidueId(pdbCode + "-" + index);
        res.setChain(newChain);
        convert(res, g);
        newChain.addResidue(res);
        // The index advances only for residues that converted, so a residue that failed with
        // StructureException uses no index.
        index++;
      } catch (StructureException e) {
        logger.warn(String.format("[%s] - Can't convert residue: %s", chain.getParent().getPDBCode(), g.toString()), e);
      }
    }
    
    return index;
  }

  /**
   * Converts the biojava representation of a group to a residue.
   * @param r the destination residue
   * @param group the biojava group
   * @throws StructureException
   */
  private static void convert(IResidue r, Group group) throws StructureException {
    if (Utils.isAminoAcid(group.getPDBName().trim())) {
      // This cast relies on BioJava giving an AminoAcid group for every name that Utils accepts as
      // an amino acid.
      final org.biojava.nbio.structure.AminoAcid aa = (org.biojava.nbio.structure.AminoAcid) group;
      ((AminoAcid)r).setAminoType(aa.getAminoType());
  
      SecondaryStructure ss;
      try {
        // Only the author-assigned secondary structure is read. "STRAND" becomes 'D' before its
        // first letter is taken, and other values use their first letter, e.g. "HELIX" gives 'H'.
        // A missing value gives COIL.
        String pdbSS = aa.getSecStruc().get("PDB_AUTHOR_ASSIGNMENT");
        if (pdbSS != null) {
          if (pdbSS.equals("STRAND"))
            pdbSS = "D";
          ss = SecondaryStructure.getSecondaryStructure(pdbSS.charAt(0));
        } else {
          ss = SecondaryStructure.COIL;
        }
      } catch (Exception e) {
        logger.warn(String.format("[%s] - No secondary structure found with code: %s for residue %s.",
            group.getChain().getParent().getPDBCode(), 
            aa.getSecStruc().get("PDB_AUTHOR_ASSIGNMENT"),
            group.getResidueNumber().toString()), e);
        // An unrecognised code, or any failure reading it, falls back to COIL instead of failing
        // the residue.
        ss = SecondaryStructure.COIL;
      }
      
      ((AminoAcid)r).setSecondaryStructure(ss);
      
      // If CA is absent, the first present atom among CB, C, N, O supplies the reference
      // coordinates. If none is present, the coordinates are left unset.
      org.biojava.nbio.structure.Atom ca = null;
      int i = 0;
      while (ca == null && i < aaName.length) {
        ca = aa.getAtom(aaName[i]);
        i++;
      }
      
      if (ca == null) {
        logger.warn(String.format("[%s] - No CA atom found for residue %s.",
            aa.getChain().getParent().getPDBCode(), 
            aa.getResidueNumber().toString()));
      } else {
        ((AminoAcid)r).setCalpha_x(ca.getX());
        ((AminoAcid)r).setCalpha_y(ca.getY());
        ((AminoAcid)r).setCalpha_z(ca.getZ());
      }
    }
    r.setChemComp(group.getChemComp());
    // A null insertion code is stored as a space so that lookups by (number, insCode) match the
    // keys used when adding bonds.
    Character iCode = group.getResidueNumber().getInsCode() == null ? ' ' : group.getResidueNumber().getInsCode();
    r.setName(group.getPDBName().trim());
    // The name above is trimmed; the PDB name keeps the original padding.
    r.setPDBName(group.getPDBName());
    r.setNumber(group.getResidueNumber().getSeqNum());
    r.setInsCode(iCode);
    
    for (final org.biojava.nbio.structure.Atom a : group.getAtoms()) {
      IAtom aa = new Atom();
      // Atom ids have the form "<pdb id>-<serial>", so they are unique only as far as the PDB
      // serials are.
      String id = r.getChain().getStructure().getPdbId() + "-" + a.getPDBserial();
      aa.setAtomId(id);
      convert(aa, a);
      r.addAtom(aa);
    }
    
    // Atoms of alternate locations are added to the same residue after the main atoms, so the
    // residue holds every conformer; BioJava lists the main conformer among them again, so atoms
    // already held (same serial) are skipped.
    if (group.hasAltLoc())
    for (Group altLocGroup : group.getAltLocs()) {
      for (final org.biojava.nbio.structure.Atom a : altLocGroup.getAtoms()) {
        if (r.getAtomBySerial(a.getPDBserial()) != null)
          continue;
        IAtom aa = new Atom();
        String id = r.getChain().getStructure().getPdbId() + "-" + a.getPDBserial();
        aa.setAtomId(id);
        convert(aa, a);
        r.addAtom(aa);
      }
    }
  }

  /**
   * Convert between biojava atom to IAtom.
   * @param newAtom the destination atom
   * @param atom the biojava atom origin.
   */
  private static void convert(IAtom newAtom, org.biojava.nbio.structure.Atom atom) {
    newAtom.setAltLoc(atom.getAltLoc());
    newAtom.setAtomSerial(atom.getPDBserial());
    newAtom.setCoords(atom.getCoords());
    newAtom.setElement(atom.getElement());
    newAtom.setName(atom.getName());
    newAtom.setOccupancy(atom.getOccupancy());
    newAtom.setTempFactor(atom.getTempFactor());
    // The atom class is cleared here; nothing in this conversion assigns one.
    newAtom.setAtomClass(null);
  }
  
  /**
   * Convert between biojava bound to our bound class.
   * @param atomA the new atom A
   * @param atomB the new atom B
   * @param bond the original biojava bound
   * @param selfAdd true if the atoms should add the new bond to them.
   * @return the new bound from the biojava origin.
   * @throws StructureException
   */
  private static Bond convert(IAtom atomA, IAtom atomB, org.biojava.nbio.structure.Bond bond, boolean selfAdd)
  throws StructureException {
    Bond newBond = new Bond(atomA, atomB, bond.getBondOrder(), selfAdd);
    return newBond;
  }
  
  /**
   * Converts a biojava representation of a DBRef to it's representation
   * @param dbref the biojava DBRef
   * @return the equivalent DBRef inside our code.
   */
  private static DBRef convert(org.biojava.nbio.structure.DBRef dbref) {
    DBRef newDbref = new DBRef();
    newDbref.setChainId(dbref.getChainId());
    newDbref.setDatabase(dbref.getDatabase());
    newDbref.setDbAccession(dbref.getDbAccession());
    newDbref.setDbIdCode(dbref.getDbIdCode());
    newDbref.setDbSeqBegin(dbref.getDbSeqBegin());
    newDbref.setDbSeqEnd(dbref.getDbSeqEnd());
    newDbref.setIdbnsBegin(dbref.getIdbnsBegin());
    newDbref.setIdbnsEnd(dbref.getIdbnsEnd());
    newDbref.setIdCode(dbref.getIdCode());
    newDbref.setInsertBegin(dbref.getInsertBegin());
    newDbref.setInsertEnd(dbref.getInsertEnd());
    newDbref.setSeqbegin(dbref.getSeqBegin());
    newDbref.setSeqEnd(dbref.getSeqEnd());
    return newDbref;
  }

}
