/*
 * Looks up tag types by id or by name through one helper, find. find binds a single parameter with
 * setObject and builds a TagType from the first row. New names are inserted and their generated id
 * is read back.
 */
package com.ibm.storage.vmcli.dao;

import com.ibm.storage.vmcli.data.TagType;
import com.ibm.storage.vmcli.exceptions.VmcliDBException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Reads and writes rows of vmcli.tag_types: the tags of backend output lines (PARAM, CHILD, ...)
 * without their '#'. Names are unique (TAG_TYPE_UK).
 */
public class DerbyTagTypeDao extends DerbyDao implements ITagTypeDao {

	public DerbyTagTypeDao(final Connection con) {
		super(con);
	}

	/**
	 * @return the tag type of that id, <code>null</code> if there is none.
	 */
	@Override
	public TagType findTagType(final long id) throws VmcliDBException {
		mLog.debug("find TagType by ID: " + id);
		// The long id is boxed and bound through setObject.
		return find("SELECT tag_type_id, tag_type_name FROM vmcli.tag_types WHERE tag_type_id=?", id);
	}

	/**
	 * @return the tag type of that name, <code>null</code> if there is none.
	 */
	@Override
	public TagType findTagType(final String name) throws VmcliDBException {
		mLog.debug("find TagType by name: " + name);
		return find("SELECT tag_type_id, tag_type_name FROM vmcli.tag_types WHERE tag_type_name=?", name);
	}

	/**
	 * @return a new TagType carrying the generated id.
	 */
	@Override
	public TagType insertTagType(final TagType tt) throws VmcliDBException {
		mLog.debug("inserting TagType: " + tt.getName());
		try {
			PreparedStatement ps = con.prepareStatement("INSERT INTO vmcli.tag_types (tag_type_name) VALUES (?)",
					Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, tt.getName());
			// Returns a new object rather than tt, so the caller's argument keeps its old id. A
			// name that is already present violates TAG_TYPE_UK and surfaces as VmcliDBException.
			return new TagType(executeInsert(ps), tt.getName());
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
	}

	private TagType find(final String sql, final Object param) throws VmcliDBException {
		TagType tt = null;
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setObject(1, param);
			ResultSet rs = ps.executeQuery();
			// Both lookups match a unique column, so reading only the first row loses nothing.
			if (rs.next()) {
				tt = new TagType(rs.getLong(1), rs.getString(2));
			}
			ps.close();
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
		return tt;
	}
}
