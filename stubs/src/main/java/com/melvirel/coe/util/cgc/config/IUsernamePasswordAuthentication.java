// Stand-in for the platform's web gateway username/password authentication settings.
package com.melvirel.coe.util.cgc.config;

/**
 * Authentication with a username and password.
 */
public interface IUsernamePasswordAuthentication extends IAuthenticationConfiguration
{
}
