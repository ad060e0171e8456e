/*
 * Probes a host and port by opening and then closing a plain TCP socket. It times the connect and
 * turns any failure into a status message instead of throwing.
 */
package fi.valnotia.basics.spring.tcp;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TcpConnector {
  private final static Logger LOG = LoggerFactory.getLogger(TcpConnector.class);

  public TcpConnectionStatus getTcpConnectionStatus(String host, int port) {
    String status = "OK";
    boolean isConnected = false;
    long connectionTime = -1;

    long startTime = System.currentTimeMillis();

    try (Socket socket = new Socket()) {
      // Waits at most 20000 ms. An unresolvable host or a refused or timed-out connect throws into
      // the catch below.
      socket.connect(new InetSocketAddress(host, port), 20000);

      connectionTime = System.currentTimeMillis() - startTime;

      isConnected = socket.isConnected();
    } catch (Exception e) {
      LOG.warn("FAILED to connect via TCP to host: {}, port: {}", host, port, e);
      // The exception message may be null. isConnected stays false and the time stays -1.
      status = e.getMessage();
    }

    return new TcpConnectionStatus(status, isConnected, connectionTime);
  }
}
