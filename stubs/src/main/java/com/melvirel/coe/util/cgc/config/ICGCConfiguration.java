// Stand-in for the platform's web gateway connection settings (the gateway itself is not rebuilt).
package com.melvirel.coe.util.cgc.config;

/**
 * Where a web gateway client connects to.
 */
public interface ICGCConfiguration
{
}
