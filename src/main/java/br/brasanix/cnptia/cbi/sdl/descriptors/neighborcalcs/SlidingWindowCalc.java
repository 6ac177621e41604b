package br.brasanix.cnptia.cbi.sdl.descriptors.neighborcalcs;

import br.brasanix.cnptia.cbi.sdl.descriptors.io.AbstractFlatFileDescriptorDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.NeighborDescriptorValues;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Neighbor Descriptors calculator based on Sliding Windows.
 * This is the simplest way: calculates mean of values based on the number of subsequent
 * neighbors using different window sizes.
 * 
 *
 * @param <T> the actual descriptor that can calculate neighbor descriptors ({@link NaiveDescriptor}
 */
public class SlidingWindowCalc<T extends NeighborDescriptorValues> implements NeighborCalculator<T>{

	private static final long serialVersionUID = 5196372935265440231L;
	public final static String FILE_EXTENSION = ".sw";
	
	private int[] windowSizes;

	public SlidingWindowCalc(int[] windowSizes) {
		this.windowSizes = windowSizes;
	}

	@Override
	public Descriptors<NeighborDescriptor> calculate(
			Descriptors<T> descriptors) {
		if (descriptors == null || descriptors.isEmpty()) {
			return null;
		}
		Descriptors<NeighborDescriptor> neighborDescriptors = new DescriptorsSet<NeighborDescriptor>(descriptors.size());
		List<T> copyDescriptors = new ArrayList<>(descriptors);
		// Window positions are list positions after sorting by natural order. The first element
		// with values then fixes the value length expected of all.
		Collections.sort(copyDescriptors);
		int arraySize = 0;
		for (T d : copyDescriptors) {
			double[] firstValues = d.getValuesForNeighborDescriptors();
			if (firstValues != null) {
				arraySize = firstValues.length;
				break;
			}
		}

		for (int k = 0; k < copyDescriptors.size(); k++) {
			// Output holds one block per window size. With 2 windows and 5 values, entries 0-4
			// belong to the first window and 5-9 to the second.
			double[] values = new double[arraySize * windowSizes.length];
			Arrays.fill(values, 0D); //filling matrix with 0D

			for (int i = 0; i < windowSizes.length; i++) {
				for (int j = -windowSizes[i]/2; j < windowSizes[i] - windowSizes[i]/2; j++) {
					if (k+j < 0 || k+j >= copyDescriptors.size()) {
						continue;
					}
					// only residues of the same chain take part in the window
					if (! copyDescriptors.get(k+j).getResidue().getChain().getChainId().equals(copyDescriptors.get(k).getResidue().getChain().getChainId())) {
						continue;
					}
					double[] seqNb = copyDescriptors.get(k+j).getValuesForNeighborDescriptors();
					if (seqNb == null) {
						continue;
					}
					for (int l = 0; l < seqNb.length; l++) {
						// Sums are divided by the full window size, not by the count of residues
						// found, so near a list or chain end the mean is smaller. With w = 3, an
						// own value of 3 and one neighbor of 6 gives (3+6)/3 = 3.
						values[i*seqNb.length + l] += seqNb[l] / windowSizes[i];
					}
				}

			}
			for (int i = 0; i < values.length; i++) {
				values[i] = Utils.round(values[i], AbstractFlatFileDescriptorDataSource.decimalPrecision);
			}

			NeighborDescriptor nn = new NeighborDescriptor(copyDescriptors.get(k).getResidue());
			nn.setValues(values);
			neighborDescriptors.add(nn);
		}

		return neighborDescriptors;
	}

	@Override
	public String getFileExtension() {
		return FILE_EXTENSION;
	}

}
