package br.brasanix.cnptia.cbi.sdl.descriptors.curvature;

import br.brasanix.cnptia.cbi.sdl.core.Chain;
import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.calculators.DescriptorCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.descriptors.types.StructuralType;
import br.brasanix.cnptia.cbi.sdl.utils.Grep;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.biojava.nbio.structure.StructureException;

/**
 * Calculates curvature using SURFACE RACER.
 * <p>
 * Note: applies only to heavy atoms.
 * </p>
 */
public class CurvatureCalculator implements DescriptorCalculator<Curvature> {

	/**
	 * The logger.
	 */
	static final Logger logger = LogManager
			.getLogger(CurvatureCalculator.class.getName());

	/**
	 * Richards' van der Waals radii set.
	 */
	public static final int RICHARDS_VDW_RADII_SET = 1;

	/**
	 * CHOTIA van der Waals radii set.
	 */
	public static final int CHOTIA_VDW_RADII_SET = 2;

	/**
	 * The number of values in the vector for each atom. These values are used
	 * to calculate the descriptors.
	 * <p>
	 * [0] = ISOLATION curvature, [1] = ISOLATION accessible surface area, [2] =
	 * ISOLATION molecular surface area, [3] = COMPLEX_INTERFACE curvature, [4]
	 * = COMPLEX_INTERFACE accessible surface area, [5] = COMPLEX_INTERFACE
	 * molecular surface area
	 * </p>
	 */
	private static final int NUMBER_OF_VALUES_PER_ATOM = 6;

	/**
	 * Atoms radii file.
	 */
	private static final String RADII_FILENAME = "radii.txt";

	/**
	 * SURFACE RACER path.
	 */
	private final File surfracePath;

	/**
	 * SURFRACE RACER extra parameters.
	 */
	private final int radiiSet;
	private final double probeRadius;

	/**
	 * Atoms radii file.
	 */
	private final File radiiFile;

	/**
	 * Creates a new Curvature calculator.
	 * 
	 * @param surfracePath
	 *            The SURFACE RACER path.
	 * @param radiiFile
	 *            The SURFACE RACER atoms radii file.
	 * @param radiiSet
	 *            The radii set to be used. 1 for RICHARDS or 2 for CHOTIA
	 *            radius set
	 * @param probeRadius
	 *            the probe radius.
	 * @throws FileNotFoundException
	 *             In case of SURFACE RACER file is not found.
	 * @throws NullPointerException
	 *             If a null parameter is passed.
	 */
	public CurvatureCalculator(String surfracePath, String radiiFile,
			int radiiSet, double probeRadius) throws FileNotFoundException,
			NullPointerException {
		if (surfracePath == null)
			throw new NullPointerException("SURFACE RACER path cannot be null!");
		if (radiiFile == null)
			throw new NullPointerException("Atoms radii file cannot be null.");

		this.surfracePath = new File(surfracePath);
		if (!this.surfracePath.exists())
			throw new FileNotFoundException(
					"SURFACE RACER path does not exist: " + surfracePath);

		this.radiiFile = new File(radiiFile);
		if (!this.radiiFile.exists())
			throw new FileNotFoundException("Atoms radiues file does not exist: "
					+ radiiFile);
		// The radii set is checked only after both files are found to exist. The probe radius is
		// not checked and is passed to the program as text.
		if (radiiSet != RICHARDS_VDW_RADII_SET
				&& radiiSet != CHOTIA_VDW_RADII_SET)
			throw new IllegalArgumentException(
					"Unknown Radii set. Choose 1 for RICHARDS or 2 for CHOTIA radius set.");

		this.radiiSet = radiiSet;
		this.probeRadius = probeRadius;

	}

	@Override
	public Descriptors<Curvature> calculate(Structure structure,
			DescriptorProvider provider) throws Exception {
		// Checks if program has been set.
		if (surfracePath == null)
			throw new FileNotFoundException(
					"External program not set. Use setExternalProgram.");
		// Gets temporary directory.
		final File temporatyDir = new File(tmpDir
				+ File.separator + System.nanoTime());
		// The directory name comes from System.nanoTime(), so concurrent calls work in separate
		// directories. mkdirs() returns false if the directory already exists, and the call then
		// stops instead of sharing another run's files.
		if (!temporatyDir.mkdirs())
			throw new FileNotFoundException(
					"Could not create temporary working directory: "
							+ temporatyDir.getAbsolutePath());
		final String pdbCode = structure.getPdbId();
		final File pdbFile = new File(structure.getPdbFilename());
		try {
			final StringBuilder complex = new StringBuilder();
			// Splits PDB in chains
			final List<String> chains = Grep.split(pdbFile,
					"^ATOM\\s+\\d+\\s+\\w+\\s+\\w+\\s+", // SURFACE RACER
															// considers only
															// heavy atoms
					"^ENDMDL", "^TER");
			// Executes for chains.
			for (String chStr : chains) {
				// Grep.split can return empty pieces, for example between TER and ENDMDL. These
				// pieces are skipped and produce no file.
				if (chStr.length() > 0) {
					// Index 21 is column 22 of a PDB ATOM record, the chain identifier. Each
					// output file name is the PDB code followed by this character.
					Character chainID = chStr.charAt(21);
					final File file = new File(temporatyDir + File.separator
							+ pdbCode + chainID + ".pdb");
					// Tries to save chain content to temporary file.
					try {
						try (BufferedWriter bw = Files.newBufferedWriter(file.toPath(),
								Utils.getDefaultCharset(),
								StandardOpenOption.CREATE,
								StandardOpenOption.WRITE,
								StandardOpenOption.TRUNCATE_EXISTING);) {
							bw.write(chStr);
						}
						// The reading step below expects the output next to the input, with .txt
						// in place of .pdb. A failed run only logs an error, and its missing
						// output file is skipped later.
						executeSurfaceRacer(temporatyDir, file);
					} catch (Exception e) {
						logger.error(String.format(
								"Error to calculate Curvature for %s.",
								file.getAbsolutePath()), e);
					}
					// The complex file gets every non-empty chain in split order, including chains
					// whose own run failed.
					complex.append(chStr);
				}
			}
			// Calculates curvature for the complex.
			// Saves complex content to temporary file.
			File file = new File(temporatyDir + File.separator + pdbCode
					+ ".pdb");
			// Tries to save complex content to temporary file.
			try {
				try (BufferedWriter bw = Files.newBufferedWriter(file.toPath(),
						Utils.getDefaultCharset(), StandardOpenOption.CREATE,
						StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);) {
					bw.write(complex.toString());
				}
				executeSurfaceRacer(temporatyDir, file);
			} catch (Exception e) {
				logger.error(String.format(
						"Error to calculate Curvature for %s.",
						file.getAbsolutePath()), e);
			}
			// Reads all files and creates descriptors.
			// Vector values: [0] = ISOLATION curvature, [1] = ISOLATION
			// accessible surface area, [2] = ISOLATION molecular surface area,
			// [3] = COMPLEX_INTERFACE curvature, [4] = COMPLEX_INTERFACE
			// accessible surface area, [5] = COMPLEX_INTERFACE molecular
			// surface area
			Map<Integer, double[]> map = new HashMap<Integer, double[]>();
			// Cavity and value maps are keyed by atom serial only, so serials are assumed unique
			// across all chains of the structure.
			Map<Integer, CavityAtom> isolCavities = new HashMap<Integer, CavityAtom>();
			Map<Integer, CavityAtom> complexCavites = new HashMap<Integer, CavityAtom>();
			for (Chain chain : structure.getChains()) {
				// Reads chain.
				File atmFile = new File(temporatyDir + File.separator + pdbCode
						+ chain.getChainId() + ".txt");
				if (atmFile.exists())
					isolCavities.putAll(readCurvatureFile(structure, atmFile,
							map, StructuralType.ISOLATION));
			}
			File atmFile = new File(temporatyDir + File.separator + pdbCode
					+ ".txt");
			// The complex file is read after every chain file and shares the same map. Each atom's
			// vector ends up with its isolation values in [0..2] and its complex values in [3..5].
			// An atom missing from one run keeps zeros in that half.
			if (atmFile.exists())
				complexCavites.putAll(readCurvatureFile(structure, atmFile,
						map, StructuralType.COMPLEX_INTERFACE)); // Reads
																	// complex.
			// Creates descriptors.
			Descriptors<Curvature> descriptors = new DescriptorsSet<Curvature>();
			for (Chain chain : structure.getChains()) {
				// Reads chain.
				for (IResidue residue : chain.getResidues()) {
					// Vector values: [0] = ISOLATION curvature, [1] = ISOLATION
					// accessible surface area, [2] = ISOLATION molecular
					// surface area, [3] = COMPLEX_INTERFACE curvature, [4] =
					// COMPLEX_INTERFACE accessible surface area, [5] =
					// COMPLEX_INTERFACE molecular surface area
					double[] values = new double[NUMBER_OF_VALUES_PER_ATOM];
					int nIsol = 0;
					int nComplex = 0;
					Arrays.fill(values, 0d);
					Curvature curvature = null;
					for (IAtom atom : residue.getAtoms()) {
						// Atoms absent from every output file have no entry here and add nothing
						// to the residue.
						double[] atomCurv = map.get(atom.getAtomSerial());
						if (atomCurv != null) {
							// All calculated curvatures.
							for (int i = 0; i < atomCurv.length; i++)
								values[i] += atomCurv[i];
							// Only atoms with positive accessible surface area count toward the
							// curvature averages. Curvature from zero-area atoms is still added to
							// the sums.
							if (atomCurv[1] > 0)
								nIsol++;
							if (atomCurv[4] > 0)
								nComplex++;
							// A residue gets a descriptor only if at least one of its atoms has
							// values.
							if (curvature == null)
								curvature = new Curvature(residue);
							curvature.addCurvatureAtom(atom.getName(), atomCurv);
							if (isolCavities.containsKey(atom.getAtomSerial()))
								curvature.addCavityAtom(isolCavities.get(atom
										.getAtomSerial()));
							if (complexCavites.containsKey(atom
									.getAtomSerial()))
								curvature.addCavityAtom(complexCavites.get(atom
										.getAtomSerial()));
						}
					}
					if (curvature != null) {
						// Curvature is averaged, while surface areas stay summed. For example,
						// atoms with curvature 0.5 and 0.7 and positive area give 1.2 / 2 = 0.6.
						values[0] = nIsol > 0 ? Utils.round(values[0] / nIsol, 3) : 0d;
						values[3] = nComplex > 0 ? Utils.round(values[3] / nComplex, 3) : 0d;
						curvature.setValues(values);
						descriptors.add(curvature);
					}
				}
			}
			return descriptors;
		} catch (Exception e) {
			// The exception is rethrown unchanged, and the finally block still deletes the
			// temporary directory.
			throw e;
		} finally {
			// Cleans up everything!
			FileUtils.deleteDirectory(temporatyDir);
		}
	}

	/**
	 * This method reads SURFRACE RACER output file.
	 * 
	 * @param structure
	 *            The structure holder.
	 * @param curvFile
	 *            The file to read.
	 * @param map
	 *            The calculated curvatures per atom.
	 * @param structuralType
	 *            The StructuralType.ISOLATION or StructuralType.COMPLEX_INTERFACE.
	 * @return A map containing newly created cavities.
	 * @throws Exception
	 *             In case of error. Checked.
	 */
	private Map<Integer, CavityAtom> readCurvatureFile(final Structure structure,
			final File curvFile, final Map<Integer, double[]> map,
			final StructuralType structuralType) throws Exception {
		// Checks input file.
		if (!curvFile.exists())
			throw new FileNotFoundException("ASA file : " + curvFile
					+ " not exists!");
		if (structure == null) {
			throw new NullPointerException(
					"Structure cannot be null. Did you really read a pdb file?");
		}
		// PDB code.
		final String pdbCode = structure.getPdbId();
		final Map<Integer, CavityAtom> cavities = new HashMap<Integer, CavityAtom>();
		// Reads file.
		try (BufferedReader br = new BufferedReader(
				new FileReader(curvFile));) {
			// Gets the first line from file.
			String line = null;
			// Reads file.
			line = br.readLine(); // Reads header number one.
			if (line == null) {
				br.close();
				throw new IOException(
						"Could not read file, BufferedReader returns null!");
			}
			while (line != null) {
				// Skip empty lines.
				if (line.equals("") || line.equals(NEWLINE)) {
					line = br.readLine();
					continue;
				}
				// The CAVITY line is not consumed here. The cavity loop below sees the same line
				// first and takes its id from it.
				if (line.startsWith("CAVITY"))
					break; // Reached CAVITY part.
				int atomSerial;
				try {
					// Columns 7 to 11 hold the atom serial, as in a PDB ATOM record. A line that
					// cannot be parsed is skipped entirely.
					atomSerial = Integer.parseInt(line.substring(6, 11).trim());
				} catch (NumberFormatException nfe) {
					logger.warn("Can't parse atom serial number for: "
							+ pdbCode + ". Line: " + line, nfe);
					line = br.readLine();
					continue;
				}
				double[] values = new double[3];
				// ASA
				try {
					// The output uses fixed columns: accessible area in 64 to 68, molecular area
					// in 71 to 75, curvature in 77 to 81. An unparseable field becomes 0 and the
					// line is still kept.
					values[1] = Double.parseDouble(line.substring(63, 68)
							.trim());
				} catch (NumberFormatException nfe) {
					logger.warn(
							"Can't parse accessible surface area for: "
									+ pdbCode + ". Line: " + line, nfe);
					values[1] = 0;
				}
				// MSA
				try {
					values[2] = Double.parseDouble(line.substring(70, 75)
							.trim());
				} catch (NumberFormatException nfe) {
					logger.warn(
							"Can't parse molecular surface area for: "
									+ pdbCode + ". Line: " + line, nfe);
					values[2] = 0;
				}
				// CUR
				try {
					values[0] = Double.parseDouble(line.substring(76, 81)
							.trim());
				} catch (NumberFormatException nfe) {
					logger.warn("Can't parse curvature for: " + pdbCode
							+ ". Line: " + line, nfe);
					values[0] = 0;
				}
				// Vector values: [0] = ISOLATION curvature, [1] = ISOLATION
				// accessible surface area, [2] = ISOLATION molecular surface
				// area, [3] = COMPLEX_INTERFACE curvature, [4] =
				// COMPLEX_INTERFACE accessible surface area, [5] =
				// COMPLEX_INTERFACE molecular surface area
				double[] atomCurv = map.get(atomSerial);
				if (atomCurv == null) {
					atomCurv = new double[NUMBER_OF_VALUES_PER_ATOM];
					Arrays.fill(atomCurv, 0d);
					map.put(atomSerial, atomCurv);
				}
				// Isolation values fill slots 0 to 2 and complex values fill slots 3 to 5. A
				// repeated serial in the same file overwrites the earlier values.
				if (structuralType == StructuralType.ISOLATION) {
					System.arraycopy(values, 0, atomCurv, 0, values.length);
				} else
					System.arraycopy(values, 0, atomCurv, 3, values.length);
				line = br.readLine();
			}
			// Reads cavities.
			int cavityId = -1;
			while (line != null) {
				// Skip empty lines.
				if (line.equals("") || line.equals(NEWLINE)) {
					line = br.readLine();
					continue;
				}
				if (line.startsWith("CAVITY")) {
					try {
						// The cavity id is the text after the six characters "CAVITY". If it
						// cannot be parsed, cavityId keeps the previous cavity's id.
						cavityId = Integer.parseInt(line.substring(6).trim());
					} catch (NumberFormatException nfe) {
						logger.warn(
								"Can't parse cavity id: " + pdbCode + ". Line: "
										+ line, nfe);
						line = br.readLine();
						continue;
					}
				} else {
					if (cavityId > 0) {
						// Reads line.
						// Gets chain id.
						String chainID = line.charAt(21) + "";
						// Gets residue identification.
						int number = -1;
						try {
							number = Integer.parseInt(line.substring(22, 26)
									.trim());
						} catch (NumberFormatException nfe) {
							logger.warn(
									"Can't parse residue number for: " + pdbCode
											+ ". Line: " + line, nfe);
							line = br.readLine();
							continue;
						}
						Character iCode = line.charAt(26);
						int atomSerial;
						try {
							atomSerial = Integer.parseInt(line.substring(6, 11)
									.trim());
						} catch (NumberFormatException nfe) {
							logger.warn("Can't parse atom serial number for: "
									+ pdbCode + ". Line: " + line, nfe);
							line = br.readLine();
							continue;
						}
						// This array is ordered differently from the atom section: [0] =
						// accessible area, [1] = molecular area, [2] = curvature. An unparseable
						// field stays 0.
						double[] values = new double[3];
						// ASA
						try {
							values[0] = Double.parseDouble(line.substring(63,
									68).trim());
						} catch (NumberFormatException nfe) {
							logger.warn("Can't parse accessible surface area for: "
									+ pdbCode + ". Line: " + line, nfe);
						}
						// MSA
						try {
							values[1] = Double.parseDouble(line.substring(70,
									75).trim());
						} catch (NumberFormatException nfe) {
							logger.warn("Can't parse molecular surface area for: "
									+ pdbCode + ". Line: " + line, nfe);
						}
						// CUR
						try {
							values[2] = Double.parseDouble(line.substring(76,
									81).trim());
						} catch (NumberFormatException nfe) {
							logger.warn("Can't parse curvature for: " + pdbCode
									+ ". Line: " + line, nfe);
						}

						// Cavity lines are resolved to atoms through chain, residue number and
						// insertion code, then serial. Any lookup miss skips only that line.
						Chain chain = structure.getChain(chainID);
						if (chain == null) {
							logger.error("No chain with ID: " + chainID
									+ " found in PDB: " + pdbCode);
							line = br.readLine();
							continue;
						}
						IResidue residue = null;
						try {
							residue = chain.getResidue(number, iCode);
						} catch (StructureException se) {
							logger.warn("Can't find residue number " + number
									+ iCode + " in " + pdbCode + chainID, se);
							line = br.readLine();
							continue;
						}
						IAtom atom = residue.getAtomBySerial(atomSerial);
						if (atom == null) {
							logger.warn("Can't find atom name with serial number"
									+ atomSerial
									+ " in "
									+ pdbCode
									+ " "
									+ residue.toString());
							line = br.readLine();
							continue;
						}
						CavityAtom cavity = new CavityAtom(cavityId,
								structuralType, atom);
						cavity.setValues(values);
						// A later cavity line with the same atom serial replaces the earlier one.
						cavities.put(atomSerial, cavity);
					}
				}

				line = br.readLine();
			}
			return cavities;
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * This method executes SURFRACE RACER for a given PDB file. The program
	 * and radii files are copied to the temporary directory so it can be
	 * executed simultaneously for different proteins.
	 * 
	 * @param temporaryDir
	 *            The temporary working directory.
	 * @param pdbFile
	 *            The file to be processed.
	 * @throws Exception
	 *             In case of error, checked.
	 */
	private void executeSurfaceRacer(File temporaryDir, File pdbFile)
			throws Exception {
		// Both copies land in the calculation's own directory and are refreshed on each call, once
		// per chain and once for the complex, so parallel calculations never share a working copy.
		File tmpSurfacePath = new File(temporaryDir + File.separator
				+ surfracePath.getName());
		File tmpRadiiFile = new File(temporaryDir + File.separator
				+ RADII_FILENAME);
		Files.copy(surfracePath.toPath(), tmpSurfacePath.toPath(),
				StandardCopyOption.COPY_ATTRIBUTES,
				StandardCopyOption.REPLACE_EXISTING);
		Files.copy(radiiFile.toPath(), tmpRadiiFile.toPath(),
				StandardCopyOption.COPY_ATTRIBUTES,
				StandardCopyOption.REPLACE_EXISTING);
		String[] cmdArray = { tmpSurfacePath.getAbsolutePath() };
		// These are the program's answers on standard input, in order: radii set, input file name
		// (relative to the working copy), probe radius, and a final fixed answer followed by a
		// blank line.
		String[] stdInput = new String[4];
		stdInput[0] = radiiSet + "";
		stdInput[1] = pdbFile.getName();
		stdInput[2] = probeRadius + "";
		stdInput[3] = "3\n\n";

		int exitCode;
		try {
			exitCode = Utils.callWithTimeout(cmdArray, stdInput, 8L);
		} catch (Exception e) {
			throw e;
		}
		// A nonzero exit is raised as ExecutionException. The caller logs it and continues with
		// the next file.
		if (exitCode != 0) {
			throw new ExecutionException(String.format(
					"Error to calculate Curvature for %s. Program return with code: %d",
					pdbFile.getAbsolutePath(), exitCode), null);
		}
	}

}
