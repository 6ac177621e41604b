/*
 * Builds a set of Stride descriptors for a structure from the first ".str" file found for its PDB
 * code in the descriptor directory. Writing is not supported, and write always returns false.
 * Lines are read in file order. Each LOC line adds its start and end residues to two sets, and
 * each ASG line, cut by fixed columns, yields one descriptor whose flag depends on those sets as
 * filled so far. Because of that, LOC lines only mark residues for ASG lines that come after them.
 * Residues the structure lacks and numbers that fail to parse are logged and skipped rather than
 * aborting the read.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.core.types.SecondaryStructure;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.AbstractFlatFileDescriptorDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.descriptors.secondarystructure.Stride;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.biojava.nbio.structure.StructureException;

/**
 * Handles reading flat files for {@link Stride}.
 */
public class StrideFlatFileDataSource extends AbstractFlatFileDescriptorDataSource<Stride> {

	static final Logger logger = LogManager.getLogger(StrideFlatFileDataSource.class.getName());

	/**
	 * Only files with this extension in the descriptor directory are considered by read.
	 */
	protected static final String FILE_EXTENSION = ".str";

	public StrideFlatFileDataSource(String descriptorDirectory) throws FileNotFoundException, NullPointerException {
		super(descriptorDirectory);
	}

	/**
	 * Reads and parses the STRIDE output file for the given structure and returns
	 * a {@link Stride} object for every ASG entry found.
	 *
	 * @param structure structure whose descriptors are read
	 * @return the descriptors read, or <tt>null</tt> if the file is empty or has
	 *         no entries
	 * @throws Exception
	 */
	@Override
	public Descriptors<Stride> read(Structure structure) throws Exception {

		// The PDB code selects the file and also labels every warning logged below.
		String pdbCode = structure.getPdbId();

		List<File> files = null;
		try {
			files = Utils.getFiles(pdbCode, this.descriptorDirectory, FILE_EXTENSION);
		} catch (IOException ioEx) {
			throw new IOException(
					"Error listing file in descriptor's directory: " + this.descriptorDirectory.getAbsolutePath(),
					ioEx);
		}
		// A missing file is an error, while a zero-length file (checked below) just yields null.
		if (files.isEmpty()) {
			throw new FileNotFoundException("No descriptor file found for this PDB: " + structure.getPdbId());
		}
		// Which file counts as first is whatever order Utils.getFiles returns; the others are
		// ignored.
		if (files.size() > 1) {
			logger.warn("More than one file found for this pdb. Total of " + files.size()
					+ " files found. Using the first file in the list");
		}

		File descriptorFile = files.get(0);

		// Zero-length files return null before any reader is opened.
		if (descriptorFile.length() == 0) {
			return null;
		}

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(descriptorFile)));) {
			String line = null;

			// A null first line is reported as an IOException rather than treated as an empty
			// result.
			line = reader.readLine();
			if (line == null) {
				throw new IOException("Could not read file, BufferedReader returns null!");
			}

			Descriptors<Stride> set = new DescriptorsSet<Stride>();
			// Holds residues that open a segment according to LOC lines, while finalSS holds those
			// that close one; both are consulted when flagging later ASG residues.
			Set<IResidue> initialSS = new HashSet<>();
			Set<IResidue> finalSS = new HashSet<>();

			while (line != null) {

				// Blank lines are skipped without touching either residue set.
				if (line.equals("") || line.equals(NEWLINE)) {
					line = reader.readLine();
					continue;
				}

				if (line.startsWith("LOC")) {

					// LOC lines are whitespace-split, with token 0 being "LOC": tokens 3 and 4
					// give the start residue number and chain, and tokens 6 and 7 give the end
					// residue number and chain.
					String[] fields = line.split("\\s+");

					// The start and end residues are resolved independently, so a bad start still
					// lets the end residue be recorded, and vice versa.
					try {
						String chainID = fields[4].trim();
						String[] fullNumber = Utils.splitFullNumber(fields[3]);
						int number = Integer.parseInt(fullNumber[0]);
						Character iCode = fullNumber[1].charAt(0);

						try {
							IResidue residue = structure.getChain(chainID).getResidue(number, iCode);
							initialSS.add(residue);
						} catch (StructureException structureEx) {
							logger.warn(String.format("Can't find residue number %d%c of %s%s at line %s.", number, iCode,
									pdbCode, chainID, line), structureEx);
						}
					} catch (NumberFormatException formatEx) {
						logger.warn("Can't parse SS initial residue number of " + pdbCode + " at line: " + line,
								formatEx);
					}

					try {
						String chainID = fields[7].trim();
						String[] fullNumber = Utils.splitFullNumber(fields[6]);
						int number = Integer.parseInt(fullNumber[0]);
						Character iCode = fullNumber[1].charAt(0);

						try {
							IResidue residue = structure.getChain(chainID).getResidue(number, iCode);
							finalSS.add(residue);
						} catch (StructureException structureEx) {
							logger.warn(String.format("Can't find residue number %d%c of %s%s at line %s.", number, iCode,
									pdbCode, chainID, line), structureEx);
						}
					} catch (NumberFormatException formatEx) {
						logger.warn("Can't parse SS final residue number of " + pdbCode + " at line: " + line,
								formatEx);
					}
					/*
					 * go for next line
					 */
				} else if (line.startsWith("ASG")) {

					// ASG lines are read by fixed columns: chain at index 9, number with insertion
					// code in indices 11 to 14, secondary-structure code at index 24, phi in 42 to
					// 48, psi in 52 to 58 and accessibility in 61 to 68.
					String chainID = line.substring(9, 10).trim();
					String[] fullNumber;
					int number;

					try {
						fullNumber = Utils.splitFullNumber(line.substring(11, 15));
						number = Integer.parseInt(fullNumber[0]);
					} catch (NumberFormatException formatEx) {
						logger.warn("Can't parse residue number of " + pdbCode + " at line: " + line, formatEx);
						// An unparseable residue number drops the whole ASG line.
						line = reader.readLine();
						continue;
					}

					char ss = line.substring(24, 25).trim().charAt(0);
					Character iCode = fullNumber[1].charAt(0);

					IResidue residue = null;

					try {
						residue = structure.getChain(chainID).getResidue(number, iCode);
					} catch (StructureException structureEx) {
						logger.warn(String.format("Can't find residue number %d%c of %s%s at line %s.", number, iCode,
								pdbCode, chainID, line), structureEx);
						line = reader.readLine();
						continue;
					}

					// Each of phi, psi and accessibility that fails to parse is stored as null
					// instead of dropping the residue.
					Double phi, psi, acc;

					try {
						phi = Double.parseDouble(line.substring(42, 49).trim());
					} catch (NumberFormatException formatEx) {
						logger.warn("Can't parse dihedral angle PHI for " + pdbCode + " at line:\n" + line, formatEx);
						phi = null;
					}

					try {
						psi = Double.parseDouble(line.substring(52, 59).trim());
					} catch (NumberFormatException formatEx) {
						logger.warn("Can't parse dihedral angle PSI for " + pdbCode + " at line:\n" + line, formatEx);
						psi = null;
					}

					try {
						acc = Double.parseDouble(line.substring(61, 69).trim());
					} catch (NumberFormatException formatEx) {
						logger.warn("Can't parse accessibility for " + pdbCode + " at line:\n" + line, formatEx);
						acc = null;
					}

					// A residue that starts a LOC segment gets '>', one that ends a segment gets
					// '<', and any other residue gets '='; a residue that both starts one segment
					// and ends another gets '>' because the start set is checked first.
					Character flag = '=';
					if (initialSS.contains(residue)) {
						flag = '>';
					} else if (finalSS.contains(residue)) {
						flag = '<';
					}

					Stride stride = new Stride(residue);
					stride.setSecondaryStructure(SecondaryStructure.getSecondaryStructure(ss));
					stride.setAccessibility(acc);
					stride.setFlag(flag);
					stride.setPhi(phi);
					stride.setPsi(psi);

					set.add(stride);
				} // else it's another line type... no action
				// Lines of any other record type fall through to here and are ignored.
				line = reader.readLine();
			} // end while

			// A file with no usable ASG lines gives null, the same as a zero-length file, not an
			// empty set.
			if (set.isEmpty()) {
				return null;
			}

			return set;

		} catch (Exception ex) {
			// The reader is already closed by try-with-resources when this runs; the exception
			// propagates unchanged.
			throw ex;
		}
	}

	/**
	 * Callers get false and no file is created.
	 */
	@Override
	public boolean write(Descriptors<Stride> descriptors) throws Exception {
		// Do nothing
		return false;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected Class<Stride> getDescriptorClass() {
		return Stride.class;
	}
}
