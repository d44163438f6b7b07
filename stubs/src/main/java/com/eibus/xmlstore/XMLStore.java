// Stand-in for the host platform's XML store: keeps XML objects as files under the install folder.
package com.eibus.xmlstore;

import com.eibus.util.system.EIBProperties;
import com.eibus.xml.nom.Node;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers GetXMLObject and UpdateXMLObject. An object of key k and version v is the file
 * {@code <install>/xmlstore/<v>/<k>} holding its content element; the file's modification time is
 * the object's lastModified.
 */
public class XMLStore
{
    /**
     * Handles a request method of the XML store.
     *
     * @param iMethod The request method element.
     * @param iResponse The response method element, filled here.
     * @throws Exception When a file cannot be read or written.
     */
    public void process(int iMethod, int iResponse) throws Exception
    {
        String sName = Node.getLocalName(iMethod);
        if ("GetXMLObject".equals(sName))
        {
            for (int iKey : children(iMethod, "key"))
            {
                getObject(iKey, iResponse);
            }
        }
        else if ("UpdateXMLObject".equals(sName))
        {
            for (int iTuple : children(iMethod, "tuple"))
            {
                updateObject(iTuple);
            }
        }
        else
        {
            throw new IllegalArgumentException("The XML store has no method " + sName);
        }
    }

    /**
     * Adds a tuple with the object's content in old, when the object exists.
     */
    private static void getObject(int iKey, int iResponse) throws Exception
    {
        String sKey = Node.getDataWithDefault(iKey, "");
        String sVersion = Node.getAttribute(iKey, "version", "organization");
        File fObject = getFile(sKey, sVersion);
        if (fObject.isFile())
        {
            int iContent = Node.getDocument(iResponse).load(fObject.getAbsolutePath());
            int iTuple = Node.createElement("tuple", iResponse);
            Node.setAttribute(iTuple, "key", sKey);
            Node.setAttribute(iTuple, "version", sVersion);
            Node.setAttribute(iTuple, "lastModified", String.valueOf(fObject.lastModified()));
            Node.appendToChildren(iContent, Node.createElement("old", iTuple));
        }
    }

    /**
     * Stores the content element of the tuple's new, or deletes the object when there is no new.
     */
    private static void updateObject(int iTuple) throws Exception
    {
        File fObject = getFile(Node.getAttribute(iTuple, "key"),
                Node.getAttribute(iTuple, "version", "organization"));
        List<Integer> lNew = children(iTuple, "new");
        if (lNew.isEmpty())
        {
            Files.deleteIfExists(fObject.toPath());
            return;
        }
        fObject.getParentFile().mkdirs();
        String sContent = Node.writeToString(Node.getFirstChildElement(lNew.get(0)), false);
        Files.write(fObject.toPath(), sContent.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the file of an object.
     */
    private static File getFile(String sKey, String sVersion)
    {
        return new File(new File(new File(EIBProperties.getInstallDir(), "xmlstore"), sVersion), sKey);
    }

    /**
     * Returns the child elements of that local name.
     */
    private static List<Integer> children(int iParent, String sLocalName)
    {
        List<Integer> lChildren = new ArrayList<Integer>();
        for (int iChild = Node.getFirstElement(iParent); iChild != 0; iChild = Node.getNextElement(iChild))
        {
            if (sLocalName.equals(Node.getLocalName(iChild)))
            {
                lChildren.add(iChild);
            }
        }
        return lChildren;
    }
}
