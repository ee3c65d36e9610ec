/*
 * Configuration root for the SOS server, adding an optional "Detail" section to the base
 * configuration. The root name is "Configuration", Detail is written first, and the field stays
 * null when the section is absent.
 */
package art.servers.sosserver.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName(value = "Configuration")
@JsonPropertyOrder(value = {"Detail"})
public class Configuration extends art.servers.configuration.Configuration  {

    // Public properties ---------------------------------------------------------

    @JsonProperty("Detail")
    public ConfigurationDetail detail = null;

}
