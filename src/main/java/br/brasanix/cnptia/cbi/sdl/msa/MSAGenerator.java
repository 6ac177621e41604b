/*
 * Builds one multiple sequence alignment per protein chain by running the external blastp and
 * Clustal Omega programs. For each chain it writes the chain sequence as FASTA into a new
 * temporary directory and runs blastp against the configured database. It keeps only hits whose
 * identity passes a length-dependent threshold, puts the query sequence first, and pipes all of
 * them to Clustal Omega. MSAHandler.readMSA then parses the resulting Clustal file, and the
 * temporary directory is deleted afterwards whether or not this succeeded. Tool paths and thread
 * count are fixed per instance, while the temporary directory is a static setting shared by all
 * instances.
 */
package br.brasanix.cnptia.cbi.sdl.msa;

import br.brasanix.cnptia.cbi.sdl.core.Chain;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.biojava.nbio.core.sequence.AccessionID;
import org.biojava.nbio.core.sequence.ProteinSequence;
import org.biojava.nbio.core.sequence.compound.AminoAcidCompound;
import org.biojava.nbio.core.sequence.io.FastaWriterHelper;
import org.biojava.nbio.core.sequence.io.GenericFastaHeaderFormat;

/**
 * 
 * <p>Multiple sequence alignments calculator.</p>
 *
 */
public class MSAGenerator {
	
	/**
	 * A logger instance.
	 */
	final static Logger logger = LogManager.getLogger(MSAGenerator.class);
	
	/**
	 * Fixed percent-identity offset added to the power curve in isSafeHomology.
	 */
	private static double MIN_THRESHOLD = 5.0;
	private static final int DEFAULT_NUM_THREADS = 1;
	public static final String FILE_EXTENSION = ".aln";
	/**
	 * Read from the java.io.tmpdir system property when the class loads; being static,
	 * setTemporaryDirectory changes it for every instance.
	 */
	private static String temporaryDirectory = System.getProperty("java.io.tmpdir");
	
	private final String blastBinDir;
	private final String blastDBPath;
	private final String clustalOmegaProgramPath;
	private final int nThreads;

	/**
	 * @param blastBinDir Full path to NCBI BLAST binaries directory.
	 * @param blastDBPath Full path to NCBI BLAST Database.
	 * @param clustalOmegaProgramPath Full path to CLUSTALOmega program.
	 */
	public MSAGenerator(String blastBinDir, String blastDBPath, String clustalOmegaProgramPath) throws NullPointerException, FileNotFoundException {
		// Delegates with a thread count of one for both external programs.
		this(blastBinDir, blastDBPath, clustalOmegaProgramPath, DEFAULT_NUM_THREADS);
	}

	/**
	 * @param blastBinDir Full path to NCBI BLAST binaries directory.
	 * @param blastDBPath Full path to NCBI BLAST Database.
	 * @param clustalOmegaProgramPath Full path to CLUSTALOmega program.
	 * @param numThreads number of CPU threads to run BLAST and clustal omega programs.
	 */
	public MSAGenerator(String blastBinDir, String blastDBPath, String clustalOmegaProgramPath, int numThreads) throws NullPointerException, FileNotFoundException {
		// Validation runs before any field is set, so a failing path stops construction instead of
		// leaving a partly built generator.
		checkArguments(blastBinDir, blastDBPath, clustalOmegaProgramPath);
		this.blastBinDir = blastBinDir;
		this.blastDBPath = blastDBPath;
		this.clustalOmegaProgramPath = clustalOmegaProgramPath;
		this.nThreads = numThreads;
	}
	
	/**
	 * Null checks come before any File is built from the paths; the later checks test only that
	 * each path exists, not its type or permissions.
	 */
	private void checkArguments(String blastBinDir, String blastDBPath, String clustalOmegaProgramPath) throws NullPointerException, FileNotFoundException {
		if(blastBinDir == null) throw new NullPointerException("BLAST bin directory cannot be null.");
		if(blastDBPath == null) throw new NullPointerException("BLAST db path directory cannot be null.");
		if(clustalOmegaProgramPath == null) throw new NullPointerException("CLUTAL Omega path cannot be null.");
		File file = new File(blastBinDir);
		if(!file.exists()) {
			throw new FileNotFoundException("Could not found BLAST bin directory: "+file.getAbsolutePath());
		}
		file = new File(blastDBPath);
		if(!file.exists()) {
			throw new FileNotFoundException("Could not found BLAST db: "+file.getAbsolutePath());
		}
		file = new File(clustalOmegaProgramPath);
		if(!file.exists()) {
			throw new FileNotFoundException("Could not found CLUSTAL Omega: "+file.getAbsolutePath());
		}
	}

	/**
	 * Try to build and return {@link MSA} objects for every chain in the given Structure.
	 * Chains that fail or yield no alignment are skipped.
	 * 
	 * @param structure
	 * @return a {@link MSA} array
	 * @throws IOException
	 */
	public MSA[] calculateMSA(Structure structure) throws IOException {
		// Capacity is a hint; chains that return null or throw are left out, so the array can be
		// shorter than the chain list, or empty.
		List<MSA> msas = new ArrayList<>(structure.getChains().size());
		for(Chain chain : structure.getChains()) {
			// Any exception from one chain is logged and swallowed so the remaining chains are
			// still processed.
			try {
				MSA msa = calculateMSA(chain);
				if(msa != null) {
					msas.add(msa);
				}
			} catch(Exception e) {
				logger.error("Error calculating MSA for " + chain.toString(), e);
			}
		}
		return msas.toArray(new MSA[msas.size()]);
	}

	/**
	 * Try to build and return a {@link MSA} object for the given chain.
	 * If impossible return null;
	 * 
	 * @param chain
	 * @return a {@link MSA} object
	 * @throws Exception
	 */
	public MSA calculateMSA(Chain chain) throws Exception {
		// DNA chains are not aligned and count as "no alignment".
		if(Utils.isDNA(chain)) {
			return null;
		}
		// The directory name is the current nanoTime; mkdir fails if it already exists, and that
		// failure is thrown before the try, so there is nothing to clean up.
		File tmpDir = new File(getTemporaryDirectory() + File.separator + System.nanoTime());
		if(!tmpDir.mkdir()) {
			throw new IOException("Cannot create temporary directory: " + tmpDir.getAbsolutePath());
		}
		String pdbCode = chain.getStructure().getPdbId();
		// The PDB code plus chain ID, e.g. "1ABC" and "A" giving "1ABCA", names the FASTA file,
		// the query accession and the Clustal output file.
		File fastaFile = new File(tmpDir+File.separator + pdbCode+chain.getChainId()+".fasta");
		File file = null;
		try {
			List<ProteinSequence> seq = new ArrayList<>();
			ProteinSequence proteinSeq = new ProteinSequence(chain.getSequence());
			proteinSeq.setAccession(new AccessionID(pdbCode+chain.getChainId()));
			seq.add(proteinSeq);
			FastaWriterHelper.writeProteinSequence(fastaFile, seq);
			// Called without optional arguments, so blastp always runs with the default e-value of
			// 0.1 here.
			List<MSASequence> sequences = callBlast(fastaFile);
			if(sequences.isEmpty()) {
				logger.warn("No homologous sequences found for: " + chain.toString());
				return null;
			}
			
			// The query goes in at index 0, and because Clustal is asked to keep input order it
			// stays the first row of the alignment.
			GenericFastaHeaderFormat<ProteinSequence, AminoAcidCompound> header = new GenericFastaHeaderFormat<>();
			MSASequence targetSequence = new MSASequence(header.getHeader(seq.get(0)), seq.get(0).getSequenceAsString());
			sequences.add(0, targetSequence);
			file = callClustalOmega(sequences, pdbCode+chain.getChainId(), tmpDir);
			if(file == null) {
				return null;
			}
			// The alignment file must be parsed here, before the finally block deletes the
			// directory that holds it.
			return MSAHandler.readMSA(pdbCode, chain.getChainId(), file);
		} catch(Exception e) {
			logger.error("Error calculation MSA for: "+fastaFile.getAbsolutePath(), e);
			throw e;
		} finally {
			// Removes the whole directory, FASTA and .aln files included, and does not throw on
			// failure.
			FileUtils.deleteQuietly(tmpDir);
		}
	}
	
	/**
	 * Sequences are sent on standard input ("-i -") and the alignment is written in Clustal format
	 * to an .aln file in tmpDir; --force lets it overwrite that file.
	 */
	private File callClustalOmega(List<MSASequence> sequences, String pdbChain, File tmpDir) throws IOException {
		File clustalOmega = new File(this.clustalOmegaProgramPath);
		File output = new File(tmpDir + File.separator + pdbChain + FILE_EXTENSION);
		List<String> cmd = new ArrayList<>();
		cmd.add(clustalOmega.getAbsolutePath());
		cmd.add("--force");
		cmd.add("-t");
		cmd.add("Protein");
		cmd.add("--output-order=input-order");
		cmd.add("-i");
		cmd.add("-");
		cmd.add("--outfmt");
		cmd.add("clu");
		cmd.add("-o");
		cmd.add(output.getAbsolutePath());
		cmd.add("--threads");
		cmd.add("" + this.nThreads);
		ProcessBuilder builder = new ProcessBuilder(cmd);
		// Merging stderr into stdout leaves a single stream to drain.
		builder.redirectErrorStream(true);
		// Runs with the program's own directory as the working directory.
		builder.directory(new File(clustalOmega.getParent()));
		Process process = builder.start();
		// Closing the writer at the end of this block sends end-of-file, which Clustal needs on
		// its standard input before it can finish.
		try(BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()))) {
			for(MSASequence seq : sequences) {
				String sequenceText = seq.toString();
				// Each sequence is written as its trimmed toString text followed by a newline.
				bw.write(sequenceText.trim());
				bw.newLine();
			}
		} catch(IOException e) {
			process.getErrorStream().close();
			process.getInputStream().close();
			process.getOutputStream().close();
			process.destroy();
			throw new IOException("Can't write sequences to standard input of CLUSTALOmega program for: " + pdbChain, e);
		}
		// Console output is read and discarded so the child process cannot block on a full pipe;
		// the result comes from the output file.
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while((line = reader.readLine()) != null) {
			}
		} catch(IOException e) {
			throw new IOException("Error reading CLUSTAL Omega output for " + pdbChain, e);
		} finally {
			process.getErrorStream().close();
			process.getInputStream().close();
			process.getOutputStream().close();
			process.destroy();
		}
		// An interrupted wait makes the method return null, which calculateMSA turns into a null
		// MSA for that chain.
		int exitCode = -1;
		try {
			exitCode = process.waitFor();
		} catch (InterruptedException e) {
			return null;
		} finally {
			process.getErrorStream().close();
			process.getInputStream().close();
			process.getOutputStream().close();
			process.destroy();
		}
		// Any non-zero exit status is reported as an IOException, which calculateMSA logs and
		// rethrows.
		if(exitCode != 0) {
			throw new IOException("A error ocurrs when calling CLUSTAL Omega program for: " + pdbChain);
		}
		return output;
	}
	
	private List<MSASequence> callBlast(File fastaFile, String... optionalArguments ) throws IOException {
		File blastp = new File(blastBinDir + File.separator + "blastp");
		if(!blastp.exists()) {
			throw new FileNotFoundException("Can't find blastp program in BLAST binaries directory: " + blastBinDir);
		}
		File blastDB = new File(blastDBPath);
		String evalue = "0.1";
		// An "-e" option overrides the e-value only if Utils.getOption succeeds and its text
		// parses as a double, e.g. "1e-5"; an empty, failing or non-numeric value keeps 0.1.
		if(optionalArguments != null && optionalArguments.length > 0) {
			String op;
			try {
				op = Utils.getOption("-e", optionalArguments);
			} catch(Exception e) {
				op ="";
			}
			if(!op.isEmpty()) {
				try {
					Double.parseDouble(op);
					evalue = op;
				} catch(NumberFormatException e) {
					evalue = "0.1";
				}
			}
		}
		// Tabular output format 6 with four columns: subject accession, alignment length, percent
		// identity and aligned subject sequence, read below as fields[0] to fields[3].
		String[] cmdArray = {
			blastp.getAbsolutePath(),
			"-evalue",
		    evalue,
		    "-db",
		    blastDB.getAbsolutePath(),
		    "-query",
		    fastaFile.getAbsolutePath(),
		    "-outfmt",
		    "6  sacc length pident sseq",
		    "-num_threads",
		    ""+this.nThreads
		};
		ProcessBuilder builder = new ProcessBuilder(Arrays.asList(cmdArray));
		builder.redirectErrorStream(true);
		builder.directory(new File(blastBinDir));
		Process process = builder.start();
		List<MSASequence> sequences = new ArrayList<>();
	    Set<String> accessions = new HashSet<>();
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			int ver = 1;
		    while((line = reader.readLine()) != null) {
			    // Lines with fewer than four whitespace-separated fields are skipped, such as
			    // messages from the merged error stream.
			    String[] fields = line.split("\\s+");
			    if(fields.length < 4) {
			    	continue;
			    }
			    int alnLength;
				try {
					alnLength = Integer.parseInt(fields[1]);
				} catch(NumberFormatException nfe) {
					logger.warn("Can't parse alignment length from BLAST output for file: " + fastaFile.getAbsolutePath(), nfe);
					continue;
				}
			    double ident;
				try {
					ident = Double.parseDouble(fields[2]);
				} catch(NumberFormatException nfe) {
					logger.warn("Can't parse identity from BLAST output for file: "+fastaFile.getAbsolutePath(), nfe);
					continue;
				}
			    // Repeated accessions get a numeric suffix: hits A, A, A are named "A", "A.1",
			    // "A.2", and the next new accession resets the counter to 1.
			    if(isSafeHomology(alnLength, ident)) {
			    	String accession = fields[0];
			    	if(accessions.contains(accession)) {
			    		accession += "."+ver;
			    		ver++;
			    	} else {
			    		ver = 1;
			    	}
			    	MSASequence sequence = new MSASequence(accession, fields[3]);
			        sequences.add(sequence);
			        accessions.add(accession);
			    }
			}
		} catch(IOException e) {
			process.getErrorStream().close();
			process.getInputStream().close();
			process.getOutputStream().close();
			process.destroy();
			throw new IOException("Error calling BLASTP for: "+ fastaFile.getAbsolutePath(), e);
		}
		// Waiting only after all output has been read keeps blastp from stalling on a full pipe.
		int exitCode;
		try {
			exitCode = process.waitFor();
		} catch (InterruptedException e) {
			// Interruption restores the interrupt status and is reported as an IOException.
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while waiting for BLAST program: " + fastaFile.getAbsolutePath(), e);
		} finally {
			process.getErrorStream().close();
			process.getInputStream().close();
			process.getOutputStream().close();
			process.destroy();
		}
		if(exitCode != 0) {
			throw new IOException("A error ocurrs when calling BLAST program: " + fastaFile.getAbsolutePath());
		}
		return sequences;
	}
	
	/**
	 * The required identity falls as the alignment grows: length 100 needs about 290.15 * 0.0752 +
	 * 5 ≈ 26.8 percent, length 25 about 52.5 percent, and length 0 gives an infinite threshold
	 * that no hit passes.
	 */
	private boolean isSafeHomology(int alnLength, double ident) {
		double threshold = 290.15 * Math.pow(alnLength, -0.562) + MIN_THRESHOLD;
		return threshold <= ident;
	}
	
	private static String getTemporaryDirectory(){
		return temporaryDirectory;
	}

	/**
	 * Affects every later calculateMSA call on every instance, since the field is static.
	 */
	public static void setTemporaryDirectory(String temporaryDirectory) {
		MSAGenerator.temporaryDirectory = temporaryDirectory;
	}
	
}
