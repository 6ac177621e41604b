/*
 * Reads and writes per-residue evolutionary pressure descriptors as whitespace-separated text,
 * with one ".res" file per chain named by PDB code plus chain ID, and writes one ".ev" file per
 * chain descriptor holding a phylogenetic tree string. Reading finds the structure's ".res" files
 * and parses each non-empty one line by line into EvolPress objects. Each line is placed on the
 * chain's residues in sorted order, and the raw pressure is then rescaled to 0–100 within that
 * file. Writing sorts the descriptors and switches to a new output file whenever the chain ID
 * changes. Each line is formatted so that the reader's column positions and residue numbering
 * parse it back.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.evolpress.EvolPress;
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
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.biojava.nbio.structure.StructureException;

/**
 * Reads/Writes chain data descriptors from/to Evol-Press flat file format.
 *
 *
 */
public class EvolPressFlatFileDataSource extends AbstractFlatFileDescriptorDataSource<EvolPress> {

    /**
     * Shared by every instance and handed to the base class through getLogger.
     */
    static final Logger logger = LogManager.getLogger(EvolPressFlatFileDataSource.class.getName());
    /**
     * Used both to find the files to read and to name the files written, so reading and writing
     * meet on the same names.
     */
    protected static final String FILE_EXTENSION = ".res";
    /**
     * Tree files are only written by this class; read never opens them.
     */
    protected static final String PHYLO_TREE_EXTENSION = ".ev";

    /**
     * Constructor.
     *
     * @param descriptorDirectory the Directory with Evol-Press flat files
     * @throws FileNotFoundException if it does not exists
     * @throws NullPointerException if given parameter is null
     */
    public EvolPressFlatFileDataSource(String descriptorDirectory) throws FileNotFoundException, NullPointerException {
        super(descriptorDirectory);
    }

    /**
     * Reads structure descriptor files.
     */
    @Override
    public Descriptors<EvolPress> read(Structure structure) throws IOException {
        // Missing files throw FileNotFoundException below. A set that ends up empty because every
        // file was empty or failed to parse is turned into null here, so callers get null rather
        // than an empty collection.
        Descriptors<EvolPress> descriptors = readEvolPress(structure, descriptorDirectory);
        if (descriptors.isEmpty()) {
            return null;
        }
        return descriptors;
    }

    private Descriptors<EvolPress> readEvolPress(Structure structure, File descriptorDirectory) throws IOException {
        String pdbCode = structure.getPdbId();
        List<File> files;

        // Getting descriptor file by chain
        try {
            // Utils.getFiles selects the ".res" files for this PDB code; failures are rewrapped so
            // the message carries the directory path.
            files = Utils.getFiles(pdbCode, descriptorDirectory, FILE_EXTENSION);
        } catch (IOException ex) {
            throw new IOException("Error listing file in descriptor's directory: " + descriptorDirectory.getAbsolutePath(), ex);
        }

        // Checking if there are descriptor files
        if (files.isEmpty()) {
            throw new FileNotFoundException("No descriptor file found for this PDB: " + structure.getPdbId());
        }

        // This is only a warning to stderr, and every file found is still read.
        if (files.size() > structure.getChains().size()) {
            System.err.println("The number of files found is greater than the number of chains in this pdb. Total of " + files.size() + " files found.");
        }

        Descriptors<EvolPress> descriptors = new DescriptorsSet<>();

        //For each evol-press file found
        for (File evFile : files) {
            // Getting descriptors from the file
            if (evFile.length() > 0) { // non-empty file
                try {

                    // Each file builds its own set, so an exception in one file drops only that
                    // file's descriptors while the other chains still load.
                    descriptors.addAll(readEvolPressFile(structure, evFile));

                } catch (Exception ex) {
                    logger.error("Can't read evol-press file: " + evFile.getAbsolutePath(), ex);
                }
            }
        }
        return descriptors;
    }

    private Descriptors<EvolPress> readEvolPressFile(Structure structure, File evFile) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(evFile)))) {

            String line;
            // The first line is read before the loop. The caller skips zero-length files, so a
            // null here means the read itself produced nothing.
            line = reader.readLine();
            if (line == null) {
                throw new IOException("Could not read file, BufferedReader returns null!");
            }

            Descriptors<EvolPress> descriptors = new DescriptorsSet<>();
            // Starting at the infinities lets the first parsed pressure set both the maximum and
            // the minimum.
            double maxEvol = Double.NEGATIVE_INFINITY;
            double minEvol = Double.POSITIVE_INFINITY;

            // Getting the chain id from the file name
            int dot = evFile.getName().lastIndexOf('.');
            // The chain ID is the part of the name from index 4 up to the last dot, so "1abcA.res"
            // gives "A". This depends on the four-character PDB code prefix that write uses when
            // naming files.
            String chainID = evFile.getName().substring(4, dot);
            List<IResidue> residues = structure.getChain(chainID).getResidues();
            // sortedIndices[k] is the index in residues of the k-th residue in sorted order. The
            // file's 1-based position is read through it, which mirrors write, where the sorted
            // list and indexOf plus one are used.
            Integer[] sortedIndices = Utils.sort(residues);

            while (line != null) {

                if (line.equals("") || line.equals(NEWLINE)) {
                    line = reader.readLine();
                    continue;
                }

                // ignoring header
                if (line.startsWith("#")) {
                    line = reader.readLine();
                    continue;
                }

                // formating data
                String[] fields = line.trim().split("\\s+");

                // parsing data
                // getting residue number
                int number;
                // Example line "3 A 1.2345 [0.5,1.9] 0.3 10/12" splits into position, one-letter
                // code, raw pressure, interval, std and count/total. The last two are indexed from
                // the end because the bracketed interval can split into one token or several,
                // depending on the spaces around its comma.
                try {
                    number = Integer.parseInt(fields[0]);
                } catch (NumberFormatException ex) {
                    logger.warn("Can't parse residue number of " + structure.getPdbId() + " at line:\n" + line, ex);
                    line = reader.readLine();
                    continue;
                }

                //getting confidence intervals from specific file format
                String bayesBounds = line.substring(line.indexOf('[') + 1, line.indexOf(']'));
                String[] bounds = bayesBounds.split("\\s*,\\s*");
                double lower;
                double upper;
                try {
                    lower = Double.parseDouble(bounds[0]);
                    upper = Double.parseDouble(bounds[1]);
                } catch (NumberFormatException ex) {
                    logger.warn("Can't parse confidence interval for " + structure.getPdbId() + " at line:\n" + line, ex);
                    // An unparseable interval falls back to zero, and the line is still kept.
                    lower = 0D;
                    upper = 0D;
                }

                // getting stardard deviation
                double std;
                try {
                    std = Double.parseDouble(fields[fields.length - 2]);
                } catch (NumberFormatException ex) {
                    logger.warn("Can't parse standar deviation of poterior rate distribution for " + structure.getPdbId() + " at line:\n" + line, ex);
                    std = 0D;
                }

                //getting sequences number without gap 
                String[] msaData = fields[fields.length - 1].split("/");
                int seqsWithoutGaps;
                double freq;
                try {
                    seqsWithoutGaps = Integer.parseInt(msaData[0]);
                    // The cast makes this a floating-point division, so "10/12" gives about
                    // 0.8333. A total of zero yields Infinity or NaN instead of an exception.
                    freq = (double) seqsWithoutGaps / Integer.parseInt(msaData[1]);
                } catch (NumberFormatException ex) {
                    logger.warn("Can't parse frequency for " + structure.getPdbId() + " at line:\n" + line, ex);
                    freq = 0D;
                    seqsWithoutGaps = 0;
                }

                IResidue residue;
                try {
                    // Position 0, or a position past the chain length, throws
                    // ArrayIndexOutOfBoundsException, which this catch covers, so that line is
                    // skipped.
                    residue = residues.get(sortedIndices[number - 1]);
                } catch (IndexOutOfBoundsException ex) {
                    logger.warn("No residue at index " + (number - 1) + " found in residues of " + structure.getPdbId(), ex);
                    line = reader.readLine();
                    continue;
                }

                // The pressure is boxed so that an unparseable value stays null. A null value is
                // left out of the max/min range and is not normalized.
                Double value;
                try {
                    value = Double.parseDouble(fields[2]);
                    if (value > maxEvol) {
                        maxEvol = value;
                    }
                    if (value < minEvol) {
                        minEvol = value;
                    }
                } catch (NumberFormatException ex) {
                    logger.warn("Can't parse evol-press for " + structure.getPdbId() + " at line:\n" + line, ex);
                    value = null;
                }

                EvolPress evol = new EvolPress(residue);
                evol.setEvolutionaryPressure(value);
                evol.setAAFrequency(freq);
                evol.setBayesLowerBound(lower);
                evol.setBayesUpperBound(upper);
                evol.setBayesSTD(std);
                evol.setNumberOfSequencesWithoutGaps(seqsWithoutGaps);

                descriptors.add(evol);

                line = reader.readLine();
            }

            // Normalization waits until the whole file is read, because it needs the final range.
            normalizeEvolPress(descriptors, maxEvol, minEvol);
            return descriptors;
        } catch (Exception ex) {
            // The exception is rethrown unchanged; try-with-resources has already closed the
            // reader by this point.
            throw ex;
        }
    }

    /**
     * Min-max scaling to a rounded 0–100: with min 0.5 and max 2.5, a value of 1.0 gives 100*0.5/2
     * = 25. If every value is equal, delta is 0 and the result is 0/0 = NaN, which Math.round
     * turns into 0.
     */
    private void normalizeEvolPress(Descriptors<EvolPress> descriptors, double maxEvol, double minEvol) {
        double delta = maxEvol - minEvol;

        Iterator<EvolPress> iter = descriptors.iterator();
        while (iter.hasNext()) {
            EvolPress evolPress = iter.next();
            // Null entries are removed from the set, not just skipped.
            if (evolPress == null) {
                iter.remove();
                continue;
            }
            Double val = evolPress.getEvolutionaryPressure();
            if (val != null) {
                double norm = Math.round(100 * (val - minEvol) / delta);
                evolPress.setNormalizedEvolutionaryPressure(norm);
            }
        }
    }

    /**
     * Saves the Evol-Press's descriptors into flat files. Evol-Press is saved by chain Id.
     *
     * @param descriptors the descriptors to save
     * @return true if there were descriptors to save
     */
    @Override
    public boolean write(Descriptors<EvolPress> descriptors) throws IOException, NullPointerException, IllegalArgumentException {
        // Nothing is written and no file is touched when there are no descriptors.
        if (descriptors == null || descriptors.isEmpty()) {
            return false;
        }
        // The PDB id of the set's element names every file written, whatever chain each residue
        // belongs to.
        String pdbCode = descriptors.getElement().getPdbId();
        List<EvolPress> list = new ArrayList<>(descriptors);
        // The loop depends on this order keeping each chain's descriptors together, because every
        // chain change opens that chain's file with TRUNCATE_EXISTING.
        Collections.sort(list);
        //Get first chainId to set file name
        String chainID = list.get(0).getResidue().getChainId();
        File ev = new File(descriptorDirectory + File.separator + pdbCode + chainID + FILE_EXTENSION);
        BufferedWriter bw;
        try {
            bw = Files.newBufferedWriter(ev.toPath(), Utils.getDefaultCharset(),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException ex) {
            logger.error("Could not write Evol-press file for " + pdbCode + chainID);
            throw ex;
        }
        for (int i = 0; i < list.size(); i++) {
            EvolPress evol = list.get(i);
            if (!evol.getResidue().getChainId().equals(chainID)) {
                try {
                    // Closing flushes the previous chain's file; any error while closing is
                    // ignored.
                    bw.close();//close previous file
                } catch (IOException ex) {
                }
                chainID = evol.getResidue().getChainId();
                ev = new File(descriptorDirectory + File.separator + pdbCode + chainID + FILE_EXTENSION);
                try {//create new file
                    bw = Files.newBufferedWriter(ev.toPath(), Utils.getDefaultCharset(),
                            StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
                } catch (IOException ex) {
                    logger.error("Could not write Evol-press file for " + pdbCode + chainID);
                    throw ex;
                }
            }
            try {
                // A failed write skips only that line. toString returns "" when the one-letter
                // code cannot be found, which leaves a blank line that the reader skips.
                bw.write(toString(evol));
                bw.newLine();
            } catch (IOException ex) {
                //Problem writing to bw
            }
        }
        try {
            bw.close();
        } catch (IOException ex) {
            //Problem closing bw
        }

        // One tree file is created per chain descriptor, even when its tree is null, in which case
        // the file is empty. Errors here propagate out of write.
        if (descriptors.getChainDescriptors() != null) {
            for (ChainDataDescriptor chainDesc : descriptors.getChainDescriptors()) {
                File tree = new File(descriptorDirectory + File.separator + pdbCode + chainDesc.getChainID() + PHYLO_TREE_EXTENSION);
                try (BufferedWriter treeBW = Files.newBufferedWriter(tree.toPath(), Utils.getDefaultCharset(),
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING); ) {
                    String phyloTree = chainDesc.getDescriptor(ChainDataDescriptorTypes.EVOLPRESS_PHYLOTREE, ChainDataDescriptor.evolPressPhyloTreeClass);
                    if (phyloTree != null) {
                        treeBW.write(phyloTree);
                    }
                }
            }
        }

        // Returns true whenever there were descriptors, even if some individual line writes
        // failed.
        return true;

    }

    private String toString(EvolPress evol) {
        char name;
        try {
            name = Utils.getOneLetterCode(evol.getResidue().getName());
        } catch (StructureException ex) {
            return "";
        }
        // Rebuilds the total sequence count from count divided by frequency, truncated by the
        // cast. For example, 10 divided by the 10/12 frequency gives roughly 12. The fallback of a
        // zero count with zero frequency gives NaN, which the cast turns into 0.
        int numberOfSeqs = (int) (evol.getNumberOfSequencesWithoutGaps() / evol.getAAFrequency());
        // The columns are the 1-based position in the chain's sorted residues (as the reader maps
        // it), the one-letter code, the raw pressure, the Bayesian interval, the standard
        // deviation, and the without-gap count over the total.
        List<IResidue> residues = new ArrayList<>(evol.getResidue().getChain().getResidues());
        // If the residue is missing from its chain's list, indexOf returns -1, and the written
        // position becomes 0.
        Collections.sort(residues);
        // A null pressure is formatted as "null". The reader cannot parse that, so it reads the
        // pressure back as null again.
        return String.format(Utils.getLocale(),
                "%5d %5c %7.4f [%6.4f,%6.4f] %7.4f %4d/%d",
                residues.indexOf(evol.getResidue()) + 1,
                name,
                evol.getEvolutionaryPressure(),
                evol.getBayesLowerBound(),
                evol.getBayesUpperBound(),
                evol.getBayesSTD(),
                evol.getNumberOfSequencesWithoutGaps(),
                numberOfSeqs
        );
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected Class<EvolPress> getDescriptorClass() {
        // Names the descriptor type for the base class's generic handling.
        return EvolPress.class;
    }
}
