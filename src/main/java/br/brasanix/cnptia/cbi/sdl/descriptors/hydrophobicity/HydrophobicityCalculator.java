package br.brasanix.cnptia.cbi.sdl.descriptors.hydrophobicity;

import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.core.types.AminoAcidType;
import br.brasanix.cnptia.cbi.sdl.descriptors.air.Air;
import br.brasanix.cnptia.cbi.sdl.descriptors.calculators.DescriptorCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Calculates hydrophobicity according by a specific scale
 * 
 * @see HydrophobicityScale
 * 
 *
 */
public class HydrophobicityCalculator implements DescriptorCalculator<Hydrophobitiy> {

	static final Logger logger = LogManager.getLogger( HydrophobicityCalculator.class );
	
	private final HydrophobicityScale[] hydroScales;
	
	/**
	 * Creates a new HydrophobicityCalculator with
	 * Kyte-Doolitte and Radzicka hydrophobicity scales
	 */
	public HydrophobicityCalculator(){
		// The order of this array fixes the output layout, so each hydrophobicity array holds the
		// Radzicka block first and the Kyte-Doolitte block second.
		this(new HydrophobicityScale[]{
				new RadzickaHydrophobicityScale(),
				new KyteDoolitteHydrophobicityScale()});
	}
	
	/**
	 * Creates a new HydrophobicityCalculator with specific hydrophobicity scales
	 * 
	 * @param hydroScales
	 * @throws NullPointerException if <tt>hydroScales</tt> is null or empty
	 */
	public HydrophobicityCalculator(HydrophobicityScale[] hydroScales) throws NullPointerException {
		if(hydroScales == null || hydroScales.length == 0){
			throw new NullPointerException("Hydrophobicity scales cannot be null!");
		}
		
		// The array is stored without copying, so later changes to the caller's array change which
		// scales are used.
		this.hydroScales = hydroScales;
	}
	
	/**
	 * Calculates hydrophobicities according to each hydrophobicity scale.<br>
	 * For each scale and each accessibility value, the relative accessibility
	 * (in isolation and in complex) is multiplied by the hydrophobicity of the
	 * amino acid, rounded to 3 decimal places.
	 * 
	 * @param air
	 * @return the hydrophobicity values, or null if the amino acid type is unknown
	 */
	@SuppressWarnings("deprecation")
	private double[] calcHydrophobicities(Air air){
		AminoAcidType type = AminoAcidType.getByName(air.getResidue().getName());
		
		// A residue name with no matching type gets a warning and null values, but calculate still
		// adds a descriptor for that residue.
		if(type == null){
			logger.warn(String.format("[%s] - Can't calculate hydrophobicity for %s",
					air.getPdbId(), air.getResidue().toString()));
			return null;
		}

		double[] accI = air.getAccIsolation();
		double[] accC = air.getAccComplex();
		
		// Each scale contributes one (isolation, complex) pair per index of accI. For example, 2
		// scales with 3 values each give 2 * (3 + 3) = 12 entries. accC is read with the same
		// index, so it must be at least as long as accI.
		double[] hydros = new double[hydroScales.length * (accI.length + accC.length)];
	    
		int i = 0;
		
		for(HydrophobicityScale scale : hydroScales){	    
		    for(int j = 0; j < accI.length; j++){
		    	// The relative accessibility is multiplied by the scale value. For example,
		    	// accessibility 50 with a maximum of 100 on a 4.5 scale gives 0.5 * 4.5 = 2.25.
		    	hydros[i] = Utils.round((accI[j]/type.getMaxAccessibility()) * scale.getHydrophobicity(type), 3);
			    hydros[i+1] = Utils.round((accC[j]/type.getMaxAccessibility()) * scale.getHydrophobicity(type), 3);
			    i += 2;
		    }
		}
		
		return hydros;
	}
	
	public Descriptors<Hydrophobitiy> calculate(Structure structure, DescriptorProvider dataSource) throws Exception{
		
		Descriptors<Air> airs = dataSource.load(structure, Air.class);
		
		// A missing or empty Air set gives null, not an empty descriptor set.
		if(airs == null || airs.isEmpty()){
			return null;
		}
		
		Descriptors<Hydrophobitiy> descriptors = new DescriptorsSet<>();
		
		for(Air air : airs){
			double[] hydros = calcHydrophobicities(air);
			Hydrophobitiy hydrophobicity = new Hydrophobitiy(air.getResidue());
			hydrophobicity.setHydrophobicities(hydros);
			descriptors.add(hydrophobicity);
		}
		
		return descriptors;
	}
}
