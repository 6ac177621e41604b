/*
 * Reads and writes per-residue distance descriptors as a text file in the descriptor directory
 * named after the structure's PDB ID with the .dist extension. write sorts the descriptors and
 * emits a "+" header whenever the chain changes, carrying the chain ID, nine terminal coordinates
 * and the per-residue atom count, then one "-" line per residue with each atom's coordinates
 * followed by that atom's values. read reverses this: it takes the atom count from the first
 * header and infers the values per atom from the first residue line. It then rebuilds the chain
 * descriptors and Distances objects, resolving each residue against the given Structure. Both
 * methods rely on every residue line having the same atom count and values per atom.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.distances.Distances;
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

public class DistancesFlatFileDataSource extends
        AbstractFlatFileDescriptorDataSource<Distances> {

    /**
     * A formatter logger, which interprets printf-style placeholders; getLogger returns this same
     * instance.
     */
    static final Logger logger = LogManager
            .getFormatterLogger(DistancesFlatFileDataSource.class.getName());
    /**
     * Passed with the PDB ID to Utils.getFiles when reading and appended to the PDB ID when
     * writing, so a written file is directory/PDBID.dist.
     */
    protected static final String FILE_EXTENSION = ".dist";

    /**
     * @param descriptorDirectory The directory where the descriptor files will
     * be searched.
     */
    public DistancesFlatFileDataSource(String descriptorDirectory)
            throws FileNotFoundException, NullPointerException {
        super(descriptorDirectory);
    }

    @Override
    public Descriptors<Distances> read(Structure structure) throws Exception {

        String pdbCode = structure.getPdbId();
        List<File> files;

        // A listing failure is rethrown with the directory path added, keeping the original
        // exception as the cause.
        try {
            files = Utils.getFiles(pdbCode, descriptorDirectory, FILE_EXTENSION);
        } catch (IOException ex) {
            throw new IOException(
                    "Error listing file in descriptor's directory: "
                    + descriptorDirectory.getAbsolutePath(), ex);
        }

        // Finding no file is an error, while several matches only produce a warning and the first
        // one in the returned list is read.
        if (files.isEmpty()) {
            throw new FileNotFoundException(
                    "No descriptor file found for this PDB: "
                    + structure.getPdbId());
        } else if (files.size() > 1) {
            logger.warn("More than one file found for this pdb. Total"
                    + " of " + files.size() + " files found. Using the first "
                    + "file in the list");
        }

        File descriptorFile = files.get(0);
        //Check for empty file. Return null for empty files.
        if (descriptorFile.length() == 0) {
            return null;
        }

        Descriptors<Distances> distances;
        distances = new DescriptorsSet<>();

        //Initial setup
        try (BufferedReader reader
                = new BufferedReader(
                        new InputStreamReader(
                                new FileInputStream(descriptorFile)))) {

            IResidue residue;
            String line = null;
            double[] coords;
            String chainID;
            String[] cols;

            // The first line must exist and is expected to be the header of the first chain.
            line = reader.readLine();
            if (line == null) {
                throw new IOException("Could not read file, BufferedReader returns null!");
            }

            // The chain ID is the single character at index 2, which matches the "+ %1s" header
            // written by write(). This first line is read here for the chain ID and atom count;
            // the loop below parses it again as a chain header.
            chainID = line.charAt(2) + "";
            String header = line;
            cols = line.split("\\s+");

            // The header's last column is the atom count per residue written by write; a
            // non-numeric last column falls back to one atom.
            int nAtoms;
            try {
                nAtoms = Integer.parseInt(cols[cols.length - 1]);
            } catch (NumberFormatException nfe) {
                nAtoms = 1;
            }

            // Peeks at the first residue line to infer the row layout, then rewinds; reset only
            // succeeds while that line stays under the 65536-character mark limit.
            reader.mark(1 << 16);
            line = reader.readLine();
            // Worked example: with nAtoms 2, a line with marker, number and name plus two atoms of
            // 3 coordinates and 2 values each splits into 13 tokens, so length is 13 - 3 - 6 = 4
            // and valuesPerAtom is 4 / 2 = 2. The second line must be a residue line, and later
            // residue lines are assumed to share its shape.
            int length = line.split("\\s+").length - 3 - 3 * nAtoms; //3 terms for marker, number and resname, plus xyz of each atom
            int valuesPerAtom = length / nAtoms;
            reader.reset();
            line = header;

            //Parse the descriptor file
            while (line != null) {
                if (line.equals("") || line.equals(NEWLINE)) {
                    line = reader.readLine();
                    continue;
                }

                // A "+" line starts a new chain: cols[1] is its ID, and cols[2..4], cols[5..7] and
                // cols[8..10] are the C-terminal, N-terminal and CG coordinates. Residue lines
                // after it are looked up in this chain.
                if (line.startsWith("+")) {
                    //Read here the terminals of each chain in the file
                    cols = line.split("\\s+");
                    chainID = cols[1];
                    ChainDataDescriptor descriptor
                            = new ChainDataDescriptor(chainID);

                    // i is shared by the three loops, so each triple starts where the previous one
                    // stopped, and a coordinate that does not parse is stored as 0.0.
                    int i = 2;
                    coords = new double[3];
                    for (int j = 0; j < 3; j++) {
                        try {
                            coords[j] = Double.parseDouble(cols[i]);
                        } catch (NumberFormatException nfe) {
                            coords[j] = 0.;
                        }
                        i++;
                    }

                    descriptor.addDescriptor(ChainDataDescriptorTypes.C_TERMINAL_XYZ,
                            coords);

                    coords = new double[3];
                    for (int j = 0; j < 3; j++) {
                        try {
                            coords[j] = Double.parseDouble(cols[i]);
                        } catch (NumberFormatException nfe) {
                            coords[j] = 0.;
                        }
                        i++;
                    }

                    descriptor.addDescriptor(ChainDataDescriptorTypes.N_TERMINAL_XYZ,
                            coords);

                    coords = new double[3];
                    for (int j = 0; j < 3; j++) {
                        try {
                            coords[j] = Double.parseDouble(cols[i]);
                        } catch (NumberFormatException nfe) {
                            coords[j] = 0.;
                        }
                        i++;
                    }

                    descriptor.addDescriptor(ChainDataDescriptorTypes.CG_TERMINAL_XYZ,
                            coords);

                    // The chain descriptor is registered even if none of its residues resolve
                    // later.
                    distances.addChainDescriptor(descriptor);
                } else {

                    // Residue line: cols[0] is the marker, cols[1] the number with insertion code,
                    // cols[2] the residue name (not used here), then per atom three coordinates
                    // followed by valuesPerAtom values.
                    cols = line.split("\\s+");
                    int number;
                    String[] fullNumber;
                    try {

                        // Element 0 of the split is parsed as the residue number and the first
                        // character of element 1 becomes the insertion code; a number that fails
                        // to parse skips the line with a warning.
                        fullNumber = Utils.splitFullNumber(cols[1]);
                        number = Integer.parseInt(fullNumber[0]);

                    } catch (NumberFormatException nfe) {
                        logger.warn("Can't parse residue number of "
                                + pdbCode + " at line: " + line, nfe);
                        line = reader.readLine();
                        continue;
                    }

                    Character iCode = fullNumber[1].charAt(0);
                    try {
                        // A residue missing from the given Structure is skipped with a warning
                        // rather than failing the whole read.
                        residue = structure.getChain(chainID).getResidue(number, iCode);
                    } catch (StructureException se) {
                        logger.warn(String.format(
                                "Can't find residue number %d%c of %s%s at line %s.",
                                number, iCode, pdbCode, chainID, line), se);
                        line = reader.readLine();
                        continue;
                    }

                    Distances distance = new Distances(residue);

                    // Both arrays are sized from the layout inferred before the loop, not from
                    // this line's own column count.
                    double[] values = new double[length];
                    double[] atomsCoords = new double[nAtoms * 3];
                    int j = 0;
                    // coordinates start after the marker, number and name columns
                    int i = 3;
                    int valueIndex = 0;

                    // Each pass consumes one atom: three coordinates, then valuesPerAtom values.
                    while (i < cols.length) {
                        try {
                            atomsCoords[j++] = Double.parseDouble(cols[i]);
                            atomsCoords[j++] = Double.parseDouble(cols[i + 1]);
                            atomsCoords[j++] = Double.parseDouble(cols[i + 2]);
                        } catch (NumberFormatException nfe) {
                            logger.warn("Can't parse distance value for " + pdbCode
                                    + " for " + residue.toString() + " at line: \n"
                                    + line, nfe);
                        }

                        i += 3;

                        for (int k = 0; k < valuesPerAtom; k++) {
                            try {
                                // valueIndex++ is evaluated before the parse, so an unparseable
                                // token leaves the default 0.0 in its slot and the following
                                // values keep their positions.
                                values[valueIndex++] = Double.parseDouble(cols[i]);
                            } catch (NumberFormatException nfe) {
                                logger.warn("Can't parse distance value for " + pdbCode
                                        + " for " + residue.toString() + " at line: \n"
                                        + line, nfe);
                            }
                            i++;
                        }
                    }

                    distance.setValues(values);
                    distance.setAtomsCoordinates(atomsCoords);
                    distances.add(distance);
                }

                line = reader.readLine();
            }

            // A file with headers but no resolvable residues yields null, the same as an empty
            // file.
            if (distances.isEmpty()) {
                distances = null;
            }
        } catch (Exception ex) {
            throw ex;
        }

        return distances;
    }

    @Override
    public boolean write(Descriptors<Distances> descriptors)
            throws IOException, NullPointerException, IllegalArgumentException {

        // Null or empty input writes nothing and returns false; otherwise the file is written and
        // true is returned.
        if (descriptors != null && !descriptors.isEmpty()) {
            String pdbCode = descriptors.getElement().getPdbId();

            List<Distances> list = new ArrayList<>(descriptors);

            // Sorting uses the natural ordering of Distances, and chain headers follow the order
            // this produces.
            Collections.sort(list);

            File file = new File(this.descriptorDirectory + File.separator
                    + pdbCode + FILE_EXTENSION);
            // TRUNCATE_EXISTING replaces any earlier file of the same name instead of appending to
            // it.
            try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(),
                    Utils.getDefaultCharset(), StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {

                String currentChain = null;

                // The atom count is taken once from the first residue and written into every chain
                // header. read applies the first header's count to the whole file, so all residues
                // must carry the same number of atoms.
                int nAtoms = list.get(0).getAtomsCoordinates().length / 3;
                for (Distances dist : list) {
                    // currentChain starts null, so the first residue triggers a header, and so
                    // does every later change of chain ID from the previous residue's.
                    if (!dist.getResidue().getChainId().equals(currentChain)) {
                        ChainDataDescriptor chainDesc = descriptors.getChainDescriptor(
                                dist.getResidue().getChainId());
                        // A chain without a chain descriptor gets a "+" line of zeros, since
                        // read() takes the chain ID from it.
                        if (chainDesc == null)
                            chainDesc = new ChainDataDescriptor(dist.getResidue().getChainId());
                        if (chainDesc != null) {
                            double[] cterminal = chainDesc.getDescriptor(
                                    ChainDataDescriptorTypes.C_TERMINAL_XYZ,
                                    ChainDataDescriptor.distanceClass);
                            double[] nterminal = chainDesc.getDescriptor(
                                    ChainDataDescriptorTypes.N_TERMINAL_XYZ,
                                    ChainDataDescriptor.distanceClass);
                            double[] cg = chainDesc.getDescriptor(
                                    ChainDataDescriptorTypes.CG_TERMINAL_XYZ,
                                    ChainDataDescriptor.distanceClass);

                            // Header layout: "+ ", chain ID, nine coordinates with three decimals,
                            // then the atom count. Missing terminal arrays are written as zeros so
                            // that the column positions read relies on stay fixed.
                            writer.write(String.format("+ %1s",
                                    dist.getResidue().getChainId()));

                            if (cterminal != null) {
                                for (int i = 0; i < 3; i++) {
                                    writer.write(String.format(Utils.getLocale(), " %8.3f",
                                            cterminal[i]));
                                }
                            } else {
                                for (int i = 0; i < 3; i++) {
                                    writer.write(String.format(Utils.getLocale(), " %8.3f", 0.));
                                }
                            }
                            if (nterminal != null) {
                                for (int i = 0; i < 3; i++) {
                                    writer.write(String.format(Utils.getLocale(), " %8.3f",
                                            nterminal[i]));
                                }
                            } else {
                                for (int i = 0; i < 3; i++) {
                                    writer.write(String.format(Utils.getLocale(), " %8.3f", 0.));
                                }
                            }
                            if (cg != null) {
                                for (int i = 0; i < 3; i++) {
                                    writer.write(String.format(Utils.getLocale(), " %8.3f",
                                            cg[i]));
                                }
                            } else {
                                for (int i = 0; i < 3; i++) {
                                    writer.write(String.format(Utils.getLocale(), " %8.3f", 0.));
                                }
                            }

                            writer.write(String.format(" %d", nAtoms));

                            writer.newLine();
                        }
                    }

                    // Residue lines carry the "-" marker; read treats any line starting with "+"
                    // as a chain header and everything else as a residue.
                    writer.write("- " + toString(dist));
                    writer.newLine();

                    currentChain = dist.getResidue().getChainId();
                }

                return true;
            } catch (IOException ex) {
                throw new IOException(
                        "Could not write descriptors to file: " + file.getAbsolutePath(),
                        ex);
            }
        }

        return false;
    }

    /**
     * Formats one residue line without its marker. Example: residue 7, insertion code "A", name
     * ALA gives "0007A ALA". Each atom's coordinates are followed by that atom's own slice of the
     * values, with coordinates printed to 3 decimals and values to 2.
     */
    private String toString(Distances dist) {
        IResidue residue = dist.getResidue();
        double[] atomsCoordinates = dist.getAtomsCoordinates();
        StringBuilder sb = new StringBuilder(String.format(
                Utils.getLocale(), "%04d%s %3s",
                residue.getNumber(), residue.getInsCode(),
                residue.getName()));

        int nAtoms = atomsCoordinates.length / 3;
        // Values are split by integer division: 4 values over 2 atoms gives 2 per atom, so values
        // 0-1 follow atom 0's coordinates and values 2-3 follow atom 1's.
        int valuesPerAtom = dist.getValues().length / nAtoms;
        for (int i = 0; i < nAtoms; i++) {
            sb.append(String.format(Utils.getLocale(), " %8.3f %8.3f %8.3f",
                    atomsCoordinates[i * 3 + 0],
                    atomsCoordinates[i * 3 + 1],
                    atomsCoordinates[i * 3 + 2]));
            for (int k = i * valuesPerAtom; k < (i + 1) * valuesPerAtom; k++) {
                sb.append(String.format(Utils.getLocale(), " %8.2f", dist.getValues()[k]));
            }
        }

        return sb.toString();
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected Class<Distances> getDescriptorClass() {
        return Distances.class;
    }
}
