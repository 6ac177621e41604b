/*
 * Stores the atom-pair space clashes of one structure in a fixed-column text file, named after its
 * PDB code with the .sc extension. write prints a short file header, then groups the clashes into
 * sections, each opened by a "Type:   count" line and a column header, with one fixed-width line
 * per clash. read skips the file header, detects each section line through getSectionType, reads
 * exactly count lines below it and resolves both atoms of each line against the given structure.
 * getHetAtom handles atoms whose chain column is blank by searching every chain. The column
 * offsets read slices by must stay aligned with the format widths write uses.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles;

import br.brasanix.cnptia.cbi.sdl.core.Chain;
import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.core.types.SpaceClashType;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.AbstractFlatFileDescriptorDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.descriptors.spaceclash.SpaceClash;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.biojava.nbio.structure.StructureException;

/**
 * @class SpaceClashFlatFileDataSource 
 * It reads and writes the atomic space clashes of a structure, grouped in
 * sections by clash type.
 */
public class SpaceClashFlatFileDataSource extends AbstractFlatFileDescriptorDataSource<SpaceClash> {

    static final Logger logger = LogManager.getLogger(SpaceClashFlatFileDataSource.class.getName());

    /**
     * Shared by read's file lookup and write's output name, so both methods address the same file.
     */
    protected static final String FILE_EXTENSION = ".sc";

    /**
     * @param descriptorDirectoryPath A valid pathname to a directory.
     * @throws FileNotFoundException if directory doesn't exist.
     * @throws NullPointerException if directory is <code>null</code>.
     */
    public SpaceClashFlatFileDataSource(String descriptorDirectoryPath) throws FileNotFoundException, NullPointerException {
        super(descriptorDirectoryPath);
    }

    @SuppressWarnings("deprecation")
    @Override
    public Descriptors<SpaceClash> read(Structure structure) throws Exception {
        String pdbCode = structure.getPdbId();
        List<File> files;
        try {
            // Files are matched by PDB code and extension. If none is found, that is an error; if
            // several are found, the first is used; and a zero-length file returns null.
            files = Utils.getFiles(pdbCode, descriptorDirectory, FILE_EXTENSION);
        } catch (IOException e) {
            throw new IOException("Error listing file in descriptor's directory: " + descriptorDirectory.getAbsolutePath(), e);
        }
        if (files.isEmpty()) {
            throw new FileNotFoundException("No descriptor file found for this PDB: " + structure.getPdbId());
        }
        if (files.size() > 1) {
            logger.warn("More than one file found for this pdb. Total of " + files.size() + " files found. Using the first file in the list");
        }

        File descriptorFile = files.get(0);
        if (descriptorFile.length() == 0) {
            return null;
        }
        
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(descriptorFile)))) {
            String line = null;

            // Reads the first line of the header
            line = reader.readLine();

            if (line == null) {
                reader.close();
                throw new IOException("Could not read file, BufferedReader returns null!");
            }
            
            Descriptors<SpaceClash> set = new DescriptorsSet<>();
            
            // Skips the remaining four lines of the header
            reader.readLine();
            reader.readLine();
            reader.readLine();
            reader.readLine();
            
            // Reads the first line of the body
            line = reader.readLine();
            
            // Reads body while it isnt't the end of file.
            // ATTENTION: we should just verify if the line is null, because
            // there may be an empty line or a newline char at the end of file! 
            SpaceClashType type = null;
            while (line != null) {
                
                // Blank lines between sections are skipped; only a null from readLine ends the
                // loop.
                if (line.equals("") || line.equals(NEWLINE)) {
                    line = reader.readLine();
                    continue;
                }

                // Only a line with a colon whose prefix names a known SpaceClashType starts a
                // section; any other line falls through to the read at the bottom and is ignored.
                type = getSectionType(line);
                
                // After the section's count of lines, line holds the line following the last
                // clash, and the read at the bottom of the outer loop discards it. This relies on
                // the blank line write emits before each section header.
                if (type != null) {
                    // Splits on the colon followed by whitespace
                    String str = line.split(":\\s+")[1];

                    // Entering in a type of clash with the number of occurences
                    int numClashses = Integer.parseInt(str);
                    // Skips the column header and reads the first clash line
                    reader.readLine();
                    // Consumes the column header under the section line and loads the first clash
                    // line.
                    line = reader.readLine();
                    // Reads the section of such type
                    for (int i=0; i<numClashses; i++) {

                        // 1st. residue details
                        // It's not necessary to split, but just substring, because 
                        // alignment are always fixed.
                        // ATTENTION: HETATMs and waters may be without chainID, so...
                        String chainID = null;
                        try {
                            // Columns follow write's widths: chain 0-7 (only its first two
                            // characters are read), residue name 7-12, four-digit number 12-16
                            // plus insertion code 16-18, atom name 18-24; the second atom repeats
                            // this from column 24. A line shorter than two characters leaves
                            // chainID null.
                            chainID = line.substring(0,2).trim();
                        } catch (StringIndexOutOfBoundsException ex) {}
                        // Columns 12-17 hold the zero-padded number and the insertion code
                        // character, e.g. "0030A" for residue 30 with insertion code A.
                        String fullNumber = line.substring(12,17).trim(); // "30 A"
                        String atomName = line.substring(18,24).trim(); // "O"
                        // Need to split resid field into its number and insertion code chars.
                        int number;
                        Character iCode;
                        String[] f;
                        try {
                            // An unparsable number skips the line. The skipped line still counts
                            // toward the section's count, because the continue advances the for
                            // loop.
                            f = Utils.splitFullNumber(fullNumber);
                            number = Integer.parseInt(f[0]);
                        } catch (NumberFormatException ex) {
                            logger.warn(   "Can't parse residue number of first atom for " + structure.getPdbId()
                                         + ". Line: " + line, ex);
                            line = reader.readLine();
                            continue;
                        }
                        iCode = f[1].charAt(0);
                        
                        // Retrieves the current residue from structure found by resid and chainID
                        IAtom atom1;
                        // A null or blank chain sends the lookup through every chain. If none holds the
                        // atom, the line is dropped without a warning.
                        if (chainID == null || chainID.isEmpty()) {
                            // Without a chainID the atom is searched in all chains.
                            atom1 = getHetAtom(structure, number, iCode, atomName);
                            if (atom1 == null) {
                                line = reader.readLine();
                                continue;
                            }
                        } else {
                            try {
                                // With a chain ID, the atom must be in that chain's residue; a
                                // StructureException from the chain, residue or atom lookup logs a
                                // warning and skips the line.
                                atom1 = structure.getChain(chainID).getResidue(number, iCode).getAtom(atomName);
                            } catch (StructureException ex) {
                                logger.warn(String.format("Can't find atom %s in residue %s%s %d%c ", atomName, pdbCode, chainID, number, iCode), ex);
                                line = reader.readLine();
                                continue;
                            }
                        }
                        
                        // 2nd. residue details
                        try {
                            // Second atom: chain at columns 24-26, residue number and insertion
                            // code at 36-41, atom name at 42-48, mirroring the widths write uses
                            // for the second atom.
                            chainID = line.substring(24,26).trim();
                        } catch (StringIndexOutOfBoundsException ex) {
                            chainID = null;
                        }
                        atomName = line.substring(42,48).trim();
                        fullNumber = line.substring(36,41).trim(); // "31 A"
                        // Need to split resid field into its number and insertion code chars.
                        try {
                            f = Utils.splitFullNumber(fullNumber);
                            number = Integer.parseInt(f[0]);
                        } catch (NumberFormatException ex) {
                            logger.warn(   "Can't parse residue number of second atom for " + structure.getPdbId()
                                         + ". Line: " + line, ex);
                            line = reader.readLine();
                            continue;
                        }
                        iCode = f[1].charAt(0);
                        
                        // Retrieves the current residue from structure found by resid and chainID
                        IAtom atom2;
                        if (chainID == null || chainID.isEmpty()) {
                            // Without a chainID the atom is searched in all chains.
                            atom2 = getHetAtom(structure, number, iCode, atomName);
                            if (atom2 == null) {
                                line = reader.readLine();
                                continue;
                            }
                        } else {
                            try {
                                atom2 = structure.getChain(chainID).getResidue(number, iCode).getAtom(atomName);
                            } catch (StructureException ex) {
                                logger.warn(String.format("Can't find atom %s in residue %s%s %d%c ", atomName, pdbCode, chainID, number, iCode), ex);
                                line = reader.readLine();
                                continue;
                            }
                        }

                        // Reads properties        
                        double[] values = new double[5];
                        /*Clash*/
                        try {
                            // The five numbers sit at fixed columns: clash 48-54, van der Waals
                            // sum 54-60, clash percentage 60-75, clash volume 75-85 and volume
                            // percentage from 85 to the end of the line. These match widths 6, 6,
                            // 15, 10 and 10 in write. Any unparsable number drops the whole clash
                            // rather than storing a default.
                            values[0] = Double.parseDouble(line.substring(48,54).trim());
                        } catch (NumberFormatException ex) {
                            logger.warn("Can't parse clash value for " + structure.getPdbId() + " from line: " + line, ex);
                            values[0] = 0;
                            line = reader.readLine();
                            continue;
                        }

                        /*Van Der Waals Sum*/
                        try {
                            values[1] = Double.parseDouble(line.substring(54,60).trim());
                        } catch (NumberFormatException ex) {
                            logger.warn("Can't parse van der Waals Sum value for " + structure.getPdbId() + " from line: " + line, ex);
                            values[1] = 0;
                            line = reader.readLine();
                            continue;
                        }

                        /*Clash Percentage*/
                        try {
                            values[2] = Double.parseDouble(line.substring(60,75).trim());
                        } catch(NumberFormatException ex) {
                            logger.warn("Can't parse clash percentage value for " + structure.getPdbId() + " from line: " + line, ex);
                            values[2] = 0;
                            line = reader.readLine();
                            continue;
                        }

                        /*Clash Volume*/
                        try {
                            values[3] = Double.parseDouble(line.substring(75,85).trim());
                        } catch (NumberFormatException ex) {
                            logger.warn("Can't parse clash percentage value for " + structure.getPdbId() + " from line: " + line, ex);
                            values[3] = 0;
                            line = reader.readLine();
                            continue;
                        }

                        /*Volume Percentage*/
                        try {
                            values[4] = Double.parseDouble(line.substring(85).trim());
                        } catch (NumberFormatException ex) {
                            logger.warn("Can't parse clash percentage value for " + structure.getPdbId() + " from line: " + line, ex);
                            values[4] = 0;
                            line = reader.readLine();
                            continue;
                        }

                        // Builds a descriptor for the residue and adds to the set.
                        SpaceClash clash = new SpaceClash(atom1, atom2, type);
                        clash.setClash(values[0]);
                        clash.setVanDerWaalsSum(values[1]);
                        clash.setPercentage(values[2]);
                        clash.setClashVolume(values[3]);
                        clash.setVolumePercentage(values[4]);
                        set.add(clash);
                        // Reads the next line.
                        line = reader.readLine();
                    }
                }
                
                // Reads the next line
                line = reader.readLine();
            }
            
            // Returns null if set is empty
            return set.isEmpty() ? null : set;
            
        } catch (Exception e) {
            // Any exception, including a malformed section count, reaches the caller as thrown
            // after the reader is closed.
            throw e;
        }
    }

    /**
     * Used when a clash line has no chain ID. Returns null when every chain's lookup throws
     * StructureException, which read treats as a reason to drop the line.
     */
    private IAtom getHetAtom(Structure structure, int number, Character iCode, String atomName) {
        IAtom hetAtom = null;
        // Water atoms named "HOH" are looked up by the name "O".
        if (atomName.equals("HOH")) {
            atomName = "O";
        }
        
        // Returns the atom from the first chain that has it.
        for (Chain c : structure.getChains()) {
            try {
                hetAtom = c.getResidue(number,iCode).getAtom(atomName);
                return hetAtom;
            } catch(StructureException e) {
                // Not in this chain; try the next one.
            }
        }
        return hetAtom;
    }

    /**
     * Text before the first colon, trimmed, is looked up with SpaceClashType.findByName. A line
     * without a colon returns null without logging, while a lookup that throws is logged and also
     * gives null.
     */
    private SpaceClashType getSectionType(String line) {
        int index = line.indexOf(':');
        if (index < 0) return null;
        String section = line.substring(0, index).trim();
        try {
            return SpaceClashType.findByName(section);
        } catch(Exception e) {
            logger.warn("No space clash type found at line: " + line, e);
            return null;
        }
    }

    @Override
    public boolean write(Descriptors<SpaceClash> descriptors) throws IOException, NullPointerException, IllegalArgumentException {
        
        // Nothing is written for null or empty input and false is returned, so an existing file is
        // left untouched.
        if (descriptors == null || descriptors.isEmpty()) return false;

        String pdbCode = descriptors.getElement().getPdbId();
        // The open options below create the file if needed and truncate any earlier content of the
        // same name.
        Path output = new File(descriptorDirectory + File.separator + pdbCode + FILE_EXTENSION).toPath();
        
        try
            (
            BufferedWriter bw = Files.newBufferedWriter(output, Charset.defaultCharset(), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);
            ) {
            
            if(descriptors.size() > 0){
                // These four lines, plus the blank written before the first section, are the five
                // lines read skips past, so adding or removing a header line here needs a matching
                // change in read.
                bw.write("file: " + pdbCode + FILE_EXTENSION);
                bw.newLine();
                bw.newLine();
                bw.write(String.format(Utils.getLocale(), "%7s%5s%6s%6s%7s%5s%6s%6s%6s%15s%%", "chain1", "res1", "#res1", "atom1", "chain2", "res2", "#res2", "atom2", "clash", "VanderWaalsSum"));
                bw.newLine();
                bw.newLine();
            }
            
            // Counts per type, indexed by ordinal, are taken over the whole set before writing, so
            // each section header can state how many lines follow; read uses that number to know
            // where the section ends.
            int[] numOfClashesByType = new int[SpaceClashType.values().length];
            Arrays.fill(numOfClashesByType, 0);
            for (SpaceClash sc : descriptors) {
                numOfClashesByType[sc.getType().ordinal()]++;
            }
            
            SpaceClashType currentType = null;
            
            List<SpaceClash> list = new ArrayList<>(descriptors);
            // A section header is written whenever a clash's type differs from the previous one,
            // so this natural ordering must keep each type's clashes together; otherwise a type
            // would get two headers, each claiming its full count.
            Collections.sort(list);

            for (SpaceClash clash : list) {
                if (clash.getType() != currentType) {
                    bw.newLine();
                    // Section line format "Name:   count", which getSectionType and read's split
                    // on a colon and whitespace parse back.
                    bw.write(clash.getType().getName() + ":   " + numOfClashesByType[clash.getType().ordinal()]);
                    bw.newLine();
                    bw.write(String.format(   Utils.getLocale(), 
                                              "%-7s%-5s%-6s%-6s%-7s%-5s%-6s%-6s%-6s%-15s%s",
                                              "chain1", "res1", "#res1", "atom1",
                                              "chain2", "res2", "#res2", "atom2",
                                              "clash", "VanderWaalsSum", "%"));
                    bw.newLine();
                }
                // Widths give the layout read slices by: chain 7, name 5, zero-padded number 4,
                // insertion code 2, atom 6, the same again for the second atom, then clash 6, van
                // der Waals sum 6, percentage 15, volume 10 and volume percentage 10, all at two
                // decimals. E.g. residue 30 prints as "0030", so number and code occupy columns
                // 12-18.
                bw.write(String.format(Utils.getLocale(), "%-7s%-5s%04d%-2c%-6s%-7s%-5s%04d%-2c%-6s%-6.2f%6.2f%15.2f%10.2f%10.2f",
                                  clash.getAtom1().getResidue().getChainId(),
                                  clash.getAtom1().getResidue().getName(),
                                  clash.getAtom1().getResidue().getNumber(),
                                  clash.getAtom1().getResidue().getInsCode(),
                                  clash.getAtom1().getName(),
                                  clash.getAtom2().getResidue().getChainId(),
                                  clash.getAtom2().getResidue().getName(),
                                  clash.getAtom2().getResidue().getNumber(),
                                  clash.getAtom2().getResidue().getInsCode(),
                                  clash.getAtom2().getName(),
                                  clash.getClash(),
                                  clash.getVanDerWaalsSum(),
                                  clash.getPercentage(),
                                  clash.getClashVolume(),
                                  clash.getVolumePercentage()
                                  ));
                bw.newLine();

                // Remembering the last type written is what triggers a new section header at the
                // next change of type.
                currentType = clash.getType();
            }
            return true;

        } catch (IOException e) {
            throw new IOException("Could not write SpaceClash descriptors to file " + output + " for " + pdbCode, e);
        }
    }
    
    /**
     * Supplies this class's logger to the base class.
     */
    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * Tells the base class which descriptor type this source handles.
     */
    @Override
    protected Class<SpaceClash> getDescriptorClass() {
        return SpaceClash.class;
    }
}
