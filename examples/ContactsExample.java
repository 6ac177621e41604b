import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import br.brasanix.cnptia.cbi.sdl.core.PDBIO;
import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.contacts.Contact;
import br.brasanix.cnptia.cbi.sdl.descriptors.contacts.ContactsCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles.ContactsFlatFileDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles.FlatFileDescriptorProvider;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;
import br.brasanix.cnptia.cbi.sdl.descriptors.unusedcontacts.UnusedContactsCalculator;

/**
 * Reads a PDB file, computes its atom contacts, saves them as a flat file and reads them back.
 * Usage: java ContactsExample <pdb file> <output directory>
 */
public class ContactsExample {

	public static void main(String[] args) throws Exception {
		Structure structure = PDBIO.read(new File(args[0]), 0);
		new File(args[1]).mkdirs();

		// the maximum-contacts table shipped in the jar, copied to a file that the provider reads
		File maxContacts = new File(args[1], "maxcontacts.txt");
		try (InputStream in = UnusedContactsCalculator.class.getResourceAsStream("maxcontacts.txt")) {
			Files.copy(in, maxContacts.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		FlatFileDescriptorProvider provider = new FlatFileDescriptorProvider(args[1], args[1], maxContacts.getPath());
		provider.addDescriptorDataSource(new ContactsFlatFileDataSource(args[1]));

		Descriptors<Contact> contacts = new ContactsCalculator().calculate(structure, provider);
		provider.save(contacts, Contact.class, false);
		Descriptors<Contact> read = provider.load(structure, Contact.class);
		System.out.printf("%s: %d contacts saved, %d read back%n", structure.getPdbId(), contacts.size(), read.size());
	}
}
