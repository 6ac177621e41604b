package br.brasanix.cnptia.cbi.sdl.descriptors.air;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import br.brasanix.cnptia.cbi.sdl.TestData;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles.AtomASAFlatFileDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles.FlatFileDescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.StructureDataDescriptorTypes;

/**
 * AtomASACalculator with the NACCESS and SURFV stand-ins (stubs/naccess, both hand on to Debian's
 * freesasa), alone and together with NSC, and AirCalculator on that result.
 */
public class AtomASAProgramsTest {

	static final String STUBS = "stubs/naccess/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static AtomASACalculator allMethods() throws Exception {
		return new AtomASACalculator(STUBS + "surfv", STUBS + "naccess", STUBS + "surfv.radii", STUBS + "vdw.radii", true);
	}

	private static double[] totals(Descriptors<AtomASA> asas) {
		double[] total = new double[asas.getElement().getAsas().length];
		for (AtomASA asa : asas)
			for (int i = 0; i < total.length; i++)
				total[i] += asa.getAsas()[i];
		return total;
	}

	@Test
	public void eachProgramAloneOnUbiquitin() throws Exception {
		Structure structure = TestData.ubiquitin();
		Descriptors<AtomASA> surfv = new AtomASACalculator(STUBS + "surfv", STUBS + "surfv.radii", AtomASACalculator.SURFV).calculate(structure, null);
		Descriptors<AtomASA> naccess = new AtomASACalculator(STUBS + "naccess", STUBS + "vdw.radii", AtomASACalculator.NACCESS).calculate(structure, null);
		// ligands kept: the waters stay out of the complex that the program is given, as out of the chain
		Descriptors<AtomASA> ligands = new AtomASACalculator(null, STUBS + "naccess", null, STUBS + "vdw.radii", AtomASACalculator.DEFAULT_TESSELATION_LEVEL,
				AtomASACalculator.DEFAULT_PROBE_SPHERE_RADIUS, null, false, false).calculate(structure, null);

		assertEquals(602, surfv.size());
		assertEquals(602, naccess.size());
		// one chain: complex and isolated chain are the same; freesasa with NACCESS radii gives 4782
		for (double[] total : new double[][] { totals(surfv), totals(naccess), totals(ligands) }) {
			assertEquals(2, total.length);
			assertEquals(total[0], total[1], 1e-9);
			assertEquals(4782, total[0], 50);
		}
	}

	@Test
	public void threeMethodsAgreeOnTwoChains() throws Exception {
		Descriptors<AtomASA> asas = allMethods().calculate(TestData.twoChains(tmp.newFolder()), null);
		double[] total = totals(asas);

		assertEquals(3183, asas.size());
		// SURFV, NACCESS, NSC: complex then isolated chain; the interface is buried in the complex
		assertEquals(6, total.length);
		for (int m = 0; m < 3; m++) {
			assertTrue(total[2 * m] + 2000 < total[2 * m + 1]);
			assertEquals(1, total[2 * m] / total[2], 0.06);
			assertEquals(1, total[2 * m + 1] / total[3], 0.06);
		}
		// SURFV (read by order) and NACCESS (read by serial) land on the same atoms
		for (AtomASA asa : asas)
			assertEquals(asa.getAsas()[0], asa.getAsas()[2], 10);
	}

	@Test
	public void airForEachMethod() throws Exception {
		Structure structure = TestData.ubiquitin();
		FlatFileDescriptorProvider provider = TestData.provider(tmp.getRoot(), new AtomASAFlatFileDataSource(tmp.getRoot().getPath()));
		Descriptors<AtomASA> asas = allMethods().calculate(structure, null);
		provider.save(asas, AtomASA.class, false);

		Descriptors<Air> airs = new AirCalculator().calculate(structure, provider);
		assertEquals(76, airs.size());
		for (Air air : airs) {
			assertEquals(3, air.getAccRelative().length);
			assertEquals(air.getAccRelative()[1], air.getAccRelative()[2], 0.15);
		}
		assertArrayEquals(totals(asas), (double[]) airs.getStructureDescriptor().getDescriptor(StructureDataDescriptorTypes.TOTAL_ASA), 1e-2);
	}
}
