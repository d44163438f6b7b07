package com.melvirel.xreport.publish;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Element;

/**
 * An instance class that is used to store a JasperReport image object
 * 
 * 
 */
public class ImageWrapper
{
    private Element         m_eImage;
    private String          m_sBASE64Content;
    private String          m_sImageExpression;
    private String          m_sImageName, m_sRealFile;

    /**
     * Creates an instance that represents a base64 image
     * 
     * @param sImageName
     * @param sBASE64Content
     */
    public ImageWrapper(String sImageName, String sBASE64Content)
    {
        // Instances built here have no image tag and no real file, so getImageTag and getRealFile
        // return null and changeExpression cannot be used.
        m_sImageName = sImageName;
        m_sBASE64Content = sBASE64Content;
    }

    /**
     * Creates an instance of {@link ImageWrapper} which must be attached to a JasperReport report instance
     * 
     * @param eImage
     * @param sImageExpression
     * @param fRealImageFile
     * @param sImageName
     * @param sBASE64Content
     */
    public ImageWrapper(Element eImage, String sImageExpression, File fRealImageFile, String sImageName,
                    String sBASE64Content)
    {
        m_eImage = eImage;
        m_sImageExpression = sImageExpression;
        try
        {
            // The canonical path is preferred; if it cannot be resolved, the absolute path is kept
            // so the field is always set.
            m_sRealFile = fRealImageFile.getCanonicalPath();
        }
        catch (IOException e)
        {
            m_sRealFile = fRealImageFile.getAbsolutePath();
        }
        m_sImageName = sImageName;
        m_sBASE64Content = sBASE64Content;
    }

    /**
     * This method removes the old value of the imageTag and replaces it with the quoted path prefix/imagename
     * 
     * @param sPrefix
     */
    public void changeExpression(String sPrefix)
    {
        // Remove the old contents
        while (m_eImage.getFirstChild() != null)
        {
            // Every child is removed, including text and CDATA, so only the new expression
            // remains.
            m_eImage.removeChild(m_eImage.getFirstChild());
        }
        // Builds a quoted string literal, e.g. prefix "images" and name "logo.png" give
        // "images/logo.png" with the quotes.
        m_eImage.appendChild(m_eImage.getOwnerDocument().createCDATASection("\"" + sPrefix + "/" + getImageName()
                        + "\""));
    }

    public String getContent()
    {
        return m_sBASE64Content;
    }

    public String getImageExpression()
    {
        return m_sImageExpression;
    }

    public String getImageName()
    {
        return m_sImageName;
    }

    public Element getImageTag()
    {
        return m_eImage;
    }

    public String getRealFile()
    {
        return m_sRealFile;
    }
}
