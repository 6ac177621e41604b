/*
 * Reads and writes per-residue electrostatic potential values as a whitespace-separated text file
 * named after the PDB ID with the .ep extension. write sorts the descriptors and prints a "Chain :
 * ID" line whenever the chain changes. It then writes one row per residue with its name, padded
 * number and insertion code, five summary values, and one value for each entry of atoms after the
 * first. read walks the same rows, takes the chain from the latest "Chain" line, resolves each
 * residue in the given Structure and stores the values in an ElectrostaticPotential under the five
 * summary keys or the atom names. The column order in atoms ties the two methods together, so
 * existing files only read correctly while that order is unchanged.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles;

import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.ep.ElectrostaticPotential;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.AbstractFlatFileDescriptorDataSource;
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

public class ElectrostaticPotentialFlatFileDataSource
        extends AbstractFlatFileDescriptorDataSource<ElectrostaticPotential> {

    static final Logger logger
            = LogManager.getLogger(ElectrostaticPotentialFlatFileDataSource.class.getName());
    /**
     * Appended to the PDB ID to name written files and passed to Utils.getFiles to find the file
     * to read.
     */
    protected static final String FILE_EXTENSION = ".ep";
    /**
     * Atom Type List in Fixed Number Sequence
     */
    public static final String[] atoms = {"CA", "AD1", "AD2",
        "AE1", "AE2", "CB", "CD", "CD1", "CD2", "CE", "CE1", "CE2",
        "CE3", "CG", "CG1", "CG2", "CH2", "CZ", "CZ2", "CZ3", "N",
        "ND1", "ND2", "NE", "NE1", "NE2", "NH1", "NH2", "NZ", "OD1",
        "OE1", "OE2", "OG", "OG1", "OH", "SD", "SG"};

    public ElectrostaticPotentialFlatFileDataSource(String descriptorDirectory)
            throws FileNotFoundException, NullPointerException {
        super(descriptorDirectory);
    }

    @Override
    public Descriptors<ElectrostaticPotential> read(Structure structure)
            throws Exception {

        String pdbCode = structure.getPdbId();
        List<File> files;

        try {
            files = Utils.getFiles(pdbCode, descriptorDirectory, FILE_EXTENSION);
        } catch (IOException ex) {
            throw new IOException(
                    "Error listing file in descriptor's directory: "
                    + descriptorDirectory.getAbsolutePath(), ex);
        }

        // Finding no file is an error, while several matches only warn and the first is read.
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

        Descriptors<ElectrostaticPotential> eps;
        eps = new DescriptorsSet<>();

        // Keys for the five summary columns in file order: the CA value, then LHA, absolute,
        // average and surface.
        String[] atomsNames = new String[]{"CA", "LHA", "Absolute",
            "Average", "Surface"};

        //Initial setup
        try (BufferedReader reader
                = new BufferedReader(
                        new InputStreamReader(
                                new FileInputStream(descriptorFile)))) {
            IResidue residue;
            String line = null;
            String chainID = null;
            String[] cols;

            line = reader.readLine();
            if (line == null) {
                throw new IOException("Could not read file, BufferedReader returns null!");
            }

            //Parse the descriptor file
            while (line != null) {

                if (line.equals("") || line.equals(NEWLINE)) {
                    line = reader.readLine();
                    continue;
                }

                // write emits "Chain : X", so skipping the colon and one space and trimming yields
                // the ID; rows up to the next such line are resolved in this chain.
                if (line.startsWith("Chain")) {
                    chainID = line.substring(line.indexOf(":") + 2).trim();
                } else {
                    // The trim is needed because write right-aligns the name in 11 characters.
                    // Resulting columns: cols[0] is the name, cols[1] the number with insertion
                    // code, cols[2..6] the five summary values, and cols[7] onward correspond to
                    // atoms[1] onward.
                    cols = line.trim().split("\\s+");
                    int number;
                    String[] fullNumber;
                    try {

                        fullNumber
                                = Utils.splitFullNumber(cols[1]);
                        number = Integer.parseInt(fullNumber[0]);

                    } catch (NumberFormatException nfe) {
                        logger.warn("Can't parse residue number of "
                                + pdbCode + " at line: " + line, nfe);
                        line = reader.readLine();
                        continue;
                    }

                    Character iCode = fullNumber[1].charAt(0);
                    try {
                        residue = structure.getChain(chainID).getResidue(number, iCode);
                    } catch (StructureException se) {
                        // A residue absent from the Structure is skipped, and the warning carries
                        // only its number.
                        logger.warn(number + "", se);
                        line = reader.readLine();
                        continue;
                    }

                    ElectrostaticPotential ep
                            = new ElectrostaticPotential(residue);

                    //Values at CA, LHA, absolute, average and surface
                    for (int i = 0; i < 5; i++) {
                        try {
                            double value = Double.parseDouble(cols[i + 2]);
                            ep.setEP(atomsNames[i], value);
                        } catch (NumberFormatException nfe) {
                            logger.warn("Can't parse EP value for " + pdbCode
                                    + " at line:\n" + line, nfe);
                        }
                    }

                    // cols[i + 6] pairs atoms[i] with its column, so i = 1 reads cols[7] for AD1.
                    // A value is stored only when the residue has that atom, and the bound on
                    // cols.length stops early on short rows instead of failing.
                    for (int i = 1; i < atoms.length && (i + 6) < cols.length; i++) {
                        if (residue.hasAtom(atoms[i])) {
                            try {
                                double value = Double.parseDouble(cols[i + 6]);
                                ep.setEP(atoms[i], value);
                            } catch (NumberFormatException nfe) {
                                logger.warn("Can't parse EP value for " + pdbCode
                                        + " at line:\n" + line, nfe);
                            }
                        }
                    }

                    eps.add(ep);
                }

                line = reader.readLine();
            }

            // A file with no resolvable residues gives null, the same as an empty file.
            if (eps.isEmpty()) {
                eps = null;
            }
        } catch (Exception ex) {
            throw ex;
        }

        return eps;
    }

    @Override
    public boolean write(Descriptors<ElectrostaticPotential> descriptors)
            throws IOException,
            NullPointerException, IllegalArgumentException {

        // Null or empty input writes nothing and returns false; otherwise directory/PDBID.ep is
        // created or truncated and true is returned.
        if (descriptors != null && !descriptors.isEmpty()) {

            String pdbCode = descriptors.getElement().getPdbId();

            List<ElectrostaticPotential> list = new ArrayList<>(descriptors);

            Collections.sort(list);

            File file = new File(this.descriptorDirectory + File.separator
                    + pdbCode + FILE_EXTENSION);
            try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(),
                    Utils.getDefaultCharset(), StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {

                double d;

                String currentChain = null;

                for (ElectrostaticPotential ep : list) {

                    // A chain line is written whenever the chain ID differs from the previous
                    // row's, starting with the first row since currentChain is null.
                    if (!ep.getResidue().getChainId().equals(currentChain)) {
                        writer.write("Chain : " + ep.getResidue().getChainId());
                        writer.newLine();
                    }

                    IResidue residue = ep.getResidue();
                    // %11s right-aligns the residue name and %04d zero-pads the number, so residue
                    // 7 with insertion code A is written as 0007A.
                    writer.write(String.format(Utils.getLocale(), "%11s %04d%s",
                            residue.getName(), residue.getNumber(),
                            residue.getInsCode()));

                    d = ep.getEpAtCA();
                    writer.write(String.format(Utils.getLocale(), " %11.3f", d));
                    d = ep.getEpAtLHA();
                    writer.write(String.format(Utils.getLocale(), " %11.3f", d));
                    d = ep.getEpAbsolute();
                    writer.write(String.format(Utils.getLocale(), " %11.3f", d));
                    d = ep.getEpAverage();
                    writer.write(String.format(Utils.getLocale(), " %11.3f", d));
                    d = ep.getEpAtSurface();
                    writer.write(String.format(Utils.getLocale(), " %11.3f", d));

                    // One column is written for each atoms entry from index 1, whatever atoms the
                    // residue has, so every row has 2 + 5 + 36 = 43 columns; read ignores the
                    // columns for atoms the residue lacks.
                    for (int i = 1; i < atoms.length; i++) {
                        double val = ep.getEP(atoms[i]);
                        writer.write(String.format(Utils.getLocale(), " %11.3f", val));
                    }
                    writer.newLine();

                    currentChain = ep.getResidue().getChainId();
                }

                return true;
            } catch (IOException ex) {
                throw new IOException(
                        "Could not write descriptors to file: " + file.getAbsolutePath(), ex);
            }
        }

        return false;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected Class<ElectrostaticPotential> getDescriptorClass() {
        return ElectrostaticPotential.class;
    }
}
