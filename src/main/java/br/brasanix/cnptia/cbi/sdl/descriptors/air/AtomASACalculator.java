package br.brasanix.cnptia.cbi.sdl.descriptors.air;

import br.brasanix.cnptia.cbi.sdl.asa.AtomRadiiSpec;
import br.brasanix.cnptia.cbi.sdl.asa.NumericalSurface;
import br.brasanix.cnptia.cbi.sdl.core.Chain;
import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.calculators.DescriptorCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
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
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Calculates the Accessible Surface Area of atoms of a given structure.
 *
 */
public class AtomASACalculator implements DescriptorCalculator<AtomASA> {
	static final Logger logger = LogManager.getLogger(AtomASACalculator.class);
	
	public static final double DEFAULT_PROBE_SPHERE_RADIUS = 1.4d; // Radius of sphere that simulates a water molecule
	public static final int DEFAULT_TESSELATION_LEVEL = 4;
	/**
	 * These values choose the program in the three-argument constructor. Any other value throws
	 * IllegalArgumentException.
	 */
	public static final int SURFV = 0;
	public static final int NACCESS = 1;
	private final double probeSphereRadius;
	private final int tesselationLevel;
	private final File surfvRadiiFile;
	private final File naccessRadiiFile;
	private final AtomRadiiSpec radiiSpec;
	private final boolean removeLigands;
	private final File naccessProgramPath;
	private final File surfvProgramPath;
	private boolean useNSC;
	/**
	 * Recounted on every calculate call: two slots per enabled method, complex first, then
	 * isolated chain. Example: with SURFV and NSC enabled there are 4 values: SURFV complex, SURFV
	 * chain, NSC complex, NSC chain.
	 */
	private int numberOfAsas;
	
	/**
	 * Instantiates a new ASA for atoms calculator with all calculation methods.
	 *
	 * @param surfvPath the surfv path
	 * @param naccessPath the naccess path
	 * @param surfvRadiiFile the surfv radii file
	 * @param naccessRadiiFile the naccess radii file
	 * @param useNSC the use nsc
	 * @throws FileNotFoundException the file not found exception
	 */
	public AtomASACalculator(String surfvPath, String naccessPath, String surfvRadiiFile, String naccessRadiiFile, boolean useNSC) throws FileNotFoundException {
		// Uses default tessellation and probe radius, a null radii spec, and removes ligands.
		this(surfvPath, naccessPath, surfvRadiiFile, naccessRadiiFile, DEFAULT_TESSELATION_LEVEL, DEFAULT_PROBE_SPHERE_RADIUS, null, true, useNSC);
	}
	
	/**
	 * Instantiates a new ASA for atoms calculator using a external program calculation method SURFV or NACCESS.
	 *
	 * @param programPath the program path
	 * @param radiiFile the radii file
	 * @param algType the alg type
	 * @throws FileNotFoundException the file not found exception
	 */
	public AtomASACalculator(String programPath, String radiiFile, int algType) throws FileNotFoundException {
		// Only the chosen program's paths are checked and kept. The other pair stays null so that
		// program never runs, and NSC is off.
		switch(algType) {
		case SURFV:
			surfvProgramPath = new File(programPath);
			if(!surfvProgramPath.exists()) throw new FileNotFoundException("SURFV program path does not exist: "+programPath);
			surfvRadiiFile = new File(radiiFile);
			if(!surfvRadiiFile.exists()) throw new FileNotFoundException("Radii file for SURFV program does not exist: "+radiiFile);
			naccessProgramPath = null;
			naccessRadiiFile = null;
			break;
		case NACCESS:
			naccessProgramPath = new File(programPath);
			if(!naccessProgramPath.exists()) throw new FileNotFoundException("NACCESS program path does not exist: "+programPath);
			naccessRadiiFile = new File(radiiFile);
			if(!naccessRadiiFile.exists()) throw new FileNotFoundException("Radii file for NACCESS program does not exist: "+radiiFile);
			surfvProgramPath = null;
			surfvRadiiFile = null;
			break;
		default:
			throw new IllegalArgumentException("Algorithm type not found: specify SURFV or NACCESS.");
		}
		this.useNSC = false;
		probeSphereRadius = DEFAULT_PROBE_SPHERE_RADIUS;
		tesselationLevel = DEFAULT_TESSELATION_LEVEL;
		radiiSpec = null;
		removeLigands = true;
	}
	
	/**
	 * Instantiates a new ASA for atoms calculator using numerical surface calculator.
	 *
	 * @param probeSphereRadius the probe sphere radius
	 * @param tesselationLevel the tesselation level
	 * @param radiiSpec the radii specification
	 * @param removeLigands the remove ligands
	 */
	public AtomASACalculator(double probeSphereRadius, int tesselationLevel, AtomRadiiSpec radiiSpec, boolean removeLigands) {
		surfvProgramPath = null;
		surfvRadiiFile = null;
		naccessProgramPath = null;
		naccessRadiiFile = null;
		this.tesselationLevel = tesselationLevel;
		this.probeSphereRadius = probeSphereRadius;
		this.radiiSpec = radiiSpec;
		this.removeLigands = removeLigands;
		this.useNSC = true;
	}
	
	/**
	 * Instantiates a new ASA for atoms calculator with any calculation method.
	 *
	 * @param surfvPath the surfv path
	 * @param naccessPath the naccess path
	 * @param surfvRadiiFile the surfv radii file
	 * @param naccessRadiiFile the naccess radii file
	 * @param tesselationLevel the tesselation level
	 * @param probeSphereRadius the probe sphere radius
	 * @param radiiSpec the radii specification
	 * @param removeLigands the remove ligands
	 * @param useNSC the use nsc
	 * @throws FileNotFoundException the file not found exception
	 */
	public AtomASACalculator(String surfvPath, String naccessPath, String surfvRadiiFile, String naccessRadiiFile,
			 int tesselationLevel, double probeSphereRadius, AtomRadiiSpec radiiSpec,
			 boolean removeLigands, boolean useNSC) throws FileNotFoundException {
		// A program is enabled only when both its path and its radii file are given. If either is
		// null the program is quietly disabled, with no exception.
		if(surfvPath == null || surfvRadiiFile == null) {
			this.surfvProgramPath = null;
			this.surfvRadiiFile = null;
		} else {
			this.surfvProgramPath = new File(surfvPath);
			if(!this.surfvProgramPath.exists()) throw new FileNotFoundException("SURFV program path does not exist: "+surfvPath);
			this.surfvRadiiFile = new File(surfvRadiiFile);
			if(!this.surfvRadiiFile.exists()) throw new FileNotFoundException("Radii file for SURFV program does not exist: "+surfvRadiiFile);
		}
		if(naccessPath == null || naccessRadiiFile == null) {
			this.naccessProgramPath = null;
			this.naccessRadiiFile = null;
		} else {
			this.naccessProgramPath = new File(naccessPath);
			if(!this.naccessProgramPath.exists()) throw new FileNotFoundException("NACCESS program path does not exist: "+naccessPath);
			this.naccessRadiiFile = new File(naccessRadiiFile);
			if(!this.naccessRadiiFile.exists()) throw new FileNotFoundException("Radii file for NACCESS program does not exist: "+naccessRadiiFile);
		}
		this.tesselationLevel = tesselationLevel;
		this.probeSphereRadius = probeSphereRadius;
		this.radiiSpec = radiiSpec;
		this.removeLigands = removeLigands;
		this.useNSC = useNSC;
	}
	
	/* (non-Javadoc)
	 * @see br.brasanix.cnptia.cbi.sdl.descriptors.calculators.DescriptorCalculator#calculate(br.brasanix.cnptia.cbi.sdl.core.Structure, br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider)
	 */
	@Override
	public Descriptors<AtomASA> calculate(final Structure structure, final DescriptorProvider provider) throws Exception {
		final File pdbFile = new File(structure.getPdbFilename());
		IAtom[] atoms;
		double[] surfvASA, naccessASA, nscASA, isolSurfvASA, isolNaccessASA, isolNscASA, values;
		numberOfAsas = 0;
		if(surfvProgramPath != null) numberOfAsas+=2;
		if(naccessProgramPath != null) numberOfAsas+=2;
		if(useNSC) numberOfAsas+=2;
		AtomASA asa;
		
		// The nanoTime suffix gives each call its own directory, so repeated runs for the same PDB
		// ID never read each other's output files.
		final File temporatyDir = new File(tmpDir+File.separator+structure.getPdbId()+"_"+System.nanoTime());
		final String pdbId = structure.getPdbId();
		
		try {
			// The external programs must finish before the reads below, which look for their
			// output files in this directory.
			calculateASA(structure, pdbFile, temporatyDir);
			
			Descriptors<AtomASA> descriptors = new DescriptorsSet<AtomASA>();
			String asaFile;
			// The complex arrays follow this list, sorted by serial; each chain's atom is found in
			// it by a binary search.
			atoms = structure.getAtoms(!removeLigands, true);
			Arrays.sort(atoms);
			final IAtom[] complexAtoms = atoms;
			
			asaFile = temporatyDir+File.separator+pdbId;
			// A failed read is logged and leaves that array null. That method's slots then stay
			// 0.0 instead of aborting the whole structure.
			try {
				surfvASA = readSURFVAsaFile(atoms, asaFile);
			} catch (Exception ex) {
				logger.error("Error reading SURFV atom file: "+asaFile+".atm", ex);
				surfvASA = null;
			}
			try {
				naccessASA = readNACCESSAsaFile(atoms, asaFile);
			} catch (Exception ex) {
				logger.error("Error reading NACCESS atom file: "+asaFile+".asa", ex);
				naccessASA = null;
			}
			try {
				nscASA = calculateNSC(atoms);
			} catch (Exception ex) {
				logger.error("Error calculating NSC for: "+structure.getPdbId(), ex);
				nscASA = null;
			}
			// iterate over structure to calculate complex's and isolate chains's descriptors
			for(Chain chain : structure.getChains()) {
				atoms = chain.getAtoms(!removeLigands, true);
				Arrays.sort(atoms);
				
				// read asa for isolated chain's atoms
				asaFile = temporatyDir+File.separator+pdbId+chain.getChainId();
				try {
					isolSurfvASA = readSURFVAsaFile(atoms, asaFile);
				} catch (Exception ex) {
					logger.error("Error reading SURFV atom file: "+asaFile+".atm", ex);
					isolSurfvASA = null;
				}
				try {
					isolNaccessASA = readNACCESSAsaFile(atoms, asaFile);
				} catch (Exception ex) {
					logger.error("Error reading NACCESS atom file: "+asaFile+".asa", ex);					
					isolNaccessASA = null;
				}
				try {
					isolNscASA = calculateNSC(atoms);
				} catch (Exception ex) {
					logger.error("Error calculating NSC for: "+chain.toString(), ex);					
					isolNscASA = null;
				}
				
				// save values into AtomASA object
				for(int i = 0; i < atoms.length; i++) {
					asa = new AtomASA(atoms[i]);
					int atomIndex = Arrays.binarySearch(complexAtoms, atoms[i]);
					int slot = 0;
					// A fresh array for each atom. Slots for a method whose data is null keep
					// Java's default 0.0.
					values = new double[numberOfAsas];
					if(surfvProgramPath != null) {
						// complex and isolated chain ASAs for surfv
						if(surfvASA != null) values[slot] = surfvASA[atomIndex];
						// Isolated arrays are indexed by i, the position within this chain.
						// Complex arrays use atomIndex, the position in the whole structure.
						if(isolSurfvASA != null) values[slot+1] = isolSurfvASA[i];
						slot+=2;
					}
					if(naccessProgramPath != null) {
						// complex and isolated chain ASAs for naccess
						if(naccessASA != null) values[slot] = naccessASA[atomIndex];
						if(isolNaccessASA != null) values[slot+1] = isolNaccessASA[i];
						slot+=2;
					}
					if(useNSC) {
						// complex and isolated chain ASAs for nsc
						if(nscASA != null) values[slot] = nscASA[atomIndex];
						if(isolNscASA != null) values[slot+1] = isolNscASA[i];
					}
					asa.setAsas(values);
					descriptors.add(asa);
				}
			}
			return descriptors;
		} catch(Exception ex) {
			throw ex;
		} finally {
			FileUtils.deleteQuietly(temporatyDir);
		}
	}
	
	/**
	 * Calculate ASA by the program specified by the user considering each chain separated and considering the structure completed.
	 *
	 * @param structure the structure
	 * @param pdbFile the pdb file
	 * @param temporaryDir the temporary dir
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void calculateASA(final Structure structure, final File pdbFile, final File temporaryDir)
		throws IOException {
		try {
			// mkdirs also returns false when the directory already exists, so a reused name fails
			// here.
			if(!temporaryDir.mkdirs()) throw new FileNotFoundException("Could not create temporary working directory: "+temporaryDir.getAbsolutePath());
			String pdbCode = structure.getPdbId();
			List<String> chains;
			try {
				chains = Grep.split(pdbFile, "^ATOM\\s+\\d+\\s+\\w+\\s+\\w+\\s+", "^ENDMDL", "^TER");
			} catch (IOException ex) {
				throw ex;
			}
			File file;
			for(String chunk : chains) {
				if(chunk.length() > 0) {
					// Index 21 is the PDB chain identifier column, read from the chunk's first
					// line. Each chunk must therefore begin with an ATOM record.
					Character chainID = chunk.charAt(21);
					file = new File(temporaryDir+File.separator+pdbCode+chainID+".pdb");
					// A failing chain is logged and skipped so the other chains and the complex
					// still run. Its output file is then absent, and its reader returns null.
					try {
						try(BufferedWriter writer = Files.newBufferedWriter(file.toPath(), Utils.getDefaultCharset(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
							writer.write(chunk);
						}
						
						if(surfvProgramPath != null) executeSURFV(temporaryDir, file);
						if(naccessProgramPath != null) executeNACCESS(temporaryDir, file);
					} catch(Exception ex) {
						logger.error(String.format("[%s] - Error to calculate ASA for %s.", pdbCode, file.getAbsolutePath()), ex);
					}
				}
			}
			
			StringBuilder complex;
			// With ligands removed, the complex is rebuilt from the same chunks, so it holds
			// exactly the atoms the per-chain runs used.
			if(removeLigands) {
				complex = new StringBuilder();
				for(String chunk : chains) complex.append(chunk);
			} else {
				complex = Grep.grep(pdbFile, "^(?!HETATM\\s+\\d+\\s+\\w+\\s+HOH\\s+)");
			}
			file = new File(temporaryDir+File.separator+pdbCode+".pdb");
			try(BufferedWriter writer = Files.newBufferedWriter(file.toPath(), Utils.getDefaultCharset(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
				writer.write(complex.toString());
			}
			
			try {
				if(surfvProgramPath != null) executeSURFV(temporaryDir, file);
				if(naccessProgramPath != null) executeNACCESS(temporaryDir, file);
			} catch(Exception ex) {
				logger.error(String.format("[%s] - Error to calculate ASA for %s.", pdbCode, file.getAbsolutePath()), ex);
			}
		} catch(Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * Calculates NSC ASAs for given atoms.
	 *
	 * @param atoms the atoms
	 * @return the double[]
	 * @throws IOException 
	 */
	private double[] calculateNSC(IAtom[] atoms) throws IOException {
		// Returns null when NSC is off; the caller treats that as no data.
		if(!useNSC) return null;
		NumericalSurface nsc = new NumericalSurface(atoms, probeSphereRadius, 0.0d, tesselationLevel, radiiSpec);
		nsc.calculateSurface();
		return nsc.getAllSurfaceAreas();
	}
	
	/**
	 * Execute NACCESS program.
	 *
	 * @param temporatyDir the temporaty dir
	 * @param pdbFile the pdb file
	 * @throws Exception the exception
	 */
	private void executeNACCESS(final File temporatyDir, final File pdbFile)
		throws Exception {
		// The program is run as "./name" inside the working directory and given the radii file by
		// bare name, so both are copied there first. COPY_ATTRIBUTES carries over file attributes,
		// including the executable permission on POSIX systems.
		Files.copy(naccessProgramPath.toPath(), new File(temporatyDir+File.separator+naccessProgramPath.getName()).toPath(), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
		Files.copy(naccessRadiiFile.toPath(), new File(temporatyDir+File.separator+naccessRadiiFile.getName()).toPath(), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
		String[] cmdArray = new String[7];
		cmdArray[0] = "./"+naccessProgramPath.getName();
		cmdArray[1] = pdbFile.getName();
		cmdArray[2] = "-p";
		// The probe radius is passed as Java's double text. For example, 1.4 becomes "1.4".
		cmdArray[3] = ""+probeSphereRadius;
		cmdArray[4] = "-r";
		cmdArray[5] = naccessRadiiFile.getName();
		cmdArray[6] = "-a";
		int exitCode;
		try {
			exitCode = Utils.callWithTimeout(cmdArray, temporatyDir, null, 8L);
		} catch(Exception ex) {
			throw ex;
		}
		
		// A non-zero exit raises ExecutionException, which calculateASA logs before moving on.
		if(exitCode != 0) throw new ExecutionException(String.format("Error to calculate NACCESS ASA for %s. Program return with code: %d", pdbFile.getAbsolutePath(), exitCode), null);
	}
	
	/**
	 * Execute SURFV program.
	 *
	 * @param temporatyDir the temporaty dir
	 * @param pdbFile the pdb file
	 * @throws Exception the exception
	 */
	private void executeSURFV(final File temporatyDir, final File pdbFile)
		throws Exception {
		// Same copying as for NACCESS, so the relative command and the bare radii file name
		// resolve inside the working directory.
		Files.copy(surfvProgramPath.toPath(), new File(temporatyDir+File.separator+surfvProgramPath.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		Files.copy(surfvRadiiFile.toPath(), new File(temporatyDir+File.separator+surfvRadiiFile.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		String[] cmdArray = new String[8];
		cmdArray[0] = "./"+surfvProgramPath.getName();
		cmdArray[1] = "-s";
		cmdArray[2] = ""+tesselationLevel;
		cmdArray[3] = ""+probeSphereRadius;
		cmdArray[4] = surfvRadiiFile.getName();
		cmdArray[5] = pdbFile.getName();
		cmdArray[6] = "0";
		cmdArray[7] = "1";
		int exitCode;
		try {
			exitCode = Utils.callWithTimeout(cmdArray, temporatyDir, null, 8L);
		} catch(Exception ex) {
			throw ex;
		}
		
		if(exitCode != 0) throw new ExecutionException(String.format("Error to calculate ASA for %s. Program return with code: %d", pdbFile.getAbsolutePath(), exitCode), null);
	}
	
	/**
	 * Read NACCESS ASA atoms file.
	 *
	 * @param atoms the atoms
	 * @param asaFilename the asa filename without extension
	 * @return the double[]
	 * @throws Exception 
	 */
	private double[] readNACCESSAsaFile(final IAtom[] atoms, final String asaFilename) throws Exception {
		File asaFile = new File(asaFilename+".asa");
		// A missing or empty file means no data, and the caller leaves those slots at 0.0.
		if(!asaFile.exists() || asaFile.length() == 0) return null;
		String line = null;
		double[] asa;
		try(BufferedReader reader = new BufferedReader(new FileReader(asaFile))) {
			line = reader.readLine();
			if(line == null) {
				reader.close();
				throw new IOException("Could not read file, BufferedReader returns null!");
			}
			asa = new double[atoms.length];
			double acc;
			int index = 0, atomSerial;
			while(line != null && index < atoms.length) {
				// Blank lines are skipped without using up an atom slot.
				if(line.equals("") || line.equals(NEWLINE)) {
					line = reader.readLine();
					continue;
				}
				// parse the accessibility from columns index 54 to 62
				try {
					// Reads the field at 0-based indices 54 to 61; the line must be at least 62
					// characters long.
					acc = Double.parseDouble(line.substring(54, 62).trim());
				} catch (NullPointerException | NumberFormatException | IndexOutOfBoundsException ex) {
					logger.warn(String.format("Could not parse accessibility at line: %s", line), ex);
					line = reader.readLine();
					index++;
					continue;
				}
				
				try {
					// the atom is saved only if its serial is equals to saved atom in passed atoms list
					atomSerial = Integer.parseInt(line.substring(6, 11).trim());
					// On a serial mismatch, that slot stays 0.0 and the same line is tested again
					// against the next atom.
					if(atoms[index].getAtomSerial() != atomSerial) {
						index++;
						continue;
					}
					asa[index] = acc;
				} catch(NumberFormatException ex) {
					// An unparsable serial leaves the slot at 0.0 but still consumes both the line
					// and the slot.
					logger.warn("Could not parse atom serial at line: "+line, ex);
				}
				index++;
				line = reader.readLine();
			}
		} catch (Exception ex) {
			throw ex;
		}
		return asa;
	}
	
	/**
	 * Read SURFV ASA atoms file.
	 *
	 * @param atoms the atoms
	 * @param asaFilename the asa filename without extension
	 * @return the double[]
	 * @throws Exception the exception
	 */
	private double[] readSURFVAsaFile(final IAtom[] atoms, final String asaFilename) throws Exception {
		File asaFile = new File(asaFilename+".atm");
		// Only a missing file counts as no data. An existing empty file throws below, and the
		// caller logs it and uses null.
		if(!asaFile.exists()) return null;
		try(BufferedReader reader = new BufferedReader(new FileReader(asaFile))) {
			String line = null;
			line = reader.readLine();
			if(line == null) {
				reader.close();
				throw new IOException("Could not read file, BufferedReader returns null!");
			}
			// The first line is a header and is discarded.
			line = reader.readLine();
			double[] asa = new double[atoms.length];
			int index = 0;
			double acc;
			while(line != null && index < atoms.length) {
				if(line.equals("") || line.equals(NEWLINE)) {
					line = reader.readLine();
					continue;
				} else if(line.startsWith(" total")) { // skip "total" line and not read a atoms
					line = reader.readLine();
					continue;
				}
				// tries parse string to double from columns index 18
				try {
					// Takes everything from index 18 to the end of the line as the value.
					acc = Double.parseDouble(line.substring(18).trim());
				} catch (NullPointerException | NumberFormatException | IndexOutOfBoundsException ex) {
					logger.warn("Could not parse accessibility at line: "+line, ex);
					line = reader.readLine();
					index++;
					continue;
				}
				
				// Lines are matched to atoms purely by order, with no serial check. The file must
				// list atoms in the same order as the sorted array.
				asa[index] = acc;
				index++;
				line = reader.readLine();
			}
			// If no atom line was read, returns null, which the caller treats the same as a
			// missing file.
			return index == 0 ? null : asa;
		} catch (Exception ex) {
			throw ex;
		}
	}
}
