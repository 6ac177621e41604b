/*
 * Stores per-residue energy density descriptors of one structure as two flat files named after the
 * PDB code: an intra-chain file and an interface file, each in its own sub-directory of the
 * descriptor directory. The constructor makes sure both sub-directories exist, and read, write and
 * exists all build their paths on them. read takes the first matching file of each kind and parses
 * their lines into one residue-keyed map, intra-chain file first. A residue listed in both files
 * therefore carries its intra-chain values followed by its interface values. write sorts the
 * descriptors and splits each one back into the two files.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.energydensity.EnergyDensity;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.AbstractFlatFileDescriptorDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.descriptors.types.StructuralType;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.biojava.nbio.structure.StructureException;

/**
 * Class to read and write {@link EnergyDensity} to the flat-file settings. The
 * directory provided holds two sub-directories named {@link #INTRACHAIN_DIR_NAME}
 * and {@link #INTERFACE_DIR_NAME}, where intra- and inter-chain descriptors will be
 * stored, respectively.
 *
 */
public class EnergyDensityFlatFileDataSource
        extends AbstractFlatFileDescriptorDataSource<EnergyDensity> {
	static final Logger logger = LogManager.getFormatterLogger(EnergyDensityFlatFileDataSource.class.getName());
    /**
     * The extension picks out this descriptor type's files when a sub-directory is listed by PDB
     * code, and write uses it to name the output files.
     */
    protected static final String INTRACHAIN_FILE_EXTENSION = ".int_con";
    protected static final String INTERFACE_FILE_EXTENSION = ".ifr_con";
    /**
     * Resolved against descriptorDirectory. The entropy data source uses the same two names with
     * other extensions, so both descriptor types can share one directory tree.
     */
    private static final String INTRACHAIN_DIR_NAME = "intrachain", INTERFACE_DIR_NAME = "interface";

    /**
     * @param descriptorDirectory
     * @throws IOException if a sub-directory can't be created
     * @throws NullPointerException if the directory does not exists
     */
    public EnergyDensityFlatFileDataSource(String descriptorDirectory)
            throws NullPointerException, IOException {
        // The superclass constructor fills descriptorDirectory, and the sub-directory paths below
        // are built from it.
        super(descriptorDirectory);

        //guarantee sub-directories exists
        File subDir = new File(this.descriptorDirectory + File.separator + INTRACHAIN_DIR_NAME);
        if (!subDir.exists()) {
            // Files.createDirectory creates only the last path element. It throws IOException if
            // the parent is missing or if the directory appears between the exists check and this
            // call.
            Files.createDirectory(subDir.toPath());
        }
        subDir = new File(this.descriptorDirectory + File.separator + INTERFACE_DIR_NAME);
        if (!subDir.exists()) {
            Files.createDirectory(subDir.toPath());
        }

    }

    /**
     * Returns null, not an empty set, when the files hold no line that resolves to a residue of
     * the structure. Throws FileNotFoundException when no file of either kind exists, and rethrows
     * an intra-chain read failure.
     */
    @Override
    public Descriptors<EnergyDensity> read(Structure structure) throws Exception {

        String pdbCode = structure.getPdbId();
        List<File> files;
        int numOfIntraChainFiles;
        int numOfInterChainFiles;

        //list files using the filter
        try {
            // Intra-chain matches go into the list first and interface matches are appended after
            // them, so the size taken in between marks where the interface part starts.
            files = Utils.getFiles(pdbCode,
                    new File(this.descriptorDirectory + File.separator + INTRACHAIN_DIR_NAME),
                    INTRACHAIN_FILE_EXTENSION);
            numOfIntraChainFiles = files.size();
            files.addAll(Utils.getFiles(pdbCode,
                    new File(this.descriptorDirectory + File.separator + INTERFACE_DIR_NAME),
                    INTERFACE_FILE_EXTENSION));
            // For example, one intra file and one interface file give a list size of 2,
            // numOfIntraChainFiles 1 and numOfInterChainFiles 1.
            numOfInterChainFiles = (files.size() - numOfIntraChainFiles);

        } catch (IOException e) {
            throw new IOException("Error listing file in descriptor's directory: "
                    + this.descriptorDirectory.getAbsolutePath(), e);
        }

        //if nothing, throw an exception
        if (files.isEmpty()) {
            throw new FileNotFoundException(
                    "No descriptor file found for this PDB: " + structure.getPdbId());
        }

        //if great than 2, warn but continue
        if (files.size() > 2) {
            // Only the first match of each kind is read below; any further files are neither read
            // nor merged.
            logger.warn("More than two files found for this pdb. Total of " + files.size()
                    + " files found. Using the first two files in the list");
        }

        //read intra & interface
        Map<IResidue, EnergyDensity> map = new HashMap<>();
        // fail is set only by an intra-chain failure. ex keeps the first exception so it can be
        // rethrown after both files have been tried.
        boolean fail = false;
        Exception ex = null;
        // read intra-file first
        if (numOfIntraChainFiles > 0) {
            // subList(0, n).get(0) is the same element as files.get(0), the first intra-chain
            // match.
            File intraChain = files.subList(0, numOfIntraChainFiles).get(0);
            // A zero-length file is skipped without error and leaves the map unchanged for its
            // kind.
            if (intraChain.length() > 0) {
                try {
                    // Read before the interface file so that each residue's array starts with its
                    // intra-chain values.
                    readEnergyDensityFile(map, structure, intraChain, StructuralType.ISOLATION);
                } catch (Exception e) {
                    logger.error("Can't read intrachain energy density file: "
                            + intraChain.getAbsolutePath(), e);
                    ex = e;
                    fail = true;
                }
            }

        }

        // read inter-file next; a failure here alone is only logged
        if (numOfInterChainFiles > 0) {
            // The first element after the intra-chain entries, i.e.
            // files.get(numOfIntraChainFiles).
            File interChain
                    = files.subList(numOfIntraChainFiles,
                            (numOfInterChainFiles + numOfIntraChainFiles)).get(0);
            if (interChain.length() > 0) {
                try {
                    readEnergyDensityFile(map, structure, interChain,
                            StructuralType.COMPLEX_INTERFACE);
                } catch (Exception e) {
                    logger.error("Can't read interface energy density file: "
                            + interChain.getAbsolutePath(), e);
                    // If the intra-chain read already failed, this error rides along as a
                    // suppressed exception on the one thrown below.
                    if (ex != null) {
                        ex.addSuppressed(e);
                    } else {
                        ex = e;
                    }
                }
            }
        }

        // Throwing only now lets the interface file be tried and logged before the caller sees the
        // intra-chain exception.
        if (fail) {
            throw ex;
        }

        // Reached when both files were empty or none of their lines resolved to a residue.
        if (map.isEmpty()) {
            return null;
        }

        Descriptors<EnergyDensity> descriptors = new DescriptorsSet<>(map.values());
        return descriptors;
    }

    /**
     * Parses one whitespace-separated file into map. It creates an entry the first time a residue
     * is seen and appends this file's values to an entry that already holds some.
     */
    private void readEnergyDensityFile(Map<IResidue, EnergyDensity> map, Structure structure, File file,
            StructuralType structuralType) throws Exception {

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file)))) {

            String line = null;

            //the first line gives the number of values per residue
            line = reader.readLine();
            if (line == null) {
                IOException ex = new IOException("Could not read file, BufferedReader returns null!");
                throw ex;
            }
            // The column count of the first line fixes how many values every line yields. A first
            // line with three leading columns and two values splits into 5 fields, giving size 5 -
            // 3 = 2. That first line is not consumed, so the loop also parses it as data.
            final int size = line.split("\\s+").length - 3;

            //read energy density for every residue
            while (line != null) {
                // Blank lines are skipped. NEWLINE is not declared in this class.
                if (!line.equals("") && !line.equals(NEWLINE)) {
                    String[] fields = line.split("\\s+");

                    //0. chain identifier
                    String chain = fields[0].trim();

                    //1. residue number
                    String[] fullNumber;
                    int number;
                    try {
                        // fullNumber[0] must parse as an int and fullNumber[1] supplies the
                        // insertion code. If the number does not parse, the whole line is dropped
                        // with a warning.
                        fullNumber = Utils.splitFullNumber(fields[1]);
                        number = Integer.parseInt(fullNumber[0]);
                    } catch (NumberFormatException ex) {
                        logger.warn("Can't parse residue number of "
                                + structure.getPdbId() + " at line: " + line, ex);
                        // The reader must be advanced before continue, because the readLine at the
                        // bottom of the loop is skipped.
                        line = reader.readLine();
                        continue;
                    }
                    // charAt(0) needs fullNumber[1] to hold at least one character.
                    Character iCode = fullNumber[1].charAt(0);

                    // get the data energy density values
                    double[] values = new double[size];
                    for (int i = 0; i < size; i++) {
                        try {
                            // Values start at the fourth column; the third column is not read.
                            values[i] = Double.parseDouble(fields[i + 3]);

                        } catch (NumberFormatException e) {
                            logger.warn("Can't parse energy density value for "
                                    + structure.getPdbId() + " at line: \n" + line, e);
                            // An unparsable value becomes 0 instead of dropping the line, so every
                            // accepted line yields exactly size values.
                            values[i] = 0;
                        }
                    }

                    //3. add to descriptors set
                    IResidue residue;
                    try {
                        // If the chain has no residue with this number and insertion code, the
                        // line is skipped with a warning.
                        residue = structure.getChain(chain).getResidue(number, iCode);

                    } catch (StructureException e) {
                        logger.warn(
                                String.format("Can't find residue number %d%c of %s%s at line:\n%s.",
                                        number, iCode, structure.getPdbId(), chain, line), e);

                        line = reader.readLine();
                        continue;
                    }

                    // The lookup relies on IResidue equals and hashCode, so the same residue read
                    // from both files lands on one entry.
                    EnergyDensity ced = map.get(residue); //search by hash code
                    if (ced == null) {
                        ced = new EnergyDensity(residue);
                        map.put(residue, ced);
                    }

                    //append to the values already read for this residue
                    if (ced.getValues() == null) {
                        ced.setValues(values);

                    } else {
                        // For example, intra values [0.1, 0.2] followed by interface values [0.3,
                        // 0.4] give [0.1, 0.2, 0.3, 0.4].
                        double[] array = Arrays.copyOf(ced.getValues(), ced.getValues().length + values.length);
                        System.arraycopy(values, 0, array, ced.getValues().length, values.length);
                        ced.setValues(array);
                    }
                }

                line = reader.readLine();
            }

        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * Returns false without touching the files for an empty set. Otherwise both files are
     * truncated and rewritten, and true is returned after both writers have closed.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean write(Descriptors<EnergyDensity> descriptors) throws IOException,
            NullPointerException, IllegalArgumentException {
        String pdbCode = descriptors.getElement().getPdbId();
        if (descriptors == null || descriptors.isEmpty()) {
            return false;
        }

        //order the set
        List<EnergyDensity> list = new ArrayList<>(descriptors);
        // Lines come out in EnergyDensity's compareTo order, not in the set's iteration order.
        Collections.sort(list);

        File intraFile = new File(this.descriptorDirectory + File.separator + INTRACHAIN_DIR_NAME
                + File.separator + pdbCode + INTRACHAIN_FILE_EXTENSION);
        //write file
        File interFile = new File(this.descriptorDirectory + File.separator + INTERFACE_DIR_NAME
                + File.separator + pdbCode + INTERFACE_FILE_EXTENSION);
        // TRUNCATE_EXISTING drops earlier contents, so no stale lines survive a rewrite. Both
        // files are created even if one of them ends up with no lines.
        try (BufferedWriter intraBw = Files.newBufferedWriter(intraFile.toPath(),
                Utils.getDefaultCharset(), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING);
                BufferedWriter interBw = Files.newBufferedWriter(interFile.toPath(),
                        Utils.getDefaultCharset(), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING);) {
            for (Object bean : list) {
                EnergyDensity energyDensity = (EnergyDensity) bean;
                // Each descriptor renders its intra-chain part and its interface part separately.
                // An empty string means it has no line for that file.
                String line = energyDensity.toString(StructuralType.ISOLATION);
                if (!line.isEmpty()) {
                    intraBw.write(line);
                    intraBw.newLine();
                }

                line = energyDensity.toString(StructuralType.COMPLEX_INTERFACE);
                if (!line.isEmpty()) {
                    interBw.write(line);
                    interBw.newLine();
                }
            }

        } catch (IOException e) {
            // Both paths are reported because either writer may be the one that failed.
            throw new IOException("Could not write descriptors to: "
                    + intraFile.getAbsolutePath() + " and "
                    + interFile.getAbsolutePath(), e);
        }

        return true;
    }

    /**
     * Counts entries whose names start with pdbId in both sub-directories. The glob matches any
     * extension.
     */
    @Override
    public int exists(String pdbId) throws IOException {
        int count = 0;
        try (DirectoryStream<Path> stream
                = Files.newDirectoryStream(new File(this.descriptorDirectory
                        + File.separator + INTRACHAIN_DIR_NAME).toPath(), pdbId + "*")) {
            Iterator<Path> iter = stream.iterator();
            while (iter.hasNext()) {
                iter.next();
                count++;
            }
        } catch (Exception e) {
            count = new File(this.descriptorDirectory
                    + File.separator + INTRACHAIN_DIR_NAME).list().length;
        }
        
        try (DirectoryStream<Path> stream
                = Files.newDirectoryStream(new File(this.descriptorDirectory
                        + File.separator + INTERFACE_DIR_NAME).toPath(), pdbId + "*")) {
            Iterator<Path> iter = stream.iterator();
            while (iter.hasNext()) {
                iter.next();
                count++;
            }
        } catch (Exception e) {
            count = count + new File(this.descriptorDirectory
                    + File.separator + INTERFACE_DIR_NAME).list().length;
        }
        return count;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected Class<EnergyDensity> getDescriptorClass() {
        return EnergyDensity.class;
    }
}
