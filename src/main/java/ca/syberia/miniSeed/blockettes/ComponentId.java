/*
 * Names a channel by network, station, location and channel codes. Equality and hashing both use
 * the dotted string, for example "XX.STA.00.HHZ", so it serves as a map key.
 */
package ca.syberia.miniSeed.blockettes;

import java.util.Objects;

public class ComponentId
{
  private final String m_network;
  private final String m_station;
  private final String m_location;
  private final String m_channel;

  public ComponentId(String network, String station, String location, String channel)
  {
    m_network = network;
    m_station = station;
    m_location = location;
    m_channel = channel;
  }

  public String getNetwork()
  {
    return m_network;
  }

  public String getStation()
  {
    return m_station;
  }

  public String getLocation()
  {
    return m_location;
  }

  public String getChannel()
  {
    return m_channel;
  }

  @Override
  public boolean equals(Object anObject)
  {
    return anObject instanceof ComponentId && toString().equals(anObject.toString());
  }

  @Override
  public int hashCode()
  {
    return toString().hashCode();
  }

  @Override
  public String toString()
  {
    return m_network + "." + m_station + "." + m_location + "." + m_channel;
  }
}
