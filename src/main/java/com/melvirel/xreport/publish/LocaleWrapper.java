package com.melvirel.xreport.publish;

import java.io.File;
import java.io.IOException;

/**
 * This class represents an instance of an I18N object
 * 
 * 
 */
public class LocaleWrapper
{
    private String m_sBASE64Content;
    private String m_sLocale, m_sLocaleFile;

    /**
     * Creates one instance of {@link LocaleWrapper}
     * 
     * @param sLocale
     * @param sBASE64Content
     */
    public LocaleWrapper(String sLocale, String sBASE64Content)
    {
        // Without a file the locale file path stays null.
        m_sLocale = sLocale;
        m_sBASE64Content = sBASE64Content;
    }

    /**
     * Creates one instance of {@link LocaleWrapper}
     * 
     * @param fLocaleFile
     * @param sLocale
     * @param sBASE64Content
     */
    public LocaleWrapper(File fLocaleFile, String sLocale, String sBASE64Content)
    {
        this(sLocale, sBASE64Content);
        try
        {
            // The canonical path is preferred; an IOException falls back to the absolute path.
            m_sLocaleFile = fLocaleFile.getCanonicalPath();
        }
        catch (IOException e)
        {
                m_sLocaleFile = fLocaleFile.getAbsolutePath();
        }
    }

    public String getContent()
    {
        return m_sBASE64Content;
    }

    public String getLocale()
    {
        return m_sLocale;
    }

    public String getLocaleFile()
    {
        return m_sLocaleFile;
    }
}
