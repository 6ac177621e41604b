/*
 * Computes DSSP descriptors for a structure by running an external DSSP program on its PDB file
 * and parsing the output file back. The constructor only checks that the program path exists.
 * calculate skips structures without a protein chain, runs the program from its own folder, reads
 * the result through DSSPFlatFileDataSource and then removes the output file.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.secondarystructure;

import br.brasanix.cnptia.cbi.sdl.core.Chain;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.calculators.DescriptorCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles.DSSPFlatFileDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DSSPCalculator implements DescriptorCalculator<DSSP> {

	static final Logger logger = LogManager.getLogger(DSSPCalculator.class.getName());
	
	private File dsspProgramFile;
	
	public DSSPCalculator(String dsspProgramPath) throws FileNotFoundException {
		this.dsspProgramFile = new File(dsspProgramPath);
		if(!dsspProgramFile.exists())
			throw new FileNotFoundException("DSSP program path does not exist: "+dsspProgramFile.getAbsolutePath());
	}
	
	@Override
	public Descriptors<DSSP> calculate(Structure structure, DescriptorProvider provider)
			throws Exception {
		
		// A structure with no chains, or only DNA chains, makes calculate return null instead of
		// descriptors.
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
		File dsspFile = new File(tmpDir+File.separator+structure.getPdbId()+".dssp");
		
		/* e.g. ./dsspcmbi -i 3od0.pdb -o 3od0.dssp */
		String[] cmdArray = new String[] {
				"./"+dsspProgramFile.getName(),
				"-i",
				pdbFile.getAbsolutePath(),
				"-o",
				dsspFile.getAbsolutePath()
		};

		try {
			// The program is launched as ./name with its own folder as the working directory,
			// which is what lets that relative name resolve; 8 is passed as the timeout argument.
			int exitCode = Utils.callWithTimeout(cmdArray, dsspProgramFile.getParentFile(), null, 8L);
			if (exitCode != 0 ) throw new ExecutionException(String.format("Error to calculate DSSP for %s. Program return with code: %d",
					pdbFile.getAbsolutePath(),
					exitCode)
					, null);

			DSSPFlatFileDataSource ds = new DSSPFlatFileDataSource(dsspFile.getParent());

			return ds.read(structure);

		} catch (Exception e) {
			// Program failures, nonzero exit codes and parse errors all arrive here, are logged as
			// a read error and are rethrown unchanged.
			logger.error("Error reading DSSP file: "+dsspFile.getAbsolutePath(), e);
			throw e;
		} finally {
			// Runs after the read has finished or failed, so the output file in tmpDir is removed
			// in both cases.
			dsspFile.delete();
		}
	}

}
