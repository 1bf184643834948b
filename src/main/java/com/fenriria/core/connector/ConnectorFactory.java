/*
 * Plugs connectors into an Apache Commons Pool keyed pool: create builds and connects one per key,
 * so the pool only holds connectors whose connect succeeded.
 */
package com.fenriria.core.connector;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

public class ConnectorFactory extends BaseKeyedPooledObjectFactory<String, Connector> {
    @Override
    public Connector create(String key) throws Exception {
        Connector conn = new Connector(key);
        conn.connect();
        return conn;
    }

    @Override
    public PooledObject<Connector> wrap(Connector conn) {
        return new DefaultPooledObject<Connector>(conn);
    }

    @Override
    public void destroyObject(String key, PooledObject<Connector> conn) {
        conn.getObject().disConnect();
    }

    @Override
    public boolean validateObject(String key, PooledObject<Connector> conn) {
        // A connector passes validation only while its session is open; destroying it disposes the
        // connector.
        return conn.getObject().isConnected();
    }
}
