/*
 * Derives a graph-based neighbor value for each amino-acid residue. The constructor builds a
 * residue graph once, either from a distance cutoff or from given contacts, and prepares a cached
 * shortest-path search limited to k hops. calculate then sums the values of neighbors by hop count
 * and weights hop d by 1/(d+1)^2, so closer residues count more. Every calculate call reuses the
 * graph and the search and only reads them.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.neighborcalcs;

import br.brasanix.cnptia.cbi.sdl.core.AminoAcid;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.contacts.Contact;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.AbstractFlatFileDescriptorDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.NeighborDescriptorValues;
import br.brasanix.cnptia.cbi.sdl.utils.ProteinGraphBuilder;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import edu.uci.ics.jung.algorithms.shortestpath.DijkstraShortestPath;
import edu.uci.ics.jung.graph.UndirectedGraph;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Graph Neighbors calculator.
 * <p>
 * It creates a graph of Amino Acids and uses
 * the Dijkstra algorithm to measure distances between 
 * connected nodes (edges have weight = 1).
 * </p>
 *
 * @param <T> Type of {@link Descriptor} that will calculate the neighbors 
 * descriptors (e.g. {@link NaiveDescriptor})
 */
public class GraphNeighborCalc<T extends NeighborDescriptorValues> implements NeighborCalculator<T>{
	private static final long serialVersionUID = -6782340055291154304L;

	static final Logger logger = LogManager.getLogger(GraphNeighborCalc.class.getName());
	/**
	 * Default hop limit; with k = 3 each result combines the residue itself and its neighbors up
	 * to three edges away.
	 */
	public static final int K = 3;
	public static final String FILE_EXTENSION = ".gn";
	/**
	 * Default cutoff handed to ProteinGraphBuilder when no contacts are given.
	 */
	public static final double DISTANCE = 6.5D;

	private UndirectedGraph<AminoAcid, ProteinGraphBuilder.ResidueBond> graph = null;
	private int k;
	private double distance;
	private Descriptors<Contact> contacts;
	private DijkstraShortestPath<AminoAcid, ProteinGraphBuilder.ResidueBond> dijkstra;

	public GraphNeighborCalc(Structure structure) throws Exception {
		this(structure, K, DISTANCE);
	}

	public GraphNeighborCalc(Structure structure, int k) throws Exception {
		this(structure, k, DISTANCE);
	}

	public GraphNeighborCalc(Structure structure, int k, double distance) throws Exception {
		this.k = k;
		this.distance = distance;
		buildGraph(structure);
	}

	/**
	 * Builds the graph from these contacts; the distance field stays 0 and is not used.
	 */
	public GraphNeighborCalc(Structure structure, int k, Descriptors<Contact> contacts) throws Exception {
		this.k = k;
		this.contacts = contacts;
		buildGraph(structure);
	}
	
	private void buildGraph(Structure structure) throws Exception {
		if (graph != null) {
			return;
		}
			try {
				if (contacts != null) {
					graph = ProteinGraphBuilder.buildGraph(structure, contacts);
				}
				else
					graph = ProteinGraphBuilder.buildGraph(structure, distance);

				// Caching lets repeated getDistanceMap calls for the same residue reuse earlier
				// results. The hop limit keeps every distance within 0..k, which is the row range
				// of the matrix in calculate.
				dijkstra = new DijkstraShortestPath<>(graph);
				dijkstra.enableCaching(true);
				dijkstra.setMaxDistance(this.k);
			} catch (Exception e) {
				// The failure is logged with the PDB ID and rethrown, so the constructor fails
				// instead of leaving an instance without a graph.
				logger.error("Can't create protein graph for "+structure.getPdbId(), e);
				throw e;
			}
	}

	@Override
	public Descriptors<NeighborDescriptor> calculate(
			Descriptors<T> descriptors) throws NullPointerException, IllegalArgumentException, IOException {

		if (descriptors == null || descriptors.isEmpty()) {
			return null;
		}

		Map<IResidue, T> descriptorsMap = new HashMap<IResidue, T>();
		for (T descriptor: descriptors) {
			// If two descriptors share a residue, the later one is used for neighbor lookups.
			descriptorsMap.put(descriptor.getResidue(), descriptor);
		}
		// The value length comes from one element, so every descriptor must return arrays of this
		// length.
		int size = descriptors.getElement().getValuesForNeighborDescriptors().length;
		Descriptors<NeighborDescriptor> neighborDescriptors = new DescriptorsSet<NeighborDescriptor>(descriptors.size());
		
		for (T t : descriptors) {
			// Only amino acids are graph vertices, so other residues get no result.
			if (! (t.getResidue() instanceof AminoAcid)) {
				continue;
			}
			AminoAcid aa = (AminoAcid) t.getResidue();
			double[][] nbValues = new double[k+1][size];
			Map<AminoAcid, Number> distances;
			try {
				//this will populate the dijkstra.getDistanceMap(aa) cache based on maxDistance up to k
				distances = dijkstra.getDistanceMap(aa);
				double[] myValues = t.getValuesForNeighborDescriptors();
				for (int i = 0; i < k + 1; i++) 
					Arrays.fill(nbValues[i], 0D); //filling matrix with 0D
				for (int j = 0; j < size; j++)
					nbValues[0][j] = myValues[j];
			} catch (Exception e) {
				// A residue the search cannot handle is logged and skipped, and the remaining
				// residues still get results.
				logger.warn("Cannot calculate Graph Neighbor Descriptor for "+aa.toString(), e);
				continue;
			}

			for (AminoAcid nb : distances.keySet()) {
				T nbDescriptor = (T) descriptorsMap.get(nb);
				if (nbDescriptor == null) {
					continue;
				}
				double[] values = nbDescriptor.getValuesForNeighborDescriptors();
				int dist = distances.get(nb).intValue();
				for (int i = 0; i < size; i++) {
					// The residue itself has distance 0 and is already in row 0, so it is not
					// added again.
					if (dist > 0)
						nbValues[dist][i] += values[i];
				}
			}
			
			double[] gnValues = new double[size];
			Arrays.fill(gnValues, 0D);
			for (int i = 0; i < size; i++) {
				for (int j = 0; j < k+1; j++) {
					// Worked example with k = 2 and one value: own value 2, one neighbor at hop 1
					// with value 4, and two neighbors at hop 2 with values 3 and 6 give 2/1 + 4/4
					// + 9/9 = 4 before rounding.
					gnValues[i] += (nbValues[j][i] / ((j+1)*(j+1)));
				}
				gnValues[i] = Utils.round(gnValues[i], AbstractFlatFileDescriptorDataSource.decimalPrecision);
			}
			NeighborDescriptor nn = new NeighborDescriptor(t.getResidue());
			nn.setValues(gnValues);
			neighborDescriptors.add(nn);
		}
		return neighborDescriptors;
	}

	@Override
	public String getFileExtension() {
		return FILE_EXTENSION;
	}

}
