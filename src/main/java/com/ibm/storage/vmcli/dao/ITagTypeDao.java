/*
 * Declares how the tag types used to label backend output lines are found by id or by name and
 * inserted, failing with VmcliDBException.
 */
package com.ibm.storage.vmcli.dao;

import com.ibm.storage.vmcli.data.TagType;
import com.ibm.storage.vmcli.exceptions.VmcliDBException;

/**
 * Access to the tag types of the backend output.
 */
public interface ITagTypeDao {

	/**
	 * Returns the tag type stored under that generated id.
	 */
	TagType findTagType(long id) throws VmcliDBException;

	/**
	 * @return the tag type, <code>null</code> if none.
	 */
	TagType findTagType(String name) throws VmcliDBException;

	/**
	 * @return the stored tag type with its generated id.
	 */
	TagType insertTagType(TagType tt) throws VmcliDBException;
}
