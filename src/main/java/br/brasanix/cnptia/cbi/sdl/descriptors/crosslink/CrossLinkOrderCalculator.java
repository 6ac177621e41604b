/*
 * Computes one CrossLinkOrder per amino-acid residue from Contact descriptors loaded through a
 * DescriptorProvider. calculateCLO first indexes each contact under both of its residues. Then,
 * for every radius and segment length, it collects the sequence numbers of non-interface partner
 * residues that are far enough apart in sequence and have an atom within the radius of the
 * residue's CA, LHA or CB. countCLO reduces each sorted set to a count of groups. Results are
 * stored three per radius/segment pair.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.crosslink;

import br.brasanix.cnptia.cbi.sdl.core.IAtom;
import br.brasanix.cnptia.cbi.sdl.core.IResidue;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.calculators.DescriptorCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.contacts.Contact;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.DescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.DescriptorsSet;
import br.brasanix.cnptia.cbi.sdl.utils.Utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CrossLinkOrderCalculator implements DescriptorCalculator<CrossLinkOrder> {

	static final Logger logger = LogManager.getLogger(CrossLinkOrderCalculator.class.getName());
	/**
	 * Defaults give one segment length (30) and one radius (8.5), which is three values per
	 * residue.
	 */
	private static final int[] SEG_LENGTHS = {30};
	private static final double[] RADIUS_SIZES = {8.5};
	
	private int[] segments;
	private double[] radius;
	
	public CrossLinkOrderCalculator(){
		this (SEG_LENGTHS);
	}
	
	public CrossLinkOrderCalculator(int[] lengths){
		this(lengths, RADIUS_SIZES);
	}
	
	public CrossLinkOrderCalculator(double[] radius) {
		this(SEG_LENGTHS, radius);
	}

	/**
	 * Both arrays are kept as given and sorted in place during calculation, so the caller's arrays
	 * get reordered.
	 */
	public CrossLinkOrderCalculator(int[] lengths, double[] radius) {
		this.segments = lengths;
		this.radius = radius;
	}

	@Override
	public Descriptors<CrossLinkOrder> calculate(Structure structure, DescriptorProvider provider) throws IOException {
		Descriptors<Contact> contacts = null;
		try{
			contacts = provider.load(structure, Contact.class);
		} catch (Exception e) {
			// Any loading failure is rethrown as an IOException naming the structure's PDB id.
			throw new IOException("Can't load contacts when calculating Cross Link Order for: " + structure.getPdbId(), e);
		}
		Descriptors<CrossLinkOrder> descriptors = calculateCLO(contacts);
		return descriptors;
	}
	
	private Descriptors<CrossLinkOrder> calculateCLO(Descriptors<Contact> contacts) {
		//mapeia residuos e seus respectivos contatos 
		Map<IResidue,Set<Contact>> map = new HashMap<IResidue,Set<Contact>>();
		// Each contact goes into the sets of both its residues, so a residue's set holds every
		// contact it takes part in. A contact within one residue is stored once, because the
		// HashSet ignores the second add.
		for(Contact c : contacts){
			Set<Contact> set = map.get(c.getAtom1().getResidue());
			if(set == null){
				set = new HashSet<Contact>();
				map.put(c.getAtom1().getResidue(),set);
			}
			
			set.add(c);
			
			set = map.get(c.getAtom2().getResidue());
			if(set == null){
				set = new HashSet<Contact>();
				map.put(c.getAtom2().getResidue(),set);
			}
			
			set.add(c);
		}
		
		// The contact count is only a size hint; the set ends up with one descriptor per
		// amino-acid residue.
		Descriptors<CrossLinkOrder> descriptors = new DescriptorsSet<CrossLinkOrder>(contacts.size());
		
		// para cada residuo
		int offset = 0;
		for (IResidue residue : map.keySet()) {
			// Residues that are not amino acids get no descriptor.
			if(Utils.isAminoAcid(residue.getName())) {
				IAtom ca=null, lha=null, cb=null;
				ca = residue.getAtom("CA");
				cb = residue.getAtom("CB");
				lha = Utils.getLHA(residue);
					
				// Missing atoms are only logged. For a missing atom, the matching set stays empty
				// and its slot ends up 0. Glycine has no CB, so it is not warned about.
				if (ca == null)
					logger.warn("Can't find CA atom in " + residue.toString());
				if (cb == null && !residue.getName().equals("GLY"))
					logger.warn("Can't find CB atom in " + residue.toString());
				if (lha == null)
					logger.warn("Can't find LHA atom in " + residue.toString());
				
				// One slot per radius × segment × three atoms. Sorting puts slots in ascending
				// radius and segment order.
				int[] cloVals = new int[this.radius.length * this.segments.length * 3];
				Arrays.fill(cloVals, 0);
				Arrays.sort(this.radius);
				Arrays.sort(this.segments);
				
				// offset is the stride between radius blocks. For example, with 4 segments, radius
				// i=1 and segment j=2 put CA at 1*12 + 2*3 = 18, LHA at 19 and CB at 20.
				offset = 3 * this.segments.length;
				for (int i=0; i < this.radius.length; i++)
					for (int j=0; j < this.segments.length; j++) {
					
						Set<Integer> seqConCA = new TreeSet<Integer>(); // conjunto  atomos de CA em contato por L=ri
						Set<Integer> seqConLHA = new TreeSet<Integer>(); // conjunto  atomos de LHA em contato por L=ri
						Set<Integer> seqConCB = new TreeSet<Integer>(); // conjunto  atomos de CB em contato por L=ri

						// coleta sequencias em contato
						for (Contact c: map.get(residue)) {
							// The partner is the residue on whichever side of the contact is not
							// this residue.
							IResidue other = c.getAtom1().getResidue().equals(residue) ? c.getAtom2().getResidue() : c.getAtom1().getResidue();
							//calcula clo apenas de contatos que nao sao ifr e que respeitam a condicao de 
							//sequencia maior que L (para residuos do mesmo cadeia)
							if(!c.isIFR() && (Math.abs(other.getNumber() - residue.getNumber()) > segments[j])) { 
						
								// The inner loop stops at the first partner atom within the
								// radius. A partner seen through several contacts is checked
								// again, but the TreeSet keeps its number only once.
								if (ca!=null){
									for(IAtom a:other.getAtoms()){
										if(Utils.euclideanDistance(ca.getCoords(),a.getCoords()) <= this.radius[i]){
											seqConCA.add(other.getNumber());
											break;
										}
									}
								}
							
								if (lha!=null){
									for(IAtom a:other.getAtoms()){
										if(Utils.euclideanDistance(lha.getCoords(),a.getCoords()) <= this.radius[i]){
											seqConLHA.add(other.getNumber());
											break;
										}
									}
								}
							
								if (cb!=null){
									for(IAtom a:other.getAtoms()){
										if(Utils.euclideanDistance(cb.getCoords(),a.getCoords()) <= this.radius[i]){
											seqConCB.add(other.getNumber());
											break;
										}
									}
								}
							}
						}
					
						cloVals[(i * offset) + (j * 3)]     = countCLO(seqConCA, this.segments[j]);
						cloVals[(i * offset) + (j * 3) + 1] = countCLO(seqConLHA, this.segments[j]);
						cloVals[(i * offset) + (j * 3) + 2] = countCLO(seqConCB, this.segments[j]);
					}
				
				CrossLinkOrder clo = new CrossLinkOrder(residue);
				clo.setCrossLinkOrders(cloVals);
				descriptors.add(clo);
			}
		}
		return descriptors;
	}

	/**
	 * A non-empty set starts at 1, and each gap larger than segLength between consecutive numbers
	 * adds one. For example, {10, 20, 60, 65} with segLength 30 gives 2, since only 20→60 exceeds
	 * 30. An empty set gives 0.
	 */
	private Integer countCLO(Set<Integer> seqCon, int segLength) {
		Integer clo = 0;
		//se o conjunto é vazio, segue adiante
		if(seqCon.size() > 0) {
			clo++;
			//Varre-se o set de inteiros com tamanho ordenado do menor para maior todas as vezes
			Iterator<Integer> iter = seqCon.iterator();
			Integer prev = iter.next();
			while (iter.hasNext()) {
				Integer next = iter.next();
				if(Math.abs(next-prev) > segLength) clo++;
				prev = next;
			}
		}
		return clo;
	}
}
