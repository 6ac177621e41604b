package br.brasanix.cnptia.cbi.sdl.descriptors.neighborcalcs;

import br.brasanix.cnptia.cbi.sdl.core.AminoAcid;
import br.brasanix.cnptia.cbi.sdl.core.Chain;
import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.AbstractFlatFileDescriptorDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.NeighborDescriptorValues;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import com.hellblazer.delaunay.Tetrahedralization;
import com.hellblazer.delaunay.Vertex;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.biojava.nbio.structure.Element;

/**
 * Smooths each residue's descriptor values by adding the values of its Delaunay contact neighbors,
 * weighted by each neighbor's share of the residue's atom contacts. Chains with no contact matrix
 * give no output.
 */
public class VoronoiContactsStrenghCalc<T extends NeighborDescriptorValues> implements NeighborCalculator<T> {
	private static final long	serialVersionUID	= -3134048562197315482L;

	static final Logger	logger	= LogManager.getLogger(VoronoiContactsStrenghCalc.class.getName());

	public static final String	FILE_EXTENSION	= ".vd";

	private Map<String, float[][]>	contactsStrengths	= null;
	private final Structure			structure;

	public VoronoiContactsStrenghCalc(Structure structure) throws FileNotFoundException {
		this.structure = structure;
		calculateContactsStrenghts();
	}

	@Override
	public Descriptors<NeighborDescriptor> calculate(Descriptors<T> descriptors) {
		@SuppressWarnings("unchecked")
		final Descriptors<NeighborDescriptor> neighborDescriptors = new DescriptorsSet<>(descriptors.size());
		final Map<IResidue, T> descriptorsMap = buildMaps(descriptors);
		for (final Chain chain : structure.getChains()) {
			final float[][] cs = contactsStrengths.get(chain.getChainId());
			if (cs == null)
				continue;
			final List<IResidue> residues = new ArrayList<>(chain.getResidues(AminoAcid.class));
			// This must be the same ordering as the Arrays.sort in calculateContactsStrenghts,
			// because position i in this list is row i of cs. binarySearch also needs a sorted
			// list.
			Collections.sort(residues);
			for (final T d: descriptors) { // for each residue
				final int i = Collections.binarySearch(residues, d.getResidue());
				if (i < 0)
					continue; // d.getResidue() does not belong to chain
				double[] values = d.getValuesForNeighborDescriptors();
				if (values == null)
					continue; // don't have values?!

				// Sums into a copy so that the array held by d is not changed.
				values = values.clone();
				for (int j=0; j < residues.size(); j++) { // for each neighbor residue
					// Written as !(x > 0) so that both zero and NaN weights are skipped.
					if (!(cs[i][j] > 0))
						continue;
					final T descriptor = descriptorsMap.get(residues.get(j));
					if (descriptor == null || descriptor.getValuesForNeighborDescriptors() == null)
						continue;
					final double[] nbValues = descriptor.getValuesForNeighborDescriptors();
					for (int l=0; l < values.length; l++) {
						// For example, an own value of 2.0 plus a neighbor's 4.0 at weight 0.25
						// gives 3.0.
						values[l] += nbValues[l] * cs[i][j];
					}
				}
				for (int l=0; l < values.length; l++) {
					values[l] = Utils.round(values[l], AbstractFlatFileDescriptorDataSource.decimalPrecision);
				}
				final NeighborDescriptor nn = new NeighborDescriptor(d.getResidue());
				nn.setValues(values);
				neighborDescriptors.add(nn);
			}
		}
		return neighborDescriptors;
	}

	// TODO: this is basically an adjacency matrix; we can save some RAM by cleverly decreasing this matrix (i.e. don't inform
	// values where i and j are zero)
	private void calculateContactsStrenghts() {
		if (contactsStrengths != null)
			return; // already calculated

		contactsStrengths = new HashMap<>(structure.getChains().size());
		for (final Chain chain : structure.getChains()) {
			if (Utils.isDNA(chain))
				continue;

			Tetrahedralization delaunay = null;
			final List<Vertex> vertices = new ArrayList<>();
			final IResidue[] residues = chain.getResidues(AminoAcid.class).toArray(new IResidue[0]);
			Arrays.sort(residues); // sorted, by id;
			try {
				delaunay = createDelaunayTriangulation(residues, vertices);
			} catch (final Exception e) {
				// The chain gets no entry in contactsStrengths, so calculate skips it, as it does
				// DNA chains.
				logger.error("Can't create Voronoi Diagram for chain " + chain.getChainId() + " of " + structure.getPdbId(), e);
				continue;
			}
			// Count contacts among residues
			final int size = residues.length;
			final int[][] resNB = createNeighborhood(delaunay, vertices, size);
			// create weights according to the number of contacts between residues
			final float[][] cs = new float[size][size];
			for (int i=0; i < size; i++) {
				cs[i][i] = 0;
				final int neighborCount = resNB[i][size];
				for (int j=i+1; j < size; j++) {
					// Each row's own total is the divisor for that row's weights. For example, if
					// 5 of residue i's 20 contact edges go to residue j, cij = 0.25. A residue
					// with no counted contacts divides 0 by 0 and gets NaN weights.
					final float cij = (float) resNB[i][j] / neighborCount;
					cs[i][j] = cij;
					cs[j][i] = (float) resNB[j][i] / resNB[j][size];
				}
			}
			contactsStrengths.put(chain.getChainId(), cs);
		}
	}

	/**
	 * A count in position [i][j] means contacts from i to j; the last position of row i holds the total count of i.
	 */
	private int[][] createNeighborhood(Tetrahedralization delaunay, List<Vertex> vertices, int size) {
		// The extra column at index size holds each row's total.
		final int[][] contacts = new int[size][size+1];
		for (int i=0; i < size; i++) {
			for (int j=i; j < size; j++)
				contacts[i][j] = contacts[j][i] = 0;
			contacts[i][size] = 0;
		}
		for (final Vertex v: vertices) {
			for (final Vertex nb: delaunay.getNeighbors(v)) {
				// Each vertex index is its residue's position, so atoms of the same residue never
				// count as contacts. Every Delaunay edge between two residues is counted once from
				// each end.
				if (v.index != nb.index && nb.index >= 0) {
					contacts[v.index][nb.index]++;
					contacts[v.index][size]++;
				}
			}
		}
		return contacts;
	}

	private Tetrahedralization createDelaunayTriangulation(IResidue[] residues, List<Vertex> vertices) throws Exception {
		final Tetrahedralization t = new Tetrahedralization();
		for (int i=0; i < residues.length; i++) {
			final IResidue r = residues[i];
			for (final IAtom a: r.getAtoms()) {
				// Alternate locations and hydrogens get no vertex, so they make no contacts.
				if (a.hasAltLoc() || Element.H.equals(a.getElement()))
					continue; // skips alternative locations or hydrogens
				final Vertex v = new Vertex(a, i);
				t.insert(v);
				vertices.add(v);
			}
		}
		return t;
	}

	private Map<IResidue, T> buildMaps(Descriptors<T> descriptors) {
		final Map<IResidue, T> descriptorsMap = new HashMap<>();
		for (final T d: descriptors)
			descriptorsMap.put(d.getResidue(), d);
		return descriptorsMap;
	}

	@Override
	public String getFileExtension() {
		return FILE_EXTENSION;
	}

}
