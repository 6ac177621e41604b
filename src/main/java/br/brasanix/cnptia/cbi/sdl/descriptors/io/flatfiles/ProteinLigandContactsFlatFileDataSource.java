/*
 * Reads and writes protein–ligand contact descriptors as fixed-width text lines, one contact per
 * line, in files named by PDB id with the .plc extension. write sorts the contacts, lays each out
 * with toString and spreads them over three files: amino-acid contacts, classified contacts and
 * all contacts. read parses every matching file using column offsets that mirror that layout. It
 * resolves each side's chain, residue and atom in the given structure through readAtom and skips
 * lines it can't resolve. One contact can therefore sit in up to three files, and read parses each
 * copy.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles;

import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.core.types.AtomClass;
import br.brasanix.cnptia.cbi.sdl.core.types.ContactClass;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.AbstractFlatFileDescriptorDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.plc.ProteinLigandContact;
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

public class ProteinLigandContactsFlatFileDataSource extends AbstractFlatFileDescriptorDataSource<ProteinLigandContact> {
	static final Logger logger = LogManager.getLogger(ProteinLigandContactsFlatFileDataSource.class.getName());
	protected static final String FILE_EXTENSION = ".plc";

	public ProteinLigandContactsFlatFileDataSource(String descriptorDirectory) throws FileNotFoundException, NullPointerException {
		super(descriptorDirectory);
	}

	@Override
	public Descriptors<ProteinLigandContact> read(Structure structure) throws IOException {
		// A structure without hetero groups has no ligands, so the method returns null before
		// looking up any file.
		if (structure.getHetGroups().size() == 0) return null;
		if (!this.descriptorDirectory.isDirectory()) throw new IOException("File must be a directory: "+this.descriptorDirectory.getAbsolutePath());
		String pdbCode = structure.getPdbId();
		List<File> files = null;
		try {
			files = Utils.getFiles(pdbCode, this.descriptorDirectory, FILE_EXTENSION);
		} catch (IOException e) {
			throw new IOException("Error listing file in descriptor's directory: "+this.descriptorDirectory.getAbsolutePath(), e);
		}
		if (files.isEmpty()) {
			throw new FileNotFoundException("No descriptor file found for this PDB: "+structure.getPdbId());
		}

		// Finding more than three files is only reported on standard error, and all of them are
		// still read.
		if (files.size() > 3) {
			System.err.println("The number of files found is greater than three. Total of "+files.size()+" files found.");
		}
		Descriptors<ProteinLigandContact> descriptors = new DescriptorsSet<ProteinLigandContact>();
		for (File file : files) {
			// Empty files are skipped instead of ending the read.
			if (file.length() == 0) continue;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
				String line = null;
				line = reader.readLine();
				if (line == null) {
					IOException ioe = new IOException("Could not read file, BufferedReader returns null!");
					reader.close();
					throw ioe;
				}
				while (line != null) {
					if (line.equals("") || line.equals(NEWLINE)) {
						line = reader.readLine();
						continue;
					}
					String atomText1 = "";
					String atomText2 = "";
					// The first atom block fills columns 0–27, followed by " - " at columns 27–29.
					// The second atom block starts at column 30, matching the first two format
					// strings in toString.
					atomText1 = line.substring(0, 28);
					atomText2 = line.substring(30);
					IAtom atm1 = readAtom(atomText1, structure);
					IAtom atm2 = readAtom(atomText2, structure);
					// An atom that can't be found in the structure drops only this line, and
					// readAtom has already logged the reason.
					if (atm1 == null || atm2 == null ) {
						line = reader.readLine();
						continue;
					}
					double distance;
					try {
						// The distance is written as %6.2f at columns 58–63. Substring 58–65 also
						// takes the following space, which trim removes.
						distance = Double.valueOf(line.substring(58, 65).trim());
					} catch (NumberFormatException nfe) {
						logger.warn("Can't parse distance for "+pdbCode+" at line:\n"+line, nfe);
						line = reader.readLine();
						continue;
					}
					// The contact name starts at column 67, after the " - " that follows the
					// distance. It is right-aligned to 18 characters, hence the trim.
					ContactClass contactClass = ContactClass.getByName(line.substring(67).trim());

					ProteinLigandContact contact = new ProteinLigandContact(atm1, atm2, distance, contactClass);
					descriptors.add(contact);
					line = reader.readLine();
				}
			} catch (Exception e) {
				// A failure in one file is logged and ends only that file. Contacts already added
				// from it and from other files are kept.
				logger.error("Can't read PLC from file: "+file.getAbsolutePath(), e);
			}
		}
		// Returns null rather than an empty set when no line produced a contact.
		if (descriptors.isEmpty()) return null;
		else return descriptors;
	}

	/**
	 * Parses one atom block as written by toString and returns the matching atom of the structure.
	 * It returns null, after logging, when the residue number, residue or atom can't be resolved.
	 * The offsets are chain 0–1, residue number plus insertion code 6–11 (for example "0042A" from
	 * %04d followed by the code), alternate location 12, atom name 13–16 and atom class 23–26.
	 * These columns stay fixed only while the number fits in four characters.
	 */
	private IAtom readAtom(String line, Structure structure) {
		String chainID = line.substring(0, 2).trim();
		Character atomAltLoc = line.substring(12, 13).charAt(0);
		String atomName = line.substring(13, 17).trim();
		int number;
		Character iCode;
		String[] fullNumber;
		try {
			fullNumber = Utils.splitFullNumber(line.substring(6, 12).trim());
		} catch (NumberFormatException e) {
			logger.warn("Can't parse residue number of "+structure.getPdbId()+" at line: "+line, e);
			return null;
		}
		number = Integer.parseInt(fullNumber[0]);
		iCode = fullNumber[1].charAt(0);

		AtomClass atomClass = AtomClass.getByName(line.substring(23, 27).trim());

		IResidue res = null;
		try {
			// A residue missing from the chain surfaces as a StructureException, which is logged
			// before the method returns null.
			res = structure.getChain(chainID).getResidue(number, iCode);
		} catch (StructureException e) {
			logger.warn(String.format("Can't find residue number %d%c of %s%s at line %s.", number, iCode, structure.getPdbId(), chainID, line), e);
			return null;
		}
		IAtom atom = res.getAtom(atomName, atomAltLoc);
		if (atom == null) {
			logger.warn(String.format("Can't find atom %s%c of %s %s at line:\n%s", atomName, atomAltLoc, structure.getPdbId(), res.toString(), line));
			return null;
		}
		// Tags the found atom with the class code read from the file before returning it.
		atom.setAtomClass(atomClass);
		return atom;
	}

	@Override
	public boolean write(Descriptors<ProteinLigandContact> descriptors) throws IOException, NullPointerException, IllegalArgumentException {
		// With nothing to write, the method returns false and leaves existing files untouched.
		if (descriptors == null || descriptors.isEmpty()) return false;
		String pdbCode = descriptors.getElement().getPdbId();
		File protlig = new File(this.descriptorDirectory+File.separator+pdbCode+"_protlig"+FILE_EXTENSION);
		File classified = new File(this.descriptorDirectory+File.separator+pdbCode+"_class"+FILE_EXTENSION);
		File total = new File(this.descriptorDirectory+File.separator+pdbCode+"_total"+FILE_EXTENSION);
		List<ProteinLigandContact> list = new ArrayList<ProteinLigandContact>(descriptors);
		// Sorting uses ProteinLigandContact's natural ordering, so all three files list contacts
		// in the same order.
		Collections.sort(list);
		// Each file is created or truncated. The nested try-with-resources blocks close all three
		// writers even when a write fails.
		try (BufferedWriter protligWriter = Files.newBufferedWriter(protlig.toPath(), Utils.getDefaultCharset(), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE)) {
			try (BufferedWriter classifiedWriter = Files.newBufferedWriter(classified.toPath(), Utils.getDefaultCharset(), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE)) {
				try (BufferedWriter totalWriter = Files.newBufferedWriter(total.toPath(), Utils.getDefaultCharset(), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE)) {
					for (ProteinLigandContact plc : list) {
						String str = toString(plc);
						// _protlig gets only contacts whose first atom lies in an amino-acid
						// residue, _class only those whose class isn't OTHER, and _total every
						// contact.
						if (Utils.isAminoAcid(plc.getAtom1().getResidue().getName())) {
							protligWriter.write(str);
							protligWriter.newLine();
						}
						if (!plc.getContactClass().equals(ContactClass.OTHER)) {
							classifiedWriter.write(str);
							classifiedWriter.newLine();
						}
						totalWriter.write(str);
						totalWriter.newLine();
					}
					return true;
				}
			}
		} catch (IOException e) {
			throw new IOException("Could not write descriptors to: "+ protlig.getAbsolutePath() + ", " + classified.getAbsolutePath() + " and " + total.getAbsolutePath(), e);
		}
	}

	/**
	 * Formats a contact as one fixed-width line: first atom, second atom, distance and contact code.
	 */
	private String toString(ProteinLigandContact contact) {
		StringBuilder sb = new StringBuilder();
		IResidue r = contact.getAtom1().getResidue();
		IResidue lig = contact.getAtom2().getResidue();
		// Each atom block holds chain, residue name, zero-padded number, insertion code, alternate
		// location, atom name, serial and class code at the fixed offsets readAtom reads back.
		sb.append(String.format(Utils.getLocale(), "%1s %3s %04d%s %1s%3s %5d %4s - ", r.getChainId(), r.getName(), r.getNumber(), r.getInsCode(), contact.getAtom1().getAltLoc(), contact.getAtom1().getName(), contact.getAtom1().getAtomSerial(), contact.getAtom1().getAtomClass().getClassCode()));
		sb.append(String.format(Utils.getLocale(), "%1s %3s %04d%s %1s%3s %5d %4s ", lig.getChainId(), lig.getName(), lig.getNumber(), lig.getInsCode(), contact.getAtom2().getAltLoc(), contact.getAtom2().getName(), contact.getAtom2().getAtomSerial(), contact.getAtom2().getAtomClass().getClassCode()));
		// Utils.getLocale sets the decimal separator of the distance, which read parses back with
		// Double.valueOf.
		sb.append(String.format(Utils.getLocale(), "%6.2f - %18s", contact.getDistance(), contact.getContactClass().getContactCode()));
		return sb.toString();
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected Class<ProteinLigandContact> getDescriptorClass() {
		return ProteinLigandContact.class;
	}
}
