// Stand-in for the platform's web gateway authentication factory: holds the given credentials.
package com.melvirel.coe.util.cgc.config;

/**
 * Creates web gateway authentication settings.
 */
public class CGCAuthenticationFactory
{
    private record UsernamePassword(String username, String password) implements IUsernamePasswordAuthentication
    {
    }

    /**
     * Creates username/password authentication settings.
     *
     * @param sUsername The username.
     * @param sPassword The password.
     * @return The settings.
     */
    public static IUsernamePasswordAuthentication createUsernamePasswordAuthentication(String sUsername,
                                                                                       String sPassword)
    {
        return new UsernamePassword(sUsername, sPassword);
    }
}
