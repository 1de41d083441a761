// Stand-in for XSocket's UdpMsg (library not served here): one received datagram.
package com.blanke.xsocket.udp.client.bean;

import java.nio.charset.Charset;

public class UdpMsg {
    private final byte[] sourceData;

    public UdpMsg(byte[] sourceData) {
        this.sourceData = sourceData;
    }

    /**
     * The datagram's bytes read as UTF-8 text, unchanged.
     */
    public String getSourceDataString() {
        return new String(sourceData, Charset.forName("UTF-8"));
    }
}
