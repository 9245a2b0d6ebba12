package com.amazon.dcp.framework;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Utility class to parse an XML class configuration file. The class configuration file is named
 * dcp_class_configuration.xml. There is a class element for each class it configures. The class
 * element key attribute specifies who the class is supposed to be used by. The class element value
 * attribute specifies what the class is. This class asks for classes specified by their key value.
 * This class will return an instance of the class specified in the configuration file. If it is
 * unable to return the class specified in the control file it will create a default class instance
 * instead. <code>
 * <p>
 * <?xml version="1.0" encoding="utf-8"?>
 * <dcp_class_configuration>
 *     <class key="ClassThatSetsThings" value="MyEnhancedClassThatSetsThings" />
 * </dcp_class_configuration>
 * </code>
 */
public class ClassConfigurationParser {

    private static final String CLASS_ELE_NAME = "class";
    private static final String CLASS_ELE_KEY_ATT_NAME = "key";
    private static final String CLASS_ELE_VALUE_ATT_NAME = "value";
    private static final String CLASS_RESOURCE_NAME = "dcp_class_configuration";
    private static final int RESOURCE_NOT_FOUND = 0;
    private static final String TAG = ClassConfigurationParser.class.getName();
    private final Context mContext;
    private Map<String, String> mKeyToClassName;
    private final ReflectionHelper mRefHelper;

    /**
     * 
     * @param context The context to find the configuration file in.
     */
    public ClassConfigurationParser(Context context) {
        mContext = context.getApplicationContext();
        mRefHelper = new ReflectionHelper();
    }
    
    /**
     * 
     * @param key The key to parse in the class configuration file.
     * @param baseClazz The base class to create. So that an interface would create the interface instead of the implementation.
     * @param defaultClass The default class to instantiate if the class configuration file doesn't have an entry for <code>key</code>.
     * @return An instance of the class specified by the class configuration file for <code>key</code> or
     * <code>defaultClass</code> if the configuration file is malformed.
     */
    public <T> T getClassFromConfigurationFile(String key, Class<T> baseClazz, Class<? extends T> defaultClass) {
        T retval = getClass(key, baseClazz);
        if (retval == null) {
            retval = createClass(defaultClass);
        }
        return retval;
    }

    /**
     * Finds the class to instantiate for the given key.
     * 
     * @param key The key to look up.
     * @param baseClazz The class to instantiate.
     * @return An instance of baseClazz or null if this could not be completed.
     */
    private <T> T getClass(String key, Class<T> baseClazz) {
        Map<String, String> configs = getKeyToClassName();
        T retval = null;
        if (configs != null && configs.containsKey(key)) {
            String className = configs.get(key);
            try {
                Class<?> specfiedClass = Class.forName(className);
                if (!baseClazz.isAssignableFrom(specfiedClass)) {
                    Log.e(TAG, String.format(
                            "key %s specified a class %s which is not assignable from class %s", key, className,
                            baseClazz.getName()));
                } else {
                    Class<? extends T> correctTypeClass = specfiedClass.asSubclass(baseClazz);
                    retval = createClass(correctTypeClass);
                }
            } catch (ClassNotFoundException e) {
                Log.e(TAG, String.format("class %s does not exist.", className));
            }
        } else {
            Log.e(TAG, String.format("The configuration file does not have a key for %s", key));
        }
        return retval;
    }

    /**
     * Lazy loads the mKeyToClassName map.
     * 
     * @return The configuration file parsed as a map from key to class name. Or null if the
     *         configuration isn't present.
     */
    private synchronized Map<String, String> getKeyToClassName() {
        if (mKeyToClassName == null) {
            mKeyToClassName = parseClassConfigurationFile();
        }
        return mKeyToClassName;
    }

    /**
     * Parses the XML class configuration file. If the resource is not present in res/xml/ null is
     * returned. If the XmlPullParserException or IO exception is thrown then an empty map is
     * returned.
     * 
     * @return The key to class name map extracted from the XML class configuration file.
     */
    private Map<String, String> parseClassConfigurationFile() {
        Map<String, String> retval = null;
        int resid = getResourceId();
        if (resid == RESOURCE_NOT_FOUND) {
            Log.e(TAG, "Could not find class configuration file "+CLASS_RESOURCE_NAME+".xml");
        } else {
            XmlResourceParser parser = mContext.getResources().getXml(resid);
            try {
                if (parser == null) {
                    Log.e(TAG, "Could not get xml for file " + CLASS_RESOURCE_NAME + ".xml");
                    retval = null;
                } else {
                    retval = parserToMap(parser);
                }
            } catch (XmlPullParserException e) {
                Log.e(TAG, "XML class configuration could not be parsed", e);
                retval = new HashMap<String, String>();
            } catch (IOException e) {
                Log.e(TAG, "XML class configuration could not be parsed", e);
                retval = new HashMap<String, String>();
            } finally {
                if (parser != null) {
                    parser.close();
                }
            }
        }
        return retval;
    }

    private Map<String, String> parserToMap(XmlResourceParser parser) throws XmlPullParserException, IOException {
        Map<String, String> retval = new HashMap<String, String>();
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                if (CLASS_ELE_NAME.equals(parser.getName())) {
                    String key = parser.getAttributeValue( null, CLASS_ELE_KEY_ATT_NAME );
                    String className = parser.getAttributeValue( null, CLASS_ELE_VALUE_ATT_NAME );
                    if ( key != null && className != null ) {
                        retval.put( key, className );
                    }
                }
            }
            eventType = parser.next();
        }
        return retval;
    }

    /**
     * 
     * @return The ID of the XML resource for the class configuration file.
     */
    private int getResourceId() {
        return mContext.getResources().getIdentifier( CLASS_RESOURCE_NAME, "xml", mContext.getPackageName( ) );
    }

    /**
     * 
     * @param clazz The class to call the default constructor on.
     * @return Default creates a class from clazz. If there is a constructor that takes a Context
     *         then it attempts to create the object by passing in <code>mContext</code>. If this is
     *         unsuccessful then it attempts to create the object with the default (no argument)
     *         constructor. If that too was unsuccessful null is returned.
     */
    private <T> T createClass(Class<T> clazz) {
        T retval;
        Log.i(TAG, String.format("Attempting to create %s with android.content.Context constructor.", clazz.toString()));
        retval = mRefHelper.createInstance(clazz, Arrays.asList(new Class[] { Context.class }),
                Arrays.asList(new Context[] { mContext }));
        if (retval == null) {
            Log.i(TAG, "No Context constructor found, attempting default constructor");
            retval = mRefHelper.createInstance(clazz);
        }
        return retval;
    }
}
