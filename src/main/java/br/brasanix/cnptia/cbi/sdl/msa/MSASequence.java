/*
 * Holds one row of a multiple sequence alignment: an ID, an aligned residue string grown by
 * append, statistics that MSAHandler's protein parser sets through the protected setters, and an
 * optional list of insertions. The copy constructor gives each copy its own insertion objects, so
 * changing one row's insertions does not affect the other.
 */
package br.brasanix.cnptia.cbi.sdl.msa;

import java.util.ArrayList;
import java.util.List;

public class MSASequence
{
    private String sequence = null;
    private String sequenceID = null;

    /**
     * Null unless set through setInsertionList or copied from a row that had one; addInsertion and
     * getLastInsertion require it to be set.
     */
    private List<Insertion> insertionList;

    /**
     * Stay zero when readProteins cannot parse their columns.
     */
    private double identity;
    private double similarity;

    /**
     * Residue ranges, alignment length, gap counts and sequence length, as set by readProteins;
     * each stays zero if its column did not parse.
     */
    private int firstTargetResidue;
    private int lastTargetResidue;
    private int firstAlignedResidue;
    private int lastAlignedResidue;
    private int alnLength;
    private int numberOfGaps;
    private int lengthOfGaps;
    private int length;

    private String swissProtAcc;
    private String description;

    /**
     * Leaves the statistics at zero and the insertion list null.
     */
    public MSASequence (String id, String seq)
    {
    	this.sequenceID = id;
        this.sequence = seq;
    }

    /**
     * Strings are shared, which is harmless because they are immutable. Insertions are copied one
     * by one into a new list, and a null list stays null.
     */
    public MSASequence (MSASequence sequence)
    {
    	this.sequenceID = sequence.sequenceID;

    	this.sequence = sequence.sequence;
    	this.identity = sequence.identity;
    	this.similarity = sequence.similarity;
    	this.firstTargetResidue = sequence.firstTargetResidue;
    	this.lastTargetResidue = sequence.lastTargetResidue;
    	this.firstAlignedResidue = sequence.firstAlignedResidue;
    	this.lastAlignedResidue = sequence.lastAlignedResidue;
    	this.alnLength = sequence.alnLength;
    	this.numberOfGaps = sequence.numberOfGaps;
    	this.lengthOfGaps = sequence.lengthOfGaps;
    	this.length = sequence.length;
    	this.swissProtAcc = sequence.swissProtAcc;
    	this.description = sequence.description;

    	if (sequence.insertionList != null)
    	{
    		this.insertionList = new ArrayList<Insertion>(sequence.insertionList.size());
	        for(int i = 0; i < sequence.insertionList.size(); i++)
	        {
	            insertionList.add(new Insertion(sequence.insertionList.get(i)));
	        }
    	}
    }

    public List<Insertion> getInsertionList ()
    {
        return insertionList;
    }

    protected void setInsertionList (List<Insertion> insertionList)
    {
        this.insertionList = insertionList;
    }

    public double getIdentity ()
    {
        return identity;
    }

    protected void setIdentity (double identity)
    {
        this.identity = identity;
    }

    public double getSimilarity ()
    {
        return similarity;
    }

    protected void setSimilarity (double similarity)
    {
        this.similarity = similarity;
    }

    public int getFirstTargetResidue ()
    {
        return firstTargetResidue;
    }

    protected void setFirstTargetResidue (int firstTargetResidue)
    {
        this.firstTargetResidue = firstTargetResidue;
    }

    public int getLastTargetResidue ()
    {
        return lastTargetResidue;
    }

    protected void setLastTargetResidue (int lastTargetResidue)
    {
        this.lastTargetResidue = lastTargetResidue;
    }

    public int getFirstAlignedResidue ()
    {
        return firstAlignedResidue;
    }

    protected void setFirstAlignedResidue (int firstAlignedResidue)
    {
        this.firstAlignedResidue = firstAlignedResidue;
    }

    public int getLastAlignedResidue ()
    {
        return lastAlignedResidue;
    }

    protected void setLastAlignedResidue (int lastAlignedResidue)
    {
        this.lastAlignedResidue = lastAlignedResidue;
    }

    public int getAlignmentLength ()
    {
        return alnLength;
    }

    protected void setAlignmentLength (int alnLength)
    {
        this.alnLength = alnLength;
    }

    public int getNumberOfGaps ()
    {
        return numberOfGaps;
    }

    protected void setNumberOfGaps (int numberOfGaps)
    {
        this.numberOfGaps = numberOfGaps;
    }

    public int getLengthOfGaps ()
    {
        return lengthOfGaps;
    }

    protected void setLengthOfGaps (int lengthOfGaps)
    {
        this.lengthOfGaps = lengthOfGaps;
    }

    public int getSequenceLength ()
    {
        return length;
    }

    protected void setSequenceLength (int length)
    {
        this.length = length;
    }

    public String getSwissProtAccessionNumber ()
    {
        return swissProtAcc;
    }

    protected void setSwissProtAccessionNumber (String swissProtAcc)
    {
        this.swissProtAcc = swissProtAcc;
    }

    public String getDescription ()
	{
		return description;
	}

	protected void setDescription (String description)
	{
		this.description = description;
	}

	public String getSequence ()
    {
        return sequence;
    }

    protected void setSequence (String sequence)
    {
        this.sequence = sequence;
    }

    public String getSequenceID ()
    {
        return sequenceID;
    }

    protected void setSequenceID (String sequenceID)
    {
        this.sequenceID = sequenceID;
    }


    /**
     * Concatenates onto the current sequence; the HSSP parser starts each row as an empty string
     * and adds one column per call.
     */
    public void append (String fragment)
    {
        this.sequence += fragment;
    }

    /**
     * Appends the residue's character form; the HSSP parser uses this for target residues.
     */
    public void append (Character aa)
    {
        this.sequence += aa;
    }

    public void addInsertion(Insertion p)
    {
        this.insertionList.add(p);
    }

    /**
     * Returns null for an empty list.
     */
    public Insertion getLastInsertion()
    {
        if(insertionList.size() > 0)
        {
            return insertionList.get(insertionList.size() -1);
        }
        return null;
    }

    /**
     * Renders FASTA-style text: > and the ID, then the sequence in 80-character lines, so 170
     * residues give lines of 80, 80 and 10. An empty sequence still produces one empty line.
     */
    @Override
    public String toString ()
    {
        StringBuilder sb = new StringBuilder(">");
        sb.append(sequenceID);
        sb.append("\n");

        String[] fragments = sequence.split("(?<=\\G.{" + 80 + "})");
        for (String fragment : fragments)
        {
        	sb.append(fragment);
        	sb.append("\n");
        }

        return sb.toString();
    }


    /**
     * An inner class, so each instance is tied to an enclosing MSASequence; the copy constructor
     * duplicates all five fields. Only the residue string has a getter; the other fields have
     * setters and package access.
     */
    public class Insertion
    {
        int AliNo;
        int IPOS;
        int JPOS;
        int length;
        String sequence;

        public Insertion(){}

        public Insertion(Insertion insertion){
            this.AliNo = insertion.AliNo;
            this.IPOS = insertion.IPOS;
            this.JPOS = insertion.JPOS;
            this.length = insertion.length;
            this.sequence = insertion.sequence;
        }


        public String getSequence(){
            return sequence;
        }

        public void setSequence(String seq){
            this.sequence = seq;
        }

        public void setAliNo(int alino){
            this.AliNo = alino;
        }

        public void setIPos(int ipos){
            this.IPOS = ipos;
        }

        public void setJPos(int jpos){
            this.JPOS = jpos;
        }

        public void setLength(int length){this.length = length;}
    }

}
