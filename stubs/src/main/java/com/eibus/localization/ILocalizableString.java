// Stand-in for the host platform's localizable text type.
package com.eibus.localization;

/**
 * A text that can be shown to a user, with {0}-style parameters.
 */
public interface ILocalizableString
{
    /**
     * Returns the text with its parameters filled in.
     *
     * @param aoParameters The values for {0}, {1}, ...
     * @return The formatted text.
     */
    String format(Object... aoParameters);
}
