package br.brasanix.cnptia.cbi.sdl.msa;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Representa um MSA de uma cadeia PDB
 * 
 *
 */
public class MSA implements Comparable<MSA>{
	
	private final MSASequence targetSequence;
	private final String targetSequenceChainID;
	private final List<MSASequence> sequences;
	private final String pdbId;
	
	/**
	 * Cria um MSA
	 * @param pdbId PDB code
	 * @param targetSequence MSASequence que representa a estrutura PDB
	 * @param chainID ID da cadeia PDB
	 */
	public MSA(String pdbId, MSASequence targetSequence, String chainID) {
		this.pdbId = pdbId;
		this.targetSequenceChainID = chainID;
		this.targetSequence = targetSequence;
		this.sequences = new ArrayList<MSASequence>();
	}
	
	/**
	 * Cria um MSA
	 * @param pdbId PDB code
	 * @param targetSequence MSASequence que representa a estrutura PDB
	 * @param chainID ID da cadeia PDB
	 * @param sequences Lista de MSASequence para compor o alinhamento
	 */
	public MSA(String pdbId, MSASequence targetSequence, String chainID, List<MSASequence> sequences) {
		this.pdbId = pdbId;
		this.targetSequenceChainID = chainID;
		this.targetSequence = targetSequence;
		// A new list of new MSASequence objects is built from the elements, so later changes to
		// the caller's list do not reach this alignment.
		this.sequences = new ArrayList<MSASequence>(sequences.size());
		for (int i = 0; i < sequences.size(); i++) {
			this.sequences.add(new MSASequence(sequences.get(i)));
		}
	}
	
	/**
	 * Retorna o código PDB do objeto MSA
	 * @return PDB code
	 */
	public String getPdbId() {
		return pdbId;
	}
	
	/**
	 * Adiciona uma sequência no fim da lista de sequencias do alinhamento
	 * @param seq
	 */
	protected void addSequence(MSASequence seq) {
		sequences.add(seq);
	}
	
	protected void addAllSequences(List<MSASequence> sequences) {
		this.sequences.addAll(sequences);
	}
	
	/**
	 * Retorna uma das sequências do alinhamento
	 * @param index Posição da sequência no alinhamento
	 * @return mSASequence
	 */
	public MSASequence getSequence(int index) {
		return sequences.get(index);
	}
	
	/**
	 * Retorna o número de sequências do alinhamento
	 * @return the numberOfSequences
	 */
	public int getNumberOfSequences() {
		return sequences.size();
	}
	
	/**
	 * 
	 * <p>Returns the size of alignment (number of columns).</p>
	 *
	 * @return the size of alignment (number of columns).
	 */
	public int getAligmentLength() {
		if (sequences.isEmpty()) {
			return 0;
		} else {
			// Assumes all rows share one length, since only the first row is measured.
			return sequences.get(0).getSequence().length();
		}
	}
	
	/**
	 * <p>Returns the total number of amino acids (no gaps) in the alignment.</p>
	 *
	 * @return the total number of amino acids(no gaps) in the alignment.
	 */
	public int getTotalNumberOfAminoAcids() {
		int numberOfAAs = 0;
		for(MSASequence seq : sequences) {
			String strSeq = seq.getSequence();
			// Only '-' is treated as a gap.
			String tmp = strSeq.replaceAll("-", "");
			numberOfAAs += tmp.length();
		}
		return numberOfAAs;
	}

	/**
	 * 
	 * <p>Returns the frequecy of each of 20 native amino acids in the alignment in the following order:
	 * VLIMFWYGAPSTCHRKQEND.</p>
	 * 
	 * @return the frequecy of each of 20 native amino acids in the alignment in the following order:
	 * VLIMFWYGAPSTCHRKQEND.
	 */
	public Double[] getAminoAcidsFrequencies() {
		//   V  L  I  M  F  W  Y  G  A  P  S  T  C  H  R  K  Q  E  N  D 
		int aaCount[] = new int[20];
		int totalNumOfAA = 0;
		for(MSASequence seq : sequences) {
			String strSeq = seq.getSequence();
			String withoutGaps = strSeq.replaceAll("-", "");
			for(char c : withoutGaps.toCharArray()) {
				if("VLIMFWYGAPSTCHRKQEND".indexOf(c) != -1){
					aaCount["VLIMFWYGAPSTCHRKQEND".indexOf(c)]++;
				}
			}
			totalNumOfAA += withoutGaps.length();
		}
		Double freqs[] = new Double[20];
		// The divisor counts every non-gap character, including letters outside the twenty, so the
		// frequencies can sum to less than 1. With no residues at all, every entry is NaN.
		for(int i =  0; i < 20; i++) freqs[i] = (double) aaCount[i] / totalNumOfAA;
		return freqs;
	}

	/**
	 * @return the sequences
	 */
	public List<MSASequence> getSequences() {
		// Returns the internal list itself, so changes made through it change this alignment.
		return sequences;
	}

	/**
	 * @return the targetChainID
	 */
	public String getTargetChainID() {
		return targetSequenceChainID;
	}
	
	/**
	 * Adiciona uma MSASequence em uma dada posição
	 * @param sequence
	 * @param index
	 */
	public void addSequenceAt(MSASequence sequence, int index) {
		sequences.add(index, sequence);
	}

	/**
	 * @return the targetSequence
	 */
	public MSASequence getTargetSequence() {
		return targetSequence;
	}
	
	protected void cleanMultipleAligment() {
		Iterator<MSASequence> iter = sequences.iterator();
		int length = targetSequence.getSequence().length();
		while(iter.hasNext()) {
			MSASequence sequence = iter.next();
			// A sequence is dropped when its first columns, as many as the target sequence's
			// length, hold only gaps. Every sequence must be at least that long, or substring
			// throws.
			if(sequence.getSequence().substring(0, length).replaceAll("-", "").isEmpty()) {
				iter.remove();
			}
		}
	}

	@Override
	public int compareTo(MSA o) {
		// Orders by PDB code, then by chain ID. Both must be non-null.
		int comparison = this.pdbId.compareTo(o.getPdbId());
		if(comparison == 0) {
			return this.targetSequenceChainID.compareTo(o.getTargetChainID());
		} else {
			return comparison;
		}
	}
	
}
