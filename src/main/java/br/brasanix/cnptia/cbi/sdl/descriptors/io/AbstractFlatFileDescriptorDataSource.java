package br.brasanix.cnptia.cbi.sdl.descriptors.io;

import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.apache.logging.log4j.Logger;

/**
 * Abstract class for local file datasources
 * 
 *
 * @param <E> Descriptor type
 */
public abstract class AbstractFlatFileDescriptorDataSource<E extends Descriptor> implements DescriptorDataSource<E> {

	/** The default file extension */
	private static final String FILE_EXTENSION = ".txt";
	
	/** The decimal precision to be considered when writing files */
	public static int decimalPrecision = 3;
	
	/** The directory where the files are. */
	protected final File descriptorDirectory;

	/** The time out in seconds for other activities */
	protected static int timeout = 8;

	/**
	 * Constructor
	 * 
	 * @param descriptorDirectory The directory where the descriptor files are in.
	 */
	public AbstractFlatFileDescriptorDataSource(String descriptorDirectory) throws FileNotFoundException, NullPointerException {
		
		if(descriptorDirectory == null){
			throw new NullPointerException("Descriptor directory cannot be null.");
		}
		
		// A relative path is resolved against the working directory, which is what getAbsolutePath
		// reports.
		this.descriptorDirectory = new File(descriptorDirectory);
		
		// The directory is validated once, here, so a bad path fails at construction rather than
		// on the first read or write.
		if(!this.descriptorDirectory.exists()){
			throw new FileNotFoundException("Descriptor directory does not exist: " + this.descriptorDirectory.getAbsolutePath());
		}
		
		if(!this.descriptorDirectory.isDirectory()){
			throw new FileNotFoundException("Descriptor directory must be a directory, not a file: " + this.descriptorDirectory.getAbsolutePath());
		}
	}

	@Override
	public String getDescriptorDirectory(){
		return descriptorDirectory.getAbsolutePath();
	}
	
	protected abstract Logger getLogger();
	
	protected abstract Class<E> getDescriptorClass();
	
	@Override
	public int exists(String pdbId) throws IOException {

		int count = 0;

		// The glob matches every entry whose name starts with pdbId, whatever its extension. For
		// example, "1abc" matches both "1abc.txt" and "1abcd.txt".
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(descriptorDirectory.toPath(), pdbId + "*")){
			Iterator<Path> iter = stream.iterator();
			while(iter.hasNext()){
				iter.next();
				count++;
			}
		}catch(Exception e){
			throw new IOException("Could not list descriptor files for id: " + pdbId, e);
		}

		return count;
	}

	/**
	 * Sets the time out for other activities in seconds
	 * 
	 * @param timeout value in seconds
	 */
	public static void setTimeout(int timeout){
		// The timeout is static, so setting it changes the value seen by every flat-file data
		// source.
		AbstractFlatFileDescriptorDataSource.timeout = timeout;
	}

	/**
	 * Gets the time out value for other activities
	 * 
	 * @return timeout in seconds
	 */
	public static int getTimeout(){
		return timeout;
	}
}
