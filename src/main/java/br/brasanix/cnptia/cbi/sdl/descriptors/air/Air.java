/*
 * A per-residue surface accessibility descriptor, built by AirCalculator, holding five parallel
 * arrays that share one index, one entry per accessibility pair in the source data: complex,
 * isolated, their difference, relative accessibility and buried ratio. getValues and setValues
 * flatten and rebuild these arrays in the interleaved order complex, isolation, IFR, relative,
 * BSA, five numbers per index, while toString writes each array as a whole block. isIFR marks a
 * residue as interface-forming when its complex and isolated accessibility differ by more than
 * 0.03. Equality depends only on the residue, not on the stored numbers.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.air;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ResidueDescriptor;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

public class Air extends ResidueDescriptor {

	private static final long serialVersionUID = 2032051481288233391L;

	/** 
	 * Threshold value of difference between complex and isolation accessibilities 
	 * to consider the residue as part of the interface
	 */
	private static final double ACC_DIFF_TO_IFR_THRESHOLD = 0.03;

	private double[] accIsolation;
	private double[] accComplex;
	/** Interface Forming Residues **/ 
	private double[] accIFR; 
	/**
	 * Isolated accessibility divided by the residue type's maximum, as AirCalculator computes it.
	 */
	private double[] accRelative;
	/**
	 * Buried fraction: the IFR value divided by isolated accessibility, or zero when the isolated
	 * value is zero.
	 */
	private double[] bsaRatio;
	
	public Air(final IResidue residue) {
		super(residue);
	}

	/**
	 * Leaves every array null until setValues or the setters fill them.
	 */
	public Air() {
	}
	
	public double[] getAccIFR() {
		return accIFR;
	}

	public void setAccIFR(double[] accIFR) {
		this.accIFR = accIFR;
	}

	public double[] getBsaRatio() {
		return bsaRatio;
	}

	public void setBsaRatio(double[] bsaRatio) {
		this.bsaRatio = bsaRatio;
	}
	
	public double[] getAccIsolation() {
		return accIsolation;
	}

	public void setAccIsolation(double[] accIsol) {
		this.accIsolation = accIsol;
	}

	public double[] getAccRelative() {
		return accRelative;
	}

	public void setAccRelative(double[] accRelative) {
		this.accRelative = accRelative;
	}

	public void setAccComplex(double[] accComplex) {
		this.accComplex = accComplex;
	}

	public double[] getAccComplex() {
		return accComplex;
	}
	
	public boolean isIFR() {
		return isIFR(0);
	}

	/**
	 * Uses a strict comparison: complex 0.10 and isolated 0.20 differ by 0.10 and give true, while
	 * a difference of exactly 0.03 gives false; the index is checked only against accComplex.
	 */
	public boolean isIFR(final int accIndex) {
		if (accIndex < 0 || accIndex >= accComplex.length) {
			throw new IllegalArgumentException("accIndex must be greater or equal to zero and lesser than" + accComplex.length);
		}
		return (Math.abs(accComplex[accIndex] - accIsolation[accIndex]) > ACC_DIFF_TO_IFR_THRESHOLD);
	}
	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Uses the default locale, unlike toString(boolean), which passes Utils.getLocale().
		sb.append(String.format("%s\t%s", getDescriptorID(), getPdbId()));
		for (int i = 0; i < accIsolation.length; i++) {
			sb.append(String.format("\t%.4f", accIsolation[i]));
		}
		for (int i = 0; i < accComplex.length; i++) {
			sb.append(String.format("\t%.4f", accComplex[i]));
		}
		for (int i = 0; i < accIFR.length; i++) {
			sb.append(String.format("\t%.4f", accIFR[i]));
		}
		for (int i = 0; i < accRelative.length; i++) {
			sb.append(String.format("\t%.4f", accRelative[i]));
		}
		for (int i = 0; i < bsaRatio.length; i++) {
			sb.append(String.format("\t%.4f", bsaRatio[i]));
		}
		return sb.toString();
	}
	
	/**
	 * Appends the columns of every index back to back, with no separator between indices; full
	 * adds relative accessibility and BSA ratio after complex, isolated and IFR.
	 */
	public String toString(boolean full) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < accIsolation.length; i++) {
			if (full) { 
				sb.append(String.format(Utils.getLocale(), "%9.3f %10.3f %10.3f %10.3f %10.3f", accComplex[i], accIsolation[i], accIFR[i], accRelative[i], bsaRatio[i]));
		
			} else {
				sb.append(String.format(Utils.getLocale(), "%9.3f %10.3f %10.3f", accComplex[i], accIsolation[i], accIFR[i]));
			}
		}
		return sb.toString();
	}

	@Override
	public double[] getValues() {
		// Two indices give ten values: c0, i0, ifr0, rel0, bsa0, then c1 and onward.
		int size = 5 * accIsolation.length;
		double[] values = new double[size];
		int j = 0;
		for (int i = 0; i < accIsolation.length; i++) {
			values[j++] = accComplex[i];
			values[j++] = accIsolation[i];
			values[j++] = accIFR[i];
			values[j++] = accRelative[i];
			values[j++] = bsaRatio[i];
		}
		return values;
	}
	 
	/**
	 * Reads values interleaved per index as complex, isolation, IFR, relative, BSA, the layout
	 * written by getValues. Leftover values beyond a multiple of 5 are ignored.
	 */
	@Override
	public void setValues(double[] values) throws ArrayIndexOutOfBoundsException {
		// For example, eleven values give length 2, and the eleventh value is dropped.
		int length = values.length / 5;
		this.accComplex = new double[length];
		this.accIsolation = new double[length];
			
		this.accIFR = new double[length];
		this.accRelative = new double[length];
		this.bsaRatio = new double[length];
		for (int i = 0; i < length; i++) {
			accComplex[i] = values[5 * i];
			accIsolation[i] = values[5 * i + 1];
			accIFR[i] = values[5 * i + 2];
			accRelative[i] = values[5 * i + 3];
			bsaRatio[i] = values[5 * i + 4];
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Only the residue decides equality, so two descriptors of the same residue with different
		// values are equal.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Air))
			return false;
		Air other = (Air) obj;
		if (residue == null) {
			if (other.getResidue() != null)
				return false;
		} else if (!residue.equals(other.getResidue()))
			return false;
		return true;
	}
	
}
