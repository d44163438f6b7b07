// Stand-in for the report designer's connection base class; the project only extends it.
package it.businesslogic.ireport;

/**
 * Base class of the designer's connections.
 */
public class IReportConnection
{
}
