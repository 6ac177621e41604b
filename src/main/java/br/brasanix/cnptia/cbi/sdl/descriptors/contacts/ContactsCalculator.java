/*
 * Finds contacts between atoms and between residues in a structure and returns them as a
 * descriptor set. calculate first maps each atom serial to the water oxygens within HB_MM range.
 * It then puts all atoms in a 3-D k-d tree and, for every atom, searches for neighbours within the
 * largest contact distance plus one. Each neighbour pair that passes isValidContact goes to
 * findContacts, which picks a bond type from the static types table and adds hydrophobic, direct
 * and water-mediated contacts. The same pair also goes to findAromaticContacts, which examines CA
 * atoms only and uses ring barycenters and normals. Everything is gathered into one HashSet.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.contacts;

import br.brasanix.cnptia.cbi.sdl.core.AminoAcid;
import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.core.types.AtomType;
import br.brasanix.cnptia.cbi.sdl.core.types.ContactType;
import br.brasanix.cnptia.cbi.sdl.descriptors.calculators.DescriptorCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;
import br.brasanix.cnptia.cbi.sdl.utils.tree.KdTree;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.biojava.nbio.structure.Element;
import org.biojava.nbio.structure.StructureException;

/**
 * Holds no instance state; every call of calculate builds its own water map, tree and contact set,
 * and shares only the static types table.
 */
public class ContactsCalculator implements DescriptorCalculator<Contact> {

	static final Logger logger = LogManager.getLogger(ContactsCalculator.class.getName());

	@Override
	public Descriptors<Contact> calculate(Structure structure, DescriptorProvider provider) throws Exception {
		// This array feeds both the water scan and the tree, so every reported atom pair comes
		// from it, while water oxygens come from the het groups instead.
		IAtom[] atoms = structure.getAtoms(false, true);
		// Tries to find water contacts
		Map<Integer, Set<IAtom>> waterContacts = new HashMap<Integer, Set<IAtom>>();
		// Every atom is tested against every water het group, so cost grows with atoms times
		// waters. A water O within the inclusive HB_MM range is stored under the atom's serial
		// number, so atoms that share a serial also share one set.
		for (IAtom atom : atoms) {
			for (IResidue het : structure.getHetGroups()) {
				if (het.isWater()) {
					IAtom hoh = het.getAtom("O");
					// A water residue without an O atom is logged and skipped, and the scan goes
					// on.
					if (hoh == null) {
						logger.warn("No atom O found in water residue: " + het.toString());
						continue;
					}
					double dist = Utils.euclideanDistance(hoh.getCoords(), atom.getCoords());
					if (dist >= ContactType.HB_MM.getMinDistance() && dist <= ContactType.HB_MM.getMaxDistance()) {
						Set<IAtom> waters = waterContacts.get(atom.getAtomSerial());
						if (waters == null) {
							waters = new HashSet<IAtom>();
							waterContacts.put(atom.getAtomSerial(), waters);
						}
						waters.add(hoh);
					}
				}
			}
		}
		// Builds a K^3 index tree
		KdTree<IAtom> tree = new KdTree<IAtom>(3);
		for (int i = 0; i < atoms.length; i++)
			tree.addPoint(atoms[i].getCoords(), atoms[i]);
		// Finds protein contacts
		double maxDistance = ContactType.CHARGE_ATTR.getMaxDistance();
		// The radius is the largest maximum distance over all contact types, starting from
		// CHARGE_ATTR, and the query adds 1 to it.
		for (ContactType type : ContactType.values())
			if (type.getMaxDistance() > maxDistance)
				maxDistance = type.getMaxDistance();
		Set<Contact> contacts = new HashSet<Contact>();
		// Each unordered pair is reached twice, once from each atom, so every check below runs in
		// both orders.
		for (int i = 0; i < atoms.length; i++) {
			IAtom atom1 = atoms[i];
			// Spherical shaped nearest neighbor search
			for (IAtom atom2 : tree.findNearestNeighbors(atom1.getCoords(), maxDistance + 1).getAll())
				if (isValidContact(atom1.getResidue(), atom2.getResidue())) {
					// Direct contacts are added before the aromatic check, so an exception there
					// does not lose them.
					contacts.addAll(findContacts(atom1, atom2, waterContacts));
					try {
						Contact c = findAromaticContacts(atom1, atom2);
						if (c != null) {
							contacts.add(c);
						}
					} catch (Exception e) {
						// An aromatic failure for one pair is logged with the PDB id, and the loop
						// moves on to the next neighbour.
						logger.warn("Can't find aromatic contacts between: " + atom1.getResidue().toString() + " and " + atom2.getResidue().toString() + " in " + structure.getPdbId(), e);						
					}
				}
		}
		return new DescriptorsSet<Contact>(contacts);
	}

	/**
	 * Finds contacts between two atoms.
	 * 
	 * @param atom1
	 * @param atom2
	 * @param waterContacts
	 * @return
	 */
	private Set<Contact> findContacts(IAtom atom1, IAtom atom2, Map<Integer, Set<IAtom>> waterContacts) {
		Set<Contact> contacts = new HashSet<Contact>();
		AtomType type1 = atom1.getAtomType();
		AtomType type2 = atom2.getAtomType();
		// hydrophobic contacts
		if (atom1.getElement() == Element.C && atom2.getElement() == Element.C) {
			// Any two carbon atoms are tested for HYDROPHOBIC whatever their atom types, so the
			// same carbon pair may also receive a typed contact below.
			Contact c = hasContact(atom1, atom2, ContactType.HYDROPHOBIC);
			if (c != null)
				contacts.add(c);
		}
		// Atoms without an atom type get only the hydrophobic check.
		if (type1 != null && type2 != null) {
			// get contact type
			String key;
			// The key puts the lower-ordinal name first, so the lookup does not depend on argument
			// order, but a table entry is reachable only if it was stored in that order. For
			// example, two SULPHUR atoms give SULPHURSULPHUR, which maps to SS_BOND.
			if (type1.ordinal() < type2.ordinal()) {
				key = type1.name() + type2.name();
			} else {
				key = type2.name() + type1.name();
			}
			// A null result means no typed contact, and it also skips the water-mediated search.
			ContactType contactType = types.get(key);
			// get 'seed' contacts
			if (contactType != null) {
				// Charge attraction, charge repulsion and SS_BOND pairs are tested directly only;
				// every other mapped type is also passed to hasWaterContacts.
				Contact c = hasContact(atom1, atom2, contactType);
				if (c != null)
					contacts.add(c);
			}
			// get water mediated contacts
			if (contactType != null && contactType != ContactType.CHARGE_ATTR && contactType != ContactType.CHARGE_REPU
					&& contactType != ContactType.SS_BOND) {
				// get water contacts
				contacts.addAll(hasWaterContacts(atom1, atom2, waterContacts, contactType));
			}
		}
		return contacts;
	}

	/**
	 * Finds aromatic contacts of two atoms.
	 * 
	 * @param atom1 a C-alpha atom
	 * @param atom2 a C-alpha atom
	 * @return a contact (null if not found)
	 * @throws Exception
	 */
	private Contact findAromaticContacts(IAtom atom1, IAtom atom2) throws Exception {
		// Only CA–CA pairs are examined, so residues are judged once per CA pair rather than for
		// each atom pair, and the result links CA atoms.
		if (!atom1.getName().equals("CA") || !atom2.getName().equals("CA"))
			return null;
		IResidue residue1 = atom1.getResidue();
		IResidue residue2 = atom2.getResidue();
		// When residue1 is aromatic it is the ring reference. Aromatic–aromatic pairs are handled
		// only here, and since both visit orders occur, a ring pair is tried with each ring as
		// reference.
		if (isAromatic(residue1)) {
			double[] barycenter = calculateBarycenter(residue1);
			if (barycenter != null) {
				double[] normal = calculateNormal(residue1, barycenter);
				if (normal != null) {
					if (isAromatic(residue2)) {
						return calculateAromaticAromatic(residue1, residue2, barycenter, normal);
					} else if (residue2.getName().equals("LYS")) {
						return calculateLysineAromatic(residue1, residue2, barycenter, normal);
					} else if (residue2.getName().equals("ARG")) {
						return calculateArginineAromatic(residue1, residue2, barycenter, normal);
					}
				}
			} 
		} else if (isAromatic(residue2)) {
			// Only residue2 is aromatic here, so it becomes the reference and residue1 is tested
			// as LYS or ARG. Two non-aromatic residues fall through to null.
			double[] barycenter = calculateBarycenter(residue2);
			if (barycenter != null) {
				double[] normal = calculateNormal(residue2, barycenter);
				if (normal != null) {
					if (residue1.getName().equals("LYS")) {
						return calculateLysineAromatic(residue2, residue1, barycenter, normal);
					} else if (residue1.getName().equals("ARG")) {
						return calculateArginineAromatic(residue2, residue1, barycenter, normal);
					}
				}
			} 
		}
		// no contact
		return null;
	}

	/**
	 * Calculate contact between aromatic rings.
	 * 
	 * @param aromatic1
	 * @param aromatic2
	 * @param barycenter1
	 * @param normal1
	 * @return
	 */
	private Contact calculateAromaticAromatic(IResidue aromatic1, IResidue aromatic2, double[] barycenter1, double[] normal1) {
		// The second ring's barycenter and normal are computed here; the first ring's come from
		// the caller.
		double baryCenter2[] = calculateBarycenter(aromatic2);
		if (baryCenter2 != null) {
			double normal2[] = calculateNormal(aromatic2, baryCenter2);
			if (normal2 == null)
				return null;
			// measures distance, also filters out contacts too far
			double dist = Utils.euclideanDistance(barycenter1, baryCenter2);
			// The barycenter distance must be strictly below the AROMATIC maximum; no minimum is
			// applied.
			if (dist >= ContactType.AROMATIC.getMaxDistance())
				return null;
			double theta = Utils.angle(normal1, normal2);
			// Angles are compared in degrees. Normals within 20 of parallel or antiparallel, or
			// within 20 of perpendicular, pass: theta 15, 170 or 95 is accepted, and 45 is
			// rejected.
			if ((theta >= 0 && theta < 20) || (theta > 160 && theta <= 180) || (theta > 70 && theta < 110)) {
				// aromatic1 stays first here without compareTo ordering, unlike the lysine and
				// arginine checks.
				return new Contact(aromatic1.getAtom("CA"), aromatic2.getAtom("CA"), dist, ContactType.AROMATIC);
			}
		}
		return null;
	}

	/**
	 * Calculates contact between aromatic ring and arginine.
	 * 
	 * @param aromatic
	 * @param arginine
	 * @param barycenter
	 * @param normal
	 * @return
	 */
	private Contact calculateArginineAromatic(IResidue aromatic, IResidue arginine, double[] barycenter, double[] normal) throws StructureException {
		// may happen
		IAtom cbAtm = arginine.getAtom("CB");
		IAtom nh1Atm = arginine.getAtom("NH1");
		IAtom nh2Atm = arginine.getAtom("NH2");
		// A residue missing CB, NH1 or NH2 yields no contact.
		if (cbAtm == null || nh1Atm == null || nh2Atm == null)
			return null;
		// get nearest atom
		IAtom nAtm;
		double distNh1 = Utils.euclideanDistance(nh1Atm.getCoords(), barycenter);
		double distNh2 = Utils.euclideanDistance(nh2Atm.getCoords(), barycenter);
		// The pair is rejected only when both NH atoms are at or beyond the AROMATIC maximum from
		// the barycenter.
		if (distNh1 >= ContactType.AROMATIC.getMaxDistance() && distNh2 >= ContactType.AROMATIC.getMaxDistance())
			return null;
		// The nearer NH atom is used, and a tie picks NH2. distNh1 is overwritten so it always
		// holds the chosen atom's distance, which becomes the contact distance.
		if (distNh1 < distNh2) {
			nAtm = nh1Atm;
		} else {
			nAtm = nh2Atm;
			distNh1 = distNh2;
		}
		double[] vector = new double[3];
		vector[0] = nAtm.getX() - barycenter[0];
		vector[1] = nAtm.getY() - barycenter[1];
		vector[2] = nAtm.getZ() - barycenter[2];
		// An angle under 90 puts the atom on the normal's side of the ring plane; an angle over 90
		// puts it on the opposite side.
		double thetaN = Utils.angle(vector, normal);
		vector[0] = cbAtm.getX() - barycenter[0];
		vector[1] = cbAtm.getY() - barycenter[1];
		vector[2] = cbAtm.getZ() - barycenter[2];
		double thetaCb = Utils.angle(vector, normal);
		// is pi-pi
		if ((thetaN > 0 && thetaN < 90 && thetaCb > 90 && thetaCb < 180) || (thetaCb > 0 && thetaCb < 90 && thetaN > 90 && thetaN < 180)) {
			// Reached when N and CB lie on opposite sides of the plane, e.g. thetaN 40 and thetaCb
			// 130. The CA atoms are ordered by residue compareTo, so both visit orders build the
			// same contact.
			if (aromatic.compareTo(arginine) < 0)
				return new Contact(aromatic.getAtom("CA"), arginine.getAtom("CA"), distNh1, ContactType.AROMATIC);
			else
				return new Contact(arginine.getAtom("CA"), aromatic.getAtom("CA"), distNh1, ContactType.AROMATIC);
		}
		// is T-shaped
		vector[0] = nAtm.getX() - cbAtm.getX();
		// vector now runs from CB to the chosen N atom.
		vector[1] = nAtm.getY() - cbAtm.getY();
		vector[2] = nAtm.getZ() - cbAtm.getZ();
		// If N is on the normal's side, the normal is flipped in place so it points away from N.
		// This alters the caller's array, which findAromaticContacts computes afresh for each
		// pair.
		if (thetaN > 0 && thetaN < 90) {
			normal[0] = -normal[0]; normal[1] = -normal[1]; normal[2] = -normal[2];
		}
		thetaN = Utils.angle(vector, normal);
		// Accepted when CB→N points toward the ring plane. Example: N above the plane at thetaN
		// 30, so the normal is flipped downward; with CB above N, the vector heads down and the
		// angle is under 90.
		if (thetaN >= 0 && thetaN < 90) {
			if (aromatic.compareTo(arginine) < 0)
				return new Contact(aromatic.getAtom("CA"), arginine.getAtom("CA"), distNh1, ContactType.AROMATIC);
			else
				return new Contact(arginine.getAtom("CA"), aromatic.getAtom("CA"), distNh1, ContactType.AROMATIC);
		}
		return null;
	}

	/**
	 * Calculate contact between aromatic ring and a lysine residue.
	 * 
	 * @param aromatic
	 * @param lysine
	 * @param barycenter
	 * @param normal
	 * @return
	 */
	private Contact calculateLysineAromatic(IResidue aromatic, IResidue lysine, double[] barycenter, double[] normal) throws StructureException {
		// may happen?
		IAtom nzAtm = lysine.getAtom("NZ");
		IAtom cbAtm = lysine.getAtom("CB");
		// A lysine missing NZ or CB yields no contact.
		if (nzAtm == null || cbAtm == null)
			return null;
		double dist = Utils.euclideanDistance(nzAtm.getCoords(), barycenter);
		// NZ must lie strictly within the AROMATIC maximum of the barycenter, and this distance is
		// the reported contact distance.
		if (dist < ContactType.AROMATIC.getMaxDistance()) {
			double[] vector = new double[3];
			vector[0] = nzAtm.getX() - barycenter[0];
			vector[1] = nzAtm.getY() - barycenter[1];
			vector[2] = nzAtm.getZ() - barycenter[2];
			double thetaNz = Utils.angle(vector, normal);
			vector[0] = cbAtm.getX() - barycenter[0];
			vector[1] = cbAtm.getY() - barycenter[1];
			vector[2] = cbAtm.getZ() - barycenter[2];
			double thetaCb = Utils.angle(vector, normal);
			// is pi-pi
			if ((thetaNz > 0 && thetaNz < 90 && thetaCb > 90 && thetaCb < 180) || (thetaCb > 0 && thetaCb < 90 && thetaNz > 90 && thetaNz < 180)) {
				// Stacked case, as for arginine: NZ and CB on opposite sides of the plane. Angles
				// of exactly 0 or 90 fail these strict bounds and go on to the T-shape test.
				if (aromatic.compareTo(lysine) < 0)
					return new Contact(aromatic.getAtom("CA"), lysine.getAtom("CA"), dist, ContactType.AROMATIC);
				else
					return new Contact(lysine.getAtom("CA"), aromatic.getAtom("CA"), dist, ContactType.AROMATIC);
			}
			// is T-shaped
			vector[0] = nzAtm.getX() - cbAtm.getX();
			vector[1] = nzAtm.getY() - cbAtm.getY();
			vector[2] = nzAtm.getZ() - cbAtm.getZ();
			// Same in-place flip and T-shape test as for arginine, using the CB→NZ vector.
			if (thetaNz > 0 && thetaNz < 90) {
				normal[0] = -normal[0]; normal[1] = -normal[1]; normal[2] = -normal[2];
			}
			thetaNz = Utils.angle(vector, normal);
			if (thetaNz >= 0 && thetaNz < 90) {
				if (aromatic.compareTo(lysine) < 0)
					return new Contact(aromatic.getAtom("CA"), lysine.getAtom("CA"), dist, ContactType.AROMATIC);
				else
					return new Contact(lysine.getAtom("CA"), aromatic.getAtom("CA"), dist, ContactType.AROMATIC);
			}
		}
		return null;
	}

	/**
	 * Calculates the normal vector of an aromatic ring.
	 * 
	 * @param residue an aromatic residue
	 * @param barycenter the barycenter of that ring
	 * @return the normal vector
	 */
	private double[] calculateNormal(IResidue residue, double[] barycenter) {
		// Two ring atoms per residue type are used; any other name leaves both null and returns
		// null.
		IAtom[] atoms = new IAtom[2];
		switch (residue.getName()) {
		case "PHE":
		case "TYR":
			atoms[0] = residue.getAtom("CD1");
			atoms[1] = residue.getAtom("CD2");
			break;
		case "HIS":
			atoms[0] = residue.getAtom("CG");
			atoms[1] = residue.getAtom("CD2");
			break;
		case "TRP":
			atoms[0] = residue.getAtom("CD2");
			atoms[1] = residue.getAtom("CZ2");
			break;
		default:
			break;
		}
		if (atoms[0] == null || atoms[1] == null)
			return null;
		double[] u = Utils.vectorSub(atoms[0].getCoords(), barycenter);
		double[] v = Utils.vectorSub(atoms[1].getCoords(), barycenter);	
		// calculates cross product
		double[] normal = new double[3];
		// Cross product of the vectors from the barycenter to the two atoms, not normalised.
		// Example: atoms (0,0,0) and (3,0,0) with barycenter (1,1,0) give u=(-1,-1,0), v=(2,-1,0)
		// and normal (0,0,3). Its sign follows atom order, which is why the lysine and arginine
		// checks handle both sides.
		normal[0] = u[1]*v[2] - u[2]*v[1];
		normal[1] = u[2]*v[0] - u[0]*v[2];
		normal[2] = u[0]*v[1] - u[1]*v[0];
		return normal;
	}

	/**
	 * Calculates the barycenter of an aromatic ring.
	 * 
	 * @param residue an aromatic residue
	 * @return the barycenter coordinates
	 */
	private double[] calculateBarycenter(IResidue residue) {
		IAtom[] atoms = new IAtom[3];
		switch (residue.getName()) {
		case "PHE":
		case "TYR":
			atoms[0] = residue.getAtom("CD1");
			atoms[1] = residue.getAtom("CD2");
			atoms[2] = residue.getAtom("CZ");
			break;
		case "HIS":
			atoms[0] = residue.getAtom("CG");
			atoms[1] = residue.getAtom("CD2");
			atoms[2] = residue.getAtom("CE1");
			break;
		case "TRP":
			atoms[0] = residue.getAtom("CD2");
			atoms[1] = residue.getAtom("CZ2");
			atoms[2] = residue.getAtom("CZ3");
			break;
		default:
			break;
		}
		// A missing atom or an unlisted residue name returns null, which findAromaticContacts
		// treats as no contact.
		if (atoms[0] == null || atoms[1] == null || atoms[2] == null)
			return null;
		double[] barycenter = new double[] {0, 0, 0};
		for (int i = 0; i < atoms.length; i++) {
			double[] coords = atoms[i].getCoords();
			for (int j = 0; j < coords.length; j++)
				barycenter[j] += coords[j];
		}
		// Example: atoms at (0,0,0), (3,0,0) and (0,3,0) sum to (3,3,0) and average to (1,1,0).
		barycenter[0] /= 3.0;
		barycenter[1] /= 3.0;
		barycenter[2] /= 3.0;
		return barycenter;
	}

	/**
	 * Returns a set of water mediated contacts (as a first and seconds shell of water molecules).
	 * 
	 * @param atm1
	 * @param atm2
	 * @param waterContacts
	 * @param hydrogenBondType
	 * @return
	 */
	private Set<Contact> hasWaterContacts(IAtom atm1, IAtom atm2, Map<Integer, Set<IAtom>> waterContacts, ContactType hydrogenBondType) {
		// Each atom must have at least one nearby water in the map built by calculate, or the
		// result is empty.
		Set<IAtom> waters1 = waterContacts.get(atm1.getAtomSerial());
		Set<IAtom> waters2 = waterContacts.get(atm2.getAtomSerial());
		Set<Contact> contacts = new HashSet<Contact>();
		if (waters1 != null && waters2 != null) {
			for (IAtom hoh1 : waters1) {
				for (IAtom hoh2 : waters2) {
					if (hoh1 != null && hoh2 != null) {
						// The same water near both atoms forms a one-water bridge; two different
						// waters form a two-water bridge only if they are in contact with each
						// other.
						if (hoh1.equals(hoh2)) {
							// first shell of water molecules
							if (Objects.equals(hoh1.getResidue().getChainId(), atm1.getResidue().getChainId()) || Objects.equals(hoh1.getResidue().getChainId(), atm2.getResidue().getChainId())) {
								// The bridge is kept only when the water's chain matches either
								// atom's chain. The type is the constant right after the bond
								// type, so ContactType must follow each water-eligible bond type
								// with its one-water variant.
								ContactType type = ContactType.values()[hydrogenBondType.ordinal() + 1];
								Contact c = new Contact(atm1, atm2, hoh1, Utils.euclideanDistance(atm1.getCoords(), hoh1.getCoords()), Utils.euclideanDistance(atm2.getCoords(), hoh1.getCoords()), type);
								contacts.add(c);
							}
						} else {
							// second shell of water molecules; for atoms of the same chain, both waters must be in that chain
							if (atm1.getResidue().getChainId().equals(atm2.getResidue().getChainId())
									&& (!atm1.getResidue().getChainId().equals(atm2.getResidue().getChainId())
									|| !hoh1.getResidue().getChainId().equals(atm1.getResidue().getChainId())
									|| !hoh2.getResidue().getChainId().equals(atm1.getResidue().getChainId())))
								continue;
							// The water–water distance is checked against the bond type's own
							// range, not HB_MM, and is stored as the middle leg.
							Contact wc = hasContact(hoh1, hoh2, hydrogenBondType);
							if (wc != null) {
								// The two-water variant must be the second constant after the bond
								// type.
								ContactType type = ContactType.values()[hydrogenBondType.ordinal() + 2];
								Contact c = new Contact(atm1, atm2, hoh1, hoh2, Utils.euclideanDistance(atm1.getCoords(), hoh1.getCoords()), wc.getDistance(),
										Utils.euclideanDistance(atm2.getCoords(), hoh2.getCoords()), type);
								contacts.add(c);
							}
						}
					}
				}
			}
		}
		return contacts;
	}

	/**
	 * Determine if a residue is aromatic and has a ring
	 * 
	 * @param residue
	 * @return
	 */
	private boolean isAromatic(IResidue residue) {
		// Checks the name only; the ring atoms are checked later by calculateBarycenter and
		// calculateNormal.
		return residue.getName().equals("PHE") || residue.getName().equals("TYR") || residue.getName().equals("HIS") || residue.getName().equals("TRP");
	}

	/**
	 * Determines if two objects are in contact.
	 * 
	 * @param atm1 the first atom
	 * @param atm2 the second atom
	 * @return a contact (null if not satisfied)
	 */
	private Contact hasContact(IAtom atm1, IAtom atm2, ContactType contactType) {
		// Both bounds are inclusive. Atoms are ordered by compareTo, so a pair reached from either
		// side produces the same atom order.
		double dist = Utils.euclideanDistance(atm1.getCoords(), atm2.getCoords());
		if (dist >= contactType.getMinDistance() && dist <= contactType.getMaxDistance()) {
			if (atm1.compareTo(atm2) < 0)
				return new Contact(atm1, atm2, dist, contactType);
			else
				return new Contact(atm2, atm1, dist, contactType);
		}
		return null;
	}

	/**
	 * Verifies if two residues compose a valid contact. It is valid if: 1) they are different residues of the same type
	 * and the first is an amino acid (if same chain); 2) anyone of them is an amino acid (if are different chains).
	 * 
	 * @param residue1
	 * @param residue2
	 * @return
	 */
	private boolean isValidContact(IResidue residue1, IResidue residue2) {
		if (residue1.getChainId().equals(residue2.getChainId())) {
			// Within a chain, the residues must differ, their residue types must share a class,
			// and residue1 must be an AminoAcid.
			return !residue1.equals(residue2) && residue1.getResidueType().getClass() == residue2.getResidueType().getClass() && residue1 instanceof AminoAcid;
		} else {
			// Across chains, one AminoAcid is enough, so any residue in another chain can pair
			// with an amino acid.
			return residue1 instanceof AminoAcid || residue2 instanceof AminoAcid;
		}
	}

	/**
	 * Maps concatenated AtomType names to the contact type for that pair. findContacts builds keys
	 * with the lower-ordinal name first, so only entries stored in that order are reachable.
	 */
	private static final Map<String, ContactType> types = new HashMap<>();

	static {
		// Same-charge side-chain pairs repel. Both orders of the negative–positive pair are
		// stored.
		types.put(AtomType.SIDE_NEGATIVE.name() + AtomType.SIDE_NEGATIVE.name(), ContactType.CHARGE_REPU);
		types.put(AtomType.SIDE_POSITIVE.name() + AtomType.SIDE_POSITIVE.name(), ContactType.CHARGE_REPU);
		types.put(AtomType.SIDE_NEGATIVE.name() + AtomType.SIDE_POSITIVE.name(), ContactType.CHARGE_ATTR);
		types.put(AtomType.SIDE_POSITIVE.name() + AtomType.SIDE_NEGATIVE.name(), ContactType.CHARGE_ATTR);
		// Hydrogen bond entries: HB_MM is main–main, HB_MS main–side and HB_SS side–side.
		types.put(AtomType.MAIN_DONOR.name() + AtomType.MAIN_ACCEPTOR.name(), ContactType.HB_MM);
		types.put(AtomType.MAIN_DONOR.name() + AtomType.SIDE_ALMOST_DONOR.name(), ContactType.HB_MS);
		types.put(AtomType.MAIN_DONOR.name() + AtomType.SIDE_ACCEPTOR.name(), ContactType.HB_MS);
		types.put(AtomType.MAIN_DONOR.name() + AtomType.SIDE_NEGATIVE.name(), ContactType.HB_MS);
		types.put(AtomType.MAIN_ACCEPTOR.name() + AtomType.SIDE_POSITIVE.name(), ContactType.HB_MS);
		types.put(AtomType.MAIN_ACCEPTOR.name() + AtomType.SIDE_DONOR.name(), ContactType.HB_MS);
		types.put(AtomType.MAIN_ACCEPTOR.name() + AtomType.SIDE_ALMOST_DONOR.name(), ContactType.HB_MS);
		types.put(AtomType.SIDE_POSITIVE.name() + AtomType.SIDE_ALMOST_DONOR.name(), ContactType.HB_SS);
		types.put(AtomType.SIDE_POSITIVE.name() + AtomType.SIDE_ACCEPTOR.name(), ContactType.HB_SS);
		types.put(AtomType.SIDE_DONOR.name() + AtomType.SIDE_ALMOST_DONOR.name(), ContactType.HB_SS);
		types.put(AtomType.SIDE_DONOR.name() + AtomType.SIDE_ACCEPTOR.name(), ContactType.HB_SS);
		types.put(AtomType.SIDE_ALMOST_DONOR.name() + AtomType.SIDE_ACCEPTOR.name(), ContactType.HB_SS);
		types.put(AtomType.SIDE_NEGATIVE.name() + AtomType.SIDE_ALMOST_DONOR.name(), ContactType.HB_SS);
		// HB_MD and HB_SD pair main-chain or side-chain atoms with nucleic donors and acceptors.
		types.put(AtomType.MAIN_DONOR.name() + AtomType.NUCLEIC_ACCEPTOR.name(), ContactType.HB_MD);
		types.put(AtomType.MAIN_ACCEPTOR.name() + AtomType.NUCLEIC_DONOR.name(), ContactType.HB_MD);
		types.put(AtomType.MAIN_ACCEPTOR.name() + AtomType.NUCLEIC_ALMOST_DONOR.name(), ContactType.HB_MD);
		types.put(AtomType.MAIN_DONOR.name() + AtomType.NUCLEIC_ALMOST_DONOR.name(), ContactType.HB_MD);
		types.put(AtomType.SIDE_POSITIVE.name() + AtomType.NUCLEIC_ACCEPTOR.name(), ContactType.HB_SD);
		types.put(AtomType.SIDE_DONOR.name() + AtomType.NUCLEIC_ACCEPTOR.name(), ContactType.HB_SD);
		types.put(AtomType.SIDE_ALMOST_DONOR.name() + AtomType.NUCLEIC_ACCEPTOR.name(), ContactType.HB_SD);
		types.put(AtomType.SIDE_NEGATIVE.name() + AtomType.NUCLEIC_DONOR.name(), ContactType.HB_SD);
		types.put(AtomType.SIDE_ACCEPTOR.name() + AtomType.NUCLEIC_DONOR.name(), ContactType.HB_SD);
		types.put(AtomType.SIDE_ALMOST_DONOR.name() + AtomType.NUCLEIC_DONOR.name(), ContactType.HB_SD);
		types.put(AtomType.SIDE_NEGATIVE.name() + AtomType.NUCLEIC_ALMOST_DONOR.name(), ContactType.HB_SD);
		types.put(AtomType.SIDE_ACCEPTOR.name() + AtomType.NUCLEIC_ALMOST_DONOR.name(), ContactType.HB_SD);
		types.put(AtomType.SIDE_DONOR.name() + AtomType.NUCLEIC_ALMOST_DONOR.name(), ContactType.HB_SD);
		types.put(AtomType.SIDE_POSITIVE.name() + AtomType.NUCLEIC_ALMOST_DONOR.name(), ContactType.HB_SD);
		// Phosphate acceptors pair with main-chain donors as HB_MP, and with side-chain donors and
		// positive atoms as HB_SP.
		types.put(AtomType.MAIN_DONOR.name() + AtomType.NUCLIEC_PHOSPHATE_ACCEPTOR.name(), ContactType.HB_MP);
		types.put(AtomType.SIDE_POSITIVE.name() + AtomType.NUCLIEC_PHOSPHATE_ACCEPTOR.name(), ContactType.HB_SP);
		types.put(AtomType.SIDE_DONOR.name() + AtomType.NUCLIEC_PHOSPHATE_ACCEPTOR.name(), ContactType.HB_SP);
		types.put(AtomType.SIDE_ALMOST_DONOR.name() + AtomType.NUCLIEC_PHOSPHATE_ACCEPTOR.name(), ContactType.HB_SP);
		// Two sulphur atoms map to SS_BOND, which findContacts leaves out of the water-mediated
		// search.
		types.put(AtomType.SULPHUR.name() + AtomType.SULPHUR.name(), ContactType.SS_BOND);
	}

}
