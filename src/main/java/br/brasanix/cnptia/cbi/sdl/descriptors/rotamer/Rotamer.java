/*
 * Holds one residue's backbone angles phi and psi, its side-chain angles chi1 to chi4, a rotamer
 * id and name, and its Ramachandran region, as a ResidueDescriptor. getValues flattens these into
 * an eight-value array, and setValues reads the same layout back, turning the region number into
 * its enum constant. toString writes the same data as one tab-separated line. Equality depends
 * only on the residue.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.rotamer;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ResidueDescriptor;

import java.util.Arrays;

public class Rotamer extends ResidueDescriptor {
   
    private static final long serialVersionUID = -3028148247565698456L;
    private RamachandranPolygon region;
    private int rotamer;
    private double psi;
    private double phi;
    private double chi1;
    private double chi2;
    private double chi3;
    private double chi4;
    private String rotamerName;

	public Rotamer() {
		super();
	}
    
    /**
     * Wraps the given residue; all angles start at 0 and the region stays null until it is set.
     */
    public Rotamer(IResidue residue) {
		super(residue);
	}


    /**
     * @return the region
     */
    public RamachandranPolygon getRegion() {
        return region;
    }

    /**
     * @param region the region to set
     */
    protected void setRegion(RamachandranPolygon region) {
        this.region = region;
    }

    /**
     * @param rotamer the rotamer to set
     */
    protected void setRotamer(int rotamer) {
        this.rotamer = rotamer;
    }
    
    /**
     * @return the rotamer
     */
    public int getRotamer() {
        return rotamer;
    }
    /**
     * @return the rotamerName
     */
    protected String getRotamerName() {
        return rotamerName;
    }

    /**
     * @param rotamerName the rotamerName to set
     */
    public void setRotamerName(String rotamerName) {
        this.rotamerName = rotamerName;
    }

    /**
     * @return the chi1
     */
    public Double getChi1() {
        return chi1;
    }

    /**
     * @return the chi2
     */
    public double getChi2() {
        return chi2;
    }

    /**
     * @return the chi3
     */
    public double getChi3() {
        return chi3;
    }

    /**
     * @return the chi4
     */
    public double getChi4() {
        return chi4;
    }

    /**
     * @return the phi
     */
    public double getPhi() {
        return phi;
    }

    /**
     * @return the psi
     */
    public double getPsi() {
        return psi;
    }

    /**
     * @param psi the psi to set
     */
    protected void setPsi(double psi) {
        this.psi = psi;
    }

    /**
     * @param phi the phi to set
     */
    protected void setPhi(double phi) {
        this.phi = phi;
    }
    
    /**
     * @param chi1 the chi1 to set
     */
    protected void setChi1(double chi1) {
        this.chi1 = chi1;
    }

    /**
     * @param chi2 the chi2 to set
     */
    protected void setChi2(double chi2) {
        this.chi2 = chi2;
    }

    /**
     * @param chi3 the chi3 to set
     */
    protected void setChi3(double chi3) {
        this.chi3 = chi3;
    }

    /**
     * @param chi4 the chi4 to set
     */
    protected void setChi4(double chi4) {
        this.chi4 = chi4;
    }

    /**
     * The order is phi, psi, chi1, chi2, chi3, chi4; setAngles and the first six slots of
     * getValues use the same order.
     */
    public double[] getAngles() {
    	return new double[] {phi, psi, chi1, chi2, chi3, chi4};
    }

    /**
     * The array needs at least six entries, and only the first six are read.
     */
    public void setAngles(double[] angles) {
    	int i = 0;
    	this.phi = angles[i++];
    	this.psi = angles[i++];
    	this.chi1 = angles[i++];
    	this.chi2 = angles[i++];
    	this.chi3 = angles[i++];
    	this.chi4 = angles[i];
    }
    
    @Override
    public String toString() {
		StringBuilder angles = new StringBuilder();
		// The line holds the descriptor id, the PDB id, the rotamer id and the rotamer name, then
		// the six angles to four decimals, then the region's constant name.
		angles.append(String.format("%s\t%s\t%d\t%s", this.getDescriptorID(), this.getPdbId(), this.rotamer, this.rotamerName));
		for (double v : this.getAngles()) {
			angles.append(String.format("\t%.4f", v));
		}
		angles.append(String.format("\t%s", this.region.name()));
    	return angles.toString();
    }

	@Override
	public double[] getValues() {
		// copyOf pads the six angles to eight slots, then slot 6 gets the rotamer id and slot 7
		// the region number. For example, rotamer 12 in REGION_3 ends with [..., 12.0, 3.0].
		double[] ret = Arrays.copyOf(getAngles(), 8);
		ret[6] = this.rotamer;
		ret[7] = this.region.region();
		return ret;
	}

	@Override
	public void setValues(double[] values) {
		int i = 0;
    	this.phi = values[i++];
    	this.psi = values[i++];
    	this.chi1 = values[i++];
    	this.chi2 = values[i++];
    	this.chi3 = values[i++];
    	this.chi4 = values[i++];
    	// The values array needs at least eight entries. The casts truncate toward zero, so a
    	// stored region of 3.9 becomes region 3.
    	this.rotamer = (int) values[i++];
    	int polygon = (int) values[i++];
    	this.region = RamachandranPolygon.getRamachandranPolygon(polygon);    	
	}

	/**
	 * Two descriptors are equal when their residues are equal or both absent; angles, rotamer and
	 * region are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Rotamer))
			return false;
		Rotamer other = (Rotamer) obj;
		if (this.residue == null) {
			if (other.getResidue() != null)
				return false;
		} else if (!this.residue.equals(other.getResidue()))
			return false;
		return true;
	}

    /**
     * Reads exactly four entries into chi1 to chi4 and leaves phi and psi unchanged.
     */
    public void setChiAngles(double[] chiAngles) {
    	int i = 0;
    	chi1 = chiAngles[i++];
    	chi2 = chiAngles[i++];
    	chi3 = chiAngles[i++];
    	chi4 = chiAngles[i++];
    }


}
