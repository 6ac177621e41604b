/*
 * Reads and writes per-residue cross-link order values, stored as integer columns and grouped
 * under "Chain:" lines. read takes the current chain from each "Chain:" line and sizes every value
 * array from the first residue line. It then resolves each residue in the structure and stores its
 * parsed values in a CrossLinkOrder. write emits the descriptors in Utils.sort order and starts a
 * new "Chain:" line whenever the chain ID changes from the previous element.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.crosslink.CrossLinkOrder;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.AbstractFlatFileDescriptorDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.biojava.nbio.structure.StructureException;

/**
 *
 * DescriptorDataSource to read and write Cross-Link Order information from and into
 * a flat file
 *
 */
public class CrossLinkOrderFlatFileDataSource extends AbstractFlatFileDescriptorDataSource<CrossLinkOrder> {

	static final Logger logger = LogManager.getLogger(CrossLinkOrderFlatFileDataSource.class.getName());
	private static final String FILE_EXTENSION = ".clo";

	public CrossLinkOrderFlatFileDataSource(String descriptorDirectory) throws FileNotFoundException, NullPointerException {
		super(descriptorDirectory);
	}

	@Override
	public Descriptors<CrossLinkOrder> read(Structure structure) throws IOException {
		String pdbCode = structure.getPdbId();
		List<File> files;
		try {
			files = Utils.getFiles(pdbCode, descriptorDirectory, FILE_EXTENSION);
		} catch (IOException ioe) {
			throw new IOException("Error listing file in descriptor's directory: " + descriptorDirectory.getAbsolutePath(), ioe);
		}
		if (files.isEmpty()) {
			throw new FileNotFoundException("No descriptor file found for this PDB: " + structure.getPdbId());
		}
		if (files.size() > 1) {
			logger.warn("More than one file found by this pdb. Total of " + files.size() + " files found. Using the first file in the list");
		}
		File descriptorFile = files.get(0);
		// A zero-length file yields null rather than an exception.
		if (descriptorFile.length() == 0) {
			return null;
		}
		Descriptors<CrossLinkOrder> descriptors = new DescriptorsSet<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(descriptorFile)));) {
			String line = null;
			line = reader.readLine();
			if (line == null) {
				IOException emptyFile = new IOException("Could not read file: " + descriptorFile.getAbsolutePath() + ". " + "BufferedReader returns null!");
				throw emptyFile;
			}
			// The first line must name a chain: the text after the first ':' is trimmed; without a
			// ':' indexOf gives -1, so the whole line is taken.
			String chainID = line.substring(line.indexOf(":") + 1).trim();
			line = reader.readLine();
			// The second line's token count minus the name and number columns sets how many values
			// every residue keeps. "ALA 0012A 3 5 7" gives 3. This line is not skipped; the loop
			// parses it next.
			int size = line.split("\\s+").length - 2;
			while (line != null) {
				if (line.equals("") || line.equals(NEWLINE)) {
					line = reader.readLine();
					continue;
				}
				if (line.startsWith("Chain")) {
					// A chain line only switches the chain for the residue lines that follow.
					chainID = line.substring(line.indexOf(":") + 1).trim();
				} else {
					String[] fields = line.split("\\s+");
					String[] fullNumber;
					int number;
					try {
						// The residue name in fields[0] is not used; the residue is found by
						// chain, number and insertion code.
						fullNumber = Utils.splitFullNumber(fields[1]);
						number = Integer.parseInt(fullNumber[0]);
					} catch (NumberFormatException nfe) {
						logger.warn("Can't parse residue number of " + pdbCode + " at line: " + line, nfe);
						line = reader.readLine();
						continue;
					}
					Character iCode = fullNumber[1].charAt(0);
					IResidue residue;
					try {
						residue = structure.getChain(chainID).getResidue(number, iCode);
					} catch (StructureException se) {
						logger.warn(String.format("Can't find residue number %d%c of %s%s at line %s.", number, iCode, pdbCode, chainID, line), se);
						line = reader.readLine();
						continue;
					}
					int[] values = new int[size];					
					// Only the first size value columns are read from each line.
					for (int i = 0; i < size; i++) {
						try{
							values[i] = Integer.parseInt(fields[i + 2]);							
						}catch(NumberFormatException nfe){
							logger.warn("Can't parse cross link value for " + pdbCode + " at line: " + line, nfe);	
							// An unparsable value is stored as 0 and the line is kept.
							values[i] = 0;
						}						
					}
					CrossLinkOrder clo = new CrossLinkOrder(residue);
					clo.setCrossLinkOrders(values);
					descriptors.add(clo);
				}
				line = reader.readLine();
			}
			if (descriptors.isEmpty()) {
				return null;
			} else {
				return descriptors;
			}
		} catch (Exception ex) {
			// Failures propagate unchanged, without the file path the Air reader adds.
			throw ex;
		}
	}

	@Override
	public boolean write(Descriptors<CrossLinkOrder> descriptors) 
			throws IOException, NullPointerException, IllegalArgumentException {
		if (descriptors == null || descriptors.isEmpty()) {
			return false;
		}
		String pdbCode = descriptors.getElement().getPdbId();
		File file = new File(descriptorDirectory + File.separator + pdbCode + FILE_EXTENSION);
		try (BufferedWriter bw = Files.newBufferedWriter(file.toPath(), Utils.getDefaultCharset(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
			CrossLinkOrder[] array = descriptors.toArray(new CrossLinkOrder[descriptors.size()]);
			Integer[] sortedIndices = Utils.sort(array);			
			// Safe to index 0 here because empty sets were rejected above; the first header names
			// the first sorted residue's chain.
			String currentChainID = array[sortedIndices[0]].getResidue().getChainId();
			bw.write("Chain:" + currentChainID);			
			bw.newLine();
			for(int ii=0; ii<sortedIndices.length; ii++){
				CrossLinkOrder clo = array[sortedIndices[ii]];
				// A header is written only on a change, so chains that are not contiguous in sort
				// order would get repeated headers, which read simply treats as switches.
				if(!clo.getResidue().getChainId().equals(currentChainID)){					
					currentChainID = clo.getResidue().getChainId();
					bw.write("Chain:" + currentChainID);
					bw.newLine();
				}
				IResidue residue = clo.getResidue();
				// The number is zero-padded to four digits and followed directly by the insertion
				// code, so 12 becomes "0012".
				StringBuilder builder = new StringBuilder(String.format("%s %04d%c", residue.getName(), residue.getNumber(), residue.getInsCode()));				
				int values[] = clo.getCrossLinkOrders();
				for(int i=0; i<values.length; i++){					
					builder.append(String.format(" %5d", values[i]));
				}
				bw.write(builder.toString());
				bw.newLine();
			}
			// Returns true once all residue lines are written.
			return true;
		} catch (IOException ex) {
			throw new IOException("Could not write descriptors to file: " + file.getAbsolutePath(), ex);
		}		
	}	

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected Class<CrossLinkOrder> getDescriptorClass() {
		// Lets the base class know the concrete descriptor type.
		return CrossLinkOrder.class;
	}
}
