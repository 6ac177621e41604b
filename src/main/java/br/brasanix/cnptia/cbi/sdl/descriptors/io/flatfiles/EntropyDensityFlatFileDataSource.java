/*
 * Stores per-residue entropy density descriptors of one structure as an intra-chain file and an
 * interface file, named after the PDB code, in two sub-directories of the descriptor directory.
 * read parses the first matching file of each kind into one residue map, intra-chain file first,
 * appends interface values after the intra-chain ones and marks those residues as IFR. It then
 * zero-pads every non-IFR residue so each array has both halves. write sorts the descriptors and
 * writes every one to the intra-chain file but only IFR ones to the interface file, deleting that
 * file when none was written.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.entropydensity.EntropyDensity;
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
 * Class to read and write {@link EntropyDensity} to the flat-file settings. The
 * directory provided holds two sub-directories named {@link #INTRACHAIN_DIR_NAME}
 * and {@link #INTERFACE_DIR_NAME}, where intra- and inter-chain descriptors will be
 * stored, respectively.
 *
 */
public class EntropyDensityFlatFileDataSource
        extends AbstractFlatFileDescriptorDataSource<EntropyDensity> {
    static final Logger logger = LogManager.getLogger(EntropyDensityFlatFileDataSource.class.getName());
    /**
     * The extensions differ from the energy density ones while the sub-directory names match, so
     * both descriptor types can share the same two sub-directories.
     */
    protected static final String INTRACHAIN_FILE_EXTENSION = ".int_ent";
    protected static final String INTERFACE_FILE_EXTENSION = ".ifr_ent";
    private static final String INTRACHAIN_DIR_NAME = "intrachain", INTERFACE_DIR_NAME = "interface";

    /**
     * @param descriptorDirectory
     * @throws java.io.FileNotFoundException
     * @throws NullPointerException if the directory does not exists
     */
    public EntropyDensityFlatFileDataSource(String descriptorDirectory) throws FileNotFoundException, NullPointerException {
        super(descriptorDirectory);

        //guarantee sub-directories exists
        File subDir = new File(descriptorDirectory + File.separator + INTRACHAIN_DIR_NAME);
        if (!subDir.exists()) {
            subDir.mkdir();
        }
        subDir = new File(descriptorDirectory + File.separator + INTERFACE_DIR_NAME);
        if (!subDir.exists()) {
            subDir.mkdir();
        }

    }

    /**
     * Returns null when no line resolves to a residue of the structure, and throws
     * FileNotFoundException when no file of either kind exists. An I/O error in either file
     * propagates straight out.
     */
    @Override
    public Descriptors<EntropyDensity> read(Structure structure) throws IOException{
        String pdbCode = structure.getPdbId();
        List<File> files;
        int numOfIntraChainFiles;
        int numOfInterChainFiles;

        //list files using the filter
        try {
            // Intra-chain matches come first and interface matches are appended, so
            // numOfIntraChainFiles is the split point between the two kinds.
            files = Utils.getFiles(pdbCode,
                    new File(descriptorDirectory + File.separator + INTRACHAIN_DIR_NAME),
                    INTRACHAIN_FILE_EXTENSION);

            numOfIntraChainFiles = files.size();
            files.addAll(Utils.getFiles(pdbCode,
                    new File(descriptorDirectory + File.separator + INTERFACE_DIR_NAME),
                    INTERFACE_FILE_EXTENSION));
            numOfInterChainFiles = (files.size() - numOfIntraChainFiles);

        } catch (IOException e) {
            throw new IOException("Error listing file in descriptor's directory: "
                    + descriptorDirectory.getAbsolutePath(), e);
        }

        //if nothing, throw an exception
        if (files.isEmpty()) {
            throw new FileNotFoundException("No descriptor file found for this PDB: " + structure.getPdbId());
        }

        //if great than 2, warn but continue
        if (files.size() > 2) {
            // Only the first file of each kind is read below.
            logger.warn("More than two files found for this pdb. Total of " + files.size() + " files found. Using the first two files in the list");
        }

        //read intra & interface
        Map<IResidue, EntropyDensity> map = new HashMap<>();

        // read intra-file first
        if (numOfIntraChainFiles > 0) {
            // The same element as files.get(0), the first intra-chain match; a zero-length file is
            // skipped.
            File intraChain
                    = files.subList(0, numOfIntraChainFiles).get(0);
            if (intraChain.length() > 0) {
                // Read first so that intra-chain values lead each residue's array and the
                // interface read can set the IFR flag last.
                readEntropyDensityFile(map, structure, intraChain, StructuralType.ISOLATION);
            }

        }

        // read inter-file next
        if (numOfInterChainFiles > 0) {
            // files.get(numOfIntraChainFiles), the first interface match.
            File interChain
                    = files.subList(numOfIntraChainFiles,
                            (numOfInterChainFiles + numOfIntraChainFiles)).get(0);
            if (interChain.length() > 0) {

                // Nothing is caught here, so a failure in this file aborts the whole read even if
                // the intra-chain file was parsed.
                readEntropyDensityFile(map, structure, interChain, StructuralType.COMPLEX_INTERFACE);
            }
        }

        // Only IFR residues have an interface row: the others get zeros in that half.
        for (EntropyDensity ent : map.values())
            if (!ent.isIFR()) ent.setValues(Arrays.copyOf(ent.getValues(), ent.getValues().length * 2));
        // Checked after padding. An empty map skips the padding loop and yields null. For a
        // non-IFR residue the padding turns [0.7, 0.9] into [0.7, 0.9, 0.0, 0.0].
        if (map.isEmpty()) {
            return null;
        }

        Descriptors<EntropyDensity> descriptors = new DescriptorsSet<>(map.values());
        return descriptors;
    }

    /**
     * Parses one file into map the same way as the energy density reader. It also marks every
     * residue it touches with whether this file is the interface file.
     */
    private void readEntropyDensityFile(Map<IResidue, EntropyDensity> map, Structure structure, File file, StructuralType structuralType) throws IOException {

        try(BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));) {

            String line = null;

            //the first line gives the number of values per residue
            line = reader.readLine();
            if (line == null) {
                IOException ex = new IOException("Could not read file, BufferedReader returns null!");			
                throw ex;
            }
            // size is the first line's column count minus the three leading columns, and that
            // first line is then parsed as data too. A line with three leading columns and four
            // values gives size 4.
            final int size = line.split("\\s+").length - 3;

            //read entropy density for every residue
            while (line != null) {
                // Blank lines are skipped. NEWLINE is not declared in this class.
                if (!line.equals("") && !line.equals(NEWLINE)) {
                    String[] fields = line.split("\\s+");

                    //0. chain identifier
                    String chain = fields[0].trim();

                    //1. residue number
                    String[] fullNumber;
                    int number;
                    try{
                        fullNumber = Utils.splitFullNumber(fields[1]);
                        // fullNumber[0] must parse as an int and fullNumber[1] supplies the
                        // insertion code. A number that does not parse drops the line.
                        number = Integer.parseInt(fullNumber[0]);
                    }catch (NumberFormatException ex) {
                        logger.warn("Can't parse residue number of " 
                                 + structure.getPdbId() + " at line: " + line, ex);
                        // The reader must be advanced before continue, because the readLine at the
                        // bottom of the loop is skipped.
                        line = reader.readLine();
                        continue;
                    }
                    Character iCode = fullNumber[1].charAt(0);

                    // get the data entropy density values
                    double[] values = new double[size];
                    for (int i = 0; i < size; i++) {
                        try {
                            // Values start at the fourth column; the third column is not read.
                            values[i] = Double.parseDouble(fields[i + 3]);

                        } catch (NumberFormatException e) {
                            logger.warn("Can't parse entropy density value for " 
                                    + structure.getPdbId() + " at line:\n" + line, e);
                            // An unparsable value becomes 0, so every accepted line yields exactly
                            // size values.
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
                        logger.warn(String.format("Can't find residue number %d%c of %s%s at line %s.", 
                                number, iCode, structure.getPdbId(), chain, line), e);
                        line = reader.readLine();
                        continue;
                    }

                    EntropyDensity ent
                            = map.get(residue); //search by hash code
                    if (ent == null) {
                        ent = new EntropyDensity(residue);
                        map.put(residue, ent);
                    }

                    //append to the values already read for this residue
                    if (ent.getValues() == null) {
                        ent.setValues(values);

                    } else {
                        // For example, intra values [0.7, 0.9] followed by interface values [0.2,
                        // 0.4] give [0.7, 0.9, 0.2, 0.4].
                        double[] array = Arrays.copyOf(ent.getValues(), ent.getValues().length + values.length);
                        System.arraycopy(values, 0, array, ent.getValues().length, values.length);
                        ent.setValues(array);
                    }
                    // Set on every line, so the flag keeps the value from the last file that
                    // listed the residue. Because the intra-chain file is read first, a residue in
                    // both files ends as IFR.
                    ent.setIFR(structuralType == StructuralType.COMPLEX_INTERFACE);
                }

                line = reader.readLine();
            }

        } catch (Exception e) {
        	throw e;
        }
    }


    /**
     * Returns false for an empty set. Otherwise both files are rewritten and true is returned.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean write(Descriptors<EntropyDensity> descriptors)
            throws IOException,
            NullPointerException,
            IllegalArgumentException {
    	
    	String pdbCode = descriptors.getElement().getPdbId();
        if (descriptors == null || descriptors.isEmpty()) {
            return false;
        }
        //order the set
        List<EntropyDensity> list = new ArrayList<>(descriptors);
        // Lines come out in EntropyDensity's compareTo order.
        Collections.sort(list);

        File intraFile = new File(descriptorDirectory + File.separator + INTRACHAIN_DIR_NAME
                + File.separator + pdbCode + INTRACHAIN_FILE_EXTENSION);
        //write file
        File interFile = new File(descriptorDirectory + File.separator + INTERFACE_DIR_NAME
                + File.separator + pdbCode + INTERFACE_FILE_EXTENSION);
        // Becomes true when the first IFR descriptor is written, and decides below whether the
        // interface file is kept.
        boolean isComplex =  false;
        try(BufferedWriter intraBw = Files.newBufferedWriter(intraFile.toPath(),
        		Utils.getDefaultCharset(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, 
        		StandardOpenOption.TRUNCATE_EXISTING);
        		BufferedWriter interBw = Files.newBufferedWriter(interFile.toPath(),
        				Utils.getDefaultCharset(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, 
        				StandardOpenOption.TRUNCATE_EXISTING);){

            for (Object bean : list) {
                EntropyDensity entropyDensity = (EntropyDensity) bean;
                String line = entropyDensity.toString(StructuralType.ISOLATION);
                // Every descriptor gets an intra-chain line, unlike the energy writer, which skips
                // empty strings.
                intraBw.write(line);
                intraBw.newLine();

                line = entropyDensity.toString(StructuralType.COMPLEX_INTERFACE);
                // Only IFR residues go to the interface file. This matches read, which pads
                // non-IFR residues with zeros instead of expecting an interface row.
                if(entropyDensity.isIFR()){
                    interBw.write(line);
                    interBw.newLine();
                    isComplex = true;
                }
            }

        } catch (IOException e) {
            throw new IOException("Could not write descriptors to: "
                    + intraFile.getAbsolutePath() + " and "
                    + interFile.getAbsolutePath(), e);
        }

        // no interface residues: drop the empty interface file
        if (!isComplex) {
            // Runs after the try block has closed both writers, so the file is no longer open when
            // it is deleted.
            interFile.delete();
        }

        return true;
    }

    /**
     * Counts entries whose names start with pdbId in the interface sub-directory and then the
     * intra-chain one. The glob matches any extension.
     */
    @Override
    public int exists(String pdbId) throws IOException {
        int count = 0;
        try(DirectoryStream<Path> stream
                = Files.newDirectoryStream(new File(this.descriptorDirectory
                        + File.separator + INTERFACE_DIR_NAME).toPath(), pdbId + "*")){
            Iterator<Path> iter = stream.iterator();
            while(iter.hasNext()) {
                iter.next();
                count++;
            }
        } catch (Exception e) {
            count = new File(this.descriptorDirectory
                    + File.separator + INTERFACE_DIR_NAME).list().length;
        }
        
        try(DirectoryStream<Path> stream
                = Files.newDirectoryStream(new File(this.descriptorDirectory
                        + File.separator + INTRACHAIN_DIR_NAME).toPath(), pdbId + "*")){
            Iterator<Path> iter = stream.iterator();
            while(iter.hasNext()) {
                iter.next();
                count++;
            }
        } catch (Exception e) {
            count = count + new File(this.descriptorDirectory
                    + File.separator + INTRACHAIN_DIR_NAME).list().length;
        }
        return count;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected Class<EntropyDensity> getDescriptorClass() {
        return EntropyDensity.class;
    }
}
