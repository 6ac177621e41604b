package br.brasanix.cnptia.cbi.sdl.descriptors.neighborcalcs;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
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
 * This class is responsible to read/write files containing 
 * {@link NeighborDescriptor} values.
 * <p>
 * This class can handle files with default numeric precision (defined in
 * the {@link AbstractFlatFileDescriptorDataSource#decimalPrecision} variable).
 * </p>
 *
 * @see NeighborDescriptor
 * @see AbstractFlatFileDescriptorDataSource
 */
public abstract class NeighborDescriptorFlatFileDataSource{
	
	static final String NEW_LINE = System.lineSeparator();
	static final Logger logger = LogManager.getLogger(NeighborDescriptorFlatFileDataSource.class.getName());

	/**
	 * Reads a <code>File</code> containing {@link NeighborDescriptorValues} parsing
	 * into a set of {@link Descriptors} of a {@link Structure}.
	 * 
	 * @param structure The structure to which <code>Descriptors</code> the Neighbor Descriptors
	 * will be associated
	 * @param neighborDescriptorFile A file containing neighbor descriptors, one residue per line
	 * followed by its values.
	 * @return {@link Descriptors} containing {@link NeighborDescriptor} values for the passed {@link Structure}
	 * @throws IOException in case there was any I/O error (usually when file is not present
	 * or does not have READ access)
	 */
	public static Descriptors<NeighborDescriptor> read(Structure structure, File neighborDescriptorFile) throws IOException {

		// A missing or zero-length file gives null rather than an empty set, as File.length
		// returns 0 for both.
		if (neighborDescriptorFile == null || neighborDescriptorFile.length() == 0) {
			return null;
		}

		Descriptors<NeighborDescriptor> descriptors = new DescriptorsSet<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(neighborDescriptorFile)));) {

			String line = null;
			line = reader.readLine();
			if (line == null) {
				throw new IOException("Could not read file, BufferedReader returns null!");
			}

			while (line != null) {

				if (line.equals("") || line.equals(NEW_LINE)) {
					line = reader.readLine();
					continue;
				}

				// Columns are whitespace-separated. The first is ignored, the second is the chain
				// ID, the third is the residue number with insertion code, and the rest are
				// values.
				String[] fields = line.split("\\s+");

				String chainId = fields[1].trim();
				int number;
				Character iCode;
				try {
					String[] fullNumber = Utils.splitFullNumber(fields[2]);
					number = Integer.parseInt(fullNumber[0]);
					iCode = fullNumber[1].charAt(0);
				} catch (NumberFormatException e) {
					logger.warn("Can't parse residue number of "+structure.getPdbId()+" at line: "+line,e);
					line = reader.readLine();
					continue;
				}

				IResidue residue;
				try {
					residue = structure.getChain(chainId).getResidue(number,iCode);
				}
				catch (StructureException e) {
					logger.warn(String.format("Can't find residue number %d%c of %s%s at line %s.",
							number, iCode, structure.getPdbId(), chainId, line), e);
					line = reader.readLine();
					continue;
				}

				// The number of values follows each line, so lines may differ in length.
				double[] values = new double[fields.length - 3];
				for (int i = 3; i < fields.length; i++) {
					try {
						values[i - 3] = Double.parseDouble(fields[i]);
					}
					catch(NumberFormatException e) {
						logger.warn("Can't parse EP value for "+structure.getPdbId()+" at line:\n"+line,e);
						// An unparseable value becomes 0 instead of dropping the line, which keeps
						// the positions of the other values.
						values[i - 3] = 0D;
					}
				}

				NeighborDescriptor nb = new NeighborDescriptor(residue);
				nb.setValues(values);
				descriptors.add(nb);

				line = reader.readLine();

			}
		} catch (Exception e) {
			throw e;
		}

		// Null is returned when no line produced a descriptor, matching the empty-file case.
		if (descriptors.isEmpty()) {
			return null;
		}

		return descriptors;
	}

	/**
	 * Write a set of {@link NeighborDescriptor}
	 * Descriptors</code> of a <code>Structure</code> to a file.
	 * <p>
	 * An existing file is overwritten.
	 * </p>
	 * <p>The descriptors will be sorted by its <code>residue</code> (see {@link IResidue}).</p>
	 *
	 * @param descriptors A set of Descriptors values
	 * @param neighborDescriptorOutputFilename The file name to write the descriptors values.
	 * @return <code>true</code> if file was written with success, <code>false</code> otherwise (see exceptions)
	 *
	 * @throws IOException in case there was I/O error
	 */
	public static boolean write(Descriptors<NeighborDescriptor> descriptors, String neighborDescriptorOutputFilename) throws IOException {

		if (descriptors == null || descriptors.isEmpty()) {
			return false;
		}

		File outfile = new File(neighborDescriptorOutputFilename);

		// CREATE together with TRUNCATE_EXISTING replaces any earlier content rather than
		// appending.
		try (BufferedWriter writer = Files.newBufferedWriter(outfile.toPath(), 
				Utils.getDefaultCharset(), 
				StandardOpenOption.WRITE, 
				StandardOpenOption.TRUNCATE_EXISTING, 
				StandardOpenOption.CREATE);) {

			List<NeighborDescriptor> list = new ArrayList<>(descriptors);
			Collections.sort(list);
			for (NeighborDescriptor d: list) {
				double[] vals = d.getValues();
				// Descriptors without values are left out of the file.
				if (vals == null)
					continue;

				// read takes the chain ID and residue number from the second and third
				// whitespace-separated fields, so this first column must split into those.
				writer.write(String.format("%s", d.getResidue().toString()));
				for (double v : vals) {
					// Values are written with three decimals, so reading after writing returns
					// them rounded. For example, 1.23456 becomes 1.235.
					writer.write(String.format(Utils.getLocale(), "\t%8.3f", v));
				}
				writer.newLine();
			}
			return true;

		} catch (IOException e) {
			throw new IOException("Could not write neighbors descriptors to file: "+outfile.getAbsolutePath(), e);
		}
	}

}
