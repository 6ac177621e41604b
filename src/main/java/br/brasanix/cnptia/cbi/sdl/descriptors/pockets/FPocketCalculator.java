/*
 * Runs the external fpocket executable on a structure's PDB file and turns the pocket files it
 * writes into FPocket descriptors. calculate works inside a fresh temporary directory. When the
 * structure has more than one chain, it first runs on a copy of the whole file; it then splits the
 * file into one PDB per chain and runs again for each chain. Each run goes through
 * calculateFPocket, after which readFPocketFiles finds the pockets folder for that input name and
 * readPocketFile parses each pocket file into a ComplexFPocket or an IsolationFPocket. The
 * temporary directory is deleted when calculate ends, whether it returns or throws.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.pockets;

import br.brasanix.cnptia.cbi.sdl.core.Chain;
import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.calculators.DescriptorCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.utils.Grep;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.biojava.nbio.structure.StructureException;

/**
 * This class is a utility interface to call fpocket program, a protein
 * cavities detector.
 *
 */
public class FPocketCalculator implements DescriptorCalculator<FPocket>{

	/** Responsible for log all
	system events */
	static final Logger logger = LogManager.getFormatterLogger(FPocketCalculator.class.getName());

	/** The number of output values from FPocket program, thus the number of columns to be read from FPocket output files */
	private static final int NUMBER_OF_VALUES = 24;

	/** The complete path to FPocket program */
	private final String fpocketPath;

	/** FPocket configuration options */
	private FPocketOptions options;

	/**
	 * Initialize internal structures and create path to a fpocket program using
	 * default configuration options
	 * 
	 * @param fpocketProgramPath
	 *            the path to fpocket program.
	 */
	public FPocketCalculator(String fpocketProgramPath) {
		this(fpocketProgramPath, new FPocketOptions());
	}

	public FPocketCalculator(String fpocketProgramPath, FPocketOptions options) {
		this.options = options;
		this.fpocketPath = fpocketProgramPath;
	}

	
	@Override
	public Descriptors<FPocket> calculate(Structure structure, DescriptorProvider provider) throws Exception {
		
		File pdbFile = new File(structure.getPdbFilename());
		// The base name is the file name up to its last dot, so 1abc.pdb gives 1abc; a name
		// without a dot makes lastIndexOf return -1, and substring throws.
		String pdbCode = pdbFile.getName().substring(0,pdbFile.getName().lastIndexOf('.'));
		// The nanoTime value names a new folder under the shared temporary root, and mkdirs
		// returns false if that folder already exists, which becomes an IOException.
		File tmpDir = new File(DescriptorCalculator.tmpDir  + File.separator + System.nanoTime());
		if(!tmpDir.mkdirs()) throw new IOException("Could not create temporary directory: " + tmpDir.getAbsolutePath());
		
		try{
			Descriptors<FPocket> descriptors = new DescriptorsSet<>();
			//Calculate for complex
			if(structure.getChains().size() > 1){
				// Any failure in the whole-complex run aborts the entire calculation, unlike the
				// per-chain runs below, which are logged and skipped.
				try{
					// The copy keeps the original file name, whose base is pdbCode, matching the
					// pdbCode_out folder that readFPocketFiles is told to look in.
					File tmpPdbFile = new File(tmpDir + File.separator + pdbFile.getName());
					try{
						Files.copy(pdbFile.toPath(), tmpPdbFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}catch(IOException e){
						throw new IOException("Error to calculate Pocket using ProShape for " + pdbFile.getAbsolutePath(), e);
					}
					
					// Each run gets its own options object, built from this.options plus the input
					// file path for that run.
					FPocketOptions options = new FPocketOptions(this.options);
					options.setPdbFile(tmpPdbFile.getAbsolutePath());
					this.calculateFPocket(options);
					// A null chain ID makes readPocketFile build ComplexFPocket objects over the
					// whole structure; a null list means no pockets folder, and nothing is added.
					List<FPocket> complexPockets = this.readFPocketFiles(structure, null, tmpDir, pdbCode);
					if(complexPockets != null) {descriptors.addAll(complexPockets);}
					
				}catch(Exception e){
					throw new Exception("Error to calculate complex FPockets for " + pdbFile.getAbsolutePath(), e);
				}
			}
			
			//Calculate for each chain
			List<String> chains = Grep.split(pdbFile, "^ATOM\\s+\\d+\\s+\\w+\\s+\\w+\\s+","^ENDMDL","^TER");
			for(String chStr : chains){
				if(chStr.length() <= 0) continue;
				// Index 21 is PDB column 22, the chain identifier, read from the chunk's first
				// characters; a chunk shorter than 22 characters makes charAt throw outside the
				// inner try blocks.
				String chainID = chStr.charAt(21) + "";
				// The per-chain file is named pdbCode plus the chain ID, such as 1abcA.pdb, and
				// the same name is passed to readFPocketFiles so it looks for 1abcA_out.
				File file = new File(tmpDir + File.separator + pdbCode + chainID + ".pdb");
				try(BufferedWriter bw = Files.newBufferedWriter( file.toPath(), Utils.getDefaultCharset(),
																 StandardOpenOption.CREATE,
																 StandardOpenOption.WRITE,
																 StandardOpenOption.TRUNCATE_EXISTING)){
					bw.write(chStr);
				}catch(Exception e){
					this.logger.error("Can't calculate pockets for " + pdbCode + chainID, e);
					// A chain whose file could not be written is skipped without running fpocket.
					continue;
				}
				
				try{
					FPocketOptions options = new FPocketOptions(this.options);
					options.setPdbFile(file.getAbsolutePath());
					this.calculateFPocket(options);
					List<FPocket> isolationPockets = this.readFPocketFiles(structure, chainID, tmpDir, pdbCode + chainID);
					if(isolationPockets != null) {descriptors.addAll(isolationPockets);}
				}catch(Exception e){
					// A failure for one chain is only logged, so the remaining chains still run.
					this.logger.error("Can't calculate pockets for " + pdbCode + chainID, e);
				}
			}
			
			return descriptors;
		}catch(Exception e){
			throw e;
		}finally{
			// Deleting in finally removes every file fpocket produced, so callers receive only the
			// in-memory descriptors.
			FileUtils.deleteQuietly(tmpDir);
		}
	}
	
	private List<FPocket> readFPocketFiles(Structure structre, String chainID, File tmpDir, String name) throws FileNotFoundException{
		List<File> files = null;
		try{
			// The pockets folder is expected at name_out/pockets inside the temporary folder; if
			// it is missing, the method returns null, which callers treat as no pockets.
			File pocketsDir = new File(tmpDir.getAbsolutePath() + File.separator + name + "_out" + File.separator + "pockets");
			if(!pocketsDir.exists()) return null;
			files = Utils.getFiles("pocket", pocketsDir, "pdb");
			List<FPocket> fpockets = new ArrayList<FPocket>(files.size());
			for(File pocketFile : files){
				FPocket fpocket = null;
				try{
					// Unreadable files are logged and skipped, and null results from failed chain
					// lookups are dropped, so the list holds only parsed pockets.
					fpocket = this.readPocketFile(structre, pocketFile, chainID);
				}catch(IOException e){
					this.logger.error("Can't read pocket file: " + pocketFile.getAbsolutePath(), e);
					continue;
				}
				if(fpocket != null) fpockets.add(fpocket);
			}
			return fpockets;
		}catch(FileNotFoundException e){
			throw e;
		}
	}
	
	private FPocket readPocketFile(Structure structure, File pocketFile, String chainID) throws IOException{
		
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(pocketFile)))){
			String line = null;
			line = reader.readLine(); //HEADER - POCKET X INFORMATION
			if(line == null) throw new IOException("Buffer returns null!");
			reader.readLine(); //------------------------------------------------------
			reader.readLine(); //PRO	HETATM	ATOM	APOL	NONP
			reader.readLine(); //xxx	   xxx		  xxx	 xxx		 xxx
			line = reader.readLine(); //XXX - Information on pocket i
			FPocket fpocket = null;
			if(line != null){
				// The pocket number is the text from index 35 up to the first colon, trimmed; a
				// line without a colon makes indexOf return -1, and substring throws.
				int id = Integer.parseInt(line.substring(35,line.indexOf(':')).trim());
				if(chainID == null){
					fpocket = new ComplexFPocket(structure, id);
				}
				else{ 
					try{
						fpocket = new IsolationFPocket(structure.getChain(chainID), id);
					}catch (StructureException e) {
						this.logger.error("Can't find chain with id: " + chainID,e);
						return null;
					}
				}
			}else{
				return null;
			}
			// Values fill slots in the order they appear in the header block, which must match the
			// slot order FPocket.setValues expects; more than 24 numbers would overrun the array.
			double[] values = new double[NUMBER_OF_VALUES];
			int l = 0;
			line = reader.readLine(); // ****** Highly Expanded
			//This block will read 24 values from FPocket output files
			while(line != null && !line.startsWith("ATOM")){
				// Blank lines are skipped without advancing the slot counter.
				if(line.isEmpty() || line.equals(NEWLINE)){
					line = reader.readLine();
					continue;
				}
				// Splitting at the colon and its surrounding spaces turns Score : 0.512 into Score
				// and 0.512, and each whitespace-separated number after the colon takes the next
				// slot.
				String groups[] = line.split("\\s*:\\s*");
				if(groups.length > 1){
					String values_[] = groups[1].split("\\s+");
					for(int i = 0; i < values_.length; ++i,++l){
						// A token that fails to parse still advances l and leaves its slot at 0,
						// so later values stay in their expected slots.
						try{
							values[l] = Double.parseDouble(values_[i].trim());
						}catch(NumberFormatException e){
							this.logger.warn("Can't parse number at line: " + line, e);
						}
					}
				}
				line = reader.readLine();
			}
			// Reached at the first ATOM line or at end of file; the array is applied even if fewer
			// than 24 numbers were found, leaving the remaining slots at 0.
			fpocket.setValues(values);
			//Until now we have all the information about Fpockets, now we start to collect the internal structures
			while(line != null && !line.startsWith("TER")){
				//1- Chain ID, 2-Residue Number, 3-iCode, 4-Atom Serial Number
				String chainId = line.substring(21,22).trim();
				// Fixed PDB columns are used: index 21 for the chain ID, 22 to 25 for the residue
				// number, 26 for the insertion code and 6 to 10 for the serial; a line shorter
				// than 27 characters throws StringIndexOutOfBoundsException.
				char icode = line.charAt(26); 
				int resNumber = 0;
				try{
					resNumber = Integer.parseInt(line.substring(22,26).trim());
				}catch(NumberFormatException e){
					this.logger.warn("Can't parse residue number at line: " + line, e);
					line = reader.readLine();
					continue;
				}
			
				int serial = 0;
				try{
					serial = Integer.parseInt(line.substring(6,11).trim());
				}catch(NumberFormatException e){
					this.logger.warn("Can't parse atom serial at line: " + line, e);
					line = reader.readLine();
					continue;
				}
				
				// A line whose chain, residue or atom cannot be found in the structure is logged
				// and skipped, so the pocket keeps only atoms that exist in the loaded structure.
				Chain chain = null;
				try{
					chain = structure.getChain(chainId);
				}catch(StructureException e){
					//Probably the Chain is HET like waters
					this.logger.warn("Could not find chain with id: " + chainId + " of line: " + line, e);
					line = reader.readLine();
					continue;
				}
				IResidue residue = null;
				try{
					residue = chain.getResidue(resNumber, icode);
				}catch(StructureException e){
					//Probably the Residue is HET like waters
					this.logger.warn("Could not find residue number : " + resNumber + icode +
					                          " of line: " + line, e);
					line = reader.readLine();
					continue;
				}
				
				IAtom atom = residue.getAtomBySerial(serial);
				if(atom != null) fpocket.addAtom(atom);
				else this.logger.warn("Could not find atom with serial: " + serial + " of line: " + line);
				line = reader.readLine();
			}
			return fpocket;
		}catch(IOException e){
			throw e;
		}
	}

	private void calculateFPocket(FPocketOptions options) throws Exception {
		String[] params = options.toArrayString();
		String[] cmdArray;
		cmdArray = new String[params.length + 1];
		System.arraycopy(params, 0, cmdArray, 1, params.length);
		// The command is the program's absolute path followed by the option strings; a relative
		// fpocketPath is resolved against the current working directory.
		cmdArray[0] = new File(this.fpocketPath).getAbsolutePath();
		// The command runs under Utils.callWithTimeout with a limit of 8L, and any non-zero exit
		// code becomes an ExecutionException quoting params[1], so callers read no pocket files
		// for that run.
		int exitCode = Utils.callWithTimeout(cmdArray, 8L);
		if(exitCode != 0) {
			throw new ExecutionException(String.format("Error to calculate FPocket for %s. Program return with code: %d", params[1], exitCode), null);
		}
	}

}
