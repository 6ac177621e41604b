/*
 * Reads and writes hydrophobic patch descriptors as one flat file per chain, named from the PDB
 * code, the chain ID and the .hbp extension. read walks each file line by line. A patch header
 * sets the current patch ID and appends the patch's total area, and each later atom line becomes a
 * HydrophobicPatch under that ID. The areas end up as a per-chain array in a ChainDataDescriptor.
 * write sorts the descriptors, opens a file per chain and emits a header per patch ID, taking each
 * area from that array by the patch's position within its chain, the same order read stored them
 * in.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles;

import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.hydropatches.HydrophobicPatch;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.AbstractFlatFileDescriptorDataSource;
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
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.biojava.nbio.structure.StructureException;

public class HydrophobicPatchFlatFileDataSource extends AbstractFlatFileDescriptorDataSource<HydrophobicPatch> {

	static final Logger logger = LogManager.getLogger(HydrophobicPatchFlatFileDataSource.class.getName());
	private final static String FILE_EXTENSION = ".hbp";

	public HydrophobicPatchFlatFileDataSource(String descriptorDirectory) throws FileNotFoundException, NullPointerException {
		super(descriptorDirectory);
	}

	@Override
	public Descriptors<HydrophobicPatch> read(Structure structure) throws Exception {

		String pdbCode = structure.getPdbId();

		List<File> files;
		try {
			files = Utils.getFiles(pdbCode, descriptorDirectory, FILE_EXTENSION);
		} catch (IOException ex) {
			throw new IOException("Error listing file in descriptor's directory: "
					+ descriptorDirectory.getAbsolutePath(), ex);
		}
		if (files.isEmpty()) {
			throw new FileNotFoundException("No descriptor file found for this PDB: " + structure.getPdbId());
		}
		// Having more files than chains is only reported; every file is still read.
		if (files.size() > structure.getChains().size()) {
			System.err.println("The number of files found is greater than the number of chains in this pdb. "
					+ "Total of " + files.size() + " files found.");
		}

		Descriptors<HydrophobicPatch> descriptors = new DescriptorsSet<>();
		for (File evFile : files) {

			// The chain ID is the part of the name between the first four characters and the
			// extension, so 1abcA.hbp gives A. This matches the names write builds only when the
			// PDB code has four characters.
			String chainID = evFile.getName().substring(4, evFile.getName().lastIndexOf('.'));

			// Each file has its own try. A failure, including a short atom line, ends only this
			// file: descriptors it already added stay, and the next file is still read.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(evFile)))){

				String line = null;
				line = reader.readLine();

				if (line == null) {
					throw new IOException("Could not read file, BufferedReader returns null!");
				}

				int patchID = -1;
				List<Double> patchesArea = new ArrayList<>();
				while (line != null) {
					if (line.equals("") || line.equals(NEWLINE)) {
						line = reader.readLine();
						continue;
					}
					if (line.startsWith("Hydrophobic")) {
						// For a header as write produces it, such as Hydrophobic Patch: 3 - Total
						// area: 120.5, the split yields Hydrophobic Patch, 3, Total area and
						// 120.5. The ID is therefore field 1 and the area field 3.
						String[] fields = line.split(":\\s+|\\s*-\\s*");
						try{
							patchID = Integer.parseInt(fields[1]);
						}catch(NumberFormatException ex){
							logger.warn("Can't parse patch ID for +"+ pdbCode + " at line:\n" + line, ex);
							// An unreadable ID falls back to one more than the previous ID, or 0
							// before any header.
							patchID = patchID + 1;
						}
						double patchArea;
						try{
							patchArea = Double.parseDouble(fields[3]);
						}catch(NumberFormatException ex){
							logger.warn("Can't parse patch area for +"+ pdbCode + " at line:\n" + line, ex);
							patchArea = 0.0;
						}
						// Areas are kept in header order, and write looks them up by each patch's
						// position within its chain, so the two agree whatever the IDs are.
						patchesArea.add(patchArea);
					} else {
						// Atom lines hold, in order, the residue name, the residue number with any
						// insertion code, the atom name, the serial and the area, which are the
						// columns toString writes.
						String[] fields = line.split("\\s+");
						int number = -1;
						String[] fullNumber;
						try{							
							fullNumber = Utils.splitFullNumber(fields[1]);
							number = Integer.parseInt(fullNumber[0]);
						}catch(NumberFormatException ex){
							logger.warn("Can't parse residue number of " + pdbCode
									+ " at line: " + line, ex);
							line = reader.readLine();
							continue;	
						}						

						Character iCode = fullNumber[1].charAt(0);
						String atomName = fields[2].trim();
						IResidue residue;
						try{
							residue = structure.getChain(chainID).getResidue(number, iCode);
						}catch(StructureException ex){
							logger.warn(String.format("Can't find residue number %d%c of %s%s at line %s.",
									number, iCode, pdbCode, chainID, line), ex);
							line = reader.readLine();
							continue;
						}
						
						// A residue or atom missing from the structure drops only this line, with
						// a warning.
						IAtom atom = residue.getAtom(atomName);
						if (atom == null) {
							logger.warn(String.format("Can't find atom %s in %s %s", atomName, pdbCode, residue.toString()));
							line = reader.readLine();
							continue;
						}
						double area;
						try{									
							area = Double.parseDouble(fields[4]);
						}catch(NullPointerException | NumberFormatException ex){
							logger.warn("Can't parse atom area for " + pdbCode
									+ " at line:\n" + line, ex);
							line = reader.readLine();
							continue;	
						}

						HydrophobicPatch patch = new HydrophobicPatch(atom, patchID, area);

						descriptors.add(patch);
					}

					line = reader.readLine();
				}

				double[] patchesAreaArr = new double[patchesArea.size()];

				for (int i = 0; i < patchesArea.size(); i++) {
					patchesAreaArr[i] = patchesArea.get(i);
				}
				
				ChainDataDescriptor chainDesc = new ChainDataDescriptor(chainID);
				chainDesc.addDescriptor(ChainDataDescriptorTypes.HYDRO_PATCH_AREA, patchesAreaArr);
				descriptors.addChainDescriptor(chainDesc);

			} catch (Exception ex) {
				logger.error("Can't read hydro-patches from file: " + evFile.getAbsolutePath(), ex);
			}
		}
		
		// When no atom descriptor was added, null is returned in place of an empty set.
		if(descriptors.isEmpty()){
			return null;
		}

		return descriptors;

	}

	@Override
	public boolean write(Descriptors<HydrophobicPatch> descriptors) throws IOException, NullPointerException, IllegalArgumentException {
		if(descriptors == null || descriptors.isEmpty()){
			return false;
		}
		String pdbCode = descriptors.getElement().getPdbId();
		List<HydrophobicPatch> list = new ArrayList<>(descriptors);
		// The loop relies on the sort keeping each chain's atoms, and each patch's atoms,
		// together. A chain seen again later would reopen and truncate its file, and a repeated
		// patch ID would get a second header.
		Collections.sort(list);

		BufferedWriter bw = null;
		String currentChain = null;
		int currentPatchId = -1;
		int patchIndex = -1;
		double patchArea = 0.0;
		try {

			for(HydrophobicPatch hbp: list){
				String chainId = hbp.getAtom().getResidue().getChainId();
				int patchId = hbp.getPatchID();
				boolean newChain = !chainId.equals(currentChain);
				if(newChain){
					if(bw != null){
						bw.close();
					}
					// The file is created or truncated, so an existing file for this chain is
					// overwritten.
					File file = new File(descriptorDirectory + File.separator + pdbCode + chainId + FILE_EXTENSION);
					bw = Files.newBufferedWriter(file.toPath(), Utils.getDefaultCharset(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
				}

				// Each chain file starts a new patch header, and each patch gets its own area
				if(newChain || patchId != currentPatchId){
					ChainDataDescriptor chainDesc = descriptors.getChainDescriptor(chainId);
					// The index restarts at 0 for each chain and rises by one per new patch ID.
					// For patch IDs 1, 1, 4 in one chain, patch 1 uses areas[0] and patch 4 uses
					// areas[1].
					patchIndex = newChain ? 0 : patchIndex + 1;
					patchArea = 0.0;
					// Without a chain descriptor, an area array, or an entry at this index, the
					// header shows an area of 0.0.
					if(chainDesc != null && chainDesc.getDescriptor(ChainDataDescriptorTypes.HYDRO_PATCH_AREA) != null){
						double[] patchesArea = chainDesc.getDescriptor(ChainDataDescriptorTypes.HYDRO_PATCH_AREA, double[].class);
						// The patch's position within its chain is the index into the chain's area array.
						if(patchIndex < patchesArea.length){
							patchArea = patchesArea[patchIndex];
						}
					}
					bw.write("Hydrophobic Patch: " + hbp.getPatchID() + " - Total area: " + patchArea);
					bw.newLine();
				}

				// toString already ends in a newline and newLine adds another, so atom lines are
				// separated by blank lines, which read skips.
				bw.write(toString(hbp));
				bw.newLine();	

				currentChain = chainId;
				currentPatchId = patchId;
			}
			return true;
		} catch (IOException ex) {
			throw new IOException("Could not write Hydrophobic Pacthes descriptors for " + pdbCode, ex);
		} finally {
			if (bw != null) {
				bw.close();
			}
		}

	}

	private String toString(HydrophobicPatch hbp) {
		StringBuilder sb = new StringBuilder();

		IAtom atom = hbp.getAtom();

		// The residue number is zero-padded to four digits with the insertion code right after it.
		// The atom name, serial and five-decimal area follow, formatted in the locale from
		// Utils.getLocale().
		sb.append(String.format(Utils.getLocale(), "%3s   %04d%c   %-3s   %-5d   %-8.5f\n",
				atom.getResidue().getName(), atom.getResidue().getNumber(), atom.getResidue().getInsCode(),
				atom.getName(), atom.getAtomSerial(), hbp.getArea()));

		return (sb.toString());
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected Class<HydrophobicPatch> getDescriptorClass() {
		return HydrophobicPatch.class;
	}

}
