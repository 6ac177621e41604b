/*
 * Stores the solvation values of each residue of one structure as a whitespace-separated text file
 * in the descriptor directory, named after the structure's PDB code plus the .solv extension.
 * write sorts the descriptors and prints one line per residue: name, chain, zero-padded number
 * with insertion code, then every value at three decimals. read splits those lines back into
 * fields and rebuilds each Solvation by looking its residue up in the given structure. The two
 * methods share only this layout and the directory held by the base class, so a change to the
 * column order in write must be matched in read. Lines whose residue number does not parse, or
 * whose residue the structure lacks, are logged and dropped.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.AbstractFlatFileDescriptorDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.descriptors.solvation.Solvation;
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

/**
 * @class SolvationFlatFileDataSource
 * It reads and writes the solvation values of the residues of the input
 * structure.
 */
public class SolvationFlatFileDataSource extends AbstractFlatFileDescriptorDataSource<Solvation> {
    
    static final Logger logger = LogManager.getLogger(SolvationFlatFileDataSource.class.getName());

    /**
     * Used both to find candidate files in read and to name the output file in write, which keeps
     * the two methods pointed at the same file.
     */
    protected static final String FILE_EXTENSION = ".solv";

    /**
     * @param descriptorDirectoryPath A valid pathname to a directory.
     * @throws FileNotFoundException if directory doesn't exist.
     * @throws NullPointerException if directory is <code>null</code>.
     */
    public SolvationFlatFileDataSource(String descriptorDirectoryPath) throws FileNotFoundException, NullPointerException {
        super(descriptorDirectoryPath);
    }

    @SuppressWarnings("deprecation")
    @Override
    public Descriptors<Solvation> read(Structure structure) throws Exception {
        String pdbCode = structure.getPdbId();
        List<File> files;
        try {
            // Candidate files are matched by PDB code and extension; a listing failure is rethrown
            // with the directory path added.
            files = Utils.getFiles(pdbCode, descriptorDirectory, FILE_EXTENSION);
        } catch (IOException e) {
            throw new IOException("Error listing file in descriptor's directory: " + descriptorDirectory.getAbsolutePath(), e);
        }
        // No matching file is an error, whereas an existing zero-length file yields null further
        // down.
        if (files.isEmpty()) {
            throw new FileNotFoundException("No descriptor file found for this PDB: " + structure.getPdbId());
        }
        // When several files match, only the first of the list returned by getFiles is read.
        if (files.size() > 1) {
            logger.warn("More than one file found for this pdb. Total of " + files.size() + " files found. Using the first file in the list");
        }

        File descriptorFile = files.get(0);
        if (descriptorFile.length() == 0) {
            return null;
        }

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(descriptorFile)))) {
            String line = null;

            // Reads the first line
            line = reader.readLine();

            if (line == null) {
                throw new IOException("Could not read file, BufferedReader returns null!");
            }
            
            Descriptors<Solvation> set = new DescriptorsSet<>();
            
            // Reads body
            while (line != null) {

                // Empty lines, and lines equal to the inherited NEWLINE constant, are skipped, so
                // blank lines at the end of the file do not break parsing.
                if (line.equals("") || line.equals(NEWLINE)) {
                    line = reader.readLine();
                    continue;
                }

                // Split using regular expression "\s+"=\whitechar
                String[] fields = line.trim().split("\\s+");

                // Fields follow write's layout, e.g. "ALA A 0012A     1.234" splits into [ALA, A,
                // 0012A, 1.234]; index 0 is passed over, 1 is the chain and 2 the residue number
                // with its insertion code.
                int i = 0;
                // Ignore field[0], it's residue name.
                i++;
                String chainID = fields[i++].trim();
                
                // Split resid field into its number and insertion code chars.
                int number = -1;
                String[] fullNumber;
                try {
                    // An unparsable residue number logs a warning and drops the whole line.
                    fullNumber = Utils.splitFullNumber(fields[i++]);
                    number = Integer.parseInt(fullNumber[0]);
                } catch (NumberFormatException ex) {
                    logger.warn("Can't parse residue number of " + pdbCode + " at line: " + line, ex);
                    line = reader.readLine();
                    continue;
                }
                Character iCode = fullNumber[1].charAt(0);

                // Every field after the residue number is a value, so the array length follows the
                // line: five trailing fields give five values. A field that fails to parse is
                // stored as 0 and the line is still kept.
                double[] values = new double[fields.length - i];
                for (int j=0; j<values.length; j++) {
                    try {
                        values[j] = Double.parseDouble(fields[i++]);
                    } catch (NumberFormatException ex) {
                        logger.warn("Can't parse solvation value for " + pdbCode + " at line:\n" + line, ex);
                        values[j] = 0;
                    }
                }

                // Retrieves the current residue from structure found by chainID and resid
                IResidue residue;
                try {
                    // Only residues present in the given structure get a descriptor; a
                    // StructureException from the chain or residue lookup logs the line and skips
                    // it.
                    residue = structure.getChain(chainID).getResidue(number, iCode);
                } catch (StructureException ex) {
                    logger.warn(String.format("Can't find residue number %d%c of %s%s at line %s.", number, iCode, pdbCode, chainID, line), ex);
                    line = reader.readLine();
                    continue;
                }
                
                // Builds a descriptor for the residue and adds to the set.
                Solvation solv = new Solvation(residue);
                solv.setSolvation(values);
                set.add(solv);

                // Reads the next line.
                line = reader.readLine();
            }

            // Returns null if set is empty
            return set.isEmpty() ? null : set;
            
        } catch (Exception e) {
            // Any failure reaches the caller as thrown; the try-with-resources has already closed
            // the reader by then.
            throw e;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean write(Descriptors<Solvation> descriptors) throws IOException, NullPointerException, IllegalArgumentException {
        
        // Null or empty input writes nothing and returns false; the PDB code of the structure that
        // owns the descriptors names the file.
        if (descriptors != null && !descriptors.isEmpty()) {
            String pdbCode = descriptors.getElement().getPdbId();
            List<Solvation> list = new ArrayList<>(descriptors);
            // Sorting uses Solvation's natural ordering, so the line order does not depend on the
            // set's iteration order.
            Collections.sort(list);
            
            File file = new File(descriptorDirectory + File.separator + pdbCode + FILE_EXTENSION);
            // CREATE together with TRUNCATE_EXISTING replaces any earlier file for this PDB code
            // instead of appending to it.
            try
                (
                BufferedWriter bw = Files.newBufferedWriter(file.toPath(), 
                                                            Utils.getDefaultCharset(),
                                                            StandardOpenOption.CREATE,
                                                            StandardOpenOption.WRITE,
                                                            StandardOpenOption.TRUNCATE_EXISTING);
                ) {
                for (Solvation solv : list) {
                    IResidue residue = solv.getResidue();
                    // Prefix read expects: three-character name, one-character chain, four-digit
                    // zero-padded number and the insertion code right after it, e.g. "ALA A 0012A"
                    // for residue 12 with insertion code A.
                    bw.write(String.format(Utils.getLocale(), "%3s %1s %04d%c", residue.getName(), residue.getChainId(), residue.getNumber(), residue.getInsCode()));
                    bw.write(toString(solv));
                    bw.newLine();
                }
                return true;
            } catch (IOException e) {
                // The I/O error is rethrown with the target path added.
                throw new IOException("Could not write descriptos to: " + file.getAbsolutePath(), e);
            }
        }
        return false;
    }

    
    /**
     * Appends each value as a space followed by a nine-wide, three-decimal field in the locale
     * from Utils, e.g. 1.5 becomes "     1.500". The leading space keeps values apart for read's
     * whitespace split, even when a value fills all nine columns.
     */
    private String toString(Solvation solv) {
        StringBuilder sb = new StringBuilder();
        for (double v : solv.getValues()) {
            sb.append(String.format(Utils.getLocale(), " %9.3f",v));
        }
        return sb.toString();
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
    protected Class<Solvation> getDescriptorClass() {
        return Solvation.class;
    }
}
