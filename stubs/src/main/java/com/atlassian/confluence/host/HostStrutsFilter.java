/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.spring.container.ContainerManager;
import com.opensymphony.xwork2.config.ConfigurationManager;
import com.opensymphony.xwork2.config.ContainerProvider;
import com.opensymphony.xwork2.config.PackageProvider;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.servlet.FilterConfig;
import org.apache.struts2.dispatcher.Dispatcher;
import org.apache.struts2.dispatcher.HostConfig;
import org.apache.struts2.dispatcher.InitOperations;
import org.apache.struts2.dispatcher.filter.StrutsPrepareAndExecuteFilter;

/**
 * Struts in the host, as Confluence runs it: its configuration manager is registered as
 * "strutsConfigurationManager", and a configuration provider that a plug-in adds while Struts runs
 * has its packages loaded into the running configuration at once.
 */
public class HostStrutsFilter extends StrutsPrepareAndExecuteFilter {

    static class HostConfigurationManager extends ConfigurationManager {
        HostConfigurationManager(String name) {
            super(name);
        }

        @Override
        public synchronized void addContainerProvider(ContainerProvider provider) {
            super.addContainerProvider(provider);
            if (configuration != null && provider instanceof PackageProvider) {
                provider.init(configuration);
                ((PackageProvider) provider).loadPackages();
            }
        }
    }

    @Override
    protected InitOperations createInitOperations() {
        return new InitOperations() {
            @Override
            protected Dispatcher createDispatcher(HostConfig config) {
                Map<String, String> params = new HashMap<>();
                for (Iterator<String> names = config.getInitParameterNames(); names.hasNext(); ) {
                    String name = names.next();
                    params.put(name, config.getInitParameter(name));
                }
                return new Dispatcher(config.getServletContext(), params) {
                    @Override
                    protected ConfigurationManager createConfigurationManager(String name) {
                        return new HostConfigurationManager(name);
                    }
                };
            }
        };
    }

    @Override
    protected void postInit(Dispatcher dispatcher, FilterConfig filterConfig) {
        ContainerManager.registerComponent("strutsConfigurationManager", dispatcher.getConfigurationManager());
    }
}
