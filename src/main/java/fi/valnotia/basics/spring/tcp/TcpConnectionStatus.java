/*
 * Immutable result of one TCP probe: "OK" or the failure message, whether the socket connected,
 * and the connect time in milliseconds, which is -1 when the connect failed.
 */
package fi.valnotia.basics.spring.tcp;

public class TcpConnectionStatus {
  private final String status;
  private final boolean isConnected;
  private final long connectTimeMs;

  public TcpConnectionStatus(String status, boolean isConnected, long connectTimeMs) {
    this.status = status;
    this.isConnected = isConnected;
    this.connectTimeMs = connectTimeMs;
  }

  public long getConnectTimeMs() {
    return connectTimeMs;
  }

  public String getStatus() {
    return status;
  }

  public boolean isConnected() {
    return isConnected;
  }
}
