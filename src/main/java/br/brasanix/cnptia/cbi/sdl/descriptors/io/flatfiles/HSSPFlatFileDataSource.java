/*
 * Loads per-residue HSSP descriptors for a structure from a plain or bzip2-compressed HSSP flat
 * file, found in the descriptor directory by the structure's lowercased PDB code. read picks the
 * file and passes it to two readers. readHSSPProfiles parses the sequence profile section into one
 * HSSP per matched residue. The file's alignment is read separately, and both results go to
 * HSSPCalculator. The parser reads no insertion code from a profile line and instead rebuilds one
 * from repeated residue numbers, so it must walk the section in file order.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.hssp.HSSP;
import br.brasanix.cnptia.cbi.sdl.descriptors.hssp.HSSPCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.AbstractFlatFileDescriptorDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.msa.MSAHandler;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.biojava.nbio.structure.StructureException;

public class HSSPFlatFileDataSource extends AbstractFlatFileDescriptorDataSource<HSSP> {

	static final Logger logger = LogManager.getLogger(HSSPFlatFileDataSource.class.getName());
	protected final static String FILE_EXTENSION = ".hssp";
	/**
	 * Passed to Utils.getFiles together with the plain extension; readHSSPProfiles tests the same
	 * suffix literally to decide on decompression.
	 */
	private final static String COMPRESSES_FILE_EXTENSION = ".bz2";

	public HSSPFlatFileDataSource(String descriptorDirectory) throws FileNotFoundException, NullPointerException {
		super(descriptorDirectory);
	}

	@Override
	public Descriptors<HSSP> read(Structure structure) throws Exception {

		// HSSP files are named with the lowercased code
		String pdbCode = structure.getPdbId().toLowerCase();

		List<File> files;
		try {
			files = Utils.getFiles(pdbCode, descriptorDirectory, FILE_EXTENSION, COMPRESSES_FILE_EXTENSION);
		} catch (IOException ex) {
			throw new IOException("Error listing file in descriptor's directory: "
					+ descriptorDirectory.getAbsolutePath(), ex);
		}
		if (files.isEmpty()) {
			throw new FileNotFoundException("No descriptor file found for this PDB: " + structure.getPdbId());
		}
		// Only the first listed file is used, so which file wins depends on the order
		// Utils.getFiles returns.
		if (files.size() > 1) {
			logger.warn("More than one file found for this pdb. Total of " + files.size()
					+ " files found. Using the first file in the list");
		}

		File descriptorFile = files.get(0);
		// A zero-length file is reported as null, while having no file at all raises an exception
		// above.
		if (descriptorFile.length() == 0) {
			return null;
		}

		// The values computed from the file's alignments are set as HSSPCalculator sets them.
		return new HSSPCalculator(descriptorDirectory.getPath()).calculateHSSP(structure, readHSSPProfiles(structure, descriptorFile),
				MSAHandler.readMSAFromHSSP(structure, descriptorFile));
	}

	@Override
	public boolean write(Descriptors<HSSP> descriptors) throws Exception {

		return false;
	}

	/**
	 * Reads the sequence profile section of an HSSP file, plain or
	 * bzip2-compressed, into descriptors of the residues of the given structure.
	 *
	 * @param structure structure whose residues the profiles belong to
	 * @param hsspFile the HSSP file to read
	 * @return the descriptors read from the file
	 * @throws IOException if the file can't be read
	 */
	public static Descriptors<HSSP> readHSSPProfiles(Structure structure, File hsspFile) throws IOException {
		
		// Opens the HSSP file, decompressing it when it is bzip2-compressed
		InputStream fis = new FileInputStream(hsspFile);
		// Decompression is chosen by the file name alone: a name ending in .bz2 gets its stream
		// wrapped, and any other name is read as plain text.
		if(hsspFile.getName().endsWith(".bz2")){
			try {
				fis = new BZip2CompressorInputStream(fis);
			} catch (IOException ex) {
				// The compressor constructor reads the stream header and can fail. fis still holds
				// the raw file stream then, and the try-with-resources below doesn't own it yet,
				// so it is closed here.
				fis.close();
				throw ex;
			}
		}

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(fis))){ 

			String line;

			// Skips to the sequence profile section and its header line
			line = reader.readLine();
			// If the marker is never found, every later read returns null, the profile loop never
			// runs and an empty set is returned.
			while (line != null && !line.startsWith("## SEQUENCE PROFILE")) {
				line = reader.readLine();
			}
			// Discards the column header line that follows the section marker.
			reader.readLine();

			String profData = reader.readLine();
			String lastChainID = null;
			int prevResNumber = Integer.MIN_VALUE;
			int icode = 0;			
			Descriptors<HSSP> descriptors = new DescriptorsSet<>();
			// The section ends at the insertion list, at the end-of-entry line or at end of file,
			// whichever comes first.
			while(profData != null && !profData.startsWith("## INSERTION LIST") && !profData.equals("//")){
				if (profData.equals("") || profData.equals(NEWLINE)) {
					profData = reader.readLine();
					continue;
				}

				// Columns 6 to 9 hold the residue number, and lines with that field blank are
				// skipped.
				String resNumber = profData.substring(6,10).trim();
				int number; 
				if (resNumber.isEmpty()) {
					profData = reader.readLine();
					continue;
				}

				try{
					number = Integer.parseInt(resNumber);
				}catch(NumberFormatException ex){
					logger.warn("Can't parse residue number of " + structure.getPdbId()
							+ " at line: " + profData, ex);
					profData = reader.readLine();
					continue;
				}

				Character iCode = ' ';
				// A number equal to the previous line's is taken as an inserted residue. For
				// numbers 52, 52, 52, 53 the codes become blank, A, B, blank: icode counts up from
				// 0 on repeats and resets on the first differing number.
				if(Integer.compare(prevResNumber, number) == 0){
					iCode = ((char) ('A' + icode));
					icode++;
				}else{
					icode = 0;
				}

				// This is updated even when the residue lookup below fails, so insertion codes
				// keep following the file order.
				prevResNumber = number;

				// Everything after the chain column, which is column 11, is split on whitespace
				// into 20 frequencies followed by six values.
				String tmpLine = profData.substring(12).trim();
				String[] tempStr = tmpLine.split("\\s+");

				lastChainID = profData.charAt(11) + "";
				
				IResidue residue;
				// A residue absent from the structure is logged and its line dropped, so the set
				// can hold fewer entries than the section has rows.
				try{
					residue = structure.getChain(lastChainID).getResidue(number, iCode);
				}catch(StructureException ex){
					logger.warn(String.format("Can't find residue number %d%c of %s%s at line %s.",
							number, iCode, structure.getPdbId(), lastChainID, profData), ex);
					profData = reader.readLine();
					continue;
				}
				HSSP hssp = new HSSP(residue);

				int freq;
				int i = 0;
				// Frequencies are percentages scaled to fractions, so 45 becomes 0.45. An
				// unparsable frequency is stored as 0.
				for (i = 0; i < 20; i++) {
					freq = 0;
					try{
						freq = Integer.parseInt(tempStr[i]);	
					}catch(NumberFormatException ex){
						logger.warn("Can't parse amino acid frequency for " + structure.getPdbId()
								+ " at line:\n" + profData, ex);
						freq = 0;
					}
					hssp.setResidueFrequency(i, freq / 100.0);
				}

				int nOcc;
				try{
					// i advances inside the array access before parsing, so a failed parse still
					// moves on and the later values keep their positions.
					nOcc = Integer.parseInt(tempStr[i++]);
					hssp.setNumberOfOccurrence(nOcc);
				}catch(NumberFormatException ex){
					logger.warn("Can't parse amino acid occurrence for " + structure.getPdbId()
							+ " at line:\n" + profData, ex);
					hssp.setNumberOfOccurrence(0);
				}


				int ndel;
				try{
					ndel = Integer.parseInt(tempStr[i++]);
					hssp.setNumberOfDeletions(ndel);
				}catch(NumberFormatException ex){
					logger.warn("Can't parse number of deletions for " + structure.getPdbId()
							+ " at line:\n" + profData, ex);
					hssp.setNumberOfDeletions(0);

				}

				int nins;
				try{
					nins = Integer.parseInt(tempStr[i++]);
					hssp.setNumberOfInsertions(nins);
				}catch(NumberFormatException ex){
					logger.warn("Can't parse number of insertions for " + structure.getPdbId()
							+ " at line:\n" + profData, ex);
					hssp.setNumberOfInsertions(0);
				}

				// Unlike the three counts, which fall back to 0, entropy, relative entropy and
				// weight are left unset when they can't be parsed.
				double ent;
				try{
					ent = Double.parseDouble(tempStr[i++]);					
					hssp.setEntropy(ent);
				}catch(NumberFormatException ex){
					logger.warn("Can't parse amino acid entropy for " + structure.getPdbId()
							+ " at line:\n" + profData, ex);
				}

				int relEnt;
				try{
					relEnt = Integer.parseInt(tempStr[i++]);
					hssp.setRelativeEntropy(relEnt);
				}catch(NumberFormatException ex){
					logger.warn("Can't parse amino acid relative entropy for " + structure.getPdbId()
							+ " at line:\n" + profData, ex);
				}

				double weight;
				try{
					weight = Double.parseDouble(tempStr[i++]);
					hssp.setWeight(weight);
				}catch(NumberFormatException ex){
					logger.warn("Can't parse amino acid weight for " + structure.getPdbId()
							+ " at line:\n" + profData, ex);
				}
				descriptors.add(hssp);

				profData = reader.readLine();
			}
			
			return descriptors;
			
		} catch (IOException ex) {
			throw new IOException("Error reading hssp file: " + hsspFile.getAbsolutePath(), ex);
		}

	}

	public boolean write(Structure structure, Descriptors<HSSP> descriptors, File outputDirectory) throws IOException, NullPointerException, IllegalArgumentException {

		return true;

	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected Class<HSSP> getDescriptorClass() {
		return HSSP.class;
	}

}
