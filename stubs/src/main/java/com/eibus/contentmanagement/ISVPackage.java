// Stand-in for the host platform's ISV package installer: the package whose content is being (un)loaded.
package com.eibus.contentmanagement;

/**
 * An ISV package being installed or removed; the loaders here read nothing from it.
 */
public class ISVPackage
{
}
