/*
 * Enumerates two structural contexts, each paired with the lowercase label that getStructuralType
 * returns.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.types;

public enum StructuralType {

	ISOLATION("isolation"),
	COMPLEX_INTERFACE("complex-interface");
	
	String name;

	private StructuralType(String name) {
		this.name = name;
	}
	
	public String getStructuralType() {
		return name;
	}
}
