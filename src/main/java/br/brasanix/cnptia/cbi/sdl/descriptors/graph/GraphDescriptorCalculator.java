/*
 * For each non-DNA chain of a structure, builds an undirected residue graph, either from loaded
 * contacts or from a distance cutoff, and computes sixteen per-residue values with JUNG scorers
 * plus local neighborhood counts. The values are min-max normalized chain by chain before being
 * merged into one result set. calculateGraphDescriptors fills each array by index in the
 * GraphDescriptor order. Bottleneck counts are gathered across every residue's shortest-path tree
 * and written only after the whole chain is processed. The cutoff, the mode and the neighborhood
 * size are fixed at construction.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.graph;

import br.brasanix.cnptia.cbi.sdl.core.AminoAcid;
import br.brasanix.cnptia.cbi.sdl.core.Chain;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.calculators.DescriptorCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.contacts.Contact;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.utils.ProteinGraphBuilder;
import br.brasanix.cnptia.cbi.sdl.utils.ProteinGraphBuilder.ResidueBond;
import br.brasanix.cnptia.cbi.sdl.utils.ShortestPathTree;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import edu.uci.ics.jung.algorithms.filters.FilterUtils;
import edu.uci.ics.jung.algorithms.importance.AbstractRanker;
import edu.uci.ics.jung.algorithms.importance.RandomWalkSTBetweenness;
import edu.uci.ics.jung.algorithms.metrics.Metrics;
import edu.uci.ics.jung.algorithms.scoring.BetweennessCentrality;
import edu.uci.ics.jung.algorithms.scoring.ClosenessCentrality;
import edu.uci.ics.jung.algorithms.scoring.PageRank;
import edu.uci.ics.jung.algorithms.shortestpath.DijkstraShortestPath;
import edu.uci.ics.jung.algorithms.shortestpath.DistanceStatistics;
import edu.uci.ics.jung.algorithms.util.Indexer;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.Tree;
import edu.uci.ics.jung.graph.UndirectedGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections15.BidiMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GraphDescriptorCalculator implements DescriptorCalculator<GraphDescriptor> {

	static final Logger logger = LogManager.getLogger(GraphDescriptorCalculator.class.getName());

	/**
	 * Default number of hops counted as a residue's neighborhood.
	 */
	private static final int K = 6;
	private static final int NUMBER_OF_VALUES = 16;
	
	/**
	 * Default cutoff; in contacts mode it is used only when loading contacts returns null.
	 */
	private static final double MAX_DISTANCE = 6.5;
	private final boolean useContacts;
	private final double distance;
	private final int sizeOfNeighborhood;
	
	
	/**
	 * Defaults to contacts mode, the 6.5 cutoff as fallback, and a six-hop neighborhood.
	 */
	public GraphDescriptorCalculator() {
		this(MAX_DISTANCE, true, K);
	}	
	
	public GraphDescriptorCalculator(int sizeOfNeighborhood) {
		this(MAX_DISTANCE, true, sizeOfNeighborhood);
	}
	
	/**
	 * Constructors taking a distance always build graphs from the distance cutoff and never load
	 * contacts.
	 */
	public GraphDescriptorCalculator(double distance) {
		this(distance, false, K);
	}

	public GraphDescriptorCalculator(double distance, int sizeOfNeighborhood) {
		this(distance, false, sizeOfNeighborhood);
	}
	
	public GraphDescriptorCalculator(double distance, boolean useContacts, int sizeOfNeighborhood) {
		this.distance =  distance;
		this.useContacts = useContacts;
		this.sizeOfNeighborhood = sizeOfNeighborhood;
	}
	
	/**
	 * Calculates a set of 16 different descriptors for each residue of the structure.
	 * Each residue will be connected to its neighbors by using a graph with edges built using a 
	 * threshold of distances between residues, or by contacts. 
	 * In the built graph each node represent a residue and each edge represent an interaction.  
	 */
	@Override
	public Descriptors<GraphDescriptor> calculate(Structure structure, DescriptorProvider provider) throws Exception {
		
		// Contacts are loaded once for the whole structure, before the per-chain loop.
		Descriptors<Contact> contacts = null;
		if (this.useContacts)
			contacts = provider.load(structure, Contact.class);

		Descriptors<GraphDescriptor> descriptors = new DescriptorsSet<GraphDescriptor>();
		for (Chain chain : structure.getChains()) {
			
			if(Utils.isDNA(chain)) 
				continue;
	
			UndirectedGraph<AminoAcid, ResidueBond> molecule;
			// Falls back to the distance graph when contacts mode is on but the provider returned
			// null.
			if(useContacts && contacts != null) 
				molecule = ProteinGraphBuilder.buildGraph(chain, contacts);
			else 
				molecule = ProteinGraphBuilder.buildGraph(chain, distance);
			
			Descriptors<GraphDescriptor> graphDescriptors = calculateGraphDescriptors(chain, molecule);
			
			// Scaling is done per chain, so a value of 1.0 means the chain maximum, not the
			// structure maximum.
			normalize(graphDescriptors);
			
			descriptors.addAll(graphDescriptors);
		}
			
		return descriptors;
	}	

	/**
   * Normalize the values within the interval [0,1].
   * If max=min then value is set to zero i.e. min
   */
	private void normalize(Descriptors<GraphDescriptor> descriptors) {
		// max and min are indexed like getValues. Example: degrees 0.2, 0.5 and 0.8 give
		// (0.5-0.2)/(0.8-0.2) = 0.5, passed to Utils.round with 3.
		double[] max = descriptors.getMaximums();
		double[] min = descriptors.getMinimums();
		for(GraphDescriptor d : descriptors){
			double[] values = d.getValues();
			for(int i=0; i < values.length; i++){				
				if(max[i] - min[i] == 0.0){
					values[i] = 0.0;
				} else {
					values[i] = Utils.round( (values[i] - min[i]) / (max[i] - min[i]),3);
				}
			}
			// getValues returned a copy, so the scaled array must be written back.
			d.setValues(values);	
		}
	}

	private Descriptors<GraphDescriptor> calculateGraphDescriptors(Chain chain,
			UndirectedGraph<AminoAcid, ResidueBond> molecule)  {

		// A fixed list gives a stable visiting order and the index space used by the indexer and
		// the bottleNeck array.
		List<AminoAcid> vertices = new ArrayList<AminoAcid>(molecule.getVertices());
		
		Map<AminoAcid, Double> clusterCoeff = Metrics.clusteringCoefficients(molecule);
		
		// If construction fails, betweenness stays null and index 11 remains 0 for every residue.
		BetweennessCentrality<AminoAcid, ResidueBond> betweenness = null;
		try {
			betweenness = new BetweennessCentrality<AminoAcid, ResidueBond>(molecule);
		} catch (Exception e) {
			GraphDescriptorCalculator.logger.error("Cannot calculate graph betweenness for chain: " + chain.toString());
		}

		// Caching lets the many getDistanceMap calls below, plus the closeness and diameter calls,
		// reuse computed distances.
		DijkstraShortestPath<AminoAcid, ResidueBond> dijakstra = new DijkstraShortestPath<AminoAcid, ResidueBond>(molecule);
		dijakstra.enableCaching(true);		
		ClosenessCentrality<AminoAcid, ResidueBond> closeness = 
				new ClosenessCentrality<AminoAcid, ResidueBond>(molecule, dijakstra);
		
		// The 0.1 is JUNG's random-jump probability.
		PageRank<AminoAcid, ResidueBond> pageRank = new PageRank<AminoAcid, ResidueBond>(molecule, 0.1);
		pageRank.evaluate();		
		
		// Random-walk s-t betweenness uses the chain's N- and C-terminal residues as source and
		// target.
		AbstractRanker<AminoAcid, ResidueBond> rwBetweenness = new RandomWalkSTBetweenness<AminoAcid, ResidueBond>( 
				molecule,
				(AminoAcid) chain.getNTerminal().getResidue(), 
				(AminoAcid) chain.getCTerminal().getResidue());			
		try {
			// Keeps scores after evaluation so getVertexRankScore can be queried later, per
			// residue.
			rwBetweenness.setRemoveRankScoresOnFinalize(false);
			rwBetweenness.evaluate();
		} catch(Exception e) {
			logger.warn("Can't evaluate random walk betweenness of graph: " + chain.toString(), e);
			
			// make a dummy 
			rwBetweenness = new AbstractRanker<AminoAcid, ResidueBond>() {				
				public void step() { }				
				@Override
				public double getVertexRankScore(AminoAcid v) {			
					return 0.0;
				}				
				public Object getRankScoreKey() {
					return null;
				}
			}; 
			rwBetweenness.setRemoveRankScoresOnFinalize(false);
			rwBetweenness.evaluate();			
		}
		

		double[] bottleNeck = new double[molecule.getVertexCount()]; 
		Arrays.fill(bottleNeck, 0.0);
		BidiMap<AminoAcid, Integer> indexer = Indexer.create(vertices);
		
		
		Descriptors<GraphDescriptor> descriptors = new DescriptorsSet<GraphDescriptor>();
		// Passing true takes the largest finite distance, so pairs in different components do not
		// make the diameter infinite.
		double diameter = DistanceStatistics.diameter(molecule, dijakstra, true);
		
		for (AminoAcid aa : vertices) {
			
			if (!molecule.containsVertex(aa))
				continue;
			
			double[] values = new double[NUMBER_OF_VALUES];
			Arrays.fill(values,0.0);

			int valIdx = 0;
		    // JUNG returns this map ordered by increasing distance, so its last entry is the
		    // farthest reachable residue, giving eccentricity at index 0.
		    Map<AminoAcid, Number> nearest = dijakstra.getDistanceMap(aa);
		    
		    values[valIdx++] = ((Number) nearest.values().toArray()[nearest.values().size()-1]).doubleValue();

		    double localCloseness = 0.0;
			int[] nk = new int[sizeOfNeighborhood+1];
			Arrays.fill(nk, 0);
			// Drops the residue itself (distance 0), so the loop only counts other residues.
			nearest.remove(aa);
			
			double radialityCentrality = 0.0;
			// Ordering by distance makes break stop at the first residue beyond the neighborhood.
			// Example: diameter 10 and neighbors at 1, 1 and 2 add 10+10+9 = 29.
			for( Number dist : nearest.values() ){
				if(dist == null || dist.intValue() > sizeOfNeighborhood ){
					break;					
				}
				radialityCentrality+=(diameter-dist.intValue()+1.0);
				nk[dist.intValue()]++;
			}

			// Guards against a zero diameter or a single-vertex chain.
			if(diameter*(molecule.getVertexCount()-1) > 0.0){
				values[valIdx++] =  radialityCentrality / ( diameter*(molecule.getVertexCount()-1) );
			} else {
				values[valIdx++] = 0.0;
			}			
			
			// Sums nk[k]/(k+1)² for k below sizeOfNeighborhood. Example: nk[1]=3 and nk[2]=4 give
			// 3/4 + 4/9 ≈ 1.194; residues at exactly sizeOfNeighborhood hops add nothing here.
			for(int k=0; k < sizeOfNeighborhood; k++){
				localCloseness+=( (double)nk[k]/((k+1)*(k+1)) );
			}
			
			values[valIdx++] = localCloseness;
	
			
			double meanNeighborDegree = 0.0;
			List<AminoAcid> neighbors = new ArrayList<AminoAcid>(molecule.getNeighbors(aa));
			int commonNeighbors = 0;
			int degree = 0;
			// degree and meanNeighborDegree both sum the neighbors' degrees. commonNeighbors
			// counts each edge between two neighbors twice, once from each end.
			for(AminoAcid nb : neighbors ){
				meanNeighborDegree+=molecule.degree(nb);
				degree+=molecule.degree(nb);
				for(AminoAcid nnb : molecule.getNeighbors(nb)){
					int index = neighbors.indexOf(nnb);
					if(index >= 0){
						commonNeighbors++;
					}
				}
			}
		
			// Integer division: degree sum 7 over 3 neighbors gives 2. Each neighbor has degree at
			// least 1, so the divisor is never 0.
			values[valIdx++] = neighbors.isEmpty() ? 0.0 : (double)commonNeighbors / (degree / neighbors.size());
			values[valIdx++] = meanNeighborDegree / neighbors.size();		
			
			// Induced on the neighbors only; the residue itself is not in this subgraph.
			Graph<AminoAcid, ResidueBond> inducedSubgraph =  (Graph<AminoAcid, ResidueBond>)FilterUtils.createInducedSubgraph(neighbors, molecule);
			
			double lac = 0.0;
			for(AminoAcid nb : inducedSubgraph.getVertices() ){
				lac += inducedSubgraph.degree(nb);
			}
			
			// Indices 5, 6 and 7 are the mean degree inside the subgraph, its vertex count, and
			// its edge count divided by vertexCount^1.7.
			values[valIdx++] = lac / neighbors.size();
			values[valIdx++] = inducedSubgraph.getVertexCount();
			values[valIdx++] = (double)inducedSubgraph.getEdgeCount() / Math.pow( inducedSubgraph.getVertexCount(), 1.7 );
			
			// Isolated residues keep 0 in indices 8 to 15, apart from bottleneck, which is filled
			// later.
			if(molecule.degree(aa) > 0){
				
				double val; // to check values

				val = closeness.getVertexScore(aa);
				// NaN or infinite closeness leaves index 8 at 0.
				if(!Double.isNaN(val) && !Double.isInfinite(val)){
					values[valIdx] = val;
				}
				valIdx++;
				
				values[valIdx++] = clusterCoeff.get(aa);
				values[valIdx++] = (double)molecule.degree(aa) / (molecule.getVertexCount() - 1);
				if(betweenness != null){
					values[valIdx] = betweenness.getVertexScore(aa);
				}
				valIdx++;
				
				// For each other vertex in the tree built from aa, adds 1 to its bottleneck when
				// its descendant count exceeds a quarter of the tree size. Example: with 20
				// vertices it needs at least 6 descendants.
				ShortestPathTree<AminoAcid, ResidueBond> shortestPathTree = 
						new ShortestPathTree<AminoAcid, ResidueBond>(aa, dijakstra);				
				Tree<AminoAcid, ResidueBond> tree = shortestPathTree.transform(molecule);
				for(AminoAcid w: tree.getVertices()){
					if(!w.equals(aa)){
						int descendants = getNumberOfDescendants(tree, w);
						if(descendants > (tree.getVertexCount() / 4)){
							bottleNeck[indexer.get(w)]+=1.0;
						}
					}					
				}
				valIdx++; // the bottle neck is set after all residues are processed

				values[valIdx++] = rwBetweenness.getVertexRankScore(aa);
				// Index 14 is the closeness score scaled by the size of aa's distance map.
				values[valIdx++] = closeness.getVertexScore(aa) * dijakstra.getDistanceMap(aa).size();
				values[valIdx++] = pageRank.getVertexScore(aa);
			}			

			GraphDescriptor descriptor = new GraphDescriptor(aa);
			descriptor.setValues(values);
			descriptors.add(descriptor);
		}	
		
		// Written separately because each residue's count gathers contributions from every other
		// residue's tree.
		for(GraphDescriptor d : descriptors){
			IResidue r = d.getResidue();
			if(molecule.containsVertex((AminoAcid)r)){
				double value = bottleNeck[indexer.get((AminoAcid)r)];
				d.setBottleNeck(value);
			}
		}		
		
		return descriptors;
	}
	


	/**
	 * Recursively counts all descendants: the direct children plus each child's descendants.
	 * Example: two children, one of which has three children, gives 2+3 = 5; a leaf gives 0.
	 */
	private int getNumberOfDescendants(Graph<AminoAcid,ResidueBond> tree, AminoAcid w){
		if(tree.getOutEdges(w).size() == 0)
			return 0;
		
		int count = 0;
		for(AminoAcid child: tree.getSuccessors(w)){
			count+=getNumberOfDescendants(tree, child);
		}
		
		return count+tree.getOutEdges(w).size();
	}	

}
