/*
 * Reads an XML file from the app's raw resources and copies element text into public fields of a
 * new instance of a given class. Each public field marked with XmlTag is keyed by a dot-joined tag
 * path, prefixed with the class's XmlRootTag value when one is set. While pull-parsing, the code
 * tracks the current element path as a dotted string, and at each end tag whose path matches a key
 * it stores the latest text seen. After the document ends, each field that received text is set on
 * a newly constructed instance by reflection, using the text as a string value.
 */
package com.pelbevik.android.common.xml;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RawResourceXmlParser
{
    private static final String TAG = RawResourceXmlParser.class.getSimpleName();

    /**
     * Requires a non-null context, and t needs a public no-argument constructor because
     * newInstance builds the result; only public fields are considered, since getFields returns no
     * others.
     */
    public <T> T parse(Context context, int resId, Class<T> t) throws IOException, XmlPullParserException,
        InstantiationException, IllegalAccessException
    {
        if (context == null)
        {
            throw new IllegalArgumentException("context cannot be null");
        }
        
        String xmlRootTagPath = "";
        if (t.isAnnotationPresent(XmlRootTag.class))
        {
            xmlRootTagPath  = t.getAnnotation(XmlRootTag.class).value();
        }
        
        Field[] fields = t.getFields();
        HashMap<String, XmlField> xmlFields = new HashMap<String, XmlField>();
        for (Field f : fields)
        {
            if (f.isAnnotationPresent(XmlTag.class))
            {
                String name = f.getName();
                Class type = f.getType();
                // For example, root "config" and tag "server.host" give "config.server.host"; with
                // no XmlRootTag the key is just "server.host".
                String tagPath = xmlRootTagPath + (xmlRootTagPath.length() > 0 ? "." : "") + f.getAnnotation(XmlTag.class).value();
                xmlFields.put(tagPath, new XmlField(name, type, tagPath));
            }
        }
        
        InputStream is = context.getResources().openRawResource(resId);

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(is, "UTF-8");

        String text = null;
        int eventType = xpp.getEventType();
        // Stays null until START_DOCUMENT sets it to "", which happens before any START_TAG event.
        String currentPath = null;
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            if (eventType == XmlPullParser.START_DOCUMENT)
            {
                currentPath = "";
            }
            if (eventType == XmlPullParser.START_TAG)
            {
                // Text is collected per element, so an empty element gets none.
                text = null;
                String startTag = xpp.getName();
                // The first element becomes the path root, so <config><server> yields "config" and
                // then "config.server".
                if (currentPath.length() == 0)
                {
                    currentPath = startTag;
                }
                else
                {
                    currentPath += "." + startTag;
                }
            }
            if (eventType == XmlPullParser.END_TAG)
            {
                String endTag = xpp.getName();
                if (xmlFields.containsKey(currentPath))
                {
                    XmlField xmlField = xmlFields.get(currentPath);
                    // This is the most recent TEXT event seen since the last start tag.
                    xmlField.text = text;
                }
                // Drop the last path segment only
                if (currentPath.endsWith("." + endTag))
                {
                    // For example, "config.server.host" with end tag "host" drops 4 + 1 characters
                    // (name plus dot) and leaves "config.server".
                    currentPath = currentPath.substring(0, currentPath.length() - endTag.length() - 1);
                }
            }
            if (eventType == XmlPullParser.TEXT)
            {
                text = xpp.getText();
            }
            eventType = xpp.next();
        }
        is.close();
        try
        {
            T result = (T) t.newInstance();
            // Fields whose path never matched an element keep the values the constructor gave
            // them.
            for (XmlField xmlField : xmlFields.values()) 
            {
                if (xmlField.text != null)
                {
                    try
                    {
                        // The name came from getFields on the same class, so the lookup finds the
                        // same public field.
                        Field field = t.getField(xmlField.name);
                        field.set(result, xmlField.text);
                    }
                    catch (NoSuchFieldException e)
                    {
                    }
                }
                else
                {
                    continue;
                }
            }

            return result;
        }
        catch (InstantiationException e)
        {
            throw e;
        }
        catch (IllegalAccessException e)
        {
            throw e;
        }
    }

    /**
     * Per-field record that ties a Java field name to its tag path and carries the captured text
     * from the parse loop to the assignment step.
     */
    private static class XmlField
    {
        public String name;
        public Class type;
        public String path;
        public String text;
        
        public XmlField(String name, Class type, String path)
        {
            this.name = name;
            this.type = type;
            this.path = path;
            this.text = null;
        }
        
        @Override
        public String toString()
        {
            return "XmlField (name=" + name + ", path=" + path + ", text=" + text + ")";
        }
    }
}
