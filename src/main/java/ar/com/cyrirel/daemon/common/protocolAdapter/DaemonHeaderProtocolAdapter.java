/*
 * Protocol adapter that adds nothing to ProtocolAdapter beyond calling its constructor.
 */
package ar.com.cyrirel.daemon.common.protocolAdapter;

import ar.com.cyrirel.common.service.protocolAdapter.ProtocolAdapter;

public class DaemonHeaderProtocolAdapter extends ProtocolAdapter {
	
	public DaemonHeaderProtocolAdapter() {
		super();
	}

}
