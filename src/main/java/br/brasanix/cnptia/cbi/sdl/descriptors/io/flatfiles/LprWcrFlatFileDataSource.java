/*
 * Stores ligand-pocket (LPR) and water-contact (WCR) contacts of a protein structure as two
 * fixed-column text files per PDB id, one in the descriptor directory and one in its sibling wcr
 * directory. read finds both files by PDB id and parses each with a line-driven loop. In that loop
 * a "+" line selects the current protein residue, and the "-" lines after it become contacts
 * against that residue. The results of both files are merged into one set. write sorts the
 * contacts and routes each to the LPR or WCR file depending on whether its second atom is water,
 * writing a "+" residue header whenever the residue changes within that file. The column offsets
 * used by toString, the two readers and the printed headers must stay in step.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles;

import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.AbstractFlatFileDescriptorDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.lpr_wcr.LprWcrContact;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.biojava.nbio.structure.StructureException;

public class LprWcrFlatFileDataSource extends AbstractFlatFileDescriptorDataSource<LprWcrContact> {

	static final Logger logger = LogManager.getLogger(LprWcrFlatFileDataSource.class.getName());

	/**
	 * Files are written as the PDB id plus one of these extensions, and reading finds them through
	 * Utils.getFiles with the same extension.
	 */
	protected static final String LPR_FILE_EXTENSION = ".lpr";
	protected static final String WCR_FILE_EXTENSION = ".wcr";

	/**
	 * Resolved as a sibling of descriptorDirectory, not a child of it.
	 */
	private static final String WCR_DIR_NAME = "wcr";

	/**
	 * Besides the base setup, makes sure the sibling wcr directory exists, so write can open the
	 * WCR file without creating directories; for a descriptor directory /data/lpr it creates
	 * /data/wcr.
	 */
	public LprWcrFlatFileDataSource(String descriptorDirectory) throws NullPointerException, IOException{

		super(descriptorDirectory);

		// wcrDescriptorDirectory : descriptorDirectory/../wcr
		File f = new File(this.descriptorDirectory.getParent() + File.separator + WCR_DIR_NAME);
		if(!f.exists()){
			Files.createDirectories(f.toPath());
		}
	}

	/**
	 * Returns the union of the LPR and WCR contacts, or null when neither yields any. Parse
	 * problems inside a file only drop that file's contacts. The file lookups sit outside the try
	 * blocks, so a missing LPR or WCR file makes read throw FileNotFoundException.
	 */
	@Override
	public Descriptors<LprWcrContact> read(Structure structure) throws IOException {

		// read LPR file
		File descriptorFile = getDescriptorFile(descriptorDirectory, structure.getPdbId(), LPR_FILE_EXTENSION);
		Descriptors<LprWcrContact> descriptors = new DescriptorsSet<LprWcrContact>();
		try {
			// Any exception from parsing, including the IOException for an unreadable file, is
			// caught here so the WCR file is still read.
			descriptors.addAll(readLprFile(structure, descriptorFile));
		} catch (Exception ex) {
			logger.error("Can't read LPR file " + descriptorFile.getAbsolutePath() + " for: " + structure.getPdbId(), ex);
		}

		// read WCR file
		String wcrDescriptorDirectory = descriptorDirectory.getParent() + File.separator + WCR_DIR_NAME;
		descriptorFile = getDescriptorFile(new File(wcrDescriptorDirectory), structure.getPdbId(), WCR_FILE_EXTENSION);
		try {
			descriptors.addAll(readWcrFile(structure, descriptorFile));
		} catch (Exception ex) {
			logger.error("Can't read WCR file " + descriptorFile.getAbsolutePath() + " for: " + structure.getPdbId(), ex);
		}

		// An empty result, for example two zero-length files, is reported as null rather than as
		// an empty set.
		if(descriptors != null && !descriptors.isEmpty()){
			return descriptors;
		}else{
			return null;
		}
	}

	/**
	 * Parses a WCR file: each "-" line under a "+" residue names one atom of that residue and a
	 * water residue, and becomes a contact between that atom and the water's oxygen. Blank lines
	 * and lines matching neither case, such as the "*" header, are skipped.
	 */
	private Descriptors<LprWcrContact> readWcrFile(Structure structure, File descriptorFile) throws Exception {

		// A zero-length file is a valid result with no contacts.
		if(descriptorFile.length() == 0){
			return new DescriptorsSet<LprWcrContact>(0);
		}

		Descriptors<LprWcrContact> descriptors = new DescriptorsSet<LprWcrContact>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(descriptorFile)));){

			String line = null;
			line = reader.readLine();
			if(line == null){
				reader.close();
				throw new IOException ("Could not read file, BufferedReader returns null!");
			}

			IResidue lastResidue = null;
			while(line != null){

				if(line.equals("") || line.equals(NEWLINE)){
					line = reader.readLine();
					continue;
				}

				// A header written as "+ %s %s %04d%c" splits on whitespace into "+", the chain,
				// the residue name and the number with its insertion code at index 3. Element 0 of
				// Utils.splitFullNumber is taken as the number and the first character of element
				// 1 as the insertion code.
				if(line.startsWith("+")){

					// parse protein residue
					String[] fields = line.split("\\s+");

					String chainID = fields[1].trim();
					int number = -1;
					String[] fullNumber;
					try {
						fullNumber = Utils.splitFullNumber(fields[3]);
						number = Integer.parseInt(fullNumber[0]);
					} catch (NumberFormatException ex) {
						logger.warn("Can't parse residue number of " + structure.getPdbId() + " at line: " + line, ex);

						// advance through line of this residue ('-' lines)
						line = reader.readLine();
						// When a residue can't be parsed or found, all its "-" lines are skipped
						// up to the next "+" line, and lastResidue is cleared so no contact is
						// attached to the wrong residue.
						while(line != null && !line.startsWith("+")){
							line = reader.readLine();
						}

						lastResidue = null;
						continue;
					}
					Character iCode = fullNumber[1].charAt(0);

					// get residue
					try {
						lastResidue = structure.getChain(chainID).getResidue(number, iCode);
					} catch (StructureException ex) {
						logger.warn(String.format("Can't find residue number %d%c of %s%s at line %s.", 
								number, iCode, structure.getPdbId(), chainID, line), ex);

						// advance through line of this residue ('-' lines)
						line = reader.readLine();
						while(line != null && !line.startsWith("+")){
							line = reader.readLine();
						}

						lastResidue = null;
						continue;
					}

				}else if(line.startsWith("-") && lastResidue != null){

					// parse WCR line
					String waterChain = line.charAt(15) + "";

					// Only "-" lines under a resolved residue reach this branch; lines before the
					// first "+" line, or after lastResidue was cleared, fall through to the next
					// readLine.
					String[] fullNumber;
					int waterNumber;
					try {
						fullNumber = Utils.splitFullNumber(line.substring(17, 21));
						waterNumber = Integer.parseInt(fullNumber[0]);
					} catch (NumberFormatException ex) {
						logger.warn("Can't ligand/water residue number for " + 
								structure.getPdbId() + 
								" at line:\n" + line, 
								ex);

						line = reader.readLine();
						continue;
					}
					Character iCode = fullNumber[1].charAt(0);

					// A distance that fails to parse is logged and left at 0, and the contact is
					// still added.
					double distance = 0;
					try{
						distance = Double.parseDouble(line.substring(28, 32).trim());
					}catch(NumberFormatException ex){
						logger.warn("Can't distance between atoms for " + 
								structure.getPdbId() + " at line:\n" + line, 
								ex);
					}

					int atomSerial;
					try {
						// substring(6, 12) also takes the space before the five-digit serial,
						// which trim removes.
						atomSerial = Integer.parseInt(line.substring(6, 12).trim());
					} catch (NumberFormatException ex) {
						logger.warn("Can't parse atom serial at line: " + line, ex);
						line = reader.readLine();
						continue;
					}
					// The serial is looked up only within lastResidue, so an atom of another
					// residue counts as missing and the line is skipped.
					IAtom resAtom = lastResidue.getAtomBySerial(atomSerial);
					if(resAtom == null){
						logger.warn(String.format("Can't find atom %d of residue %s at line:\n%s.", 
								atomSerial, lastResidue.toString(), line));
						line = reader.readLine();
						continue;
					}

					// get water
					IResidue water;
					// A missing chain or residue, whether signalled by StructureException or by a
					// null result, skips just this line.
					try {
						water = structure.getChain(waterChain).
								getResidue(waterNumber, iCode);
					} catch (StructureException ex) {
						water = null;
					}
					if(water == null){
						logger.warn(String.format("Can't find water number %d%c of %s%s at line %s.", 
								waterNumber, 
								iCode, 
								structure.getPdbId(), waterChain, 
								line));

						line = reader.readLine();
						continue;
					}

					// get water oxygen
					IAtom hetAtom = water.getAtom("O");
					// The contact always uses the water atom named "O"; the oxygen serial written
					// in the file is not read back.
					if(hetAtom == null){
						logger.warn(String.format("Can't find atom O of water %s %s at line:\n%s.", 
								structure.getPdbId(), 
								water.toString(), line));
						line = reader.readLine();
						continue;
					}

					// create and add contact to collection
					LprWcrContact con = new LprWcrContact(resAtom, hetAtom, distance);
					descriptors.add(con);
				}

				line = reader.readLine();
			}

		}catch(Exception ex){
			throw ex;
		}

		return descriptors;

	}

	/**
	 * Returns false without touching any file for a null or empty set. Otherwise both files of the
	 * set's PDB id are rewritten, so descriptors must hold all contacts of that structure.
	 */
	@Override
	public boolean write(Descriptors<LprWcrContact> descriptors) 
			throws IOException, NullPointerException, IllegalArgumentException {

		if(descriptors == null || descriptors.isEmpty()){
			return false;
		}

		File wcrOutputDirectory = new File(descriptorDirectory.getParent() + File.separator + WCR_DIR_NAME);

		String pdbId = descriptors.getElement().getPdbId();
		List<LprWcrContact> list = new ArrayList<LprWcrContact>(descriptors);
		// writeWcrLprFile emits a residue header whenever the residue differs from the previous
		// contact's in the same file, so this order decides how contacts are grouped under
		// headers.
		Collections.sort(list);

		return writeWcrLprFile(pdbId,
				list,
				this.descriptorDirectory,
				wcrOutputDirectory);
	}

	/**
	 * Lists files for pdbCode with the given extension. No match raises FileNotFoundException, and
	 * with several matches the first of the returned list is used.
	 */
	private File getDescriptorFile(File descriptorBaseDirectory, String pdbCode, String fileExtension) 
			throws IOException{

		List<File> files;
		try {
			files = Utils.getFiles(pdbCode, descriptorBaseDirectory, fileExtension);
		} catch (IOException ex) {
			throw new IOException("Error listing file in descriptor's directory: " + descriptorBaseDirectory.getAbsolutePath(), ex);
		}
		if(files.isEmpty()){
			throw new FileNotFoundException("No descriptor file found for this PDB: " + pdbCode);
		}
		if(files.size() > 1){
			logger.warn("More than one file found for this pdb. Total of " + files.size() + " files found. Using the first file in the list");
		}

		return files.get(0);
	}

	/**
	 * Same loop as readWcrFile, but each "-" line names a ligand atom by its residue number at
	 * offsets 19-22, its chain at 24 and its atom serial at 30-35, with the distance at 37-40, all
	 * zero-based as toString writes them.
	 */
	private Descriptors<LprWcrContact> readLprFile(Structure structure,
			File descriptorFile) throws Exception {

		if(descriptorFile.length() == 0){
			return new DescriptorsSet<LprWcrContact>(0);
		}

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(descriptorFile)));){

			String line = null;
			line = reader.readLine();
			if(line == null){
				IOException ex = new IOException ("Could not read file, BufferedReader returns null!");
				throw ex;
			}

			Descriptors<LprWcrContact> descriptors = new DescriptorsSet<>();
			IResidue lastResidue = null;
			while(line != null){

				if(line.equals("") || line.equals(NEWLINE)){
					line = reader.readLine();
					continue;
				}

				if(line.startsWith("+")){

					// parse protein residue
					String[] fields = line.split("\\s+");

					String chainID = fields[1].trim();
					int number = -1;
					String[] fullNumber;
					try {
						fullNumber = Utils.splitFullNumber(fields[3]);
						number = Integer.parseInt(fullNumber[0]);
					} catch (NumberFormatException ex) {
						logger.warn("Can't parse residue number of " + structure.getPdbId() + " at line: " + line, ex);

						// advance through line of this residue ('-' lines)
						line = reader.readLine();
						// As in readWcrFile, a residue that can't be resolved has its "-" lines
						// skipped and lastResidue cleared.
						while(line != null && !line.startsWith("+")){
							line = reader.readLine();
						}

						lastResidue = null;
						continue;
					}
					Character iCode = fullNumber[1].charAt(0);

					// get residue
					try {
						lastResidue = structure.getChain(chainID).getResidue(number, iCode);
					} catch (StructureException ex) {
						logger.warn(String.format("Can't find residue number %d%c of %s%s at line %s.", 
								number, iCode, structure.getPdbId(), chainID, line), ex);

						// advance through line of this residue ('-' lines)
						line = reader.readLine();
						while(line != null && !line.startsWith("+")){
							line = reader.readLine();
						}

						lastResidue = null;
						continue;
					}

				}else if(line.startsWith("-") && lastResidue != null){

					// parse protein atom
					int atomSerial;
					try {
						// The protein atom is resolved before the ligand fields, so a bad serial
						// or a missing atom skips the line without any ligand lookup.
						atomSerial = Integer.parseInt(line.substring(6, 12).trim());
					} catch (NumberFormatException ex) {
						logger.warn("Can't parse atom serial at line: " + line, ex);
						line = reader.readLine();
						continue;
					}
					IAtom resAtom = lastResidue.getAtomBySerial(atomSerial);
					if(resAtom == null){
						logger.warn(String.format("Can't find atom %d of residue %s at line:\n%s.", 
								atomSerial, lastResidue.toString(), line));
						line = reader.readLine();
						continue;
					}

					// parse ligand line
					String[] fullNumber;
					int heteroNumber;
					try {
						// Only the four number characters are passed to splitFullNumber; the
						// insertion code written at offset 23 lies outside this substring.
						fullNumber = Utils.splitFullNumber(line.substring(19, 23));
						heteroNumber = Integer.parseInt(fullNumber[0]);
					} catch (NumberFormatException ex) {
						logger.warn("Can't ligand residue number for " + 
								structure.getPdbId() + 
								" at line:\n" + line, 
								ex);

						line = reader.readLine();
						continue;
					}
					Character iCode = fullNumber[1].charAt(0);

					String heteroChain = line.charAt(24) + "";

					int heteroAtomSerial;
					try {
						heteroAtomSerial = Integer.parseInt(line.substring(30, 36).trim());
					} catch (NumberFormatException ex) {
						logger.warn("Can't parse hetero atom serial at line: " + line, ex);
						line = reader.readLine();
						continue;
					}

					double distance = 0;
					try{
						distance = Double.parseDouble(line.substring(37, 41).trim());
					}catch(NumberFormatException ex){
						logger.warn("Can't distance between atoms for " + 
								structure.getPdbId() + " at line:\n" + line, 
								ex);
					}

					// get ligand
					IResidue hetGroup;
					try {
						hetGroup = structure.getChain(heteroChain).
								getResidue(heteroNumber, iCode);
					} catch (StructureException ex) {
						logger.warn(String.format("Can't find ligand number %d%c of %s%s at line %s.", 
								heteroNumber, iCode, structure.getPdbId(), heteroChain, line), ex);
						line = reader.readLine();
						continue;
					}

					// get hetero atom
					IAtom hetAtom = hetGroup.getAtomBySerial(heteroAtomSerial);
					// Unlike the WCR reader, the hetero atom is matched by serial, not by name.
					if(hetAtom == null){
						logger.warn(String.format("Can't find hetero atom %d in %s at line:\n%s.", 
								heteroAtomSerial, hetGroup.toString(), line));
						line = reader.readLine();
						continue;
					}

					// create and add contact to collection
					LprWcrContact con = new LprWcrContact(resAtom, hetAtom, distance);
					descriptors.add(con);
				}

				line = reader.readLine();
			}

			return descriptors;
		}catch(Exception ex){
			throw ex;
		}
	}

	/**
	 * Formats one "-" line. For example, atom CA with serial 15 and blank altLoc, in contact with
	 * atom O1 (serial 4020) of ligand ATP 501 in chain B at distance 3.1, gives "-   CA    15
	 * ATP  501 B  O1   4020 3.10".
	 */
	private String toString(LprWcrContact lprWcr){
		// A water contact takes the WCR layout instead: HOH chain at index 15, number 17-20, oxygen
		// serial 22-26 and distance 28-31, as readWcrFile and the WCR header expect.
		if (Utils.isWater(lprWcr.getAtom2()))
			return String.format(Utils.getLocale(), "- %4s %5d %1s %1s %4d %5d %4.2f", lprWcr.getAtom1().getName(), lprWcr.getAtom1().getAtomSerial(),
					lprWcr.getAtom1().getAltLoc(), lprWcr.getAtom2().getResidue().getChainId(), lprWcr.getAtom2().getResidue().getNumber(),
					lprWcr.getAtom2().getAtomSerial(), lprWcr.getDistance());
		// Ligand layout: the insertion code and chain follow the residue number with no space
		// between them, which is why readLprFile reads the chain at offset 24.
		return String.format(Utils.getLocale(),
				"- %4s %5d %1s %3s %4d%c%s %3s%c %5d %4.2f",
				lprWcr.getAtom1().getName(),
				lprWcr.getAtom1().getAtomSerial(),
				lprWcr.getAtom1().getAltLoc(),
				lprWcr.getAtom2().getResidue().getName(),
				lprWcr.getAtom2().getResidue().getNumber(),
				lprWcr.getAtom2().getResidue().getInsCode(),
				lprWcr.getAtom2().getResidue().getChainId(),
				lprWcr.getAtom2().getName(),
				lprWcr.getAtom2().getAltLoc(),
				lprWcr.getAtom2().getAtomSerial(),
				lprWcr.getDistance());
	}

	/**
	 * Writes both files in one pass. Each file is created or truncated and gets its header even
	 * when none of the contacts belongs to it, so a structure without water contacts still gets a
	 * WCR file holding only the header.
	 */
	private boolean writeWcrLprFile(
			String pdbId, 
			List<LprWcrContact> descriptors, 
			File lprOutputDirectory,
			File wcrOutputDirectory)  throws IOException {

		File lprFile = new File(lprOutputDirectory + File.separator + pdbId 
				+ LPR_FILE_EXTENSION);
		File wcrFile = new File(wcrOutputDirectory + File.separator + pdbId 
				+ WCR_FILE_EXTENSION);

		try(BufferedWriter lprBw = Files.newBufferedWriter(lprFile.toPath(), Utils.getDefaultCharset(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
				BufferedWriter wcrBw = Files.newBufferedWriter(wcrFile.toPath(), Utils.getDefaultCharset(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
				){

			printLprHeader(lprBw);
			printWcrHeader(wcrBw);

			BufferedWriter bw = null;
			IResidue lastLprResidue = null;
			IResidue lastWcrResidue = null;
			IResidue lastResidue = null;
			// lastLprResidue and lastWcrResidue track the previous residue per file, so WCR
			// contacts between two LPR contacts of one residue don't trigger a second LPR header.
			// lastResidue starts null, so the first contact of each file always gets a header.
			for(LprWcrContact lprWcr : descriptors){

				IResidue residue = lprWcr.getAtom1().getResidue();
				if(Utils.isWater(lprWcr.getAtom2())){ // this is a WCR
					bw = wcrBw;
					lastResidue = lastWcrResidue;
					lastWcrResidue = residue;
				}else{ // this is a LPR
					bw = lprBw;
					lastResidue = lastLprResidue;
					lastLprResidue = residue;
				}

				if(!residue.equals(lastResidue)){
					// Residue numbers are zero-padded to four digits; for example, chain A residue
					// ALA 42 with a blank insertion code gives "+ A ALA 0042 ".
					bw.write(String.format(Utils.getLocale(),
							"+ %s %s %04d%c",
							residue.getChainId(),
							residue.getName(),
							residue.getNumber(),
							residue.getInsCode()));
					bw.newLine();
				}

				bw.write(toString(lprWcr));
				bw.newLine();
			}
		}catch(IOException ex){
			// A failure in either file surfaces as one IOException naming the PDB id.
			throw new IOException("Could not write LPR descriptors for " + pdbId, ex);
		}

		return true;
	}

	/**
	 * Header lines start with "*", which both readers skip because they are neither "+" nor "-"
	 * lines. The listed columns are one-based, so columns 38-41 are substring(37, 41) in
	 * readLprFile.
	 */
	private void printLprHeader(BufferedWriter bw) throws IOException {

		bw.write("* Ligand Pocket Residues - LPR");bw.newLine();
		bw.write("* File Format:");bw.newLine();
		bw.write("* + -> Residue Information:");bw.newLine();
		bw.write("* Columns  Information");bw.newLine();
		bw.write("*      3     Residue chain");bw.newLine();
		bw.write("*    5-7     Residue name");bw.newLine();
		bw.write("*   9-13     Residue number");bw.newLine();
		bw.write("* - -> Atom_HeteroAtom Information:");bw.newLine();
		bw.write("* Columns  Information");bw.newLine();
		bw.write("*    3-6     Atom name");bw.newLine();
		bw.write("*   8-12     Atom number");bw.newLine();
		bw.write("*     14     Atom altLoc");bw.newLine();
		bw.write("*  16-18     Hetero residue name");bw.newLine();
		bw.write("*  20-23     Hetero residue number");bw.newLine();
		bw.write("*     25     Hetero residue chain");bw.newLine();
		bw.write("*  27-30     Hetero atom name");bw.newLine();
		bw.write("*  31        Hetero atom altLoc");bw.newLine();
		bw.write("*  32-36     Hetero atom number");bw.newLine();
		bw.write("*  38-41     Distance between atom and hetero atom");bw.newLine();

	}

	/**
	 * Documents the water layout in one-based columns; for example, HOH residue number 18-21 is
	 * substring(17, 21) in readWcrFile.
	 */
	private void printWcrHeader(BufferedWriter bw) throws IOException {

		bw.write("* Water Contacts Residues - WCR");bw.newLine();
		bw.write("* File Format:");bw.newLine();
		bw.write("* + -> Residue Information:");bw.newLine();
		bw.write("* Columns  Information");bw.newLine();
		bw.write("*      3     Residue chain");bw.newLine();
		bw.write("*    5-7     Residue name");bw.newLine();
		bw.write("*   9-13     Residue number");bw.newLine();
		bw.write("* - -> Atom_HOH Information:");bw.newLine();
		bw.write("* Columns  Information");bw.newLine();
		bw.write("*    3-6     Atom name");bw.newLine();
		bw.write("*   8-12     Atom number");bw.newLine();
		bw.write("*     14     Atom altLoc.");bw.newLine();
		bw.write("*     16     HOH chain");bw.newLine();
		bw.write("*  18-21     HOH residue number");bw.newLine();
		bw.write("*  23-27     HOH oxygen atom number");bw.newLine();
		bw.write("*  29-32     Distance between atom and hoh atom");bw.newLine();

	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected Class<LprWcrContact> getDescriptorClass() {
		return LprWcrContact.class;
	}
}
