package br.brasanix.cnptia.cbi.sdl.descriptors.io;

import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptor;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;

/**
 * Interface for descriptor datasource.<br/>
 * Provides the qualitative and quantitative information associated
 * to the descriptor
 * 
 * @see Descriptor
 * 
 * @param <E> Descriptor type.
 */
public interface DescriptorDataSource<E extends Descriptor> {

	/**
	 * Interface fields are implicitly public static final.
	 */
	int DEFAULT_DECIMAL_PRECISION = 3;
	/**
	 * The platform line separator is read once, when the interface is initialized. Later changes
	 * to the property are not seen.
	 */
	String NEWLINE = System.getProperty("line.separator");
	/**
	 * The temporary directory is also read once, at initialization. It may be null if the property
	 * is unset.
	 */
	String tmpDir = System.getProperty("java.io.tmpdir");
	
	/**
	 * Read the qualitative and quantitative information of the descriptor
	 * 
	 * @param structure {@link Structure} to read.
	 * @return The descriptor file content.
	 * @throws Exception When an I/O error occurs. 
	 */
	Descriptors<E> read(Structure structure) throws Exception;
		
	/**
	 * Writes the descriptors of a structure
	 * 
	 * @param descriptor The {@link Descriptors} to write.
	 * @return True if the descriptor was successfully written, otherwise false.
	 * @throws Exception When an I/O error occurs.
	 */
	boolean write(Descriptors<E> descriptor) throws Exception;
	
	/**
	 * Checks the quantity of descriptor files associated to a given pdbId
	 * 
	 * @param pdbId The pdbId to check.
	 * @return Number of files found
	 * @throws Exception When an I/O error occurs. 
	 */
	int exists(String pdbId) throws Exception;
	
	/**
	 * Gets the descriptor directory of this datasource
	 * 
	 * @return The descriptor directory
	 */
	String getDescriptorDirectory();
}
