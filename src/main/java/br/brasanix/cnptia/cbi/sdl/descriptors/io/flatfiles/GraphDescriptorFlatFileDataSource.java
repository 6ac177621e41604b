/*
 * Stores per-residue graph descriptor vectors as ".ghp" text files, one per PDB id, in the
 * directory held by the superclass. `write` orders the descriptors by the indices from
 * `Utils.sort` and writes one line per residue: chain, residue name, a zero-padded number with
 * insertion code, then each value to three decimals. `read` splits those lines on whitespace and
 * maps each one back to a residue of the given `Structure` by chain, number and insertion code.
 * Lines that cannot be matched are logged and skipped.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.graph.GraphDescriptor;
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

public class GraphDescriptorFlatFileDataSource extends AbstractFlatFileDescriptorDataSource<GraphDescriptor> {

	static final Logger logger = LogManager.getLogger(GraphDescriptorFlatFileDataSource.class.getName());
	private static final String FILE_EXTENSION = ".ghp";

	public GraphDescriptorFlatFileDataSource(String descriptorDirectory) throws FileNotFoundException, NullPointerException {
		super(descriptorDirectory);
	}

	@Override
	public boolean write(Descriptors<GraphDescriptor> descriptors) throws IOException, NullPointerException, IllegalArgumentException {

		String pdbCode = descriptors.getElement().getPdbId();
		if (descriptors == null || descriptors.isEmpty())
			return false;

		GraphDescriptor[] array = descriptors.toArray(new GraphDescriptor[descriptors.size()]);
		// Output follows the index order returned by `Utils.sort`, so the file order is that
		// sort's order rather than the set's iteration order.
		Integer[] sortedIndices = Utils.sort(array);
		File file = new File(descriptorDirectory + File.separator + pdbCode + FILE_EXTENSION);
		// Any existing file for the same PDB id is truncated and fully replaced.
		try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), Utils.getDefaultCharset(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
			for (int i = 0; i < sortedIndices.length; i++) {
				GraphDescriptor ghp = array[sortedIndices[i]];
				IResidue residue = ghp.getResidue();
				// The name is right-aligned in 11 columns and the number is zero-padded to 4
				// digits with the insertion code directly after it (e.g. residue 7 gives "0007"),
				// so after a whitespace split `read` finds chain, name and number at fields 0, 1
				// and 2.
				writer.write(String.format(Utils.getLocale(), "%1s %11s %04d%s", residue.getChainId(), residue.getName(), residue.getNumber(), residue.getInsCode()));
				for (double val : ghp.getValues()) {
					writer.write(String.format(Utils.getLocale(), " %11.3f", val));
				}
				writer.newLine();
			}
		}
		catch (IOException e) {
			throw new IOException("Could not write descriptors to file: " + file.getAbsolutePath(), e);
		}
		return true;

	}

	@Override
	public Descriptors<GraphDescriptor> read(Structure structure) throws Exception {

		String pdbCode = structure.getPdbId();
		List<File> files;
		try {
			// Several files may match the PDB id; only the first in the returned list is used.
			files = Utils.getFiles(pdbCode, descriptorDirectory, FILE_EXTENSION);
		}
		catch (IOException e) {
			throw new IOException("Error listing file in descriptor's directory: " + descriptorDirectory.getAbsolutePath(), e);
		}

		if (files.isEmpty())
			throw new FileNotFoundException("No descriptor file found for this PDB: " + structure.getPdbId());
		if (files.size() > 1)
			logger.warn("More than one file found by this pdb. Total of " + files.size() + " files found. Using the first file in the list");

		File descriptorFile = files.get(0);

		// A zero-length file yields null, the same result as a file whose lines were all skipped.
		if (descriptorFile.length() == 0)
			return null;

		Descriptors<GraphDescriptor> descriptors = new DescriptorsSet<GraphDescriptor>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(descriptorFile)))) {
			String line = null;
			line = reader.readLine();
			if (line == null) {
				IOException readException = new IOException("Can't read file: " + descriptorFile.getAbsolutePath() + ". BufferedReader returns null!");

				throw readException;
			}

			while (line != null) {
				if (line.equals("") || line.equals(NEWLINE)) {
					line = reader.readLine();
					continue;
				}

				// The field layout mirrors `write`: chain, name, number with insertion code, then
				// the values from index 3 onward.
				String[] fields = line.split("\\s+");
				String chainID = fields[0].trim();
				int number = -1;
				String fullNumber[];

				try {
					fullNumber = Utils.splitFullNumber(fields[2]);
					number = Integer.parseInt(fullNumber[0]);
				}
				catch (NumberFormatException e) {
					logger.warn("Can't parse residue number of " + pdbCode + " at line: " + line, e);
					line = reader.readLine();
					continue;
				}
				// The insertion code is the first character of the second part returned by
				// `Utils.splitFullNumber`.
				Character iCode = fullNumber[1].charAt(0);

				IResidue r;
				try {
					r = structure.getChain(chainID).getResidue(number, iCode);
				}
				catch (StructureException e) {
					logger.warn(String.format("Can't find residue number %d%c of %s%s at line %s.", number, iCode, pdbCode, chainID, line), e);
					line = reader.readLine();
					continue;
				}

				GraphDescriptor ghp = new GraphDescriptor(r);
				// The vector length follows each line's field count, e.g. a line with 8 fields
				// gives 5 values; a value that cannot be parsed is stored as 0 and the line is
				// kept.
				double[] values = new double[fields.length - 3];
				for (int i = 3; i < fields.length; i++) {
					try {
						values[i - 3] = Double.parseDouble(fields[i]);
					}
					catch (NumberFormatException e) {
						logger.warn("Can't parse graph descriptors for " + pdbCode + " at line:\n" + line, e);
						values[i - 3] = 0;
					}
				}

				ghp.setValues(values);
				descriptors.add(ghp);
				line = reader.readLine();
			}
		}
		catch (Exception e) {
			throw e;
		}

		// Returns null instead of an empty set when no line produced a descriptor.
		if (descriptors.isEmpty())
			return null;

		return descriptors;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected Class<GraphDescriptor> getDescriptorClass() {
		return GraphDescriptor.class;
	}
}
