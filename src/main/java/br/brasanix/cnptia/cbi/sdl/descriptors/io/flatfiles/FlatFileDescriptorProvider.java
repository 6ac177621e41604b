/*
 * Serves descriptors, multiple sequence alignments and per-residue maximum contact counts from
 * flat files on disk. Descriptor reads, writes and existence checks go to a `DescriptorDataSource`
 * registered for the descriptor's class, found by exact class first and then by its direct
 * superclass. Maximum contacts are parsed from a text file once, at construction, into a map.
 * `updateMaximumContacts` merges higher counts into that map in memory, and `close` rewrites the
 * file through a temporary copy only if an update was ever requested. MSAs are read from or
 * written to the STING or HSSP locations depending on the `MSAType`.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles;

import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.core.types.AminoAcidType;
import br.brasanix.cnptia.cbi.sdl.core.types.ContactType;
import br.brasanix.cnptia.cbi.sdl.descriptors.hssp.HSSP;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.neighborcalcs.NeighborDescriptor;
import br.brasanix.cnptia.cbi.sdl.descriptors.neighborcalcs.NeighborDescriptorFlatFileDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptor;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.NeighborDescriptorValues;
import br.brasanix.cnptia.cbi.sdl.descriptors.unusedcontacts.MaximumContact;
import br.brasanix.cnptia.cbi.sdl.msa.MSA;
import br.brasanix.cnptia.cbi.sdl.msa.MSAHandler;
import br.brasanix.cnptia.cbi.sdl.msa.MSAType;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlatFileDescriptorProvider implements DescriptorProvider {

	private static final String NEWLINE = System.lineSeparator();

	static final Logger logger = LogManager.getLogger(FlatFileDescriptorProvider.class.getName());

	/**
	 * Registry of data sources keyed by descriptor class; it is filled by the constructor argument
	 * or `addDescriptorDataSource`, and it also provides the HSSP directory for `loadMSA` and the
	 * base directory for neighbor output.
	 */
	private final Map<Class<? extends Descriptor>, DescriptorDataSource<? extends Descriptor>> descriptorsDataSources;

	private final String stingMSADirectory;

	private final String hsspMSADirectory;

	private final String maxContactsFilePath;

	/**
	 * Keyed as amino acid name, a hyphen, then the contact type's enum name; `close` rebuilds the
	 * same key from the file's residue header to find what to write back.
	 */
	private final Map<String, MaximumContact> maximumContacts;

	/**
	 * Sticky flag: it is only ever OR-ed to true and never reset, so any non-empty update makes
	 * `close` rewrite the file.
	 */
	private boolean updateMaxContacts = false;

	public FlatFileDescriptorProvider(Map<Class<? extends Descriptor>, DescriptorDataSource<? extends Descriptor>> descriptorsConfiguration, final String stingMSADirectory,
			final String hsspMSADirectory, String maxContactsFilePath) {
		this.descriptorsDataSources = descriptorsConfiguration;
		this.maxContactsFilePath = maxContactsFilePath;
		this.stingMSADirectory = stingMSADirectory;
		this.hsspMSADirectory = hsspMSADirectory;
		// A failed load leaves an empty map, so the constructor does not throw and
		// `getMaximumContacts` then returns all zeros.
		Map<String, MaximumContact> list;
		try {
			list = this.loadMaximumContacts();
		}
		catch (Exception e) {
			list = new HashMap<String, MaximumContact>();
			logger.error("Error loading maximum contacts. Calculation of Unused Contact can be wrong!", e);
		}
		this.maximumContacts = list;
	}



	public FlatFileDescriptorProvider(final String stingMSADirectory, final String hsspMSADirectory, String maxContactsFilePath) {
		this(new HashMap<Class<? extends Descriptor>, DescriptorDataSource<? extends Descriptor>>(), stingMSADirectory, hsspMSADirectory, maxContactsFilePath);
	}

	/**
	 * Expects blocks made of a "residue <name>" header followed by exactly 14 contact lines of the
	 * form "<type> <count> [<pdb file> <chain> <number+icode>]"; every other line outside a block
	 * is skipped, and an empty file raises IOException.
	 */
	private Map<String, MaximumContact> loadMaximumContacts() throws Exception {
		File maxConFile = new File(maxContactsFilePath);
		Map<String, MaximumContact> map;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(maxConFile)))) {
			String line = reader.readLine();
			if (line == null)
				throw new IOException("Could not read file, BufferedReader returns null!");

			map = new HashMap<String, MaximumContact>(AminoAcidType.values().length * 14);
			while (line != null) {
				// `readLine` strips line terminators, so in practice the empty-string test is what
				// skips blank lines.
				if (line.equals("") || line.equals(NEWLINE)) {
					line = reader.readLine();
					continue;
				}
				if (line.startsWith("residue")) {
					String aaName = line.split("\\s+")[1].trim();
					AminoAcidType aaType = AminoAcidType.getByName(aaName);
					// Only the header is skipped here; its 14 contact lines are then passed over
					// one at a time by the else branch below.
					if (aaType == null) {
						logger.warn("Can't find Amino Acid type with name: " + aaName + " of maxCon file: " + maxConFile.getAbsolutePath());
						line = reader.readLine();
						continue;
					}

					line = reader.readLine();
					MaximumContact maxContact;
					// The block is assumed to hold exactly 14 lines; an unknown contact type still
					// uses up one of the 14 iterations.
					for (int i = 0; i < 14; i++) {
						String[] fields = line.split("\\s+");
						ContactType contactType;
						try {
							contactType = ContactType.getByName(fields[0].trim());
						}
						catch (Exception e) {
							logger.warn("Can't find contact of type " + fields[0].trim() + " in maxcon file: " + maxConFile.getAbsolutePath(), e);
							line = reader.readLine();
							continue;
						}

						// If the same residue and contact pair appears twice, the setters below
						// overwrite it, so the later lines win.
						String key = aaType.getName() + "-" + contactType.name();
						maxContact = map.get(key);
						if (maxContact == null) {
							maxContact = new MaximumContact(aaType, contactType);
							map.put(key, maxContact);
						}

						int numContacts;
						try {
							numContacts = Integer.parseInt(fields[1]);
						}
						catch (NumberFormatException e) {
							// An unparsable count is treated as 0, which also means no location
							// fields are read for that line.
							numContacts = 0;
						}
						String pdbId = null;
						String chainId = null;
						int number = -1;
						char icode = ' ';
						// Location fields are present only for positive counts; the PDB id is the
						// first four characters of the file name, e.g. "1abc.pdb" gives "1abc",
						// matching what `close` writes.
						if (numContacts > 0) {
							pdbId = fields[2].substring(0, 4);
							chainId = fields[3];
							try {
								String[] f = Utils.splitFullNumber(fields[4]);
								number = Integer.parseInt(f[0]);
								icode = f[1].charAt(0);
							}
							catch (NumberFormatException e) {
							}
						}

						maxContact.setNumberOfContacts(numContacts);
						maxContact.setPdbId(pdbId);
						maxContact.setChainId(chainId);
						maxContact.setResidueNumber(number);
						maxContact.setResidueInsCode(icode);

						line = reader.readLine();
					}
				}
				else {
					line = reader.readLine();
				}
			}
		}
		catch (Exception e) {
			throw e;
		}

		return map;
	}

	@Override
	public <T extends Descriptor> Descriptors<T> load(Structure structure, Class<T> descriptorClass) throws Exception {
		DescriptorDataSource<T> ds = getFlatFileDescriptorConfiguration(descriptorClass);
		// Returns null, not an empty set, when no data source is registered for the class or its
		// superclass.
		if (ds != null)
			return ds.read(structure);
		return null;
	}

	@Override
	public <T extends Descriptor> boolean save(Descriptors<T> descriptors, Class<T> descriptorClass, boolean async) throws Exception {
		if (descriptors == null || descriptors.isEmpty())
			return false;

		DescriptorDataSource<T> ds = getFlatFileDescriptorConfiguration(descriptorClass);
		if (ds != null)
			return ds.write(descriptors);

		return false;
	}

	/**
	 * Only the immediate superclass is tried as a fallback; deeper ancestors are not searched, and
	 * the result is null when neither class matches.
	 */
	@SuppressWarnings("unchecked")
	private <T extends Descriptor> DescriptorDataSource<T> getFlatFileDescriptorConfiguration(Class<T> descriptorClass) {
		DescriptorDataSource<T> ds = null;
		if (descriptorsDataSources.containsKey(descriptorClass)) {
			ds = (DescriptorDataSource<T>) descriptorsDataSources.get(descriptorClass);
		}
		else {
			Class<? super T> superClass = descriptorClass.getSuperclass();
			if (descriptorsDataSources.containsKey(superClass))
				ds = (DescriptorDataSource<T>) descriptorsDataSources.get(superClass);
		}
		return ds;
	}

	@Override
	public MSA[] loadMSA(Structure structure, MSAType msaType) throws Exception {

		if (msaType == null)
			throw new NullPointerException("MSAType cannot be null.");

		MSAHandler msaHandler = new MSAHandler();
		if (msaType == MSAType.STING_MSA) {
			return msaHandler.readMSA(structure, stingMSADirectory);
		}
		else {
			// Non-STING MSAs are read from "<lowercased pdbId>.hssp" in the HSSP data source's directory. The
			// result is null when no HSSP source is registered.
			if (descriptorsDataSources.containsKey(HSSP.class)) {
				File hsspFile = new File(descriptorsDataSources.get(HSSP.class).getDescriptorDirectory() + File.separator + structure.getPdbId().toLowerCase() + ".hssp");
				return MSAHandler.readMSAFromHSSP(structure, hsspFile);
			}
		}
		return null;
	}

	@Override
	public void saveMSA(MSA[] msa, MSAType msaType) throws Exception {
		if (msaType == null)
			throw new NullPointerException("MSAType cannot be null.");

		MSAHandler msaHandler = new MSAHandler();

		// STING alignments go to `stingMSADirectory`; every other type is written to
		// `hsspMSADirectory`.
		if (msaType == MSAType.STING_MSA) {
			msaHandler.writeMSA(msa, stingMSADirectory);
		}
		else
			msaHandler.writeMSA(msa, hsspMSADirectory);
	}

	@Override
	public boolean hasMSA(String pdbId, String chainId, MSAType msaType) {
		File msaFile;
		// Looks for "<pdbId><chainId>.aln"; any type other than STING, null included, is checked
		// in `hsspMSADirectory`.
		if (msaType == MSAType.STING_MSA)
			msaFile = new File(stingMSADirectory + File.separator + pdbId + chainId + ".aln");
		else
			msaFile = new File(hsspMSADirectory + File.separator + pdbId + chainId + ".aln");

		return msaFile.exists();
	}

	@Override
	public int[][] getMaximumContacts() throws Exception {
		// Rows are indexed by `AminoAcidType` ordinal and columns by `ContactType` ordinal, so
		// ordinals must stay below 20 and 14; pairs that were never loaded stay 0.
		int[][] maxContacts = new int[20][14];
		for (MaximumContact max : maximumContacts.values())
			maxContacts[max.getAminoAcidType().ordinal()][max.getContactType().ordinal()] = max.getNumberOfContacts();
		return maxContacts;
	}

	@Override
	public synchronized boolean updateMaximumContacts(Map<String, MaximumContact> maxConUpdateList) throws IOException {
		// The return value reports whether any call so far carried updates, not whether this call
		// changed a stored count.
		updateMaxContacts |= !maxConUpdateList.isEmpty();

		for (String pair : maxConUpdateList.keySet()) {

			MaximumContact max = maximumContacts.get(pair);
			MaximumContact newMax = maxConUpdateList.get(pair);
			// A pair not seen before is adopted as is; an existing pair is replaced only by a
			// strictly larger count, so ties keep the stored entry.
			if (max == null) {
				maximumContacts.put(pair, newMax);
				continue;
			}

			if (newMax.getNumberOfContacts() > max.getNumberOfContacts())
				maximumContacts.put(pair, newMax);

		}

		return updateMaxContacts;
	}

	@Override
	public void close() throws Exception {
		if (!updateMaxContacts)
			return;

		File maxConFile = new File(maxContactsFilePath);
		// The full rewrite goes to a temporary file that is copied over the original only after it
		// completes; on any failure the temporary file is deleted and the original is left
		// untouched.
		Path tempFile = Files.createTempFile(maxConFile.getName(), null);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(maxConFile)))) {
			try (BufferedWriter writer = Files.newBufferedWriter(tempFile, Utils.getDefaultCharset(), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
					StandardOpenOption.TRUNCATE_EXISTING)) {
				String line = reader.readLine();
				if (line == null) {
					reader.close();
					throw new IOException("Could not read file, BufferedReader returns null!");
				}

				// The first line is copied through without being parsed.
				writer.write(line);
				writer.newLine();

				line = reader.readLine();
				ContactType[] contactTypes = ContactType.values();
				while (line != null) {
					if (line.equals("") || line.equals(NEWLINE)) {
						writer.write(line);
						writer.newLine();
						line = reader.readLine();
						continue;
					}
					if (line.startsWith("residue")) {
						writer.write(line);
						writer.newLine();
						String aaName = line.split("\\s+")[1].trim();
						line = reader.readLine();
						for (int i = 0; i < 14; i++) {

							int actualMaxContacts;
							try {
								actualMaxContacts = Integer.parseInt(line.split("\\s+")[1]);
							}
							catch (NumberFormatException e) {
								actualMaxContacts = 0;
							}

							// The contact type comes from position i in `ContactType.values()`,
							// not from the line's text, so the 14 lines must follow the enum's
							// declaration order.
							ContactType ctype = contactTypes[i];
							String pair = aaName + "-" + ctype.name();
							MaximumContact obj = maximumContacts.get(pair);
							if (obj != null) {
								int newMaxContacts = obj.getNumberOfContacts();
								// A line is rewritten only when the in-memory count is higher;
								// e.g. if the file holds 5 and memory holds 7, the line is
								// regenerated with 7 and the stored PDB, chain and residue
								// location.
								if (newMaxContacts > actualMaxContacts)
									line = String.format("%-14s %-2d %8s %1s %04d%c", ctype.toString(), newMaxContacts, obj.getPdbId().toLowerCase() + ".pdb", obj.getChainId(),
											obj.getResidueNumber(), obj.getResidueInsCode());
							}

							writer.write(line);
							writer.newLine();

							line = reader.readLine();
						}
					}
					else {
						writer.write(line);
						writer.newLine();
						line = reader.readLine();
					}
				}
			}
		}
		catch (Exception e) {
			Files.deleteIfExists(tempFile);
			throw e;
		}
		// The original is replaced only at this point, after the reader and writer have both
		// closed successfully.
		Files.copy(tempFile, maxConFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.deleteIfExists(tempFile);
	}


	/**
	 * Infers the descriptor class from the data source's generic superclass and registers the
	 * source under the first type argument that is a `Descriptor` subtype. If the superclass is
	 * not parameterized or no argument matches, nothing is registered and no error is raised. Each
	 * type argument is assumed to be a concrete Class.
	 */
	@SuppressWarnings("unchecked")
	public void addDescriptorDataSource(DescriptorDataSource<? extends Descriptor> ds) {
		Type genericSuperClass = ds.getClass().getGenericSuperclass();
		if (genericSuperClass instanceof ParameterizedType) {
			Type[] types = ((ParameterizedType) genericSuperClass).getActualTypeArguments();
			if (types.length > 0) {
				for (int i = 0; i < types.length; i++) {
					Class<?> cl = (Class<?>) types[i];
					if (Descriptor.class.isAssignableFrom(cl)) {
						Class<? extends Descriptor> descriptorClass = (Class<? extends Descriptor>) cl;
						descriptorsDataSources.put(descriptorClass, ds);
						return;
					}
				}
			}
		}
	}


	/**
	 * Registers explicitly, replacing any source already mapped to that class.
	 */
	public void addDescriptorDataSource(DescriptorDataSource<? extends Descriptor> ds, Class<? extends Descriptor> descriptorClass) {
		descriptorsDataSources.put(descriptorClass, ds);
	}


	@Override
	public <T extends Descriptor> boolean exists(Class<T> descriptorClass, String pdbId) throws Exception {
		// The class or its direct superclass must be registered here; the data source's count must
		// be positive to mean the descriptor exists.
		return getFlatFileDescriptorConfiguration(descriptorClass).exists(pdbId) > 0;
	}

	@Override
	public boolean saveNeighborsDescriptors(Descriptors<NeighborDescriptor> descriptors, Class<? extends NeighborDescriptorValues> baseDescriptorClass, String neighborCalculatorFileExtension) throws Exception {
		if(descriptors == null || descriptors.isEmpty())
			return false;

		// `baseDescriptorClass` must have a registered data source, because its directory anchors
		// the output path.
		String baseDescriptorDirectory = descriptorsDataSources.get(baseDescriptorClass).getDescriptorDirectory();

		File baseDirectory = new File(baseDescriptorDirectory);
		String pdbId = descriptors.getElement().getPdbId();

		// The directory name is the extension with its dots removed and lowercased, e.g. ".NBR"
		// gives "nbr".
		String neighborDirectoryName = neighborCalculatorFileExtension.replaceAll("\\.","").toLowerCase();

		// Builds "<parent of base dir>/<extension name>/<base dir name>/<pdbId><extension>", e.g.
		// base "/d/acc" with ".nbr" and PDB "1abc" gives "/d/nbr/acc/1abc.nbr"; the missing
		// directories are created before writing.
		File outputFile = new File(baseDirectory.getParent() + File.separator + neighborDirectoryName + File.separator + baseDirectory.getName() + File.separator + pdbId + neighborCalculatorFileExtension);
		Files.createDirectories(outputFile.getParentFile().toPath());

		return NeighborDescriptorFlatFileDataSource.write(descriptors, outputFile.getAbsolutePath());

	}



}
