package com.amazon.dcp.framework.iuc;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/** {@link URLConnection} that establishes its inner connection through a {@link ConnectionEstablisher} and logs each attempt */
class InstrumentedConnection extends ConnectionWrapper {

    /**
     * Constructor
     * 
     * @param anUrl - target URL
     * @param aConnectionEstablisher - {@link ConnectionEstablisher} bean
     * @param aLogger - {@link ConnectionLogger}
     * @throws IOException
     */
    public InstrumentedConnection(URL anUrl, ConnectionEstablisher aConnectionEstablisher,
                    final ConnectionLogger aLogger) throws IOException {
        super(anUrl);
        this.mConnectionEstablisher = aConnectionEstablisher;
        this.mLogger = aLogger;
        PrototypeBuilder initial = new PrototypeBuilder(this, anUrl);
        this.putInnerConnection(initial);
    }

    public void establishConnection(ConnectionPrototype aPrototype) {
        URLConnection connection = this.getInnerConnection();
        if ((connection != null) && (connection instanceof HttpURLConnection)) {
            HttpURLConnection http = (HttpURLConnection) connection;
            http.disconnect();
        }
        this.mLogger.logConnectionAttempt(aPrototype.getRequestMethod());
        this.putInnerConnection(this.mConnectionEstablisher.establish(aPrototype));
    }

    private final ConnectionLogger mLogger;
    private final ConnectionEstablisher mConnectionEstablisher;
}
