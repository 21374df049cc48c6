/*
 * Target type for Jackson when it reads the country lookup response. Jackson fills the private
 * fields directly through their @JsonProperty names, since there are no setters, and callers read
 * them through the getters.
 */
package com.velrero.ecardflow.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The country of a public IP address, as answered by freegeoip's JSON service. Keys other than
 * ip, country_code and country_name are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LocatedIP {

    @JsonProperty("ip")
    private String ip;
    @JsonProperty("country_code")
    private String countryCode;
    @JsonProperty("country_name")
    private String countryName;

    public String getIp() {
        return ip;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }
}
