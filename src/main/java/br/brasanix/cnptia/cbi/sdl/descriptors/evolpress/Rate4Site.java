package br.brasanix.cnptia.cbi.sdl.descriptors.evolpress;

/**
 * One instance is one run. The constructor hands the options to the native routine, and the
 * getters expose this object's fields afterwards.
 */
public class Rate4Site {
	
	/**
	 * Phylogenetic tree
	 */
	private String tree;
	
	/**
	 * Alignment most likely sequence
	 */
	private String sequence;

	/**
	 * Alignment likelihood
	 */
	private double likelihood;
	
	/**
	 * Alpha constant of gamma distribution
	 */
	private double alpha;
	
	/**
	 * Number of sequences aligned
	 */
	private int numberOfSeqs;
	
	/**
	 * Normalized conservation/evolutionary-rate scores
	 */
	private double[] normalizedRates;
	
	/**
	 * Conservation/evolutionary-rate scores
	 */
	private double[] rates;
	
	/**
	 * Number of sequences whitout a gap in the alignment position
	 */
	private int[] numberOfSequencesWithoutGaps;
	
	/**
	 * Standard deviation from the average conservation score (Only in EB)
	 */
	private double[] bayesianSTD;
	
	/**
	 * Lower-bound if EB, or minimum conservation score among the 
	 * discrete rates intervals in ML 
	 */
	private double[] bayesianLowerBound;
	
	/**
	 * Upper-bound if EB, or maximum conservation score among the 
	 * discrete rates intervals in ML
	 */
	private double[] bayesianUpperBound;
	
	/**
	 * Runs the native rate4site with the given options. The options are not
	 * checked; wrong options may crash the JVM.
	 * 
	 * @param options
	 * @throws Exception
	 */
	public Rate4Site(Rate4SiteOptions options) throws Exception {
		// toStringArray is evaluated on each construction, so each run gets a new output path.
		rate4siteNative(options.toStringArray());
	}

	public double getLikelihood() {
		return likelihood;
	}

	public void setLikelihood(double likelihood) {
		this.likelihood = likelihood;
	}

	public double getAlpha() {
		return alpha;
	}

	public void setAlpha(double alpha) {
		this.alpha = alpha;
	}

	public int getNumberOfSeqs() {
		return numberOfSeqs;
	}

	public void setNumberOfSeqs(int numberOfSeqs) {
		this.numberOfSeqs = numberOfSeqs;
	}

	/**
	 * The array getters return the internal arrays themselves. A caller that writes into them
	 * changes this object.
	 */
	public double[] getNormalizedRates() {
		return normalizedRates;
	}

	public void setNormalizedRates(double[] normalizedRates) {
		this.normalizedRates = normalizedRates;
	}

	public double[] getRates() {
		return rates;
	}

	public void setRates(double[] rates) {
		this.rates = rates;
	}

	public int[] getNumberOfSequencesWithoutGaps() {
		return numberOfSequencesWithoutGaps;
	}

	public void setNumberOfSequencesWithoutGaps(int[] numberOfSequencesWithoutGaps) {
		this.numberOfSequencesWithoutGaps = numberOfSequencesWithoutGaps;
	}

	public double[] getBayesianSTD() {
		return bayesianSTD;
	}

	public void setBayesianSTD(double[] bayesianSTD) {
		this.bayesianSTD = bayesianSTD;
	}

	public double[] getBayesianLowerBound() {
		return bayesianLowerBound;
	}

	public void setBayesianLowerBound(double[] bayesianLowerBound) {
		this.bayesianLowerBound = bayesianLowerBound;
	}

	public double[] getBayesianUpperBound() {
		return bayesianUpperBound;
	}

	public void setBayesianUpperBound(double[] bayesianUpperBound) {
		this.bayesianUpperBound = bayesianUpperBound;
	}

	public String getTree() {
		return tree;
	}

	public void setTree(String tree) {
		this.tree = tree;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public String getSequence() {
		return sequence;
	}

	static {
		// Runs once when the class is loaded, before any constructor. If the library is not on
		// java.library.path, the first use of the class fails with UnsatisfiedLinkError.
		System.loadLibrary("rate4site-jni");
	}
	
	public native void rate4siteNative(String[] options) throws Exception;
	
	/**
	 * Manual run over two alignment files. A failure on the first is printed and ignored, while a
	 * failure on the second propagates out of main.
	 */
	public static void main(String[] args) throws Exception {
		Rate4Site r4s = null;
		
		Rate4SiteOptions options = new Rate4SiteOptions();
		options.setAlignmentFile("/home/researcher/workspace/msa/1PPFI.aln");
		
		try{
			r4s = new Rate4Site(options);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		options.setAlignmentFile("/home/researcher/workspace/msa/1PPFE.aln");
		r4s = new Rate4Site(options);
		
		System.out.println(r4s.getSequence());
		System.out.println(r4s.getLikelihood());
		System.out.println(r4s.getTree());
		System.out.println(r4s.getAlpha());
		
		// The length of the normalized rates sets the row count. The loop reads the other arrays
		// directly, by the same index.
		for (int i = 0; i < r4s.getNormalizedRates().length; i++) {
			System.out.println(String.format("%7.4f %6.4f,%6.4f %7.4f %4d/%4d", 
					r4s.normalizedRates[i],r4s.bayesianLowerBound[i], 
					r4s.bayesianUpperBound[i], r4s.bayesianSTD[i], 
					r4s.numberOfSequencesWithoutGaps[i], r4s.numberOfSeqs));
		}
	}
	
}
