/*
 * Reads and writes Prosite pattern descriptors for a structure as tab-separated text files named
 * by PDB id with the .pro extension. read takes the first matching file and groups consecutive
 * lines by chain into ChainDataDescriptors. Each descriptor keeps its raw lines, and read adds one
 * Prosite entry per amino acid in each line's residue range. write emits those stored raw lines
 * again, so a set read from a file can be written back unchanged. The Prosite entries themselves
 * are never serialized.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles;

import br.brasanix.cnptia.cbi.sdl.core.AminoAcid;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.AbstractFlatFileDescriptorDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.prosite.Prosite;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ChainDataDescriptor;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ChainDataDescriptorTypes;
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
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PrositeFlatFileDataSource extends AbstractFlatFileDescriptorDataSource<Prosite> {
	static final Logger logger = LogManager.getLogger(PrositeFlatFileDataSource.class.getName());
	public static final String FILE_EXTENSION = ".pro";


	public PrositeFlatFileDataSource(String descriptorDirectory) throws FileNotFoundException, NullPointerException {
		super(descriptorDirectory);
	}

	@Override
	public Descriptors<Prosite> read(Structure structure) throws Exception {
		String pdbCode = structure.getPdbId();
		List<File> files = null;
		try {
			files = Utils.getFiles(pdbCode, this.descriptorDirectory, FILE_EXTENSION);
		} catch (IOException e) {
			throw new IOException("Error listing file in descriptor's directory: "+this.descriptorDirectory.getAbsolutePath(), e);
		}
		File descriptorFile = null;
		// Finding no file is an error, not a null result. This exception is thrown before the try
		// below, so callers receive it as a FileNotFoundException rather than the wrapping
		// Exception.
		if (files.isEmpty()) {
			FileNotFoundException ex = new FileNotFoundException("No descriptor file found for this PDB: "+structure.getPdbId());
			throw ex;
		}

		if (files.size() > 1) {
			logger.warn("More than one file found for this pdb. " +
					"Total of "+files.size()+" files found. Using the first file in the list");
		}

		descriptorFile = files.get(0);
		// An empty file means no descriptors, so the method returns null without opening it.
		if (descriptorFile.length() == 0) return null;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(descriptorFile)))) {
			String line = null;
			line = reader.readLine();
			if (line == null) {
				IOException ioe = new IOException("Could not read file, BufferedReader returns null: "+descriptorFile.getAbsolutePath());
				reader.close();
				throw ioe;
			}
			Descriptors<Prosite> set = new DescriptorsSet<Prosite>();
			String chainID = null;
			List<String> listPatterns = null;
			while (line != null) {
				// Blank lines are skipped anywhere in the file, so they never start a chain or add
				// a pattern.
				if (line.equals("") || line.equals(NEWLINE)) {
					line = reader.readLine();
					continue;
				}
				// tab-separated fields: chain id, start residue, end residue, pattern
				String[] fields = line.split("\t");
				// A new chain descriptor starts whenever the chain column differs from the
				// previous line, so lines for one chain must be contiguous. A chain that reappears
				// after another gets a second descriptor. Lines with fewer than four fields fail
				// here or below and end in the wrapping exception.
				if (chainID == null || !chainID.equals(fields[0])) {
					chainID = fields[0];
					ChainDataDescriptor chainDesc = new ChainDataDescriptor(chainID);
					set.addChainDescriptor(chainDesc);
					listPatterns = new ArrayList<String>();
					chainDesc.addDescriptor(ChainDataDescriptorTypes.PROSITE_PATTERN, listPatterns);
				}
				int start = Integer.parseInt(fields[1]);
				int end = Integer.parseInt(fields[2]);
				// Each amino acid of the chain numbered from start to end inclusive, with any
				// insertion code, gets its own Prosite entry carrying the same pattern. For example,
				// start 10 and end 12 give 10, 11, 11A and 12; a number absent from the chain is skipped.
				for (IResidue residue : structure.getChain(chainID).getResidues(AminoAcid.class)) {
					if (residue.getNumber() < start || residue.getNumber() > end) continue;
					Prosite prosite = new Prosite(residue,fields[3]);
					set.add(prosite);
				}
				// The whole line, not just the pattern, is kept in the chain's list so that write
				// can reproduce it verbatim.
				listPatterns.add(line);
				line = reader.readLine();
				continue;
			}

			// A file whose ranges match no amino acid yields null, the same result as an empty
			// file.
			if (set.isEmpty())  return null;
			return set;
		} catch (Exception e) {
			// Any failure inside the block, such as a parse error or a chain id the structure
			// lacks, is rethrown as a plain Exception naming the file.
			throw new Exception("Can't read descriptors from file: "+descriptorFile.getAbsolutePath());
		}

	}

	@Override
	public boolean write(Descriptors<Prosite> descriptors) throws Exception {
		// With nothing to write, the method returns false and creates no file.
		if (descriptors == null || descriptors.isEmpty()) return false;
		String pdbCode = descriptors.getElement().getPdbId();
		File file = new File(descriptorDirectory+File.separator+pdbCode+FILE_EXTENSION);
		// CREATE with TRUNCATE_EXISTING replaces any earlier file for the same PDB id.
		try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), Utils.getDefaultCharset(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
			for (ChainDataDescriptor chainDesc : descriptors.getChainDescriptors()) {
				Object obj = chainDesc.getDescriptor(ChainDataDescriptorTypes.PROSITE_PATTERN);
				// Only chains that carry a PROSITE_PATTERN list contribute lines. A set holding
				// Prosite entries but no such lists produces an empty file, and the method still
				// returns true.
				if (obj != null && obj instanceof List<?>) {
					@SuppressWarnings("unchecked")
					List<String> patterns = (List<String>) obj;
					for (String p : patterns) {
						writer.write(p);
						writer.newLine();
					}
				}
			}
			return true;
		} catch (IOException e) {
			throw new IOException("Could not write descriptors to: "+file.getAbsolutePath(), e);
		}
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected Class<Prosite> getDescriptorClass() {
		return Prosite.class;
	}
}
