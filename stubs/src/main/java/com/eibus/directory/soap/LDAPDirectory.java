// Stand-in for the host platform's directory: an in-memory LDAP tree kept in
// <install dir>/directory/directory.xml, seeded from the class-path resource directory.xml.
package com.eibus.directory.soap;

import com.eibus.util.system.EIBProperties;
import com.eibus.xml.nom.Node;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The directory. All instances share one store, loaded on first use and written back on each
 * Update.
 */
public class LDAPDirectory
{
    /**
     * The entries by lower-case DN, in insertion order; null until loaded.
     */
    private static Map<String, LDAPEntry> entries;

    private static final Object LOCK = new Object();

    /**
     * Reads one entry.
     *
     * @param dn The DN of the entry.
     * @return The entry.
     * @throws DirectoryException When there is no such entry.
     */
    public LDAPEntry read(String dn) throws DirectoryException
    {
        synchronized (LOCK)
        {
            LDAPEntry entry = entries().get(key(dn));
            if (entry == null)
            {
                throw new DirectoryException("No such entry: " + dn);
            }
            return entry;
        }
    }

    /**
     * Searches the entries below base that match an LDAP filter of {@code &} and
     * {@code (attr=value)} items, values with {@code *} wildcards.
     *
     * @param base The DN to search from ("" for the whole tree).
     * @param scope LDAPConnection.SCOPE_BASE, SCOPE_ONE or SCOPE_SUB.
     * @param filter The filter, e.g. {@code &(objectclass=busmethod)(cn=Get*)}.
     * @param attrs Not used: whole entries are returned.
     * @param typesOnly Not used.
     * @return The matching entries.
     * @throws DirectoryException When the filter cannot be read.
     */
    public LDAPEntry[] search(String base, int scope, String filter, String[] attrs, boolean typesOnly)
            throws DirectoryException
    {
        Predicate<LDAPEntry> condition = new FilterParser(filter).parse();
        String baseKey = key(base);
        int baseDepth = depth(baseKey);
        List<LDAPEntry> result = new ArrayList<>();
        synchronized (LOCK)
        {
            for (Map.Entry<String, LDAPEntry> item : entries().entrySet())
            {
                String entryKey = item.getKey();
                if (!baseKey.isEmpty() && !entryKey.equals(baseKey) && !entryKey.endsWith("," + baseKey))
                {
                    continue;
                }
                int levels = depth(entryKey) - baseDepth;
                boolean inScope = (scope == LDAPConnection.SCOPE_BASE) ? (levels == 0)
                        : (scope == LDAPConnection.SCOPE_ONE) ? (levels == 1) : true;
                if (inScope && condition.test(item.getValue()))
                {
                    result.add(item.getValue());
                }
            }
        }
        return result.toArray(new LDAPEntry[0]);
    }

    /**
     * Finds a method by namespace and name.
     *
     * @param namespace The method's namespace: its signature's targetNamespace, or else its method
     *            set's labeleduri.
     * @param methodName The cn of the busmethod entry.
     * @return The busmethod entry, or null if there is none.
     */
    public LDAPEntry findMethod(String namespace, String methodName)
    {
        synchronized (LOCK)
        {
            for (Map.Entry<String, LDAPEntry> item : entries().entrySet())
            {
                LDAPEntry entry = item.getValue();
                if (hasValue(entry, "objectclass", "busmethod") && hasValue(entry, "cn", methodName)
                        && namespace.equals(namespaceOf(entry)))
                {
                    return entry;
                }
            }
            return null;
        }
    }

    /**
     * Handles a request of the directory's SOAP interface (namespace
     * http://schemas.melvirel.com/1.0/ldap): GetLDAPObject (child dn) and Update (tuple children:
     * old and new changes an entry, new alone adds one, old alone deletes one).
     *
     * @param method The request's method element.
     * @param response The response's method element; tuples are appended to it.
     * @throws DirectoryException For an unknown method or when the store cannot be written.
     */
    public void process(int method, int response) throws DirectoryException
    {
        String name = Node.getLocalName(method);
        Element request = parse(Node.writeToString(method, false));
        synchronized (LOCK)
        {
            if ("GetLDAPObject".equals(name))
            {
                Element dn = child(request, "dn");
                LDAPEntry entry = entries().get(key(dn == null ? "" : dn.getTextContent()));
                if (entry != null)
                {
                    int old = Node.createElementWithParentNS("old", null,
                            Node.createElementWithParentNS("tuple", null, response));
                    EntryToXML.appendToChildren(entry, old);
                }
            }
            else if ("Update".equals(name))
            {
                for (Element tuple : children(request, "tuple"))
                {
                    LDAPEntry oldEntry = entryIn(child(tuple, "old"));
                    LDAPEntry newEntry = entryIn(child(tuple, "new"));
                    if (oldEntry != null)
                    {
                        entries().remove(key(oldEntry.getDN()));
                    }
                    if (newEntry != null)
                    {
                        entries().put(key(newEntry.getDN()), newEntry);
                    }
                    int tupleNode = Node.createElementWithParentNS("tuple", null, response);
                    if (oldEntry != null)
                    {
                        EntryToXML.appendToChildren(oldEntry, Node.createElementWithParentNS("old", null, tupleNode));
                    }
                    if (newEntry != null)
                    {
                        EntryToXML.appendToChildren(newEntry, Node.createElementWithParentNS("new", null, tupleNode));
                    }
                }
                save();
            }
            else
            {
                throw new DirectoryException("Unknown directory method " + name);
            }
        }
    }

    /**
     * Returns the store, loading it from the install folder (or the class-path seed) on first use.
     */
    private static Map<String, LDAPEntry> entries()
    {
        if (entries == null)
        {
            File file = storeFile();
            Map<String, LDAPEntry> loaded = new LinkedHashMap<>();
            try (InputStream in = file.exists() ? new FileInputStream(file)
                    : LDAPDirectory.class.getClassLoader().getResourceAsStream("directory.xml"))
            {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                        .getDocumentElement();
                for (Element entry : children(root, "entry"))
                {
                    LDAPEntry ldapEntry = toEntry(entry);
                    loaded.put(key(ldapEntry.getDN()), ldapEntry);
                }
            }
            catch (Exception e)
            {
                throw new IllegalStateException("Cannot load the directory from " + file, e);
            }
            entries = loaded;
        }
        return entries;
    }

    /**
     * Writes the store to the install folder.
     */
    private static void save() throws DirectoryException
    {
        File file = storeFile();
        try
        {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = document.createElement("entries");
            document.appendChild(root);
            for (LDAPEntry entry : entries().values())
            {
                Element entryElement = document.createElement("entry");
                entryElement.setAttribute("dn", entry.getDN());
                root.appendChild(entryElement);
                for (Object item : entry.getAttributeSet())
                {
                    LDAPAttribute attribute = (LDAPAttribute) item;
                    Element attributeElement = document.createElement(attribute.getName());
                    entryElement.appendChild(attributeElement);
                    for (String value : attribute.getStringValueArray())
                    {
                        Element string = document.createElement("string");
                        string.setTextContent(value);
                        attributeElement.appendChild(string);
                    }
                }
            }
            file.getParentFile().mkdirs();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(file));
        }
        catch (Exception e)
        {
            throw new DirectoryException("Cannot write the directory to " + file, e);
        }
    }

    private static File storeFile()
    {
        return new File(EIBProperties.getInstallDir(), "directory/directory.xml");
    }

    /**
     * Reads an entry element ({@code <entry dn=".."><attr><string>v</string></attr></entry>}).
     */
    private static LDAPEntry toEntry(Element entry)
    {
        LDAPAttributeSet attributes = new LDAPAttributeSet();
        for (Element attribute : children(entry, null))
        {
            List<String> values = new ArrayList<>();
            for (Element string : children(attribute, "string"))
            {
                values.add(string.getTextContent());
            }
            attributes.add(new LDAPAttribute(localName(attribute), values.toArray(new String[0])));
        }
        return new LDAPEntry(entry.getAttribute("dn"), attributes);
    }

    /**
     * Returns the entry inside an old or new element, or null.
     */
    private static LDAPEntry entryIn(Element holder)
    {
        Element entry = (holder == null) ? null : child(holder, "entry");
        return (entry == null) ? null : toEntry(entry);
    }

    /**
     * Returns the namespace of a busmethod entry.
     */
    private static String namespaceOf(LDAPEntry method)
    {
        LDAPAttribute signature = method.getAttribute("busmethodsignature");
        if (signature != null)
        {
            String namespace = parse(signature.getStringValue()).getAttribute("targetNamespace");
            if (!namespace.isEmpty())
            {
                return namespace;
            }
        }
        LDAPEntry set = entries().get(key(DN.getDN(method.getDN()).getParent().toString()));
        LDAPAttribute uri = (set == null) ? null : set.getAttribute("labeleduri");
        return (uri == null) ? null : uri.getStringValue();
    }

    private static boolean hasValue(LDAPEntry entry, String attributeName, String value)
    {
        LDAPAttribute attribute = entry.getAttribute(attributeName);
        if (attribute != null)
        {
            for (String candidate : attribute.getStringValueArray())
            {
                if (candidate.equalsIgnoreCase(value))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The store key of a DN: its normalized text in lower case.
     */
    private static String key(String dn)
    {
        return DN.getDN(dn).toString().toLowerCase();
    }

    private static int depth(String key)
    {
        return key.isEmpty() ? 0 : key.split(",").length;
    }

    /**
     * Parses XML text without namespace processing; names are read by local name.
     */
    private static Element parse(String xml)
    {
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Not XML: " + xml, e);
        }
    }

    private static String localName(Element element)
    {
        String name = element.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    /**
     * The child elements with a local name (any name when null).
     */
    private static List<Element> children(Element parent, String name)
    {
        List<Element> result = new ArrayList<>();
        for (org.w3c.dom.Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element && (name == null || name.equals(localName((Element) child))))
            {
                result.add((Element) child);
            }
        }
        return result;
    }

    private static Element child(Element parent, String name)
    {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Reads filters such as {@code &(objectclass=busmethod)(busmethodimplementation=<implementation type="XReport">*)}.
     */
    private static class FilterParser
    {
        private final String text;

        private int pos;

        FilterParser(String text)
        {
            this.text = text.trim();
        }

        Predicate<LDAPEntry> parse() throws DirectoryException
        {
            if (text.startsWith("(", pos))
            {
                pos++;
                Predicate<LDAPEntry> inner = parse();
                if (!text.startsWith(")", pos))
                {
                    throw new DirectoryException("Bad filter: " + text);
                }
                pos++;
                return inner;
            }
            if (text.startsWith("&", pos))
            {
                pos++;
                List<Predicate<LDAPEntry>> parts = new ArrayList<>();
                while (text.startsWith("(", pos))
                {
                    parts.add(parse());
                }
                return entry -> parts.stream().allMatch(part -> part.test(entry));
            }
            int end = text.indexOf(')', pos);
            String item = text.substring(pos, (end < 0) ? text.length() : end);
            pos += item.length();
            int equals = item.indexOf('=');
            if (equals <= 0)
            {
                throw new DirectoryException("Bad filter: " + text);
            }
            String attributeName = item.substring(0, equals).trim();
            String regex = Arrays.stream(item.substring(equals + 1).split("\\*", -1)).map(Pattern::quote)
                    .collect(Collectors.joining(".*"));
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            return entry ->
            {
                LDAPAttribute attribute = entry.getAttribute(attributeName);
                if (attribute != null)
                {
                    for (String value : attribute.getStringValueArray())
                    {
                        if (pattern.matcher(value).matches())
                        {
                            return true;
                        }
                    }
                }
                return false;
            };
        }
    }
}
