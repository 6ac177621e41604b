package br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.core.types.ContactType;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.AbstractFlatFileDescriptorDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.descriptors.unusedcontacts.UnusedContacts;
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

/**
 * Handles the read/write operations to flat files for {@link UnusedContacts}.
 */
public class UnusedContactsFlatFileDataSource extends AbstractFlatFileDescriptorDataSource<UnusedContacts> {

	static final Logger logger = LogManager.getLogger(UnusedContactsFlatFileDataSource.class.getName());

	protected final static String FILE_EXTENSION = ".uncon";

	public UnusedContactsFlatFileDataSource(String descriptorDirectory)
			throws FileNotFoundException, NullPointerException {
		super(descriptorDirectory);
	}

	@Override
	public Descriptors<UnusedContacts> read(Structure structure) throws IOException {

		String pdbCode = structure.getPdbId();

		List<File> files = null;
		try {
			files = Utils.getFiles(pdbCode, this.descriptorDirectory, FILE_EXTENSION);
		} catch (IOException ioEx) {
			throw new IOException(
					"Error listing file in descriptor's directory: " + this.descriptorDirectory.getAbsolutePath(),
					ioEx);
		}
		// Unlike the other sources, no warning is logged when several files match; the first one
		// is used.
		if (files.isEmpty()) {
			throw new FileNotFoundException("No descriptor file found for this PDB: " + structure.getPdbId());
		}

		if (files.isEmpty()) {
			throw new FileNotFoundException("No descriptor file found for this PDB: " + structure.getPdbId());
		}

		File descriptorFile = files.get(0);

		if (descriptorFile.length() == 0) {
			return null;
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(descriptorFile)));
		try {
		String line = null;

		line = reader.readLine();
		if (line == null) {
			reader.close();
			throw new IOException("Could not read file, BufferedReader returns null!");
		}

		Descriptors<UnusedContacts> descriptors = new DescriptorsSet<UnusedContacts>();

		while (line != null) {

			if (line.equals("") || line.equals(NEWLINE)) {
				line = reader.readLine();
				continue;
			}

			// A record is a header line followed by one line per contact type. The header layout
			// matches write(): name, chain at column 4, number from column 6. For example, residue
			// ALA, chain A, number 12, insertion code B is written as "ALA A 0012B".
			String chain = line.substring(4, 5).trim();
			int number;
			String[] fullNumber;
			try {
				fullNumber = Utils.splitFullNumber(line.substring(6).trim());
				number = Integer.parseInt(fullNumber[0]);
			} catch (NumberFormatException formatEx) {
				logger.warn("Can't parse residue number of " + pdbCode + " at line: " + line, formatEx);
				// skip to the next line that starts with an amino acid name
				line = reader.readLine();
				// Resynchronise by skipping lines until one whose first three characters name an
				// amino acid, which is taken as the next header.
				while (line != null && !Utils.isAminoAcid(line.substring(0, 3))) {
					line = reader.readLine();
				}

				// continue on the while-loop
				continue;
			}
			Character iCode = fullNumber[1].charAt(0);

			IResidue residue;
			try {
				residue = structure.getChain(chain).getResidue(number, iCode);
			} catch (StructureException structureEx) {
				logger.warn(String.format("Can't find residue number %d%c of %s%s at line %s.", number, iCode, pdbCode,
						chain, line), structureEx);
				// skip to the next line that starts with an amino acid name
				line = reader.readLine();
				while (line != null && !Utils.isAminoAcid(line.substring(0, 3))) {
					line = reader.readLine();
				}

				// continue on the while-loop
				continue;
			}

			UnusedContacts uncon = new UnusedContacts(residue);

			// The size 14 must match the loop count in toString(). Values are indexed in
			// ContactType.values() order, so reordering that enum changes the meaning of files
			// already written.
			int[] values = new int[14];

			/*
			 * 14 values are available in the file, one by line. they are ordered according
			 * to the ContactType values() method.
			 */
			int i = 0;
			line = reader.readLine();
			// At most 14 lines are consumed. At end of file, the remaining slots keep the int
			// default 0. The read after the last value leaves `line` on the next header, so the
			// outer loop does not read again.
			while (line != null && i < values.length) {

				try {
					// The value is the second whitespace token, because each line is the type name
					// padded to 15 characters followed by the count.
					values[i] = Integer.parseInt(line.split("\\s+")[1]);
					i++;
				} catch (NumberFormatException formatEx) {
					logger.warn("Can't read number of unused contacts of type " + ContactType.values()[i].name()
							+ "for residue " + structure.getPdbId() + " " + residue.toString(), formatEx);
					// An unreadable count becomes 0, and the index still advances so the later
					// values keep their positions.
					values[i] = 0;
					i++;
				}

				line = reader.readLine();
			}

			uncon.setUnusedContacts(values);
			descriptors.add(uncon);
		}
		reader.close();

		// A file with no usable record returns null, the same as an empty file.
		if (descriptors.isEmpty()) {
			return null;
		}

		return descriptors;
		} finally {
			reader.close();
		}
	}

	/**
	 * Writes the {@link UnusedContacts} descriptors into a flat file named after
	 * the PDB code with extension {@link #FILE_EXTENSION} in
	 * {@link #descriptorDirectory}.
	 *
	 * @param descriptors the {@link UnusedContacts} descriptors to write in the
	 *                    flat file
	 * @return <tt>true</tt> if the file was written and <tt>false</tt> otherwise
	 * @throws IOException if the file could not be written
	 */
	@Override
	public boolean write(Descriptors<UnusedContacts> descriptors)
			throws IOException, NullPointerException, IllegalArgumentException {

		// Null or empty input creates no file and reports false.
		if (descriptors == null || descriptors.isEmpty()) {
			return false;
		}
		String pdbCode = descriptors.getElement().getPdbId();

		List<UnusedContacts> list = new ArrayList<>(descriptors);
		// Sorting by the natural order of UnusedContacts makes the file content independent of set
		// iteration order.
		Collections.sort(list);

		File file = new File(this.descriptorDirectory + File.separator + pdbCode + FILE_EXTENSION);

		// TRUNCATE_EXISTING replaces any earlier file for the same PDB code.
		try (BufferedWriter bw = Files.newBufferedWriter(file.toPath(), Utils.getDefaultCharset(),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);) {

			for (UnusedContacts uncon : list) {
				IResidue residue = uncon.getResidue();
				bw.write(String.format(Utils.getLocale(), "%-3s %s %04d%c", residue.getName(), residue.getChainId(),
						residue.getNumber(), residue.getInsCode()));
				bw.newLine();
				bw.write(toString(uncon));
			}

		} catch (IOException ioEx) {
			throw new IOException("Could not write Unused Contacts descriptors to file: " + file.getAbsolutePath(),
					ioEx);
		}

		return true;
	}

	/**
	 * Returns a human-readable representation of the unused contacts.
	 *
	 * @param uncon contacts to be read
	 * @return string with a tabulated view of the unused contacts
	 */
	private String toString(UnusedContacts uncon) {
		StringBuilder sb = new StringBuilder();
		ContactType[] types = ContactType.values();
		// This needs ContactType to have at least 14 constants; fewer would throw an index
		// exception here.
		for (int i = 0; i < 14; i++) {
			ContactType type = types[i];
			sb.append(String.format(Utils.getLocale(), "%-15s%d\n", type.name(),
					uncon.getNumberOfUnusedContactsByType(type)));
		}
		return sb.toString();
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected Class<UnusedContacts> getDescriptorClass() {
		return UnusedContacts.class;
	}
}
