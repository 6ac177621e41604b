/*
 * Maps Rotamer descriptors for one structure to and from a single .rot text file in the descriptor
 * directory, named from the structure's PDB ID. read finds the file through Utils.getFiles and
 * discards its first line. It then walks the MODEL, CHAIN and residue lines, resolves each residue
 * against the given Structure and keeps only model 1. write sorts the descriptors and creates or
 * truncates the file. It then emits the layout read expects: a models line, a MODEL -1 line, a
 * CHAIN line at each change of chain, and one residue line per descriptor built by toString.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.AbstractFlatFileDescriptorDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.descriptors.rotamer.Rotamer;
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
 * Reads and writes protein Rotamer descriptors from a flat file.
 */
public class RotamerFlatFileDataSource extends 
        AbstractFlatFileDescriptorDataSource<Rotamer> {
    /**
     * Returned to the superclass by getLogger; read uses it to report lines it skips or fills with
     * defaults.
     */
    static final Logger logger = LogManager.getLogger( 
            RotamerFlatFileDataSource.class.getName() );
    /** The file extension for this kind of descriptor file. */
    protected static final String FILE_EXTENSION = ".rot";
    /**
     * Slots per residue: six values from columns 2 to 7 of a residue line, then the rotamer code
     * and the Ramachandran region code from columns 8 and 9.
     */
    private static final int NUMBER_OF_VALUES = 8;
    
    
    /**
     * Starts a factory to read descriptor files. After end using this datasource 
     * call the {@link #end() } method to free resources.
     * 
     * @param descriptorDirectory the path where the data files will be read
     * @throws FileNotFoundException the directory doesn't exists
     * @throws java.lang.NullPointerException the descriptorDirectory is null
     * @see #end() 
     */
    public RotamerFlatFileDataSource(String descriptorDirectory) 
            throws FileNotFoundException, NullPointerException  {
        super(descriptorDirectory);
    }

    /**
     * Returns null rather than an empty set when the file has zero bytes or no residue line
     * resolved. A missing file raises FileNotFoundException, and only the first matching file is
     * read.
     */
    @Override
    public Descriptors<Rotamer> read(final Structure structure) 
            throws Exception {
        
        String pdbCode = structure.getPdbId();

        // list the files in the descriptor directory and filter them to read 
        //only the ones with the given Pdb ID in their filename
        
        List<File> files = null;
        
        try {
            // Files are picked by PDB ID and the .rot extension; a listing failure is rethrown
            // with the directory path added.
            files = Utils.getFiles(pdbCode, descriptorDirectory, FILE_EXTENSION);
        }catch(IOException e) {
            throw new IOException("Error listing file in descriptor's directory: " 
                    + descriptorDirectory.getAbsolutePath(), e);
        }

        if (files.isEmpty()) {
        	throw new FileNotFoundException("No descriptor file found for this PDB: " + structure.getPdbId());
        }
        
        if (files.size() > 1) {
                logger.warn("More than one file found for this pdb. Total of " 
                        + files.size() + " files found. " 
                        + "Using the first file in the list");
        }

        File descriptorFile = files.get(0); // the descriptor file was found, it might have no values in it
        
        // A zero-byte file counts as a structure without rotamer values, so null is returned
        // before the file is opened.
        if ((boolean) (descriptorFile.length() == 0)) {
            return null;
        }

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(descriptorFile)))) {

            String line = null;

            // This first line is the NUMBER OF MODELS line that write emits; it is discarded, and
            // the loop starts from the line after it.
            line = reader.readLine();

            if (line == null) {
                    IOException ioe =  new IOException(
                            "Could not read file, "
                            + "BufferedReader returns null!");
                    throw ioe;
            }
            
            Descriptors<Rotamer> descriptorSet = new DescriptorsSet<Rotamer>();
            
            line = reader.readLine(); // pula o cabecalho
            // Defaults to 1 so that residue lines are still read from a file without any MODEL
            // line.
            int nrModel = 1;
            String chainID = null;
            
            while (line != null) {

                if (line.equals("") || line.equals(NEWLINE)) {
                    line = reader.readLine();
                    continue;
                }
                if (line.startsWith("MODEL")) { // the descriptor file could have more than one model - check this
                    // The model number is the second whitespace-separated token; the MODEL  -1
                    // line that write emits becomes model 1 here.
                    nrModel = Integer.parseInt(line.split("\\s+")[1]);
                    if (nrModel == -1) { // model -1 is treated as model 1
                        nrModel = 1;
                    }
                    if (nrModel > 1) { // ignores this and the following models
                        break;
                    }
                } else if (line.startsWith("CHAIN")) {

                    // The ID after the colon applies to every residue line up to the next CHAIN
                    // line; a residue line before any CHAIN line is looked up with chainID still
                    // null.
                    chainID = line.split(":\\s+")[1].trim();
                } else {
                    // Columns: 0 residue name, 1 number with insertion code, 2 to 7 values, 8
                    // rotamer code, 9 region code. A line with fewer than ten columns throws
                    // ArrayIndexOutOfBoundsException, which is not caught inside the loop.
                    String[] fields = line.split("\\s+");

                    int number = -1;
                    String[] fullNumber;
                    try {
                        // The numeric part comes first and the insertion code second; a number
                        // that does not parse skips only this line.
                        fullNumber = Utils.splitFullNumber(fields[1]); // field [0] = is residue name
                        number = Integer.parseInt(fullNumber[0]);
                    } catch (NumberFormatException nfe) {
                        logger.warn("Can't parse residue number of "
                                + pdbCode + " at line: " + line, nfe);
                        line = reader.readLine();
                        continue;
                    }
                    
                    Character iCode = fullNumber[1].charAt(0);
                   
                    IResidue residue;
                    try {
                        // A residue missing from the structure is logged and its line skipped, so
                        // the set can hold fewer descriptors than the file has residue lines.
                        residue = structure.getChain(chainID).getResidue(number, iCode);
                            
                    } catch (StructureException se) {
                        logger.warn(String.format("Can't find residue number %d%c of %s%s at line %s.",
                                    number, iCode, pdbCode, chainID, line), se);
                        line = reader.readLine();
                        continue;
                    }

                    Rotamer rot = new Rotamer(residue);

                    double[] values = new double[NUMBER_OF_VALUES];

                    // Parses columns 2 to 9 into all eight slots as doubles, storing 0 for any
                    // that fails; the last two slots are then overwritten by the integer parses
                    // below.
                    for (int i = 0; i < values.length; i++) {
                        try {
                            values[i] = Double.parseDouble(fields[i + 2]);
                        } catch (NumberFormatException nfe) {

                            logger.warn("Can't parse rotamer values for "
                                    + pdbCode + " at line: " + line, nfe);
                            values[i] = 0;
                        }
                    }

                    int rotamerCode;
                    try {
                        // Column 8 is parsed again as an integer; on failure -1 is stored instead
                        // of the 0 the loop left.
                        rotamerCode = Integer.parseInt(fields[8]);
                    } catch (NumberFormatException nfe) {

                        logger.warn("Can't parse rotamer code for "
                                + pdbCode + " at line: " + line, nfe);
                        rotamerCode = -1;
                    }

                    values[values.length - 2] = rotamerCode;

                    int region;
                    try {
                        
                        // Same scheme for column 9: an unparsable region code becomes -1 in the
                        // last slot.
                        region = Integer.parseInt(fields[9]);
                        
                    } catch (NumberFormatException nfe) {

                        logger.warn("Can't parse ramachandran region code for "
                                + pdbCode + " at line: " + line, nfe);
                        region = -1;
                    }
                    values[values.length - 1] = region;

                    rot.setValues(values);
                    descriptorSet.add(rot); // and add the residue descriptor to the list
                }
                line = reader.readLine();
            }

            // If every line was skipped or was a MODEL or CHAIN line, null is returned, just as
            // for an empty file.
            if (descriptorSet.isEmpty()) {
                    return null;
            }
            return descriptorSet;

        }catch(Exception e) {
            // Errors reach the caller unchanged, after try-with-resources has closed the reader.
            throw e;
        }
    }

    /**
     * Returns false without touching the disk for null or empty input. Otherwise it overwrites
     * directory/pdbId.rot and returns true, taking the file name only from the PDB ID of
     * getElement.
     */
    @Override
    public boolean write(Descriptors<Rotamer> descriptors) 
            throws IOException, NullPointerException, IllegalArgumentException {
        
        if (descriptors != null && !descriptors.isEmpty()) {
            // must have a descriptor to get the structure's ID
            String pdbCode = descriptors.getElement().getPdbId();

            // copies Descriptors to an ArrayList and sorts the descriptors
            List<Rotamer> list = new ArrayList<>(descriptors);
            // Rotamer's natural ordering sets the row order, and with it where CHAIN lines fall,
            // since one is written whenever the chain ID differs from the previous row's.
            Collections.sort(list); // order by residue

            // create the file, erasing anything that it may already have
            File file = new File(descriptorDirectory + File.separator
                    + pdbCode + FILE_EXTENSION);

            try (BufferedWriter bw = Files.newBufferedWriter(
                    file.toPath(), Utils.getDefaultCharset(),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {

                // These two lines match read: the first is discarded there, and MODEL  -1 is read
                // as model 1.
                if (list.size() > 0) { // there is at least one descriptor
                    // writes the number of models
                    bw.write("NUMBER OF MODELS:  1");
                    bw.newLine();
                    bw.write("MODEL  -1");
                    bw.newLine();
                }
                
                String currentChain = null;
                
                for (Rotamer rot : list) {

                    // currentChain starts null, so the first row always gets a CHAIN line; a chain
                    // that reappears after another chain gets a second CHAIN line.
                    if(!rot.getResidue().getChainId().equals(currentChain)) {

                        bw.write("CHAIN: " + rot.getResidue().getChainId());
                        bw.newLine();
                    }
                    
                    IResidue residue = rot.getResidue();
                    // Name right-aligned in three characters, two spaces, then the number
                    // zero-padded to four digits followed directly by the insertion code, e.g.
                    // ALA, 12 and code A give ALA  0012A, which read sees as columns 0 and 1.
                    bw.write(String.format(Utils.getLocale(), "%3s  %04d%c",
                            residue.getName(), residue.getNumber(),
                            residue.getInsCode()));

                    bw.write( this.toString(rot) );
                    
                    bw.newLine();

                    currentChain = rot.getResidue().getChainId();
                }
                return true;
            } catch(IOException e) {
                throw new IOException("Could not write descriptors to: "
                        + file.getAbsolutePath(), e);
            }
        }
        return false;
    }
    
    /**
     * Each value of getAngles becomes a space plus a 10-wide, 4-decimal number, e.g. 12.5 gives
     * four spaces then 12.5000. The two codes follow as space-prefixed 2-wide integers. read takes
     * the codes from columns 8 and 9, so exactly six angles must come first, and its
     * Double.parseDouble needs the locale to produce a dot.
     */
    private String toString(Rotamer rot) {

        StringBuilder sb = new StringBuilder();
        
        for(double v : rot.getAngles()) {
            sb.append( String.format(Utils.getLocale(), " %10.4f", v) );
        }
            
        sb.append( String.format( " %2d", rot.getRotamer() ) );
        sb.append( String.format( " %2d", rot.getRegion().region() ) );

        return sb.toString();
    }

    /**
     * Gives the superclass this class's logger.
     */
    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * Tells the superclass which descriptor type this data source reads and writes.
     */
    @Override
    protected Class<Rotamer> getDescriptorClass() {
        return Rotamer.class;
    }
}
