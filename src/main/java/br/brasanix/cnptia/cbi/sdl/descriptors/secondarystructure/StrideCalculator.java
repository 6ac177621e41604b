/*
 * Computes Stride descriptors for a structure by running an external Stride program on its PDB
 * file, optionally with hydrogen-bond output, and parsing the written file through
 * StrideFlatFileDataSource. The single-argument constructor turns the hydrogen-bond option off,
 * and both constructors fail if the program path does not exist. calculate returns null for
 * structures with no protein chain and deletes the output file once reading ends or fails.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.secondarystructure;

import br.brasanix.cnptia.cbi.sdl.core.Chain;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.calculators.DescriptorCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles.StrideFlatFileDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StrideCalculator implements DescriptorCalculator<Stride>{
	static final Logger logger = LogManager.getLogger(StrideCalculator.class.getName());

	/**
	 * When true, the command line gains the -h flag; otherwise it holds only the output and input
	 * paths.
	 */
	private boolean calcHBonds;

	private File strideProgramFile;

	public StrideCalculator(String strideProgramPath, boolean calcHBonds) throws FileNotFoundException {
		this.strideProgramFile = new File(strideProgramPath);
		this.calcHBonds = calcHBonds;
		// Both fields are assigned before this check, but a missing path throws, so no calculator
		// object is returned.
		if(!strideProgramFile.exists()) throw new FileNotFoundException("Stride program path does not exist: "+strideProgramFile.getAbsolutePath());
	}

	public StrideCalculator(String strideProgramPath) throws FileNotFoundException {
		this(strideProgramPath, false);
	}
	
	@Override
	public Descriptors<Stride> calculate(Structure structure, DescriptorProvider provider) throws Exception {

		// An empty chain list or a structure with only DNA chains returns null without running the
		// program.
		boolean isProtein = false;
		for(Chain chain : structure.getChains()) {
			if(!chain.isDNA()) {
				isProtein = true;
				break;
			}
		}
		if(!isProtein)
			return null;
		
		File pdbFile = new File(structure.getPdbFilename());
		// The output file is named after the PDB id and placed in tmpDir, which is also the folder
		// later handed to the data source.
		File strideFile = new File(tmpDir+File.separator+structure.getPdbId()+".str");
		// E.g.: ./stride -f1tslH89F.str 1tslH89F.pdb
		// E.g.: ./stride -h -f1tslH89F.str 1tslH89F.pdb
		String[] cmdArray;
		if(calcHBonds) { 
			cmdArray = new String[] {
					"./"+strideProgramFile.getName(),
					"-h",
					"-f"+strideFile.getAbsolutePath(),
					pdbFile.getAbsolutePath()
			};
		} else {
			cmdArray = new String[] {
					"./"+strideProgramFile.getName(),
					"-f"+strideFile.getAbsolutePath(),
					pdbFile.getAbsolutePath()
			};
		}

		try {
			// As with DSSP, ./name resolves only because the program's own folder is the working
			// directory; 8 is the timeout argument.
			int exitCode = Utils.callWithTimeout(cmdArray, strideProgramFile.getParentFile(), null, 8L);
			if (exitCode != 0 ) throw new ExecutionException(String.format("Error to calculate Stride for %s. Program return with code: %d",
					pdbFile.getAbsolutePath(),
					exitCode)
					, null);

			StrideFlatFileDataSource ds = new StrideFlatFileDataSource(strideFile.getParent());

			return ds.read(structure);

		} catch (Exception e) {
			// A nonzero exit code, a failed run or a parse error all end up here, are logged and
			// are rethrown.
			logger.error("Error reading Stride file: "+strideFile.getAbsolutePath(), e);
			throw e;
		} finally {
			// Deletes the output file on both success and failure, after ds.read has returned or
			// thrown.
			strideFile.delete();
		}
	}
}
