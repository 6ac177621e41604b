/*
 * Maps SideChainOrientation descriptors for one structure to and from a .sco text file with one
 * residue per line: name, chain, number plus insertion code, then the side-chain angles. read
 * finds the file by PDB ID through Utils.getFiles and takes the number of angle columns from the
 * first line. It then resolves every line, the first included, against the given Structure. write
 * orders rows by the indices from Utils.sort and emits the same columns with no header line, so
 * every written line is read back as data.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.AbstractFlatFileDescriptorDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.descriptors.sidechainorientation.SideChainOrientation;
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
 * Implements a bridge between flat files and SDL classes to read and write 
 * descriptors in a proper format.
 *
 * 

  Format of the SideChainOrientation *.sco file
------------------------------------------------------------

          Res Ch Seq    alpha    beta    chi1    chi2    chi3    chi4
          THR A   1L    114.5    19.3    54.6    12.7   175.0

 * 
 */
public class SideChainOrientationFlatFileDataSource extends 
        AbstractFlatFileDescriptorDataSource<SideChainOrientation> {
    
    /**
     * Returned to the superclass by getLogger; read uses it to report skipped lines, defaulted
     * angles and empty files.
     */
    static final Logger logger = LogManager.getLogger( 
            SideChainOrientationFlatFileDataSource.class.getName() );
    
    private static final String FILE_EXTENSION = ".sco"; 

    /** 
     * Starts a factory to read descriptor files.
     * 
     * @param descriptorDirectory the path where the data files will be read
     * @throws FileNotFoundException the directory doesn't exists
     * @throws java.lang.NullPointerException the descriptorDirectory is null
     * @see #end() 
     */
    public SideChainOrientationFlatFileDataSource(String descriptorDirectory) 
            throws FileNotFoundException, NullPointerException {
        super(descriptorDirectory);
    }

    /**
     * Unlike the rotamer file, there are no MODEL or CHAIN lines; the chain is a column of each
     * line. Returns null for a zero-byte file or when no line resolved, and wraps any failure
     * while reading in an Exception naming the file.
     */
    @Override
    public Descriptors<SideChainOrientation> read(Structure structure) 
                throws Exception {
        
        String pdbCode = structure.getPdbId();

        // list the files in the descriptor directory and filter them to read
        //only the ones with the given Pdb ID in their filename
        
        List<File> files = null;
        try {
            // Files are picked by PDB ID and the .sco extension; a listing failure is rethrown
            // with the directory path added.
            files = Utils.getFiles(pdbCode, descriptorDirectory, FILE_EXTENSION);
        }catch(IOException e) {
            throw new IOException("Error listing file in descriptor's directory: " 
                    + descriptorDirectory.getAbsolutePath(), e);
        }

        if(files.isEmpty()) {
            FileNotFoundException e = 
                    new FileNotFoundException("No descriptor file found for this PDB: " 
                    + structure.getPdbId());
            throw e;
        }
        
        if(files.size() > 1) {
            logger.warn("More than one file found for this pdb. Total of " 
                + files.size() + " files found. " 
                + "Using the first file in the list");
        }
        
        File descriptorFile = files.get(0); // the descriptor file was found, it might have no values in it
        
        // A zero-byte file is logged and yields null rather than an exception.
        if((boolean)(descriptorFile.length() == 0)) {
            logger.warn("File has length zero: " 
                    + descriptorFile.getAbsolutePath() + " : " 
                    + descriptorFile.length());
            return null;
        }
        
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(descriptorFile)))) {
            String line = null;
        
            // This first line both fixes the column count and, because the loop starts from it, is
            // read as the first residue.
            line = reader.readLine();
            if(line == null) {
                IOException ioe = new IOException(
                    "Could not read file, "
                    + "BufferedReader returns null: " 
                    + descriptorFile.getAbsolutePath());
               
                reader.close();
                throw ioe;
            }

            // number of angle columns, taken from the first line
            int size = line.split("\\s+").length - 3;

            Descriptors<SideChainOrientation> descriptorSet =
                    new DescriptorsSet<SideChainOrientation>();
            
            while(line != null) {
                    if(line.equals("") || line.equals(NEWLINE)) {
                        line = reader.readLine();
                        continue;
                    }
                    
                    // Splitting on runs of whitespace absorbs the padding that write puts before
                    // the number, and trailing spaces add no field because String.split drops
                    // trailing empty strings.
                    String[] fields = line.split("\\s+");
                    String chainId = fields[1].trim();
                    
                    Character iCode;
                    int number = -1;
                    try {
                        //fields: 0 = Residue name, 1 = Chain, 2 = Residue number,
                        String[] fullNumber = Utils.splitFullNumber(fields[2]);
                        number = Integer.parseInt(fullNumber[0]);
                        // The insertion code is the first character of the second part from
                        // Utils.splitFullNumber; a number that does not parse skips only this
                        // line.
                        iCode = fullNumber[1].charAt(0); 
                        
                    }catch(NumberFormatException nfe){
                            logger.warn("Can't parse residue number for: " 
                                        + pdbCode + ". Line: " + line, nfe);
                            line = reader.readLine();
                            continue;
                    }
                    
                    IResidue residue;
                    try {
                        // A residue missing from the given chain is logged and its line skipped.
                        residue = structure.getChain(chainId).getResidue(number, iCode);
                    } catch (StructureException se) {
                        logger.warn(String.format("No residue found with number %d%c in %s:%s ",
                                    number, iCode, pdbCode, chainId), se);
                        line = reader.readLine();
                        continue;
                    } 

                    double[] angles = new double[size];
                    
                    // size comes from the first line: THR A 1L 114.5 19.3 54.6 12.7 175.0 splits
                    // into eight fields, so size is 5 and angles come from fields 3 to 7. A later
                    // line with fewer columns throws ArrayIndexOutOfBoundsException, which the
                    // outer catch wraps, and extra columns are ignored.
                    for(int i = 0; i < size; i++) {
                        try {
                            angles[i] = Double.parseDouble(fields[i + 3]);
                        }catch(NumberFormatException nfe) {
                            // An unparsable angle becomes 0, and the residue is still kept.
                            angles[i] = 0;
                            logger.warn("Can't parse Side chain angle for: " 
                                    + pdbCode + ". Line: " + line, nfe);
                        }
                    }

                    SideChainOrientation d = new SideChainOrientation(residue);
                    d.setValues(angles);
                    descriptorSet.add(d);
                    line = reader.readLine();
            }

            // If every line was skipped, null is returned, as for an empty file.
            if(descriptorSet.isEmpty()) {
                    return null;
            }
            return descriptorSet;
        }catch(Exception e) {
            // Every failure in the block, including the null-line IOException and index errors
            // from short lines, is wrapped with the file path.
            throw new Exception("Can't read descriptors from file: " 
                    + descriptorFile.getAbsolutePath(), e);
        }
    }

    /**
     * Returns false for null or empty input. Otherwise it creates or truncates
     * directory/pdbId.sco, named from the PDB ID of getElement, and returns true once the writer
     * has closed. Any exception while writing, not just IOException, is rethrown as an IOException
     * naming the file.
     */
    @Override
    public boolean write(Descriptors<SideChainOrientation> descriptors)
            throws IOException, NullPointerException, IllegalArgumentException {
        
        if(descriptors != null && !descriptors.isEmpty()) {
            // must have a descriptor to get the structure's ID
            String pdbCode = descriptors.getElement().getPdbId();
            
            // create the file, erasing anything that it may already have
            File file = new File(descriptorDirectory + File.separator 
                    + pdbCode + FILE_EXTENSION);
            
            try (BufferedWriter bw = Files.newBufferedWriter(
                    file.toPath(), Utils.getDefaultCharset(),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING)){

                SideChainOrientation[] array = descriptors
                        .toArray(new SideChainOrientation[descriptors.size()]);
                // The returned values index into array, so rows are written in the order those
                // indices give.
                Integer[] sortedIndices = Utils.sort(array);

                    for(int i = 0; i < sortedIndices.length; i++) {
                        SideChainOrientation d = array[sortedIndices[i]];
                        IResidue r = d.getResidue();

                        // Name left-aligned in three characters, the chain ID, the number
                        // right-aligned in seven, then the insertion code, e.g. THR, A, 1 and L
                        // give THR A       1L plus a space, which read splits into fields 0 to 2.
                        bw.write(String.format("%-3s %s %7d%c ", r.getName().trim(), 
                                    r.getChainId(), r.getNumber(), r.getInsCode()));
                        
                        bw.write(this.toString(d));
                        
                        bw.newLine();
                    } 
            } catch(Exception e) {
                throw new IOException("Could not write descriptors to: " 
                        + file.getAbsolutePath(), e);
            }
            return true;
        }else {
            return false;
        }
    }

    /**
     * Formats the side chain angles of a descriptor.
     * 
     * @param d the descriptor to format
     * @return the formatted angles
     */
    private String toString(SideChainOrientation d){
        
        StringBuilder sb = new StringBuilder();
        
        // Each value becomes a 10-wide, 3-decimal number plus a space, e.g. 114.5 gives three
        // spaces, 114.500 and a space; read parses these with Double.parseDouble, so the locale
        // from Utils.getLocale must produce a dot.
        double[] values = d.getValues();
        for(int i = 0; i < values.length; i++) {
            sb.append(String.format(Utils.getLocale(), "%10.3f ", values[i]));
        }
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
    protected Class<SideChainOrientation> getDescriptorClass() {
        return SideChainOrientation.class;
    }

}
