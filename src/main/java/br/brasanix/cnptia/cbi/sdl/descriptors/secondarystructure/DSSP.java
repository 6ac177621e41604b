/*
 * Holds one residue's DSSP-style record: the assigned structure class, turn and bridge labels,
 * backbone geometry, hydrogen-bond energies with their partner residues, bridge partners and
 * accessibility. Setters fill the fields one at a time. getValues and setValues turn a subset of
 * the record into a seven-number vector and back, using the same slot order. toString writes the
 * full record as one tab-separated row, and equality depends only on the residue the record
 * belongs to.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.secondarystructure;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.types.SecondaryStructure;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ResidueDescriptor;

public class DSSP extends ResidueDescriptor {

	private static final long serialVersionUID = -6821932799464911224L;

	/**
	 * Null until assigned; getValues and toString both call methods on it, so it must be set
	 * before either is used.
	 */
	private SecondaryStructure secondaryStructure;
	/**
	 * One character each for the 3-, 4- and 5-turn columns; they are only stored and echoed by
	 * toString, never put into the numeric vector.
	 */
	private char turnHelix3;
	private char turnHelix4;
	private char turnHelix5;
	private boolean possibleBend;
	private char betaBridgeLabel1;
	private char betaBridgeLabel2;
	private double tco;
	private double kappa;
	private double alpha;
	private char chirality;
	private double psi;
	private double phi;
	private char sheet;
	/**
	 * Two energies in each direction; toString writes them in the order NHO1, NHO2, OHN1, OHN2,
	 * with three decimals.
	 */
	private double NHOEnergy1;
	private double NHOEnergy2;
	private double OHNEnergy1;
	private double OHNEnergy2;
	/**
	 * Each hydrogen-bond partner is identified by a number, an insertion code and a chain id, and
	 * toString writes every triple in that order.
	 */
	private int NHONumber1;
	private char NHOInsCode1;
	private String NHOChain1;
	private int NHONumber2;
	private char NHOInsCode2;
	private String NHOChain2;
	private int OHNNumber1;
	private char OHNInsCode1;
	private String OHNChain1;
	private int OHNNumber2;
	private char OHNInsCode2;
	private String OHNChain2;
	/**
	 * Bridge partners use the same number, insertion code and chain triple as the hydrogen-bond
	 * partners.
	 */
	private int firstBridgePairNumber;
	private int secondBridgePairNumber;
	private char firstBridgePairInsCode;
	private char secondBridgePairInsCode;
	private String firstBridgePairChainId;
	private String secondBridgePairChainId;
	
	/**
	 * Kept as an int, so a value brought back through setValues loses any fraction.
	 */
	private int accessibility;

	/**
	 * Leaves every field at its default, including a null secondaryStructure, until setters or
	 * setValues fill it.
	 */
	public DSSP() {
	}

	public DSSP(IResidue residue) {
		super(residue);
	}

	@Override
	public double[] getValues() {
		// Slot order is the contract with setValues: tco, kappa, alpha, phi, psi, accessibility,
		// then the enum ordinal at index 6. Only these seven fields take part; turns, bridges,
		// energies and partners are not in the vector.
		double[] values = new double[]{
				tco,
				kappa,
				alpha,
				phi,
				psi,
				accessibility,
				secondaryStructure.ordinal()
		};
		return values;
	}

	@Override
	public void setValues(double[] values)
			throws ArrayIndexOutOfBoundsException {
		// Reads the slots in getValues order, so an array with fewer than seven entries or an
		// ordinal outside the enum raises ArrayIndexOutOfBoundsException after the earlier fields
		// have already been overwritten. Casts truncate toward zero: a vector ending in 12.7 and
		// 2.0 gives accessibility 12 and the enum constant at ordinal 2.
		int i = 0;
		tco = values[i++];
		kappa = values[i++];
		alpha = values[i++];
		phi = values[i++];
		psi = values[i++];
		accessibility = (int) values[i++];
		secondaryStructure = SecondaryStructure.values()[(int) values[i]];
	}

	@Override
	public String toString() {
		// Columns: descriptor id, PDB id, structure name, the three turn characters, the bend flag
		// as TRUE or FALSE, both bridge labels, tco, kappa, phi, psi, the sheet label, the four
		// energies, then six number/insertion-code/chain triples (NHO1, NHO2, OHN1, OHN2, first
		// and second bridge pair) and finally accessibility. Doubles are written with three
		// decimals.
		return String
				.format("%s\t%s\t%s\t%c\t%c\t%c\t%s\t%c\t%c\t%.3f\t%.3f\t%.3f\t%.3f\t%c\t%.3f\t%.3f\t%.3f\t%.3f\t%d\t%c\t%s\t%d\t%c\t%s\t%d\t%c\t%s\t%d\t%c\t%s\t%d\t%c\t%s\t%d\t%c\t%s\t%d",
						getDescriptorID(), getPdbId(), secondaryStructure.name(),
						turnHelix3, turnHelix4, turnHelix5,
						Boolean.toString(possibleBend).toUpperCase(),
						betaBridgeLabel1, betaBridgeLabel2, tco, kappa, phi, psi,
						sheet, NHOEnergy1, NHOEnergy2, OHNEnergy1, OHNEnergy2,
						NHONumber1, NHOInsCode1, NHOChain1, NHONumber2,
						NHOInsCode2, NHOChain2, OHNNumber1, OHNInsCode1,
						OHNChain1, OHNNumber2, OHNInsCode2, OHNChain2,
						firstBridgePairNumber, firstBridgePairInsCode,
						firstBridgePairChainId, secondBridgePairNumber,
						secondBridgePairInsCode, secondBridgePairChainId,
						accessibility);
	}

	public SecondaryStructure getSecondaryStructure() {
		return secondaryStructure;
	}

	public void setSecondaryStructure(SecondaryStructure secondaryStructure) {
		this.secondaryStructure = secondaryStructure;
	}

	/**
	 * SecondaryStructure performs the lookup from the code. If it throws, no assignment happens
	 * and the previous value stays.
	 */
	public void setSecondaryStructureByCode(char ssCode) throws Exception {
		this.secondaryStructure = SecondaryStructure
				.getSecondaryStructure(ssCode);
	}

	public char getTurnHelix3() {
		return turnHelix3;
	}

	public void setTurnHelix3(char turnHelix3) {
		this.turnHelix3 = turnHelix3;
	}

	public char getTurnHelix4() {
		return turnHelix4;
	}

	public void setTurnHelix4(char turnHelix4) {
		this.turnHelix4 = turnHelix4;
	}

	public char getTurnHelix5() {
		return turnHelix5;
	}

	public void setTurnHelix5(char turnHelix5) {
		this.turnHelix5 = turnHelix5;
	}

	public boolean isPossibleBend() {
		return possibleBend;
	}

	public void setPossibleBend(boolean possibleBend) {
		this.possibleBend = possibleBend;
	}

	public char getBetaBridgeLabel1() {
		return betaBridgeLabel1;
	}

	public void setBetaBridgeLabel1(char betaBridgeLabel1) {
		this.betaBridgeLabel1 = betaBridgeLabel1;
	}

	public char getBetaBridgeLabel2() {
		return betaBridgeLabel2;
	}

	public void setBetaBridgeLabel2(char betaBridgeLabel2) {
		this.betaBridgeLabel2 = betaBridgeLabel2;
	}

	public double getTco() {
		return tco;
	}

	public void setTco(double tco) {
		this.tco = tco;
	}

	public double getKappa() {
		return kappa;
	}

	public void setKappa(double kappa) {
		this.kappa = kappa;
	}

	public double getAlpha() {
		return alpha;
	}

	public void setAlpha(double alpha) {
		this.alpha = alpha;
	}

	public char getChirality() {
		return chirality;
	}

	public void setChirality(char chirality) {
		this.chirality = chirality;
	}

	public double getPsi() {
		return psi;
	}

	public void setPsi(double psi) {
		this.psi = psi;
	}

	public double getPhi() {
		return phi;
	}

	public void setPhi(double phi) {
		this.phi = phi;
	}

	public char getSheet() {
		return sheet;
	}

	public void setSheet(char sheet) {
		this.sheet = sheet;
	}

	public double getNHOEnergy1() {
		return NHOEnergy1;
	}

	public void setNHOEnergy1(double nHOEnergy1) {
		NHOEnergy1 = nHOEnergy1;
	}

	public double getNHOEnergy2() {
		return NHOEnergy2;
	}

	public void setNHOEnergy2(double nHOEnergy2) {
		NHOEnergy2 = nHOEnergy2;
	}

	public double getOHNEnergy1() {
		return OHNEnergy1;
	}

	public void setOHNEnergy1(double oHNEnergy1) {
		OHNEnergy1 = oHNEnergy1;
	}

	public double getOHNEnergy2() {
		return OHNEnergy2;
	}

	public void setOHNEnergy2(double oHNEnergy2) {
		OHNEnergy2 = oHNEnergy2;
	}

	public String getNHOChain1() {
		return NHOChain1;
	}

	public void setNHOChain1(String nHOChain1) {
		NHOChain1 = nHOChain1;
	}

	public String getNHOChain2() {
		return NHOChain2;
	}

	public void setNHOChain2(String nHOChain2) {
		NHOChain2 = nHOChain2;
	}

	public String getOHNChain1() {
		return OHNChain1;
	}

	public void setOHNChain1(String oHNChain1) {
		OHNChain1 = oHNChain1;
	}

	public String getOHNChain2() {
		return OHNChain2;
	}

	public void setOHNChain2(String oHNChain2) {
		OHNChain2 = oHNChain2;
	}

	public int getAccessibility() {
		return accessibility;
	}

	public void setAccessibility(int accessibility) {
		this.accessibility = accessibility;
	}

	public int getNHONumber1() {
		return NHONumber1;
	}

	public void setNHONumber1(int nHONumber1) {
		NHONumber1 = nHONumber1;
	}

	public char getNHOInsCode1() {
		return NHOInsCode1;
	}

	public void setNHOInsCode1(char nHOInsCode1) {
		NHOInsCode1 = nHOInsCode1;
	}

	public int getNHONumber2() {
		return NHONumber2;
	}

	public void setNHONumber2(int nHONumber2) {
		NHONumber2 = nHONumber2;
	}

	public char getNHOInsCode2() {
		return NHOInsCode2;
	}

	public void setNHOInsCode2(char nHOInsCode2) {
		NHOInsCode2 = nHOInsCode2;
	}

	public int getOHNNumber1() {
		return OHNNumber1;
	}

	public void setOHNNumber1(int oHNNumber1) {
		OHNNumber1 = oHNNumber1;
	}

	public char getOHNInsCode1() {
		return OHNInsCode1;
	}

	public void setOHNInsCode1(char oHNInsCode1) {
		OHNInsCode1 = oHNInsCode1;
	}

	public int getOHNNumber2() {
		return OHNNumber2;
	}

	public void setOHNNumber2(int oHNNumber2) {
		OHNNumber2 = oHNNumber2;
	}

	public char getOHNInsCode2() {
		return OHNInsCode2;
	}

	public void setOHNInsCode2(char oHNInsCode2) {
		OHNInsCode2 = oHNInsCode2;
	}

	public int getFirstBridgePairNumber() {
		return firstBridgePairNumber;
	}

	public void setFirstBridgePairNumber(int firstBridgePairNumber) {
		this.firstBridgePairNumber = firstBridgePairNumber;
	}

	public char getFirstBridgePairInsCode() {
		return firstBridgePairInsCode;
	}

	public void setFirstBridgePairInsCode(char firstBridgePairInsCode) {
		this.firstBridgePairInsCode = firstBridgePairInsCode;
	}

	public int getSecondBridgePairNumber() {
		return secondBridgePairNumber;
	}

	public void setSecondBridgePairNumber(int secondBridgePairNumber) {
		this.secondBridgePairNumber = secondBridgePairNumber;
	}

	public char getSecondBridgePairInsCode() {
		return secondBridgePairInsCode;
	}

	public void setSecondBridgePairInsCode(char secondBridgePairInsCode) {
		this.secondBridgePairInsCode = secondBridgePairInsCode;
	}

	public String getFirstBridgePairChainId() {
		return firstBridgePairChainId;
	}

	public void setFirstBridgePairChainId(String firstBridgePairChainId) {
		this.firstBridgePairChainId = firstBridgePairChainId;
	}

	public String getSecondBridgePairChainId() {
		return secondBridgePairChainId;
	}

	public void setSecondBridgePairChainId(String secondBridgePairChainId) {
		this.secondBridgePairChainId = secondBridgePairChainId;
	}

	/**
	 * Two records are equal when their residues are equal, or when both have none. No descriptor
	 * values are compared, so a recomputed record for the same residue equals the old one.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof DSSP))
			return false;
		DSSP other = (DSSP) obj;
		// Null against null counts as a match; null against a non-null residue does not.
		if (residue == null) {
			if (other.getResidue() != null)
				return false;
		} else if (!residue.equals(other.getResidue()))
			return false;
		return true;
	}

}
