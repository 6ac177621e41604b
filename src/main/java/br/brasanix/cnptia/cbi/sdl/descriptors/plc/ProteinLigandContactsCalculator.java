/*
 * Builds contact descriptors for a structure in two passes over atoms whose alternate location is
 * blank. It first gives a class to each atom of each het group by building a bond graph per group.
 * It then pairs every amino-acid atom with each het atom, and after that pairs het atoms from
 * different groups. An aromatic contact is kept between 2.0 and 7.0 apart, and any other listed
 * class only between 2.0 and 3.8.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.plc;

import br.brasanix.cnptia.cbi.sdl.core.Bond;
import br.brasanix.cnptia.cbi.sdl.core.BondEdge;
import br.brasanix.cnptia.cbi.sdl.core.Chain;
import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Molecule;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.core.types.AtomClass;
import br.brasanix.cnptia.cbi.sdl.core.types.ContactClass;
import br.brasanix.cnptia.cbi.sdl.descriptors.calculators.DescriptorCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public
class ProteinLigandContactsCalculator implements DescriptorCalculator<ProteinLigandContact> {
	static
	final Logger logger = LogManager.getLogger(ProteinLigandContactsCalculator.class.getName());

	protected final static String FILE_EXTENSION = ".plc";

	public
	ProteinLigandContactsCalculator() throws FileNotFoundException, NullPointerException { }

	@Override
	public
	Descriptors<ProteinLigandContact> calculate(Structure structure, DescriptorProvider provider) throws IOException {
		// With no het groups the result is null, not an empty set, so callers must check for it.
		if (structure.getHetGroups().size() == 0)
			return null;

		List<IAtom> hetAtoms = classifyHeteroAtoms(structure);
		Descriptors<ProteinLigandContact> descriptors = new DescriptorsSet<>();

		for (Chain c : structure.getChains()) {
			for (IResidue r : c.getResidues()) {
				if (Utils.isAminoAcid(r.getName())) {
					for (IAtom a1 : r.getAtoms()) {
						if (a1.getAltLoc() != ' ')
							continue;

						for (IAtom a2 : hetAtoms) {
							if (a2.getAltLoc() != ' ')
								continue;

							double distance = Utils.euclideanDistance(a1.getCoords(), a2.getCoords());
							// This cheap test uses the widest (aromatic) window; the switch below
							// narrows the window for the other classes.
							if (distance < 2.0 || distance > 7.0)
								continue;

							// The protein atom is classified here and the class is stored on the
							// atom, so this call changes the structure's atoms.
							AtomClass atomClass = Utils.classifyAtom(a1);
							a1.setAtomClass(atomClass);
							int type1 = atomClass.ordinal(), type2;
							// Het atoms that were left without a class cannot form a contact class
							// and give no contact.
							if (a2.getAtomClass() == null) // HetAtom which was not classified
								continue;
							type2 = a2.getAtomClass().ordinal();

							ContactClass contactClass = ContactClass.getContactClass(type1, type2);
							ProteinLigandContact contact = null;

							// For example, a distance of 5.0 gives a contact only for AROMATIC,
							// while 3.0 gives one for any listed class. HYDROGEN_BOUNDS falls
							// through to default, which only breaks, and a class not listed here
							// gives no contact.
							switch (contactClass) {
								case AROMATIC:
									if (distance >= 2.0 && distance <= 7.0)
										contact = new ProteinLigandContact(a1, a2, distance, contactClass);
									break;

								case OTHER:
								case HYDROPHOBIC:
								case HYDROPHILIC:
								case DONOR_DORNOR:
								case ACCEPTOR_ACCEPTOR:
								case HYDROGEN_BOUNDS:
									if (distance >= 2.0 && distance <= 3.8)
										contact = new ProteinLigandContact(a1, a2, distance, contactClass);
								default:
									break;
							}

							if (contact != null)
								descriptors.add(contact);
						}
					}
				}
			}
		}

		for (int i = 0; i < hetAtoms.size(); i++) {
			IAtom a1 = hetAtoms.get(i);

			// Starting j at i+1 visits each unordered het pair once, and the residue test keeps
			// only pairs from different het groups.
			for (int j = i+1; j < hetAtoms.size(); j++) {
				IAtom a2 = hetAtoms.get(j);
				if (!a2.getResidue().equals(a1.getResidue())) {
					double distance = Utils.euclideanDistance(a1.getCoords(), a2.getCoords());
					if (distance >= 2.0 && distance <= 7.0) {
						if (a1.getAtomClass() == null || a2.getAtomClass() == null) // HetAtom which was not classified
							continue;

						ContactClass contactClass = ContactClass.getContactClass(a1.getAtomClass().ordinal(), a2.getAtomClass().ordinal());
						ProteinLigandContact contact = null;

						switch (contactClass) {
	    					case AROMATIC:
	    						if (distance >= 2.0 && distance <= 7.0)
	    							contact = new ProteinLigandContact(a1, a2, Utils.euclideanDistance(a1.getCoords(), a2.getCoords()), contactClass);
	    						break;
	    					
	    					case OTHER:
	    					case HYDROPHOBIC:
	    					case HYDROPHILIC:
	    					case DONOR_DORNOR:
	    					case ACCEPTOR_ACCEPTOR:
	    					case HYDROGEN_BOUNDS:
								if (distance >= 2.0 && distance <= 3.8)
	    							contact = new ProteinLigandContact(a1, a2, Utils.euclideanDistance(a1.getCoords(), a2.getCoords()), contactClass);
	    					default:
								break;
						}

						if (contact != null) {
							descriptors.add(contact);
						}
					}
				}
			}
		}

		return descriptors;
	}

	/**
	 * Builds one Molecule graph per het group. Atoms are the vertices and bonds inside the same
	 * residue are the edges, and bond ids restart at 0 for each group. Each bond is met from both
	 * of its ends, so findEdge stops it from being added twice. The graph is then handed to
	 * Utils.classifyHeteroAtoms.
	 */
	private
	List<IAtom> classifyHeteroAtoms(Structure structure) {
		List<IResidue> hetGroups = structure.getHetGroups();
		List<IAtom> classifiedAtoms = new ArrayList<>();

		for (int i = 0; i < hetGroups.size(); i++) {
			IResidue het = hetGroups.get(i);
			Molecule molecule = new Molecule();
			int bondId = 0;

			for (IAtom hetAtm : het.getAtoms()) {
				molecule.addVertex(hetAtm);

				for (Bond bond : hetAtm.getBonds()) {
					IAtom other = bond.getOther(hetAtm);

					if (other.getResidue().equals(hetAtm.getResidue())) {
						molecule.addVertex(other);

						if (molecule.findEdge(hetAtm, other) == null)
							molecule.addEdge(new BondEdge(bondId++, hetAtm, other, bond.getLength(), null), hetAtm, other);
					}
				}
			}

			Utils.classifyHeteroAtoms(molecule);
			// The molecule's vertices are returned in place of het.getAtoms(), so the list holds
			// the same atoms the classifier worked on.
			classifiedAtoms.addAll(molecule.getVertices());
		}

		return classifiedAtoms;
	}
}
