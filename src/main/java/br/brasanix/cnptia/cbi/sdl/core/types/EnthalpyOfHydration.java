/*
 * Assigns each atom group a fixed hydration enthalpy: zero for hydrogen, slightly positive only
 * for aliphatic groups and negative for all the rest. enthalpy() reads the value, and nothing
 * changes it after construction.
 */
package br.brasanix.cnptia.cbi.sdl.core.types;

public enum EnthalpyOfHydration {
	
	HSOLV_HYDROGEN(0.000),
	HSOLV_ALIPHATIC(0.035),
	HSOLV_AROMATIC(-0.034),
	HSOLV_HYDROXYL(-0.719),
	HSOLV_AMIDE_AMINE(-0.552),
	HSOLV_CARBOXYL_CARBONYL_C(-1.785),
	HSOLV_CARBOXYL_CARBONYL_O(-0.160),
	HSOLV_SULFUR_THIOL(-0.086),
	HSOLV_CARBOXILATE(-3.950),
	HSOLV_AMMONIUM(-3.693),
	HSOLV_C_N_AROMATIC_HETCYCLES(-3.793);
	
	
	private double enthalpy;

	private EnthalpyOfHydration(double enthalpy) {
		this.enthalpy = enthalpy;
	}

	public double enthalpy() {
		return enthalpy;
	}

}
