/*
 * Reads and writes WeightedContactNumber descriptors as ".wcn" text files with one
 * whitespace-separated row per residue: residue name, chain, number with insertion code, then the
 * descriptor's values. write sorts the descriptors through Utils.sort and prints one row each.
 * read parses the first such file for a structure back into a set, resolving each row against the
 * structure's chains. The number of values per row is taken from the file's first line and applied
 * to every row. Rows whose residue cannot be parsed or found are logged and skipped, while
 * unparseable values become 0.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.AbstractFlatFileDescriptorDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.descriptors.weightedcontactnumber.WeightedContactNumber;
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

public class WeightedContactNumberFlatFileDataSource
		extends AbstractFlatFileDescriptorDataSource<WeightedContactNumber> {

	static final Logger logger = LogManager.getLogger(WeightedContactNumber.class.getName());

	private static final String FILE_EXTENSION = ".wcn";

	public WeightedContactNumberFlatFileDataSource(String descriptorDirectory)
			throws FileNotFoundException, NullPointerException {
		super(descriptorDirectory);
	}

	@Override
	public Descriptors<WeightedContactNumber> read(Structure structure) throws Exception {

		String pdbCode = structure.getPdbId();

		List<File> files = null;
		try {
			files = Utils.getFiles(pdbCode, this.descriptorDirectory, FILE_EXTENSION);
		} catch (IOException ioEx) {
			throw new IOException(
					"Error listing file in descriptor's directory: " + this.descriptorDirectory.getAbsolutePath(),
					ioEx);
		}
		// A missing file throws, whereas a zero-length file below returns null.
		if (files.isEmpty()) {
			FileNotFoundException notFound = new FileNotFoundException(
					"No descriptor file found for this PDB: " + structure.getPdbId());
			throw notFound;
		}
		// Only the first file in the order returned by Utils.getFiles is read.
		if (files.size() > 1) {
			logger.warn("More than one file found for this pdb. Total of " + files.size()
					+ " files found. Using the first file in the list");
		}

		File descriptorFile = files.get(0);

		if (descriptorFile.length() == 0) {
			logger.warn("File has length zero: " + descriptorFile.getAbsolutePath() + " : " + descriptorFile.length());
			return null;
		}

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(descriptorFile)));) {
			String line = null;

			line = reader.readLine();

			if (line == null) {
				IOException ioEx = new IOException(
						"Could not read file, BufferedReader returns null: " + descriptorFile.getAbsolutePath());
				reader.close();
				throw ioEx;
			}

			// The value count is fixed from the first line. For example, "ALA A 12B 1.500 2.000"
			// splits into 5 tokens, so every row gets a 2-element array, and extra columns in
			// later rows are ignored.
			Descriptors<WeightedContactNumber> set = new DescriptorsSet<>();

			/*
			 * count the number of columns minus the 3 first used for residue id
			 */
			final int size = line.split("\\s+").length - 3;

			// while there is something left to read...
			while (line != null) {
				if (line.equals("") || line.equals(NEWLINE)) {
					line = reader.readLine();
					continue;
				}

				// Field 3 fills index 0 and fields 4 onward fill indices 1 to size-1, as write()
				// emits them.
				String[] fields = line.split("\\s+");

				// Token 0, the residue name, is not used; the residue is identified by the chain
				// in token 1 and the number plus insertion code in token 2.
				String chainId = fields[1].trim();
				int number = -1;
				Character iCode;
				try {
					String[] fullNumber = Utils.splitFullNumber(fields[2]);
					number = Integer.parseInt(fullNumber[0]);
					iCode = fullNumber[1].charAt(0);
				} catch (NumberFormatException formatEx) {
					logger.warn("Can't parse residue number for: " + pdbCode + ". Line: " + line, formatEx);
					line = reader.readLine();
					// A row with an unparseable number is skipped entirely.
					continue;
				}

				IResidue residue;
				try {
					residue = structure.getChain(chainId).getResidue(number, iCode);
				} catch (StructureException structureEx) {
					logger.warn(String.format("No residue found with number %d%c in %s:%s ", number, iCode, pdbCode,
							chainId), structureEx);
					line = reader.readLine();
					continue;
				}

				double[] wcns = new double[size];

				/*
				 * get the absolute contact number
				 */
				try {
					wcns[0] = Double.parseDouble(fields[3]);
				} catch (NumberFormatException formatEx) {
					// A value that fails to parse is stored as 0, so afterwards it can't be told
					// apart from a real zero.
					wcns[0] = 0;
					logger.warn("Can't parse WCN for: " + pdbCode + ". Line: " + line, formatEx);
				}

				/*
				 * get the weighted ones, averaged, and then one for each amino acid.
				 */
				for (int i = 1; i < size; i++) {
					try {
						wcns[i] = Double.parseDouble(fields[i + 3]);
					} catch (NumberFormatException formatEx) {
						wcns[i] = 0;
						logger.warn("Can't parse WCN Average/AA combination  for: " + pdbCode + ". Line: " + line,
								formatEx);
					}
				}

				WeightedContactNumber d = new WeightedContactNumber(residue);
				d.setValues(wcns);
				set.add(d);

				line = reader.readLine();
			} // while we have a line to read

			// Returns null rather than an empty set when no row survives.
			if (set.isEmpty()) {
				return null;
			}

			return set;

		} catch (Exception ex) {
			// Any exception in the block, whether parsing, lookup or indexing, is rethrown wrapped
			// with the file path; the reader is already closed by then.
			throw new Exception("Can't read descriptors from file: " + descriptorFile.getAbsolutePath(), ex);
		}
	}

	@Override
	public boolean write(Descriptors<WeightedContactNumber> descriptors)
			throws IOException, NullPointerException, IllegalArgumentException {

		// Null or empty input writes nothing and returns false, leaving any existing file as it
		// was.
		if (descriptors == null || descriptors.isEmpty()) {
			return false;
		}

		// The file name comes from the PDB code of the set's element, and TRUNCATE_EXISTING
		// replaces an earlier file with that name.
		String pdbCode = descriptors.getElement().getPdbId();
		File file = new File(this.descriptorDirectory + File.separator + pdbCode + FILE_EXTENSION);
		try (BufferedWriter bw = Files.newBufferedWriter(file.toPath(), Utils.getDefaultCharset(),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
			WeightedContactNumber[] array = descriptors.toArray(new WeightedContactNumber[descriptors.size()]);
			// Rows are written in the order of the indices Utils.sort returns into array.
			Integer[] sortedIndices = Utils.sort(array);
			for (int i = 0; i < sortedIndices.length; i++) {
				WeightedContactNumber d = (array[sortedIndices[i]]);
				IResidue r = d.getResidue();
				// Utils.getLocale() is passed, so the decimal separator is always '.', which parseDouble
				// in read() accepts. For example, ALA chain A number 12
				// insertion code B with value 1.5 gives "ALA A      12B      1.500 ".
				bw.write(String.format(Utils.getLocale(), "%-3s %s %7d%c ", r.getName().trim(), r.getChainId(), r.getNumber(),
						r.getInsCode()));
				bw.write(toString(d));
				bw.newLine();
			}
		} catch (Exception ex) {
			// Every failure while writing, not only I/O, reaches the caller as an IOException
			// naming the file.
			throw new IOException("Could not write descriptors to: " + file.getAbsolutePath(), ex);
		}

		return true;
	}

	/**
	 * Values are written in array order, each as "%10.3f " with a trailing space, so 1.5 becomes
	 * five spaces, "1.500" and a space. read splits on whitespace, so this padding does not affect
	 * parsing.
	 */
	private String toString(WeightedContactNumber d) {
		StringBuilder sb = new StringBuilder();
		double[] values = d.getValues();
		for (int i = 0; i < values.length; i++) {
			sb.append(String.format(Utils.getLocale(), "%10.3f ", values[i]));
		}
		return sb.toString();
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected Class<WeightedContactNumber> getDescriptorClass() {
		return WeightedContactNumber.class;
	}
}
