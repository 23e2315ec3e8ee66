/*
 * Empty base class with only a public no-argument constructor.
 */
package com.ibm.storage.vmcli.data;

/**
 * Common superclass of the vmcli data objects.
 */
public class VmcliData {

	public VmcliData() {}
}
