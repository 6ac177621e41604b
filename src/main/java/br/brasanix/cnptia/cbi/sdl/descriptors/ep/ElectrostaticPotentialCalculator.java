/*
 * Computes per-residue electrostatic potential descriptors for each chain of a structure by
 * running two external programs on temporary files. For every chain, calculate writes the chain's
 * atom records to their own file and runs the hydrogen-adding program (addHydrogens). It then
 * rewrites that file with charge-group residue names (preparePDB) and runs the potential solver
 * twice. The first solver run (generateAEP) yields per-atom potentials, plus each residue's mean,
 * largest-magnitude and LHA-atom values. The second run (generateSEP) reads the saved charges back
 * and adds a per-residue surface mean to the same descriptors, so the steps must run in that
 * order.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.ep;

import br.brasanix.cnptia.cbi.sdl.core.AminoAcid;
import br.brasanix.cnptia.cbi.sdl.core.Chain;
import br.brasanix.cnptia.cbi.sdl.core.FileConvert;
import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.PDBIO;
import br.brasanix.cnptia.cbi.sdl.core.SSBond;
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.biojava.nbio.structure.StructureException;

/**
 * Holds only the immutable executable and data-file paths set at construction, so one instance can
 * serve several calculate calls; each call works in its own temporary directory.
 */
public class ElectrostaticPotentialCalculator implements DescriptorCalculator<ElectrostaticPotential> {

	static final Logger logger = LogManager.getLogger(ElectrostaticPotentialCalculator.class.getName());

	/**
	 * Parameter template for the first solver run; the %pdbCode, %radiiFile and %chargeFile
	 * placeholders are replaced before writing. It names the .frc output read by generateAEP and
	 * the .chrg output that POTENTIAL_PARAMS reads back in.
	 */
	private static final String CHARGE_POTENTIAL_PARAMS = 
			"!fort.10\n" +
					"perfil=80\n" + 
					"scale=2.5\n" +
					"in(pdb,file=\"%pdbCode\")\n" +
					"in(siz,file=\"%radiiFile\")\n" +
					"in(crg,file=\"%chargeFile\")\n" + 
					"in(frc,frm=SELF)\n" +
					"out(frc,file=\"%pdbCode.frc\")\n" +
					"out(scrg,frm=PDB,file=\"%pdbCode.chrg\")\n" +
					"atompotdist=0.6\n" +
					"site(a,q,p,atpo)\n" +
					"indi=2.0\n" +
					"exdi=80.0\n" +
					"prbrad=1.4\n" +
					"ionrad=2.0\n" +
					"salt=0.0000\n" +
					"bndcon=4\n" +
					"linit=500\n" +
					"maxc=.0002";

	/**
	 * Parameter template for the second solver run; it reads the %pdbCode.chrg file left by the
	 * first run and writes %pdbCode.pot, which generateSEP parses.
	 */
	private static final String POTENTIAL_PARAMS =
			"!fort.10.1\n" +
					"perfil=80\n" +
					"scale=2.5\n" +
					"in(pdb,file=\"%pdbCode\")\n" +
					"in(siz,file=\"%radiiFile\")\n" +
					"in(crg,file=\"%chargeFile\")\n" + 
					"in(frc,file=\"%pdbCode.chrg\")\n" +
					"out(frc,file=\"%pdbCode.pot\")\n" +					
					"site(a,x,p)\n" + 
					"indi=2.0\n" +
					"exdi=80.0\n" +
					"prbrad=1.4\n" +
					"ionrad=2.0\n" +
					"salt=0.0000\n" +
					"bndcon=4\n" +
					"linit=500\n" +
					"maxc=.0002";

	/**
	 * Path to the solver executable, run with a parameter file as its only argument.
	 */
	private final String delphiPath ;
	/**
	 * Path to the hydrogen-adding executable, whose standard output becomes the protonated PDB
	 * file.
	 */
	private final String reducePath;
	private final String radiiFilePath ;
	private final String chargeFilePath;
	private final String reduceDictionary;

	/**
	 * Construction fails with FileNotFoundException as soon as any of the five paths is null or
	 * absent on disk, checked in the order below.
	 */
	public ElectrostaticPotentialCalculator(String delphiPath, String reducePath, String radiiFilePath, String chargeFilePath, String dictionaryPath) throws IOException {
		this.delphiPath = delphiPath;
		this.reducePath = reducePath;
		this.reduceDictionary  = dictionaryPath;

		if ( (delphiPath == null || !(new File(delphiPath)).exists() )) {
			throw  new FileNotFoundException("Delphi path is null or not exist: "+delphiPath);
		}
		if ( (reducePath == null || !(new File(reducePath)).exists() )) {
			throw  new FileNotFoundException("Reduce path is null or not exist: "+reducePath);
		}
		if ( (radiiFilePath == null || !(new File(radiiFilePath)).exists() )) {
			throw  new FileNotFoundException("Delphi radii file path is null or not exist: "+radiiFilePath);
		}
		if ( (chargeFilePath == null || !(new File(chargeFilePath)).exists() )) {
			throw  new FileNotFoundException("Delphi charge file path is null or not exist: "+chargeFilePath);
		}
		if ( (dictionaryPath == null || !(new File(dictionaryPath)).exists() )) {
			throw  new FileNotFoundException("Reduce dictionary file path is null or not exist: "+dictionaryPath);
		}

		this.chargeFilePath = chargeFilePath;
		this.radiiFilePath = radiiFilePath;
	}

	/**
	 * A chain that fails at any step is logged and left out, so the result may hold fewer chains
	 * than the file. Only failures outside the per-chain loop reach the caller.
	 */
	@Override
	public Descriptors<ElectrostaticPotential> calculate(Structure structure, DescriptorProvider provider) throws Exception {
		File pdbFile = new File( structure.getPdbFilename() );
		// The code is the file name up to its last dot, e.g. 1abc.pdb gives 1abc; a name without a
		// dot makes substring throw.
		String pdbCode = pdbFile.getName().substring(0, pdbFile.getName().lastIndexOf('.'));
		// Splits the PDB file into one text block per chain using ATOM, ENDMDL and TER line
		// patterns; empty blocks are skipped below.
		List<String> chains = Grep.split(pdbFile, "^ATOM\\s+\\d+\\s+\\w+\\s+\\w+\\s+", "^ENDMDL", "^TER");

		Descriptors<ElectrostaticPotential> descriptors = new DescriptorsSet<>();

		// nanoTime keeps concurrent or repeated calls from sharing a directory. If mkdir fails,
		// only an error is logged, and the chain file writes that follow then fail and skip each
		// chain.
		File temporaryDir = new File(tmpDir + File.separator + "ep_" + System.nanoTime());
		if (!temporaryDir.mkdir()) {
			logger.error("Cannot create EP temporary directory: " + temporaryDir.getAbsolutePath());
		}

		try {
			Descriptors<ElectrostaticPotential> descriptorsChain;
			for (String chainStr : chains) {
				if (chainStr.length() > 0) {
					// Index 21 is column 22 of the first ATOM record, the chain identifier in the
					// fixed-column PDB format. The chain file is named code plus that letter, e.g.
					// 1abcA.pdb.
					String chainID = chainStr.charAt(21) + "";
					/*Writes the chain to its own PDB file*/
					File file = new File(temporaryDir + File.separator + pdbCode + chainID + ".pdb");
					try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)))) {
						bw.write(chainStr);
					} catch (Exception e) {
						logger.error("Can't generate isolation file for " + pdbCode + chainID, e);
						continue;
					}
					File protonatedPdb = null;
					try {
						protonatedPdb = addHydrogens(file, temporaryDir);
						preparePDB(structure, protonatedPdb, chainID);
						// generateAEP builds the descriptor set, and generateSEP only fills the
						// surface value of those same objects, so the surface run must follow.
						descriptorsChain = generateAEP(structure.getChain(chainID), protonatedPdb);
						generateSEP(descriptorsChain, structure.getChain(chainID), protonatedPdb);
						descriptors.addAll(descriptorsChain);
					} catch (Exception e) {
						logger.error("", e);
					}
				}
			}
			return descriptors;
		} catch (Exception e) {
			throw e;
		} finally {
			// Removes the whole temporary directory, with the chain, protonated, parameter and
			// solver output files, whether the loop returns or throws.
			FileUtils.deleteQuietly(temporaryDir);
		}
	}

	/**
	 * Calculate the EP on the Structure surface and stores it in the given descriptors.
	 *
	 * @param descriptors
	 * @param chain
	 * @param protonatedPdb
	 * @throws Exception
	 */
	private void generateSEP(Descriptors<ElectrostaticPotential> descriptors, Chain chain, File protonatedPdb) throws Exception {

		/*Generate param files*/ 
		String pdbCode = protonatedPdb.getParent() + File.separator + protonatedPdb.getName();
		// pdbCode here is the protonated file's full path, so the solver's .pot output lands
		// beside it, where potentialFile below looks for it.
		String paramFileContent = POTENTIAL_PARAMS.replaceAll("%pdbCode", pdbCode)
		.replaceAll("%chargeFile", new File(chargeFilePath).getAbsolutePath())
		.replaceAll("%radiiFile", new File(radiiFilePath).getAbsolutePath());
		// The .fort101 suffix keeps this parameter file apart from the .fort10 file that
		// generateAEP writes for the same chain.
		File paramFile = new File( protonatedPdb.getAbsolutePath() + ".fort101");
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(paramFile))){
			bw.write(paramFileContent);
		} catch (IOException e) {
			// If the parameter file cannot be written, the error is passed to the caller.
			throw e;
		}

		/* Call delphi with params file*/
		String[] cmdArray = {(new File(delphiPath)).getAbsolutePath(), paramFile.getAbsolutePath()};
		int exitCode = -1;
		try {
			// A nonzero exit code, including the default -1 if no code is set, aborts this chain
			// with ExecutionException.
			exitCode = Utils.callWithTimeout(cmdArray, 8L);
		} catch (Exception e) {
			throw e;
		}

		//FIXME: Check timeout status. Rerun with more time?
		if (exitCode != 0) throw new ExecutionException(String.format("Error to calculate Electrostatic Potential for %s. Program return with code: %d", protonatedPdb.getAbsolutePath(), exitCode), null);

		/*Reads potencial file*/
		File potentialFile = new File(pdbCode + ".pot");
		// The per-atom potentials are averaged into one value per residue and stored on the
		// descriptors built by generateAEP.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(potentialFile)))) {
			String line = null, columns[];
			if( (line = reader.readLine()) == null){
				throw new IOException("Could not read file, BufferedReader returns null!");
			}

			Map<IResidue, double[]> map = new HashMap<>(descriptors.size());
			// Advances until start atom section
			while( !line.matches("^ATOM.*") ) {
				line = reader.readLine();
			}
			// Skips the header line that matched ATOM, so parsing starts at the first data line.
			line = reader.readLine();

			double potential;
			IResidue residue;
			double[] potentials;
			int resNumber;
			char insCode;

			while (line != null) {
				try {
					// Lines are split on whitespace. Column 2 is the residue number, the last
					// column is the potential, and an eight-column line carries an insertion code
					// in column 3.
					columns = line.split("\\s+");
					insCode = (char) 32; //Space (' ')
					try {
						resNumber = Integer.parseInt( columns[2].trim() );
						if (columns.length == 8)
							/*Residue with insertion code string tokenize a extra column for residue numbers*/
							insCode = columns[3].charAt(0);
					} catch (NumberFormatException nfe) {
						// Short non-data lines such as trailers fail to parse and are skipped
						// silently; a warning is logged only for full 80-character lines.
						if (line.length() == 80) {
							logger.warn("Could not parse residue number at line: " + line, nfe);
						}
						line = reader.readLine();
						continue;
					}
					potential = Double.parseDouble( columns[columns.length-1] );
					residue = chain.getResidue(resNumber, insCode);

					// potentials[0] is the running sum and potentials[1] the atom count. For atoms
					// at 1.5 and -0.5, the residue gets the sum 1.0 over count 2, a mean of 0.5.
					if ( (potentials = map.get(residue)) == null ) {
						// potentials[0] -> EP value
						// potentials[1] -> Atoms count used to calculate residue EP mean
						potentials = new double[] { 0, 0 };
						map.put(residue, potentials);
					}
					potentials[0] += potential;
					potentials[1] += 1;
				} catch (Exception e) {
					if (line.length() == 80) {
						logger.warn("Could not read potential for atom at line:" + line, e);
					}
				}
				line = reader.readLine();
			}

			// Residue keys come from the same chain that generateAEP used, so each descriptor
			// finds its own sums. Residues with no parsed atom get 0.0 rather than staying unset.
			for (ElectrostaticPotential ep : descriptors) {
				potentials = map.get(ep.getResidue());
				if (potentials != null && potentials[1] > 0) {
					ep.setEpAtSurface(potentials[0] / potentials[1]);
				} else {
					ep.setEpAtSurface(0.0);
				}
			}
		} catch (Exception e) {
			throw e; }
	}

	/**
	 * Calculate the EP on the Absolute surface and returns it as Descriptors object.
	 * 
	 * @param chain
	 * @param protonatedPdb
	 * @return
	 */
	private Descriptors<ElectrostaticPotential> generateAEP(Chain chain, File protonatedPdb) throws Exception {
		/*Generate param files*/ 
		String pdbCode = protonatedPdb.getParent() + File.separator + protonatedPdb.getName();
		// Fills the first template with the protonated file's path and absolute paths to the
		// charge and radii files, and writes it to a .fort10 file beside the protonated PDB.
		String paramFileContent = CHARGE_POTENTIAL_PARAMS.replaceAll("%pdbCode", pdbCode).replaceAll("%chargeFile", new File(chargeFilePath).getAbsolutePath()).replaceAll("%radiiFile", new File(radiiFilePath).getAbsolutePath());

		File paramFile = new File( protonatedPdb.getAbsolutePath() + ".fort10");
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(paramFile))){
			bw.write(paramFileContent);
		} catch (IOException e) {
			throw e;
		}
		/* Call delphi with params file*/
		String[] cmdArray = {(new File(delphiPath)).getAbsolutePath(), paramFile.getAbsolutePath()};
		int exitCode = -1;
		try {
			exitCode = Utils.callWithTimeout(cmdArray, 8L);
		} catch (Exception e) {
			throw e;	
		}

		//FIXME: Check timeout status. Rerun with more time?
		if (exitCode != 0) throw new ExecutionException( String.format("Error to calculate Electrostatic Potential for %s. Program return with code: %d", protonatedPdb.getAbsolutePath(), exitCode), null);

		/*Reads force file*/
		File frcFile = new File(pdbCode + ".frc");
		// The .frc file is read in fixed columns. Characters 0-3 hold the atom name, 11-14 the
		// residue number, 15 the insertion code, and 41 to the end the potential.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(frcFile)))) {
			String line = null, atomName;
			if( (line = reader.readLine()) == null){
				throw new IOException("Could not read file, BufferedReader returns null!");
			}
			// Advances until start atom section
			while( !line.matches("^\\s*ATOM.*") ) {
				line = reader.readLine(); }
			// The line after the ATOM header is the first data line. The first descriptor is built
			// from it before the loop, so a file with no data line fails here.
			line = reader.readLine();

			double avg, absolute, potential;
			Descriptors<ElectrostaticPotential> descritors = new DescriptorsSet<>( chain.getResidues().size() );
			ElectrostaticPotential ep;
			IResidue residue;
			int resNumber;
			char insCode;

			//Try to initialize using actual Residue
			ep = null;
			// Sets up the first residue's descriptor; the loop below reads this same line again
			// and records its atom.
			resNumber = Integer.parseInt( line.substring(11, 15).trim() );
			insCode = line.charAt(15);
			residue = chain.getResidue(resNumber, insCode);
			ep = new ElectrostaticPotential(residue);
			avg = absolute = 0;

			while (line != null) {
				atomName = line.substring(0, 4).trim();

				insCode = line.charAt(15);
				try {
					resNumber = Integer.parseInt( line.substring(11, 15).trim() );
				} catch (NumberFormatException nfe) {
					if (line.length() == 80) {
						logger.warn("Could not parse residue number for " + pdbCode + " at line: " + line, nfe);
					}
					line = reader.readLine();
					continue;
				}
				try {
					residue = chain.getResidue(resNumber, insCode);
				} catch (StructureException se) {
					logger.error("Residue not found for " + pdbCode, se);
					line = reader.readLine();
					continue;
				}
				try {
					// An unparseable potential counts as 0.0 so the atom still adds to its residue
					// instead of dropping it.
					potential = Double.parseDouble( line.substring(41).trim() );
				} catch (NumberFormatException nfe) {
					potential = 0;
					logger.warn("Could not parse potential (set to 0.0) for " + pdbCode + " at line: " + line, nfe);
				}

				// Lines come grouped by residue, so a change of residue closes the previous
				// descriptor. A residue appearing in two separate runs would produce two
				// descriptors.
				if( !ep.getResidue().equals(residue) ){
					// The mean divides by all atoms the residue holds in the chain, not only those
					// read. Three atoms at 1.0, -3.0 and 2.0 give sum 0.0 over 3, a mean of 0.0.
					avg /= ep.getResidue().getAtoms().size();
					ep.setEpAbsolute(absolute);
					ep.setEpAverage(avg);
					IAtom lha = null;
					try {
						lha = ((AminoAcid)ep.getResidue()).getLHA();
					} catch (Exception e) {
						logger.warn("Could not find LHA atom for: " + ep.getResidue().toString(), e);
					}
					if (lha != null) {
						double atomEP = ep.getEP( lha.getName() );
						ep.setEpAtLHA( atomEP );
					}
					descritors.add(ep);

					ep = new ElectrostaticPotential(residue);
					avg = 0.0;
					// A new residue's running maximum starts at its first line's potential; the
					// very first residue starts at 0 instead.
					absolute = potential;
				}
				// Atoms the chain's residue lacks, such as added hydrogens, are not stored and
				// count toward neither the mean nor the maximum magnitude.
				if( ep.getResidue().hasAtom(atomName) ){
					ep.setEP(atomName, potential);
					avg += potential;

					// Keeps the signed value with the largest magnitude; for 1.0, -3.0 and 2.0 the
					// absolute EP is -3.0.
					if ( Math.abs(potential) > Math.abs(absolute)) {
						absolute =  potential;
					}
				}
				line = reader.readLine();
			}

			// Closes the last residue the same way, since no later residue change does it inside
			// the loop.
			if(ep != null){
				avg /= ep.getResidue().getAtoms().size();
				ep.setEpAbsolute(absolute);
				ep.setEpAverage(avg);
				try {
					IAtom lha = ((AminoAcid)ep.getResidue()).getLHA();
					ep.setEpAtLHA( ep.getEP( lha.getName() ) );
				} catch (Exception e) {
					logger.warn("Could not find LHA atom for: " + ep.getResidue().toString(), e);
				}
				descritors.add(ep);
			}

			return descritors;
		} catch (Exception e) {
			throw e;
		}
	}

	/**To calculete de end group terms*/
	private void preparePDB(Structure structure, File protonatedPdb, String chainID) throws Exception{
		// Edits the residue and atom names of the protonated copy in memory and overwrites that
		// same file, so the solver reads the adjusted names.
		Structure protStructure = PDBIO.read(protonatedPdb, 0);
		//assign Cysteine chargeType
		for (SSBond ssbond : structure.getSSBonds()) {
			// Only disulfide bonds touching this chain are applied; both cysteines are renamed
			// CSS, and a bond whose residues are absent is skipped.
			if (chainID.equals(ssbond.getChainID1()) || chainID.equals(ssbond.getChainID2())) {
				try {
					IResidue cys1 = protStructure.getChain(ssbond.getChainID1()).getResidue(ssbond.getResnum1(), ssbond.getInsCode1());
					IResidue cys2 = protStructure.getChain(ssbond.getChainID2()).getResidue(ssbond.getResnum2(), ssbond.getInsCode2());
					cys1.setPDBName("CSS");
					cys2.setPDBName("CSS");
				} catch (Exception e) {
					//Bond residues not found, skipped
				}
			}
		}

		//Assign terminal charges to terminal residues, detect gaps
		Set<IResidue> NGaps = new HashSet<>();
		Set<IResidue> chargedNGaps = new HashSet<>();
		Set<IResidue> chargedCGaps = new HashSet<>();

		Chain protChain = protStructure.getChain(chainID);
		// The gap test below compares each residue with the previous one, so residues must be in
		// order first.
		Collections.sort(protChain.getResidues());

		IResidue prevResidue = null;
		for (IResidue residue : protChain.getResidues()) {
			//Change HIS to HIA
			if (residue.getPDBName().equals("HIS")) {
				residue.setPDBName("HIA");
			}
			// A jump of more than one residue number is a gap. If the residue before it has an OXT
			// or O2 atom, both sides are treated as charged ends; otherwise only the residue after
			// the gap is marked.
			if (prevResidue != null && residue.getNumber() - prevResidue.getNumber() > 1) {
				//Gap after a charged C-terminal
				if ((prevResidue.getAtom("OXT") != null) || (prevResidue.getAtom("O2") != null)) {
					chargedCGaps.add(prevResidue);
					chargedNGaps.add(residue);
				} else {
					NGaps.add(residue);
				}
			}
			prevResidue = residue;
		}

	    // The terminal residues are taken out of the residue list before the middle atoms are
	    // collected. A chain with a single residue empties the list, and the second remove throws,
	    // so calculate drops that chain.
	    IResidue nterminal = protChain.getResidues().remove(0);
	    IResidue cterminal = protChain.getResidues().remove(protChain.getResidues().size()-1);
	    String originalResName = nterminal.getName();

	    String nterminalStr = "";
	    String cterminalStr = "";
	    String pdbStr = "";
	    // N-terminal backbone atoms (N, CA and the amino hydrogens) are written under PR+ for
	    // proline and BK+ otherwise; its other atoms keep the residue name.
	    boolean isProline = originalResName.equals("PRO");
	    int serial = 1;
	    //Generate N-terminal part
	    for (IAtom atom : nterminal.getAtoms()) {
	    	String name = atom.getName();
	    	// Serial numbers restart at 1 and run on through the N-terminal, middle and C-terminal
	    	// sections, so the rewritten file numbers atoms consecutively.
	    	atom.setAtomSerial(serial);
	      
	    	// The residue name is set before each atom is converted, so each atom line carries the
	    	// name chosen for that atom.
	    	if (name.equals("N") || name.equals("CA") || name.equals("H1") || 
	          name.equals("H2") || name.equals("H3") || name.equals("1H") || 
	          name.equals("2H") || name.equals("3H")) {
	    		if (isProline) {
	    			nterminal.setPDBName("PR+");
	    		} else {
	    			nterminal.setPDBName("BK+");
	    		}
	    		nterminalStr += FileConvert.toPDB(atom);
	    	} else {
	    		nterminal.setPDBName(originalResName);
	    		nterminalStr += FileConvert.toPDB(atom);
	    	}
	    	serial++;
	    }

	    //Generate middle residues part
	    IAtom atoms[] = protChain.getAtoms(false, true);
	    Arrays.sort(atoms);
	   
	    for (int i=0; i<atoms.length;i++) {
	    	IResidue residue = atoms[i].getResidue();
	    	atoms[i].setAtomSerial(serial);
	    	serial++;
	    	String name = atoms[i].getName();
	    	originalResName = residue.getPDBName();
	    	// Non-carboxyl atoms keep their residue name, except that an N after a gap is renamed
	    	// N+1 (after a charged end) or N0 (other gaps). C, O, O1, O2 and OXT atoms of a
	    	// residue before a charged gap are written as BK-.
	    	if (!name.equals("C") && !name.equals("O") && !name.equals("O1") && !name.equals("O2") && !name.equals("OXT")) {
	    		if (name.equals("N")) {
	    			if (chargedNGaps.contains(residue)) { 
	    				atoms[i].setName("N+1");
	    			} else if (NGaps.contains(residue)) {
	    				atoms[i].setName("N0");
	    			}
	    		}
	    	} else if (chargedCGaps.contains(residue)) {
	    		residue.setPDBName("BK-");
	    	}
	    	pdbStr += FileConvert.toPDB(atoms[i]);
	    	// Restores the residue name after each atom so a BK- set for one carboxyl atom does
	    	// not leak into the next atom of the same residue.
	    	residue.setPDBName(originalResName);
	    }

	    //Generate C-terminal part
	    originalResName = cterminal.getName();
	    isProline = originalResName.equals("PRO");
	  
	    for (IAtom atom : cterminal.getAtoms()) {
	    	String name = atom.getName();
	    	atom.setAtomSerial(serial);
	    	// Carboxyl atoms of the last residue are written as BK-, and the rest keep the
	    	// original name.
	    	if (name.equals("OXT") || name.equals("O") || name.equals("C") || name.equals("O1") || name.equals("O2")) {
	    		cterminal.setPDBName("BK-");
	    		cterminalStr += FileConvert.toPDB(atom);
	    	} else {
	    		cterminal.setPDBName(originalResName);
	    		cterminalStr += FileConvert.toPDB(atom);
	    	}
	    	serial++;
	    }

	    // Sections are written N-terminal, middle, then C-terminal, replacing the file the
	    // hydrogen-adding program produced.
	    try (BufferedWriter bw = new BufferedWriter(new FileWriter(protonatedPdb))) {
	    	bw.write(nterminalStr);
	    	bw.write(pdbStr);
	    	bw.write(cterminalStr);
	    } catch (IOException e) {
	      throw e;
	    }
	}

	/**
	 * Call the Reduce software to create a temporary PDB with hydrogen atoms.
	 * 
	 * @param pdbFile
	 * @param temporaryDir 
	 * @return
	 * @throws Exception 
	 */
	private File addHydrogens(File pdbFile, File temporaryDir) throws Exception{
		// The output goes to the chain file's name plus .prot in the same temporary directory, so
		// later parameter and solver files are named from it.
		File protonatedPdb = new File(temporaryDir  + File.separator + pdbFile.getName() + ".prot");

		File reduceFile = new File(reducePath);
		File dictionaryFile = new File(reduceDictionary);

		// Arguments are passed as an array, so paths with spaces stay single arguments; the
		// dictionary file is given after -DB and the input PDB comes last.
		String[] cmdArray = {reduceFile.getAbsolutePath(), "-HIS", "-NOADJust", "-Quiet", "-DB", dictionaryFile.getAbsolutePath(), pdbFile.getAbsolutePath()};
		int exitCode = -1;
		try {
			// The program's standard output is written through the FileWriter into the .prot file,
			// which becomes the input of preparePDB.
			exitCode = Utils.callWithTimeout(cmdArray, null, 8L, new FileWriter(protonatedPdb));
		} catch (Exception e) {
			throw e;
		}

		//FIXME: Check timeout status. Rerun with more time?
		if (exitCode != 0) throw new ExecutionException(String.format("Error to Adding Hydrogen to %s. Program return with code: %d", pdbFile.getAbsolutePath(), exitCode), null);

		return protonatedPdb;
	}

}
