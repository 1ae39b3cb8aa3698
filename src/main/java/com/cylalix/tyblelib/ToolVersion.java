/*
 * Holds the fixed version string that AndroidDeviceApi.softwareVersion returns.
 */
package com.cylalix.tyblelib;

public class ToolVersion
{
    public static final String TOOL_VERSION = "V1.00.00.R3497";
}
