/*
 * Holds one service's class name, settings and base folder, and creates the service on first use
 * by reflection, passing itself so that the service can read its settings and files. The instance
 * is cached, so every caller of getInstance, such as the AuthN service and the token service's
 * password callback, gets the same object.
 */
package org.n52.security.service.config;

import java.io.File;
import java.util.Properties;

/**
 * The configuration of one service of the {@link SecurityConfig}: its class
 * and its settings.
 */
public class ServiceConfig {

    private final String m_className;
    private final Properties m_settings;
    private final File m_directory;
    /**
     * This stays null until getInstance first succeeds; a failed creation leaves it null, so the
     * next call tries again.
     */
    private Object m_instance;

    /**
     * Creates a service configuration.
     *
     * @param className the class of the service; it has a constructor that takes this configuration.
     * @param settings the settings of the service.
     * @param directory the folder that relative file settings are resolved against.
     */
    public ServiceConfig(final String className, final Properties settings, final File directory) {
        m_className = className;
        m_settings = settings;
        m_directory = directory;
    }

    /**
     * Returns the service, created on the first call and handed this configuration.
     *
     * @return the service instance.
     * @throws Exception if the class can't be created.
     */
    public synchronized Object getInstance() throws Exception {
        if (m_instance == null) {
            // The class needs a public constructor that takes exactly a ServiceConfig; an
            // exception thrown by that constructor arrives wrapped in InvocationTargetException.
            m_instance = Class.forName(m_className).getConstructor(ServiceConfig.class).newInstance(this);
        }
        return m_instance;
    }

    /**
     * @param key the name of the setting.
     * @return its value.
     * @throws IllegalArgumentException if the setting is missing.
     */
    public String getSetting(final String key) {
        String value = m_settings.getProperty(key);
        if (value == null) {
            throw new IllegalArgumentException("Missing setting " + key);
        }
        return value;
    }

    /**
     * @param key the name of a setting that names a file.
     * @return the file, resolved against the configuration's folder.
     */
    public File getFile(final String key) {
        // The setting is taken relative to the configuration's folder, so users.xml, for example,
        // names that file next to the properties file; a missing key throws through getSetting.
        return new File(m_directory, getSetting(key));
    }
}
