/*
 * Holds sixteen graph-derived numeric values for one residue, reachable either through individual
 * getters and setters or as one fixed-order array through getValues and setValues. That array
 * order is the contract shared by setValues, toString and any caller that works by position, such
 * as a normalizer that rewrites all values at once. Equality looks only at the residue, and
 * toString prints the descriptor ID, the PDB id and then each value with three decimals,
 * tab-separated.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.graph;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ResidueDescriptor;

public class GraphDescriptor extends ResidueDescriptor {	

	private static final long serialVersionUID = 797873637820733673L;	
	/**
	 * The declaration order of these fields is not the array order used by getValues and
	 * setValues.
	 */
	private double closeness;
	private double eccentricity; 
	private double localCloseness;
	private double radialityCentrality;
	private double LAC;
	private double MNC;
	private double DMNC;
	private double clusterCoefficient;
	private double degree;
	private double betweenness;
	private double bottleNeck;
	private double diceSimilarity;
	private double meanNeighborDegree;
	private double randomWalkBetweenness;
	private double pageRank;
	private double baryCenter;


	public GraphDescriptor() {
		
	}
	
	public GraphDescriptor(IResidue residue) {
		super(residue);
	}		
	
	public double getDiceSimilarity() {
		return diceSimilarity;
	}


	public void setDiceSimilarity(double diceSimilarity) {
		this.diceSimilarity = diceSimilarity;
	}


	public double getRadialityCentrality() {
		return radialityCentrality;
	}


	public void setRadialityCentrality(double radialityCentrality) {
		this.radialityCentrality = radialityCentrality;
	}


	public double getMeanNeighborDegree() {
		return meanNeighborDegree;
	}


	public void setMeanNeighborDegree(double meanNeighborDegree) {
		this.meanNeighborDegree = meanNeighborDegree;
	}


	public double getCloseness() {
		return closeness;
	}
	
	
	public void setCloseness(double closeness) {
		this.closeness = closeness;
	}
	
	
	public double getEccentricity() {
		return eccentricity;
	}
	
	public void setEccentricity(double eccentricity) {
		this.eccentricity = eccentricity;
	}
	
	public double getLocalCloseness() {
		return localCloseness;
	}
	
	public void setLocalCloseness(double localCloseness) {
		this.localCloseness = localCloseness;
	}
	
	public double getLAC() {
		return LAC;
	}
	
	public void setLAC(double lAC) {
		LAC = lAC;
	}
	
	public double getMNC() {
		return MNC;
	}
	
	public void setMNC(double mNC) {
		MNC = mNC;
	}
	
	public double getDMNC() {
		return DMNC;
	}
	
	public void setDMNC(double dMNC) {
		DMNC = dMNC;
	}
	
	public double getClusterCoefficient() {
		return clusterCoefficient;
	}
	
	public void setClusterCoefficient(double clusterCoefficient) {
		this.clusterCoefficient = clusterCoefficient;
	}
	
	public double getDegree() {
		return degree;
	}
	
	public void setDegree(double degree) {
		this.degree = degree;
	}
	
	public double getBetweenness() {
		return betweenness;
	}
	
	public void setBetweenness(double betweenness) {
		this.betweenness = betweenness;
	}	
	
	public double getBottleNeck() {
		return bottleNeck;
	}

	public void setBottleNeck(double bottleNeck) {
		this.bottleNeck = bottleNeck;
	}
	
	
	public double getRandomWalkBetweenness() {
		return randomWalkBetweenness;
	}


	public void setRandomWalkBetweenness(double randomWalkBetweenness) {
		this.randomWalkBetweenness = randomWalkBetweenness;
	}

	public double getPageRank() {
		return pageRank;
	}

	public void setPageRank(double pageRank) {
		this.pageRank = pageRank;
	}	

	public double getBaryCenter() {
		return baryCenter;
	}


	public void setBaryCenter(double baryCenter) {
		this.baryCenter = baryCenter;
	}


	@Override
	public double[] getValues() {
		// Index order here must match setValues exactly: eccentricity is 0, closeness 8,
		// bottleNeck 12, baryCenter 14 and pageRank 15. Each call builds a new array, so editing
		// the returned array changes nothing until it is passed back to setValues.
		return new double[] {
				this.eccentricity, 
				this.radialityCentrality,
				this.localCloseness,
				this.diceSimilarity,
				this.meanNeighborDegree,
				this.LAC,
				this.MNC,
				this.DMNC,
				this.closeness,
				this.clusterCoefficient,
				this.degree,
				this.betweenness,
				this.bottleNeck,
				this.randomWalkBetweenness,
			    this.baryCenter,
				this.pageRank
				};
	}


	@Override
	public void setValues(double[] values) throws ArrayIndexOutOfBoundsException {
		// Reads the first sixteen entries in getValues order and ignores any extra ones. A shorter
		// array throws ArrayIndexOutOfBoundsException only after the fields before the missing
		// index have already been overwritten; for example, a 10-entry array sets eccentricity
		// through clusterCoefficient and then fails on degree.
		int i=0;
		this.eccentricity = values[i++];
		this.radialityCentrality = values[i++];
		this.localCloseness = values[i++];
		this.diceSimilarity = values[i++];
		this.meanNeighborDegree = values[i++];
		this.LAC = values[i++];
		this.MNC = values[i++];
		this.DMNC = values[i++];
		this.closeness = values[i++]; 
		this.clusterCoefficient = values[i++];
		this.degree = values[i++]; 
		this.betweenness = values[i++];
		this.bottleNeck = values[i++]; 
		this.randomWalkBetweenness = values[i++];
		this.baryCenter = values[i++];
		this.pageRank = values[i++];
	}	

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof GraphDescriptor))
			return false;
		GraphDescriptor other = (GraphDescriptor) obj;
		// Only the residue is compared, so two descriptors for the same residue are equal even
		// when all sixteen values differ.
		if (residue == null) {
			if (other.getResidue() != null)
				return false;
		} else if (!residue.equals(other.getResidue()))
		   return false;
		return true;
	}		
	
	@Override
	public String toString() {
		
		// Each value is appended after this prefix as a tab plus a three-decimal number, so a full
		// line has eighteen tab-separated fields.
		StringBuilder sb = new StringBuilder(String.format("%s\t%s", 
				getDescriptorID(),
				getPdbId()));
		double[] values = this.getValues();
		for(int i=0; i<values.length; i++)			
			sb.append(String.format("\t%.3f", values[i]));
		
		return sb.toString();
	}


}
