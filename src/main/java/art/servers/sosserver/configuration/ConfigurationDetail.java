/*
 * Type of the Detail section; it adds no fields of its own.
 */
package art.servers.sosserver.configuration;

public class ConfigurationDetail extends art.servers.configuration.Configuration  {
}
