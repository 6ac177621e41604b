/*
 * Finds hydrophobic surface patches for each non-DNA chain. It computes a numerical solvent
 * surface over the chain's atoms. It then links carbon and sulfur atoms whose exposed surface
 * points come close, and takes the weakly connected components of that graph. Each component with
 * more than one atom becomes a patch numbered from 0 within the chain, with one HydrophobicPatch
 * per atom plus a chain descriptor of summed areas per patch. Radii come from the given spec, or
 * from element van der Waals radii when the spec is null.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.hydropatches;

import br.brasanix.cnptia.cbi.sdl.asa.AtomRadiiSpec;
import br.brasanix.cnptia.cbi.sdl.asa.NumericalSurface;
import br.brasanix.cnptia.cbi.sdl.asa.Point3d;
import br.brasanix.cnptia.cbi.sdl.core.BondEdge;
import br.brasanix.cnptia.cbi.sdl.core.Chain;
import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.calculators.DescriptorCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ChainDataDescriptor;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.ChainDataDescriptorTypes;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import edu.uci.ics.jung.algorithms.cluster.WeakComponentClusterer;
import edu.uci.ics.jung.graph.UndirectedGraph;
import edu.uci.ics.jung.graph.UndirectedSparseGraph;

import java.util.Arrays;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.biojava.nbio.structure.Element;

/**
 * Identification of hydrophobic patches over the surface of a protein.
 * For each chain, a graph of the hydrophobic atoms is built,
 * with edges between atoms whose exposed surfaces intersect.
 * The connected components of such graphs with more than one atom
 * are the hydrophobic patches in the surface of a molecule.
 *
 */
public class HydrophobicPatchCalculator implements DescriptorCalculator<HydrophobicPatch>
{
	static final Logger logger = LogManager.getLogger(HydrophobicPatchCalculator.class.getName());

	private static final int DEFAULT_TESSELATION_LEVEL = 4;
	private static final double DEFAULT_PROBE_RADIUS = 1.4;
	/**
	 * With a limit of 0, a surface point pair qualifies when its squared distance is at most the
	 * squared distance between the two atom centres.
	 */
	private static final double DEFAULT_DISTANCE_LIMIT = 0.0;
	private static final double DEFAULT_EXPANDED_POLAR_RADIUS = 1.4;

	private final int tesselationLevel;
	private final AtomRadiiSpec atomRaddiSpec;
	private final double probeRadius;
	private final double pointLimitDistance;
	private final double expandedPolarRadius;

	public HydrophobicPatchCalculator()
	{
		this(DEFAULT_TESSELATION_LEVEL,
			DEFAULT_PROBE_RADIUS,
			DEFAULT_EXPANDED_POLAR_RADIUS,
			DEFAULT_DISTANCE_LIMIT,
			null);
	}

	public HydrophobicPatchCalculator(double probeRadius)
	{
		this(DEFAULT_TESSELATION_LEVEL,
			probeRadius,
			DEFAULT_EXPANDED_POLAR_RADIUS,
			DEFAULT_DISTANCE_LIMIT,
			null);
	}

	public HydrophobicPatchCalculator(int tesselationLevel, double probeRadius, double expandedPolarRadius, double pointLimitDistance, AtomRadiiSpec atmoRadiiSpec)
	{
		this.tesselationLevel = tesselationLevel;
		this.probeRadius = probeRadius;
		this.expandedPolarRadius = expandedPolarRadius;
		this.pointLimitDistance = pointLimitDistance;
		this.atomRaddiSpec = atmoRadiiSpec;
	}

	public Descriptors<HydrophobicPatch> calculate(Structure structure, DescriptorProvider provider) throws Exception
	{
		Descriptors<HydrophobicPatch> descriptors = new DescriptorsSet<HydrophobicPatch>();

		for (Chain chain: structure.getChains())
		{
			// Omitting DNA chains.
			if (!chain.isDNA())
			{
				// Graph vertices are positions in this array, so this same array must be indexed
				// both by the surface and by the patch construction below.
				IAtom[] atoms = chain.getAtoms(false, true);

				NumericalSurface nsc = new NumericalSurface(atoms, this.probeRadius, this.expandedPolarRadius, this.tesselationLevel, atomRaddiSpec);

				nsc.calculateSurface();

				UndirectedGraph<Integer, BondEdge> graph = exposedOverlapAtoms(atoms, nsc);

				WeakComponentClusterer<Integer, BondEdge> comp = new WeakComponentClusterer<Integer, BondEdge>();
				// Every hydrophobic atom was added as a vertex, so an atom with no edge comes back
				// as a single-atom component.
				Set<Set<Integer>> hydroPatches = comp.transform(graph);

				int patchID = 0;
				// The array is sized by all components, including single-atom ones, so trailing
				// entries stay 0. For example, 5 components of which 2 have several atoms give
				// length 5, with sums only at indexes 0 and 1.
				double[] patchesArea = new double[hydroPatches.size()];
				Arrays.fill(patchesArea, 0);

				for (Set<Integer> patchAtoms : hydroPatches)
				{
					// Single-atom components are skipped and use up no patch number.
					if (patchAtoms.size() > 1)
					{
						for (Integer atomIndex : patchAtoms)
						{
							// This is the atom's full surface area from the numerical surface, not
							// just the overlapping part.
							double area = nsc.getSurfaceArea(atomIndex);
							HydrophobicPatch patch = new HydrophobicPatch(atoms[atomIndex], patchID, area);

							patchesArea[patchID] += area;

							descriptors.add(patch);
						}
						patchID++;
					}
				}

				ChainDataDescriptor chainDesc = new ChainDataDescriptor(chain.getChainId());
				chainDesc.addDescriptor(ChainDataDescriptorTypes.HYDRO_PATCH_AREA, patchesArea);
				descriptors.addChainDescriptor(chainDesc);
			}
		}
		return descriptors;
	}

	/**
	 * Each unordered pair is visited once, because the inner index starts past the outer one.
	 */
	private UndirectedGraph<Integer, BondEdge> exposedOverlapAtoms(IAtom[] atoms, NumericalSurface nsc)
	{
		UndirectedGraph<Integer, BondEdge> graph = new UndirectedSparseGraph<Integer, BondEdge>();
		int eid = 0;
		for (int aai = 0; aai < atoms.length; aai++)
		{
			// Omitting non hydrophobic atoms
			if (isHydrophoibic(atoms[aai]))
			{
				graph.addVertex(aai);

				for (int aaj = aai + 1; aaj < atoms.length; aaj++)
				{
					// Omitting non hydrophobic atoms
					if (isHydrophoibic(atoms[aaj]))
					{
						// Adding a vertex that is already present leaves a JUNG graph unchanged,
						// so repeats here are harmless.
						graph.addVertex(aaj);

						// Squared distances are compared with the squared sum of radii, which
						// avoids a square root. If both radii come to 3.1, the pair is checked
						// further only when its squared distance is below 6.2 squared, which is
						// 38.44.
						double distij = Utils.euclideanSquaredDistance(atoms[aai].getCoords(), atoms[aaj].getCoords());

						double radiusi = (atomRaddiSpec == null ? atoms[aai].getElement().getVDWRadius() : atomRaddiSpec.getRadius(atoms[aai])) + probeRadius;
						double radiusj = (atomRaddiSpec == null ? atoms[aaj].getElement().getVDWRadius() : atomRaddiSpec.getRadius(atoms[aaj])) + probeRadius;


						if (distij < (radiusi + radiusj) * (radiusi + radiusj))
						{
							// An exception while fetching surface points leaves this pair without
							// an edge and does not stop the scan.
							try
							{
								Point3d[] pointsi = nsc.getExposedSurfacePoints(aai);
								Point3d[] pointsj = nsc.getExposedSurfacePoints(aaj);

								boolean addedEdge = false;

								for (int i = 0; i < pointsi.length; i++)
								{
									// The outer loop stops once the inner loop has linked the
									// pair, so at most one edge joins any two atoms.
									if (addedEdge) break;

									for (int j = 0; j < pointsj.length; j++)
									{

										double dist_pij = Utils.euclideanSquaredDistance(pointsi[i].getCoords(), pointsj[j].getCoords());
										// The limit is squared and subtracted from the squared
										// centre distance, floored at 0. For example, a squared
										// distance of 25 with a limit of 1 gives a threshold of
										// 24.
										if (dist_pij <= Math.max(0.0, distij - (this.pointLimitDistance * this.pointLimitDistance)))
										{
											// The counter is incremented before use, so edge ids
											// start at 1.
											eid++;
											graph.addEdge(new BondEdge(eid, atoms[aai], atoms[aaj], distij, null), aai, aaj);

											addedEdge = true;
											break;
										}
									}
								}
							}
							catch (Exception e)
							{}
						}
					}
				}
			}
		}
		return graph;
	}

	private boolean isHydrophoibic(IAtom atom)
	{
		// Only carbon and sulfur atoms count as hydrophobic.
		return atom.getElement() == Element.C || atom.getElement() == Element.S;
	}
}
