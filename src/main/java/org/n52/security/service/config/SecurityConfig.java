/*
 * Loads a properties file once and hands out one ServiceConfig per service name, built the first
 * time that name is requested and kept afterwards. Each ServiceConfig gets the class under
 * NAME.class, all NAME.* keys with the prefix removed, and the file's folder for resolving
 * relative paths. The lookup is synchronized, so concurrent callers share the same ServiceConfig
 * and, through it, the same service instance.
 */
package org.n52.security.service.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The security configuration: a properties file that names, for each
 * service, its class (<code>NAME.class</code>) and its settings
 * (<code>NAME.SETTING</code>).
 */
public class SecurityConfig {

    private final File m_file;
    private final Properties m_properties = new Properties();
    /**
     * Entries are never removed, and the properties are read only once, so later changes to the
     * file are not seen.
     */
    private final Map<String, ServiceConfig> m_serviceConfigs = new HashMap<String, ServiceConfig>();

    /**
     * Loads the configuration.
     *
     * @param file the properties file.
     * @throws IOException if the file can't be read.
     */
    public SecurityConfig(final File file) throws IOException {
        m_file = file;
        InputStream in = new FileInputStream(file);
        try {
            m_properties.load(in);
        } finally {
            // Closing in finally means a load error doesn't leave the file open.
            in.close();
        }
    }

    /**
     * Returns the configuration of a service; the same one on every call.
     *
     * @param name the name of the service, such as AuthN.
     * @return its configuration.
     * @throws IllegalArgumentException if no class is configured under that name.
     */
    public synchronized ServiceConfig getServiceConfig(final String name) {
        ServiceConfig serviceConfig = m_serviceConfigs.get(name);
        if (serviceConfig == null) {
            String className = m_properties.getProperty(name + ".class");
            if (className == null) {
                throw new IllegalArgumentException("No service " + name + " in " + m_file);
            }
            Properties settings = new Properties();
            for (String key : m_properties.stringPropertyNames()) {
                if (key.startsWith(name + ".")) {
                    // The prefix includes the dot, so for AuthN the key AuthN.userFile becomes
                    // userFile and AuthN.class becomes class, while AuthNX.foo is not taken.
                    settings.setProperty(key.substring(name.length() + 1), m_properties.getProperty(key));
                }
            }
            // getParentFile is null for a file given without a folder, and relative settings then
            // resolve as plain relative paths.
            serviceConfig = new ServiceConfig(className, settings, m_file.getParentFile());
            m_serviceConfigs.put(name, serviceConfig);
        }
        return serviceConfig;
    }
}
