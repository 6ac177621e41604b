/*
 * Reads and writes per-residue density and sponge values as plain-text files named after a
 * structure's PDB code with a ".ds" extension, kept in the directory given at construction. read
 * picks the first matching file and uses findResidue to match each "r" header line to a residue of
 * the given structure. It gathers the "d", "s", "D" and "S" lines that follow a header into one
 * array of four equal blocks per residue. write sorts the descriptors and emits the same header
 * and four value lines per residue, with toString laying out the blocks.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.densitysponge.DensitySponge;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.biojava.nbio.structure.StructureException;

/**
 * A {@link AbstractFlatFileDescriptorDataSource} to read and write
 * {@link DensitySponge}.
 *
 */
public class DensitySpongeFlatFileDataSource extends AbstractFlatFileDescriptorDataSource<DensitySponge> {

	/**
	 * Shared by all instances and handed out by getLogger.
	 */
	static final Logger logger = LogManager.getLogger(DensitySpongeFlatFileDataSource.class.getName());

	/**
	 * Suffix used both to find a structure's file in read and to name the file in write.
	 */
	protected static final String FILE_EXTENSION = ".ds";
	/**
	 * Holds the set built by the latest read of a non-empty file; write ignores it and uses its
	 * parameter.
	 */
	private Descriptors<DensitySponge> descriptors;

	/**
	 * Constructs an instance of this class with provided parameters.
	 *
	 * @param descriptorDirectory
	 *            directory where the descriptor files are located.
	 * @throws FileNotFoundException
	 *             if descriptorDirectory is not an existing file.
	 * @throws NullPointerException
	 *             if descriptorDirectory is null.
	 */
	public DensitySpongeFlatFileDataSource(String descriptorDirectory)
			throws FileNotFoundException, NullPointerException {
		super(descriptorDirectory);
	}

	@Override
	public Descriptors<DensitySponge> read(Structure structure) throws Exception {
		String pdbCode = structure.getPdbId();

		List<File> files;
		try {
			files = Utils.getFiles(pdbCode, descriptorDirectory, FILE_EXTENSION);
		} catch (IOException e) {
			throw new IOException(
					"Error listing file in descriptor's directory: " + descriptorDirectory.getAbsolutePath(), e);
		}

		if (files.isEmpty()) {
			throw new FileNotFoundException("No descriptor file found for this PDB: " + structure.getPdbId());
		}
		if (files.size() > 1) {
			logger.warn("More than one file found for this pdb. Total of " + files.size()
					+ " files found. Using the first file in the list");
		}
		File descriptorFile = files.get(0);
		// A zero-length file yields null rather than an exception, so callers must handle null as
		// well as a result.
		if (descriptorFile.length() == 0) {
			return null;
		}
		descriptors = new DescriptorsSet<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(descriptorFile)))) {
			String line = null;
			line = reader.readLine();
			if (line == null) {
				IOException ioException = new IOException(
						"Could not read file, BufferedReader returns null!");
				reader.close();
				throw ioException;
			}
			IResidue residue = null;
			// The first line is expected to be an "r" header; when its residue cannot be resolved,
			// lines are skipped up to the next "r" header and the search repeats, so residues
			// missing from the structure are dropped instead of failing the read.
			while (residue == null) {
				try {
					residue = findResidue(structure, line.split("\\s+"));
				} catch (Exception ex) {
					// Skip to next residue
					line = reader.readLine();
					while (line != null) {
						if (line.startsWith("r")) {
							break;
						} else {
							line = reader.readLine();
						}
					}
					// No residue of the file could be found in the structure
					if (line == null) {
						return null;
					}
				}
			}

			line = reader.readLine();
			String[] fields;
			// The block width comes from the first line after the header: a "d" line with its tag
			// and 5 values gives size 5, so every residue gets an array of 20 slots, and all later
			// residues reuse this width.
			int size = line == null ? 0 : line.split("\\s+").length - 1;
			DensitySponge density_sponge = new DensitySponge(residue);
			double[] values = new double[size * 4];
			while (line != null) {
				if (line.equals("") || line.equals(NEWLINE)) {
					line = reader.readLine();
					continue;
				}
				fields = line.split("\\s+");
				// A new header closes the current residue: its array is stored and the residue
				// added before the next one is resolved.
				if (line.startsWith("r")) {
					if (density_sponge != null) {
						density_sponge.setValues(values);
						descriptors.add(density_sponge);
					}
					try {
						residue = findResidue(structure, fields);
					} catch (Exception ex) {
						// Skip to next residue
						line = reader.readLine();
						while (line != null) {
							if (line.startsWith("r")) {
								break;
							} else {
								line = reader.readLine();
							}
						}
						// The skip has already moved to the next header, so continue avoids
						// reading past it; the null marks that no residue is open.
						density_sponge = null;
						continue;
					}
					density_sponge = new DensitySponge(residue);
					values = new double[size * 4];
				} else if (line.startsWith("d")) {
					for (int i = 1, j = 0; i < fields.length; i++, j++) {
						try {
							values[j] = Double.parseDouble(fields[i]);
						} catch (NumberFormatException ex) {
							logger.warn("Can't parse density values for " + pdbCode + " "
									+ density_sponge.getResidue().toString() + " at line: \n" + line, ex);
							// An unparsable value is logged and stored as 0.0, keeping the
							// remaining positions aligned.
							values[j] = 0.0;
						}
					}
				} else if (line.startsWith("D")) {
					for (int i = 1, j = 2 * size; i < fields.length; i++, j++) {
						try {
							values[j] = Double.parseDouble(fields[i]);
						} catch (NumberFormatException ex) {
							logger.warn("Can't parse interface density values for " + pdbCode + " "
									+ density_sponge.getResidue().toString() + " at line: \n" + line, ex);
							values[j] = 0.0;
						}
					}
				} else if (line.startsWith("s")) {
					for (int i = 1, j = size; i < fields.length; i++, j++) {
						try {
							values[j] = Double.parseDouble(fields[i]);
						} catch (NumberFormatException ex) {
							logger.warn("Can't parse sponge values for " + pdbCode + " "
									+ density_sponge.getResidue().toString() + " at line: \n" + line, ex);
							values[j] = 0.0;
						}
					}
				} else if (line.startsWith("S")) {
					for (int i = 1, j = 3 * size; i < fields.length; i++, j++) {
						try {
							values[j] = Double.parseDouble(fields[i]);
						} catch (NumberFormatException ex) {
							logger.warn("Can't parse interface sponge values for " + pdbCode + " "
									+ density_sponge.getResidue().toString() + " at line: \n" + line, ex);
							values[j] = 0.0;
						}
					}
				}
				line = reader.readLine();
			}
			// The last residue has no following header, so it is closed here.
			if (density_sponge != null) {
				density_sponge.setValues(values);
				descriptors.add(density_sponge);
			}
			// A file whose residues all failed to resolve returns null, like an empty file.
			if (descriptors.isEmpty()) {
				return null;
			}
			return descriptors;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Takes the chain from the second field and the number with insertion code from the fourth, so
	 * "r A ALA 0042" looks up chain A; Integer.parseInt turns the zero-padded "0042" written by
	 * write back into 42. Failures are logged and rethrown, and read catches any exception here,
	 * including an index error from a short line, and skips that residue.
	 */
	private IResidue findResidue(Structure structure, String[] fields) throws StructureException {
		String chain = fields[1];
		int number = -1;
		String[] fullNumber;
		try {
			fullNumber = Utils.splitFullNumber(fields[3]);
			number = Integer.parseInt(fullNumber[0]);
		} catch (NumberFormatException e) {
			logger.warn("Can't parse residue number of " + structure.getPdbId() + " at : " + fields[3], e);
			throw e;
		}
		Character iCode = fullNumber[1].charAt(0);
		try {
			return structure.getChain(chain).getResidue(number, iCode);
		} catch (StructureException e) {
			logger.warn(String.format("Can't find residue number %d%c of %s%s at line %s.", number, iCode,
					structure.getPdbId(), chain, fields[3]), e);
			throw e;
		}
	}

	@Override
	public boolean write(Descriptors<DensitySponge> descriptors) throws IOException, IllegalArgumentException {
		// Null or empty input writes nothing and returns false; true means a file was written.
		if (descriptors == null || descriptors.isEmpty()) {
			return false;
		}

		String pdbCode = descriptors.getElement().getPdbId();
		List<DensitySponge> list = new ArrayList<>(descriptors);
		// Sorting uses DensitySponge's natural order, so the output order does not depend on the
		// set's iteration order.
		Collections.sort(list);
		// Any existing file of that name is truncated and overwritten.
		File file = new File(descriptorDirectory + File.separator + pdbCode + FILE_EXTENSION);
		try (BufferedWriter bw = Files.newBufferedWriter(file.toPath(), Utils.getDefaultCharset(),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);) {
			Character iCode;
			for (int i = 0; i < list.size(); i++) {
				DensitySponge d = list.get(i);
				iCode = d.getResidue().getInsCode();
				// A missing insertion code becomes a space, so chain A, residue ALA number 7 gives
				// the header "r A ALA 0007 "; %04d pads the number and %3s pads names shorter than
				// three characters.
				iCode = iCode == null ? ' ' : iCode;
				bw.write(String.format("r %1s %3s %04d%s", d.getResidue().getChainId(), d.getResidue().getName(),
						d.getResidue().getNumber(), iCode));
				bw.newLine();
				// toString ends each of its four lines with a line separator, so the next header
				// starts on a fresh line; empty values add nothing.
				bw.write(toString(d.getValues()));
			}
		} catch (IOException e) {
			throw new IOException("Could not write descriptors to file: " + file.getAbsolutePath(), e);
		}
		return true;
	}

	private String toString(double[] values) {
		if (values == null || values.length <= 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// Splits the array into four blocks of values.length / 4; for 8 values, size 2 gives "d v0
		// v1", "D v4 v5", "s v2 v3", "S v6 v7". Values past 4 * size are not written, and the d,
		// D, s, S line order suits read, which places values by tag.
		int size = values.length / 4;
		// Each value uses %5.2f under the locale from Utils, so it is rounded to two decimals.
		sb.append(String.format(Utils.getLocale(), "d %5.2f", values[0]));
		for (int i = 1; i < size; i++) {
			sb.append(String.format(Utils.getLocale(), " %5.2f", values[i]));
		}
		sb.append(System.lineSeparator());
		sb.append(String.format(Utils.getLocale(), "D %5.2f", values[2*size]));
		for (int i = 2*size+1; i < 3*size; i++) {
			sb.append(String.format(Utils.getLocale(), " %5.2f", values[i]));
		}
		sb.append(System.lineSeparator());
		sb.append(String.format(Utils.getLocale(), "s %5.2f", values[size]));
		for (int i = size+1; i < 2*size; i++) {
			sb.append(String.format(Utils.getLocale(), " %5.2f", values[i]));
		}
		sb.append(System.lineSeparator());
		sb.append(String.format(Utils.getLocale(), "S %5.2f", values[3*size]));
		for (int i = 3*size+1; i < 4*size; i++) {
			sb.append(String.format(Utils.getLocale(), " %5.2f", values[i]));
		}
		sb.append(System.lineSeparator());
		return sb.toString();
	}

	/**
	 * Hook for the base class to log through this class's logger.
	 */
	@Override
	protected Logger getLogger() {
		return logger;
	}

	/**
	 * Tells the base class which descriptor type this source handles.
	 */
	@Override
	protected Class<DensitySponge> getDescriptorClass() {
		return DensitySponge.class;
	}
}
