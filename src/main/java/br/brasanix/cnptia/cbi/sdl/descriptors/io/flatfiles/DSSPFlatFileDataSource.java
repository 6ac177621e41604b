/*
 * Reads and writes per-residue DSSP secondary-structure descriptors as fixed-column text files
 * kept in a descriptor directory. read finds the file for a structure's PDB id and skips to the
 * residue table header. It parses each row into a DSSP bound to the matching residue of the
 * structure. A second pass then turns the file's sequential numbers and relative hydrogen-bond
 * offsets into residue number, insertion code and chain id. write sorts the descriptors, writes a
 * summary header and then one row per residue via toDSSPLine, which maps stored residue references
 * back to positions in the sorted list.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles;

import br.brasanix.cnptia.cbi.sdl.core.Chain;
import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.core.types.SecondaryStructure;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.AbstractFlatFileDescriptorDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.descriptors.secondarystructure.DSSP;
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.biojava.nbio.structure.StructureException;

public class DSSPFlatFileDataSource extends AbstractFlatFileDescriptorDataSource<DSSP> {

	/**
	 * Shared by both directions and also handed to the superclass through getLogger.
	 */
	static final Logger logger = LogManager.getLogger(DSSPFlatFileDataSource.class.getName());
	
	/**
	 * Used by read to pick matching files in the directory and by write to name the output file as
	 * the PDB id followed by this extension.
	 */
	protected String FILE_EXTENSION = ".dssp";
	
	/**
	 * Passes the directory to the superclass, which declares FileNotFoundException and
	 * NullPointerException for it.
	 */
	public DSSPFlatFileDataSource(String descriptorDirectory) throws FileNotFoundException, NullPointerException {
		super(descriptorDirectory);
	}

	/**
	 * Returns null for a zero-length file and throws FileNotFoundException when no file matches;
	 * otherwise returns one DSSP per parsed residue row.
	 */
	@Override
	public Descriptors<DSSP> read(Structure structure) throws Exception {
		
		String pdbCode = structure.getPdbId();
		
		List<File> files;
		try {
			files = Utils.getFiles(pdbCode, descriptorDirectory, FILE_EXTENSION);
		} catch (IOException ex) {
			throw new IOException("Error listing file in descriptor's directory: " + descriptorDirectory.getAbsolutePath(), ex);
		}
		
		if(files.isEmpty()) {
			throw new FileNotFoundException("No descriptor file found for this PDB: " + structure.getPdbId());
		} else if(files.size() > 1) {
			// Several matches are tolerated, and only the first one in the returned list is read.
			logger.warn("More than one file found for this pdb. Total of " + files.size() + " files found. Using the first file in the list");
		}
		
		File descriptorFile = files.get(0);
		// An empty file yields null rather than an empty set, so callers must handle both.
		if(descriptorFile.length() == 0) {
			return null;
		}
		
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(descriptorFile)))) {

			// skip the header lines up to the residue table header
			String line = null;
			// The first line is read only to detect an unreadable stream; the skip loop below
			// starts from the second line.
			line = reader.readLine();
			
			if(line == null) {
				reader.close();
				throw new IOException("Could not read file, BufferedReader returns null!");
			}
			// Leaves the reader positioned right after the table header; if the header never
			// appears, the next readLine returns null and an empty set is returned.
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("  #  RESIDUE AA")) {
					break;
				}
			}

			// All three maps are keyed by the DSSP sequential number in the first five columns,
			// which is how rows refer to each other.
			Map<Integer, DSSP> seqNumMap = new HashMap<>();
			Map<Integer, int[]> seqNumBPs = new HashMap<>();
			Map<Integer, int[]> hbonds = new HashMap<>();

			line = reader.readLine();
			while (line != null) {

				// NEWLINE is inherited from the superclass; blank lines are skipped without
				// parsing.
				if (line.equals("") || line.equals(NEWLINE)) {
					line = reader.readLine();
					continue;
				}
				
				// '!' means chain break
				if(line.charAt(13) == '!') {
					line = reader.readLine();
					continue;
				} 
					
				int seqNum;
				try {
					seqNum = Integer.parseInt(line.substring(0, 5).trim());
				} catch (NumberFormatException ex) {
					logger.warn("Can't parse residue sequential number for " + structure.getPdbId() + " at line:\n" + line, ex);
					line = reader.readLine();
					continue;
				}
				
				// Columns 5 to 10 hold residue number plus insertion code, split by
				// Utils.splitFullNumber; split[1] must have at least one character for charAt(0).
				String fullNumber = line.substring(5, 11);
				int number;
				Character iCode;
				try {
					String[] split = Utils.splitFullNumber(fullNumber);
					number = Integer.parseInt(split[0]);
					iCode = split[1].charAt(0);
				} catch (NumberFormatException ex) {
					logger.warn("Can't parse residue number of " + pdbCode + " at line: " + line, ex);
					line = reader.readLine();
					continue;
				}

				// Column 11 is the chain id; together with number and insertion code it locates
				// the residue, and a lookup failure drops the whole row.
				String chainID = line.charAt(11) + "";

				IResidue residue;
				try {
					residue = structure.getChain(chainID).getResidue(number, iCode);
				} catch (StructureException ex) {
					logger.warn(String.format("Can't find residue number %d%c of %s%s at line %s.", number, iCode, pdbCode, chainID, line), ex);
					line = reader.readLine();
					continue;
				}

				// Nine-character secondary-structure block: index 0 is the structure code, 2 to 4
				// the helix-turn marks, 5 the bend mark 'S', 7 and 8 the bridge labels.
				String ss = line.substring(16, 25);

				// Bridge partners are absolute sequential numbers; 0 means no partner and is also
				// the fallback when a field cannot be parsed.
				int bp1 = 0, bp2 = 0;
				try {
					bp1 = Integer.parseInt(line.substring(25, 29).trim());
				} catch (NumberFormatException ex) {
					logger.warn("Can't parse bridge pair 1 for " + structure.getPdbId() + " at line:\n" + line, ex);
					bp1 = 0;
				}

				try {
					bp2 = Integer.parseInt(line.substring(29, 33).trim());
				} catch (NumberFormatException ex) {
					logger.warn("Can't parse bridge pair 2 for " + structure.getPdbId() + " at line:\n" + line, ex);
					bp2 = 0;
				}

				Character sheet = line.charAt(33);
				
				// Each of the four h-bond fields has the form "offset,energy", where the offset is
				// relative to this row's sequential number.
				String nh_o1 = line.substring(38, 50).trim();
				String o_hn1 = line.substring(50, 61).trim();
				String nh_o2 = line.substring(61, 72).trim();
				String o_hn2 = line.substring(72, 83).trim();
				double tco;
				try {
					tco = Double.parseDouble(line.substring(83, 91).trim());
				} catch (NumberFormatException ex) {
					logger.warn("Can't parse TCO value for " + pdbCode + " at line:\n" + line, ex);
					tco = 0.0;
				}
				double kappa;
				try {
					kappa = Double.parseDouble(line.substring(91, 97).trim());
				} catch (NumberFormatException ex) {
					logger.warn("Can't parse KAPPA value for " + pdbCode + " at line:\n" + line, ex);
					kappa = 0.0;
				}
				double alpha;
				try {
					alpha = Double.parseDouble(line.substring(97, 103).trim());
				} catch (NumberFormatException ex) {
					logger.warn("Can't parse ALPHA value for " + pdbCode + " at line:\n" + line, ex);
					alpha = 0.0;
				}
				double phi;
				try {
					phi = Double.parseDouble(line.substring(103, 109).trim());
				} catch (NumberFormatException ex) {
					logger.warn("Can't parse PHI value for " + pdbCode + " at line:\n" + line, ex);
					phi = 0.0;
				}
				double psi;
				try {
					psi = Double.parseDouble(line.substring(109, 115).trim());
				} catch (NumberFormatException ex) {
					logger.warn("Can't parse PSI value for " + pdbCode + " at line:\n" + line, ex);
					psi = 0.0;
				}
				int acc;
				try {
					// Accessibility comes from columns 35 to 37 and falls back to -1, unlike the
					// angle fields, which fall back to 0.0.
					acc = Integer.parseInt(line.substring(35, 38).trim());
				} catch (NumberFormatException ex) {
					logger.warn("Can't parse ACC value for " + pdbCode + " at line:\n" + line, ex);
					acc = -1;
				}

				char ssCode = ss.charAt(0);
				SecondaryStructure ssType;
				try {
					ssType = SecondaryStructure.getSecondaryStructure(ssCode);
				} catch (Exception ex) {
					logger.warn("No secondary structure with code " + ssCode + " at line:\n" + line, ex);
					// An unrecognised structure code falls back to COIL, so the row is still kept.
					ssType = SecondaryStructure.COIL;
				}
				Character helix3 = ss.charAt(2);
				Character helix4 = ss.charAt(3);
				Character helix5 = ss.charAt(4);
				boolean bend = ss.charAt(5) == 'S';
				Character betaBrigdeLbl1 = ss.charAt(7);
				Character betaBrigdeLbl2 = ss.charAt(8);

				// Create DSSP and set secondary structure
				DSSP dssp = new DSSP(residue);
				dssp.setSecondaryStructure(ssType);
				dssp.setAccessibility(acc);
				dssp.setTurnHelix3(helix3);
				dssp.setTurnHelix4(helix4);
				dssp.setTurnHelix5(helix5);
				dssp.setPossibleBend(bend);
				dssp.setBetaBridgeLabel1(betaBrigdeLbl1);
				dssp.setBetaBridgeLabel2(betaBrigdeLbl2);
				dssp.setSheet(sheet);
				dssp.setTco(tco);
				dssp.setKappa(kappa);
				dssp.setAlpha(alpha);
				dssp.setPhi(phi);
				dssp.setPsi(psi);

				// Slots 0 to 3 hold the offsets for NH-O 1, O-HN 1, NH-O 2 and O-HN 2; 0 means no
				// partner and is skipped in the second pass.
				int[] seqNumBonds = new int[]{0,0,0,0};
				// parse h-bond informations
				String[] parts = nh_o1.split(",");
				try {
					dssp.setNHOEnergy1(Double.parseDouble(parts[1]));
				} catch(NumberFormatException ex) {
					logger.warn("Can't parse NH_O energy for " + pdbCode + " at line:\n",    line, ex);
					dssp.setNHOEnergy1(0);
				}
				try {
					seqNumBonds[0] = Integer.parseInt(parts[0]);
				} catch(NumberFormatException ex) {
					logger.warn("Can't parse NH_O 1 amino acid index for " + pdbCode + " at line:\n", line, ex);
				}
				
				parts = o_hn1.split(",");
				try {
					dssp.setOHNEnergy1(Double.parseDouble(parts[1]));
				} catch(NumberFormatException ex) {
					logger.warn("Can't parse O_HN 1 energy for " + pdbCode + " at line:\n", line, ex);
					dssp.setOHNEnergy1(0);
				}
				try {
					seqNumBonds[1] = Integer.parseInt(parts[0]);
				} catch(NumberFormatException ex) {
					logger.warn("Can't parse O_HN 1 amino acid index for " + pdbCode + " at line:\n", line, ex);
				}
				
				parts = nh_o2.split(",");
				try {
					dssp.setNHOEnergy2(Double.parseDouble(parts[1]));
				} catch(NumberFormatException ex) {
					logger.warn("Can't parse NH_O 2 energy for " + pdbCode + " at line:\n", line, ex);
					dssp.setNHOEnergy2(0);
				}
				try {
					seqNumBonds[2] = Integer.parseInt(parts[0]);
				} catch(NumberFormatException ex) {
					logger.warn("Can't parse NH_O 2 amino acid index for " + pdbCode + " at line:\n", line, ex);
				}
				
				parts = o_hn2.split(",");
				try {
					dssp.setOHNEnergy2(Double.parseDouble(parts[1]));
				} catch(NumberFormatException ex) {
					logger.warn("Can't parse O_HN 2 energy for " + pdbCode + " at line:\n", line, ex);
					dssp.setOHNEnergy2(0);
				}
				try {
					seqNumBonds[3] = Integer.parseInt(parts[0]);
				} catch(NumberFormatException ex) {
					logger.warn("Can't parse O_HN 2 amino acid index for " + pdbCode + " at line:\n", line, ex);
				}
				// hbonds gets an entry for every row that reaches seqNumMap, which the second pass
				// relies on when reading bonds without a null check.
				hbonds.put(seqNum, seqNumBonds);
					
				// Only rows with at least one bridge partner are recorded, so a missing entry
				// means no bridge.
				if(!(bp1 == 0 && bp2 == 0)) {
					seqNumBPs.put(seqNum, new int[]{bp1, bp2});
				}

				seqNumMap.put(seqNum, dssp);
				
				line = reader.readLine();
			}

			// now that we've got all descriptors we can use the sequential number
			// to set the bridge pairs and h-bond partners.
			for (Integer seqNum : seqNumMap.keySet()) {
				DSSP dssp = seqNumMap.get(seqNum);
				int[] bps = seqNumBPs.get(seqNum);
				if(bps != null) {
					// Bridge partners are looked up directly by sequential number; numbers outside
					// the parsed rows, including 0, find nothing and leave the fields unset.
					DSSP bp = seqNumMap.get(bps[0]);
					if (bp != null) {
						dssp.setFirstBridgePairNumber(bp.getResidue().getNumber());
						dssp.setFirstBridgePairInsCode(bp.getResidue().getInsCode());
						dssp.setFirstBridgePairChainId(bp.getResidue().getChainId());
					}
					bp = seqNumMap.get(bps[1]);
					if (bp != null) {
						dssp.setSecondBridgePairNumber(bp.getResidue().getNumber());
						dssp.setSecondBridgePairInsCode(bp.getResidue().getInsCode());
						dssp.setSecondBridgePairChainId(bp.getResidue().getChainId());
					}
				}
			
				int[] bonds = hbonds.get(seqNum);
				
				if(bonds[0] != 0) {
					// H-bond partners are found by adding the offset, e.g. row 44 with offset -3
					// points to row 41.
					DSSP bond = seqNumMap.get(seqNum + bonds[0]);
					if(bond != null) {
						dssp.setNHONumber1(bond.getResidue().getNumber());
						dssp.setNHOInsCode1(bond.getResidue().getInsCode());
						dssp.setNHOChain1(bond.getResidue().getChainId());
					} 
				}
				
				if(bonds[1] != 0) {
					DSSP bond = seqNumMap.get(seqNum + bonds[1]);
					if(bond != null) {
						dssp.setOHNNumber1(bond.getResidue().getNumber());
						dssp.setOHNInsCode1(bond.getResidue().getInsCode());
						dssp.setOHNChain1(bond.getResidue().getChainId());
					} 
				}
				
				if(bonds[2] != 0) {
					DSSP bond = seqNumMap.get(seqNum + bonds[2]);
					if(bond != null) {
						dssp.setNHONumber2(bond.getResidue().getNumber());
						dssp.setNHOInsCode2(bond.getResidue().getInsCode());
						dssp.setNHOChain2(bond.getResidue().getChainId());
					} 
				}
				
				if(bonds[3] != 0) {
					DSSP bond = seqNumMap.get(seqNum + bonds[3]);
					if(bond != null) {
						dssp.setOHNNumber2(bond.getResidue().getNumber());
						dssp.setOHNInsCode2(bond.getResidue().getInsCode());
						dssp.setOHNChain2(bond.getResidue().getChainId());
					} 
				}
			}
			
			// Built from HashMap values, so element order follows the map rather than the file.
			return new DescriptorsSet<DSSP>(seqNumMap.values());

		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Returns false without touching the disk for null or empty input; otherwise writes or
	 * overwrites the file for the first element's PDB id and returns true.
	 */
	@Override
	public boolean write(Descriptors<DSSP> descriptors) throws Exception {
		
		if(descriptors != null && !descriptors.isEmpty()) {
			String pdbCode = descriptors.getElement().getPdbId();
			
			// sort descriptors by their natural order
			List<DSSP> sortedDescriptors = new ArrayList<>(descriptors);
			// Sorting by DSSP's natural order fixes the row order and lets the binary searches
			// here and in toDSSPLine find partner positions.
			Collections.sort(sortedDescriptors);
			
			File file = new File(descriptorDirectory + File.separator + pdbCode + FILE_EXTENSION);
			// TRUNCATE_EXISTING ensures a shorter rewrite leaves no trailing rows from an older
			// file.
			try(BufferedWriter bw = Files.newBufferedWriter(file.toPath(), Utils.getDefaultCharset(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
				
				String header = "==== Secondary Structure Definition by the program DSSP, CMBI version by M.L. Hekkelman/2010-10-21 ==== ";
				
				int nrOfResidues = sortedDescriptors.size(),
				nrOfChains = 0,		// TODO get number of chains
				nrOfSSBridges = 0,	// TODO calculate number of SS Bridges
				nrOfIntraChainSSBridges = 0, // TODO calculate number of intrachain SS Bridges
				nrOfHBonds = 0;
				// Eleven slots count O-HN bonds by partner distance from -5 to +5, stored at
				// distance plus 5.
				int[] nrOfHBondsPerDistance = new int[11];
				Arrays.fill(nrOfHBondsPerDistance, 0);
				
				GregorianCalendar calendar = new GregorianCalendar();
				// Header lines are left-aligned in 127 characters and closed with '.', giving
				// 128-character lines.
				bw.write(String.format("%-127s.", header + "DATE=" + calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH)));
				bw.newLine();
				
				bw.write(String.format("%-127s.", "REFERENCE W. KABSCH AND C.SANDER, BIOPOLYMERS 22 (1983) 2577-2637"));
				bw.newLine();
				
				double accessibleSurface = 0;
				for(int seq = 0; seq < sortedDescriptors.size(); seq++) {
					DSSP dssp = sortedDescriptors.get(seq);
					
					accessibleSurface += dssp.getAccessibility();
					//  total number of hydrogen bonds
					if(dssp.getOHNEnergy1() != 0 && dssp.getOHNEnergy1() < -0.5) {
						nrOfHBonds++;
						
						IResidue residue;
						try {
							residue = dssp.getResidue().getChain().getStructure().getChain(dssp.getOHNChain1()).getResidue(dssp.getOHNNumber1(), dssp.getOHNInsCode1());
						} 
						catch(Exception ex) {
							residue = null;
						}
						
						// A partner that cannot be resolved gets index -1 and is counted in the
						// total but not in the distance table.
						int index = (residue == null) ? -1 : Utils.binarySearchResidue(sortedDescriptors, residue);
						if(index >= 0) {
							// Distance is measured in sorted positions, e.g. a residue at position
							// 10 bonded to position 13 gives k = 3 and increments slot 8.
							int k = index - seq;
							if(k >= -5 && k <= 5) {
								nrOfHBondsPerDistance[k+5]++;
							}
						}
					}
					if(dssp.getOHNEnergy2() != 0 && dssp.getOHNEnergy2() < -0.5) {
						nrOfHBonds++;
						
						IResidue residue;
						try {
							residue = dssp.getResidue().getChain().getStructure().getChain(dssp.getOHNChain2()).getResidue(dssp.getOHNNumber2(), dssp.getOHNInsCode2());
						} 
						catch(Exception ex) {
							// Skips the distance update for this second bond; as it is the last
							// step of the iteration, the loop simply moves on to the next
							// descriptor.
							continue;
						}
						
						int index = Utils.binarySearchResidue(sortedDescriptors, residue);
						if(index >= 0) {
							int k = index - seq;
							if(k >= -5 && k <= 5) {
								nrOfHBondsPerDistance[k+5]++;
							}
						}
					}
				}
				
				String s = "";
				nrOfIntraChainSSBridges = 0;
				// The interchain count is derived as total minus intrachain bridges.
				s = String.format("%5d%3d%3d%3d%3d TOTAL NUMBER OF RESIDUES, NUMBER OF CHAINS, NUMBER OF SS-BRIDGES(TOTAL,INTRACHAIN,INTERCHAIN) ", nrOfResidues, nrOfChains, nrOfSSBridges, nrOfIntraChainSSBridges, (nrOfSSBridges - nrOfIntraChainSSBridges)); 
				s = Utils.padRight(s, 127) + ".";
				bw.write(s);
				bw.newLine();
				
				s = String.format(Utils.getLocale(), "%8.1f   ACCESSIBLE SURFACE OF PROTEIN (ANGSTROM**2)", accessibleSurface);
				s = Utils.padRight(s, 127) + ".";
				bw.write(s);
				bw.newLine();
				
				// Per-100 rate as a double, e.g. 25 bonds over 200 residues prints 12.5;
				// nrOfResidues is positive because empty input returned earlier.
				s = String.format(Utils.getLocale(), "%5d%5.1f   TOTAL NUMBER OF HYDROGEN BONDS OF TYPE O(I)-->H-N(J)  , SAME NUMBER PER 100 RESIDUES", nrOfHBonds, ((double) nrOfHBonds * 100 / (double) nrOfResidues));
				s = Utils.padRight(s, 127) + ".";
				bw.write(s);
				bw.newLine();
				
				int nrOfHBondsInParallelBridges = 0;
				s = String.format(Utils.getLocale(), "%5d%5.1f   TOTAL NUMBER OF HYDROGEN BONDS IN     PARALLEL BRIDGES, SAME NUMBER PER 100 RESIDUES", nrOfHBondsInParallelBridges, ((double) nrOfHBondsInParallelBridges * 100 / (double) nrOfResidues));
				s = Utils.padRight(s, 127) + ".";
				bw.write(s);
				bw.newLine();
				
				int nrOfHBondsInAntiparallelBridges = 0;
				s = String.format(Utils.getLocale(), "%5d%5.1f   TOTAL NUMBER OF HYDROGEN BONDS IN ANTIPARALLEL BRIDGES, SAME NUMBER PER 100 RESIDUES", nrOfHBondsInAntiparallelBridges, ((double) nrOfHBondsInAntiparallelBridges * 100 / (double) nrOfResidues));
				s = Utils.padRight(s, 127) + ".";
				bw.write(s);
				bw.newLine();
				
				String fmt;
				fmt = "%5d%5.1f   TOTAL NUMBER OF HYDROGEN BONDS OF TYPE O(I)-->H-N(I%c%1d), SAME NUMBER PER 100 RESIDUES";
				for(int k = 0; k < 11; k++) {
					// Slot k prints as I-5 through I+5, e.g. k = 0 gives "I-5" and k = 5 gives
					// "I+0".
					s = String.format(Utils.getLocale(), fmt, nrOfHBondsPerDistance[k], ((double) nrOfHBondsPerDistance[k] * 100 / (double) nrOfResidues), (((k - 5) < 0) ? '-' : '+'), Math.abs(k - 5));
					s = Utils.padRight(s, 127) + ".";
					bw.write(s);
					bw.newLine();
				}
				
				// 30 histograms of...
				int[] histogram = new int[30];
				
				// TODO implementar calculo dos histogramas
				bw.write("  1  2  3  4  5  6  7  8  9 10 11 12 13 14 15 16 17 18 19 20 21 22 23 24 25 26 27 28 29 30     *** HISTOGRAMS OF ***           .");
				bw.newLine();
				
				// Each histogram row is 30 three-wide counts followed by its label on the same
				// line.
				for(int i = 0; i < 30; i++)
					bw.write(String.format("%3d", histogram[i]));
				
				bw.write("    RESIDUES PER ALPHA HELIX         .");
				bw.newLine();
				for(int i = 0; i < 30; i++)
					bw.write(String.format("%3d", histogram[i]));
				
				bw.write("    PARALLEL BRIDGES PER LADDER      .");
				bw.newLine();
				for(int i = 0; i < 30; i++)
					bw.write(String.format("%3d", histogram[i]));
				
				bw.write("    ANTIPARALLEL BRIDGES PER LADDER  .");
				bw.newLine();
				for(int i = 0; i < 30; i++)
					bw.write(String.format("%3d", histogram[i]));
				
				bw.write("    LADDERS PER SHEET                .");
				bw.newLine();
				
				// This header starts with the same marker read searches for, so files written here
				// can be read back.
				bw.write("  #  RESIDUE AA STRUCTURE BP1 BP2  ACC     N-H-->O    O-->H-N    N-H-->O    O-->H-N    TCO  KAPPA ALPHA  PHI   PSI    X-CA   Y-CA   Z-CA ");
				bw.newLine();
				
				fmt = "%5d        !%c             0   0    0      0, 0.0     0, 0.0     0, 0.0     0, 0.0   0.000 360.0 360.0 360.0 360.0    0.0    0.0    0.0";
				
				// Partner residues for every row are resolved against the structure of the first
				// sorted descriptor.
				Structure structure = sortedDescriptors.get(0).getResidue().getChain().getStructure();
				
				// Sequential numbers are 1-based positions in the sorted list, matching the bridge
				// numbers toDSSPLine derives from position plus one.
				int seqNum = 1;
				for(int i = 0; i < sortedDescriptors.size(); i++) {
					bw.write(toDSSPLine(structure, sortedDescriptors, i, seqNum));
					bw.newLine();
					seqNum++;
				}
			}
			catch(IOException ex) {
				throw new IOException("Could not write descriptors to file: " + file.getAbsolutePath(), ex);
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * i is the descriptor's position in the sorted list, used for relative h-bond offsets, while
	 * index is the sequential number printed in the first column.
	 */
	private String toDSSPLine(Structure structure, List<DSSP> descriptors, int i, int index) {
		
//		     214  213 V   T 32 S+   44   0A  10  47,-0.1  48,-2.9  1,-0.2   60,-0.8  47,-0.5  60,-0.3 44,-1.6
		
		String fmt = "%5d%5d%1.1s%1.1s %c  %c %c%c%c%c%c%c%c%4d%4d%c%4d %11s%11s%11s%11s  %6.3f%6.1f%6.1f%6.1f%6.1f %6.1f %6.1f %6.1f";
		
		
		DSSP dssp = descriptors.get(i);
		char code;
		
		// Residues whose name has no one-letter code are written as 'X'.
		try {
			code = Utils.getOneLetterCode(dssp.getResidue().getName()); 
		} 
		catch(StructureException ex) {
			code = 'X';
		}

		char bend = ' ';
		if(dssp.isPossibleBend())
			bend = 'S';
		
		// Coordinates come from the CA atom, or from the residue's first atom when there is no CA.
		IAtom ca = dssp.getResidue().getAtom("CA");
		if(ca == null) {
			ca = dssp.getResidue().getAtoms().iterator().next();
		}
		
		int bp1 = 0, bp2 = 0;
		try {
			Chain chain = structure.getChain(dssp.getFirstBridgePairChainId());
			IResidue bpResidue = chain.getResidue(dssp.getFirstBridgePairNumber(), dssp.getFirstBridgePairInsCode());
			// Adding one turns the sorted position into the 1-based sequential number written by
			// write, so read can look the partner up directly.
			bp1 = Utils.binarySearchResidue(descriptors, bpResidue) + 1;
			if(bp1 < 0) { bp1 = 0; }
		} 
		catch(Exception e) {
			logger.warn("Could not find first bridge pair residue " + dssp.getFirstBridgePairNumber() + dssp.getFirstBridgePairInsCode() + " in chain " + descriptors.get(i).getResidue().getChainId(), e);
		}
		
		try {
			Chain chain = structure.getChain(dssp.getSecondBridgePairChainId());
			IResidue bpResidue = chain.getResidue(dssp.getSecondBridgePairNumber(), dssp.getSecondBridgePairInsCode());
			bp2 = Utils.binarySearchResidue(descriptors, bpResidue) + 1;
			if(bp2 < 0) { bp2 = 0; }
		} 
		catch(Exception e) {
			logger.warn("Could not find second bridge pair residue " + dssp.getSecondBridgePairNumber() + dssp.getSecondBridgePairInsCode() + " in chain " + descriptors.get(i).getResidue().getChainId(), e);
		}
		
		int nho1 = 0, nho2 = 0, ohn1 = 0, ohn2 = 0;
		//  offset from this residue to the h-bond partner, or 0 if not found
		try {
			Chain chain = structure.getChain(dssp.getNHOChain1());
			IResidue hbResidue = chain.getResidue(dssp.getNHONumber1(), dssp.getNHOInsCode1());
			nho1 = Utils.binarySearchResidue(descriptors, hbResidue);
			nho1 = (nho1 < 0) ? 0 : (nho1 - i);
		} 
		catch(Exception e) {
			logger.warn("Could not find NHO1 residue " + dssp.getNHONumber1() + dssp.getNHOInsCode1() + " in chain " + dssp.getNHOChain1(), e);
		}
		try {
			Chain chain = structure.getChain(dssp.getNHOChain2());
			IResidue hbResidue = chain.getResidue(dssp.getNHONumber2(), dssp.getNHOInsCode2());
			nho2 = Utils.binarySearchResidue(descriptors, hbResidue);
			nho2 = (nho2 < 0) ? 0 : (nho2 - i);
		} 
		catch(Exception e) {
			logger.warn("Could not find NHO2 residue " + dssp.getNHONumber2() + dssp.getNHOInsCode2() + " in chain " + dssp.getNHOChain2(), e);
		}
		try {
			Chain chain = structure.getChain(dssp.getOHNChain1());
			IResidue hbResidue = chain.getResidue(dssp.getOHNNumber1(), dssp.getOHNInsCode1());
			ohn1 = Utils.binarySearchResidue(descriptors, hbResidue);
			ohn1 = (ohn1 < 0) ? 0 : (ohn1 - i);
		} 
		catch(Exception e) {
			logger.warn("Could not find OHN1 residue " + dssp.getOHNNumber1() + dssp.getOHNInsCode1() + " in chain " + dssp.getOHNChain1(), e);
		}
		try {
			Chain chain = structure.getChain(dssp.getOHNChain2());
			IResidue hbResidue = chain.getResidue(dssp.getOHNNumber2(), dssp.getOHNInsCode2());
			ohn2 = Utils.binarySearchResidue(descriptors, hbResidue);
			ohn2 = (ohn2 < 0) ? 0 : (ohn2 - i);
		} 
		catch(Exception e) {
			logger.warn("Could not find OHN2 residue " + dssp.getOHNNumber2() + dssp.getOHNInsCode2() + " in chain " + dssp.getOHNChain2(), e);
		}
		
		// Produces "offset,energy", e.g. 3 and -2.9 give "    3,-2.9", then right-aligned to 11
		// characters by the row format.
		String hbFmt = "%5d,%4.1f";
		
		// Numbers use the locale from Utils, so the decimal mark in the file depends on that
		// choice and must match what read's parseDouble expects.
		return String.format(Utils.getLocale(), fmt, index, dssp.getResidue().getNumber(), dssp.getResidue().getInsCode(), dssp.getResidue().getChainId(), code, dssp.getSecondaryStructure().getCode(), dssp.getTurnHelix3(), dssp.getTurnHelix4(), dssp.getTurnHelix5(), bend, dssp.getChirality(), dssp.getBetaBridgeLabel1(), dssp.getBetaBridgeLabel2(), bp1, bp2, dssp.getSheet(), dssp.getAccessibility(), String.format(Utils.getLocale(), hbFmt, nho1, dssp.getNHOEnergy1()), String.format(Utils.getLocale(), hbFmt, ohn1, dssp.getOHNEnergy1()), String.format(Utils.getLocale(), hbFmt, nho2, dssp.getNHOEnergy2()), String.format(Utils.getLocale(), hbFmt, ohn2, dssp.getOHNEnergy2()), dssp.getTco(), dssp.getKappa(), dssp.getAlpha(), dssp.getPhi(), dssp.getPsi(), ca.getX(), ca.getY(), ca.getZ());

	}

	/**
	 * Supplies this class's logger to the superclass.
	 */
	@Override
	protected Logger getLogger() {
		return logger;
	}

	/**
	 * Tells the superclass which descriptor type this data source handles.
	 */
	@Override
	protected Class<DSSP> getDescriptorClass() {
		return DSSP.class;
	}
	
}
