// Stand-in for XSocket's UdpClientListener (library not served here): events of an XUdp socket.
package com.blanke.xsocket.udp.client.listener;

import com.blanke.xsocket.udp.client.XUdp;
import com.blanke.xsocket.udp.client.bean.UdpMsg;

public interface UdpClientListener {
    void onStarted(XUdp xUdp);

    void onStoped(XUdp xUdp);

    void onReceive(XUdp xUdp, UdpMsg udpMsg);

    void onError(XUdp xUdp, String msg, Exception e);

    /**
     * Never called in this stub, which has no way to send; the real XUdp calls it after sendMsg.
     */
    void onSended(XUdp xUdp, UdpMsg udpMsg);
}
