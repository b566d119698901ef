/*
 * Loads a properties resource from the classpath and exposes a few build values from it, normally
 * through one shared cached instance.
 */
package com.lormerix.attachit.confluence.util;

import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

public class PluginProperties {


    private Properties prop = new Properties();
    /**
     * getInstance caches the first instance it makes, so a later call with a different resource
     * name still returns the first one.
     */
    private static  PluginProperties pluginProperties;

    public PluginProperties(String resource){ loadProperties(resource);}

    public static  PluginProperties getInstance(String resource){
         if(pluginProperties==null)
             pluginProperties = new PluginProperties(resource);
        return    pluginProperties;
    }

    public static  PluginProperties getInstance(){
        return  getInstance("attach-plugin.properties");
    }

    /**
     * If the resource is not found the stream is null, load throws, the error is printed, and the
     * properties stay empty.
     */
    private void loadProperties(String resource){
        try{
            InputStream stream = getInputStreamForPath(resource);
            prop.load(stream);

        }catch(Exception exc){
            exc.printStackTrace();
        }
    }

    private InputStream getInputStreamForPath(String path) {
        // The thread's context class loader is tried first, then this class's own loader; null is
        // returned when neither finds the path.
        InputStream inputStream =  Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
        if(inputStream==null){
            inputStream =  this.getClass().getClassLoader().getResourceAsStream(path);
        }
        return inputStream;
    }

    public String getBoxNetAddress(){
        // getProperty returns null for a missing key, so each of these getters throws
        // NullPointerException when its key is absent.
        return prop.getProperty("boxnetAddress").toString();
    }

    public Date getBuildDate(){
        String dateStr = prop.getProperty("buildDate").toString();
        return  AttachmentUtil.getDateFromYearDayPattern(dateStr);
    }

    public String getVersion(){
        return prop.getProperty("version").toString();
    }

    public String getBuildNumber(){
        return prop.getProperty("buildNumber").toString();
    }

}
