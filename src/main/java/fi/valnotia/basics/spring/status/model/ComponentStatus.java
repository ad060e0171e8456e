package fi.valnotia.basics.spring.status.model;

import java.util.Map;
import java.util.TreeMap;

/**
 * The state of one component: its type, its name and figures or texts by name.
 */
public class ComponentStatus {
  private final String type;
  private final String name;
  private final Map<String, Object> properties;

  public ComponentStatus(String type, String name, Map<String, ?> properties) {
    this.type = type;
    this.name = name;
    // Copied into a TreeMap so properties print sorted by name and later changes to the caller's
    // map do not show here; null keys are not allowed.
    this.properties = new TreeMap<>(properties);
  }

  public String getType() {
    return type;
  }

  public String getName() {
    return name;
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  @Override
  public String toString() {
    return String.format("%s %s: %s", type, name, properties);
  }
}
