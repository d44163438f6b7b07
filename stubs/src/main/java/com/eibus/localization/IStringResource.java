// Stand-in for the host platform's string resource type: a localizable text with an id.
package com.eibus.localization;

/**
 * A localizable text identified by an id within its message set.
 */
public interface IStringResource extends ILocalizableString
{
    /**
     * Returns the id of this text.
     *
     * @return The id.
     */
    String getId();
}
