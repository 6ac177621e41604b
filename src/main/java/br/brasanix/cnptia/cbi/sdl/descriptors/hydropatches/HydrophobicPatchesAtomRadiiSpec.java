package br.brasanix.cnptia.cbi.sdl.descriptors.hydropatches;

import br.brasanix.cnptia.cbi.sdl.asa.AtomRadiiSpec;
import br.brasanix.cnptia.cbi.sdl.asa.FileAtomRadiiSpec;
import br.brasanix.cnptia.cbi.sdl.core.IAtom;

import java.io.File;
import java.io.IOException;

/**
 * A {@link AtomRadiiSpec} implementation for {@link HydrophobicPatchCalculator}.
 * Takes the atom's radii from another spec (or from a file) and adds the probe radius.
 *
 */
public class HydrophobicPatchesAtomRadiiSpec implements AtomRadiiSpec
{
	private AtomRadiiSpec spec;

	private double probeRadius;
	private double shellRadius;

	public HydrophobicPatchesAtomRadiiSpec(File file, double probeRadius, double shellRadius) throws IOException
	{
		// The file is read here, so a read failure surfaces as an IOException from the
		// constructor.
		this.spec = new FileAtomRadiiSpec(file);
		this.probeRadius = probeRadius;
		this.shellRadius = shellRadius;
	}

	public HydrophobicPatchesAtomRadiiSpec(AtomRadiiSpec radiiSpec, double probeRadius, double shellRadius)
	{
		this.spec = radiiSpec;
		this.probeRadius = probeRadius;
		this.shellRadius = shellRadius;
	}

	/**
	 * Base radius plus probe radius. For example, 1.7 plus 1.4 gives 3.1.
	 */
	public double getRadius(IAtom atom)
	{
		double radii = spec.getRadius(atom);
		radii += probeRadius;
		return radii;
	}
}
