/*
 * Lets the store's connection factory be used wherever the ConnectionFactory interface is
 * expected, without adding any behaviour.
 */
package com.calmezo.io.datastore.impl.valnorel;

import com.calmezo.io.spi.ConnectionFactory;
import com.welrelor.freedom.element.StoreConnectionFactory;

public class ConnectionFactoryImpl extends StoreConnectionFactory
		implements ConnectionFactory {
}
