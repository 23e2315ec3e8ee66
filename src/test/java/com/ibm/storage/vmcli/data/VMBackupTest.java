/*
 * Checks that the VM size summed from disk sizes reads a decimal comma the same way whether the
 * default locale is English or German. The default locale is restored afterwards so later tests
 * are not affected.
 */
package com.ibm.storage.vmcli.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class VMBackupTest {

	@Test
	void vmSizeReadsADecimalCommaUnderAnyDefaultLocale() {
		Locale saved = Locale.getDefault();
		try {
			for (Locale l : new Locale[] { Locale.ENGLISH, Locale.GERMAN }) {
				Locale.setDefault(l);
				VMBackup vm = new VMBackup();
				for (String size : new String[] { "1,5 GB", "2 GB" }) {
					VMDisks disk = new VMDisks(1, 2000);
					disk.setDiskSize(size);
					vm.addDisks(disk);
				}
				// 1,5 GB plus 2 GB is 3.5 GB, and 3.5 × 1024 × 1024 gives 3670016.
				assertEquals("3670016", vm.getVMSize(), l.toString());
			}
		} finally {
			Locale.setDefault(saved);
		}
	}
}
