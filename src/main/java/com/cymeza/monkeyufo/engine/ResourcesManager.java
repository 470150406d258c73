/*
 * Singleton for looking up drawable and raw resources by name and for holding custom game objects
 * loaded from XML. initializeInstance takes tag-to-class tables from the AbstractGameApp, makes
 * one empty name-keyed TreeMap per object class, then parses each default XML resource. The SAX
 * Handler expects a container tag naming an object class, holding object tags of that class.
 * Nested elements inside an object go to the object being built. Each finished object is verified
 * and stored under its name, and the lookup and free methods then work on these per-class maps.
 */
package com.cymeza.monkeyufo.engine;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.TreeMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ResourcesManager
{
    /**
     * classContainerTags maps a container element name to the class it holds; classTags maps an
     * object element name to its class.
     */
    private HashMap<String, Class<? extends XMLSerializable>> classContainerTags, classTags;
    /**
     * One sorted name-to-object map for each class listed in classTags.
     */
    private HashMap<Class<? extends XMLSerializable>, TreeMap<String, XMLSerializable>> customResources;
    AbstractGameApp gameApp;

    // SAX stuff
    private XMLSerializable parsedObject = null;
    private Class<? extends XMLSerializable> parsedType = null;

    public Resources getResources() {
        return gameApp.getResources();
    }

    public Bitmap getBitmap(String sName) {
        Resources r = gameApp.getResources();
        // getIdentifier returns 0 for an unknown name, which is logged and turned into null.
        int id = r.getIdentifier(sName, "drawable", gameApp.getPackageName());
        if (id == 0) {
            Log.e("Invalid resource", "Couldn't find resource " + sName);
            return null;
        }
        return getBitmap(id);
    }

    public int getBitmapResID(String sName) {
        Resources r = gameApp.getResources();
        return r.getIdentifier(sName, "drawable", gameApp.getPackageName());
    }


    public Bitmap getBitmap(int nID) {
        // decodeStream gives null for undecodable data; the stream is closed in finally and close
        // errors are ignored.
        InputStream is = gameApp.getResources().openRawResource(nID);
        try {
            return BitmapFactory.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    public int getAudio(String sName) {
        Resources r = gameApp.getResources();
        int id = r.getIdentifier(sName, "raw", gameApp.getPackageName());
        // Unlike getBitmap, a missing raw resource throws instead of returning null.
        if (id == 0)
            throw new RuntimeException("Sound with name " + sName + " not found");
        return id;
    }


    public TreeMap<String, XMLSerializable> getResourcesOfType(Class<? extends XMLSerializable> type) {
        // Returns the stored map itself, so changes to it change the held objects; null for
        // classes not in classTags.
        return customResources.get(type);
    }

    public XMLSerializable getCustomResource(Class<? extends XMLSerializable> type, String sName) {
        TreeMap<String, XMLSerializable> r = customResources.get(type);
        // Null when the class is unknown or the name is absent.
        return r == null ? null : r.get(sName);
    }

    public void freeCustomResource(Class<? extends XMLSerializable> type, String sName) {
        TreeMap<String, XMLSerializable> m = customResources.get(type);
        // Unknown types or names are ignored.
        if (null != m)
            m.remove(sName);
    }

    private static ResourcesManager resourcesManager;

    /**
     * Returns null until initializeInstance has run.
     */
    public static ResourcesManager getInstance() {
        assert resourcesManager != null;
        return resourcesManager;
    }

    /**
     * Any parse error, including the RuntimeExceptions thrown by Handler, is printed and
     * swallowed. Objects completed before the error stay stored, and startDocument resets parser
     * state for the next parse.
     */
    public void loadCustomResourcesFrom(final Context context, final int nRawResourceID)
    {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes SAX fill localName, which every Handler lookup uses.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            InputStream is = context.getResources().openRawResource(nRawResourceID);
            try {
                sp.parse(is, new Handler());
            } finally {
                is.close();
            }
        } catch (Exception e) {
            if (e != null)
                e.printStackTrace();
        }
    }

    /**
     * Same as the resource overload but reads a file path; a missing file is caught and printed as
     * well.
     */
    public void loadCustomResourcesFrom(final Context context, final String sFilePath) {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();

            InputStream is = new FileInputStream(sFilePath);
            try {
                sp.parse(is, new Handler());
            } finally {
                is.close();
            }
        } catch (Exception e) {
            if (e != null)
                e.printStackTrace();
        }
    }

    public ResourcesManager() {
        this.customResources = new HashMap<Class<? extends XMLSerializable>, TreeMap<String, XMLSerializable>>();
    }

    /**
     * Must run before getInstance; each call replaces the instance with fresh, empty maps.
     */
    public static void initializeInstance(AbstractGameApp gameApp) {
        resourcesManager = new ResourcesManager();
        resourcesManager.gameApp = gameApp;
        resourcesManager.classTags = gameApp.getClassTags();
        resourcesManager.classContainerTags = gameApp.getClassContainerTags();

        // create a XMLSerializable container for each object type
        for (Class<? extends XMLSerializable> objType : resourcesManager.classTags.values())
            resourcesManager.customResources.put(objType, new TreeMap<String, XMLSerializable>());

        // Files load in order; a name already loaded makes that file's parse stop at the
        // duplicate, and the error is printed.
        for (int nCustomResource : gameApp.getDefaultCustomResources())
            resourcesManager.loadCustomResourcesFrom(gameApp, nCustomResource);
    }

    public class Handler extends DefaultHandler
    {
        @Override
        public void startDocument() throws SAXException {
            parsedObject = null;
            parsedType = null;
        }

        @Override
        public void endDocument() throws SAXException {
            if (parsedObject != null)
                throw new RuntimeException("Unexpected end of file while parsing object " + parsedObject.getName());
            if (parsedType != null)
                throw new RuntimeException("Unexpected end of file while parsing objects " + parsedType.getName());
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
        {
            if (parsedType == null) {
                // The first element must be a container tag, and it fixes the class of every
                // object inside.
                parsedType = classContainerTags.get(localName);
                if (parsedType == null)
                    throw new RuntimeException("Unknown root tag '" + localName + "'");
            } else if (parsedObject == null) {
                Class<? extends XMLSerializable> type = classTags.get(localName);
                if (type == null)
                    throw new RuntimeException("Invalid tag '" + localName + "'");
                // Inside a container, only object tags of the container's class are allowed.
                if (!type.equals(parsedType))
                    throw new RuntimeException("Unexcepted type " + type.getName() + " while parsing objects of type " + parsedType.getName());

                try {
                    // newInstance needs an accessible no-argument constructor; failures become a
                    // RuntimeException.
                    parsedObject = type.newInstance();
                } catch (Exception e) {
                    if (e != null)
                        e.printStackTrace();
                    throw new RuntimeException("Failed to create new " + type.getName());
                }
                // The object's own attributes go to initialize; deeper elements go to
                // onXMLElementStarted.
                parsedObject.initialize(atts);
            } else {
                parsedObject.onXMLElementStarted(localName, atts);
            }
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException
        {
            if (parsedType == null)
                throw new RuntimeException("Invalid closing tag " + localName);

            // A container's closing tag ends the container and clears parsedType so another
            // container can follow.
            Class<? extends XMLSerializable> containerType = classContainerTags.get(localName);
            if (containerType != null) {
                if (!parsedType.equals(containerType))
                    throw new RuntimeException("Closing tag '" + localName + "' doesn't match opening tag");
                parsedType = null;
                return;
            }

            if (parsedObject == null)
                throw new RuntimeException("Invalid closing tag " + localName);

            Class<? extends XMLSerializable> type = classTags.get(localName);
            // An object tag's closing tag completes the object; any other tag is forwarded as the
            // end of a nested element.
            if (type != null) {
                TreeMap<String, XMLSerializable> objectsOfType = customResources.get(type);
                String sObjName = parsedObject.getName();
                // Duplicate names are rejected rather than overwritten, including across separate
                // loads into the same map.
                if (objectsOfType.get(sObjName) != null)
                    throw new RuntimeException("Duplicate " + localName + " found: " + sObjName);
                // Verification runs before storing, so an object whose verifyContents throws is
                // not added.
                parsedObject.verifyContents();
                objectsOfType.put(sObjName, parsedObject);
                parsedObject = null;
            } else {
                parsedObject.onXMLElementEnded(localName);
            }
        }

        /**
         * Character data is ignored, so objects get data only from element names and attributes.
         */
        @Override
        public void characters(char[] ch, int start, int length)
                {}
    }
}
