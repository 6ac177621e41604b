/*
 * Holds the measurements for one protein cavity as plain fields, plus the set of atoms that line
 * it, and moves all measurements in and out of a flat 24-slot double array. getValues and
 * setValues share one fixed slot order, and toString follows the same order after a leading pocket
 * number, so a parser can fill a pocket with setValues and later code can read it back with
 * getValues. The protected setters limit single-field changes to subclasses and this package,
 * while setValues replaces every measurement at once. Equality is left to subclasses, while
 * hashCode depends only on pocketId.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.pockets;

import br.brasanix.cnptia.cbi.sdl.core.IAtom;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class for represent the protein cavities calculated by FPocket program
 * 
 */
public abstract class FPocket implements PocketDescriptor, Serializable{
	
	private static final long serialVersionUID = -2211427348679243342L;
	protected String id;
	protected int pocketId;
	protected double score;
	protected double drugScore;
	/**
	 * Starts at -1 rather than the field default, so an unset count reads -1 until
	 * setNumberOfAlphaSpheres or setValues runs.
	 */
	protected int numberOfAlphaSpheres = -1;
	protected double totalASA;
	protected double polarASA;
	protected double apolarASA;
	protected double meanOfAlphaSphereRadius;
	protected double meanOfAlphaSphereSA;
	protected double flexibility;
	protected double hydrophobicityScore;
	protected int polarityScore;
	protected double volumeScore;
	protected double volume;
	protected int chargeScore;
	protected double localHydrophobicityDensityScore;
	protected double proportionOfPolarAtoms;
	protected double alphaSphereDensity;
	protected double alphaSphereMaxDistance;
	protected double apolarAlphaSphereProportion;
	protected int numberOfVertices;
	protected int numberOfApolarAlphaSpheres;
	/**
	 * Holds three coordinates and stays null until setBaryCenter or setValues runs; getValues and
	 * toString read indexes 0 to 2, so calling them first throws NullPointerException.
	 */
	protected double[] baryCenter;
	/**
	 * getAtoms returns this set itself and setAtoms stores the caller's set, so later changes made
	 * through either reference show up in the pocket.
	 */
	protected Set<IAtom> atoms;
	
	public FPocket(){
		this.atoms = new HashSet<IAtom>();
	}
	
	public FPocket(int pocketId){
		this.pocketId = pocketId;
		this.atoms = new HashSet<IAtom>();
	}
	
	@Override
	public String getDescriptorID() {
		return this.id;
	}

	@Override
	public void setDescriptorID(String id) {
		this.id = id;
	}
	
	@Override
	public boolean addAtom(IAtom a) {
		// Returns the HashSet.add result, which is false when an equal atom is already present, so
		// an atom listed twice is stored once.
		return this.atoms.add(a);
	}
	
	@Override
	public Set<IAtom> getAtoms(){
		return this.atoms;
	}

	@Override
	public int getPocketId() {
		return pocketId;
	}
	
	public void setPdbId(String pdbId){
		//Nothing to do here, use getDescriptorID method
	}
	
	@Override
	public void setPocketId(int pocketId) {
		this.pocketId = pocketId;
	}

	public double getScore() {
		return score;
	}

	protected void setScore(double score) {
		this.score = score;
	}

	public double getDrugScore() {
		return drugScore;
	}

	protected void setDrugScore(double drug_score) {
		this.drugScore = drug_score;
	}

	public int getNumberOfAlphaSpheres() {
		return numberOfAlphaSpheres;
	}

	protected void setNumberOfAlphaSpheres(int numberOfVertices) {
		this.numberOfAlphaSpheres = numberOfVertices;
	}

	public double getMeanOfAlphaSphereRadius() {
		return meanOfAlphaSphereRadius;
	}

	protected void setMeanOfAlphaSphereRadius(double meanOfAlphaSphereRadius) {
		this.meanOfAlphaSphereRadius = meanOfAlphaSphereRadius;
	}

	public double getMeanOfAlphaSphereSA() {
		return meanOfAlphaSphereSA;
	}

	protected void setMeanOfAlphaSphereSA(double meanOfAlphaSphereSA) {
		this.meanOfAlphaSphereSA = meanOfAlphaSphereSA;
	}

	public double getFlexibility() {
		return flexibility;
	}

	protected void setFlexibility(double flexibility) {
		this.flexibility = flexibility;
	}

	public double getHydrophobicityScore() {
		return hydrophobicityScore;
	}

	protected void setHydrophobicityScore(double hydrophobicityScore) {
		this.hydrophobicityScore = hydrophobicityScore;
	}

	public int getPolarityScore() {
		return polarityScore;
	}

	protected void setPolarityScore(int polarityScore) {
		this.polarityScore = polarityScore;
	}

	public double getVolumeScore() {
		return volumeScore;
	}

	protected void setVolumeScore(double volumeScore) {
		this.volumeScore = volumeScore;
	}

	@Override
	public double getVolume() {
		return volume;
	}

	@Override
	public void setVolume(double volume) {
		this.volume = volume;
	}

	public int getChargeScore() {
		return chargeScore;
	}

	protected void setChargeScore(int chargeScore) {
		this.chargeScore = chargeScore;
	}

	public double getLocalHydrophobicityDensityScore() {
		return localHydrophobicityDensityScore;
	}

	protected void setLocalHydrophobicityDensityScore(double localHydrophobicityDensityScore) {
		this.localHydrophobicityDensityScore = localHydrophobicityDensityScore;
	}
	
	public double getApolarAlphaSphereProportion() {
		return apolarAlphaSphereProportion;
	}

	protected void setApolarAlphaSphereProportion(double apolarAlphaSphereProportion) {
		this.apolarAlphaSphereProportion = apolarAlphaSphereProportion;
	}

	public double getAlphaSphereDensity() {
		return alphaSphereDensity;
	}

	protected void setAlphaSphereDensity(double alphaSphereDensity) {
		this.alphaSphereDensity = alphaSphereDensity;
	}

	public double getAlphaSphereMaxDistance() {
		return alphaSphereMaxDistance;
	}

	protected void setAlphaSphereMaxDistance(double alphaSphereMaxDistance) {
		this.alphaSphereMaxDistance = alphaSphereMaxDistance;
	}

	public double getApolarASA() {
		return apolarASA;
	}

	protected void setApolarASA(double apolarASA) {
		this.apolarASA = apolarASA;
	}

	public double getPolarASA() {
		return polarASA;
	}

	protected void setPolarASA(double polarASA) {
		this.polarASA = polarASA;
	}

	@Override
	public double getArea() {
		// The area reported through PocketDescriptor is the total accessible surface, which
		// getValues and setValues keep in slot 3.
		return totalASA;
	}

	@Override
	public void setArea(double totalASA) {
		this.totalASA = totalASA;
	}
	
	public double getProportionOfPolarAtoms() {
		return proportionOfPolarAtoms;
	}
	
	public void setProportionOfPolarAtoms(double proportionOfPolarAtoms) {
		this.proportionOfPolarAtoms = proportionOfPolarAtoms;
	}

	public int getNumberOfVertices() {
		return numberOfVertices;
	}

	public void setNumberOfVertices(int numberOfVertices) {
		this.numberOfVertices = numberOfVertices;
	}
	
	public int getNumberOfApolarAlphaSpheres(){
		return numberOfApolarAlphaSpheres;
	}
	public void setNumberOfApolarAlphaSpheres(int numberOfApolarAlphaSpheres){
		this.numberOfApolarAlphaSpheres = numberOfApolarAlphaSpheres;
	}

	public double[] getBaryCenter() {
		return baryCenter;
	}

	public void setBaryCenter(double[] baryCenter) {
		this.baryCenter = baryCenter;
	}

	@Override
	public void setAtoms(Set<IAtom> atoms){
		this.atoms = atoms;
	}
	
	@Override
	public double[] getValues(){
		// Slot order is score, drugScore, alpha sphere count, total, polar and apolar ASA, volume,
		// and so on, with the barycenter in slots 21 to 23; integer counts widen to double.
		// setValues and toString must use the same order, so a change here needs the same change
		// in both.
		return new double[]{score,
				drugScore,
				numberOfAlphaSpheres,
				totalASA,
				polarASA,
				apolarASA,
				volume,
				localHydrophobicityDensityScore,
				meanOfAlphaSphereRadius,
				meanOfAlphaSphereSA,
				apolarAlphaSphereProportion,
				hydrophobicityScore,
				volumeScore,
				polarityScore,
				chargeScore,
				proportionOfPolarAtoms,
				alphaSphereDensity,
				alphaSphereMaxDistance,
				flexibility,
				numberOfVertices,
				numberOfApolarAlphaSpheres,
				baryCenter[0],
				baryCenter[1],
				baryCenter[2]};
	}
	
	@Override
	public void setValues(double[] values){
		// Reads the first 24 slots in getValues order. A shorter array throws
		// ArrayIndexOutOfBoundsException partway, after earlier fields are already overwritten,
		// and any slots after 23 are ignored.
		int i = 0;
		this.score = values[i++];
		this.drugScore = values[i++];
		// Integer fields take the value truncated toward zero by the cast; for example, 12.7
		// becomes 12 and -0.9 becomes 0.
		this.numberOfAlphaSpheres = (int)values[i++];
		this.totalASA = values[i++];
		this.polarASA = values[i++];
		this.apolarASA = values[i++];
		this.volume = values[i++];
		this.localHydrophobicityDensityScore = values[i++];
		this.meanOfAlphaSphereRadius = values[i++];
		this.meanOfAlphaSphereSA = values[i++];
		this.apolarAlphaSphereProportion = values[i++];
		this.hydrophobicityScore = values[i++];
		this.volumeScore = values[i++];
		this.polarityScore = (int)values[i++];
		this.chargeScore = (int)values[i++];
		this.proportionOfPolarAtoms = values[i++];
		this.alphaSphereDensity = values[i++];
		this.alphaSphereMaxDistance = values[i++];
		this.flexibility = values[i++];
		this.numberOfVertices = (int)values[i++];
		this.numberOfApolarAlphaSpheres = (int)values[i++];
		// A new array is made on each call, so an array passed earlier through setBaryCenter is
		// replaced rather than written into.
		this.baryCenter = new double[3];
		this.baryCenter[0] = values[i++];
		this.baryCenter[1] = values[i++];
		this.baryCenter[2] = values[i];
	}
		
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With prime 31 and a start of 1, pocketId 5 hashes to 36. No other field is used, so
		// pockets that share a pocketId land in the same bucket whatever their descriptor ID.
		result = prime * result + pocketId;
		return result;
	}

	@Override
	public abstract boolean equals(Object other);

	@Override
	public String toString(){
		// Emits the pocket number, then the 24 values in getValues order, tab separated, with int
		// fields as %d and the rest to three decimals. Each %d position must receive an int, so
		// changing a field's type means changing its format code.
		return String.format("%d\t%.3f\t%.3f\t%d\t%.3f\t%.3f\t%.3f\t%.3f\t%.3f\t%.3f\t%.3f\t%.3f\t%.3f\t%.3f\t%d\t%d\t%.3f\t%.3f\t%.3f\t%.3f\t%d\t%d\t%.3f\t%.3f\t%.3f",
								this.pocketId,
								score,
								drugScore,
								numberOfAlphaSpheres,
								totalASA,
								polarASA,
								apolarASA,
								volume,
								localHydrophobicityDensityScore,
								meanOfAlphaSphereRadius,
								meanOfAlphaSphereSA,
								apolarAlphaSphereProportion,
								hydrophobicityScore,
								volumeScore,
								polarityScore,
								chargeScore,
								proportionOfPolarAtoms,
								alphaSphereDensity,
								alphaSphereMaxDistance,
								flexibility,
								numberOfVertices,
								numberOfApolarAlphaSpheres,
								baryCenter[0],
								baryCenter[1],
								baryCenter[2]
					   			);
	}
		
}
