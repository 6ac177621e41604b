package br.brasanix.cnptia.cbi.sdl.descriptors.neighborcalcs;

import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.NeighborDescriptorValues;

import java.io.IOException;
import java.io.Serializable;

/**
 * Interface to the neighbor calculators.
 * <br>
 * Neighbor calculators need to implement this interface as well as provide a public constructor
 * (with parameters) that will receive the necessary arguments for the calculations.
 * 
 * @param <T> A {@link Descriptor} that implements the {@link NeighborDescriptorValues} interface
 *
 */
public interface NeighborCalculator<T extends NeighborDescriptorValues> extends Serializable{

	/**
	 * Calculates Neighbor Descriptors of a set of <code>Descriptor</code>
	 * passed.
	 * <p>
	 * This method is fired after <code>NaiveDescriptor</code> values
	 * are calculated for a {@link Structure}. One can use the <code>Descriptors</code> 
	 * to pick a specific <code>NaiveDescriptor</code> from a 
	 * residue (or its group). 
	 * Then, one can implement the specific Neighbor Descriptor function.
	 * For example, see {@link GraphNeighborCalc}.
	 * </p>
	 * 
	 * @param descriptors The descriptor set for a {@link Structure}
	 * @return {@link Descriptors} with Neighbor Descriptors for the passed {@link Descriptor}s.
	 * @throws NullPointerException in case one tries to pick specific naive descriptors by a {@link AminoAcidGroup}
	 * @throws IllegalArgumentException in case one passes wrong arguments to calculate the neighbors
	 * (e.g., {@link GraphNeighborCalc} when <code>k < 1</code>)
	 * @throws IOException if there was an error during the neighbor calculation (e.g., when there is IO operation)
	 */
	Descriptors<NeighborDescriptor> calculate(Descriptors<T> descriptors) throws NullPointerException, IllegalArgumentException, IOException;

	/**
	 * Gets the default file extension of which files this calculator may generate.
	 * <p>
	 * The extension should start with period '.' character.
	 * </p>
	 * @return A String containing the file extension.
	 * The default is a lowercase string
	 */
	String getFileExtension();

}
