// Stand-in for the host platform's XPath API: the nodes an XPath selected.
package com.eibus.xml.xpath;

/**
 * An iterator over XPath results; each result is a long that {@link ResultNode} turns into a node.
 */
public class NodeSet
{
    private final long[] results;
    private int position;

    NodeSet(long[] results)
    {
        this.results = results;
    }

    /**
     * Returns the number of results.
     *
     * @return The count.
     */
    public int size()
    {
        return results.length;
    }

    /**
     * Tells whether {@link #next()} has another result.
     *
     * @return True while results remain.
     */
    public boolean hasNext()
    {
        return position < results.length;
    }

    /**
     * Returns the next result.
     *
     * @return The result, to be read with {@link ResultNode}.
     */
    public long next()
    {
        return results[position++];
    }
}
