/*
 * Collects the "key:value" parts describing one VM, one setter per key. isComplete reports whether
 * the required parts have arrived. getInfileLine joins whatever is set into one blank-separated
 * object list line. The value getters strip the key from the instance uuid and the VM name.
 */
package com.ibm.storage.vmcli.data;

/**
 * One VM of an attach run, gathered from its output to build the object list line of an offload
 * task. Each field holds the whole "key:value" text as FunctionBackup passes it, e.g.
 * "vmname:web01" or "vmuuid:42".
 */
public class VMObjectEntry {

	private String vmInstanceUUID;

	private String vmnameString;

	private String snapName;

	private String sourceEsxHost;

	private String sourceDataCenter;

	private String vmUuid;

	private String vmFolder;

	private String vmresourcepoolpath;

	private String vmvapppath;

	public VMObjectEntry() {}

	/**
	 * @param vmInstanceUUID e.g. "vminstanceid:5003-..."
	 */
	public void setVmInstanceUUID(String vmInstanceUUID) {
		this.vmInstanceUUID = vmInstanceUUID;
	}

	/**
	 * @return the instance uuid without its key, null if unset
	 */
	public String getVmInstanceUUIDValue() {
		return valueOf(vmInstanceUUID);
	}

	/**
	 * @param vmnameString e.g. "vmname:web01"
	 */
	public void setVmnameString(String vmnameString) {
		this.vmnameString = vmnameString;
	}

	/**
	 * @return the VM name without its key, null if unset
	 */
	public String getVmNameValue() {
		return valueOf(vmnameString);
	}

	public void setSnapName(String snapName) {
		this.snapName = snapName;
	}

	public void setSourceEsxHost(String sourceEsxHost) {
		this.sourceEsxHost = sourceEsxHost;
	}

	public void setSourceDataCenter(String sourceDataCenter) {
		this.sourceDataCenter = sourceDataCenter;
	}

	/**
	 * @return the whole "sourcedatacenter:..." text
	 */
	public String getSourceDataCenter() {
		return sourceDataCenter;
	}

	public void setVmUuid(String vmUuid) {
		this.vmUuid = vmUuid;
	}

	/**
	 * @return the whole "vmuuid:..." text, the key of IRunDetailDao.findVMRunDetailsByBackupId
	 */
	public String getVmUuid() {
		return vmUuid;
	}

	/**
	 * @return true when name, instance uuid, vm uuid, snapshot, source host and datacenter are set
	 */
	public boolean isComplete() {
		// vmFolder, vmresourcepoolpath and vmvapppath are not required, so an entry without them
		// still counts as complete.
		return vmnameString != null && vmInstanceUUID != null && vmUuid != null && snapName != null
				&& sourceEsxHost != null && sourceDataCenter != null;
	}

	public void setVmFolder(String vmFolder) {
		this.vmFolder = vmFolder;
	}

	public void setVmresourcepoolpath(String vmresourcepoolpath) {
		this.vmresourcepoolpath = vmresourcepoolpath;
	}

	public void setVmvapppath(String vmvapppath) {
		this.vmvapppath = vmvapppath;
	}

	/**
	 * @return the object list line, the set fields joined by blanks with the VM name first, e.g.
	 *         "vmname:web01 vminstanceid:5003 vmsnapname:s1 sourceesxhost:esx1 sourcedatacenter:DC1
	 *         vmuuid:42 vmfolder:/DC1/vm"
	 */
	public String getInfileLine() {
		StringBuilder sb = new StringBuilder();
		// The array fixes the output order; unset parts are skipped rather than leaving gaps.
		for (String s : new String[] { vmnameString, vmInstanceUUID, snapName, sourceEsxHost, sourceDataCenter, vmUuid,
				vmFolder, vmresourcepoolpath, vmvapppath }) {
			if (s != null) {
				// A blank is put only between parts, so the line never starts with one. Each part
				// is trimmed, so " vmname:web01 " adds "vmname:web01". With nothing set, the
				// result is "".
				sb.append(sb.length() > 0 ? " " : "").append(s.trim());
			}
		}
		return sb.toString();
	}

	private static String valueOf(String keyValue) {
		// Everything after the first colon is returned: "vmname:web01" gives "web01" and
		// "vmfolder:/a:b" gives "/a:b". Text without a colon comes back whole, because indexOf
		// returns -1 and the substring starts at 0.
		return keyValue == null ? null : keyValue.substring(keyValue.indexOf(':') + 1);
	}
}
