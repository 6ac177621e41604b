/*
 * Reads one structure's accessibility flat file into a set of Air descriptors and writes such a
 * set back in the same layout. read finds the file by PDB id and takes the number of ASA sets from
 * the header, which sizes every per-residue array. Each residue line becomes an Air holding
 * complex, isolation and IFR values, plus a relative accessibility and an IFR-to-isolation ratio
 * derived from them. Each "total" line becomes a chain or structure TOTAL_ASA descriptor. write
 * emits the header, the residue lines in Utils.sort order, a blank line and then the totals, which
 * read can parse again.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.core.types.AminoAcidType;
import br.brasanix.cnptia.cbi.sdl.core.types.NucleotideType;
import br.brasanix.cnptia.cbi.sdl.descriptors.air.Air;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.AbstractFlatFileDescriptorDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ChainDataDescriptor;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ChainDataDescriptorTypes;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.StructureDataDescriptor;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.StructureDataDescriptorTypes;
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

/**
 * Reads and writes Air accessibility descriptors from and into a flat file
 *
 */
public class AirFlatFileDataSource extends AbstractFlatFileDescriptorDataSource<Air> {

	static final Logger logger = LogManager.getLogger(AirFlatFileDataSource.class.getName());
	/**
	 * Shared by read, which searches for it, and write, which names the output file pdbCode plus
	 * this suffix.
	 */
	public static final String FILE_EXTENSION = ".air";

	public AirFlatFileDataSource(String descriptorDirectory) throws FileNotFoundException, NullPointerException {
		super(descriptorDirectory);
	}

	@Override
	public Descriptors<Air> read(Structure structure) throws Exception {
		String pdbCode = structure.getPdbId();
		List<File> files;
		try {
			files = Utils.getFiles(pdbCode, this.descriptorDirectory, FILE_EXTENSION);
		} catch (IOException ioe) {
			throw new IOException("Error listing file in descriptor's directory: " + this.descriptorDirectory.getAbsolutePath(), ioe);
		}
		if (files.isEmpty()) {
			FileNotFoundException notFound = new FileNotFoundException("No descriptor file found for this PDB: " + structure.getPdbId());
			throw notFound;
		}
		if (files.size() > 1) {
			logger.warn("More than one file found for this pdb. Total of " + files.size() + " files found. Using the first file in the list");
		}
		File descriptorFile = files.get(0);
		// An empty file is treated as "no descriptors" and yields null, not an exception.
		if (descriptorFile.length() == 0) {
			return null;
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(descriptorFile)))) {
			String line = null;
			line = reader.readLine();
			if (line == null) {
				IOException emptyFile = new IOException("Could not read file, BufferedReader returns null: " + descriptorFile.getAbsolutePath());
				reader.close();
				throw emptyFile;
			}
			Descriptors<Air> descriptors = new DescriptorsSet<>();			
			// The header has three leading columns (AA, C, #) and three per ASA set; with two sets
			// it has 9 tokens, so (9 - 3) / 3 = 2.
			int numberOfAsas = (line.split("\\s+").length - 3) / 3;
			line = reader.readLine(); //first line after the header
			while (line != null) {
				if (line.equals("") || line.equals(NEWLINE)) {
					line = reader.readLine();
					continue;
				}
				// Lines beginning with "total" hold summed areas; every other non-blank line is
				// one residue.
				if (!line.startsWith("total")) {
					String[] fields = line.split("\\s+");
					String name = fields[0];
					// The whole chain column is used as the chain ID.
					String chain = fields[1];
					int number = -1;
					String[] fullNumber;
					try {
						fullNumber = Utils.splitFullNumber(fields[2]);
						number = Integer.parseInt(fullNumber[0]);
					} catch (NumberFormatException nfe) {
						logger.warn("Can't parse residue number for: " + pdbCode + ". Line: " + line, nfe);
						line = reader.readLine();
						continue;
					}
					// Index 1 of the split number is used as the insertion code, and only its
					// first character is kept.
					Character iCode = fullNumber[1].charAt(0);
					IResidue residue;
					try {
						// A residue missing from the structure is logged and its line skipped, so
						// the file can list residues the structure lacks.
						residue = structure.getChain(chain).getResidue(number, iCode);
					} catch (StructureException se) {
						logger.warn(String.format("No residue found with number %d%c in %s:%s ", number, iCode, pdbCode, chain), se);
						line = reader.readLine();
						continue;
					}
					Air air = new Air(residue);
					double accC[] = new double[numberOfAsas];					
					double accI[] = new double[numberOfAsas];					
					double rsa[] = new double[numberOfAsas];
					double accIFR[]	= new double[numberOfAsas];					
					double bsa[] = new double[numberOfAsas];
					//each ASA set has three columns: complex, isolation and IFR
					for (int i = 3; i < fields.length; i++) {
						// The loop body advances i twice and the for header once more, so each
						// pass eats one triple: i = 3 gives index 0, and the next pass starts at i
						// = 6, giving index 1.
						int index = i / 3 - 1;
						double acc;
						try{
							acc = Double.parseDouble(fields[i]);							
						}catch(NumberFormatException nfe){
							// A bad value becomes 0.0 and the rest of the line is still used.
							acc = 0.0;
							logger.warn("Can't parse Acc. Complex for: " + pdbCode + ". Line: " + line, nfe);
						}
						accC[index] = acc;						
						i++;
						try{
							acc = Double.parseDouble(fields[i]);							
						}catch(NumberFormatException nfe){
							acc = 0.0;
							logger.warn("Can't parse Acc. Isolation for: " + pdbCode + ". Line: " + line, nfe);
						}
						accI[index] = acc;						
						i++;
						try{
							acc = Double.parseDouble(fields[i]);							
						}catch(NumberFormatException nfe){
							acc = 0.0;
							logger.warn("Can't parse Acc. IFR for: " + pdbCode + ". Line: " + line, nfe);
						}
						accIFR[index] = acc;						
						try{
							// The relative value is derived from the isolation column only, not
							// read from the file.
							acc = calcRelativeAccessibility(name, accI[index]);
						}catch(StructureException se){
							acc = 0.0;
							logger.warn("Can't calculate relative accessibility for " + pdbCode + " " + residue.toString(), se);
						}
						rsa[index] = acc;						
						// The ratio is left at its default 0.0 unless isolation is positive, which
						// avoids dividing by zero; IFR 30 and isolation 120 give 0.25.
						if(accI[index] > 0){
							bsa[index] = accIFR[index]/accI[index];
						}
					}
					air.setAccComplex(accC);
					air.setAccIsolation(accI);
					air.setAccIFR(accIFR);
					air.setAccRelative(rsa);
					air.setBsaRatio(bsa);
					descriptors.add(air);
				} else {
					//read total accessibility area of the chain and the complex
					String[] parts = line.split("=", 2);
					String[] nums = parts[1].trim().split("\\s+");
					// The chain ID is the last character before '='. "total accessible area chain
					// A=" gives "A". "total accessible area complex =" gives a space, which trims
					// to empty and marks the structure-wide total.
					String chainID = (parts[0].charAt(parts[0].length() - 1) + "").trim();
					double[] totalAsa = new double[nums.length];
					for (int i = 0; i < nums.length; i++) {
						try {
							// An unparsable total stays at the array default 0.0.
							totalAsa[i] = Double.parseDouble(nums[i]);
						} catch (NumberFormatException nfe) {
							logger.warn("Can't calculate parse total ASA " + pdbCode + " at line: " + line, nfe);
						}
					}

					if (chainID.isEmpty()) {
						StructureDataDescriptor desc = new StructureDataDescriptor();
						desc.addDescriptor(StructureDataDescriptorTypes.TOTAL_ASA, totalAsa);
						descriptors.setStructureDescriptor(desc);
					} else {
						ChainDataDescriptor desc = new ChainDataDescriptor(chainID);
						desc.addDescriptor(ChainDataDescriptorTypes.TOTAL_ASA, totalAsa);
						descriptors.addChainDescriptor(desc);
					}
				}
				line = reader.readLine();
			}
			if (descriptors.isEmpty()) {
				// Callers get null instead of an empty set when the set reports itself empty.
				return null;
			} else {
				return descriptors;
			}
		} catch (Exception ex) {
			// Every failure inside the reader, including the null first line above, is rethrown
			// wrapped with the file path.
			throw new Exception("Can't read descriptors from file: " + descriptorFile.getAbsolutePath(), ex);
		}
	}

	/**
	 * Divides the isolation accessibility by the maximum accessibility of the named amino acid or
	 * nucleotide and rounds the result to the inherited decimalPrecision. For example, 50 against
	 * a maximum of 200 gives 0.25. Names of neither kind, and non-positive maxima, give 0.
	 */
	private double calcRelativeAccessibility(String name, double accI) throws StructureException{
		double accByAA = 0;
		if (Utils.isAminoAcid(name)) {
			accByAA = AminoAcidType.getByName(name).getMaxAccessibility();
		} else if(Utils.isNucleotide(name)){
			accByAA = NucleotideType.getByName(name).getMaxAccessibility();
		}
		if (accByAA > 0) {
			return Utils.round((double)(accI / accByAA), decimalPrecision);
		}
		return 0;
	}

	@Override
	public boolean write(Descriptors<Air> descriptors) throws Exception {
		// Nothing is written for a null or empty set, and false reports that.
		if (descriptors == null || descriptors.isEmpty()) {
			return false;
		}
		// The PDB id and the number of ASA sets come from descriptors.getElement(); every element
		// is written with that one header.
		String pdbCode = descriptors.getElement().getPdbId();
		File file = new File(descriptorDirectory + File.separator + pdbCode + FILE_EXTENSION);
		// TRUNCATE_EXISTING replaces any earlier file for this PDB id.
		try (BufferedWriter bw = Files.newBufferedWriter(file.toPath(), Utils.getDefaultCharset(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
			int numberOfAsas = descriptors.getElement().getAccIsolation().length;
			// One triple is written first and then numberOfAsas - 1 more, so read recovers the
			// count from 3 + 3n tokens.
			bw.write("AA  C       #      ACC_c      ACC_i        IFR");
			for (int i = 1; i < numberOfAsas; i++) {
				bw.write("      ACC_c      ACC_i        IFR");
			}
			bw.newLine();			
			Air[] array = descriptors.toArray(new Air[descriptors.size()]);			
			// Utils.sort returns an index order; the array itself is read through it, not
			// reordered.
			Integer[] sortedIndices = Utils.sort(array);
			for(int i=0; i<sortedIndices.length; i++){
				Air air = array[sortedIndices[i]];
				IResidue r = air.getResidue();
				// The number is followed directly by the insertion code, so read gets both from
				// its third column through Utils.splitFullNumber.
				bw.write(String.format("%-3s %s %7d%c ", r.getName().trim(), r.getChainId(), r.getNumber(), r.getInsCode()));
				String aString = air.toString(false);
				bw.write(aString);
				bw.newLine();				
			}
			bw.newLine();
			// Totals are written only when both chain descriptors and a structure descriptor are
			// present.
			if (descriptors.getChainDescriptors() != null && descriptors.getStructureDescriptor() != null) {
				for (ChainDataDescriptor chDesc : descriptors.getChainDescriptors()) {
					if (chDesc.hasDescriptorOfType(ChainDataDescriptorTypes.TOTAL_ASA)) {
						double[] acc = (double[]) chDesc.getDescriptor(ChainDataDescriptorTypes.TOTAL_ASA);
						// The '=' right after the chain ID lets read take the ID as the last
						// character before it.
						bw.write(String.format(Utils.getLocale(), "total accessible area chain %s=%14.4f", chDesc.getChainID(), acc[0]));
						for (int i = 1; i < acc.length; i++) {
							bw.write(String.format(Utils.getLocale(), " %14.4f", acc[i]));
						}
						bw.newLine();
					}
				}
				StructureDataDescriptor struc = descriptors.getStructureDescriptor();
				if (struc.hasDescriptorOfType(StructureDataDescriptorTypes.TOTAL_ASA)) {
					double[] acc = (double[]) struc.getDescriptor(StructureDataDescriptorTypes.TOTAL_ASA);
					// The space before '=' makes read find an empty chain ID and store these
					// numbers as the structure total.
					bw.write(String.format(Utils.getLocale(), "total accessible area complex =%14.4f", acc[0]));
					for (int i = 1; i < acc.length; i++) {
						bw.write(String.format(Utils.getLocale(), " %14.4f", acc[i]));
					}					
				}
			}
		} catch (IOException ex) {
			throw new IOException("Could not write descriptors to: " + file.getAbsolutePath(), ex);
		}
		return true;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected Class<Air> getDescriptorClass() {
		// Lets the base class know the concrete descriptor type.
		return Air.class;
	}
}
