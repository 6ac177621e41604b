/*
 * Declares the contract for turning a Structure into a Descriptors collection of type E, with a
 * DescriptorProvider passed alongside, and shares the platform line separator, temporary directory
 * and numeric defaults with every implementation.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.calculators;

import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptor;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;

/**
 * <p>DescriptorCalculator interface.</p>
 *
 * @param <E> a E object.
 */
public interface DescriptorCalculator<E extends Descriptor> {

	public final static String		NEWLINE								= System.getProperty("line.separator");	//$NON-NLS-1$
	public final static String		tmpDir								= System.getProperty("java.io.tmpdir");	//$NON-NLS-1$
    public final static int			DEFAULT_DECIMAL_PRECISION			= 3;
    public final static int			DEFAULT_CALCULATION_TIMEOUT			= 8;
    /**
     * Fields of an interface are implicitly final, so this and timeout always hold the defaults of
     * 3 and 8.
     */
    public static int				decimalPrecision					= DEFAULT_DECIMAL_PRECISION;
    public static int				timeout								= DEFAULT_CALCULATION_TIMEOUT;
	
	
	public Descriptors<E> 			calculate(Structure structure, DescriptorProvider provider) throws Exception;
	
}
