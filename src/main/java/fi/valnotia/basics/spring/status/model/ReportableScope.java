/*
 * The two scopes a status reporter can declare, with a test for each.
 */
package fi.valnotia.basics.spring.status.model;

public enum ReportableScope {
  INSTANCE, SERVICE;

  public boolean isInstance() {
    return this == INSTANCE;
  }

  public boolean isService() {
    return this == SERVICE;
  }
}
