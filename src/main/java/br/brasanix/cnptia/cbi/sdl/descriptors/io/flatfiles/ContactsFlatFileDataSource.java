/*
 * Stores and loads interatomic contacts for one structure as a text file named by its PDB id with
 * the ".con" extension, inside the descriptor directory. On reading, read picks the file and scans
 * for type header lines, then hands the open reader to readContactBlock, which parses the rows
 * that follow, resolves each row's atoms against the given Structure and adds Contact objects to
 * one shared Descriptors set until a blank line ends the block. On writing, write sorts the
 * contacts, counts them per unordered chain pair and type, and emits a section header per chain
 * pair, a type header carrying min/max distance and a count, and one row per contact built by
 * toString. The column layout each contact type gets in toString must stay in step with the field
 * indices readContactBlock reads, or written files stop reading back.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles;

import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.core.types.ContactType;
import br.brasanix.cnptia.cbi.sdl.core.types.SecondaryStructure;
import br.brasanix.cnptia.cbi.sdl.descriptors.contacts.Contact;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.biojava.nbio.structure.StructureException;

/**
 * <p>ContactsFlatFileDataSource class.</p>
 *
 */
@SuppressWarnings("StringConcatenationMissingWhitespace")
public class ContactsFlatFileDataSource extends AbstractFlatFileDescriptorDataSource<Contact> {

    /**
     * Static logger shared by every instance; getLogger hands this same object to the base class.
     */
    static final Logger logger = LogManager.getLogger(ContactsFlatFileDataSource.class.getName());

    /**
     * Constant <code>FILE_EXTENSION=".con"</code>
     */
    public static final String FILE_EXTENSION = ".con";

    /**
     * <p>Constructor for ContactsFlatFileDataSource.</p>
     *
     * @throws java.io.FileNotFoundException if any.
     * @param descriptorDirectory a {@link java.lang.String} object.
     */
    public ContactsFlatFileDataSource(String descriptorDirectory) throws FileNotFoundException, NullPointerException {
        // The directory ends up in the inherited descriptorDirectory field, which read and write
        // use as a File (read calls getAbsolutePath on it).
        super(descriptorDirectory);
    }

    /** {@inheritDoc} */
    @SuppressWarnings("LoggerStringConcat")
    @Override
    public Descriptors<Contact> read(Structure structure) throws Exception {

        // The PDB id is the only key used to find the descriptor file.
        String pdbCode = structure.getPdbId();
        List<File> files;
        try {
            // Utils.getFiles lists candidate files for this id and extension; an IOException is
            // rewrapped so the message carries the directory path.
            files = Utils.getFiles(pdbCode, descriptorDirectory, FILE_EXTENSION);

        } catch (IOException e) {
            throw new IOException("Error listing file in descriptor's directory: " + descriptorDirectory.getAbsolutePath(), e);
        }
        // A missing file is an exception, unlike an empty file, which returns null a few lines
        // below.
        if (files.isEmpty()) {
            throw new FileNotFoundException("No descriptor file found for this PDB: " + structure.getPdbId());
        }
        // Only one file is read; which one wins depends on the order Utils.getFiles returns.
        if (files.size() > 1) {
            logger.warn("More than one file found by this pdb. Total of " + files.size() + " files found. Using the first file in the list");
        }
        File descriptorFile = files.get(0);
        /*
         * An empty file yields no descriptors
         */
        if (descriptorFile.length() == 0) {
            // Callers get null here, not an empty set, so they must check for null before using
            // the result.
            return null;
        }

        // InputStreamReader is built without a charset, so the file is decoded with the platform
        // default; try-with-resources closes the stream on every exit path, including the early
        // returns.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(descriptorFile)))) {

            String line = null;
            line = reader.readLine();

            // Guards a file whose length was non-zero yet yields no first line.
            if (line == null) {
                reader.close();
                throw new IOException("Could not read file, BufferedReader returns null!");
            }

            // One set collects contacts from every block in the file; readContactBlock adds to it
            // directly.
            final Descriptors<Contact> descriptors = new DescriptorsSet<>();
            String type = null;
            ContactType cType = null;
            while (line != null) {
                // Blank lines between sections and blocks are skipped without changing the current
                // type.
                if ((line.equals("")) || (line.equals(NEWLINE))) {
                    line = reader.readLine();
                    continue;
                }
                // A header is recognised only when its first 12 characters, trimmed, name a
                // ContactType; write pads the type name to 12 columns to match. For example
                // "CONTACTS BETWEEN" gives "CONTACTS BET" and "COMMENT BEGIN" gives "COMMENT
                // BEGI", neither a valid type, while "CHAIN(S) \"A\"" is exactly 12 characters and
                // fails the length test.
                if (line.length() > 12) {
                    type = line.substring(0, 12).trim();
                    cType = null;
                    try {
                        // valueOf throws IllegalArgumentException for any name that is not a
                        // constant; mapping it to null lets section headers, chain lines and stray
                        // rows fall through and be ignored.
                        cType = ContactType.valueOf(type);
                    } catch (IllegalArgumentException e) {
                        cType = null;
                    }
                    // readContactBlock consumes every line after the header up to and including
                    // the next blank line, or up to end of file.
                    if (cType != null) /* If we find a valid contact type... */ {
                        try {
                            /* We dont pass current line to readLine function because we already read the first one to be sure we read a valid contact type */
                            readContactBlock(structure, reader, cType, descriptors);
                        } catch (IOException e) {
                            // An IOException, which includes a header immediately followed by end
                            // of file, stops reading and returns the contacts collected so far
                            // instead of failing.
                            logger.error("Can't read contacts file: " + descriptorFile.getAbsolutePath(), e);
                            /* if is EOF IOException we return the read data */
                            return descriptors;
                        } catch (Exception e) {
                            // Errors not handled per row inside readContactBlock, such as a row
                            // with too few fields, land here. The row that failed has already been
                            // consumed and line still holds the header, so continue re-enters the
                            // block with the same type and resumes at the next row.
                            logger.warn("A error occurs when reading a block of contacts file: "
                                    + descriptorFile.getAbsolutePath(), e);
                            // keep the current type line and read the following lines as the same block type
                            continue;
                        }
                    }
                }
                // After a block, its terminating blank line has already been read, so this fetches
                // the line after it; at end of file readLine keeps returning null and the loop
                // ends.
                line = reader.readLine();
            }

            return descriptors;
        } catch (Exception e) {
            // The exception is rethrown unchanged; its only effect is that the reader is closed
            // first.
            throw e;
        }
    }

    /**
     * Parses rows of one contact type from the reader, which must be positioned just after that
     * type's header line. Each row is split on whitespace, and the field positions depend on the
     * type family. A row that cannot be parsed or resolved is logged and skipped. Rows that parse
     * are added to descriptors. The block ends at the first empty line or at end of file.
     */
    private void readContactBlock(Structure structure, BufferedReader reader, ContactType currentType, Descriptors<Contact> descriptors) throws Exception {

        String line = null;
        // A header with nothing after it raises IOException, which read turns into returning what
        // it already has.
        line = reader.readLine();
        if (line == null) {
            throw new IOException("Could not read file, BufferedReader returns null!");
        }

        try {
            // The blank line that ends the loop has been consumed, which read relies on when it
            // advances.
            while ((line != null) && !line.equals("") && !line.equals(NEWLINE)) {
                // Runs of spaces count as one separator, so the padding that toString adds ("%3s",
                // "%-3s") does not shift the fields; trailing padding produces no empty fields.
                String[] fields = line.split("\\s+");
                IAtom atom1 = null;
                IAtom atom2 = null;
                char ss1 = SecondaryStructure.COIL.getCode();
                char ss2 = SecondaryStructure.COIL.getCode();
                String chain1 = null;
                String chain2 = null;
                // Each branch below either assigns these or skips the row with continue, which
                // keeps them definitely assigned for the shared null checks after the branches.
                int number1;
                int number2;
                Character iCode1;
                Character iCode2;
                // Contact atom names
                String atomName1 = null;
                String atomName2 = null;
                double distance = 0.0;
                Contact c;
                String[] fullNumber;

                // Contacts bridged by one water molecule: 14 fields, namely ss, chain, number with
                // insertion code, residue name, atom name, distance to the water, water serial,
                // HOH, distance from the water, then ss, chain, number, residue and atom of the
                // second residue.
                if ((currentType == ContactType.HB_MWM) || (currentType == ContactType.HB_MWS)
                        || (currentType == ContactType.HB_SWS) || (currentType == ContactType.HB_MWD)
                        || (currentType == ContactType.HB_SWD) || (currentType == ContactType.HB_MWP)
                        || (currentType == ContactType.HB_SWP)) {
                    ss1 = fields[0].charAt(0);
                    chain1 = fields[1].trim();
                    atomName1 = fields[4];
                    double distanceIAtom1HOH;
                    double distanceIAtom2HOH;
                    try {
                        distanceIAtom1HOH = Double.parseDouble(fields[5]);
                        distanceIAtom2HOH = Double.parseDouble(fields[8]);
                        // The stored distance is the sum of the two legs through the water, e.g.
                        // 2.8 + 2.9 = 5.7.
                        distance = distanceIAtom1HOH + distanceIAtom2HOH;
                    } catch (NumberFormatException e) {
                        logger.warn("Can't parse contacts distance for: " + structure.getPdbId() + ". Line: " + line, e);
                        line = reader.readLine();
                        continue;
                    }
                    IAtom hoh1;
                    try {
                        int hoh1Serial = Integer.parseInt(fields[6]);
                        // The water atom is looked up by its serial number in the structure's atom
                        // map; field 7, the literal HOH, is never read.
                        hoh1 = structure.getAllAtomMap().get(hoh1Serial);
                    } catch (NumberFormatException e) {
                        logger.warn("Can't parse water atom serial number for: " + structure.getPdbId() + ". Line: " + line, e);
                        line = reader.readLine();
                        continue;
                    }
                    ss2 = fields[9].charAt(0);
                    chain2 = fields[10].trim();
                    atomName2 = fields[13];
                    try {
                        // The residue field holds the number and insertion code written together
                        // by "%04d%c", e.g. 42 with code A is written as "0042A". fullNumber[0] is
                        // parsed as the number and the first character of fullNumber[1] becomes
                        // the insertion code.
                        fullNumber = Utils.splitFullNumber(fields[2]);
                        number1 = Integer.parseInt(fullNumber[0]);
                    } catch (NumberFormatException e) {
                        logger.warn("Can't parse first residue number for: " + structure.getPdbId() + ". Line: " + line, e);
                        line = reader.readLine();
                        continue;
                    }
                    // If that second part is empty, charAt throws. This is not caught here and
                    // reaches read, which logs it and continues with the next row.
                    iCode1 = fullNumber[1].charAt(0);
                    try {
                        fullNumber = Utils.splitFullNumber(fields[11]);
                        number2 = Integer.parseInt(fullNumber[0]);
                    } catch (NumberFormatException e) {
                        logger.warn("Can't parse second residue number for: " + structure.getPdbId() + ". Line: " + line, e);
                        line = reader.readLine();
                        continue;
                    }
                    iCode2 = fullNumber[1].charAt(0);
                    try {
                        // The atom is resolved through chain, residue and atom name. Only
                        // StructureException is caught here; an atom lookup that returns null is
                        // caught by the shared checks after the Contact is built.
                        atom1 = structure.getChain(chain1).getResidue(number1, iCode1).getAtom(atomName1);
                    } catch (StructureException e) {
                        logger.warn(String.format("Can't find atom %s in residue %d%c of %s%s",
                                atomName1, number1, iCode1, structure.getPdbId(), chain1), e);
                        line = reader.readLine();
                        continue;
                    }
                    try {
                        atom2 = structure.getChain(chain2).getResidue(number2, iCode2).getAtom(atomName2);
                    } catch (StructureException e) {
                        logger.warn(String.format("Can't find atom %s in residue %d%c of %s%s",
                                atomName2, number2, iCode2, structure.getPdbId(), chain2), e);
                        line = reader.readLine();
                        continue;
                    }
                    try {
                        // The one-water constructor receives the water atom and both leg distances
                        // rather than the summed distance.
                        c = new Contact(atom1, atom2,
                                SecondaryStructure.getSecondaryStructure(ss1),
                                SecondaryStructure.getSecondaryStructure(ss2),
                                hoh1, distanceIAtom1HOH, distanceIAtom2HOH, currentType);
                    } catch (Exception e) {
                        logger.warn("Could not create contact for: " + structure.getPdbId() + ". Line: "
                                + line, e);
                        line = reader.readLine();
                        continue;
                    }
                } else if ((currentType == ContactType.HB_MWWM) || (currentType == ContactType.HB_MWWS)
                        || (currentType == ContactType.HB_SWWS) || (currentType == ContactType.HB_MWWD)
                        || (currentType == ContactType.HB_SWWD) || (currentType == ContactType.HB_MWWP)
                        || (currentType == ContactType.HB_SWWP)) {
                    // Contacts bridged by two waters: 17 fields, with the water-to-water distance
                    // at field 8 and the second water serial at field 9, so the second residue's
                    // fields shift three places later than in the one-water layout.
                    ss1 = fields[0].charAt(0);
                    chain1 = fields[1].trim();
                    atomName1 = fields[4];
                    double distanceIAtom1HOH;
                    double distanceHOH1HOH2;
                    double distanceIAtom2HOH;
                    try {
                        distanceIAtom1HOH = Double.parseDouble(fields[5]);
                        distanceHOH1HOH2 = Double.parseDouble(fields[8]);
                        distanceIAtom2HOH = Double.parseDouble(fields[11]);
                        // The total is all three legs, e.g. 2.7 + 2.8 + 2.9 = 8.4.
                        distance = distanceIAtom1HOH + distanceIAtom2HOH + distanceHOH1HOH2;
                    } catch (NumberFormatException e) {
                        logger.warn("Could not parse contacts distance for: " + structure.getPdbId() + ". Line: "
                                + line, e);
                        line = reader.readLine();
                        continue;
                    }
                    ss2 = fields[12].charAt(0);
                    chain2 = fields[13].trim();
                    atomName2 = fields[16];
                    IAtom hoh1;
                    IAtom hoh2;
                    try {
                        // Both serials are parsed before either lookup, so a bad value in either
                        // one skips the whole row.
                        int hoh1Serial = Integer.parseInt(fields[6]);
                        int hoh2Serial = Integer.parseInt(fields[9]);
                        hoh1 = structure.getAllAtomMap().get(hoh1Serial);
                        hoh2 = structure.getAllAtomMap().get(hoh2Serial);
                    } catch (NumberFormatException e) {
                        logger.warn("Could not parse water atom serial number for: " + structure.getPdbId() + ". Line: "
                                + line, e);
                        line = reader.readLine();
                        continue;
                    }
                    try {
                        fullNumber = Utils.splitFullNumber(fields[2]);
                        number1 = Integer.parseInt(fullNumber[0]);
                    } catch (NumberFormatException e) {
                        logger.warn("Could not parse first residue number for: " + structure.getPdbId() + ". Line: "
                                + line, e);
                        line = reader.readLine();
                        continue;
                    }
                    iCode1 = fullNumber[1].charAt(0);
                    try {
                        fullNumber = Utils.splitFullNumber(fields[14]);
                        number2 = Integer.parseInt(fullNumber[0]);
                    } catch (NumberFormatException e) {
                        logger.warn("Could not parse second residue number for: " + structure.getPdbId() + ". Line: "
                                + line, e);
                        line = reader.readLine();
                        continue;
                    }
                    iCode2 = fullNumber[1].charAt(0);
                    try {
                        atom1 = structure.getChain(chain1).getResidue(number1, iCode1).getAtom(atomName1);
                    } catch (StructureException e) {
                        logger.warn(String.format("Can't find atom %s in residue %d%c of %s%s",
                                atomName1, number1, iCode1, structure.getPdbId(), chain1), e);
                        line = reader.readLine();
                        continue;
                    }
                    try {
                        atom2 = structure.getChain(chain2).getResidue(number2, iCode2).getAtom(atomName2);
                    } catch (StructureException e) {
                        logger.warn(String.format("Can't find atom %s in residue %d%c of %s%s",
                                atomName2, number2, iCode2, structure.getPdbId(), chain2), e);
                        line = reader.readLine();
                        continue;
                    }
                    try {
                        // This constructor takes the summed distance as well as each of the three
                        // legs and both water atoms.
                        c = new Contact(atom1, atom2,
                                SecondaryStructure.getSecondaryStructure(ss1),
                                SecondaryStructure.getSecondaryStructure(ss2),
                                distance, hoh1, hoh2, distanceIAtom1HOH, distanceHOH1HOH2, distanceIAtom2HOH,
                                currentType);
                    } catch (Exception e) {
                        logger.warn("Could not create contact for: " + structure.getPdbId() + ". Line: "
                                + line, e);
                        line = reader.readLine();
                        continue;
                    }
                } else if (currentType == ContactType.AROMATIC) {

                    // Aromatic rows have 9 fields with no atom-name columns, so the CA atom of
                    // each residue stands for the contact and the distance is field 4.
                    ss1 = fields[0].charAt(0);
                    chain1 = fields[1].trim();
                    atomName1 = "CA";
                    try {
                        distance = Double.parseDouble(fields[4]);
                    } catch (NumberFormatException e) {
                        logger.warn("Could not parse contacts distance for: " + structure.getPdbId() + ". Line: "
                                + line, e);
                        line = reader.readLine();
                        continue;
                    }
                    ss2 = fields[5].charAt(0);
                    chain2 = fields[6].trim();
                    atomName2 = "CA";
                    try {
                        fullNumber = Utils.splitFullNumber(fields[2]);
                        number1 = Integer.parseInt(fullNumber[0]);
                    } catch (NumberFormatException e) {
                        logger.warn("Could not parse first residue number for: " + structure.getPdbId() + ". Line: "
                                + line, e);
                        line = reader.readLine();
                        continue;
                    }
                    iCode1 = fullNumber[1].charAt(0);
                    try {
                        fullNumber = Utils.splitFullNumber(fields[7]);
                        number2 = Integer.parseInt(fullNumber[0]);
                    } catch (NumberFormatException e) {
                        logger.warn("Could not parse second residue number for: " + structure.getPdbId() + ". Line: "
                                + line, e);
                        line = reader.readLine();
                        continue;
                    }
                    iCode2 = fullNumber[1].charAt(0);
                    try {
                        atom1 = structure.getChain(chain1).getResidue(number1, iCode1).getAtom(atomName1);
                    } catch (StructureException e) {
                        logger.warn(String.format("Can't find atom %s in residue %d%c of %s%s",
                                atomName1, number1, iCode1,
                                structure.getPdbId(), chain1), e);
                        line = reader.readLine();
                        continue;
                    }
                    try {
                        atom2 = structure.getChain(chain2).getResidue(number2, iCode2).getAtom(atomName2);
                    } catch (StructureException e) {
                        logger.warn(String.format("Can't find atom %s in residue %d%c of %s%s",
                                atomName2, number2, iCode2, structure.getPdbId(), chain2), e);
                        line = reader.readLine();
                        continue;
                    }
                    try {
                        c = new Contact(atom1, atom2,
                                SecondaryStructure.getSecondaryStructure(ss1),
                                SecondaryStructure.getSecondaryStructure(ss2),
                                distance, currentType);
                    } catch (Exception e) {
                        logger.warn("Could not create contact for: " + structure.getPdbId() + ". Line: "
                                + line, e);
                        line = reader.readLine();
                        continue;
                    }
                } else {
                    // Every remaining type uses the 11-field layout: ss, chain, number, residue
                    // and atom for each side, with the distance at field 5 between them.
                    ss1 = fields[0].charAt(0);
                    chain1 = fields[1].trim();
                    atomName1 = fields[4];
                    try {
                        distance = Double.parseDouble(fields[5]);
                    } catch (NumberFormatException e) {
                        logger.warn("Could not parse contacts distance for: " + structure.getPdbId() + ". Line: "
                                + line, e);
                        line = reader.readLine();
                        continue;
                    }
                    ss2 = fields[6].charAt(0);
                    chain2 = fields[7].trim();
                    atomName2 = fields[10];
                    try {
                        fullNumber = Utils.splitFullNumber(fields[2]);
                        number1 = Integer.parseInt(fullNumber[0]);
                    } catch (NumberFormatException e) {
                        logger.warn("Could not parse first residue number for: " + structure.getPdbId() + ". Line: "
                                + line, e);
                        line = reader.readLine();
                        continue;
                    }
                    iCode1 = fullNumber[1].charAt(0);
                    try {
                        fullNumber = Utils.splitFullNumber(fields[8]);
                        number2 = Integer.parseInt(fullNumber[0]);
                    } catch (NumberFormatException e) {
                        logger.warn("Could not parse second residue number for: " + structure.getPdbId() + ". Line: "
                                + line, e);
                        line = reader.readLine();
                        continue;
                    }
                    iCode2 = fullNumber[1].charAt(0);
                    try {
                        atom1 = structure.getChain(chain1).getResidue(number1, iCode1).getAtom(atomName1);
                    } catch (StructureException e) {
                        // Unlike the other branches, these messages carry only the PDB id, not the
                        // atom or residue.
                        logger.warn("Could not find atom for: " + structure.getPdbId(), e);
                        line = reader.readLine();
                        continue;
                    }
                    try {
                        atom2 = structure.getChain(chain2).getResidue(number2, iCode2).getAtom(atomName2);
                    } catch (StructureException e) {
                        logger.warn("Could not find atom for: " + structure.getPdbId(), e);
                        line = reader.readLine();
                        continue;
                    }
                    try {
                        c = new Contact(atom1, atom2,
                                SecondaryStructure.getSecondaryStructure(ss1),
                                SecondaryStructure.getSecondaryStructure(ss2),
                                distance, currentType);
                    } catch (Exception e) {
                        logger.warn("Could not create contact for: " + structure.getPdbId() + ". Line: "
                                + line, e);
                        line = reader.readLine();
                        continue;
                    }
                }

                // Catches lookups that returned null instead of throwing; the Contact already
                // built for the row is discarded.
                if (atom1 == null) {
                    logger.warn(String.format("No atom found with name %s in residue %d%c in %s:%s",
                            atomName1, number1, iCode1, structure.getPdbId(), chain1));
                    line = reader.readLine();
                    continue;
                }
                if (atom2 == null) {
                    logger.warn(String.format("No atom found with name %s in residue %d%c in %s:%s",
                            atomName2, number2, iCode2, structure.getPdbId(), chain2));
                    line = reader.readLine();
                    continue;
                }
                // Only rows that passed every parse and lookup step reach the set.
                descriptors.add(c);
                line = reader.readLine();
            }
        } catch (Exception e) {
            // Rethrown unchanged, so any uncaught row error ends this block and is handled by
            // read.
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean write(Descriptors<Contact> descriptors) throws NullPointerException, IllegalArgumentException, IOException {

        // Returns false and writes no file for null or empty input; a non-null but empty set is
        // not treated as an error.
        if ((descriptors == null) || (descriptors.isEmpty())) {
            return false;
        }
        // The structure returned by getElement supplies the PDB id that names the output file.
        String pdbCode = descriptors.getElement().getPdbId();
        /**
         * "chain1-chain2" key to the total of contacts per contact type ordinal
         */
        final Map<String, int[]> totalByType = new HashMap<>();

        // The TreeSet orders contacts by their natural ordering and drops any that compare as
        // equal. The writer starts a new section or type header whenever the chain pair or type
        // changes from the previous row, so this ordering decides how rows are grouped in the
        // file.
        SortedSet<Contact> contacts = new TreeSet<>(descriptors);

        if (contacts.isEmpty()) {
            return true;
        }

        /*
         * Count total of contacts by type for each interface, in both directions, under the pair in chain order
         */
        for (Contact c : contacts) {

            // Both directions of a pair are tallied under one key with the chain ids in order,
            // "chain1-chain2", for example "A-B".
            String first = c.getAtom1().getResidue().getChainId(), second = c.getAtom2().getResidue().getChainId();
            // The key has the smaller chain id first, so rows A→B and B→A both count under "A-B".
            String key = first.compareTo(second) <= 0 ? first + "-" + second : second + "-" + first;
            int[] total = totalByType.get(key);
            if (total == null) {
                // One counter per ContactType constant, indexed by ordinal; the array is created
                // the first time a chain pair is seen.
                totalByType.put(key, total = new int[ContactType.values().length]);
            }
            total[c.getContactType().ordinal()]++;
        }

        // The output path is the directory, the PDB id and ".con"; read later finds it through
        // Utils.getFiles with the same id and extension.
        File file = new File(descriptorDirectory + File.separator + pdbCode + FILE_EXTENSION);

        // TRUNCATE_EXISTING replaces any earlier file for this PDB id, and the charset comes from
        // Utils.getDefaultCharset.
        try (BufferedWriter bw = Files.newBufferedWriter(file.toPath(), Utils.getDefaultCharset(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {

            // The first section is headed by the first sorted contact's chains; after that, chain1
            // and chain2 track the previous row so chain changes can be detected.
            String chain1 = contacts.first().getAtom1().getResidue().getChainId();
            String chain2 = contacts.first().getAtom2().getResidue().getChainId();

            // None of these header lines has a valid type name in its first 12 columns, so read
            // skips all of them.
            bw.write("COMMENT BEGIN");
            bw.newLine();
            bw.write("#########################################################################");
            bw.newLine();
            bw.write("COMMENT END");
            bw.newLine();
            bw.write("CONTACTS BETWEEN");
            bw.newLine();
            bw.write("CHAIN(S) \"" + chain1 + "\"");
            bw.newLine();
            bw.write("AND");
            bw.newLine();
            bw.write("CHAIN(S) \"" + chain2 + "\"");
            bw.newLine();

            ContactType currentType = null;
            String key;
            for (Contact c : contacts) {

                // A change in either chain starts a new section; clearing currentType forces a
                // fresh type header under it even when the type is the same.
                if (!c.getAtom1().getResidue().getChainId().equals(chain1) || !c.getAtom2().getResidue().getChainId().equals(chain2)) {
                    bw.newLine();
                    bw.newLine();
                    bw.write("COMMENT BEGIN");
                    bw.newLine();
                    bw.write("#########################################################################");
                    bw.newLine();
                    bw.write("COMMENT END");
                    bw.newLine();
                    bw.write("CONTACTS BETWEEN");
                    bw.newLine();
                    bw.write("CHAIN(S) \"" + c.getAtom1().getResidue().getChainId() + "\"");
                    bw.newLine();
                    bw.write("AND");
                    bw.newLine();
                    bw.write("CHAIN(S) \"" + c.getAtom2().getResidue().getChainId() + "\"");
                    bw.newLine();
                    currentType = null;
                }

                // A type header is written when the type differs from the previous row's type or
                // a new section starts.
                if (!c.getContactType().equals(currentType)) {

                    // Totals are kept under the pair in chain order, e.g. "H-L" for both H-L and L-H rows.
                    String first = c.getAtom1().getResidue().getChainId(), second = c.getAtom2().getResidue().getChainId();
                    // Same ordering rule as the counting loop, so the lookup always finds the
                    // array built there.
                    key = first.compareTo(second) <= 0 ? first + "-" + second : second + "-" + first;
                    bw.newLine();
                    // "%-12s" pads the type name to the 12 columns read slices off, e.g.
                    // "AROMATIC" plus four spaces. The count is the total for the unordered pair,
                    // not just this section, halved with integer division, so 7 prints as 3. A
                    // type that reappears after another type gets a new header with the same
                    // total.
                    bw.write(String.format(Utils.getLocale(), "%-12s%.2f %.2f %5d", c.getContactType().name(),
                            c.getContactType().getMinDistance(), c.getContactType().getMaxDistance(),
                            totalByType.get(key)[c.getContactType().ordinal()] / 2));
                    bw.newLine();
                }
                // Record this row's chains and type so the next row can compare against them.
                chain1 = c.getAtom1().getResidue().getChainId();
                chain2 = c.getAtom2().getResidue().getChainId();
                currentType = c.getContactType();
                bw.write(toString(c));
                bw.newLine();
            }
        } catch (IOException e) {
            throw new IOException("Could not write descriptors to: " + file.getAbsolutePath(), e);
        }

        return true;
    }

    /**
     * Formats one contact as a row whose columns match what readContactBlock expects for its type.
     * Residue numbers are zero-padded to four digits with the insertion code appended, and
     * distances use Utils.getLocale for the decimal separator.
     */
    private String toString(Contact c) {

        IResidue residue1 = c.getAtom1().getResidue();
        IResidue residue2 = c.getAtom2().getResidue();

        Character iCode1 = residue1.getInsCode();
        Character iCode2 = residue2.getInsCode();
        // A residue without secondary structure (e.g. a nucleotide) is written as coil.
        char ss1 = (c.getSs1() == null ? SecondaryStructure.COIL : c.getSs1()).getCode();
        char ss2 = (c.getSs2() == null ? SecondaryStructure.COIL : c.getSs2()).getCode();
        String line;
        switch (c.getContactType()) {
            case HB_MWM:
            case HB_MWS:
            case HB_SWS:
            case HB_MWD:
            case HB_MWP:
            case HB_SWD:
            case HB_SWP:

                // One-water row of 14 fields: the water serial is zero-padded to five digits and
                // the literal "HOH" takes field 7, which the reader skips.
                line = String.format(Utils.getLocale(), "%c %s %04d%c %3s %-3s %.3f %05d %s %.3f %s %s %04d%s %3s %-3s",
                        ss1, residue1.getChainId(),
                        residue1.getNumber(), iCode1,
                        residue1.getName(),
                        c.getAtom1().getName(), c.getDistanceAtom1HOH(), c.getHoh1().getAtomSerial(),
                        "HOH", c.getDistanceAtom2HOH(), ss2, residue2.getChainId(),
                        residue2.getNumber(), iCode2, residue2.getName(), c.getAtom2().getName());
                break;
            case HB_MWWM:
            case HB_MWWS:
            case HB_SWWS:
            case HB_MWWD:
            case HB_MWWP:
            case HB_SWWD:
            case HB_SWWP:

                // Two-water row of 17 fields: leg distance, serial and "HOH" for the first water,
                // then the same for the second, then the final leg distance before the second
                // residue.
                line = String.format(Utils.getLocale(), "%c %s %04d%c %3s %-3s %.3f %05d %s %.3f %05d %s %.3f %s %s %04d%s %3s %-3s",
                        ss1, residue1.getChainId(),
                        residue1.getNumber(), iCode1,
                        residue1.getName(), c.getAtom1().getName(), c.getDistanceAtom1HOH(),
                        c.getHoh1().getAtomSerial(), "HOH", c.getDistanceHOH1HOH2(), c.getHoh2().getAtomSerial(),
                        "HOH", c.getDistanceAtom2HOH(), ss2, residue2.getChainId(), residue2.getNumber(),
                        iCode2, residue2.getName(), c.getAtom2().getName());
                break;
            case AROMATIC:
                // No atom names are written for aromatic rows; the reader substitutes CA for both
                // sides.
                line = String.format(Utils.getLocale(), "%c %s %04d%c %3s %.3f %s %s %04d%s %3s",
                        ss1,
                        residue1.getChainId(), residue1.getNumber(), iCode1,
                        residue1.getName(), c.getDistance(), ss2,
                        residue2.getChainId(), residue2.getNumber(), iCode2, residue2.getName());
                break;
            case CHARGE_ATTR:
            case CHARGE_REPU:
                // Distances of 10 or more get two decimals, so 9.8765 prints as "9.877" and
                // 12.3456 as "12.35", both five characters.
                String distanceFormat = "%.3f";
                if (c.getDistance() >= 10) {
                    distanceFormat = "%.2f";
                }
                line = String.format(Utils.getLocale(), "%c %s %04d%c %3s %-3s " + distanceFormat + " %s %s %04d%s %3s %-3s",
                        ss1, residue1.getChainId(), residue1.getNumber(), iCode1,
                        residue1.getName(), c.getAtom1().getName(), c.getDistance(),
                        ss2, residue2.getChainId(), residue2.getNumber(), iCode2,
                        residue2.getName(), c.getAtom2().getName());
                break;
            default:
                // Generic 11-field layout shared by every type not listed above.
                line = String.format(Utils.getLocale(), "%c %s %04d%c %3s %-3s %.3f %s %s %04d%s %3s %-3s",
                        ss1, residue1.getChainId(),
                        residue1.getNumber(), iCode1, residue1.getName(), c.getAtom1().getName(),
                        c.getDistance(), ss2,
                        residue2.getChainId(), residue2.getNumber(), iCode2, residue2.getName(),
                        c.getAtom2().getName());

        }
        return line;
    }

    /** {@inheritDoc} */
    @Override
    protected Logger getLogger() {

        // Lets the base class log through this class's logger.
        return logger;
    }

    /** {@inheritDoc} */
    @Override
    protected Class<Contact> getDescriptorClass() {

        // Tells the generic base class which descriptor type this source handles.
        return Contact.class;
    }
}
