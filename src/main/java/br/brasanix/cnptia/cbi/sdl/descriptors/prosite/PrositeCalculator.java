/*
 * Finds PROSITE pattern matches in the chains of a structure by running an external scan program
 * over a temporary FASTA file and turning its text output into per-residue descriptors. calculate
 * builds the sequences, runs the program and passes the captured output to findPatterns.
 * findPatterns maps each reported range onto the chain's sorted amino-acid residues. Each chain
 * that has hits also gets a ChainDataDescriptor whose PROSITE_PATTERN entry lists those hits with
 * residue numbers.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.prosite;

import br.brasanix.cnptia.cbi.sdl.core.AminoAcid;
import br.brasanix.cnptia.cbi.sdl.core.Chain;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.calculators.DescriptorCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ChainDataDescriptor;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ChainDataDescriptorTypes;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.biojava.nbio.core.sequence.AccessionID;
import org.biojava.nbio.core.sequence.ProteinSequence;
import org.biojava.nbio.core.sequence.io.FastaWriterHelper;
import org.biojava.nbio.structure.StructureException;

public class PrositeCalculator implements DescriptorCalculator<Prosite> {

    static final Logger logger = LogManager.getLogger(PrositeCalculator.class);
    private final File   prositeDatabaseFile;
    private final File   psScanProgramPath;

    /**
     * Both paths must name existing files; each field is assigned inside its test, so a null
     * argument short-circuits before any File is made.
     */
    public PrositeCalculator(String prositeDatabaseFile, String psScanProgramPath) throws FileNotFoundException {
        if (prositeDatabaseFile == null || !(this.prositeDatabaseFile = new File(prositeDatabaseFile)).exists())
            throw new FileNotFoundException("PROSITE database file is null or not exist: " + prositeDatabaseFile);
        if (psScanProgramPath == null || !(this.psScanProgramPath = new File(psScanProgramPath)).exists())
            throw new FileNotFoundException("PS_SCAN programa path is null or not exist: " + psScanProgramPath);
    }

    @Override
    public Descriptors<Prosite> calculate(Structure structure, DescriptorProvider provider) throws Exception {
        String pdbCode = structure.getPdbId();
        List<ProteinSequence> seq = new ArrayList<>();
        for (Chain chain : structure.getChains()) {
            try {
                // Chains whose sequence cannot be built into a protein sequence are skipped
                // without a log entry. The chain ID becomes the FASTA accession, so it comes back
                // as the first column of the scan output.
                ProteinSequence proteinSeq = new ProteinSequence(chain.getSequence());
                proteinSeq.setAccession(new AccessionID(chain.getChainId()));
                seq.add(proteinSeq);
            } catch (Exception e) {
            }
        }

        // The nanosecond suffix keeps files from repeated or concurrent runs on the same structure
        // apart; the finally block removes the file whatever the outcome.
        File fastaFile = new File(tmpDir + File.separator + pdbCode + "_" + System.nanoTime() + ".fasta");
        try {
            FastaWriterHelper.writeProteinSequence(fastaFile, seq);


            String[] cmdArray = { psScanProgramPath.getAbsolutePath(), "-o", "pff", "-r", "-s", "-d", prositeDatabaseFile.getAbsolutePath(),
                    fastaFile.getAbsolutePath() };
            StringWriter prosite = new StringWriter();
            Utils.callWithTimeout(cmdArray, null, 8L, prosite);

        String patterns = prosite.toString();
        prosite.close();
        
        // No output means no hits, and the caller then gets null rather than an empty set, the
        // same as on any error caught below.
        if (patterns == null || patterns.isEmpty()) { return null; }
        return findPatterns(structure, patterns);
        } catch (Exception e) {
            logger.error("Error calculating PROSITE: " + pdbCode, e);
            return null;
        } finally {
            FileUtils.deleteQuietly(fastaFile);
        }
        
    }

    private Descriptors<Prosite> findPatterns(Structure structure, String patterns) {
        Descriptors<Prosite> descriptors = new DescriptorsSet<>();
        // Line separators act as delimiters, so blank lines yield no token; each remaining line is
        // read as whitespace-separated chain ID, start, end and pattern.
        StringTokenizer tok = new StringTokenizer(patterns, System.lineSeparator());

        String chainID = null;
        List<IResidue> residues = null;
        List<String> listPatterns = null;
        while (tok.hasMoreTokens()) {
            String line = tok.nextToken();
            String[] f = line.split("\\s+");

            // A new chain entry with a fresh pattern list starts whenever the chain ID differs
            // from the previous line's, so residues are looked up once per run of lines for the
            // same chain.
            if (chainID == null || !chainID.equals(f[0])) {
                chainID = f[0];
                try {
                    residues = structure.getChain(chainID).getResidues(AminoAcid.class);
                } catch (StructureException e) {
                    logger.error("Could not find a chain with identified: " + chainID, e);
                    // Resetting the chain ID makes the next line for this chain retry the lookup
                    // instead of reusing residues from an earlier chain.
                    chainID = null;
                    continue;
                }
                Collections.sort(residues);
                ChainDataDescriptor chainDesc = new ChainDataDescriptor(chainID);
                descriptors.addChainDescriptor(chainDesc);
                listPatterns = new ArrayList<>();
                chainDesc.addDescriptor(ChainDataDescriptorTypes.PROSITE_PATTERN, listPatterns);
            }

            // positions reported by the scan are 1-based
            int start = Integer.parseInt(f[1]);
            int end = Integer.parseInt(f[2]);

            // Positions index the sorted residue list, not residue numbers. For example, the line
            // "A 10 15 P" adds six descriptors for list entries 9 through 14, and the summary
            // records the residue numbers of entries 9 and 14.
            for (int i = start; i <= end; i++) {
                Prosite prosite = new Prosite(residues.get(i - 1), f[3]);
                descriptors.add(prosite);
            }
            
            String p = String.format("%s\t%d\t%d\t%s",chainID,residues.get(start - 1).getNumber(),residues.get(end - 1).getNumber(),f[3]);
            listPatterns.add(p);

        }
        return descriptors;
    }
}
