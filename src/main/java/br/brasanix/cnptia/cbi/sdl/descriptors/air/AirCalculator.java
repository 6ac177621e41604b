/*
 * Turns per-atom surface area values, loaded from the provider, into one Air descriptor per
 * residue, plus a total area per chain and one for the whole structure. Each atom's values are
 * complex-then-isolated pairs, one pair per index. calculate sums them by residue into two rows,
 * and by chain in the original interleaved layout. From the residue sums it derives relative
 * accessibility, buried area and buried ratio. It returns null when the provider yields no atom
 * values.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.air;

import br.brasanix.cnptia.cbi.sdl.core.Chain;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.core.types.AminoAcidType;
import br.brasanix.cnptia.cbi.sdl.core.types.NucleotideType;
import br.brasanix.cnptia.cbi.sdl.descriptors.calculators.DescriptorCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.AbstractFlatFileDescriptorDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ChainDataDescriptor;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ChainDataDescriptorTypes;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.StructureDataDescriptor;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.StructureDataDescriptorTypes;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.biojava.nbio.structure.StructureException;

public class AirCalculator implements DescriptorCalculator<Air> {
	
	final static Logger logger = LogManager.getLogger(AirCalculator.class);
	
	/**
	 * Divides by the type's maximum accessibility and rounds to 3 decimals, so 60 against a
	 * maximum of 120 gives 0.5; residues that are neither amino acid nor nucleotide, and types
	 * with a non-positive maximum such as I, give 0.0.
	 */
	private double calcRelativeAccessibility(String residueName, double acc) throws StructureException {
		double accByAA = 0.0; 
		if (Utils.isAminoAcid(residueName)) {
			accByAA = AminoAcidType.getByName(residueName).getMaxAccessibility();
		} else if (Utils.isNucleotide(residueName)) {
			accByAA = NucleotideType.getByName(residueName).getMaxAccessibility();
		}
		
		if (accByAA > 0) {
			return Utils.round(acc / accByAA, 3);
		} 
		return 0.0;  
	}

	@Override
	public Descriptors<Air> calculate(Structure structure, DescriptorProvider provider) throws Exception {
		
		Descriptors<AtomASA> asaAtoms = null; 
		
		try {
			asaAtoms = provider.load(structure, AtomASA.class);
		} catch (Exception e) {
			throw e;
		}
		// Returns null rather than an empty set, so callers must test for null.
		if (asaAtoms.isEmpty()) {
			return null;
		} 
		// Takes the width of the first atom's values as the width for all atoms; it is twice the
		// number of indices, so 4 values give 2 complex-isolated pairs.
		int length = asaAtoms.getElement().getValues().length;
		Map<IResidue, double[][]> descriptorMap = new HashMap<IResidue, double[][]>();
		Map<String, double[]> asaByChain = new HashMap<String, double[]>();
		
		// Seeding every chain with zeros gives chains without any atom values a zero total as
		// well.
		for (Chain chain : structure.getChains()) {
			double[] total = new double[length];
			Arrays.fill(total, 0);
			asaByChain.put(chain.getChainId(), total);
		}
		
		for (AtomASA asa : asaAtoms) {
			IResidue residue = asa.getAtom().getResidue();
			double[][] air = descriptorMap.get(residue);
			if (air == null) {
				//air[0] - complex ASA, air[1] - isolated ASA
				air = new double[2][length/2];
				descriptorMap.put(residue, air);
			}
			double[] values = asa.getValues();
			double[] asaChain = asaByChain.get(residue.getChainId());
			// i counts pairs and j gives their flattened position: with 4 values, i=0 reads
			// values[0] and values[1], and i=1 reads values[2] and values[3]; chain totals keep
			// the flat positions, while residue sums split into complex and isolated rows.
			for (int i = 0, j = 0; i < length / 2; i++, j += 2) {
				air[0][i] += values[j];
				air[1][i] += values[j+1];
				asaChain[j] += values[j];
				asaChain[j+1] += values[j+1];
			}
		}
		
		Descriptors<Air> descriptors = new DescriptorsSet<Air>();
		double[] totalASA = new double[length];
		Arrays.fill(totalASA, 0);
		// Iterates in HashMap order, so chain descriptors come out in no fixed order.
		for (String chainId : asaByChain.keySet()) {
			double[] chainASA = asaByChain.get(chainId);
			for (int i = 0; i < chainASA.length; i++) {
				totalASA[i] += chainASA[i];
			}
			ChainDataDescriptor chainDescriptor = new ChainDataDescriptor(chainId);
			chainDescriptor.addDescriptor(ChainDataDescriptorTypes.TOTAL_ASA, chainASA);
			descriptors.addChainDescriptor(chainDescriptor);
		}
		StructureDataDescriptor strucDescriptor = new StructureDataDescriptor();
		strucDescriptor.addDescriptor(StructureDataDescriptorTypes.TOTAL_ASA, totalASA);
		descriptors.setStructureDescriptor(strucDescriptor);
		
		// Atoms were grouped through a HashMap, so residues merge according to IResidue equality
		// and come out in no fixed order.
		for (IResidue residue : descriptorMap.keySet()) {
			double[] rsa = new double[length/2];
			double[] ifr = new double[length/2];
			double[] bsa = new double[length/2];
			double[][] values = descriptorMap.get(residue);
			//Residues could have got few values of ASA because of atom parts. 
			for (int i = 0; i < length/2; i++) {
				rsa[i] = calcRelativeAccessibility(residue.getName(), values[1][i]);
				double accI = values[1][i];
				double accC = values[0][i];
				// Gives the area buried on complex formation: isolated 80 and complex 20 give 60,
				// and the ratio below gives 0.75.
				ifr[i] = accI - accC;
				if (accI > 0) {
					bsa[i] = Utils.round(ifr[i] / accI, AbstractFlatFileDescriptorDataSource.decimalPrecision);
				} else {
					// A zero isolated area would mean dividing by zero, so the ratio is set to 0.0
					// instead.
					bsa[i] = 0.0;
				}
			}
			Air air = new Air(residue);
			air.setAccComplex(values[0]);
			air.setAccIsolation(values[1]);
			air.setAccIFR(ifr);
			air.setAccRelative(rsa);
			air.setBsaRatio(bsa);
			descriptors.add(air);
		}
		return descriptors;
	}

}
