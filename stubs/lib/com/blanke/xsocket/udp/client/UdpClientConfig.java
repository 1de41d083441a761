// Stand-in for XSocket's UdpClientConfig (library not served here): the local port an XUdp
// socket binds to (0 = any free port).
package com.blanke.xsocket.udp.client;

public class UdpClientConfig {
    final int localPort;

    private UdpClientConfig(int localPort) {
        this.localPort = localPort;
    }

    public static class Builder {
        private int localPort;

        public Builder setLocalPort(int localPort) {
            this.localPort = localPort;
            return this;
        }

        public UdpClientConfig create() {
            return new UdpClientConfig(localPort);
        }
    }
}
