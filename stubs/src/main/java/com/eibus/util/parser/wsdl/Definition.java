// Stand-in for the host platform's WSDL parser: a WSDL definition that builds request instances
// from its schema's element declarations.
package com.eibus.util.parser.wsdl;

import com.eibus.tools.wsdl.IReader;
import com.eibus.util.parser.schema.Schema;
import com.eibus.util.parser.wsdl.exception.WSDLException;
import com.eibus.xml.nom.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed WSDL (definitions element with types/schema, message, portType and binding).
 */
public class Definition implements IDefinition
{
    private final int wsdl;

    /**
     * The schema elements of the types section.
     */
    private final List<Integer> schemas = new ArrayList<>();

    /**
     * The instances built, freed with the WSDL.
     */
    private final List<Integer> instances = new ArrayList<>();

    /**
     * Wraps a WSDL read by a reader.
     *
     * @param reader The reader that read the WSDL.
     * @param wsdl The WSDL's definitions element; freed by {@link #free()}.
     * @param namespace The method's namespace.
     * @param version The method's version.
     * @param organization The organization's DN.
     * @param userDN The user's DN.
     */
    public Definition(IReader reader, int wsdl, String namespace, String version, String organization, String userDN)
    {
        this.wsdl = wsdl;
        for (int types : children(wsdl, "types"))
        {
            schemas.addAll(children(types, "schema"));
        }
    }

    /**
     * Builds {@code <method xmlns="targetNamespace"><child/>...</method>} from the element declaration
     * of the operation's input message (or the top-level element named method), following
     * complexType/sequence|all/element.
     */
    @Override
    public int generateInstanceXMLForOperation(String method) throws WSDLException
    {
        int declaration = inputElement(method);
        if (declaration == 0)
        {
            declaration = topLevel("element", method);
        }
        if (declaration == 0)
        {
            throw new WSDLException("The WSDL has no operation or element " + method);
        }
        int instance = newElement(Node.getAttribute(declaration, "name"),
                Node.getAttribute(Node.getParent(declaration), "targetNamespace"));
        instances.add(instance);
        appendContent(declaration, instance);
        return instance;
    }

    @Override
    public ArrayList<Schema> getSchemas()
    {
        ArrayList<Schema> result = new ArrayList<>();
        for (int schema : schemas)
        {
            result.add(new Schema(schema));
        }
        return result;
    }

    @Override
    public void free()
    {
        for (int instance : instances)
        {
            Node.delete(instance);
        }
        instances.clear();
        Node.delete(wsdl);
    }

    /**
     * Returns the element declaration of the operation's input message part, or 0.
     */
    private int inputElement(String method)
    {
        for (int portType : children(wsdl, "portType"))
        {
            int input = child(named(portType, "operation", method), "input");
            int message = (input == 0) ? 0 : named(wsdl, "message", localPart(Node.getAttribute(input, "message")));
            String element = (message == 0) ? null : Node.getAttribute(child(message, "part"), "element");
            if (element != null)
            {
                return topLevel("element", localPart(element));
            }
        }
        return 0;
    }

    /**
     * Appends the child elements a declaration's complex type defines under target.
     */
    private void appendContent(int declaration, int target)
    {
        int type = child(declaration, "complexType");
        String typeName = Node.getAttribute(declaration, "type");
        if (type == 0 && typeName != null)
        {
            type = topLevel("complexType", localPart(typeName));
        }
        for (int group : children(type, null))
        {
            if ("sequence".equals(Node.getLocalName(group)) || "all".equals(Node.getLocalName(group)))
            {
                for (int element : children(group, "element"))
                {
                    appendElement(element, target);
                }
            }
        }
    }

    /**
     * Appends the instance of one element declaration (name or ref) under parent.
     */
    private void appendElement(int declaration, int parent)
    {
        String ref = Node.getAttribute(declaration, "ref");
        if (ref == null)
        {
            int element = Node.createElementWithParentNS(Node.getAttribute(declaration, "name"),
                    Node.getAttribute(declaration, "default"), parent);
            appendContent(declaration, element);
        }
        else
        {
            String prefix = ref.contains(":") ? ref.substring(0, ref.indexOf(':')) : "";
            int element = newElement(localPart(ref), namespaceOf(prefix, declaration));
            Node.appendToChildren(element, parent);
            int referenced = topLevel("element", localPart(ref));
            if (referenced != 0)
            {
                appendContent(referenced, element);
            }
        }
    }

    /**
     * Creates a parentless element in the WSDL's document, in the given namespace.
     */
    private int newElement(String name, String namespace)
    {
        try
        {
            return Node.getDocument(wsdl).parseString("<" + name + " xmlns=\"" + (namespace == null ? "" : namespace)
                    + "\"/>");
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Bad element name " + name, e);
        }
    }

    /**
     * Returns the namespace a prefix is bound to at node (the default namespace for "").
     */
    private static String namespaceOf(String prefix, int node)
    {
        for (int scope = node; scope != 0; scope = Node.getParent(scope))
        {
            String namespace = Node.getAttribute(scope, prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix);
            if (namespace != null)
            {
                return namespace;
            }
        }
        return null;
    }

    /**
     * Returns the top-level schema component of a kind ("element", "complexType") and name, or 0.
     */
    private int topLevel(String kind, String name)
    {
        for (int schema : schemas)
        {
            int found = named(schema, kind, name);
            if (found != 0)
            {
                return found;
            }
        }
        return 0;
    }

    /**
     * Returns the child with a local name and a name attribute, or 0.
     */
    private static int named(int parent, String localName, String name)
    {
        for (int child : children(parent, localName))
        {
            if (name.equals(Node.getAttribute(child, "name")))
            {
                return child;
            }
        }
        return 0;
    }

    private static int child(int parent, String localName)
    {
        List<Integer> found = children(parent, localName);
        return found.isEmpty() ? 0 : found.get(0);
    }

    /**
     * The child elements with a local name (any name when null); none for node 0.
     */
    private static List<Integer> children(int parent, String localName)
    {
        List<Integer> result = new ArrayList<>();
        for (int child = (parent == 0) ? 0 : Node.getFirstElement(parent); child != 0; child = Node.getNextElement(child))
        {
            if (localName == null || localName.equals(Node.getLocalName(child)))
            {
                result.add(child);
            }
        }
        return result;
    }

    private static String localPart(String qualifiedName)
    {
        return qualifiedName.substring(qualifiedName.indexOf(':') + 1);
    }
}
