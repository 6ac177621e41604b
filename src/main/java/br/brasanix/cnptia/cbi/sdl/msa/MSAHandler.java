/*
 * Loads and saves multiple sequence alignments for protein chains, as CLUSTAL text and from HSSP
 * files. CLUSTAL reading goes through readSequencesFromMSA, and its first sequence becomes the MSA
 * target. The per-chain and per-structure readers and the array writer all build the path from
 * directory, PDB id, chain id and the .aln suffix, so written files can be read back. HSSP parsing
 * runs in a fixed order: the DBREF header, then readProteins for the protein list, then
 * readAlignments, which fills those sequences block by block. Chains without their own HSSP data
 * then get a copied MSA if they match an aligned chain by sequence or UniProt accession.
 */
package br.brasanix.cnptia.cbi.sdl.msa;

import br.brasanix.cnptia.cbi.sdl.core.Chain;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.biojava.nbio.structure.StructureException;

public class MSAHandler
{
	static final Logger logger = LogManager.getLogger (MSAHandler.class.getName ());
	private static final String NEWLINE = System.lineSeparator ();

    /**
     * Number of aligned proteins per HSSP alignment block; it sets the block count in
     * readAlignments and caps the gap fill after a chain break.
     */
    private final static int NUMBER_OF_ALIGNED_SEQUENCES_PER_LINE = 70;
    
	/**
	 * Static, so one value is shared by every caller; it starts as the JVM temporary directory and
	 * changes only through setTemporaryDirectory.
	 */
	private static String temporaryDirectory = System.getProperty ("java.io.tmpdir");

	protected static final String AA = "VLIMFWYGAPSTCHRKQEND";

	/**
	 * Looks for <dir>/<pdbId><chainId>.aln, so 1ABC with chain A gives 1ABCA.aln; any read error
	 * reaches the caller, unlike the structure-wide overload.
	 */
	public MSA readMSA(Chain chain, String msaDirectory) throws IOException
	{
		File msaFile = new File (msaDirectory + File.separator + chain.getStructure().getPdbId () + chain.getChainId () + ".aln");
		return readMSA (chain.getStructure ().getPdbId (), chain.getChainId (), msaFile);
	}
	

	/**
	 * Reads one file per chain with the same naming; a chain whose file is missing or malformed is
	 * logged and left out, so the array can be shorter than the chain list and its positions do
	 * not match chain positions.
	 */
	public MSA[] readMSA (Structure structure, String msaDirectory) throws IOException
	{
		List<MSA> msas = new ArrayList<MSA> ();

		for (Chain chain : structure.getChains())
		{
			File msaFile = new File (msaDirectory + File.separator + chain.getStructure().getPdbId () + chain.getChainId () + ".aln");

			try {
				msas.add (readMSA (chain.getStructure ().getPdbId (), chain.getChainId (), msaFile));
			} catch (Exception e) {
				logger.error ("Could not read MSA for: " + chain.toString());
			}
		}

		return msas.toArray (new MSA[msas.size()]);
	}

    /**
     * Returns null when the first line is not a CLUSTAL header, and throws an IOException wrapping
     * the cause for an empty file or a read failure. Sequences are matched across blocks by row
     * position, not by ID, so every block must list them in the same order.
     */
    public static List<MSASequence> readSequencesFromMSA (File msaFile) throws IOException
	{
		try (BufferedReader reader = Files.newBufferedReader (msaFile.toPath (), Utils.getDefaultCharset()))
		{
			String line = null;
			line = reader.readLine ();

			if (line == null)
				throw new IOException ("Could not read file, BufferedReader returns null!");

			if (!line.startsWith ("CLUSTAL"))
				return null;

			List<MSASequence> sequences = new ArrayList<MSASequence> ();
			line = reader.readLine ();
			int seqIndex = 0;

			while (line != null)
			{
				// A blank line ends a block; resetting the index makes the next block's first row
				// extend the first sequence again.
				if (line.equals ("") || line.equals (NEWLINE) || line.matches ("^\\s+$"))
				{
					line = reader.readLine ();
					seqIndex = 0;
				}
				else
				{
					// Rows whose first ten columns are blank, such as the conservation line under
					// a block, carry no sequence and are skipped.
					if (line.substring (0, 10).trim ().isEmpty ())
					{
						line = reader.readLine ();
					}
					else
					{
						String[] fields = line.split ("\\s+");
						String seqId = fields[0];
						String seq = fields[1];

						// Only the first block grows the list; in later blocks, the row at index 2
						// extends sequences.get(2), and so on.
						if (seqIndex >= sequences.size ())
						{
							MSASequence newSeq = new MSASequence (seqId, seq);
							sequences.add (newSeq);
						}
						else
						{
							MSASequence s = sequences.get (seqIndex);
							s.append (seq);
						}

						seqIndex++;
						line = reader.readLine ();
					}
				}
			}

			return sequences;
		}
		catch (IOException e)
		{
			throw new IOException ("Error reading MSA file: " + msaFile.getAbsolutePath(), e);
		}
	}


	/**
	 * Checking the file first makes a missing path raise FileNotFoundException instead of a
	 * wrapped read error. The first CLUSTAL sequence is removed from the list and becomes the
	 * target; the rest become the aligned sequences.
	 */
	public static MSA readMSA (String pdbId, String chainID, File msaFile) throws IOException
	{
		if (msaFile == null || !msaFile.exists() || msaFile.isDirectory()) throw new FileNotFoundException ("MSA File is null or, it does not exists or it is a directory!");
		List<MSASequence> sequences = readSequencesFromMSA (msaFile);
		if (sequences == null) throw new IOException ("MSA file does not start with a CLUSTAL header: " + msaFile.getAbsolutePath ());
		MSASequence targetSequence = sequences.remove (0);
		MSA msa = new MSA (pdbId, targetSequence, chainID, sequences);
		return msa;
	}

	public static String getTemporaryDirectory ()
	{
		return temporaryDirectory;
	}

	public static void setTemporaryDirectory (String tmpDir)
	{
		temporaryDirectory = tmpDir;
	}

	/**
	 * The directory must already exist. Each MSA goes to its own .aln name, and a failing one is
	 * logged and skipped so the others are still written. A non-positive count keeps all
	 * sequences.
	 */
	public void writeMSA (MSA[] msas, String msaDir, int numberOfSequences) throws Exception
	{
		File msaDirectory = new File (msaDir);
		if(!msaDirectory.exists ()) throw new FileNotFoundException ("MSA directory does not exits: " + msaDirectory.getAbsolutePath ());

		for (MSA msa : msas)
		{
			try {
				File outMSAFile = new File (msaDirectory + File.separator + msa.getPdbId () + msa.getTargetChainID () + ".aln");
				writeMSA (msa, outMSAFile, numberOfSequences);
			} catch (Exception e) {
				logger.error ("Could not write MSA for " + msa.toString ());
			}
		}
	}
	
	public void writeMSA (MSA[] msas, String msaDir) throws Exception
	{
		// -1 is not positive, so the per-file writer applies no limit.
		this.writeMSA(msas, msaDir, -1);
	}

	/**
	 * Writes nothing and returns false when the MSA has no aligned sequences. Otherwise it creates
	 * or truncates the file and returns whether the file exists afterwards. The limit keeps the
	 * first numberOfSequences entries through a subList view, which leaves the MSA's own list
	 * unchanged.
	 */
	public boolean writeMSA (MSA msa, File outMSAFile, int numberOfSequences) throws IOException
	{
		List<MSASequence> sequences = msa.getSequences ();

		if (sequences.size () > 0)
		{
			try (BufferedWriter writer = Files.newBufferedWriter (outMSAFile.toPath (), Utils.getDefaultCharset(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING))
			{
				if (numberOfSequences > 0 && sequences.size () > numberOfSequences)
				{
					sequences = sequences.subList (0, numberOfSequences);
				}

				// The header line starts with the CLUSTAL prefix that readSequencesFromMSA checks
				// for.
				writer.write ("CLUSTAL X (1.81) multiple sequence alignment");
				writer.newLine ();
				writer.newLine ();
				writer.newLine ();

				// Blocks are 60 columns wide and counted from the target: a 130-character target
				// gives ceil(130/60) = 3 blocks of 60, 60 and 10. Each aligned sequence must split
				// into at least as many chunks, or the index used below is out of range.
				int numLines = (int) Math.ceil (msa.getTargetSequence ().getSequence ().length () / 60.0);
				for (int i = 0; i < numLines; i++)
				{
					writer.write (String.format ("%-26s", msa.getTargetSequence ().getSequenceID ()));
					// The \G lookbehind splits after every 60 characters, so chunk i covers
					// columns 60*i to 60*i+59.
					String frag = msa.getTargetSequence ().getSequence ().split ("(?<=\\G.{" + 60 + "})")[i];
					writer.write (String.format ("%-60s", frag.trim ()));
					writer.newLine ();

					for (int j = 0; j < sequences.size (); j++)
					{
						writer.write (String.format ("%-26s", sequences.get (j).getSequenceID ()));
						frag = sequences.get (j).getSequence ().split ("(?<=\\G.{" + 60 + "})")[i];
						writer.write (String.format ("%-60s", frag.trim ()));
						writer.newLine ();
					}

					// The blank line between blocks is what makes the reader reset its row index.
					writer.newLine ();
					writer.newLine ();
				}

				return outMSAFile.exists ();
			}
			catch (IOException e)
			{
				throw new IOException ("Could not write MSA file: " + outMSAFile.getAbsolutePath(), e);
			}
		}

		return false;
	}

	/**
	 * Accepts a plain .hssp file, a .bz2 file, or a path whose .bz2 sibling exists; any other
	 * existing name is rejected as not found.
	 */
	public static MSA[] readMSAFromHSSP (Structure structure, File hsspFile) throws Exception
	{
		InputStream inputStream;
		if(!hsspFile.exists())
		{
			File compressedFile = new File(hsspFile + ".bz2");
			if (!compressedFile.exists())
				throw new FileNotFoundException("HSSP file does not exist: " + hsspFile.getAbsolutePath());
			inputStream = openBZip2(compressedFile);
		}
		else
		{
			if (hsspFile.getName().endsWith(".hssp"))
				inputStream = new FileInputStream(hsspFile);
			else if (hsspFile.getName().endsWith(".bz2"))
			{
				inputStream = openBZip2(hsspFile);
			}
			else
			{
				throw new FileNotFoundException("HSSP file does not exist: " + hsspFile.getAbsolutePath());
			}
		}

		try (BufferedReader reader = new BufferedReader(new InputStreamReader (inputStream)))
		{
			String line = null;
			line = reader.readLine();

			if (line == null)
			{
				IOException readError = new IOException("Could not read file, BufferedReader returns null!");
				reader.close();
				throw readError;
			}

			Map<String, String> dbref = new HashMap<String, String>();

			// Scans the header up to the protein list. DBREF lines are read as fixed columns: the
			// chain is at column 16 and, for UNP entries, the accession is in columns 37 to 43.
			// These are kept per chain for the homology test below.
			while (line != null && !line.startsWith("## PROTEINS"))
			{
				if (line.startsWith("DBREF"))
				{
					String chainID = line.charAt(16) + "";
					String db = line.substring(30, 36).trim();
					if (db.equals("UNP"))
					{
						String id = line.substring(37, 43).trim();
						dbref.put(chainID, id);
					}
				}
				line = reader.readLine();
			}

			// Skips the column header that follows the ## PROTEINS marker before readProteins
			// takes the rows.
			line = reader.readLine();

			// readProteins stops after consuming the ## ALIGNMENTS line, which leaves the reader
			// where readAlignments expects it.
			List<MSASequence> sequences = readProteins(reader);

			String pdbCode = structure.getPdbId();
			Map<String, MSA> multipleSequenceAlignments = readAlignments(reader, sequences, pdbCode);
			if (multipleSequenceAlignments == null)
				throw new IOException("HSSP file has no alignment data: " + hsspFile.getAbsolutePath());

			// Copies are merged only after the loop, because putting into a HashMap while
			// iterating its values fails.
			Map<String, MSA> tempMSA = new HashMap<String, MSA>();

			for (MSA msa : multipleSequenceAlignments.values())
			{
				msa.cleanMultipleAligment();

				String targetChainID = msa.getTargetChainID();
				Chain targetChain;

				// If the structure lacks this chain, its MSA stays in the result but no copies are
				// made from it.
				try
				{
					targetChain = structure.getChain(targetChainID);
				}
				catch (StructureException structureException)
				{
					continue;
				}

				String targetSeq = targetChain.getSequence();
				String targetDbRefId = dbref.get(targetChainID);

				List<String> homologousChains = new ArrayList<String>();

				for (Chain c : structure.getChains())
				{
					String alignedChainID = c.getChainId();
					// Chains that have their own HSSP alignment are never replaced.
					if (alignedChainID.equals(targetChainID) || multipleSequenceAlignments.containsKey(alignedChainID)) continue;

					String alignedSeq = c.getSequence();
					// A chain counts as a copy of the target when its sequence is identical or
					// both carry the same UNP accession. Its MSA takes that chain's sequence as
					// the target, plus new MSASequence copies of the aligned rows. If two targets
					// match one chain, the one iterated later wins.
					if (alignedSeq.equals(targetSeq) || (targetDbRefId != null && targetDbRefId.equals(dbref.get(alignedChainID))))
					{
						homologousChains.add(alignedChainID);

						MSASequence identicalSequence = new MSASequence(pdbCode + alignedChainID, alignedSeq);
						List<MSASequence> newSequences = new ArrayList<MSASequence>();

						List<MSASequence> msaSequences = msa.getSequences();
						for (int i = 0; i < msaSequences.size(); i++)
						{
							newSequences.add(new MSASequence(msaSequences.get(i)));
						}

						MSA newMSA = new MSA(pdbCode, identicalSequence, alignedChainID, newSequences);
						tempMSA.put(alignedChainID, newMSA);
					}
				}
			}

			multipleSequenceAlignments.putAll(tempMSA);
			return multipleSequenceAlignments.values().toArray(new MSA[0]);
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Closes the file stream when the decompressor cannot be built; on success the returned stream
	 * wraps it, and closing the reader closes both.
	 */
	private static InputStream openBZip2(File file) throws IOException
	{
		FileInputStream fileStream = new FileInputStream(file);
		try
		{
			return new BZip2CompressorInputStream(fileStream);
		}
		catch (IOException | RuntimeException e)
		{
			fileStream.close();
			throw e;
		}
	}

	/**
	 * Fills the targets and aligned sequences from HSSP alignment blocks. Each block holds up to
	 * 70 proteins in the columns from 51 onward, so 150 proteins give ceil(150/70) = 3 blocks.
	 * Returns null when nothing follows the ## ALIGNMENTS marker. Every chain's MSA is constructed
	 * with the same sequences list, and target residues are taken only in block 0.
	 */
	private static Map<String, MSA> readAlignments(BufferedReader reader, List<MSASequence> sequences, String pdbCode) throws IOException
	{
		// This line is block 0's column header.
		String line = reader.readLine();
		if (line == null) return null;

		Map<String, MSA> msas = new HashMap<String, MSA>();

		int currentAlignmentI = 0;
		int numberOfAlignBlocks = (int) Math.ceil(sequences.size() / (double) NUMBER_OF_ALIGNED_SEQUENCES_PER_LINE);
		for(int bl = 0; bl < numberOfAlignBlocks; bl++)
		{
			line = reader.readLine();
			if (line == null) break;

			if (line.equals("") || line.equals(NEWLINE))
			{
				line = reader.readLine();
				continue;
			}

			String lastChainID = null;
			// The first data row sets how many protein columns this block has; that count advances
			// currentAlignmentI for the next block.
			int alnLen = line.substring(51).length();
			// A block ends at the next ## ALIGNMENTS marker or, for the last block, at the profile
			// section.
			while(line != null && !line.startsWith("## SEQUENCE PROFILE") && !line.startsWith("## ALIGNMENTS"))
			{
				// A row with a residue number is a residue; a row with a blank one marks a chain
				// break.
				String resNumber = line.substring(6, 12).trim();

				if(!resNumber.isEmpty())
				{
					String chainID = line.charAt(12) + "";
					MSA msa = msas.get(chainID);

					if (bl == 0)
					{
						if(msa == null)
						{
							MSASequence targetSeq = new MSASequence(pdbCode + chainID, "");
							msa = new MSA(pdbCode, targetSeq, chainID, sequences);
							msas.put(chainID, msa);
						}

						Character oneLetterCode = line.charAt(14);
						msa.getTargetSequence().append(oneLetterCode);
					}


					String alignment = line.substring(51);
			    	List<MSASequence> currentMSASequences = msa.getSequences();

			    	// Column j belongs to protein currentAlignmentI + j, so in block 1, column 3
			    	// goes to protein 73. Spaces and dots become gaps, and letters are uppercased.
			    	for (int j = 0; j < alignment.length(); j++)
			    	{
			    		MSASequence sequence = currentMSASequences.get(currentAlignmentI + j);
			    		char c = alignment.charAt(j);

			    		if (c == ' ' || c == '.')
			    			sequence.append("-");
			    		else
			    			sequence.append((c + "").toUpperCase());
			    	}

					lastChainID = line.charAt(12) + "";
					line = reader.readLine();
				}
				else
				{
					// The break row itself adds nothing. The next row is peeked, and when it
					// continues the same chain, one gap column is added to the target (in block 0
					// only) and to this block's proteins. That row stays in line and is parsed on
					// the next pass.
					line = reader.readLine();
					if(line == null) continue;

					String chainID = line.charAt(12) + "";

					if (lastChainID.equals(chainID))
					{
						MSA msa = msas.get(chainID);
						if(bl == 0) msa.getTargetSequence().append('-');
						List<MSASequence> currentMSASequences = msa.getSequences();

						// Limits the fill to the proteins this block covers: with 150 proteins,
						// the last block fills 150 - 140 = 10.
						int size = Math.min(NUMBER_OF_ALIGNED_SEQUENCES_PER_LINE, (currentMSASequences.size() - currentAlignmentI));
						for (int j = 0; j < size; j++)
						{
							MSASequence sequence	= currentMSASequences.get(currentAlignmentI + j);
				    		sequence.append("-");
						}
					}
				}
            }

			currentAlignmentI += alnLen;

			// Skips the column header after the next ## ALIGNMENTS marker, so the next pass starts
			// on a data row.
			line = reader.readLine();
		}

		return msas;
	}

	/**
	 * Builds one empty MSASequence per protein row, up to and including the ## ALIGNMENTS line,
	 * reading fixed columns for the ID, statistics, accession and description. A numeric field
	 * that fails to parse is logged and left at zero. List order equals row order, which
	 * readAlignments relies on for column positions.
	 */
	private static List<MSASequence> readProteins(BufferedReader reader) throws IOException
	{
		String line = reader.readLine();
		List<MSASequence> sequences = new ArrayList<MSASequence>();

		while (line != null && !line.startsWith("## ALIGNMENTS"))
		{
			if (line.equals("") || line.equals(NEWLINE))
			{
				line = reader.readLine();
				continue;
			}

			String id = line.substring(8, 20).trim();
			String pdbId = line.substring(20, 24).trim();
			String accNumber = line.substring(78, 91).trim();

			MSASequence tmpSeq = new MSASequence(id, "");

			try
			{
				double ide = Double.parseDouble(line.substring(28, 32).trim());
				tmpSeq.setIdentity(ide);
			}
			catch (NumberFormatException e)
			{
				logger.warn("Can't parse identity for " + pdbId + " at line:\n" +  line, e);
			}

			try
			{
				double sim = Double.parseDouble(line.substring(34, 38).trim());
				tmpSeq.setSimilarity(sim);
			}
			catch (NumberFormatException e)
			{
				logger.warn("Can't parse similarity for " + pdbId + " at line:\n" +  line, e);
			}

			try
			{
				int ifir = Integer.parseInt(line.substring(38, 43).trim());
				tmpSeq.setFirstTargetResidue(ifir);
			}
			catch (NumberFormatException e)
			{
				logger.warn("Can't parse index of first residue of target sequence for " + pdbId + " at line:\n" +  line, e);
			}

			try
			{
				int ilas = Integer.parseInt(line.substring(43, 48).trim());
				tmpSeq.setLastTargetResidue(ilas);
			}
			catch (NumberFormatException e)
			{
				logger.warn("Can't parse index of last residue of target sequence for " + pdbId + " at line:\n" +  line, e);
			}

			try
			{
				int jfir = Integer.parseInt(line.substring(48, 53).trim());
				tmpSeq.setFirstAlignedResidue(jfir);
			}
			catch (NumberFormatException e)
			{
				logger.warn("Can't parse index of first residue of aligned sequence for " + pdbId + " at line:\n" +  line, e);
			}

			try
			{
				int jlas = Integer.parseInt(line.substring(53, 58).trim());
				tmpSeq.setLastAlignedResidue(jlas);
			}
			catch (NumberFormatException e)
			{
				logger.warn("Can't parse index of last residue of aligned sequence for " + pdbId + " at line:\n" +  line, e);
			}

			try
			{
				int lali = Integer.parseInt(line.substring(58, 63).trim());
				tmpSeq.setAlignmentLength(lali);
			}
			catch (NumberFormatException e)
			{
				logger.warn("Can't parse alignment length for " + pdbId + " at line:\n" +  line, e);
			}

			try
			{
				int ngap = Integer.parseInt(line.substring(63, 68).trim());
				tmpSeq.setNumberOfGaps(ngap);
			}
			catch (NumberFormatException e)
			{
				logger.warn("Can't parse number of gaps for " + pdbId + " at line:\n" +  line, e);
			}

			try
			{
				int lgap = Integer.parseInt(line.substring(68, 73).trim());
				tmpSeq.setLengthOfGaps(lgap);
			}
			catch (NumberFormatException e)
			{
				logger.warn("Can't parse length of gaps for " + pdbId + " at line:\n" +  line, e);
			}

			try
			{
				int lseq2 = Integer.parseInt(line.substring(73, 78).trim());
				tmpSeq.setSequenceLength(lseq2);
			}
			catch (NumberFormatException e)
			{
				logger.warn("Can't parse sequence length for " + pdbId + " at line:\n" +  line, e);
			}

			tmpSeq.setSwissProtAccessionNumber(accNumber);
			tmpSeq.setDescription(line.substring(91).trim());
			sequences.add(tmpSeq);
			line = reader.readLine ();
		}

		return sequences;
	}
}
