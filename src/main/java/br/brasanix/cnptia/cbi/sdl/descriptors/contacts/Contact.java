package br.brasanix.cnptia.cbi.sdl.descriptors.contacts;

import br.brasanix.cnptia.cbi.sdl.core.AminoAcid;
import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.types.ContactType;
import br.brasanix.cnptia.cbi.sdl.core.types.SecondaryStructure;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptor;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.IAtomPairDescriptor;

import java.io.Serializable;

/**
 * <p>
 * Contact class.
 * </p>
 */
public class Contact implements Serializable, IAtomPairDescriptor {
	/**
	 * Changing this value makes previously serialized Contact instances fail to deserialize.
	 */
	private static final long				serialVersionUID		= 42248899454435410L;

	private String 		                    descriptorID;

	private SecondaryStructure				ss1;
	private SecondaryStructure				ss2;

	private IAtom							atom1;

	private IAtom							atom2;

	private double							distance;
	
	private IAtom							hoh1;
	
	private IAtom							hoh2;
	
	private double							distanceAtom1HOH;
	
	private double							distanceHOH1HOH2;
	
	private double							distanceAtom2HOH;
	
	private ContactType						contactType;
	

	/**
	 * Leaves every field null or zero and descriptorID null. isIFR, getPdbId, equals and toString
	 * need atom1, atom2 and contactType to be set before use.
	 */
	protected Contact() {

	}

	/**
	 * <p>
	 * Constructor for Contact.
	 * </p>
	 * 
	 * @param atom1
	 *            a {@link br.brasanix.cnptia.cbi.sdl.core.IAtom} object.
	 * @param atom2
	 *            a {@link br.brasanix.cnptia.cbi.sdl.core.IAtom} object.
	 * @param ss1
	 *            a
	 *            {@link br.brasanix.cnptia.cbi.sdl.core.types.SecondaryStructure}
	 *            object.
	 * @param ss2
	 *            a
	 *            {@link br.brasanix.cnptia.cbi.sdl.core.types.SecondaryStructure}
	 *            object.
	 * @param distance
	 *            a double.
	 * @param contactType
	 *            a
	 *            {@link br.brasanix.cnptia.cbi.sdl.core.types.ContactType}
	 *            object.
	 */
	public Contact(IAtom atom1, IAtom atom2, SecondaryStructure ss1, SecondaryStructure ss2, double distance, ContactType contactType) {
		
		// No water bridge: the water atoms stay null and all three water distances are 0, which
		// toString prints as 0.000.
		this(atom1, atom2, ss1, ss2, distance, null, null, 0, 0, 0, contactType);
	}
	

	/**
	 * <p>
	 * Constructor for Contact.
	 * </p>
	 * 
	 * @param atom1
	 *            a {@link br.brasanix.cnptia.cbi.sdl.core.IAtom} object.
	 * @param atom2
	 *            a {@link br.brasanix.cnptia.cbi.sdl.core.IAtom} object.
	 * @param distance
	 *            a double.
	 * @param contactType
	 *            a
	 *            {@link br.brasanix.cnptia.cbi.sdl.core.types.ContactType}
	 *            object.
	 */
	public Contact(IAtom atom1, IAtom atom2, double distance, ContactType contactType) {

		this(atom1, atom2, null, null, distance, null, null, 0, 0, 0, contactType);
	}

	/**
	 * <p>
	 * Constructor for Contact.
	 * </p>
	 *
	 * @param atom1 a {@link br.brasanix.cnptia.cbi.sdl.core.IAtom} object.
	 * @param atom2 a {@link br.brasanix.cnptia.cbi.sdl.core.IAtom} object.
	 * @param ss1 a {@link br.brasanix.cnptia.cbi.sdl.core.types.SecondaryStructure} object.
	 * @param ss2 a {@link br.brasanix.cnptia.cbi.sdl.core.types.SecondaryStructure} object.
	 * @param hoh1 a {@link br.brasanix.cnptia.cbi.sdl.core.IAtom} object.
	 * @param distanceAtom1hoh1 a double.
	 * @param distanceAtom2hoh1 a double.
	 * @param contactType a {@link br.brasanix.cnptia.cbi.sdl.core.types.ContactType} object.
	 */
	public Contact(IAtom atom1, IAtom atom2, SecondaryStructure ss1, SecondaryStructure ss2, IAtom hoh1, double distanceAtom1hoh1, double distanceAtom2hoh1, ContactType contactType) {

		// A single-water bridge stores the sum of its two legs as the distance, e.g. 2.8 + 3.0 =
		// 5.8. The water-to-water leg stays 0.
		this(atom1, atom2, ss1, ss2, (distanceAtom1hoh1 + distanceAtom2hoh1), hoh1, null, distanceAtom1hoh1, 0, distanceAtom2hoh1, contactType);
	}
	
	/**
	 * <p>
	 * Constructor for Contact.
	 * </p>
	 *
	 * @param atom1 a {@link br.brasanix.cnptia.cbi.sdl.core.IAtom} object.
	 * @param atom2 a {@link br.brasanix.cnptia.cbi.sdl.core.IAtom} object.
	 * @param hoh1 a {@link br.brasanix.cnptia.cbi.sdl.core.IAtom} object.
	 * @param distanceAtom1hoh1 a double.
	 * @param distanceAtom2hoh1 a double.
	 * @param contactType a {@link br.brasanix.cnptia.cbi.sdl.core.types.ContactType} object.
	 */
	public Contact(IAtom atom1, IAtom atom2, IAtom hoh1, double distanceAtom1hoh1, double distanceAtom2hoh1, ContactType contactType) {
	
		this(atom1, atom2, null, null, (distanceAtom1hoh1 + distanceAtom2hoh1), hoh1, null, distanceAtom1hoh1, 0, distanceAtom2hoh1, contactType);
	}

	/**
	 * <p>
	 * Constructor for Contact.
	 * </p>
	 *
	 * @param atom1 a {@link br.brasanix.cnptia.cbi.sdl.core.IAtom} object.
	 * @param atom2 a {@link br.brasanix.cnptia.cbi.sdl.core.IAtom} object.
	 * @param hoh1 a {@link br.brasanix.cnptia.cbi.sdl.core.IAtom} object.
	 * @param hoh2 a {@link br.brasanix.cnptia.cbi.sdl.core.IAtom} object.
	 * @param contactType a {@link br.brasanix.cnptia.cbi.sdl.core.types.ContactType} object.
	 */
	public Contact(IAtom atom1, IAtom atom2, IAtom hoh1, IAtom hoh2, double distanceAtom1Hoh, double distanceHoh1Hoh2, double distanceAtom2Hoh,
			ContactType contactType) {

		// A two-water bridge stores the sum of its three legs as the distance, e.g. 2.7 + 2.9 +
		// 3.1 = 8.7.
		this(atom1, atom2, null, null, (distanceAtom1Hoh + distanceHoh1Hoh2 + distanceAtom2Hoh), hoh1, hoh2, distanceAtom1Hoh, distanceHoh1Hoh2, distanceAtom2Hoh, contactType);
	}
	
	
	/**
	 * <p>
	 * Constructor for Contact.
	 * </p>
	 *
	 * @param atom1 a {@link br.brasanix.cnptia.cbi.sdl.core.IAtom} object.
	 * @param atom2 a {@link br.brasanix.cnptia.cbi.sdl.core.IAtom} object.
	 * @param ss1 a {@link br.brasanix.cnptia.cbi.sdl.core.types.SecondaryStructure} object.
	 * @param ss2 a {@link br.brasanix.cnptia.cbi.sdl.core.types.SecondaryStructure} object.
	 * @param distance a double.
	 * @param hoh1 a {@link br.brasanix.cnptia.cbi.sdl.core.IAtom} object.
	 * @param hoh2 a {@link br.brasanix.cnptia.cbi.sdl.core.IAtom} object.
	 * @param distanceAtom1hoh1 a double.
	 * @param distanceHoh1Hoh2 a double.
	 * @param distanceAtom2hoh1 a double.
	 * @param contactType a {@link br.brasanix.cnptia.cbi.sdl.core.types.ContactType} object.
	 */
	public Contact(IAtom atom1, IAtom atom2, SecondaryStructure ss1, SecondaryStructure ss2, double distance, IAtom hoh1, IAtom hoh2,
			double distanceAtom1hoh1, double distanceHoh1Hoh2, double distanceAtom2hoh1, ContactType contactType) {

		this.distance = distance;
		this.atom1 = atom1;
		this.atom2 = atom2;
		this.contactType = contactType;
		this.hoh1 = hoh1;
		this.hoh2 = hoh2;
		this.distanceAtom1HOH = distanceAtom1hoh1;
		this.distanceHOH1HOH2 = distanceHoh1Hoh2;
		this.distanceAtom2HOH = distanceAtom2hoh1;
		// An explicit ss1/ss2 takes priority. If none is given, it is read from the residue, but
		// only for amino acids. For other residues it stays null.
		if (ss1 == null && atom1.getResidue() instanceof AminoAcid) {
			this.ss1 = ((AminoAcid) atom1.getResidue()).getSecondaryStructure();
		} else {
			this.ss1 = ss1;
		}
		if (ss2 == null && atom2.getResidue() instanceof AminoAcid) {
			this.ss2 = ((AminoAcid) atom2.getResidue()).getSecondaryStructure();
		} else {
			this.ss2 = ss2;
		}
		
		// Format is "<pdbId>-<serial1>-<serial2>-<ordinal>". It depends on ContactType declaration
		// order, so reordering that enum changes every ID. The ID is computed once, and later atom
		// or type setters do not refresh it.
		this.descriptorID = atom1.getResidue().getChain().getPdbId() + "-" + atom1.getAtomSerial() + "-" + atom2.getAtomSerial() + "-" + this.contactType.ordinal();
	}

	/**
	 * <p>
	 * Getter for the field <code>contactType</code>.
	 * </p>
	 * 
	 * @return a
	 *         {@link br.brasanix.cnptia.cbi.sdl.core.types.ContactType} object.
	 */
	public ContactType getContactType() {
		return this.contactType;
	}

	/**
	 * <p>
	 * Setter for the field <code>contactType</code>.
	 * </p>
	 * 
	 * @param contactType
	 *            a {@link br.brasanix.cnptia.cbi.sdl.core.types.ContactType}
	 *            object.
	 */
	protected void setContactType(ContactType contactType) {
		this.contactType = contactType;
	}

	/**
	 * <p>
	 * Getter for the field <code>ss1</code>.
	 * </p>
	 * 
	 * @return a
	 *         {@link br.brasanix.cnptia.cbi.sdl.core.types.SecondaryStructure}
	 *         object.
	 */
	public SecondaryStructure getSs1() {
		return this.ss1;
	}

	/**
	 * <p>
	 * Setter for the field <code>ss1</code>.
	 * </p>
	 * 
	 * @param ss1
	 *            a
	 *            {@link br.brasanix.cnptia.cbi.sdl.core.types.SecondaryStructure}
	 *            object.
	 */
	protected void setSs1(SecondaryStructure ss1) {
		this.ss1 = ss1;
	}

	/**
	 * <p>
	 * Getter for the field <code>ss2</code>.
	 * </p>
	 * 
	 * @return a
	 *         {@link br.brasanix.cnptia.cbi.sdl.core.types.SecondaryStructure}
	 *         object.
	 */
	public SecondaryStructure getSs2() {
		return this.ss2;
	}

	/**
	 * <p>
	 * Setter for the field <code>ss2</code>.
	 * </p>
	 * 
	 * @param ss2
	 *            a
	 *            {@link br.brasanix.cnptia.cbi.sdl.core.types.SecondaryStructure}
	 *            object.
	 */
	protected void setSs2(SecondaryStructure ss2) {
		this.ss2 = ss2;
	}

	/** {@inheritDoc} */
	public IAtom getAtom1() {
		return this.atom1;
	}

	/** {@inheritDoc} */
	public void setAtom1(IAtom atom1) {
		this.atom1 = atom1;

	}

	/** {@inheritDoc} */
	public IAtom getAtom2() {
		return this.atom2;
	}

	/** {@inheritDoc} */
	public void setAtom2(IAtom atom2) {
		this.atom2 = atom2;

	}

	/**
	 * <p>Getter for the field <code>hoh1</code>.</p>
	 *
	 * @return a {@link br.brasanix.cnptia.cbi.sdl.core.IAtom} object.
	 */
	public IAtom getHoh1() {
		return this.hoh1;
	}

	/**
	 * <p>Setter for the field <code>hoh1</code>.</p>
	 *
	 * @param hoh1 a {@link br.brasanix.cnptia.cbi.sdl.core.IAtom} object.
	 */
	public void setHoh1(IAtom hoh1) {
		this.hoh1 = hoh1;

	}

	/**
	 * <p>Getter for the field <code>hoh2</code>.</p>
	 *
	 * @return a {@link br.brasanix.cnptia.cbi.sdl.core.IAtom} object.
	 */
	public IAtom getHoh2() {
		return this.hoh2;
	}

	/**
	 * <p>Setter for the field <code>hoh2</code>.</p>
	 *
	 * @param hoh2 a {@link br.brasanix.cnptia.cbi.sdl.core.IAtom} object.
	 */
	public void setHoh2(IAtom hoh2) {
		this.hoh2 = hoh2;

	}

	/**
	 * <p>
	 * Getter for the field <code>distance</code>.
	 * </p>
	 * 
	 * @return a double.
	 */
	public double getDistance() {
		return this.distance;
	}

	/**
	 * <p>
	 * Setter for the field <code>distance</code>.
	 * </p>
	 * 
	 * @param distance
	 *            a double.
	 */
	protected void setDistance(double distance) {
		this.distance = distance;
	}

	/**
	 * <p>Getter for the field <code>distanceAtom1HOH</code>.</p>
	 *
	 * @return a double.
	 */
	public double getDistanceAtom1HOH() {
		return this.distanceAtom1HOH;
	}


	/**
	 * <p>Setter for the field <code>distanceAtom1HOH</code>.</p>
	 *
	 * @param distanceAtom1HOH a double.
	 */
	protected void setDistanceAtom1HOH(double distanceAtom1HOH) {
		this.distanceAtom1HOH = distanceAtom1HOH;
	}

	/**
	 * <p>Getter for the field <code>distanceHOH1HOH2</code>.</p>
	 *
	 * @return a double.
	 */
	public double getDistanceHOH1HOH2() {
		return this.distanceHOH1HOH2;
	}


	/**
	 * <p>Setter for the field <code>distanceHOH1HOH2</code>.</p>
	 *
	 * @param distanceHOH1HOH2 a double.
	 */
	public void setDistanceHOH1HOH2(double distanceHOH1HOH2) {
		this.distanceHOH1HOH2 = distanceHOH1HOH2;
	}

	/**
	 * <p>Getter for the field <code>distanceAtom2HOH</code>.</p>
	 *
	 * @return a double.
	 */
	public double getDistanceAtom2HOH() {
		return this.distanceAtom2HOH;
	}

	/**
	 * <p>Setter for the field <code>distanceAtom2HOH</code>.</p>
	 *
	 * @param distanceAtom2HOH a double.
	 */
	public void setDistanceAtom2HOH(double distanceAtom2HOH) {
		this.distanceAtom2HOH = distanceAtom2HOH;
	}

	/**
	 * <p>isIFR.</p>
	 *
	 * @return a boolean.
	 */
	public boolean isIFR() {
		// Recomputed on every call from the residues' chain ids, so it follows any change made
		// through setAtom1/setAtom2.
		return !this.atom1.getResidue().getChainId().equals(this.atom2.getResidue().getChainId());
	}

	/**
	 * <p>Ignored; the value is derived from the chains of the two atoms.</p>
	 *
	 * @param ifr a boolean.
	 */
	protected void setIFR(boolean ifr) {
	}

	/** {@inheritDoc} */
	public int compareTo(Descriptor o) {
		if (this == o) {
			return 0;
		}

		// Different descriptor classes are ordered by simple class name, so a mixed collection
		// sorts without a ClassCastException.
		if (!this.getClass().equals(o.getClass())) {
			return this.getClass().getSimpleName().compareTo(o.getClass().getSimpleName());
		}

		Contact other = (Contact) o;
		// Sort keys in order: chain of atom1, chain of atom2, contact type, atom1, atom2. Unlike
		// equals, swapping the two atoms gives a different position.
		int c = this.getAtom1().getResidue().getChainId().compareTo(other.getAtom1().getResidue().getChainId());
		if (c == 0) {
			c = this.getAtom2().getResidue().getChainId().compareTo(other.getAtom2().getResidue().getChainId());
			if (c == 0) {
				c = this.getContactType().compareTo(other.getContactType());
				if (c == 0) {
					c = this.getAtom1().compareTo(other.getAtom1());
					if (c == 0) {
						return c = this.getAtom2().compareTo(other.getAtom2());
					}
					return c;
				}
				return c;
			}
			return c;
		}
		return c;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;

		// Atoms are hashed lower serial first, so (a,b) and (b,a) hash alike, matching equals,
		// which accepts a swapped pair. When the serials are equal, atom2 goes first.
		if (this.atom1 != null && this.atom2 != null) {
			if (this.atom1.getAtomSerial() < this.atom2.getAtomSerial()) {
				result = prime * result + this.atom1.hashCode();
				result = prime * result + this.atom2.hashCode();
			} else {
				result = prime * result + this.atom2.hashCode();
				result = prime * result + this.atom1.hashCode();
			}
		} else {
			// If either atom is null, the hash falls back to positional order.
			result = prime * result + ((this.atom1 == null) ? 0 : this.atom1.hashCode());
			result = prime * result + ((this.atom2 == null) ? 0 : this.atom2.hashCode());
		}

		// Distance, water atoms and secondary structure are left out of the hash, as they are in
		// equals.
		result = prime * result + ((this.contactType == null) ? 0 : this.contactType.hashCode());

		return result;

	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof Contact)) {
			return false;
		}

		Contact other = (Contact) obj;

		// Identity is the unordered atom pair plus the contact type only. Two contacts that differ
		// only in distance or bridging waters are equal.
		if (this.atom1 == null && other.getAtom1() != null) {
			return false;
		}

		if (this.atom2 == null) {
			if (other.getAtom2() != null) {
				return false;
			}
		} else if (!this.atom1.equals(other.getAtom1())) {
			if (!this.atom2.equals(other.getAtom1())) {
				return false;
			} else {
				if (!this.atom1.equals(other.getAtom2())) {
					return false;
				}
			}
		} else if (!this.atom2.equals(other.getAtom2())) {
			return false;
		}

		// contactType must be non-null here.
		if (!this.contactType.equals(other.getContactType())) {
			return false;
		}

		return true;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Always 14 tab-separated columns. Missing water atom ids are left as empty columns so the
		// remaining columns keep their positions. Water distances are printed as atom1-water,
		// atom2-water, then water-water, each with 3 decimals whatever decimalPrecision is set to.
		if (this.hoh1 != null && this.hoh2 != null)
			return String.format("%s\t%s\t%s\t%s\t%s\t%s\t%s\t%.3f\t%.3f\t%.3f\t%.3f\t%s\t%s\t%s", this.descriptorID, this.atom1.getAtomId(), this.atom2.getAtomId(), this.contactType.name(), this.getPdbId(), this.hoh1.getAtomId(), this.hoh2.getAtomId(), this.distance, this.distanceAtom1HOH, this.distanceAtom2HOH, this.distanceHOH1HOH2, (this.ss1 == null ? "" : this.ss1.name()), (this.ss2 == null ? "" : this.ss2.name()), this.isIFR());
		else if (this.hoh1 != null)
			return String.format("%s\t%s\t%s\t%s\t%s\t%s\t\t%.3f\t%.3f\t%.3f\t%.3f\t%s\t%s\t%s", this.descriptorID, this.atom1.getAtomId(), this.atom2.getAtomId(), this.contactType.name(), this.getPdbId(), this.hoh1.getAtomId(), this.distance, this.distanceAtom1HOH, this.distanceAtom2HOH, this.distanceHOH1HOH2, (this.ss1 == null ? "" : this.ss1.name()), (this.ss2 == null ? "" : this.ss2.name()), this.isIFR());
		else
			return String.format("%s\t%s\t%s\t%s\t%s\t\t\t%.3f\t%.3f\t%.3f\t%.3f\t%s\t%s\t%s", this.descriptorID, this.atom1.getAtomId(), this.atom2.getAtomId(), this.contactType.name(), this.getPdbId(), this.distance, this.distanceAtom1HOH, this.distanceAtom2HOH, this.distanceHOH1HOH2, (this.ss1 == null ? "" : this.ss1.name()), (this.ss2 == null ? "" : this.ss2.name()), this.isIFR());
	}

	/** {@inheritDoc} */
	@Override
	public String getDescriptorID() {
		return this.descriptorID;
	}

	/** {@inheritDoc} */
	@Override
	public void setDescriptorID(String id) {
		// Replaces the constructed ID. Nothing recomputes it afterwards.
		this.descriptorID = id;
	}


	/** {@inheritDoc} */
	@Override
	public String getPdbId() {
		// Always taken from atom1's structure, which is why setPdbId ignores its argument.
		return this.atom1.getResidue().getChain().getStructure().getPdbId();
	}


	/**
	 * <p>Ignored; the PDB id is taken from the structure of <code>atom1</code>.</p>
	 *
	 * @param pdbId a {@link java.lang.String} object.
	 */
	public void setPdbId(String pdbId) {
		
	}

	/** {@inheritDoc} */
	@Override
	public double[] getValues() {
		// A contact carries no numeric value vector, so callers get null here.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public void setValues(double[] values) {
		
	}
}
