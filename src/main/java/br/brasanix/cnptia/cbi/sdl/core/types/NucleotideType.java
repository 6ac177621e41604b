package br.brasanix.cnptia.cbi.sdl.core.types;

public enum NucleotideType implements ResidueType {
	
	A("A",'A', 524.7),
	C("C",'C', 485.1),
	G("G",'G', 517.1),
	I("I",'I', -1.0),
	T("T",'T', 479.6),
	U("U",'U', 476.1),
	DA("DA",'A', 524.7),
	DC("DC",'C', 485.1),
	DG("DG",'G', 517.1),
	DI("DI",'I', -1.0),
	DT("DT",'T', 479.6),
	DU("DU",'U', 476.1);
	
	
	private String name;
	private char code;
	private double maxAcc;

	private NucleotideType(String name, char code, double maxAcc) {
		this.name = name;
		this.maxAcc = maxAcc;
		this.code = code;
	}
	@Override
	public String getName() {
		return name;
	}
	@Override
	public char getOneLetterName() {
		return code;
	}
	@Override
	public double getMaxAccessibility() {
		return maxAcc;
	}

	/**
	 * Exact, case-sensitive match on a name such as "DA"; returns null when nothing matches.
	 */
	public static NucleotideType getByName(String name) {
		for (NucleotideType n : NucleotideType.values()) {
			if (n.getName().equals(name)) {
				return n;
			}
		}
		return null;
	} 

	
	
}
