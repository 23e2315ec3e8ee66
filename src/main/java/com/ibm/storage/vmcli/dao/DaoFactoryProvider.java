/*
 * Supplies the single DAO factory, whatever database kind is asked for.
 */
package com.ibm.storage.vmcli.dao;

/**
 * Gives the DaoFactory of a database kind; Derby is the only one.
 */
public final class DaoFactoryProvider {

	public enum Daos {
		DERBY
	}

	/**
	 * Created when the class loads, so getInstance needs no locking.
	 */
	private static final DaoFactoryProvider INSTANCE = new DaoFactoryProvider();
	private final DaoFactory mDerbyFactory = new DaoFactory();

	private DaoFactoryProvider() {
	}

	public static DaoFactoryProvider getInstance() {
		return INSTANCE;
	}

	/**
	 * The argument is not read; every call returns the same factory instance.
	 */
	public DaoFactory getDaoFactory(final Daos dao) {
		return mDerbyFactory;
	}
}
