// Stand-in for the host platform's ISV package installer: the base class of a content loader.
package com.eibus.contentmanagement;

/**
 * Loads and unloads one kind of content of an ISV package; the content element's loader attribute
 * names the subclass.
 */
public abstract class ISVContentManager
{
    /**
     * Installs the content.
     *
     * @param isvp The package.
     * @param iContentNode The content element.
     * @param iLoggingNode An element to which the loader may add log entries.
     * @throws Exception When the content cannot be installed.
     */
    public abstract void load(ISVPackage isvp, int iContentNode, int iLoggingNode) throws Exception;

    /**
     * Removes the content.
     *
     * @param isvp The package.
     * @param iContentNode The content element.
     * @param iLoggingNode An element to which the loader may add log entries.
     * @param bOption A loader-specific option.
     * @throws Exception When the content cannot be removed.
     */
    public abstract void unload(ISVPackage isvp, int iContentNode, int iLoggingNode, boolean bOption)
            throws Exception;
}
