package br.brasanix.cnptia.cbi.sdl.utils;

import br.brasanix.cnptia.cbi.sdl.core.Bond;
import br.brasanix.cnptia.cbi.sdl.core.BondEdge;
import br.brasanix.cnptia.cbi.sdl.core.Chain;
import br.brasanix.cnptia.cbi.sdl.core.Hetatm;
import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Molecule;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.core.types.AminoAcidType;
import br.brasanix.cnptia.cbi.sdl.core.types.AtomClass;
import br.brasanix.cnptia.cbi.sdl.core.types.AtomType;
import br.brasanix.cnptia.cbi.sdl.core.types.NucleotideType;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.AbstractFlatFileDescriptorDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ResidueDescriptor;

import cern.colt.matrix.impl.SparseDoubleMatrix2D;

import edu.uci.ics.jung.algorithms.util.ConstantMap;
import edu.uci.ics.jung.algorithms.util.Indexer;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.EdgeType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections15.BidiMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.biojava.nbio.structure.Element;
import org.biojava.nbio.structure.StructureException;

public class Utils {
    private static Logger logger = LogManager.getLogger(Utils.class);
    final static Pattern FULL_NUMBER_PATTERN = Pattern.compile("(-*[0-9]+)([A-Z]*)");
    /**
     * A cached pool creates threads on demand and reuses idle ones. Its threads are non-daemon and
     * linger up to 60 s once idle.
     */
    private static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool();
    
    /**
     * Degrees per radian, about 57.2958.
     */
    private static final double RADIAN = 360.0/(2*Math.PI);
   
    
    /**
     * find out if a string is a valid {@link NucleotideType}
     * @param name three letter code of nucleotide
     * @return
     */
    public static boolean isNucleotide(String name) {
    	// Exact, case-sensitive match on the three-letter name. A null name gives false.
    	for (NucleotideType type : NucleotideType.values()) {
    		if (type.getName().equals(name)) {
    			return true;
    		}
    	}
    	return false;
    	
    }
    
    private static int[] primitiveInitialIndex(int size) {
		int[] index = new int[size];
		for (int i = 0; i < size; ++i)
			index[i] = i;
		return index;
	}
	
	public static int[] sort(int[] array) {
		int[] index = primitiveInitialIndex(array.length);
		int[] newIndex = new int[array.length];
		quickSort(array,index,0,array.length-1);
		// Equal values are grouped after the value sort and each group is re-sorted by original
		// position, so ties come out in index order. Example: {3,1,3} gives {1,0,2}, never
		// {1,2,0}.
		for (int i=0; i<index.length; ) {
			int numEqual = 1;
			for (int j=i+1; j<index.length; j++) {
				if(array[index[i]] == array[index[j]]) {
					numEqual++;
				} else  {
					break;
				}
			}
			if (numEqual > 1) {
				int[] helpIndex = new int[numEqual];
				for (int j=0; j<numEqual; j++) {
					helpIndex[j] = i+j;
				}
				// Sorts the group's slot numbers by the index values they hold. index is only read
				// here, and newIndex receives the ordered positions.
				quickSort(index,helpIndex,0,numEqual-1);
				for (int j=0; j<numEqual; j++) {
					newIndex[i+j] = index[helpIndex[j]];
				}
				i = i + numEqual;
			} else {
				newIndex[i]=index[i];
				i = i + 1;
			}
		}
		return newIndex;
	}
    
    /**
     * Indexes the array using ascending order
     * @param array
     * @return array of indexes that put the original vector sorted
     */
    public static int[] sort(double[] array) {
        // Only the index array is permuted. The values are read for comparison, so the returned
        // order lists positions by ascending value. Ties are not re-sorted by position as in
        // sort(int[]).
        int[] index = primitiveInitialIndex(array.length);
        if(array.length > 1){
        	array = array.clone();
			quickSort(array, index, 0, array.length - 1);
		}
        return index;
    }
	
	private static void quickSort(int[] array, int[] index, int left, int right) {
		if(left < right) {
			int middle = partition(array,index,left,right);
			
			quickSort(array,index, left, middle);
			quickSort(array,index, middle + 1, right);
		}
	}
	
	private static int partition(int[] array, int[] index, int l, int r) {
		// Hoare-style partition: on return every slot in [l..r] holds a value <= pivot and every
		// slot after r holds a value >= pivot. The caller therefore recurses on [left..middle],
		// not [left..middle-1].
		double pivot = array[index[(l + r) / 2]];
		while(l < r) {
			while(array[index[l]] < pivot && l < r) {
				l++;
			}
			while(array[index[r]] > pivot && l < r) {
				r--;
			}
			if(l < r) {
				int help = index[l];
				index[l] = index[r];
				index[r] = help;
				l++;
				r--;
			}
		}
		// When the pointers meet on a value above the pivot, step back so that value falls into
		// the right half.
		if((l == r) && (array[index[r]] > pivot)) {
			r--;
		}
		return r;
	}
    
	private static int partition(double arr[], int[] index, int left, int right, double pivot)
	{
		int leftPtr = left;
		int rightPtr = right - 1;

		while (true) {
			while (arr[index[++leftPtr]] < pivot)
				; // find bigger item
			while (arr[index[--rightPtr]] > pivot)
				; // find smaller item
			if (leftPtr >= rightPtr) // if pointers cross,
				break; // partition done
			else
				// not crossed, so
				swap(index,leftPtr, rightPtr); // swap elements
		}
		return leftPtr; // return pivot location
	}
	
	/**
	 * Median-of-three quicksort. Ranges of up to three elements are sorted directly by
	 * compare-and-swap.
	 */
	private static void quickSort(double arr[], int[] index, int left, int right)
	{
		int size = right - left + 1;
		// A size of 0 or 1 needs nothing. Sizes 2 and 3 are sorted with one or three
		// compare-and-swaps.
		if (size <= 3) {
			
			if (size == 2) // 2-sort left and right
			conditionalSwap(arr, index, left, right);
			else if (size == 3){
			conditionalSwap(arr, index, left, left + 1); // partially sort left, middle and right
			conditionalSwap(arr, index, left, right);
			conditionalSwap(arr, index, left + 1, right);
			} 
		} else {
			// After this call arr[index[left]] <= pivot <= arr[index[right]]. These two ends act
			// as sentinels, so the inner scans in partition need no bounds checks.
			int mid = sortLeftRightAndCenter(arr,index, left, right); 
			swap(index,mid,right-1); // move pivot to next-to-right
			double next = arr[index[right-1]];
			mid = partition(arr,index, left, right, next); // partition
			swap(index,mid,right-1); // restore pivot
			quickSort(arr,index, left, mid - 1); // sort left side
			quickSort(arr,index, mid + 1, right); // sort right side
		}
	}
	
	private static void conditionalSwap(double[] array, int[] index,
			int left, int right) {
		if(array[index[left]] > array[index[right]]) {
			int help = index[left];
			index[left] = index[right];
			index[right] = help;
		}
	}

	/**
	 * Orders the left, centre and right elements and returns the centre position, whose value
	 * becomes the pivot.
	 */
	private static int sortLeftRightAndCenter(double[] array, int[] index,
			int l, int r) {
		int c = (l + r) / 2;
		conditionalSwap(array, index, l, c);
		conditionalSwap(array, index, l, r);
		conditionalSwap(array, index, c, r);
		return c;
	}
	
	private static void swap(int[] index, int l, int r) {
		int help = index[l];
		index[l] = index[r];
		index[r] = help;
		
	}
	
    
    /**
     * Elementwise product of 2 arrays a and b
     * @param a
     * @param b
     * @return
     * @throws IllegalArgumentException
     * @throws NullPointerException
     */
    public static double[] multiple(double[] a,double[] b) throws IllegalArgumentException,NullPointerException {
    	if (a.length != b.length)
    		throw new IllegalArgumentException("Arrays must have same dimensions");
    	double[] c = new double[a.length];
    	for (int i=0; i<c.length; i++) {
    		c[i] = a[i]*b[i];
    	}
    	return c;
    }
    	
    
    /**
     * Retrieves the 3 letter code corresponding to a given aminoacid
     * @param oneLetterCode one letter code of aminoacid, see {@link AminoAcidType}
     * @return three letter code of aminoacid
     */
    public static String getThreeLetterCode(char oneLetterCode) {
		// Returns null, not an exception, for an unknown code.
		AminoAcidType aa = AminoAcidType.getByOneLetterCode(oneLetterCode);
		if(aa != null) {
			return aa.getName(); 
		}
		return null;
	}
    
    /**
     * Retrieves the one letter code of the aminoacid/nucleotide having the given name
     * @param name three letter code of aminoacid
     * @return one letter code of aminoacid
     * @throws StructureException
     */
    public static char getOneLetterCode(String name) throws StructureException {
    	// Amino acids are looked up before nucleotides, so a name known to both resolves as an
    	// amino acid.
    	AminoAcidType aa = AminoAcidType.getByName(name);
    	if (aa != null) {
    		return aa.getOneLetterName();
    	}
    	// Unknown names throw StructureException; they do not return a placeholder character.
    	NucleotideType nuc = NucleotideType.getByName(name);
		if(nuc != null) {
			return nuc.getOneLetterName(); 
		}
    	throw new StructureException("No amino acid/nucleotide found with givem name: " + name );
    }
	
    /**
     * Splits a full resiude number into its components. For instace "10A" will result in ["10","A"]
     * @param fullNumber full residue number
     * @return residue components
     * @throws NumberFormatException if the number part is not a valid number
     */
    public static String[] splitFullNumber(String fullNumber) throws NumberFormatException{
    	String[] ret = new String[2];
		Matcher m = FULL_NUMBER_PATTERN.matcher(fullNumber);
		// find() is not anchored, so "A10B" yields ["10","B"]. The pattern accepts repeated minus
		// signs, but "--5" then fails parseInt below with NumberFormatException. Examples: "10A"
		// gives ["10","A"], "-5" gives ["-5"," "].
		if (!m.find()) {
			throw new NumberFormatException("No residue number found: " + fullNumber);
		}
		ret[0] = m.group(1); // number part
        // An empty insertion code becomes a single space, so ret[1] is never empty. groupCount()
        // counts the groups in the pattern, which is always 2.
        ret[1] = " ";
        if (m.groupCount() == 2) {
            ret[1] = m.group(2); // insertion code part
        } 
        if (ret[1].isEmpty()) {
            ret[1] = " ";
        }
		try {
			Integer.parseInt(ret[0]);
		} catch (NumberFormatException e) {
			throw e;
		}
		return ret;
    }
    
    /**
     * find out if a string is a valid {@link AminoAcidType} name
     * @param name three letter code of aminoacid
     * @return
     */
    public static boolean isAminoAcid(String name) {
    	// Exact, case-sensitive match. A null name gives false.
    	for (AminoAcidType type : AminoAcidType.values()) {
    		if (type.getName().equals(name)) {
    			return true;
    		}
    	}
    	return false;
    	
    }
	
	/**
	 * Calculates the euclidean distance between two N-dimensional vectors
	 * @param a first vector
	 * @param b second vector
	 * @return euclidean distance between a and b
	 */
	public static double euclideanDistance(double[] a, double[] b) throws IllegalArgumentException {
		return Math.sqrt(euclideanSquaredDistance(a,b));
	}
	
	/**
	 * Calculates the euclidean squared distance between two N-dimensional vectors
	 * @param a first vector
	 * @param b second vector
	 * @return squared euclidean distance between a and b
	 */
	public static double euclideanSquaredDistance(double[] a, double[] b) {
		if (a.length != b.length) {
			throw new IllegalArgumentException("Array must have same length");
		}
		double dist=0;
		for (int i=0; i<a.length; i++) {
			double diff = (a[i]-b[i]);
			dist += diff*diff;
		}
		return dist;
	}
	
	/**
	 * Calculates the euclidean squared distance between two N-dimensional float vectors
	 * @param a first vector
	 * @param b second vector
	 * @return squared euclidean distance between a and b
	 */
	public static float euclideanSquaredDistance(float[] a, float[] b) {
		if (a.length != b.length) {
			throw new IllegalArgumentException("Array must have same length");
		}
		float dist = 0;
		for (int i=0; i<a.length; i++) {
			float diff = (a[i]-b[i]);
			// Accumulates in float, so long vectors lose more precision than the double version.
			dist += diff*diff;
		}
		return dist;
	}
    
    /**
     * Executes a callable task with a specified time out
     * @param <T>
     * @param c
     * @param timeout
     * @param timeUnit
     * @return
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws TimeoutException 
     */
    public static <T> T timeCall(Callable<T> c, long timeout, TimeUnit timeUnit)
    throws InterruptedException, ExecutionException, TimeoutException
    {
       FutureTask<T> task = new FutureTask<T>(c);
       THREAD_POOL.execute(task);
       // On timeout get() throws TimeoutException, but the task is not cancelled and keeps its
       // pool thread. Callers that start processes destroy them in finally.
       return task.get(timeout, timeUnit);
    }
    
    /**
     * Same as {@link Runtime#exec(String[])}, but with timeout
     * @param cmdArray
     * @return the exit status of the command
     * @throws Exception 
     */
    public static int callWithTimeout(String[] cmdArray) throws Exception {
    	// The timeout comes from AbstractFlatFileDescriptorDataSource.getTimeout() and is taken as
    	// minutes.
    	return callWithTimeout(cmdArray,AbstractFlatFileDescriptorDataSource.getTimeout());
    }
    
    /**
     * Same as {@link Runtime#exec(String[])}, but with timeout
     * @param cmdArray
     * @param timeout in minutes
     * @return the exit status of the command
     * @throws Exception 
     */
    public static int callWithTimeout(String[] cmdArray,long timeout) throws Exception {
    	return callWithTimeout(cmdArray, null, timeout);
    }
    
    /**
     * Same as {@link Runtime#exec(String[])}, but with timeout
     * @param cmdArray
     * @param timeout in minutes
     * @return the exit status of the command
     * @throws Exception 
     */
    public static int callWithTimeout(String[] cmdArray, String[] stdInput ,long timeout) throws Exception {
        // Runs the command in the directory that contains the executable named by cmdArray[0].
        return callWithTimeout(cmdArray, new File(cmdArray[0]).getParentFile(), stdInput, timeout);
    }
    
    /**
     * Same as {@link Runtime#exec(String[])}, but with timeout
     * @param cmdArray
     * @param timeout in minutes
     * @return the exit status of the command
     * @throws Exception 
     */
    public static int callWithTimeout(String[] cmdArray, File workDirectory, String[] stdInput ,long timeout) throws Exception {
    	ProcessBuilder builder = new ProcessBuilder(Arrays.asList(cmdArray));
        // stderr is merged into stdout, so draining the one input stream is enough to keep the
        // process from blocking on a full pipe.
        builder.redirectErrorStream(true);    
        // If cmdArray[0] has no directory part, this is null and the process inherits the current
        // working directory.
        builder.directory(workDirectory);
        final Process p = builder.start();
        int result = -1;
        try {
            result = timeCall(new Callable<Integer>() {

                public Integer call() throws IOException, InterruptedException {
                    try (final BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                            final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
                    ) {
                    	if (stdInput != null && stdInput.length > 0) {
                    		for(int i=0; i<stdInput.length; i++) {
                    			writer.write(stdInput[i]);
                    			writer.newLine();
                    		}
                    		writer.flush();
                    		// Input is closed right after it is written, so the process sees end
                    		// of input before its output is read.
                    		writer.close();
                    	}
                        String line;
                        while ((line = reader.readLine()) != null) {
                            logger.debug(line);
                        }              
                    } catch (IOException ex) 
                    {
                        throw ex;
                    }                  
                // waitFor runs only after stdout reaches end of stream, so it returns as soon as
                // the process exits.
                return p.waitFor();
                }
            }, timeout, TimeUnit.MINUTES);
            
        } catch (Exception ex) {
            throw ex;
        } finally {
            try {
                p.getErrorStream().close();
                p.getInputStream().close();
                p.getOutputStream().close();
            } catch (IOException ex) {
                // ignore
            } finally {
                // Destroying the process in every case closes its pipes, which also ends a read
                // loop still running in the pool after a timeout.
                p.destroy();
            }
        }
        return result;
    }
    
    /**
     * Same as {@link Runtime#exec(String[])}, but with timeout and stdout redirected to a given
     * Writer
     * @param cmdArray
     * @param timeout in hours
     * @return the exit status of the command
     * @throws Exception 
     */
    public static int callWithTimeout(String[] cmdArray, String[] stdInput ,long timeout, final Writer output) throws Exception {
    	ProcessBuilder builder = new ProcessBuilder(Arrays.asList(cmdArray));
        builder.redirectErrorStream(true);    
        builder.directory(new File(cmdArray[0]).getParentFile());
        final Process p = builder.start();
        int result = -1;
        try {
                // Here the timeout is in hours. The other overloads use minutes.
                result = timeCall(new Callable<Integer>() {

                    public Integer call() throws IOException, InterruptedException {
                        // Closing bw through try-with-resources also closes the caller's Writer.
                        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                                final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
                                final BufferedWriter bw = new BufferedWriter(output);
                        ) {
                        	if (stdInput != null && stdInput.length > 0) {
                        		for(int i=0; i<stdInput.length; i++) {
                        			writer.write(stdInput[i]);
                        			writer.newLine();
                        		}
                        		writer.flush();
                        		writer.close();
                        	}
                            String line;
                            while ((line = reader.readLine()) != null) {
                                bw.write(line);
                                bw.newLine();
                            }
                        }
                    return p.waitFor();
                    }
                }, timeout, TimeUnit.HOURS); 
            
        } catch (InterruptedException|ExecutionException|TimeoutException ex) {
        	p.destroy();
            throw ex;
        } finally {
            try {
                p.getErrorStream().close();
                p.getInputStream().close();
                p.getOutputStream().close();
            } catch (IOException ex) {
                // ignore
            } finally {
                p.destroy();            
            }
        }
        return result;

    }
    
    /** 
     * Gets a command line option. 
     * @param flag flag to select 
     * @param options The array of substrings with one extracted option 
     * at the front. 
     * @return The selected substring, if any 
     * @exception Exception if an option is illegal. 
     */ 
    public static String getOption(char flag, String[] options) 
    throws Exception { 
     
      return getOption("" + flag, options); 
    } 
     
    /** 
     * Gets a command line option. 
     * @param flag flag to select 
     * @param options The array of substrings with one extracted option 
     * at the front. 
     * @return The selected substring, if any 
     * @exception Exception if an option is illegal. 
     */ 
    public static String getOption(String flag, String[] options) 
	throws Exception { 

	// Consumes the option. Both "-flag" and its value are replaced by "" in options, so a second
	// call for the same flag returns "". Example: {"-t","5"} returns "5" and leaves {"",""}.
	int i = getOptionPos(flag, options); 
     
	if (i > -1) { 
     
	    // Check if option is at end 
	    if (options[i].equals("-" + flag)) { 
		// "-flag" as the last entry is an error, not an empty value.
		if (i + 1 == options.length) { 
		    throw new Exception("No value given for -" + flag + " option."); 
		} 

		// Check if next string is an option 
		if (options[i + 1].charAt(0) == '-' && !isNumber(options[i + 1])) {
		    // next string is an option, returns the current one as the selected string
		    return options[i];
		} else { 
     
		    // Get string 
		    options[i] = ""; 
		    String newString = new String(options[i + 1]); 
		    options[i + 1] = ""; 
		    return newString; 
		} 
	    } 
	    if (options[i].charAt(1) == '-') {
		return "";
	    }
	} 
      
	return "";
    } 

    /** 
     * Gets the position of a command line option. 
     * @param flag flag to select 
     * @param options The array of substrings with one extracted option 
     * at the front. 
     * @return The position of the option, or -1 if it is not present 
     */ 
    public static int getOptionPos(char flag, String[] options) { 

	return getOptionPos("" + flag, options); 
    } 

    /** 
     * Gets the position of a command line option. 
     * @param flag flag to select 
     * @param options The array of substrings with one extracted option 
     * at the front. 
     * @return The position of the option, or -1 if it is not present 
     */ 
    public static int getOptionPos(String flag, String[] options) { 

	if (options == null) {
	    return -1;
	}
     
	// Entries that parse as a Double, such as "-5" or "-1e3", are never taken for flags. A flag
	// named "5" can therefore never be found.
	for (int i = 0; i < options.length; i++) { 

      // Search considering only dash options that are not numbers
	    if ((options[i].length() > 0) && (options[i].charAt(0) == '-') && !isNumber(options[i]) && options[i].equals("-" + flag)) {
	    	return i; 
	    } 
	} 
     
	return -1; 
    }
    
    /**
     * Divides all elements of a vector by the given number
     * @param array
     * @param denom
     * @return
     */
    public static double[] elementDivision(double[] array, double denom) {
    	double[] newArray = new double[array.length];
    	for (int i=0; i<array.length; i++) {
    		// A zero denominator gives Infinity or NaN entries, not an exception.
    		newArray[i] = array[i]/denom;
    	}
    	return newArray;
    }
    
    /**
     * Divides all elements of a vector by the given number
     * @param array
     * @param denom
     * @return
     */
    public static double[] elementDivision(int[] array, int denom) {
    	double[] newArray = new double[array.length];
    	for (int i=0; i<array.length; i++) {
    		// The cast makes this floating-point division: {1} / 2 gives 0.5, not 0.
    		newArray[i] = array[i]/(double)denom;
    	}
    	return newArray;
    }
    
    /**
     * Sum the elements of a vector
     * @param doubles input vector
     * @return sum of the elements
     */
    public static double sum(double[] doubles) {
    	double sum = 0;
    	for (int i=0; i<doubles.length; i++) {
    		sum += doubles[i];
    	}
    	return sum;
    }
    
    /**
     * Sum the elements of a vector ignoring NaN's
     * @param doubles
     * @return
     */
    public static Double sum(Double[] doubles) {
    	Double sum = 0d;
    	for (int i=0; i<doubles.length; i++) {
    		// null and NaN entries are skipped. An empty or all-NaN array gives 0.
    		if (doubles[i] != null && !Double.isNaN(doubles[i])) {
    			sum += doubles[i];
    		}
    	}
    	return sum;
    }
    
    /**
     * Sum the elements of a vector
     * @param ints
     * @return sum of the elements
     */
    public static int sum(int[] ints) {
    	int sum = 0;
    	for (int i=0; i<ints.length; i++) {
    		// int overflow wraps without any error.
    		sum += ints[i];
    	}
    	return sum;
    }
   
    /**
     * Classifies an atom of a standard amino acid residue
     * @param a
     * @return
     */
    
    public static AtomClass classifyAtom(IAtom a) {
    	AtomClass type;
    	String atomName = a.getName();
    	AminoAcidType aaType;
		try {
			// valueOf needs the exact enum constant name, so any other residue name yields OTHER.
			aaType = AminoAcidType.valueOf(a.getResidue().getName());
		} catch (IllegalArgumentException e) {
			// The residue is not a standard amino acid
			return AtomClass.OTHER;
		}
		// Backbone names are checked before the residue switch, so the switch below sees only
		// side-chain atoms.
		if (atomName.equals("N")) {
			return AtomClass.CLASS_III;
		}
		if (atomName.equals("C")) {
			return AtomClass.CLASS_VI;
		}
		if (atomName.equals("O") || atomName.equals("OXT")) {
			return AtomClass.CLASS_II;
		}
		// CA is CLASS_VII for LEU, TYR, ASN and CYS, and CLASS_VI otherwise.
		if (atomName.equals("CA")) {
			switch(aaType) {
			case LEU:
			case TYR:
			case ASN:
			case CYS:
				type = AtomClass.CLASS_VII;
				break;
			default:
				type = AtomClass.CLASS_VI;
				break;
			}
			return type;
		}
		switch(aaType) {
		case LEU:
		case ILE:
		case PRO:
		case VAL:
			type = AtomClass.CLASS_IV;
			break;
		case TYR:
			if (atomName.equals("OH")) {
				type = AtomClass.CLASS_I;
			} else {
				if (atomName.equals("CZ")) {
					type = AtomClass.CLASS_VI;
				} else {
					if (atomName.equals("CB")) {
						type = AtomClass.CLASS_IV;
					} else {
						type = AtomClass.CLASS_V;
					}
				}
			}
			break;
		case ASN:
			if (atomName.equals("CG")) {
				type = AtomClass.CLASS_VI;
			} else {
				if (atomName.equals("CB")) {
					type = AtomClass.CLASS_IV;
				} else {
					if (atomName.equals("OD1")) {
						type = AtomClass.CLASS_II;
					} else {
						if (atomName.equals("ND2")) {
							type = AtomClass.CLASS_III;
						} else {
							type = AtomClass.OTHER;
						}
					}
				}
			}
			break;
		case CYS:
			if (atomName.equals("SG")) {
				type = AtomClass.CLASS_VI;
			} else {
				type = AtomClass.CLASS_IV;
			}
			break;
		case ALA:
			if (atomName.equals("CB")) {
				type = AtomClass.CLASS_VI;
			} else {
				type = AtomClass.OTHER;
			}
			break;
		case ARG:
			if (atomName.equals("CB") || atomName.equals("CG")) {
				type = AtomClass.CLASS_IV;
			} else {
				if (atomName.equals("CD")) {
					type = AtomClass.CLASS_VII;
				} else {
					if (atomName.equals("NE") || atomName.equals("NH1") || atomName.equals("NH2")) {
						type = AtomClass.CLASS_III;
					} else {
						if (atomName.equals("CZ")) {
							type = AtomClass.CLASS_VI;
						} else {
							type = AtomClass.OTHER;
						}
					}
				}
			}
			break;
		case ASP:
			if (atomName.equals("OD1") || atomName.equals("OD2") ) {
				type = AtomClass.CLASS_II;
			} else {
				type = AtomClass.CLASS_IV;
			}
			break;
		case GLN:
			if (atomName.equals("CG") || atomName.equals("CB")) {
				type = AtomClass.CLASS_IV;
			} else {
				if (atomName.equals("CD")) {
					type = AtomClass.CLASS_VI;
				} else {
					if (atomName.equals("OE1")) {
						type = AtomClass.CLASS_II;
					} else {
						if (atomName.equals("NE2")) {
							type = AtomClass.CLASS_III;
						} else {
							type = AtomClass.OTHER;
						}
					}
				}
			}
			break;
		case GLU:
			if (atomName.equals("OE1") || atomName.equals("OE2")) {
				type = AtomClass.CLASS_II;
			} else {
				if (atomName.equals("CD")) {
					type = AtomClass.CLASS_VI;
				} else {
					if (atomName.equals("CG") || atomName.equals("CB")) {
						type = AtomClass.CLASS_IV;
					} else {
						type = AtomClass.OTHER;
					}
				}
			}
			break;
		case GLY:
			type = AtomClass.OTHER;
			break;
		case HIS:
			if (atomName.equals("NE2")) { 
				type = AtomClass.CLASS_I;
			} else {
				if (atomName.equals("CE1") || atomName.equals("CD2") || atomName.equals("CG")) {
					type = AtomClass.CLASS_V;
				} else {
					if (atomName.equals("ND1")) {
						type = AtomClass.CLASS_III;
					} else {
						if (atomName.equals("CB")) {
							type = AtomClass.CLASS_IV;
						} else {
							type = AtomClass.OTHER;
						}
					}
				}
			}
			break;
		case LYS:
			if (atomName.equals("NZ")) {
				type = AtomClass.CLASS_III;
			} else {
				type = AtomClass.CLASS_IV;
			}
			break;
		case MET:
			if (atomName.equals("SD")) {
				type = AtomClass.CLASS_VI;
			} else {
				type = AtomClass.CLASS_IV;
			}
			break;
		case PHE:
			if (atomName.equals("CB")) {
				type = AtomClass.CLASS_IV;
			} else {
				type = AtomClass.CLASS_V;
			}
			break;
		case SER:
			if (atomName.equals("OG")) { 
				type = AtomClass.CLASS_I;
			} else {
				type = AtomClass.CLASS_VI;	
			}
			break;
		case THR:
			if (atomName.equals("OG1")) {
				type = AtomClass.CLASS_I;
			} else {
				if (atomName.equals("CB")) {
					type = AtomClass.CLASS_VI;
				} else {
					if (atomName.equals("CG2")) {
						type = AtomClass.CLASS_IV;
					} else {
						type = AtomClass.OTHER;
					}
				}
			}
			break;
		case TRP:
			if (atomName.equals("NE1")) {
				type = AtomClass.CLASS_III;
			} else {
				if (atomName.equals("CB")) {
					type = AtomClass.CLASS_IV;
				} else {
					type = AtomClass.CLASS_V;
				}
			}
			break;
		default:
			type = AtomClass.OTHER;
			break;
		}
    	return type;
    }
    
    
    /**
     * Oxygen, nitrogen and other elements are classified on the way down. Carbon is classified
     * only after all its neighbours are done, because classifyCarbonAtom reads the classes of its
     * O/N neighbours. visited holds only the current path. The null-class check keeps an atom that
     * has already been classified from being entered again.
     */
    private static void DFS(IAtom origin, IAtom u, List<IAtom> visited, Molecule molecule) {
    	
    	if (u.getElement() == Element.O) {
    		classifyOxygenAtom(u,molecule.getIncidentEdges(u));
    	} else {
    		if (u.getElement() == Element.N) {
    			classifyNitrogenAtom(u);
    		} else {
    			classifyNonStandard(u);
    		}
    	}
    	
    	for (BondEdge bond : molecule.getIncidentEdges(u)) {
    		IAtom v = bond.getSource().equals(u) ? bond.getTarget() : bond.getSource();
    		// A neighbour already on the path is not re-entered, which stops cycles in rings.
    		// Every atom has a class once its own call returns.
    		if (!visited.contains(v) && v.getAtomClass() == null) {
    			visited.add(v);
    			DFS(origin,v,visited,molecule);
    			visited.remove(v);
    		}
    	}
    	
    	// post order
    	if(u.getElement() == Element.C)
    		classifyCarbonAtom(u,molecule);

		
	}


	/**
     * Classifies all atoms of a molecule with a depth-first traversal starting at its first atom.
     * Neighbour atoms closer than 2 angstroms are considered covalently bound.
     * @param molecule
     */
    public static void classifyHeteroAtoms(Molecule molecule) {
    	List<IAtom> visited = new ArrayList<IAtom>(molecule.getVertexCount());
    	// Throws NoSuchElementException on a molecule with no atoms. Only atoms reachable through
    	// bonds from this first atom get a class.
    	IAtom origin = molecule.getVertices().iterator().next();
    	visited.add(origin);
    	DFS(origin,origin,visited,molecule);
    }
    
    private static void classifyNonStandard(IAtom u) {
    	switch (u.getElement()) {
		case Br:
		case Cl:
		case I:
			u.setAtomClass(AtomClass.CLASS_IV);
			break;
		case S:
		case F:
		case P:
			u.setAtomClass(AtomClass.CLASS_VI);
			break;
		default:
			u.setAtomClass(AtomClass.CLASS_VI);
		}
	}

	private static void classifyCarbonAtom(IAtom atm, Molecule molecule) {
		AtomClass atomClass;
		atomClass = AtomClass.OTHER;
		// A carbon in an aromatic ring is CLASS_V whatever its neighbours are.
		int ringSize = molecule.isInAromaticRing(atm);
		if (ringSize > 0) {
			atomClass = AtomClass.CLASS_V;
		} else {
        	int covalentBoundsClassI=0;
        	int covalentBoundsClassII=0;
        	int covalentBoundsClassIII=0;
        	Collection<BondEdge> edges = molecule.getIncidentEdges(atm);
        	for (BondEdge e: edges) {
        		IAtom nb = e.getSource().equals(atm) ? e.getTarget(): e.getSource();
        		if (nb.getElement() == Element.O || nb.getElement() == Element.N) {
        			// Only O/N neighbours closer than 2.0 Å count as covalent partners. Their
        			// classes must already be set, which the post-order call in DFS ensures.
        			if (euclideanDistance(atm.getCoords(), nb.getCoords()) < 2.0) {
        				if (nb.getAtomClass().equals(AtomClass.CLASS_I)) {
        					covalentBoundsClassI++;
        				} else if(nb.getAtomClass().equals(AtomClass.CLASS_II)) {
        					covalentBoundsClassII++; 
        				} else if(nb.getAtomClass().equals(AtomClass.CLASS_III)) {
        					covalentBoundsClassIII++;
        				}
        			}
        		}
        	}
        	// These ifs are not chained with else, so a later match overrides an earlier one.
        	// Priority is VIII > VII > VI > IV. Example: one class II and one class III neighbour
        	// first give VI (II+III = 2), then VII (III == 1), and end as VIII (II == 1).
        	if (covalentBoundsClassI+covalentBoundsClassII+covalentBoundsClassIII == 0) {
        		atomClass = AtomClass.CLASS_IV;
        	} if (covalentBoundsClassI > 0 || (covalentBoundsClassII+covalentBoundsClassIII) > 1) {
        		atomClass = AtomClass.CLASS_VI;
        	} if (covalentBoundsClassIII == 1) {
        		atomClass = AtomClass.CLASS_VII;
        	} if (covalentBoundsClassII == 1) {
        		atomClass = AtomClass.CLASS_VIII;
        	}
		}
		atm.setAtomClass(atomClass);
	}


	/**
	 * Every nitrogen is CLASS_I, whatever its bonds.
	 */
	private static void classifyNitrogenAtom(IAtom atm) {
		atm.setAtomClass(AtomClass.CLASS_I);
	}


	private static void classifyOxygenAtom(IAtom atm, Collection<BondEdge> edges) {
		int covalentBond=0;
		AtomClass atomClass = AtomClass.CLASS_I;
		for (BondEdge e : edges) {
			IAtom nb = e.getSource().equals(atm) ? e.getTarget(): e.getSource();
			// A carbon closer than 1.29 Å makes the oxygen CLASS_II at once. Any other neighbour
			// under 2.0 Å counts as a bond, and two such bonds also give CLASS_II. Example: O with
			// two carbons at 1.43 Å gives CLASS_II, with one gives CLASS_I.
			if (nb.getElement() == Element.C && euclideanDistance(atm.getCoords(),nb.getCoords()) < 1.29) {
				atomClass = AtomClass.CLASS_II;
				break;
			} else if(euclideanDistance(atm.getCoords(),nb.getCoords()) < 2.0) {
				covalentBond++;
			}
			if (covalentBond == 2) {
				atomClass = AtomClass.CLASS_II;
				break;
			}
		}
		atm.setAtomClass(atomClass);
	}


	/**
	 * Calculates the dihedral angle made up of the four atoms
	 * @param atoms four atoms
	 * @return the dihedral angle
	 * @throws IllegalArgumentException 
	 */
	public static double calculateDihedralAngle(IAtom[] atoms) throws IllegalArgumentException {
		// calculates the dihedral angle using the BC as reference
		if (atoms.length < 4) {
			throw new IllegalArgumentException("Array of atoms should contain at least four atoms");
		}
		// the plane is made by the cross product of AB and BC
		// A= (y1 - y2)(z3 - z2) - (z1 - z2)(y3 - y2)
		// B= (z1 - z2)(x3 - x2) - (x1 - x2)(z3 - z2)
		// C= (x1 - x2)(y3 - y2) - (y1 - y2)(x3 - x2)
		double A1 = (atoms[1].getY() - atoms[0].getY())*(atoms[2].getZ()-atoms[0].getZ()) - (atoms[2].getY() - atoms[0].getY())*(atoms[1].getZ()-atoms[0].getZ());
		// The first normal is AB x AC, with A as origin, and the second is BC x BD. These span the
		// same planes as AB x BC and BC x CD. Only atoms[0..3] are used.
		double B1 = (atoms[1].getZ() - atoms[0].getZ())*(atoms[2].getX()-atoms[0].getX()) - (atoms[2].getZ() - atoms[0].getZ())*(atoms[1].getX()-atoms[0].getX());
		double C1 = (atoms[1].getX() - atoms[0].getX())*(atoms[2].getY()-atoms[0].getY()) - (atoms[2].getX() - atoms[0].getX())*(atoms[1].getY()-atoms[0].getY());
		double norm1 = Math.sqrt(A1*A1 + B1*B1 + C1*C1);
		// second plane - cross product of BC and CD
		// A= (y2 - y3)(z4 - z3) - (z2 - z3)(y4 - y3)
		// B= (z2 - z3)(x4 - x3) - (x2 - x3)(z4 - z3)
		// C= (x2 - x3)(y4 - y3) - (y2 - y3)(x4 - x3)
		double A2 = (atoms[2].getY() - atoms[1].getY())*(atoms[3].getZ()-atoms[1].getZ()) - (atoms[3].getY() - atoms[1].getY())*(atoms[2].getZ()-atoms[1].getZ());
		double B2 = (atoms[2].getZ() - atoms[1].getZ())*(atoms[3].getX()-atoms[1].getX()) - (atoms[3].getZ() - atoms[1].getZ())*(atoms[2].getX()-atoms[1].getX());
		double C2 = (atoms[2].getX() - atoms[1].getX())*(atoms[3].getY()-atoms[1].getY()) - (atoms[3].getX() - atoms[1].getX())*(atoms[2].getY()-atoms[1].getY());
		double norm2 = Math.sqrt(A2*A2 + B2*B2 + C2*C2);
		double cos = ((A1 * A2) + (B1*B2) + (C1*C2))/(norm1*norm2);
		// acos gives an unsigned angle in 0..180 degrees. The sign of the rotation is not
		// recovered. If three consecutive atoms are collinear, a normal is zero and the result is
		// NaN.
		double angle = Math.acos(Math.max(-1, Math.min(cos, 1)))*360.0/(2*Math.PI);
		return angle;
	}

	private static boolean is2Hydridized(IAtom atom) {
		int dcount = 0;
		int acount = 0;
		for (Bond b : atom.getBonds()) {
			if (b.getBondOrder() == 2) {
				dcount ++;
			}
			if(b.isAromatic()) {
				acount ++;
			}
		}
		// True when exactly one bond has order 2 or more than one bond is aromatic.
		if (dcount == 1 || acount > 1) {
			return true;
		}
		return false;
	}

	private static boolean is3Hybridized(IAtom atom) {
		if (atom.getBonds().size() != 4) {
			// Oxygen with exactly two bonds counts regardless of bond order. Any other atom needs
			// exactly four bonds, all of order 1.
			if (atom.getElement() == Element.O && atom.getBonds().size() == 2) {
				return true;
			}
			return false;
		}
		for (Bond b : atom.getBonds()) {
			if (b.getBondOrder() != 1) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Retrieves all files contaning a given file prefix on a directory
	 * @param filePrefix
	 * @param directory
	 * @return
	 * @throws FileNotFoundException if the directory does not exists
	 */
	public static List<File> getFiles(final String filePrefix, File directory) throws FileNotFoundException {
		return getFiles(filePrefix,directory,"");
	}
	
	/**
	 * Retrieves all files contaning a given file prefix and extension on a directory
	 * @param filePrefix
	 * @param directory
	 * @return
	 * @throws FileNotFoundException if the directory does not exists
	 */
	public static List<File> getFiles(final String filePrefix, File directory, String... fileExtension) throws FileNotFoundException {
		if (!directory.exists()) {
            throw new FileNotFoundException("Directory does not exists: " + directory.getAbsolutePath());
        }
		// Extensions and prefix are used as regular expressions, not literals: ".pdb" also matches
		// "xpdb". The whole name must match, and the prefix may appear anywhere before the
		// extension. At least one extension is required. The overload passes "", which accepts any
		// name containing the prefix.
		String regex = "(" + fileExtension[0];
		for(int i=1; i< fileExtension.length; i++) {
			regex+="|"+fileExtension[i];
		}
		final String extRegex = regex + ")";
		
		File[] files = directory.listFiles(new FilenameFilter() { // custom filter here...
	        
	    @Override
	    public boolean accept(File dir, String name) {
	        if (name.matches("(?:.*" + filePrefix + ".*)" + extRegex)) {
	            return true;
	        } else {
	            return false;
	        }
	    }});
		return new ArrayList<File>(Arrays.asList(files));
	}
	
	/**
	 * Sorts given array and returns an array of indexes so that the original array can be sorted in the same way 
	 * @param array to be sorted
	 * @return array containing the sorted index
	 */
	public static <T extends Comparable<? super T>> Integer[] sort(final T[] array) {
	  Integer[] index = Utils.initialIndex(array.length);
	  // Arrays.sort on objects is stable, so equal values keep ascending index order.
	  Arrays.sort(index, new Comparator<Integer>() {
	    @Override public int compare(final Integer o1, final Integer o2) {
	      return array[o1].compareTo(array[o2]);
	    }
	  });
	  return index;
	}
	
	public static <T extends Comparable<? super T>> Integer[] sort(final List<? extends T> coll) {
	  Integer[] index = Utils.initialIndex(coll.size());
	  Arrays.sort(index, new Comparator<Integer>() {
	    @Override public int compare(final Integer o1, final Integer o2) {
	      return coll.get(o1).compareTo(coll.get(o2));
	    }
	  });
	  return index;
	}

	private static boolean isNumber(String s) {
		try {
			Double.valueOf(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static Integer[] initialIndex(int size) {
		Integer[] index = new Integer[size];
	    for (int i = 0; i < size; ++i)
	      index[i] = i;
		return index;
	}
	
	
	/**
	 * find out if a molecule is a water molecule
	 * @param atom
	 * @return
	 */
	public static boolean isWater(IAtom atom) {
		return atom.getResidue().getName().equals("HOH");
	}
	
	/**
	 * Exchanges the two local references; the caller's variables are not affected
	 * @param atom1
	 * @param atom2
	 */
	
	public static void swap(IAtom atom1, IAtom atom2) {
		
		IAtom temp = atom1;
	    atom1 = atom2;
	    atom2 = temp;
	
	}
	
	/**
	 * Returns the charset used for readers and writers (UTF-8)
	 * @return The default charset
	 */
	public static Charset getDefaultCharset() {
		return Charset.forName("UTF-8");
	}
	
	/**
	 * Returns the default Locale.
	 * @return The default Locale
	 */
	public static Locale getLocale() {
		return Locale.US;
	}
	
	public static IAtom getLHA(IResidue residue) {
		AminoAcidType type = AminoAcidType.getByName(residue.getName());
		if (type == null) return null;
		String[] lhas = type.getLastHeavyAtoms();
		IAtom lha = null;
		int i=0;
		// Tries the names from getLastHeavyAtoms in order and returns the first one present.
		// Returns null if none is present or the residue is not an amino acid.
		while (lha == null && i < lhas.length) {
			lha = residue.getAtom(lhas[i]);
			i++;
		}
		return lha;
	}

	/**
	 * Checks if a chain is DNA (true) or Protein (false)
	 * @param chain
	 * @return
	 */
	public static boolean isDNA(Chain chain) {
		// The first residue that is an amino acid or a nucleotide decides the result. Residues
		// that are neither are skipped, and a chain with none of either gives false.
		for(IResidue residue: chain.getResidues()) {
			if (isAminoAcid(residue.getName())) {
				return false;
			}
			if (isNucleotide(residue.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Calcultes the centroid of a list of atoms
	 * @param atoms
	 * @return
	 */
	public static double[] calculateCentroid(List<IAtom> atoms) {
		double[] centroid = new double[]{0,0,0};
		for(IAtom atm: atoms) {
			double[] coords = atm.getCoords();
			centroid[0] += coords[0];
			centroid[1] += coords[1];
			centroid[2] += coords[2];
		}
		// An empty list gives NaN in every component (0/0). Only the first three coordinates of
		// each atom are used.
		centroid[0] /= atoms.size();
		centroid[1] /= atoms.size();
		centroid[2] /= atoms.size();
		return centroid;
	}

	/**
	 * Rounds a number to decimalPlaces
	 * @param value
	 * @param decimalPlaces
	 * @return
	 */
	public static double round(double value, int decimalPlaces) {
		double exp = Math.pow(10,decimalPlaces);
	    // Example: round(3.14159, 2) computes 314.159, rounds to 314 and returns 3.14. Halves
	    // round up, as Math.round does.
	    return (double) Math.round(value * exp) / exp;
	}

	public static boolean isSideNegative(IAtom atom) {
		String aaName = atom.getResidue().getName();
		String atmName = atom.getName();
		switch (aaName) {
		case "ASP":
			if (atmName.equals("OD1") || atmName.equals("OD2")) {
				return true;
			}
		case "GLU":
			if (atmName.equals("OE1") || atmName.equals("OE2")) {
				return true;
			}
			break;
		}
		return false;
	}
	
	public static boolean isSidePositive(IAtom atom) {
		String aaName = atom.getResidue().getName();
		String atmName = atom.getName();
		switch (aaName) {
		case "LYS":
			if (atmName.equals("NZ")) {
				return true;
			}
		case "HIS":
			if (atmName.equals("ND1") || atmName.equals("NE2")) {
				return true;
			}
		case "ARG":
			if (atmName.equals("NH1") || atmName.equals("NH2")) {
				return true;
			}
			break;
		}
		return false;
	}
	
	public static boolean isCharged(IAtom atom) {
		return isSideNegative(atom) || isSidePositive(atom);
	}

	public static boolean isMainAcceptor(IAtom atom) {
		// A trimmed one-character name ("O" or "N") marks a backbone atom. OXT has three
		// characters and is excluded.
		return atom.getElement() == Element.O && atom.getName().trim().length() == 1;
	}
	
	public static boolean isMainDonor(IAtom atom) {
		return atom.getElement() == Element.N && atom.getName().trim().length() == 1;
	}

	/**
	 * Get the ProLIGSys atom type
	 * @param aa given atom
	 * @return
	 */
	public static AtomType getAtomType(IAtom aa) {
		String residueName = aa.getResidue().getName();
		// The nucleotide check comes first, and sugar and phosphate oxygens are matched before the
		// base-specific names. A non-nucleotide residue never reaches the base cases.
		if (Utils.isNucleotide(aa.getResidue().getName())) {
			if (aa.getName().equals("O4'") || aa.getName().equals("O5'") || aa.getName().equals("O3'")) {
				return AtomType.NUCLEIC_ACCEPTOR;
			}
			if (aa.getName().equals("O1P") || aa.getName().equals("O2P")) {
				return AtomType.NUCLIEC_PHOSPHATE_ACCEPTOR;
			}
			switch (residueName) {
			case "T":
			case "DT":
				if (aa.getName().equals("O4") || aa.getName().equals("O2")) {
					return AtomType.NUCLEIC_ACCEPTOR;
				}
				if (aa.getName().equals("N3")) {
					return AtomType.NUCLEIC_DONOR;
				}
				break;
			case "U":
			case "DU":
				if (aa.getName().equals("O4") || aa.getName().equals("O2")) {
					return AtomType.NUCLEIC_ACCEPTOR;
				}
				if (aa.getName().equals("N3")) {
					return AtomType.NUCLEIC_DONOR;
				}
				if (aa.getName().equals("O2'")) {
					return AtomType.NUCLEIC_ALMOST_DONOR;
				}
				break;
			case "G":
			case "DG":
				if (aa.getName().equals("O6") || aa.getName().equals("N3") || aa.getName().equals("N7")) {
					return AtomType.NUCLEIC_ACCEPTOR;
				}
				if (aa.getName().equals("N1") || aa.getName().equals("N2")) {
					return AtomType.NUCLEIC_DONOR;
				}
				if (aa.getName().equals("O2'")) {
					return AtomType.NUCLEIC_ALMOST_DONOR;
				}
				break;
			case "C":
			case "DC":
				if (aa.getName().equals("O2") || aa.getName().equals("N3")) {
					return AtomType.NUCLEIC_ACCEPTOR;
				}
				if (aa.getName().equals("N4")) {
					return AtomType.NUCLEIC_DONOR;
				}
				if (aa.getName().equals("O2'")) {
					return AtomType.NUCLEIC_ALMOST_DONOR;
				}
				break;
			case "A":
			case "DA":
				if (aa.getName().equals("N1") || aa.getName().equals("N3") || aa.getName().equals("N7")) {
					return AtomType.NUCLEIC_ACCEPTOR;
				}
				if (aa.getName().equals("N6")) {
					return AtomType.NUCLEIC_DONOR;
				}
				if (aa.getName().equals("O2'")) {
					return AtomType.NUCLEIC_ALMOST_DONOR;
				}
				break;
			}
		} else {
			// Backbone N and O are matched before any side-chain name.
			if (aa.getElement() == Element.N && aa.getName().trim().length() == 1) {
				return AtomType.MAIN_DONOR;
			}
			if (aa.getElement() == Element.O && aa.getName().trim().length() == 1) {
				return AtomType.MAIN_ACCEPTOR;
			}
			switch (residueName) {
			case "ASP":
				if (aa.getName().equals("OD1") || aa.getName().equals("OD2")) {
					return AtomType.SIDE_NEGATIVE;
				}
				break;
			case "GLU":
				if (aa.getName().equals("OE1") || aa.getName().equals("OE2")) {
					return AtomType.SIDE_NEGATIVE;
				}
				break;
			case "LYS":
				if (aa.getName().equals("NZ")) {
					return AtomType.SIDE_POSITIVE;
				}
				break;
			case "HIS":
				if (aa.getName().equals("ND1") || aa.getName().equals("NE2")) {
					return AtomType.SIDE_POSITIVE;
				}
				break;
			case "ARG":
				if (aa.getName().equals("NH1") || aa.getName().equals("NH2")) {
					return AtomType.SIDE_POSITIVE;
				}
				break;
			case "TRP":
				if (aa.getName().equals("NE1")) {
					return AtomType.SIDE_DONOR;
				}
				break;
			case "ASN":
				if (aa.getName().equals("ND2")) {
					return AtomType.SIDE_DONOR;
				}
				if (aa.getName().equals("OD1")) {
					return AtomType.SIDE_ACCEPTOR;
				}
				break;
			case "GLN":
				if (aa.getName().equals("NE2")) {
					return AtomType.SIDE_DONOR;
				}
				if (aa.getName().equals("OE1")) {
					return AtomType.SIDE_ACCEPTOR;
				}
				break;
			case "SER":
				if (aa.getName().equals("OG")) {
					return AtomType.SIDE_ALMOST_DONOR;
				}
				break;
			case "THR":
				if (aa.getName().equals("OG1")) {
					return AtomType.SIDE_ALMOST_DONOR;
				}
				break;
			case "TYR":
				if (aa.getName().equals("OH")) {
					return AtomType.SIDE_ALMOST_DONOR;
				}
				break;
			case "CYS":
				if (aa.getName().equals("SG")) {
					return AtomType.SULPHUR;
				}
				break;
			}
		}
		return null;
	}

	/**
	 * Calculates the norm 2 of a vector, which is equivalent to its distance to the origin
	 * @param a
	 * @return
	 */
	public static double norm2(double[] a) {
		// The distance to a zero vector of the same length equals the Euclidean norm.
		double[] zeros = new double[a.length];
		Arrays.fill(zeros,0.0d);
		return Utils.euclideanDistance(a,zeros);
	}

	/**
	 * Gets all atoms in given structure
	 * @param s Structure containing the atoms
	 * @param hetAtoms include atoms in hetero atom group
	 * @return
	 */
	public static IAtom[] getAllNonHAtomArray(Structure s, boolean hetAtoms){
		List<IAtom> atoms = new ArrayList<IAtom>();
		for (Chain chain: s.getChains()) {
			for (IResidue r: chain.getResidues()) {
				// Hydrogens are always dropped. Hetatm residues are dropped unless hetAtoms is
				// set. Atoms come in chain, residue, then atom order.
				if (!hetAtoms && (r instanceof Hetatm)) {
					continue;
				}
				for (IAtom atm: r.getAtoms()) {
					if (atm.getElement() == Element.H) {
						continue;
					}
					atoms.add(atm);
				}
			}
		}
		return atoms.toArray(new IAtom[atoms.size()]);
	}
	
	/**
	 * Gets all atoms in given chain
	 * @param chain input chain 
	 * @param includeHetAtoms include atoms in hetero atom group
	 * @param includeHydrogens include hydrogens
	 * @return
	 */
	public static IAtom[] getAllAtomArray(Chain chain, boolean includeHetAtoms, boolean includeHydrogens){
		List<IAtom> atoms = new ArrayList<IAtom>();
		for (IResidue r: chain.getResidues()) {
			if (!includeHetAtoms && (r instanceof Hetatm)) {
				continue;
			}
			for (IAtom atm: r.getAtoms()) {
				if (!includeHydrogens && atm.getElement() == Element.H) {
					continue;
				}
				atoms.add(atm);
			}
		}
		return atoms.toArray(new IAtom[atoms.size()]);
	}
	
	/**
	 * converts a graph to a sparse matrix.
	 * @param <V> The vertex type
	 * @param <E> The Edge type
	 * @param g the graph to be converted
	 * @param nev a Map that maps edges to Numbers
	 * @return the converted graph
	 */
	public static <V,E>SparseDoubleMatrix2D graphToSparseMatrix(Graph<V,E> g,  
			Map<E, Number> nev) 
	{
		// With no weight map every edge counts as 1.
		if(nev == null)
	        nev = (new ConstantMap<E,Number>(1));

	    int numVertices = g.getVertexCount();
	    SparseDoubleMatrix2D matrix = new SparseDoubleMatrix2D(numVertices, numVertices);
	    
	    // Indexer assigns 0..n-1 in the iteration order of getVertices(). The row counter i below
	    // walks the same order, so rows and columns refer to the same vertices.
	    BidiMap<V,Integer> indexer = Indexer.create(g.getVertices());
	    int i=0;
	    for(V v : g.getVertices()) {
	    	for (E e : g.getOutEdges(v)) {
	    		V w = g.getOpposite(v, e);
	    		int j = indexer.get(w);
	    		// Parallel edges between the same pair add up. An undirected edge is an out-edge
	    		// of both ends, so it fills both (i,j) and (j,i).
	    		matrix.set(i, j, matrix.getQuick(i, j)+nev.get(e).doubleValue());
	    	}
	    	i++;
	    }
	    return matrix;
	}

	public static double inRangeSinCos( double x ) throws Exception {
        // numerical errors can cause arguments to fall
        // slightly out side range [-1.0,1.0], which will
        // result in NAN's.  This adjusts those errors.
        final double tol = 0.001;

        // Example: 1.0005 becomes 1.0, and 1.002 or NaN throws.
        if( x >= -1.0 && x <= 1.0 ) {
            return x;
        }
        else {
            if( x <= -1.0 && x >= -1.0 - tol ) {
                return -1.0;
            }
            if( x >= 1.0 && x <= 1.0 + tol ) {
                return 1.0;
            }
            throw new Exception("NAN's occured in InRangeSinCos. Values outside range [-1.0,1.0] + tol");
        }
    }
	
	/**
	 * Works by emptying G: each component is removed from G after being copied into a new graph of
	 * G's class, and all copies are merged back at the end. G's class needs an accessible no-arg
	 * constructor. If an exception is thrown part way, G is left without the components already
	 * removed.
	 */
	public static <V,E> List<Set<V>> getAllConnectedComponents(Graph<V, E> G) 
			throws InstantiationException, IllegalAccessException {
		List<Set<V>> CC = new ArrayList<>();
		ArrayList<Graph<V,E>> memG = new ArrayList<>();
		while(!G.getVertices().isEmpty()) {
			try {
				Graph<V,E> Gp = G.getClass().newInstance();
				Set<V> C = getConnectedComponent(G);
				CC.add(C);
				subGraph(G,Gp,C);
				memG.add(Gp);
				// Removing a vertex also removes its incident edges, so the copy in memG is the
				// only place those edges survive until the merge.
				removeAllVertices(G,C);
			} catch (InstantiationException ex) {
				throw ex;
			} catch (IllegalAccessException ex) {
				throw ex;
			}
		}
		for (Graph<V,E> GC : memG) {
			mergeGraph(G,GC);
		}
		return CC;
	}

	public static <V,E> void removeAllVertices(Graph<V, E> G, Set<V> R) {
		for (V v : R) {
			G.removeVertex(v);
		}
		
	}

	public static <V,E> void mergeGraph(Graph<V, E> G, Graph<V, E> subG) {
		for (V v : subG.getVertices()) {
			G.addVertex(v);
		}
		for (E e : subG.getEdges()) {
			// Undirected edges are re-added by their endpoint pair, and directed ones by source
			// and destination, keeping their direction.
			if (subG.getEdgeType(e) == EdgeType.UNDIRECTED) {
				G.addEdge(e,subG.getEndpoints(e).getFirst(),subG.getEndpoints(e).getSecond());
			} else {
				G.addEdge(e,subG.getSource(e),subG.getDest(e));
			}
		}
	}

	public static <V,E>void subGraph(Graph<V, E> G, Graph<V, E> subG, Set<V> S) {
		for (V x : S) {
			subG.addVertex(x);
			Collection<E> edges = G.getIncidentEdges(x);
			if (edges != null) {
				// An edge shared by two vertices of S is added only once.
				for (E e : edges) {
					if (!subG.containsEdge(e)) {
						subG.addEdge(e,G.getEndpoints(e).getFirst(),G.getEndpoints(e).getSecond());
					}
				}
			}
		}
	}

	public static <V,E> Set<V> getConnectedComponent(final Graph<V,E> G){
	    Set<V> C = new HashSet<>();
	    Stack<V> stack = new Stack<>();
	    if(!G.getVertices().isEmpty()) {
	        V v = G.getVertices().iterator().next();
	        // Vertices are marked when pushed, not when popped, so each is pushed at most once. An
	        // isolated vertex gives a one-element set, and an empty graph gives an empty set.
	        C.add(v);
	        stack.add(v);
	        while(!stack.isEmpty()) {
	            V x = stack.pop();
	            Set<V> Nx = new HashSet<>(G.getNeighbors(x));
	            Nx.removeAll(C);
	            stack.addAll(Nx);
	            C.addAll(Nx);
	        }
	    } 
	    return C;
	}

	/**
	 * Gets the angle between two vectors
	 * @param a
	 * @param b
	 * @return the angle between the vectors
	 * @throws IllegalArgumentException
	 */
	public static final double angle(double[] a, double[] b) throws IllegalArgumentException {
		if (a.length != b.length) {
			throw new IllegalArgumentException("Vector mst have same length!");
		}
		double angle = 0;
	    double scalar = dotProduct(a,b);
	    double div = norm2(a) * norm2(b);
	    // A zero-length vector gives 0 instead of a division by zero.
	    if ( div != 0 ) { 
	        angle  = scalar / div;  
	        // Rounding can push the cosine slightly outside [-1,1], where acos would return NaN.
	        if (angle  >  1.0) angle  =  1.0;
	        if (angle  < -1.0) angle  = -1.0;
	        angle = Math.acos(angle );
	        angle = Math.toDegrees(angle);
	    }
	    return angle;
	}

	/**
	 * Vector dot product
	 * @param w
	 * @param v
	 * @return the dot product of the two vectors
	 * @throws IllegalArgumentException
	 */
	public static double dotProduct(double[] w, double[] v) throws IllegalArgumentException {
		if (w.length != v.length) {
			throw new IllegalArgumentException("Vector mst have same length!");
		}
		double dot = 0;
		for (int i = 0; i < w.length; ++i) {
		   dot += w[i] * v[i];
		}
		return dot;
	}

	/**
	 * Vector cross product
	 * @param a
	 * @param b
	 * @return
	 */
	public static double[] crossProduct(double[] a, double[] b) {
		// Defined only for three-component vectors.
		if (a.length != b.length || a.length != 3 || b.length != 3) {
			throw new  IllegalArgumentException("Vector mst have same length and both with length equals to 3!");			
		} else {
			double[] cp = new double[3];
			cp[0] = a[1]*b[2] - a[2]*b[1];
			cp[1] = a[2]*b[0] - a[0]*b[2];
			cp[2] = a[0]*b[1] - a[1]*b[0];
			return cp;
		}
	}

	/**
	 * Vector subtraction. a-b = c
	 * @param a
	 * @param b
	 * @return
	 * @throws IllegalArgumentException
	 */
	public static double[] vectorSub(double[] a, double[] b)
			throws IllegalArgumentException {
		
		if (a.length != b.length) {
			throw new IllegalArgumentException("Vector must have same size!");
		}
		
		double[] sub = new double[a.length];
		
		for (int i = 0; i < a.length; i++) {
			sub[i] = a[i]-b[i];
		}
		return sub;
	}
	
	public final static String NEWLINE = System.getProperty("line.separator");
	public final static int READ_TIMEOUT = 10000;
	
	/**
	 * Prints multiple lines if more than 68 characters need to be printed
	 * @param buf
	 * @param lineStart
	 * @param data
	 * @param breakChar
	 * @throws IOException
	 */
	public static void printMultiLine(Appendable buf,String lineStart, String data, char breakChar) throws IOException {
		// Layout assumes a 9-character lineStart, a one-character separator, at most 57 or 58 data
		// characters per line, and padding to column 67.
		if (lineStart.length() != 9) {
			logger.warn("lineStart != 9, there will be problems :" + lineStart);
		}
		if ( data.length()< 58) { // shortcut - most of the cases 
			buf.append(lineStart);
			buf.append(" ");
			buf.append(data);
			buf.append(Utils.NEWLINE);
		} else {
			String thisLine = "";
			int count = 1;
			while ( data.length() > 57){
				// split lines at 57 chars,... 
				boolean charFound = false;

				// Searches backwards from index 57 for the last breakChar. The line ends with that
				// character, and the rest begins with it.
				for ( int i=57;i > -1 ; i--){
					char c = data.charAt(i);
					if ( c == breakChar) {
						thisLine = data.substring(0,i + 1);
						// if first character is same as delim char -> increase
						if ( i == 0)
							i++;
						// If the break character is at index 0, it is dropped from the rest.
						// Otherwise data would not shrink and the loop would not end.
						data = data.substring(i);
						charFound = true;
						break;
					}
				}
				if ( ! charFound) {
					// nothing found... use full 57 chars
					thisLine = data.substring(0,57);
					data = data.substring(57);
				}
				if (breakChar == ',') {
					// trim til first word starts if current line starts with ",", as this " , " looks dumb at end of line
					if ( data.charAt(0)==',' )
						data = data.substring(1);
				}
				buf.append(lineStart);
				// From the second line on, a continuation number is written after lineStart. For a
				// space break, the space carried at the start of thisLine serves as the separator.
				if ( count > 1) {
					buf.append(count +"");
					if ( breakChar != ' ')
						buf.append(" ");
				}else
					buf.append(" ");
				buf.append(thisLine);
				// fill up rest of line ... for alignement reasons
				int l = thisLine.length() + 10;
				// 10 accounts for the 9-character lineStart plus one separator. Spaces are added
				// until column 67.
				while (l < 67) {
					l= l+1;
					buf.append(" ");
				}
				buf.append(Utils.NEWLINE);
				count++;
			}

			// print out the rest
			if ( data.trim().length()>0) {
				buf.append(lineStart);
				buf.append(count+"");
				// 10 accounts for lineStart plus the count digit. A non-space breakChar adds one
				// more separator space.
				int filledLeft = 10;
				if (breakChar != ' '){
					buf.append(" ");
					filledLeft++;
				}
				buf.append(data);
				int l = data.length() + filledLeft;
				fillLine(buf, l);
				buf.append(Utils.NEWLINE);
			}
		}
		
	}

	public static void fillLine(Appendable buf, int currentPos) throws IOException {
		
		int l = currentPos;
		while (l < 67) {
			l= l+1;
			buf.append(" ");
		}
	}
	
	public static String padRight(String s, int n) {
	     // n must be at least 1, or the format string is invalid. Longer strings are returned
	     // whole, not truncated.
	     return String.format("%-" + n + "s", s);  
	}
	
	public static String padLeft(String s, int n) {
	     // n must be at least 1. Longer strings are not truncated.
	     return String.format("%" + n + "s", s);  
	}
	
	/**
	 * descriptors must be sorted ascending by getResidue().compareTo. Returns the index of a
	 * match, or -(insertion point + 1) when absent, as Arrays.binarySearch does. Example: on an
	 * empty list this gives -1.
	 */
	public static <T extends ResidueDescriptor> int binarySearchResidue(List<T> descriptors, IResidue residue) {
        int low = 0;
        int high = descriptors.size()-1;
        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even if low + high overflows int.
            int mid = (low + high) >>> 1;
            T midVal =  descriptors.get(mid);
            int cmp = midVal.getResidue().compareTo(residue);
            if (cmp < 0) {
                low = mid + 1;
            } else if (cmp > 0) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -(low + 1); 
    }

	
}
