/*
 * For each amino-acid residue with loaded contact data, this class subtracts that residue's
 * internal contact counts from the maximum-contact row for its amino acid type. It does this per
 * contact type, clamps results at zero, and emits an UnusedContacts descriptor. The maximum table
 * and the ResidueContacts both come from the provider; failures there are logged and rethrown.
 * Updating can be turned on, and applies only when the structure's resolution is at most 2.00. In
 * that case each count above the table is collected as a MaximumContact, keeping the largest per
 * pair. The collected records are handed to the provider once all chains are done.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.unusedcontacts;

import br.brasanix.cnptia.cbi.sdl.core.Chain;
import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.core.types.AminoAcidType;
import br.brasanix.cnptia.cbi.sdl.core.types.ContactType;
import br.brasanix.cnptia.cbi.sdl.descriptors.calculators.DescriptorCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.contacts.ResidueContacts;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UnusedContactsCalculator implements DescriptorCalculator<UnusedContacts> {

	static final transient Logger logger = LogManager.getLogger(UnusedContactsCalculator.class.getName());
	
	/**
	 * Inclusive upper bound on resolution for a structure to feed updates into the maximum table.
	 */
	private static final float MINIMUM_RESOLUTION = 2.00f;
	private boolean updateMaxConFile;
	
	/**
	 * @param updateMaxConFile When true, the maximum contacts file will be updated according to each valid structure processed.
	 * A valid structure has a resolution equal or lower than 2.00Å.
	 */
	public UnusedContactsCalculator(boolean updateMaxConFile) {
		this.updateMaxConFile = updateMaxConFile; 
	}
	
	@Override
	public Descriptors<UnusedContacts> calculate(Structure structure, DescriptorProvider provider) throws Exception {
		int[][] maxContacts; 
		
		try {
			maxContacts = provider.getMaximumContacts();
		} catch (Exception e) {
			logger.error("Can't read maximum contacts.", e);
			throw e;
		}
		
		Descriptors<ResidueContacts> contacts;
		
		try {
			contacts = provider.load(structure, ResidueContacts.class);
		} catch (Exception e) {
			logger.error("Can't load contacts for " + structure.getPdbId(), e);
			throw e;
		}
		
		// For example, with updating on, a resolution of 1.8 or exactly 2.00 enables updates,
		// while 2.5 does not.
		final boolean update = updateMaxConFile && (structure.getResolution() <= UnusedContactsCalculator.MINIMUM_RESOLUTION);
		Map<String, MaximumContact> maxConUpdateList = null;
		
		if (update) {
			maxConUpdateList = new HashMap<String, MaximumContact>(20);
		}

		// Indexes contacts by residue so each residue in the chain loop is found directly. This
		// relies on IResidue equality and hashing; if two entries share a residue, the later one
		// wins.
		Map<IResidue, ResidueContacts> numberOfContactsPerResidue = new HashMap<>();
		
		for (ResidueContacts con : contacts) {
			numberOfContactsPerResidue.put(con.getResidue(), con);
		}
		
		Descriptors<UnusedContacts> descriptors = new DescriptorsSet<>();
		
		for (Chain chain : structure.getChains()) {
			for (IResidue residue : chain.getResidues()) {
				if (Utils.isAminoAcid(residue.getName())) {
					ResidueContacts contact = numberOfContactsPerResidue.get(residue);
					// Residues without contact data get no descriptor at all.
					if (contact != null) {
						AminoAcidType aaType = AminoAcidType.getByName(residue.getName());
						
						if (aaType == null) {
							logger.warn("Can't find Amino Acid type with name: " + residue.getName() + " for " + structure.getPdbId());
							continue;
						}

						int[] unusedContacts = new int[14];
						int[] numberOfContacts = contact.getNumberOfInternalContacts();
						
						for (int i = 0; i < 14; i++) {
							// The maxContacts row is picked by amino acid ordinal and needs 14
							// columns. For example, a maximum of 5 with 7 observed contacts gives
							// -2. That result is stored as 0 and, when updating, 7 becomes a
							// candidate new maximum.
							unusedContacts[i] = maxContacts[aaType.ordinal()][i] - numberOfContacts[i];
							
							if (unusedContacts[i] < 0) {
								unusedContacts[i] = 0;
								
								if (update) {
									addToUpdateList(maxConUpdateList, residue, aaType, i, numberOfContacts[i]);
								}
							}
						}
						
						UnusedContacts uncon = new UnusedContacts(residue);
						uncon.setUnusedContacts(unusedContacts);
						
						descriptors.add(uncon);
					}
				}
			}
		}
		
		// The provider is called once per structure, even when no count exceeded the table and the
		// map is empty.
		if (update) {
			provider.updateMaximumContacts(maxConUpdateList);
		}
		
		return descriptors;
	}

	/**
	 * Keys on the amino acid name plus contact type name, so each pair has one record. A new
	 * record starts at count 0, so the first positive value replaces it. Because the test is
	 * strictly greater, the first residue is kept on ties.
	 */
	private void addToUpdateList(Map<String, MaximumContact> maxConUpdateList, IResidue residue, AminoAcidType aaType, int ctype, int newValue) {
		ContactType type = ContactType.values()[ctype];
		String pair = aaType.getName() + "-" + type.name();
		
		MaximumContact obj = maxConUpdateList.get(pair);
		
		if (obj == null) {
			obj = new MaximumContact(aaType, type);
			maxConUpdateList.put(pair, obj);
		}
		
		if (newValue > obj.getNumberOfContacts()) {
			obj.setNumberOfContacts(residue, newValue);
		}
	}

	@SuppressWarnings("unused")
	private static boolean hasDoubleOccupancyAtoms(Structure structure) {
		IAtom[] atoms = structure.getAtoms(false, true);
		
		for (IAtom atm : atoms) {
			if (Utils.isAminoAcid(atm.getName())) { //Ignoring hetero-compounds
				if (atm.getOccupancy() < 1.00) {
					return true;
				}
			}
		}

		return false;
	}
}
