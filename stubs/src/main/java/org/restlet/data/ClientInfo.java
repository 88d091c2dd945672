// Stand-in for the Restlet 1.1 API (not the real library): what is known of the calling client.
package org.restlet.data;

public class ClientInfo
{
  private final String agent;

  private final String address;

  public ClientInfo(final String agent, final String address) {
    this.agent = agent;
    this.address = address;
  }

  public String getAgent() {
    return agent;
  }

  public String getAddress() {
    return address;
  }
}
