// Stand-in for the platform's web gateway authentication settings (the gateway itself is not rebuilt).
package com.melvirel.coe.util.cgc.config;

/**
 * How a web gateway client authenticates.
 */
public interface IAuthenticationConfiguration
{
}
