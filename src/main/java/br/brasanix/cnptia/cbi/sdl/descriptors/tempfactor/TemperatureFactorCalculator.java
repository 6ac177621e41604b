/*
 * Builds one TemperatureFactor descriptor per residue of every chain in a structure, each holding
 * four values indexed as the descriptor class documents. The public calculate walks the chains,
 * the chain overload walks the residues, and the residue overload fills the array. It first
 * accumulates a sum and a running maximum over all atoms, then turns the sum into an average. For
 * amino acids only, it then reads the alpha-carbon and side-chain heavy atom values.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.tempfactor;

import br.brasanix.cnptia.cbi.sdl.core.AminoAcid;
import br.brasanix.cnptia.cbi.sdl.core.Chain;
import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.calculators.DescriptorCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TemperatureFactorCalculator implements DescriptorCalculator<TemperatureFactor> {

	static final transient Logger logger = LogManager.getFormatterLogger(TemperatureFactorCalculator.class.getName());
	
	public TemperatureFactorCalculator() {}

	@Override
	public Descriptors<TemperatureFactor> calculate(Structure structure, DescriptorProvider provider) throws Exception {
		Descriptors<TemperatureFactor> descriptors = new DescriptorsSet<>();
		
		for (Chain chain : structure.getChains()) {
			descriptors.addAll(calculate(chain, provider));
		}

		return descriptors;
	}
	
	private Descriptors<TemperatureFactor> calculate(Chain chain, DescriptorProvider provider) {
		Descriptors<TemperatureFactor> descriptors = new DescriptorsSet<>();
	
		for (IResidue residue : chain.getResidues()) {
			descriptors.add(calculate(residue));
		}
		
		return descriptors;
	}

	private TemperatureFactor calculate(IResidue residue) {
		double[] tempfactors = new double[4]; 
		/*
		 * values[0] = AVG (Average temperature factor of all atoms in residue)
		 * values[1] = MAX (Maximum temperature factor)
		 * values[2] = CA  (Alpha-carbon temperature factor)
		 * values[3] = LHA (Lateral-chain Heavy Atom temperature factor)
		 */
		Arrays.fill(tempfactors, 0.0d);
		
		// Both the sum at index 0 and the maximum at index 1 start from the 0.0 fill. A residue
		// whose atoms all have factors at or below zero therefore reports a maximum of 0.0.
		for (IAtom atom : residue.getAtoms()) {
			tempfactors[0] += atom.getTempFactor();
			
			if (atom.getTempFactor() > tempfactors[1]) {
				tempfactors[1] = atom.getTempFactor();
			}
		}
		
		// Turns the sum into an average, e.g. factors 10, 20 and 30 give 60 / 3 = 20.0 with
		// maximum 30.0. A residue with no atoms divides 0.0 by 0, which yields NaN for a double.
		tempfactors[0] /= residue.getAtoms().size();
		
		// Other residues keep 0.0 at indices 2 and 3. The cast to AminoAcid relies on every
		// residue with an amino-acid name being an AminoAcid instance.
		if (Utils.isAminoAcid(residue.getName())) {
			tempfactors[2] = residue.getAtom("CA").getTempFactor();
			tempfactors[3] = ((AminoAcid) residue).getLHA().getTempFactor();
		}

		TemperatureFactor temp = new TemperatureFactor(residue);
		temp.setValues(tempfactors);

		return temp;
	}
}
