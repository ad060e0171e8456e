/*
 * Exposes the TCP probe as GET /tcp with host and port query parameters and returns the
 * TcpConnectionStatus as the response body.
 */
package fi.valnotia.basics.spring.tcp;

import fi.valnotia.basics.spring.http.MessageType;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class TcpTestController {

  private final TcpConnector tcpConnector;

  @Autowired
  public TcpTestController(TcpConnector tcpConnector) {
    this.tcpConnector = tcpConnector;
  }

  @Operation(summary = "Test TCP connection to given host and port")
  @ApiResponses(value = {
    @ApiResponse(responseCode = "200", description = "TCP connection test status"),
    @ApiResponse(responseCode = "400", description = "Invalid request parameters", content = @Content)
  })
  @GetMapping(value = "/tcp")
  @MessageType("TcpTest")
  public TcpConnectionStatus tcpTest(@RequestParam String host, @RequestParam int port) {
    // A failed connection still returns normally, with the failure text in the status field.
    // Spring rejects a missing or non-numeric parameter before this method runs.
    return tcpConnector.getTcpConnectionStatus(host, port);
  }
}
