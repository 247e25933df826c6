/*
 * Maps an Axis2 service to its SecurityConfig. The service's securityConfig parameter names a
 * resource that is found through the service's class loader, and that file is loaded once and
 * cached by path. Services whose parameters lead to the same file share one SecurityConfig, and
 * therefore one ServiceConfig and one service instance per name.
 */
package org.n52.security.service.config.support.axis2;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;
import org.n52.security.service.config.SecurityConfig;

/**
 * Finds the security configuration of an Axis2 service: the service's
 * parameter {@value #SECURITY_CONFIG_PARAMETER} names a file in the service
 * folder. Each file is loaded once and kept, so that every call sees the same
 * service instances.
 */
public final class Axis2SecurityConfigUtil {

    /** The services.xml parameter that names the security configuration file. */
    public static final String SECURITY_CONFIG_PARAMETER = "securityConfig";

    /**
     * The cache is keyed by the resolved File, so the same file reached from different services
     * gives one entry; the synchronized lookup guards it.
     */
    private static final Map<File, SecurityConfig> sConfigs = new HashMap<File, SecurityConfig>();

    private Axis2SecurityConfigUtil() {
    }

    /**
     * @param msgCtx the context of a call to the service.
     * @return the security configuration of the called service.
     * @throws Exception if the parameter is missing or the file can't be loaded.
     */
    public static SecurityConfig getSecurityConfig(final MessageContext msgCtx) throws Exception {
        return getSecurityConfig(msgCtx.getAxisService());
    }

    /**
     * @param service an Axis2 service.
     * @return the security configuration of the service.
     * @throws Exception if the parameter is missing or the file can't be loaded.
     */
    public static synchronized SecurityConfig getSecurityConfig(final AxisService service) throws Exception {
        Parameter parameter = service.getParameter(SECURITY_CONFIG_PARAMETER);
        if (parameter == null) {
            throw new IllegalStateException("Service " + service.getName() + " has no parameter " + SECURITY_CONFIG_PARAMETER);
        }
        // Using the service's own class loader means the name is resolved against that service's
        // classpath, not the working directory.
        URL url = service.getClassLoader().getResource((String) parameter.getValue());
        if (url == null) {
            throw new IllegalStateException("No " + parameter.getValue() + " in service " + service.getName());
        }
        // File(URI) accepts only a file: URI, so the resource has to be a plain file rather than
        // an entry inside a jar; otherwise this line throws IllegalArgumentException.
        File file = new File(url.toURI());
        SecurityConfig config = sConfigs.get(file);
        if (config == null) {
            config = new SecurityConfig(file);
            sConfigs.put(file, config);
        }
        return config;
    }
}
